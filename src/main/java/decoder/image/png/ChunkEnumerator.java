/*
 * Hands out the decoder's consecutive IDAT chunks as ChunkDataInputStream windows over the shared
 * input, using the chunkLength, chunkType and chunkConsumed fields held in PngDecoder. The first
 * hasMoreElements uses the chunk header the decoder has already read. Each later call reads the
 * previous chunk's CRC and then the next length and type, so that chunk's data must have been read
 * to its end first. Enumeration stops at the first chunk that is not IDAT, or on a read error.
 */
package decoder.image.png;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

class ChunkEnumerator
	implements Enumeration
{
	PngDecoder decoder;

	InputStream stream;
	boolean headerPending = true;

	public ChunkEnumerator(PngDecoder decoder)
	{
		this.decoder = decoder;
		stream = decoder.inputStream;
	}

	public Object nextElement()
	{
		// From here on, each hasMoreElements reads a fresh chunk header before answering.
		headerPending = false;
		return new ChunkDataInputStream(
			stream, decoder.chunkLength);
	}

	public boolean hasMoreElements()
	{
		DataInputStream inStream =
			new DataInputStream(stream);

		if (!headerPending)
		{
			try
			{
				// The stream must sit right after the previous chunk's data for these three ints
				// to line up.
				inStream.readInt(); // ignore previous CRC
				decoder.chunkConsumed = false;
				decoder.chunkLength = inStream.readInt(); // new data length
				decoder.chunkType = inStream.readInt(); // new type
			}
			catch (IOException ioe)
			{
				return false;
			}
		}
		// only IDAT chunks are enumerated
		if (decoder.chunkType == PngDecoder.IDAT)
			return true;
		else
			return false;
	}
} // ChunkEnumerator
