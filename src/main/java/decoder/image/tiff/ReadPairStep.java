/*
 * Runs copyRun, then stops in state 3 if position has reached limit. Otherwise it sets state 6 and
 * runs copyRun a second time, unchecked.
 */
package decoder.image.tiff;

import java.io.IOException;

class ReadPairStep implements DecodeStep
{
	TiffDecoder decoder;

	public ReadPairStep(TiffDecoder decoder)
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
			decoder.setState(6);
			decoder.copyRun();
		}
	}
}
