package decoder.image.tiff;

import java.io.IOException;

// one step run against a TiffDecoder
interface DecodeStep
{
	// execute a step
	void execute() throws IOException;
}
