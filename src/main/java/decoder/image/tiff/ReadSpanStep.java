/*
 * Advances once and stops in state 1 if position has reached limit. Otherwise it runs copyTail,
 * then stops in state 4 at the limit, or sets state 5 and advances again.
 */
package decoder.image.tiff;

import java.io.IOException;

class ReadSpanStep implements DecodeStep
{
	TiffDecoder decoder;

	public ReadSpanStep(TiffDecoder decoder)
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
			decoder.copyTail();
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
