/*
 * Puts the decoder in state 1 and advances it once, with no check of position against limit.
 */
package decoder.image.tiff;

import java.io.IOException;

class StartRunStep implements DecodeStep
{
	TiffDecoder decoder;

	public StartRunStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(1);
		decoder.advance();
	}
}
