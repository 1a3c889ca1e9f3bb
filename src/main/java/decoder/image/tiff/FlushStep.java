/*
 * Sets the decoder's state to 7, then has it flush.
 */
package decoder.image.tiff;

import java.io.IOException;

class FlushStep implements DecodeStep
{
	TiffDecoder decoder;

	public FlushStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(7);
		decoder.flush();
	}
}
