/*
 * Runs copyTail, then stops in state 3 if position has reached limit. Otherwise it sets state 6
 * and runs copyTail a second time, unchecked.
 */
package decoder.image.tiff;

import java.io.IOException;

class ReadRepeatStep implements DecodeStep
{
	TiffDecoder decoder;

	public ReadRepeatStep(TiffDecoder decoder)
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
			decoder.setState(6);
			decoder.copyTail();
		}
	}
}
