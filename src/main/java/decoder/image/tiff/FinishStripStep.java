/*
 * Sets the decoder's state to 6 before calling its finishStrip.
 */
package decoder.image.tiff;

import java.io.IOException;

class FinishStripStep implements DecodeStep
{
	TiffDecoder decoder;

	public FinishStripStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(6);
		decoder.finishStrip();
	}
}
