/*
 * Advances the decoder up to four times, checking position against limit after each of the first
 * three advances. It stops in state 1, 2 or 3 at the first check that reaches the limit. If none
 * does, it sets state 4 before the fourth advance, which is not checked.
 */
package decoder.image.tiff;

import java.io.IOException;

class ReadQuadStep implements DecodeStep
{
	TiffDecoder decoder;

	public ReadQuadStep(TiffDecoder decoder)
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
				decoder.advance();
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
	}
}
