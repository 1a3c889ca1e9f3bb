/*
 * Sets the decoder's state to 3 before calling its copyTail.
 */
package decoder.image.tiff;

import java.io.IOException;

class CopyTailStep implements DecodeStep
{
	TiffDecoder decoder;

	public CopyTailStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(3);
		decoder.copyTail();
	}
}
