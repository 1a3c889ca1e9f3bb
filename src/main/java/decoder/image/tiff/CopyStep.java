/*
 * Sets the decoder's state to 3, then has it run copyRun.
 */
package decoder.image.tiff;

import java.io.IOException;

class CopyStep implements DecodeStep
{
	TiffDecoder decoder;

	public CopyStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(3);
		decoder.copyRun();
	}
}
