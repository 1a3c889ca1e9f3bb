/*
 * Exposes ByteArrayInputStream's protected read index and valid byte count, so callers can tell
 * how far reading has got and how much remains.
 */
package decoder.image.tiff;

import java.io.ByteArrayInputStream;

class PositionByteArrayInputStream extends ByteArrayInputStream
{
	public PositionByteArrayInputStream(byte[] buf)
	{
		super(buf);
	}

	public long getPosition()
	{
		return this.pos;
	}

	public long getCount()
	{
		return this.count;
	}
}
