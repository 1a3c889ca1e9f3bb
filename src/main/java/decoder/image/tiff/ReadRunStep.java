/*
 * Advances up to three times, stopping in state 1 or 2 when position reaches limit after the first
 * or second advance. Otherwise it sets state 3 before the third advance, which is not checked.
 */
package decoder.image.tiff;

import java.io.IOException;

class ReadRunStep implements DecodeStep
{
	TiffDecoder decoder;

	public ReadRunStep(TiffDecoder decoder)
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
				decoder.setState(3);
				decoder.advance();
			}
		}
	}
}
