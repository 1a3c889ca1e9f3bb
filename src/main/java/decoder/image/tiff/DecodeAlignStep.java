/*
 * Advances the decoder up to twice. It stops in state 1 or 2 when position reaches limit after the
 * first or second advance; otherwise it sets state 5 and runs copyRun.
 */
package decoder.image.tiff;

import java.io.IOException;

class DecodeAlignStep implements DecodeStep
{
	TiffDecoder decoder;

	public DecodeAlignStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.advance();
		if (decoder.position >= decoder.limit)
		{
			decoder.setState(1);
		}
		else
		{
			decoder.advance();
			if (decoder.position >= decoder.limit)
			{
				decoder.setState(2);
			}
			else
			{
				decoder.setState(5);
				decoder.copyRun();
			}
		}
	}
}
