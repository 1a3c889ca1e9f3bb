/*
 * Checked exception for TIFF decoding failures, created with or without a message.
 */
package decoder.image.tiff;

public class TiffDecoderException extends Exception
{
	public TiffDecoderException()
	{
		super();
	}
	
	public TiffDecoderException(String message)
	{
	  super(message);
	}
}
