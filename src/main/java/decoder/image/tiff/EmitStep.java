/*
 * Sets the decoder's state to 8, then has it emit.
 */
package decoder.image.tiff;

import java.io.IOException;

class EmitStep implements DecodeStep
{
	TiffDecoder decoder;

	public EmitStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(8);
		decoder.emit();
	}
}
