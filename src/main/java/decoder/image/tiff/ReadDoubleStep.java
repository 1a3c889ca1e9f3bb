/*
 * Runs copyRun, then stops in state 3 if position has reached limit. Otherwise it sets state 4 and
 * advances once, without checking the limit again.
 */
package decoder.image.tiff;

import java.io.IOException;

class ReadDoubleStep implements DecodeStep
{
	TiffDecoder decoder;

	public ReadDoubleStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.copyRun();
		if (decoder.position >= decoder.limit)
		{
			decoder.setState(3);
		}
		else
		{
			decoder.setState(4);
			decoder.advance();
		}
	}
}
