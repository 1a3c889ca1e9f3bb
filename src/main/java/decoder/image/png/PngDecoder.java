package decoder.image.png;

import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.util.Vector;
import java.util.zip.InflaterInputStream;

/**
 * ImageProducer for PNG images. The constructor reads the signature and the IHDR chunk; the
 * first consumer has the other chunks read and the image data inflated, and the pixels are kept
 * as ARGB for every consumer, since the stream can be read only once.
 */
public class PngDecoder implements ImageProducer
{
	// chunk types: their four letters as an int
	static final int IHDR = 0x49484452;
	static final int PLTE = 0x504c5445;
	static final int TRNS = 0x74524e53;
	static final int IDAT = 0x49444154;
	static final int IEND = 0x49454e44;
	// Adam7 passes: first column, first row, column step, row step
	static final int[][] ADAM7 = {{0, 0, 8, 8}, {4, 0, 8, 8}, {0, 4, 4, 8}, {2, 0, 4, 4},
		{0, 2, 2, 4}, {1, 0, 2, 2}, {0, 1, 1, 2}};
	// samples per pixel of each colour type
	static final int[] SAMPLES = {1, 0, 3, 1, 2, 0, 4};

	InputStream inputStream;
	// header of the chunk whose data comes next
	int chunkLength;
	int chunkType;
	/**
	 * True once the chunk's data and CRC have been read, so that a chunk header comes next.
	 */
	boolean chunkConsumed;

	private DataInputStream dataStream;
	private int width;
	private int height;
	private int bitDepth;
	private int colorType;
	private int interlace;
	private int[] palette;
	/**
	 * tRNS of a gray or RGB image: the samples of its one transparent colour.
	 */
	private int[] transparent;
	private int[] pixels;
	private Vector consumers = new Vector();

	public PngDecoder(InputStream in) throws IOException
	{
		this.inputStream = new BufferedInputStream(in);
		this.dataStream = new DataInputStream(this.inputStream);
		if (this.dataStream.readLong() != 0x89504e470d0a1a0aL)
			throw new IOException("Not PNG format");
		readChunkHeader();
		if (this.chunkType != IHDR || this.chunkLength != 13)
			throw new IOException("PNG without IHDR chunk");
		this.width = this.dataStream.readInt();
		this.height = this.dataStream.readInt();
		this.bitDepth = this.dataStream.readUnsignedByte();
		this.colorType = this.dataStream.readUnsignedByte();
		int methods = this.dataStream.readUnsignedShort(); // compression and filter method
		this.interlace = this.dataStream.readUnsignedByte();
		this.dataStream.readInt(); // CRC
		this.chunkConsumed = true;
		// Depths below 8 are for gray and palette images only, and 16 is for all but palette ones.
		if (this.width <= 0 || this.height <= 0 || methods != 0 || this.interlace > 1
			|| this.colorType > 6 || SAMPLES[this.colorType] == 0 || Integer.bitCount(this.bitDepth) != 1
			|| this.bitDepth > (this.colorType == 3 ? 8 : 16)
			|| this.bitDepth < 8 && this.colorType != 0 && this.colorType != 3)
			throw new IOException("Unsupported PNG: " + this.width + "x" + this.height + ", color type "
				+ this.colorType + ", bit depth " + this.bitDepth);
	}

	private void readChunkHeader() throws IOException
	{
		this.chunkLength = this.dataStream.readInt();
		this.chunkType = this.dataStream.readInt();
		this.chunkConsumed = false;
	}

	/**
	 * Reads the chunks up to IEND, once.
	 */
	private synchronized void decode() throws IOException
	{
		if (this.pixels != null)
			return;
		try
		{
			byte[] data = null;
			while (true)
			{
				if (this.chunkConsumed)
					readChunkHeader();
				if (this.chunkType == IDAT)
				{
					if (data != null)
						break; // the stream ended after the image data
					InputStream idat = new SequenceInputStream(new ChunkEnumerator(this));
					data = new byte[dataSize()];
					new DataInputStream(new InflaterInputStream(idat)).readFully(data);
					// The rest of the image data is read, so that the enumerator reads the next header.
					idat.transferTo(OutputStream.nullOutputStream());
					continue;
				}
				if (this.chunkType == IEND)
					break;
				byte[] body = new byte[this.chunkLength];
				this.dataStream.readFully(body);
				this.dataStream.readInt(); // CRC
				this.chunkConsumed = true;
				if (this.chunkType == PLTE)
				{
					this.palette = new int[body.length / 3];
					for (int i = 0; i < this.palette.length; ++i)
						this.palette[i] = 0xff000000 | (body[3 * i] & 0xff) << 16
							| (body[3 * i + 1] & 0xff) << 8 | body[3 * i + 2] & 0xff;
				}
				else if (this.chunkType == TRNS && this.colorType == 3 && this.palette != null)
				{
					for (int i = 0; i < body.length && i < this.palette.length; ++i)
						this.palette[i] = this.palette[i] & 0xffffff | body[i] << 24;
				}
				else if (this.chunkType == TRNS)
				{
					this.transparent = new int[body.length / 2];
					for (int i = 0; i < this.transparent.length; ++i)
						this.transparent[i] = (body[2 * i] & 0xff) << 8 | body[2 * i + 1] & 0xff;
				}
			}
			if (data == null || this.colorType == 3 && this.palette == null)
				throw new IOException("PNG without image data or palette");
			this.pixels = toPixels(data);
		}
		finally
		{
			this.inputStream.close();
		}
	}

	private int rowBytes(int columns)
	{
		return (columns * SAMPLES[this.colorType] * this.bitDepth + 7) / 8;
	}

	private int[][] passes()
	{
		return this.interlace == 1 ? ADAM7 : new int[][] {{0, 0, 1, 1}};
	}

	/**
	 * Bytes of the inflated image data: every row of every pass, each with its filter type.
	 */
	private int dataSize()
	{
		int size = 0;
		for (int[] pass : passes())
		{
			int columns = (this.width - pass[0] + pass[2] - 1) / pass[2];
			int rows = (this.height - pass[1] + pass[3] - 1) / pass[3];
			if (columns > 0)
				size += rows * (1 + rowBytes(columns));
		}
		return size;
	}

	private int[] toPixels(byte[] data) throws IOException
	{
		int[] argb = new int[this.width * this.height];
		int bpp = Math.max(1, SAMPLES[this.colorType] * this.bitDepth / 8);
		int pos = 0;
		for (int[] pass : passes())
		{
			int columns = (this.width - pass[0] + pass[2] - 1) / pass[2];
			int rows = (this.height - pass[1] + pass[3] - 1) / pass[3];
			if (columns <= 0)
				continue;
			byte[] prior = new byte[rowBytes(columns)];
			byte[] row = new byte[prior.length];
			for (int y = 0; y < rows; ++y)
			{
				int filter = data[pos++];
				System.arraycopy(data, pos, row, 0, row.length);
				pos += row.length;
				unfilter(filter, row, prior, bpp);
				for (int x = 0; x < columns; ++x)
					argb[(pass[1] + y * pass[3]) * this.width + pass[0] + x * pass[2]] = toArgb(row, x);
				byte[] swap = prior;
				prior = row;
				row = swap;
			}
		}
		return argb;
	}

	private static void unfilter(int filter, byte[] row, byte[] prior, int bpp) throws IOException
	{
		for (int i = 0; i < row.length; ++i)
		{
			int a = i >= bpp ? row[i - bpp] & 0xff : 0;
			int b = prior[i] & 0xff;
			int c = i >= bpp ? prior[i - bpp] & 0xff : 0;
			switch (filter)
			{
				case 0:
					break;
				case 1:
					row[i] += a;
					break;
				case 2:
					row[i] += b;
					break;
				case 3:
					row[i] += (a + b) >> 1;
					break;
				case 4:
					int pa = Math.abs(b - c);
					int pb = Math.abs(a - c);
					int pc = Math.abs(a + b - 2 * c);
					row[i] += pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
					break;
				default:
					throw new IOException("Unknown PNG filter type " + filter);
			}
		}
	}

	private int sample(byte[] row, int index)
	{
		if (this.bitDepth == 16)
			return (row[2 * index] & 0xff) << 8 | row[2 * index + 1] & 0xff;
		int bit = index * this.bitDepth;
		return (row[bit >> 3] & 0xff) >> (8 - this.bitDepth - (bit & 7)) & ((1 << this.bitDepth) - 1);
	}

	private int toArgb(byte[] row, int x)
	{
		int samples = SAMPLES[this.colorType];
		int max = (1 << this.bitDepth) - 1;
		int first = sample(row, x * samples);
		if (this.colorType == 3)
			return first < this.palette.length ? this.palette[first] : 0xff000000;
		int[] rgb = new int[3];
		for (int i = 0; i < 3; ++i)
			rgb[i] = samples < 3 ? first : sample(row, x * samples + i);
		int alpha = max;
		if (samples % 2 == 0)
			alpha = sample(row, x * samples + samples - 1);
		else if (this.transparent != null && rgb[0] == this.transparent[0]
			&& (samples == 1 || rgb[1] == this.transparent[1] && rgb[2] == this.transparent[2]))
			alpha = 0;
		return (alpha * 255 / max) << 24 | (rgb[0] * 255 / max) << 16 | (rgb[1] * 255 / max) << 8
			| rgb[2] * 255 / max;
	}

	public synchronized void addConsumer(ImageConsumer ic)
	{
		if (!this.consumers.contains(ic))
		{
			this.consumers.addElement(ic);
			new Thread(() -> requestTopDownLeftRightResend(ic)).start();
		}
	}

	public synchronized boolean isConsumer(ImageConsumer ic)
	{
		return this.consumers.contains(ic);
	}

	public synchronized void removeConsumer(ImageConsumer ic)
	{
		this.consumers.removeElement(ic);
	}

	public void startProduction(ImageConsumer ic)
	{
		addConsumer(ic);
	}

	/**
	 * Sends the image to the consumer, decoding it first if no consumer has had it yet.
	 */
	public void requestTopDownLeftRightResend(ImageConsumer ic)
	{
		ColorModel model = ColorModel.getRGBdefault();
		try
		{
			decode();
			if (isConsumer(ic))
				ic.setDimensions(this.width, this.height);
			if (isConsumer(ic))
				ic.setColorModel(model);
			if (isConsumer(ic))
				ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES
					| ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
			if (isConsumer(ic))
				ic.setPixels(0, 0, this.width, this.height, model, this.pixels, 0, this.width);
			if (isConsumer(ic))
			{
				ic.imageComplete(ImageConsumer.STATICIMAGEDONE);
				// then release the consumer, as the other producers do
				if (isConsumer(ic))
					removeConsumer(ic);
			}
		}
		catch (Exception ex)
		{
			if (isConsumer(ic))
			{
				ic.imageComplete(ImageConsumer.IMAGEERROR);
				removeConsumer(ic);
			}
		}
	}
} // PngDecoder
