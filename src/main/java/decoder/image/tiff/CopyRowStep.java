/*
 * Sets the shared decoder's state to 3 and then runs its copyRowRun, in that order.
 */
package decoder.image.tiff;

import java.io.IOException;

class CopyRowStep implements DecodeStep
{
	TiffDecoder decoder;

	public CopyRowStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(3);
		decoder.copyRowRun();
	}
}
