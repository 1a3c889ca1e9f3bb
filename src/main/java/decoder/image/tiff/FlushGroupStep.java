/*
 * Sets the decoder's state to 7 before calling its flushGroup.
 */
package decoder.image.tiff;

import java.io.IOException;

class FlushGroupStep implements DecodeStep
{
	TiffDecoder decoder;

	public FlushGroupStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(7);
		decoder.flushGroup();
	}
}
