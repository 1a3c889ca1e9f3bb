/*
 * Sets the decoder's state to 4 before calling its emitTail.
 */
package decoder.image.tiff;

import java.io.IOException;

class EmitTailStep implements DecodeStep
{
	TiffDecoder decoder;

	public EmitTailStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(4);
		decoder.emitTail();
	}
}
