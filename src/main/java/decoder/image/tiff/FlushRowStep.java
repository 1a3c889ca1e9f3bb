/*
 * Sets the decoder's state to 7 before calling its flushRowEnd.
 */
package decoder.image.tiff;

import java.io.IOException;

class FlushRowStep implements DecodeStep
{
	TiffDecoder decoder;

	public FlushRowStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(7);
		decoder.flushRowEnd();
	}
}
