/*
 * Runs copyTail, then stops in state 3 if position has reached limit. Otherwise it sets state 4
 * and advances once, unchecked.
 */
package decoder.image.tiff;

import java.io.IOException;

class ReadSkipStep implements DecodeStep
{
	TiffDecoder decoder;

	public ReadSkipStep(TiffDecoder decoder)
	{
		this.decoder = decoder;
	}

	@Override
	public void execute() throws IOException
	{
		decoder.copyTail();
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
