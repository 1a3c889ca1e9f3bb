/*
 * Sets the decoder's state to 6 before calling its finishTile.
 */
package decoder.image.tiff;

import java.io.IOException;

class FinishTileStep implements DecodeStep
{
	TiffDecoder decoder;

	public FinishTileStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.setState(6);
		decoder.finishTile();
	}
}
