/*
 * Limits reads from a wrapped stream to a byte count fixed at construction, and reports end of
 * data (-1) once that many bytes are used. Each read and skip lowers bytesRemaining by what the
 * wrapped stream actually delivered. mark and reset save and restore that count together with the
 * wrapped stream's position. close does nothing, so the wrapped stream stays open for reading past
 * this window.
 */
package decoder.image.png;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ChunkDataInputStream
	extends FilterInputStream
{
	/**
	 * Bytes still allowed before -1 is returned; only reset can raise it again.
	 */
	int bytesRemaining;
	/**
	 * Count saved by mark; it is 0 until mark is first called, so a reset before any mark leaves
	 * no bytes readable.
	 */
	int markedRemaining;

	public final void close() throws IOException
	{
	} // ignore close

	public final void reset() throws IOException
	{
		in.reset();
		// The wrapped stream is reset first, so the count is restored only if that call does not
		// throw.
		this.bytesRemaining = this.markedRemaining;
	}

	public ChunkDataInputStream(InputStream in, int size)
	{
		super(in);
		this.bytesRemaining = size;
	}

	public final int read() throws IOException
	{
		if (this.bytesRemaining > 0)
		{
			int b = in.read();
			// An end of stream from the wrapped stream leaves the count unchanged.
			if (b != -1)
				--this.bytesRemaining;
			return b;
		}
		else
			return -1;
	}

	public final int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	public final int read(byte[] b, int offset, int requested)
		throws IOException
	{
		if (bytesRemaining > 0)
		{
			// Example: with 10 bytes left and 64 requested, only 10 are asked for, so a read never
			// crosses the end of the window.
			requested = requested > this.bytesRemaining ? bytesRemaining : requested;
			int actuallyRead = in.read(b, offset, requested);
			if (actuallyRead > 0)
				this.bytesRemaining -= actuallyRead;
			return actuallyRead;
		}
		else
			return -1;
	}

	public final int available() throws IOException
	{
		int avail = in.available();
		if (avail > this.bytesRemaining)
			return this.bytesRemaining;
		else
			return avail;
	}

	public final void mark(int readlimit)
	{
		this.markedRemaining = this.bytesRemaining;
		in.mark(readlimit);
	}

	public final boolean markSupported()
	{
		return in.markSupported();
	}

	public final long skip(long n) throws IOException
	{
		// The skip is clamped the same way as reads, so it cannot move past the window's end.
		n = n > this.bytesRemaining ? this.bytesRemaining : n;
		long skipped = in.skip(n);
		if (skipped > 0)
			this.bytesRemaining -= skipped;
		return skipped;
	}
} // ChunkDataInputStream
