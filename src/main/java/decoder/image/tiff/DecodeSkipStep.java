/*
 * Advances once and stops in state 1 if position has reached limit. Otherwise it runs copyRun,
 * then stops in state 4 at the limit, or sets state 5 and advances again.
 */
package decoder.image.tiff;

import java.io.IOException;

class DecodeSkipStep implements DecodeStep
{
	TiffDecoder decoder;

	public DecodeSkipStep(TiffDecoder decoder)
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
			decoder.copyRun();
			if (decoder.position >= decoder.limit)
			{
				decoder.setState(4);
			}
			else
			{
				decoder.setState(5);
				decoder.advance();
			}
		}
	}
}
