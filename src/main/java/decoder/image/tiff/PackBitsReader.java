package decoder.image.tiff;

import decoder.core.StreamReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

class PackBitsReader
{
	static final int BUFFER_SIZE = 2048;
	/**
	 * Starting at BUFFER_SIZE makes the first read refill the buffer.
	 */
	int bufPos = BUFFER_SIZE;
	int bufLimit = BUFFER_SIZE;
	byte[] buffer = new byte[BUFFER_SIZE];
	int literalRemaining;
	int repeatRemaining;
	int repeatValue;
	int header; // packbits header byte
					// header values < 128: header + 1 literal bytes follow
					// header values > 128: next byte is repeated 257 - header times
					// header value == 128 is a no-op and skipped
	RandomAccessFile file;
	ByteArrayInputStream byteStream;

	PackBitsReader(RandomAccessFile file,
		ByteArrayInputStream byteStream)
	{
		reset();
		this.file = file;
		this.byteStream = byteStream;
	}

	/**
	 * Drops pending runs and forces a refill; the file or stream position is not rewound.
	 */
	public void reset()
	{
		this.bufPos = BUFFER_SIZE;
		this.bufLimit = BUFFER_SIZE;
		this.literalRemaining = 0;
		this.repeatRemaining = 0;
	}

	private int readRawByte() throws IOException
	{
		if (this.bufPos >= this.bufLimit)
		{
			// The file is used when set; byteStream only when file is null.
			if (file != null)
				this.bufLimit = StreamReader.readFullyFromFile(this.file, this.buffer);
			else
				this.bufLimit = StreamReader.readFully(this.byteStream, this.buffer);
			this.bufPos = 0;
		}
		// Masking gives 0..255, since Java bytes are signed.
		return this.buffer[this.bufPos++] & 0xff;
	}

	public int readByte() throws IOException
	{
		if (this.repeatRemaining > 0)
		{
			--this.repeatRemaining;
			return this.repeatValue;
		}
		else if (this.literalRemaining > 0)
		{
			--this.literalRemaining;
			return this.readRawByte();
		}
		else
		{
			this.header = this.readRawByte();
			// a no-op header is followed by the next header; past the end the buffer is empty
			while (this.header == 128 && this.bufLimit > 0)
				this.header = this.readRawByte();
			if (this.header < 128)
			{ // value is literal run length
				// One byte is returned now, so header 2 gives 3 literal bytes in all.
				this.literalRemaining = this.header;
				return this.readRawByte();
			}
			else if (this.header > 128)
			{ // value is repeat count
				// One copy is returned now, so header 254 gives 2 + 1 = 3 copies, matching 257 -
				// header.
				this.repeatRemaining = 256 - this.header;
				this.repeatValue = this.readRawByte();
				return this.repeatValue;
			}
			else // this.header == 128 past the end of the data
				return 128;
		}
	}

} // PackBitsReader
