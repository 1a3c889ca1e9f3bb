package decoder.image.png;

import java.awt.AWTException;
import java.awt.image.ImageProducer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class PngToolkit
{
	public PngToolkit()
	{
	}

	/**
	 * Opens the file and returns a decoder over it. The stream goes to the decoder and is not
	 * closed here. Failures are reported as AWTException.
	 */
	public static ImageProducer getImageProducer(String fileName)
		throws AWTException
	{
		try // "check" if some java image routines are available
		{
			FileInputStream inFile = null;
			PngDecoder decoder = null;
			/*
			 * Now: Create the decoder on the file stream.
			 */
			try
			{
				inFile = new FileInputStream(fileName);
				decoder = new PngDecoder(inFile);
			}
			catch (IOException ioe)
			{
				throw new AWTException(ioe.toString());
			}

			return decoder;
		} // try (for Errors)
		catch (NoSuchMethodError nsme)
		{
			// Missing or mismatched decoder classes show up as linkage errors at run time, and are
			// reported as AWTException with noDecoderMessage.
			throw new AWTException(noDecoderMessage);
		}
		catch (NoClassDefFoundError ncdfe)
		{
			throw new AWTException(noDecoderMessage);
		}
	} // PngToolkit.getImageProducer

	/**
	 * Same as the file variant, but reads from the URL's stream.
	 */
	public static ImageProducer getImageProducer(URL imageURL)
		throws AWTException
	{
		try // "check" if some java image routines are available
		{
			InputStream inStream = null;
			PngDecoder decoder = null;
			String fileName = imageURL.toString();

			int startIndex;
			if ((startIndex = fileName.lastIndexOf('/')) >= 0)
				fileName = fileName.substring(startIndex + 1);

			/*
			 * Now: Create the decoder on the URL stream.
			 */
			try
			{
				inStream = imageURL.openStream();
				decoder = new PngDecoder(inStream);
			}
			catch (MalformedURLException mue)
			{ // malformed URL
				// MalformedURLException is a subclass of IOException, so this handler must come
				// before the IOException one.
				throw new AWTException(mue.toString());
			}
			catch (IOException ioe)
			{
				throw new AWTException(ioe.toString());
			}
			return decoder;
		} // try (for Errors)
		catch (NoSuchMethodError nsme)
		{
			throw new AWTException(noDecoderMessage);
		}
		catch (NoClassDefFoundError ncdfe)
		{
			throw new AWTException(noDecoderMessage);
		}
	} // PngToolkit.getImageProducer

	static String noDecoderMessage =
		"No PNG-Decoder available - please install required classes.";

} // PngToolkit
