package decoder.image.tiff;

import decoder.core.StreamReader;
import decoder.image.DecoderException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Decoder of CCITT coded strips: modified Huffman (compression 2), T.4 with one-dimensional rows
 * (3) and T.6 (4). A row is kept as its changing elements, the columns where its colour changes,
 * and written out 1 for black and 0 for white, most significant bit first.
 * <p>
 * The decoding runs through the DecodeStep classes beside it. Within a row, position is a0, the
 * column decoded up to (-1 before a T.6 row starts), and limit is the number of columns, so every
 * step stops as soon as the row is complete. A T.6 row is read through a table of steps indexed
 * by the next eight coded bits: each step carries out the short mode codes these bits begin with,
 * V0 (1, advance), VR1 (011, copyRun), VL1 (010, copyTail) and horizontal mode (001, copyRowRun),
 * and records in state how many of the bits it used. Codes it did not reach, which may belong to
 * the next row, are read again. Every other step sets state to the bits it leaves to drop.
 */
class TiffDecoder
{
	static final int BUFFER_SIZE = 2048;

	/**
	 * Run codes of T.4: terminating codes for runs 0 to 63, then make-up codes for 64 to 1728.
	 */
	private static final String[] WHITE_CODES = {"00110101", "000111", "0111", "1000", "1011",
		"1100", "1110", "1111", "10011", "10100", "00111", "01000", "001000", "000011", "110100",
		"110101", "101010", "101011", "0100111", "0001100", "0001000", "0010111", "0000011",
		"0000100", "0101000", "0101011", "0010011", "0100100", "0011000", "00000010", "00000011",
		"00011010", "00011011", "00010010", "00010011", "00010100", "00010101", "00010110",
		"00010111", "00101000", "00101001", "00101010", "00101011", "00101100", "00101101",
		"00000100", "00000101", "00001010", "00001011", "01010010", "01010011", "01010100",
		"01010101", "00100100", "00100101", "01011000", "01011001", "01011010", "01011011",
		"01001010", "01001011", "00110010", "00110011", "00110100",
		"11011", "10010", "010111", "0110111", "00110110", "00110111", "01100100", "01100101",
		"01101000", "01100111", "011001100", "011001101", "011010010", "011010011", "011010100",
		"011010101", "011010110", "011010111", "011011000", "011011001", "011011010", "011011011",
		"010011000", "010011001", "010011010", "011000", "010011011"};
	private static final String[] BLACK_CODES = {"0000110111", "010", "11", "10", "011", "0011",
		"0010", "00011", "000101", "000100", "0000100", "0000101", "0000111", "00000100",
		"00000111", "000011000", "0000010111", "0000011000", "0000001000", "00001100111",
		"00001101000", "00001101100", "00000110111", "00000101000", "00000010111", "00000011000",
		"000011001010", "000011001011", "000011001100", "000011001101", "000001101000",
		"000001101001", "000001101010", "000001101011", "000011010010", "000011010011",
		"000011010100", "000011010101", "000011010110", "000011010111", "000001101100",
		"000001101101", "000011011010", "000011011011", "000001010100", "000001010101",
		"000001010110", "000001010111", "000001100100", "000001100101", "000001010010",
		"000001010011", "000000100100", "000000110111", "000000111000", "000000100111",
		"000000101000", "000001011000", "000001011001", "000000101011", "000000101100",
		"000001011010", "000001100110", "000001100111",
		"0000001111", "000011001000", "000011001001", "000001011011", "000000110011",
		"000000110100", "000000110101", "0000001101100", "0000001101101", "0000001001010",
		"0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011",
		"0000001110100", "0000001110101", "0000001110110", "0000001110111", "0000001010010",
		"0000001010011", "0000001010100", "0000001010101", "0000001011010", "0000001011011",
		"0000001100100", "0000001100101"};
	/**
	 * Make-up codes both colours share, for runs of 1792 to 2560.
	 */
	private static final String[] EXTENDED_CODES = {"00000001000", "00000001100", "00000001101",
		"000000010010", "000000010011", "000000010100", "000000010101", "000000010110",
		"000000010111", "000000011100", "000000011101", "000000011110", "000000011111"};
	private static final HashMap<Integer, Integer> WHITE_RUNS = runTable(WHITE_CODES);
	private static final HashMap<Integer, Integer> BLACK_RUNS = runTable(BLACK_CODES);

	int position;
	int limit;
	int state;

	private final int rows;
	/**
	 * True when the blocks are tiles, which always hold rows rows; false for strips, which hold
	 * the rows that startStrip names.
	 */
	private final boolean tiled;
	private final RandomAccessFile file;
	private final ByteArrayInputStream stream;
	private final int compression;
	private final short fillOrder;

	/**
	 * Coded bytes read ahead, as PackBitsReader reads them.
	 */
	private final byte[] buffer = new byte[BUFFER_SIZE];
	private int bufPos;
	private int bufLimit;
	/**
	 * Zero bytes put in after the end of the coded data; using their bits is an error.
	 */
	private int padding;
	/**
	 * Coded bits read and not yet used, the next one at bit bitCount - 1.
	 */
	private long bits;
	private int bitCount;

	/**
	 * Changing elements of the row being decoded, and of the row before it, the reference row,
	 * which ends with limit three times.
	 */
	private int[] current;
	private int changes;
	private int[] reference;
	private int refIndex;
	/**
	 * Colour of the run at position: 0 white, 1 black.
	 */
	private int color;
	private boolean twoDimensional;
	private int stripRows;
	private byte[] dst;
	private int dstOffset;

	private final DecodeStep[] codeSteps = new DecodeStep[256];
	private final DecodeStep copyRowStep = new CopyRowStep(this);
	private final DecodeStep emitStep = new EmitStep(this);
	private final DecodeStep emitTailStep = new EmitTailStep(this);
	private final DecodeStep flushStep = new FlushStep(this);
	private final DecodeStep flushGroupStep = new FlushGroupStep(this);
	private final DecodeStep flushRowStep = new FlushRowStep(this);
	private final DecodeStep finishStripStep = new FinishStripStep(this);
	private final DecodeStep finishTileStep = new FinishTileStep(this);

	/**
	 * Invalid coded data met inside a step, whose execute may throw only IOException; it reaches
	 * the caller as DecoderException.
	 */
	private static class CodingException extends IOException
	{
		CodingException(String message)
		{
			super(message);
		}
	}

	TiffDecoder(int columns, int rows, boolean tiled, RandomAccessFile file,
		ByteArrayInputStream stream, int compression, short fillOrder)
	{
		this.limit = columns;
		this.rows = rows;
		this.stripRows = rows;
		this.tiled = tiled;
		this.file = file;
		this.stream = stream;
		this.compression = compression;
		this.fillOrder = fillOrder;
		this.current = new int[columns + 4];
		this.reference = new int[columns + 4];
		finishTile();

		Arrays.fill(this.codeSteps, (DecodeStep) this::otherMode);
		String[] codes = {"1", "011", "010", "001", "111", "0111", "0101", "1111", "11011", "11010",
			"10111", "10101", "011011", "011010", "010010", "010011"};
		DecodeStep[] steps = {new StartRunStep(this), new CopyStep(this), new CopyTailStep(this),
			this.copyRowStep, new ReadRunStep(this), new ReadDoubleStep(this), new ReadSkipStep(this),
			new ReadQuadStep(this), new DecodeAlignStep(this), new DecodeAlignSkipStep(this),
			new DecodeSkipStep(this), new ReadSpanStep(this), new ReadPairStep(this),
			new ReadPairTailStep(this), new ReadRepeatStep(this), new ReadSkipPairStep(this)};
		// The codes go by length, so a longer one takes over the bytes of the shorter it begins with.
		for (int i = 0; i < codes.length; ++i)
		{
			int free = 8 - codes[i].length();
			int first = Integer.parseInt(codes[i], 2) << free;
			Arrays.fill(this.codeSteps, first, first + (1 << free), steps[i]);
		}
	}

	private static HashMap<Integer, Integer> runTable(String[] codes)
	{
		HashMap<Integer, Integer> table = new HashMap<Integer, Integer>();
		for (int i = 0; i < codes.length; ++i)
			table.put(key(codes[i]), i < 64 ? i : (i - 63) * 64);
		for (int i = 0; i < EXTENDED_CODES.length; ++i)
			table.put(key(EXTENDED_CODES[i]), 1792 + i * 64);
		return table;
	}

	/**
	 * A code of n bits with value v is found under n << 16 | v, as readRun builds it.
	 */
	private static int key(String code)
	{
		return code.length() << 16 | Integer.parseInt(code, 2);
	}

	void setState(int state)
	{
		this.state = state;
	}

	/**
	 * A new strip of that many rows begins at the current read position: what is left of the
	 * strip before is dropped, and the reference row is all white again.
	 */
	void startStrip(int rows) throws IOException, DecoderException, TiffDecoderException
	{
		run(this.flushStep);
		run(this.finishStripStep);
		run(this.finishTileStep);
		this.stripRows = rows;
	}

	/**
	 * Decodes a one-dimensional row of compression 2 or 3 into (limit + 7) / 8 bytes at offset.
	 */
	void decodeRow(int row, byte[] dst, int offset)
		throws IOException, DecoderException, TiffDecoderException
	{
		startRow(row, dst, offset, false);
		if (this.compression == 3)
			run(this.flushRowStep);
		while (this.position < this.limit)
			run(this.copyRowStep);
		if (this.compression == 2)
			run(this.flushGroupStep);
		endRow();
	}

	/**
	 * Decodes a T.6 row, coded against the row before it in the strip.
	 */
	void decodeRow2D(int row, byte[] dst, int offset)
		throws IOException, DecoderException, TiffDecoderException
	{
		startRow(row, dst, offset, true);
		while (this.position < this.limit)
			run(this.codeSteps[peek(8)]);
		endRow();
	}

	private void startRow(int row, byte[] dst, int offset, boolean twoDimensional)
		throws TiffDecoderException
	{
		if (row < 0 || row >= (this.tiled ? this.rows : this.stripRows))
			throw new TiffDecoderException("Row " + row + " lies outside the strip");
		this.dst = dst;
		this.dstOffset = offset;
		this.twoDimensional = twoDimensional;
		this.position = twoDimensional ? -1 : 0;
		this.changes = 0;
		this.refIndex = 0;
		this.color = 0;
	}

	private void endRow() throws IOException, DecoderException, TiffDecoderException
	{
		run(this.emitStep);
		run(this.emitTailStep);
		int[] row = this.reference;
		this.reference = this.current;
		this.current = row;
		Arrays.fill(this.reference, this.changes, this.changes + 3, this.limit);
	}

	private void run(DecodeStep step) throws IOException, DecoderException, TiffDecoderException
	{
		try
		{
			step.execute();
			drop(this.state);
		}
		catch (CodingException ce)
		{
			throw new DecoderException(ce.getMessage());
		}
		catch (EOFException eofe)
		{
			throw new TiffDecoderException(eofe.getMessage());
		}
	}

	private void fill(int count) throws IOException
	{
		while (this.bitCount < count)
		{
			if (this.bufPos >= this.bufLimit)
			{
				this.bufPos = 0;
				if (this.file != null)
					this.bufLimit = StreamReader.readFullyFromFile(this.file, this.buffer);
				else
					this.bufLimit = StreamReader.readFully(this.stream, this.buffer);
				if (this.fillOrder == 2)
					TiffImageProducer.reverseBitOrder(this.buffer, 0, this.bufLimit);
			}
			int next = 0;
			if (this.bufPos < this.bufLimit)
				next = this.buffer[this.bufPos++] & 0xff;
			else
				++this.padding;
			this.bits = this.bits << 8 | next;
			this.bitCount += 8;
		}
	}

	private int peek(int count) throws IOException
	{
		fill(count);
		return (int) (this.bits >>> (this.bitCount - count)) & ((1 << count) - 1);
	}

	private void drop(int count) throws IOException
	{
		fill(count);
		this.bitCount -= count;
		if (this.bitCount < 8 * this.padding)
			throw new EOFException("Coded data ends within row");
	}

	/**
	 * Reads one run of the current colour: make-up codes, then a terminating code.
	 */
	private int readRun() throws IOException
	{
		HashMap<Integer, Integer> table = this.color == 0 ? WHITE_RUNS : BLACK_RUNS;
		int run = 0;
		Integer part;
		do
		{
			int code = 0;
			int length = 0;
			do
			{
				if (++length > 13)
					throw new CodingException("Invalid run code");
				code = code << 1 | peek(1);
				drop(1);
				part = table.get(length << 16 | code);
			} while (part == null);
			run += part;
		} while (part >= 64);
		return run;
	}

	/**
	 * Index of b1, the first changing element of the reference row right of a0 that changes to
	 * the colour opposite a0's; the reference row's elements change to black at even indexes.
	 */
	private int b1()
	{
		while (this.reference[this.refIndex] <= this.position)
			++this.refIndex;
		return this.refIndex + ((this.refIndex & 1) ^ this.color);
	}

	/**
	 * The run at a0 ends at column a, where the colour changes; a0 moves there.
	 */
	private void addChange(int a)
	{
		// A run of no columns takes back the change before it.
		if (this.changes > 0 && this.current[this.changes - 1] == a)
			--this.changes;
		else
			this.current[this.changes++] = a;
		this.position = a;
		this.color ^= 1;
	}

	/**
	 * Vertical mode: the run ends at b1 + offset.
	 */
	private void vertical(int offset) throws IOException
	{
		int a1 = this.reference[b1()] + offset;
		if (a1 < Math.max(this.position, 0) || a1 > this.limit)
			throw new CodingException("Vertical mode leaves the row");
		addChange(a1);
	}

	private void addRun() throws IOException
	{
		int a = Math.max(this.position, 0) + readRun();
		if (a > this.limit)
			throw new CodingException("Run beyond the end of row");
		addChange(a);
	}

	/**
	 * The mode codes of four bits and more, one a step: pass (0001), VR2 and VL2 (000011,
	 * 000010), VR3 and VL3 (0000011, 0000010).
	 */
	private void otherMode() throws IOException
	{
		int code = peek(8);
		if (code >= 0x10)
		{
			// pass mode: a0 moves below b2 and keeps its colour
			this.position = this.reference[b1() + 1];
			setState(4);
		}
		else if (code >= 0x08)
		{
			vertical((code & 0x04) != 0 ? 2 : -2);
			setState(6);
		}
		else if (code >= 0x04)
		{
			vertical((code & 0x02) != 0 ? 3 : -3);
			setState(7);
		}
		else
			throw new CodingException(code >= 0x02 ? "Unsupported extension code" : "EOL within row");
	}

	/**
	 * V0: a1 lies right below b1, so a0 advances to it.
	 */
	void advance() throws IOException
	{
		vertical(0);
	}

	/**
	 * VR1: the reference row's run is copied one column longer.
	 */
	void copyRun() throws IOException
	{
		vertical(1);
	}

	/**
	 * VL1: the reference row's run is copied without its tail column.
	 */
	void copyTail() throws IOException
	{
		vertical(-1);
	}

	/**
	 * Runs coded one-dimensionally: the next run of a row of compression 2 or 3, or in a T.6 row
	 * horizontal mode, whose code is followed by the two runs a0a1 and a1a2.
	 */
	void copyRowRun() throws IOException
	{
		if (this.twoDimensional)
		{
			drop(3);
			addRun();
		}
		addRun();
		setState(0);
	}

	/**
	 * Writes the row's whole bytes: cleared, then its black runs set.
	 */
	void emit()
	{
		int whole = this.limit >> 3;
		Arrays.fill(this.dst, this.dstOffset, this.dstOffset + whole, (byte) 0);
		setRuns(0, whole << 3);
		setState(0);
	}

	/**
	 * Writes the row's last byte when the columns end within it; its bits past them stay 0.
	 */
	void emitTail()
	{
		int from = this.limit & ~7;
		if (from < this.limit)
		{
			this.dst[this.dstOffset + (from >> 3)] = 0;
			setRuns(from, this.limit);
		}
		setState(0);
	}

	private void setRuns(int from, int to)
	{
		// Runs from even changing elements are black; an odd count leaves the last black to the end.
		for (int i = 0; i < this.changes; i += 2)
		{
			int end = Math.min(i + 1 < this.changes ? this.current[i + 1] : this.limit, to);
			for (int x = Math.max(this.current[i], from); x < end; ++x)
				this.dst[this.dstOffset + (x >> 3)] |= (byte) (0x80 >> (x & 7));
		}
	}

	/**
	 * Compression 2, modified Huffman: every row begins on a byte boundary, so the bits up to it
	 * are left to drop.
	 */
	void flushGroup()
	{
		setState(this.bitCount & 7);
	}

	/**
	 * Compression 3: skips an EOL code (000000000001) with the fill bits before it, which ends a
	 * row and may begin the first.
	 */
	void flushRowEnd() throws IOException
	{
		int zeros = Integer.numberOfLeadingZeros(peek(24)) - 8;
		if (zeros >= 11 && zeros < 24)
			drop(zeros + 1);
		setState(0);
	}

	/**
	 * Leaves every coded bit read to drop, with the zeros put in after the end of the data.
	 */
	void flush()
	{
		this.padding = 0;
		setState(this.bitCount);
	}

	/**
	 * Drops the coded bytes read ahead: the next strip is read from where its caller has put the
	 * file or stream.
	 */
	void finishStrip()
	{
		this.bufPos = this.bufLimit;
		setState(0);
	}

	/**
	 * A block, tile or strip (a tile the width of the image), is coded on its own: the next row
	 * is coded against an all-white reference row.
	 */
	void finishTile()
	{
		Arrays.fill(this.reference, 0, 3, this.limit);
		setState(0);
	}
} // TiffDecoder
