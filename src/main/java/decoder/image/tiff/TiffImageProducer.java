/*
 * Parses a TIFF held in a file or a byte array and turns the chosen page into pixels. parseImage
 * goes first: it finds the TIFF start (baseOffset), possibly inside a wrapper, and sets the byte
 * order. It walks the IFD chain to count pages and reads the requested page's IFD into ifdEntries.
 * It then fills an ImageInfo with size, resolution, colour model and strip layout. decodePixels
 * depends on that state and either fills whole-image buffers for createImageSource, which builds
 * an EMemImageSource and applies the orientation, or pushes rows to a registered ImageConsumer.
 * Every read goes through helpers that use the RandomAccessFile or the in-memory stream, chosen by
 * readsFile, and that assemble values using littleEndian.
 */
package decoder.image.tiff;

import decoder.core.ErrorMessages;
import decoder.core.Rational;
import decoder.core.StreamReader;
import decoder.image.DecoderException;
import decoder.image.EMemImageSource;
import decoder.image.ImageInfo;
import decoder.image.RowUnpacker;
import decoder.image.UnknownFileFormatException;

import java.awt.AWTException;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/** Central controller of the Tiff decoder. It reads the IFDs and the
* image data and builds an EMemImageSource from them. It also acts as
* an ImageProducer that streams the decoded rows to its consumers.
* Instances are created by the getImageProducer static methods,
* passing the name, URL or byte array of the Tiff file.
*/
public class TiffImageProducer implements ImageProducer, Runnable {
   /**
    * Used as the case label for 24-bit pixels in both row-copy switches of decodePixels.
    */
   private static final short trueColorBits = 24;
   /**
    * Tag numbers compared with IfdEntry.tag by findEntry. All of them are below 32768, so they
    * still match after readIfd casts the unsigned tag read from the file to short.
    */
   private static final short tagNewSubfileType = 254;
   private static final short tagSubfileType = 255;
   private static final short tagImageWidth = 256;
   private static final short tagImageLength = 257;
   private static final short tagBitsPerSample = 258;
   private static final short tagCompression = 259;
   private static final short tagPhotometricInterpretation = 262;
   private static final short tagFillOrder = 266;
   private static final short tagImageDescription = 270;
   private static final short tagStripOffsets = 273;
   private static final short tagOrientation = 274;
   private static final short tagSamplesPerPixel = 277;
   private static final short tagRowsPerStrip = 278;
   private static final short tagStripByteCounts = 279;
   private static final short tagXResolution = 282;
   private static final short tagYResolution = 283;
   private static final short tagPlanarConfiguration = 284;
   private static final short tagGrayResponseUnit = 290;
   private static final short tagGrayResponseCurve = 291;
   private static final short tagResolutionUnit = 296;
   private static final short tagSoftware = 305;
   private static final short tagArtist = 315;
   private static final short tagPredictor = 317;
   private static final short tagColorMap = 320;

   /**
    * Used by the static getImageProducer factories, which call readFile or readStream themselves,
    * so the source fields stay null.
    */
   public TiffImageProducer() {
   	
   }

   // size in bytes of each TIFF field type
   private static final byte[] typeSizes = new byte[]{0, 1, 0, 2, 4, 8};
   /**
    * Entries of the IFD last read by readIfd. Only the first entryCount slots are valid, because
    * readIfd lowers entryCount when it drops an entry but keeps the array length.
    */
   private IfdEntry[] ifdEntries;
   private int entryCount;
   /**
    * Absolute offset of the IFD that readNextIfd visits next. A value of 0 means the chain has
    * ended.
    */
   private int ifdOffset;
   /**
    * Pointer read after the entries by readIfd, still without baseOffset. parseImage's page loop
    * adds baseOffset to it.
    */
   private int nextIfdOffset;
   /**
    * Position of the TIFF header within the source. Offsets stored in the file are relative to it,
    * and it is 0 for a plain TIFF.
    */
   private int baseOffset;
   private int extraOffset;
   /**
    * Set from the byte-order mark in parseImage. It decides how readUnsignedShort and readInt
    * combine bytes and whether readIfd rearranges inline values.
    */
   private boolean littleEndian = true;
   private RandomAccessFile fileAccess;
   private PositionByteArrayInputStream memSource;
   /**
    * Selects the source used by every read helper: fileAccess when true, memSource when false.
    */
   private boolean readsFile = true;

   /**
    * Integer.MAX_VALUE until readImageParams clamps it to the image height, so an image with no
    * RowsPerStrip tag is one strip.
    */
   private int rowsPerStrip;
   /**
    * Strips per plane, rounded up: ceil(height / rowsPerStrip).
    */
   private int stripsPerPlane;
   /**
    * Both strip arrays are 1-based and slot 0 is unused. Strip k of plane s sits at index
    * s*stripsPerPlane + k.
    */
   private int[] stripByteCounts;
   private int[] stripOffsets;
   /**
    * TIFF orientation value applied in createImageSource. 1 leaves the image as decoded.
    */
   private int orientation = 1;
   private int tileLimit;
   /**
    * A value of 2 means the bits of each byte come in reverse order. Uncompressed and PackBits
    * rows are flipped with bitReverseTable.
    */
   private short fillOrder;

   private String fileName;
   /**
    * Source for the consumer path: loadImage reads fileName only when both sourceUrl and
    * sourceBytes are null.
    */
   private URL sourceUrl;

   private byte[] sourceBytes;
   /**
    * Registered consumers. isConsumer checks this between decoding steps, so removing a consumer
    * stops further calls to it.
    */
   private Vector consumers = new Vector();
   /**
    * Last consumer given to addConsumer; run() sends the image to it.
    */
   private ImageConsumer pendingConsumer;
   // held while a consumer is sent the image, so that two sends don't share the reader state
   private final Object sending = new Object();
	private InputStream inputStream;
   private DataInputStream dataStream;
   /**
    * Text of the last exception caught while sending to a consumer, returned by getErrorMessage.
    */
   private String errorMessage;
   /**
    * Page to decode, counted from 1. The constructors keep 1 when given a page of 0 or less.
    */
   private int requestedPage = 1;

   /**
    * Maps each byte to the same bits in reverse order, for example 0x01 to 0x80. Built once when
    * the class loads.
    */
   private static byte[] bitReverseTable = buildBitReverseTable();
   private static String warningPrefix = "Warning: TIFF header contains invalid ";

   /**
    * Consumer-path constructor for a URL or a file name. sourceBytes is null, so loadImage reads
    * the file only when url is also null.
    */
   public TiffImageProducer( URL url, String name, int page) {
   	fileName = name;
   	sourceUrl = url;
   	sourceBytes = null;
   	if ( page > 0)
   		requestedPage = page;
   }

   /**
    * Consumer-path constructor for bytes already in memory. loadImage gives sourceBytes priority
    * over any URL.
    */
   public TiffImageProducer( byte[] b, int page) {
   	fileName = null;
   	sourceUrl = null;
   	sourceBytes = b;
   	if ( page > 0)
   		requestedPage = page;
   }

   /**
    * Clears per-page parse state and restores ImageInfo defaults. rowsPerStrip goes back to
    * Integer.MAX_VALUE so that readImageParams clamps it to the height when the tag is missing.
    */
   void resetState( ImageInfo imageInfo) {
   	entryCount = 0;
   	ifdOffset = 0;
   	nextIfdOffset = 0;
   	baseOffset = 0;
   	extraOffset = 0;
   	imageInfo.setDefaults();
   	rowsPerStrip = Integer.MAX_VALUE; 
   	stripsPerPlane = 1;
   	tileLimit = 1000;
   	fillOrder = 1;
   }

   /**
    * Loops because one read may return fewer bytes than asked. A negative count means the source
    * ended before num bytes arrived, which becomes an IOException.
    */
   void readBytes( byte[] dest, int num) throws IOException {
   	int begin=0;

   	do {
   		int bytesRead=0;
   		if ( readsFile) {
   			bytesRead = fileAccess.read(dest, begin, num - begin);
   		} else {
   			bytesRead = memSource.read(dest, begin, num - begin);
   		}
   		if ( bytesRead < 0)
   			throw new IOException( "Unexpected end of file");
   		begin += bytesRead;
   	} while ( begin<num);
   }

   void readFully( byte[] dest) throws IOException {
   	readBytes(dest, dest.length);
   }


   /**
    * The memory branch compares position with count so that reading past the end raises an
    * IOException, as readUnsignedByte does for the file. readStringTag treats that exception as
    * the end of the string.
    */
   private int readByte() throws IOException {
	   if ( readsFile)
   	   return fileAccess.readUnsignedByte();
   	else {
   		if ( memSource.getPosition() < memSource.getCount())
   		   return memSource.read();
   		else
   		   throw new IOException("End of file");
      }   
   }

   /**
    * Combines two bytes by the current byte order. For example, bytes 2A 00 give 42 when
    * little-endian and 10752 when big-endian.
    */
   private int readUnsignedShort() throws IOException {
   	int s1;
   	if ( readsFile) {
   		s1 = fileAccess.readUnsignedByte();
			if ( littleEndian)
       		return (fileAccess.readUnsignedByte()<<8) + s1;
       	else
   	   		return (s1<<8) + fileAccess.readUnsignedByte();
   	} else {
   		s1 = memSource.read();
   		if ( littleEndian) {
   			return ( memSource.read() << 8) + s1;
   		} else
   			return (s1<<8) + memSource.read();
   	}
   }

   /**
    * Reads all four bytes at once, then combines them by byte order. Little-endian 01 00 00 00 and
    * big-endian 00 00 00 01 both give 1. If the top bit is set, the int is negative.
    */
   private int readInt() throws IOException {
   	int shortHigh;

   	byte[] fourBytes = new byte[4];
   	readFully(fourBytes);
   	if ( littleEndian) {
   		shortHigh = ((fourBytes[3] & 255) <<8) + (fourBytes[2] & 255);
   		return (shortHigh<<16) + ((fourBytes[1] & 255) << 8) + (fourBytes[0] & 255);
   	} else {
   		shortHigh = ((fourBytes[0] & 255) <<8) + (fourBytes[1] & 255);
   		return (shortHigh<<16) + ((fourBytes[2] & 255) << 8) + (fourBytes[3] & 255);
   	}

   }

   /**
    * In memory, a target ahead of the current position is reached by skipping forward. Any other
    * target is reached by reset() followed by skip(pos), so pos is counted from the place reset
    * returns to.
    */
   void seekTo( long pos) throws IOException {
   	
   	if ( readsFile) {
   		fileAccess.seek(pos);
   		return;
   	}
   	
   	if ( memSource.getPosition() < pos) {
   		memSource.skip( pos - memSource.getPosition());
   		return;
   	} else {
   		memSource.reset();
   		memSource.skip( pos);
   	}
   }

   long getPosition() throws IOException {
   	if ( readsFile)
   		return fileAccess.getFilePointer();
   	else
   		return memSource.getPosition();
   }


   /**
    * Total size of the source. Used to reject IFD pointers that point past the end.
    */
   long getLength() throws IOException {
   	if ( readsFile)
   		return fileAccess.length();
   	else
   		return memSource.getCount();
   }
   

   /**
    * Moves ifdOffset one step along the chain without keeping any entries; parseImage uses it only
    * to count pages. The step reads the entry count, jumps over count*12 bytes and reads the next
    * pointer. For example, an IFD at 8 with 10 entries has its pointer at 130.
    */
   void readNextIfd() throws IOException {
   	if ( ifdOffset == 0)
   		return;
   	seekTo(ifdOffset);
   	entryCount = readUnsignedShort();
   	long curPos = getPosition();
   	// skip the 12-byte entries to reach the next IFD pointer
   	seekTo( curPos + entryCount*12);
   	// A stored pointer of 0 becomes baseOffset here. The counting loop in parseImage treats
   	// ifdOffset <= baseOffset as the end of the chain.
   	ifdOffset = readInt() + baseOffset;
   	if ( ifdOffset >= getLength()) {
   		System.err.println( warningPrefix + "pointer");
   		ifdOffset = 0;
   	}
   }


   /**
    * Reads the IFD at the current position, so the caller must seek there first. Each entry is 12
    * bytes: tag, field type, count and a 4-byte value or offset.
    */
   void readIfd() throws IOException {

   	entryCount = readUnsignedShort();
   	ifdEntries = new IfdEntry[ entryCount];

   	for ( int i = 0; i < entryCount; ++i) {
   		ifdEntries[i] = new IfdEntry();
   		ifdEntries[i].tag = (short) readUnsignedShort();
	   	ifdEntries[i].fieldType = (short) readUnsignedShort();
	   	ifdEntries[i].count = readInt();
	   	ifdEntries[i].valueOffset = readInt();
	   	// Entries whose field type is outside typeSizes are dropped: i and entryCount go back by
	   	// one so the next entry reuses the slot. Types 0 and 2 have size 0, so they always count
	   	// as inline and are never rebased here.
	   	if ( ifdEntries[i].fieldType >=0 && ifdEntries[i].fieldType < typeSizes.length) {
   			// A value wider than 4 bytes lives elsewhere, so valueOffset is an offset and becomes
   			// absolute by adding baseOffset.
   			if ( ifdEntries[i].count * typeSizes[ifdEntries[i].fieldType] > 4) {
   				ifdEntries[i].valueOffset += baseOffset;
		   	}
   			// values stored inline in big endian files need their bytes rearranged
   			if ( !littleEndian && ifdEntries[i].count * typeSizes[ifdEntries[i].fieldType] <= 4) {

   				int shortHigh;
   				int entry = ifdEntries[i].valueOffset;
   				
   				// readInt built the inline bytes big-endian, so values are brought to the
   				// little-endian layout. A SHORT has its halves swapped: bytes 00 05 00 00 read as
   				// 0x00050000 and become 5. A BYTE value has all four bytes reversed: 01 02 03 04
   				// becomes 0x04030201, which puts the first byte lowest.
   				switch ( ifdEntries[i].fieldType) {
   					case 3:
   						shortHigh = entry >> 16;
   						ifdEntries[i].valueOffset = shortHigh + (entry<<16);
	   					break;
				   	case 1:
				   		ifdEntries[i].valueOffset = (entry>>>24) + ((entry>>8) & 255*256) +
				   		((entry << 8) & 255*256*256) + (entry << 24);
				   		break;
	   				default:
	  					break;
				   }
				   		
				   }
				   // A single SHORT keeps only the low 16 bits. Whatever sits in the upper half,
				   // whether padding or higher bits, cannot leak into values such as width or
				   // compression.
				   if ( ifdEntries[i].fieldType == 3 && ifdEntries[i].count == 1)
				   	  ifdEntries[i].valueOffset &= 0xffff;
			} else {
				--i;
				--entryCount;
				System.err.println( warningPrefix + "tag");
			}
		}

	   // The length check below uses the raw pointer, before parseImage adds baseOffset.
	   nextIfdOffset = readInt();
   	if ( nextIfdOffset >= getLength()) {
   		System.err.println( warningPrefix + "pointer");
   		nextIfdOffset = 0;
   	}
   }


	/**
	 * Scans only the first entryCount entries. With duplicate tags the first one wins, and null
	 * means the tag is absent.
	 */
	IfdEntry findEntry(short tagValue) {
      for ( int i = 0; i < entryCount; ++i)
      	if ( ifdEntries[i].tag == tagValue)
            return ifdEntries[i];
      return null;
   }

	/**
	 * Reads bytes up to a NUL and turns each one into a char. A read error also ends the string,
	 * and a missing tag gives an empty string. baseOffset is added here because ASCII has size 0
	 * in typeSizes, so readIfd never rebased this offset.
	 */
	String readStringTag(short tagValue) {
      IfdEntry selectedEntry;
      int charInt;
      StringBuffer foundChars = new StringBuffer("");

      selectedEntry = findEntry(tagValue);
      if ( selectedEntry != null) {
      	try {
         	seekTo(selectedEntry.valueOffset + baseOffset);
         } catch (IOException ioe) {
         	return "";
         } catch ( NullPointerException npe) {
         	return "";
         }
           
      	while (true) {
            try {
        		   charInt = readByte();
            } catch (IOException ioe) {
            	charInt = '\0';
            }
		    if ( charInt != '\0')
		        foundChars.append( ((char) charInt)  );
		    else
		    	break;
      	}
      }
      return foundChars.toString();
   }


   /**
    * Width and height are required. Both must be positive and their product must fit in an int,
    * because decodePixels allocates width*height arrays. For example, 50000 x 50000 is 2.5e9, so
    * it is rejected.
    */
   void readDimensions(ImageInfo imageInfo) throws UnknownFileFormatException {
	   IfdEntry selectedEntry;
      IfdEntry selectedEntryY;
      boolean badSeek = false;

      int resUnitTag;

      selectedEntry = findEntry(tagImageWidth);
      if (selectedEntry != null) {
      	imageInfo.width = selectedEntry.valueOffset;

      	selectedEntry = findEntry(tagImageLength);
      	if ( selectedEntry != null) {
      		imageInfo.height = selectedEntry.valueOffset;
      		if ( imageInfo.width <= 0 || imageInfo.height <= 0
      				|| (long) imageInfo.width * imageInfo.height > Integer.MAX_VALUE)
      			throw new UnknownFileFormatException();

      		// Resolution unit 2 (inch) is assumed when the tag is missing.
      		selectedEntry = findEntry( tagResolutionUnit);
      		if ( selectedEntry != null)
      			resUnitTag = selectedEntry.valueOffset;
      		else
      			resUnitTag = 2;

      		// XResolution is a RATIONAL: two LONGs, numerator then denominator, at an offset that
      		// readIfd has already rebased because type 5 is 8 bytes wide.
      		selectedEntry = findEntry(tagXResolution);
      		if (selectedEntry != null) {
      			try {
       				seekTo(selectedEntry.valueOffset);
            	} catch (IOException ioe) {
            		badSeek = true;
            	}
            	if (!badSeek) {
            		try {
            			imageInfo.xResolution.numerator = readInt();
            		} catch (IOException ioe) {
            		}
            	}
            	try {
            		imageInfo.xResolution.denominator = readInt();
            	} catch (IOException ioe) {
            	}
      		} else {
            	// Without XResolution, 96/1 is used. A missing YResolution later copies the X
            	// value.
            	imageInfo.xResolution.numerator = 96;
            	imageInfo.xResolution.denominator = 1;
            }

            selectedEntryY = findEntry(tagYResolution);

            if (selectedEntryY != null) {
           	   badSeek=false;
            	try {
            		seekTo(selectedEntryY.valueOffset);
            	} catch (IOException ioe) {
            		badSeek = true;
            	}
            	if (!badSeek) {
            		try {
            			imageInfo.yResolution.numerator = readInt();
            		} catch (IOException ioe) {
            		}
            	}
            	try {
            		imageInfo.yResolution.denominator = readInt();
            	} catch (IOException ioe) {
            	}
            } else
   			imageInfo.yResolution = new Rational( imageInfo.xResolution.numerator, imageInfo.xResolution.denominator);

      		// resolution unit 3: convert per-centimetre values to per-inch
      		switch ( resUnitTag) {
      			// For example, 118/1 pixels per centimetre becomes 29972/100, about 299.7 per
      			// inch.
      			case 3 :
      				imageInfo.xResolution.numerator *= 254;
      				imageInfo.xResolution.denominator *= 100;
      				imageInfo.yResolution.numerator *= 254;
      				imageInfo.yResolution.denominator *= 100;
      				break;
      			default :
    				break;
   			}
      	} else
      		throw new UnknownFileFormatException();
      } else
      	throw new UnknownFileFormatException();
   }


   /**
    * Tags that are absent leave the values already in imageInfo. readDimensions must run first,
    * because the rows-per-strip clamp and the strip count use the height.
    */
   void readImageParams(ImageInfo imageInfo) throws IOException, UnknownFileFormatException {
	   IfdEntry selectedEntry;
	   	
   	selectedEntry = findEntry(tagCompression);
      if (selectedEntry != null) {
      	imageInfo.compression = selectedEntry.valueOffset;
      } 
      
      selectedEntry = findEntry(tagPredictor);
      if (selectedEntry != null) {
      	imageInfo.predictor = (short) selectedEntry.valueOffset;
      }
	   	
      selectedEntry = findEntry(tagPhotometricInterpretation);
      if (selectedEntry != null) {
      	imageInfo.photometricInt = (short) selectedEntry.valueOffset;
      }

      selectedEntry = findEntry(tagRowsPerStrip);
      if (selectedEntry != null) {
      	rowsPerStrip = selectedEntry.valueOffset;
      }

      if (rowsPerStrip > imageInfo.height || rowsPerStrip <= 0) {
      	rowsPerStrip = imageInfo.height;
      }

      // Ceiling division. A height of 100 with 30 rows per strip gives (100+29)/30 = 4 strips, the
      // last one holding 10 rows.
      stripsPerPlane = (imageInfo.height + rowsPerStrip - 1) / rowsPerStrip;

      selectedEntry = findEntry(tagSamplesPerPixel);
      if (selectedEntry != null) {
         imageInfo.samplesPerPixel = (short) selectedEntry.valueOffset;
      }

      selectedEntry = findEntry(tagBitsPerSample);
      if (selectedEntry != null) {
      	// With several values, all must be equal because the decoder handles one depth per sample.
      	// For example, 8,8,8 is accepted and 5,6,5 is rejected.
      	if (selectedEntry.count != 1) {
            seekTo(selectedEntry.valueOffset);
            imageInfo.bitsPerSample = (short) readUnsignedShort();
	         for (int i = 2; i <= selectedEntry.count; ++i) {
		         int bits = readUnsignedShort();
		         if ( bits != imageInfo.bitsPerSample)
		            throw new UnknownFileFormatException( imageInfo.imgName);
      	   }
      	} else
        	 	imageInfo.bitsPerSample = (short) selectedEntry.valueOffset;
      }

      // For palette and gray images this is the highest pixel index from the total bits: 4 bits
      // give 15 and 8 bits give 255. Other photometric types use the bits of a single sample.
      if (imageInfo.photometricInt == ImageInfo.PALETTECOL || imageInfo.photometricInt == ImageInfo.GRAYWHITE0 || imageInfo.photometricInt == ImageInfo.GRAYBLACK0) {
         imageInfo.maxGrayLevel = (short) ((1<<(imageInfo.bitsPerSample * imageInfo.samplesPerPixel)) - 1);
      } else {
      	imageInfo.maxGrayLevel = (short) ((1<<imageInfo.bitsPerSample) - 1);
      }

      selectedEntry = findEntry(tagPlanarConfiguration);
      if (selectedEntry != null)
         imageInfo.planarConfig = (short) selectedEntry.valueOffset;

      // Separate planes are used only for RGB with planar configuration 2. In that case each
      // sample has its own strips and rows hold one sample per pixel.
      if (imageInfo.planarConfig == 2 && imageInfo.photometricInt == ImageInfo.RGB)
      	imageInfo.samplePlanes = imageInfo.samplesPerPixel;
      else
       	imageInfo.samplePlanes = 1;

      selectedEntry = findEntry(tagFillOrder);
      if (selectedEntry != null)
         fillOrder = (short) selectedEntry.valueOffset;

      // Bits per row rounded up to whole bytes, counted per plane. For example, 10 pixels at 1 bit
      // give 2 bytes, and 10 chunky RGB pixels at 8 bits give 30 bytes.
      imageInfo.bytesPerRow = ((imageInfo.width * imageInfo.samplesPerPixel / imageInfo.samplePlanes) * imageInfo.bitsPerSample + 7) / 8;

      selectedEntry = findEntry(tagOrientation);
      if ( selectedEntry != null)
         orientation = (short) selectedEntry.valueOffset;
   }

	/**
	 * Each tag that is absent yields an empty string.
	 */
	void readTextTags(ImageInfo info) {
	   info.artist = readStringTag(tagArtist);
	   info.software = readStringTag(tagSoftware);
		info.imageDescription = readStringTag(tagImageDescription);
	}

	/**
	 * GRAYBLACK0 values pass through unchanged. Any other interpretation is inverted against
	 * maxGrayLevel, so with a maximum of 255 the value 0 becomes 255.
	 */
	private int adjustGrayValue( ImageInfo info, int value) {
	   if ( info.photometricInt == ImageInfo.GRAYBLACK0)
	   	return value;
	   else
	   	return ( info.maxGrayLevel - value);
	}

   private double log10( double x) {
    	double e = Math.log(x);
    	double f = Math.log(10);
    	return (e/f);
   }

	/**
	 * Builds a linear response curve when the file has none. With d = 10^grayRespUnit, curve[i] =
	 * 2d*(max - adjusted i)/max. For GRAYBLACK0 with unit 2 and max 255, index 0 gets 200 and
	 * index 255 gets 0.
	 */
	void buildGrayCurve(ImageInfo imageInfo) {
	   int unitDenom;
	   double unitNumer;

      try {
      	Thread.sleep(0);
      } catch ( InterruptedException ie) {
      }
      unitNumer = imageInfo.grayRespUnit;
      unitDenom = (int) Math.round( Math.exp( unitNumer*Math.log(10)));
      for (int i = 0; i <= imageInfo.maxGrayLevel; ++i) {
      	imageInfo.grayRespCurve[i] = (short) ( (unitDenom + unitDenom)*( imageInfo.maxGrayLevel - adjustGrayValue( imageInfo, i)) / imageInfo.maxGrayLevel);
      }
   }

   private double pow10( double x) {
      return Math.exp( x*Math.log(10));
   }

	/**
	 * Turns the response curve back into 0..255 gray levels: 255*(2 - c/d)/2, where d =
	 * 10^grayRespUnit. With d = 100, c = 200 gives 0 (black) and c = 0 gives 255.
	 */
	void buildGrayPalette( ImageInfo imageInfo) {
      int curVal;
	   int unitDenom;
	   double unitNumer;

	   unitNumer = imageInfo.grayRespUnit;
	   unitDenom = (int) Math.round(pow10(unitNumer));
	   for ( int i = 0; i<=imageInfo.maxGrayLevel; ++i) {
   		curVal = (int) Math.round( 255*(2.0 - ((double) imageInfo.grayRespCurve[i]) /unitDenom) / 2);
			// On a falling curve, a result within 1 of the index snaps to the index so an 8-bit
			// ramp comes out exact. For example, i=128 has c=99, giving 129, which becomes 128.
			if (i>0 && (imageInfo.grayRespCurve[i]<imageInfo.grayRespCurve[i-1]) && (Math.abs(curVal - i)<=1) ) {
			   curVal = i;
         }
			// Clamped to a byte because curves read from the file can fall outside the synthesized
			// 0..2d range.
			if ( curVal>255)
	   			curVal = 255;
         else if ( curVal < 0)
		  		curVal = 0;
		   // Palette entries are stored as r,g,b triples at index*3. Gray puts the same value in
		   // all three.
		   imageInfo.rgbPalette[i*3] = (byte) curVal;
		   imageInfo.rgbPalette[i*3+1] = (byte) curVal;
		   imageInfo.rgbPalette[i*3+2] = (byte) curVal;
	   }
	}


	/**
	 * The unit is read first because both the synthesized curve and the palette scale by 10^unit.
	 * A curve of more than two SHORTs is read from its rebased offset, and the copy stops at the
	 * array length. Up to two values sit inline, in the low and high halves.
	 */
	void readGrayResponse(ImageInfo imageInfo) throws IOException {
		IfdEntry selectedEntry;

	   selectedEntry = findEntry(tagGrayResponseUnit);
	   if (selectedEntry != null)
         imageInfo.grayRespUnit =  (short) selectedEntry.valueOffset;

	   selectedEntry = findEntry(tagGrayResponseCurve);
	   if (selectedEntry != null) {
	   	if ( selectedEntry.count * 2 > 4) {
	         seekTo(selectedEntry.valueOffset);
	         	for ( int i = 0; i< selectedEntry.count && i < imageInfo.grayRespCurve.length; ++i) {
                 imageInfo.grayRespCurve[i] = (short) readUnsignedShort();
            }
	       	} else {
          		imageInfo.grayRespCurve[0] = (short) ( selectedEntry.valueOffset & 0xffff);
          		imageInfo.grayRespCurve[1] = (short) (selectedEntry.valueOffset >> 16);
      	   }
   	} else {
        buildGrayCurve(imageInfo);
      }

      buildGrayPalette( imageInfo);
	}


	/**
	 * Reads one channel of (maxBytes+1) 16-bit values from the current position and keeps the high
	 * byte of each. The map stores all reds, then all greens, then all blues, so three calls in a
	 * row read R, G and B. For example, 0xFF00 stored little-endian as 00 FF yields 0xFF.
	 */
	void readColorMapChannel( ImageInfo imageInfo, int maxBytes, int offset) throws IOException {
      int cmapEntry;
      byte[] cmapChannel = new byte[2048];
      int emptyVal = 0;
      readBytes( cmapChannel, (maxBytes+1)*2);
      for ( int i = 0; i <= maxBytes; ++i) {
			if ( littleEndian) {
				cmapEntry = cmapChannel[i+i+1] & 255;
				emptyVal += cmapEntry;
         } else {
            cmapEntry = cmapChannel[i+i] & 255;
            emptyVal += cmapEntry;
         }
      	imageInfo.rgbPalette[3*i + offset] = (byte) cmapEntry;
      }

		// high bytes all zero: use the low bytes instead
		if ( emptyVal==0) {
			if ( littleEndian) {
				for ( int i = 0; i <= maxBytes; ++i) {
     				imageInfo.rgbPalette[3*i + offset] = (byte) (cmapChannel[i+i] & 255);
            }
         } else {
				for ( int i = 0; i <= maxBytes; ++i) {
      				imageInfo.rgbPalette[3*i + offset] = (byte) (cmapChannel[i+i+1] & 255);
            }
         }
      }
	}


	/**
	 * The count is capped at 3*(maxGrayLevel+1), and each channel must then hold exactly
	 * maxGrayLevel+1 entries. A 4-bit image needs 48 values; a map of 24 gives maxBytes 7, not 15,
	 * and is rejected. A palette image with no map is rejected too.
	 */
	void readColorMap( ImageInfo imageInfo) throws IOException, UnknownFileFormatException {
      IfdEntry selectedEntry;

      int maxBytes;

      selectedEntry = findEntry(tagColorMap);
      if ( selectedEntry != null) {
         seekTo(selectedEntry.valueOffset);
         selectedEntry.count = Math.min(3*(imageInfo.maxGrayLevel+1), selectedEntry.count);
			maxBytes = selectedEntry.count/3 - 1;
			if ( maxBytes != imageInfo.maxGrayLevel)
				throw new UnknownFileFormatException( imageInfo.imgName);
			readColorMapChannel( imageInfo, maxBytes, 0);
			readColorMapChannel( imageInfo, maxBytes, 1);
			readColorMapChannel( imageInfo, maxBytes, 2);
		} else {
         throw new UnknownFileFormatException( imageInfo.imgName);
      }
	}


	/**
	 * Fills the 1-based strip arrays. Without StripByteCounts, each strip is taken to be
	 * rowsPerStrip*bytesPerRow bytes. Out-of-line values are read as LONGs for type 4 and as
	 * SHORTs otherwise. Inline values hold one LONG or up to two SHORTs.
	 */
	void readStripLayout(ImageInfo imageInfo) throws IOException, UnknownFileFormatException {
      IfdEntry selectedEntry;
      int stripsPerImage;

      selectedEntry = findEntry(tagStripByteCounts);
      if (selectedEntry == null) {
         stripByteCounts = new int[ stripsPerPlane * imageInfo.samplePlanes + 1];
         stripsPerImage = stripsPerPlane * imageInfo.samplePlanes;
         for (int i = 1; i <= stripsPerImage; ++i) {
            stripByteCounts[i] = rowsPerStrip * imageInfo.bytesPerRow;
         }
      } else {
         stripByteCounts = new int[ selectedEntry.count + 1];
         // The field type is already limited to typeSizes' range, because readIfd drops entries
         // with any other type.
         if ( selectedEntry.count * typeSizes[selectedEntry.fieldType] > 4) {
            seekTo(selectedEntry.valueOffset);
            if ( selectedEntry.fieldType==4)
               for (int i = 1; i <= selectedEntry.count; ++i) {
                  stripByteCounts[i] = readInt();
               }    	 
            else
               for ( int i = 1; i <= selectedEntry.count; ++i) {
                  stripByteCounts[i] = readUnsignedShort();
               }
         } else {
        	 	switch (selectedEntry.fieldType) {
                 case 4: // long
                 	stripByteCounts[1] = selectedEntry.valueOffset;
	  				     break;
        		     case 3: // short
    				  stripByteCounts[1] = selectedEntry.valueOffset & 0xffff;
                 	if ( selectedEntry.count>1)
                     stripByteCounts[2] = (selectedEntry.valueOffset>>16);
     					break;
	 				default:
						break;
	  			}
      	 }
     }
	
     selectedEntry = findEntry( tagStripOffsets);
	  if (selectedEntry != null) {
		  // There must be at least one offset per strip of every plane. For example, 4 strips with
		  // 3 planes need 12.
		  if ( selectedEntry.count < (stripsPerPlane*imageInfo.samplePlanes))
			  throw new UnknownFileFormatException( imageInfo.imgName);
		  stripOffsets = new int[ selectedEntry.count + 1];

		  if ( selectedEntry.count * typeSizes[selectedEntry.fieldType] > 4) {
			  seekTo( selectedEntry.valueOffset);
					
			  if (selectedEntry.fieldType == 4) {
          	for (int i = 1; i <= selectedEntry.count; ++i)
              stripOffsets[i] = readInt() + baseOffset;
     		  } else
          		  for (int i = 1; i <= selectedEntry.count; ++i) 
                 stripOffsets[i] = readUnsignedShort() + baseOffset;
     	  } else {
        	 	switch (selectedEntry.fieldType) {
              case 4:
     		     stripOffsets[1] = selectedEntry.valueOffset;
        			  break;
              case 3:
                    stripOffsets[1] = selectedEntry.valueOffset & 0xffff;
                    if ( selectedEntry.count>1)
                       stripOffsets[2] = ( selectedEntry.valueOffset >> 16) + baseOffset;
                     break;
                 default:
						break;
           }
			  // The first inline offset gets baseOffset here. The second inline SHORT already had
			  // it added when it was stored.
			  stripOffsets[1] += baseOffset;
      }
	 }
 }


	/**
	 * The first two bytes are read as little-endian before the byte order is known, so the wrapper
	 * markers are checked as fixed values. The byte-order mark 0x4949 reads the same either way.
	 */
	void parseImage( ImageInfo info) throws IOException, UnknownFileFormatException {
		int special;

		littleEndian = true;
		baseOffset = 0;
		special = readUnsignedShort();

		if ( special == 0xd0c5) {
			// wrapped file: the offset of the TIFF data is stored at byte 20
			if ( readUnsignedShort() == 0xc6d3) {
				seekTo(20);
				baseOffset = readInt();
				seekTo(baseOffset);
				special = readUnsignedShort();
			}
		} else {
			if ( special == 0x5a4d) {
				// wrapped file: the last two bytes give the distance of the TIFF data from the end
				seekTo(getLength()-2);
				baseOffset = (int) getLength() - readUnsignedShort() - 2;
				seekTo(baseOffset);
				special = readUnsignedShort();
			}
		}

     // Only the mark 0x4949 selects little-endian; any other value is read big-endian.
     littleEndian = (special == 0x4949);

     if ( littleEndian)
     	info.subFormat = ImageInfo.INTEL;
	  else
     	info.subFormat = ImageInfo.MOTOROLA;
	    
     special = readUnsignedShort();
     // A TIFF header holds 42 after the byte-order mark. Anything else is rejected, and the error
     // names the URL when parsing from memory and the file name otherwise.
     if ( special != 42)
     	if ( fileAccess == null)
     		throw new UnknownFileFormatException( String.valueOf( info.imgURL));
     	else
      	throw new UnknownFileFormatException( info.imgName);

    
     info.imgFormat=ImageInfo.ifTIF;
     // The IFD pointer is relative to the TIFF start, so baseOffset turns it into a position in
     // the source.
     ifdOffset = readInt() + baseOffset;
     nextIfdOffset = ifdOffset;
     info.numPages = 0;

     // Counts pages. Each readNextIfd call moves ifdOffset to the following IFD, and a stored
     // pointer of 0 ends the loop. A chain of three IFDs gives numPages 3.
     do {
     	readNextIfd();
     	++info.numPages;
     } while ( ifdOffset > baseOffset);

     ifdOffset = nextIfdOffset;
    	
    	special = 0;
    	if ( info.page < 1)
    		info.page = 1;

    	// Reads IFDs in order until the requested page or the end of the chain. info.page becomes
    	// the page actually read, so asking for page 5 of a 3-page file gives page 3.
    	do {
    		seekTo(nextIfdOffset);
    		readIfd();
       	// A zero pointer stays 0 so the loop condition can see the end of the chain; any other
       	// pointer is rebased.
       	if ( nextIfdOffset != 0)
          	nextIfdOffset += baseOffset;
    		++special;
   	} while ( special < info.page && nextIfdOffset>0);

    	info.page = special;
		readTextTags( info);
		readDimensions( info);
		readImageParams( info);

		// Palette and gray images get an 8-bit IndexColorModel of maxGrayLevel+1 entries from
		// rgbPalette. A gray image with its own response curve is treated as palette afterwards.
		// RGB and CMYK use direct masks with red in the lowest byte and blue in the third. Any
		// other interpretation is rejected.
		switch ( info.photometricInt) {
			case ImageInfo.PALETTECOL :
				readColorMap( info);
				info.colorModel = new IndexColorModel( 8, info.maxGrayLevel + 1, info.rgbPalette, 0, false);
				break;
			case ImageInfo.GRAYWHITE0 :
			case ImageInfo.GRAYBLACK0 :
				readGrayResponse(info);
				if ( findEntry(tagGrayResponseCurve) != null)
					info.photometricInt = ImageInfo.PALETTECOL;
				info.colorModel = new IndexColorModel( 8, info.maxGrayLevel + 1, info.rgbPalette, 0, false);
				break;
			case ImageInfo.RGB :
				info.colorModel = new DirectColorModel( info.bitsPerSample * info.samplesPerPixel, 0xff, 0xff00, 0xff0000);
				break;
			case ImageInfo.CMYK :
				info.colorModel = new DirectColorModel( info.bitsPerSample * info.samplesPerPixel, 0xff, 0xff00, 0xff0000);
				break;
			case ImageInfo.TRANSPARMASK :
			default:
				if ( fileAccess == null)
					throw new UnknownFileFormatException( String.valueOf( info.imgURL));
				else
					throw new UnknownFileFormatException( info.imgName);
		}

		// Runs last because it needs stripsPerPlane, samplePlanes and bytesPerRow from
		// readImageParams.
		readStripLayout( info);
   }


   /**
    * Opens the file only while parsing and closes it in finally. decodePixels reopens it later
    * through info.imgName.
    */
   public ImageInfo readFile( String fileName, int page) throws IOException, UnknownFileFormatException {

   	ImageInfo info = new ImageInfo();

   	info.page = page;

      try {
         fileAccess = new RandomAccessFile( fileName, "r");
      } catch (IOException ioe) {
	         throw new IOException( ErrorMessages.fileErrorMessage + ": " + fileName);
	   }
 		
      readsFile = true;
	   try {
  	      info.imgName = fileName;
	      parseImage(info);
	   } finally {
	   	fileAccess.close();
      }
	   return info;
   }

   /**
    * Keeps pbais as memSource after parsing, because decodePixels reads the pixel data from it.
    * The URL is only recorded in imageInfo.
    */
   ImageInfo readStream( URL url, PositionByteArrayInputStream pbais, int page) throws IOException, UnknownFileFormatException {
 	
        ImageInfo imageInfo = new ImageInfo();
 		imageInfo.page = page;
 		memSource = pbais;
 		imageInfo.imgURL = url;
 
 		readsFile = false;
 		parseImage(imageInfo);
 		return imageInfo;
 }

	/**
	 * Shifts each byte's bits out from the top while moving them into the result from the top
	 * downward. For example, 0x01 gives 0x80 and 0xC0 gives 0x03.
	 */
	static byte[] buildBitReverseTable() {
   	int bitRev;
   	int nbyte;
      byte[] table = new byte[256];
		int shift;

   	for (int i = 0; i < 256; ++i) {
   		nbyte = i;
	   	bitRev = 0;
	   	for (shift = 0; shift < 8; ++shift) {
	   		bitRev >>= 1;
	   		if ( (nbyte & 0x80)!=0)
	   			bitRev  += 0x80;
	   		nbyte <<= 1;
      	}
      	table[i] = (byte) bitRev;
		}
   	return table;
   }

   /**
    * Reverses bits in place for numBytes bytes starting at offset.
    */
   public static void reverseBitOrder(byte[] bitmap, int offset, int numBytes) {
      for ( int i = offset; i < numBytes+offset; ++i) {
      	bitmap[i] = bitReverseTable[bitmap[i] & 0xff]; 
      }
   }

	/**
	 * Runs after parseImage. With no consumer it fills whole-image buffers: packed rows for 1 and
	 * 4 bits, one byte per pixel for 8 bits, one int for 24 and 32 bits. With a consumer it reuses
	 * one-row buffers and sends each row. The file is reopened here and closed in finally. A
	 * memory source is dropped in finally, so decoding again needs a new readStream.
	 */
	void decodePixels(ImageInfo imageInfo, ImageConsumer imageConsumer) throws
	IOException, UnknownFileFormatException, DecoderException, TiffDecoderException {
	   byte bitsPerPixel;
	   int stripNumber;
	   PackBitsReader packBitsReader;
	   TiffDecoder faxDecoder;
	   faxDecoder = null;
	   packBitsReader = null;
	   // Total bits per pixel across samples, for example 3 x 8 = 24.
	   bitsPerPixel = (byte) (imageInfo.samplesPerPixel * imageInfo.bitsPerSample);
    
	   switch ( imageInfo.compression) {
			case ImageInfo.LZW :
   			throw new UnknownFileFormatException(ErrorMessages.lzwCompressionMessage);
			case ImageInfo.UNCOMPRESSED :
			case ImageInfo.CCITTG3 :
			case ImageInfo.CCITTFAXG3 :
			case ImageInfo.CCITTFAXG4 :
			case ImageInfo.PACKBITS :
				// For example, a 1-bit image 100 pixels wide and 50 high gets 13 bytes per row, so
				// 650 bytes in total.
				if ( imageConsumer==null) {
					if ( bitsPerPixel == 1 || bitsPerPixel == 4)
						imageInfo.packedPixels = new byte[ imageInfo.bytesPerRow * imageInfo.height];
					else if ( bitsPerPixel == 8)
      				imageInfo.bytePixels = new byte[ imageInfo.width * imageInfo.height];
					else if ( bitsPerPixel == 24 || bitsPerPixel == 32)
      				imageInfo.intPixels = new int[ imageInfo.width * imageInfo.height];
      			else
   					throw new UnknownFileFormatException( ErrorMessages.unsupportedColorDepthMessage);
				} else {
					if ( bitsPerPixel <= 8)
      				imageInfo.bytePixels = new byte[ imageInfo.width];
					else if ( bitsPerPixel == 24 || bitsPerPixel == 32)
      				imageInfo.intPixels = new int[ imageInfo.width];
      			else
   					throw new UnknownFileFormatException(ErrorMessages.unsupportedColorDepthMessage);
				}
	            	
				try {
					byte[] packedRow;

					if ( readsFile)
						try {
	      			fileAccess = new RandomAccessFile( imageInfo.imgName, "r");
		      		} catch (IOException ioe) {
		         		throw new IOException( ErrorMessages.fileErrorMessage + ": " + imageInfo.imgName);
	      		}
					else
						fileAccess = null;
	    
	      		RowUnpacker.buildBitLookup();

	      		if (imageConsumer == null) {
	         		try {
	           			Thread.sleep(50);
	         		} catch ( InterruptedException ie) {
	         		}
	      		}

					try {
		  
						seekTo( stripOffsets[1]);

						if ( imageInfo.compression == ImageInfo.PACKBITS)
							packBitsReader = new PackBitsReader( fileAccess, memSource);

						if (imageInfo.compression == ImageInfo.CCITTG3 || imageInfo.compression == ImageInfo.CCITTFAXG3 || imageInfo.compression == ImageInfo.CCITTFAXG4)
							faxDecoder = new TiffDecoder( imageInfo.width, imageInfo.height, false, fileAccess, memSource, imageInfo.compression, fillOrder);

						// Planes are decoded one after another. stripNumber restarts at 0 for each
						// plane and is offset by s*stripsPerPlane.
						for ( short s = 0; s < imageInfo.samplePlanes; ++s) {
							stripNumber = 0;
					 		packedRow = new byte[ imageInfo.bytesPerRow];
							for ( int y = 0; y < imageInfo.height; ++y) {
								switch ( imageInfo.compression) {
									case ImageInfo.UNCOMPRESSED :
										// Uncompressed rows are found directly. With 16 rows per
										// strip, row 35 of plane 0 lies in strip index 3 (35/16 +
										// 1), 3 rows into it.
										seekTo( stripOffsets[s*stripsPerPlane + y/rowsPerStrip + 1] + y % rowsPerStrip * imageInfo.bytesPerRow);
										readFully( packedRow);
										if ( fillOrder==2)
											reverseBitOrder( packedRow, 0, imageInfo.bytesPerRow);
										break;

									case ImageInfo.CCITTG3 :
									case ImageInfo.CCITTFAXG3 :
										// A new strip starts every rowsPerStrip rows. The final
										// strip's row count is trimmed: with height 100 and 30
										// rows per strip, strip 4 gets min(30, 100-90) = 10 rows.
										if ( y % rowsPerStrip == 0) {
											++stripNumber;
											seekTo( stripOffsets[ s*stripsPerPlane + stripNumber]);
											faxDecoder.startStrip( Math.min(rowsPerStrip, imageInfo.height - (stripNumber - 1)*rowsPerStrip));
										}

										// With no consumer, fax rows are decoded straight into
										// packedPixels. That is why the 1-bit copy below excludes
										// compressions from CCITTG3 to CCITTFAXG4.
										if ( imageConsumer == null)
											faxDecoder.decodeRow( y % rowsPerStrip,
												imageInfo.packedPixels, y*imageInfo.bytesPerRow);
										else
									   	if ( isConsumer( imageConsumer)) {
											// With a consumer, the fax row is unpacked to one byte
											// per pixel and sent here, and the later 1-bit case
											// skips these compressions so the row isn't sent
											// twice.
											faxDecoder.decodeRow( y % rowsPerStrip, packedRow, 0);
											RowUnpacker.unpackBitRow( packedRow, 0, 0, imageInfo.bytePixels, 0, imageInfo.width);
											imageConsumer.setPixels(0, y, imageInfo.width, 1, imageInfo.colorModel, imageInfo.bytePixels, 0, imageInfo.width);
									   	}
						      	break;

									case ImageInfo.CCITTFAXG4 :
										if ( y % rowsPerStrip == 0) {
								    		++stripNumber;
										   seekTo( stripOffsets[ s*stripsPerPlane + stripNumber]);
								    		faxDecoder.startStrip( Math.min(rowsPerStrip, imageInfo.height - (stripNumber - 1)*rowsPerStrip));
								    	}

										if ( imageConsumer == null)
											faxDecoder.decodeRow2D( y % rowsPerStrip,
												imageInfo.packedPixels, y*imageInfo.bytesPerRow);
										else
									   	if ( isConsumer( imageConsumer)) {
											faxDecoder.decodeRow2D( y % rowsPerStrip, packedRow, 0);
											RowUnpacker.unpackBitRow( packedRow, 0, 0, imageInfo.bytePixels, 0, imageInfo.width);
											imageConsumer.setPixels(0, y, imageInfo.width, 1, imageInfo.colorModel, imageInfo.bytePixels, 0, imageInfo.width);
									   	}
						      	break;

									case ImageInfo.PACKBITS :
									// packbits
										if ( y % rowsPerStrip == 0) {
											++stripNumber;
											seekTo( stripOffsets[ s*stripsPerPlane + stripNumber]);
											// The PackBits reader is reset at each strip start,
											// since each strip's run data is coded on its own.
											// Each row then takes bytesPerRow decoded bytes.
											packBitsReader.reset();
										}

										for ( int xb = 0; xb < imageInfo.bytesPerRow; ++xb)
											packedRow[xb] = (byte) (packBitsReader.readByte() & 0xff);
										if ( fillOrder == 2)
											reverseBitOrder( packedRow, 0, imageInfo.bytesPerRow);
						      	break;

									default :
										throw new UnknownFileFormatException( ErrorMessages.unsupportedCompressionMessage);
								}

						   	// Copies the decoded row into the whole-image buffer at row y.
						   	if (imageConsumer == null) {
						   		switch ( bitsPerPixel) {
						  	 			case 1 : // bilevel
						  	 				if ( imageInfo.compression < ImageInfo.CCITTG3 || imageInfo.compression > ImageInfo.CCITTFAXG4)
							   				System.arraycopy( packedRow, 0, imageInfo.packedPixels, y*imageInfo.bytesPerRow, imageInfo.bytesPerRow);
							  				break;
						  	 			case 4 : // 4 bits per pixel
												System.arraycopy( packedRow, 0, imageInfo.packedPixels, y*imageInfo.bytesPerRow, imageInfo.bytesPerRow);
								  			break;
								  		case 8 :	// 8 bits per pixel
								  			System.arraycopy( packedRow, 0, imageInfo.bytePixels, y*imageInfo.width, imageInfo.width);
							  			break;
							  			case trueColorBits :	// TrueColor
								  			RowUnpacker.packRgbToInts( packedRow, 0, imageInfo.intPixels, y*imageInfo.width, imageInfo.width);
							  			break;
								  		default :
							  			break;
							  	}
						   	} else {
						   		// stop decoding once the consumer has gone
						   		if ( !isConsumer( imageConsumer))
						   			break;
						   			switch ( bitsPerPixel) {
						   				case 1 :
													if ( imageInfo.compression < ImageInfo.CCITTG3 || imageInfo.compression > ImageInfo.CCITTFAXG4) {
													 	RowUnpacker.unpackBitRow( packedRow, 0, 0, imageInfo.bytePixels, 0, imageInfo.width);
							   					imageConsumer.setPixels(0, y, imageInfo.width, 1, imageInfo.colorModel, imageInfo.bytePixels, 0, imageInfo.width);
							  					}
										  		break;
										case 4 :
												RowUnpacker.unpackNibbleRow( packedRow, 0, 0, imageInfo.bytePixels, 0, imageInfo.width);
							   				imageConsumer.setPixels(0, y, imageInfo.width, 1, imageInfo.colorModel, imageInfo.bytePixels, 0, imageInfo.width);
									  		break;
										case 8 : // 8-bit color or gray
							   				// 8-bit rows are sent straight from packedRow, one
							   				// byte per pixel.
							   				imageConsumer.setPixels(0, y, imageInfo.width, 1, imageInfo.colorModel, packedRow, 0, imageInfo.width);
									  		break;
										case trueColorBits :	// TrueColor
									  		RowUnpacker.packRgbToInts( packedRow, 0, imageInfo.intPixels, 0, imageInfo.width);
									   	imageConsumer.setPixels(0, y, imageInfo.width, 1, imageInfo.colorModel, imageInfo.intPixels, 0, imageInfo.width);
									  		break;
									  	default :
							  			break;
							  	}
						   	}
						}
	            		packedRow = null;
	         	}
			} finally {
					if ( readsFile)
						fileAccess.close();
					else
	         			memSource = null;
			}
			} catch ( IOException ioe) {
		    	// Pixel buffers are cleared before the exception goes on, so a failed decode
		    	// leaves no partly filled arrays in imageInfo.
		    	imageInfo.bytePixels = null;
		    	imageInfo.intPixels = null;
		    	throw ioe;
		}
			break;
			default :
				throw new UnknownFileFormatException( ErrorMessages.unsupportedCompressionMessage);
		}
   }

    /**
     * Decodes the whole image, then picks the EMemImageSource form: packed rows with a bytesPerRow
     * stride for indexed pixels under 8 bits, bytes for 8-bit indexed, ints for direct colour.
     * Resolutions are rounded to ints. Orientations 2 to 4 change the source in place, 6 and 8
     * replace it with a rotated copy, and every other value leaves it unchanged. Checked
     * exceptions come back as AWTException.
     */
    ImageProducer createImageSource( ImageInfo imageInfo) throws AWTException, TiffDecoderException {
 		try {
			decodePixels( imageInfo, null);
			EMemImageSource imageSource = null;
			if ( imageInfo.colorModel instanceof IndexColorModel) {
	    			int pixelSize = imageInfo.calcPixelSize();
	   			if ( pixelSize < 8) {
    					imageSource = new EMemImageSource(imageInfo.width,
                    	imageInfo.height, imageInfo.colorModel, imageInfo.packedPixels,  pixelSize, 0, imageInfo.bytesPerRow,
	                    (int) Math.round(imageInfo.xResolution.toDouble()), (int) Math.round(imageInfo.yResolution.toDouble()));
   				} else {
			 			imageSource = new EMemImageSource(imageInfo.width,
                 	 	imageInfo.height, imageInfo.colorModel, imageInfo.bytePixels, 0, imageInfo.width,
						 	(int) Math.round(imageInfo.xResolution.toDouble()), (int) Math.round(imageInfo.yResolution.toDouble()));
		   		}
			} else {
					imageSource = new EMemImageSource(imageInfo.width,
						 	imageInfo.height, imageInfo.colorModel, imageInfo.intPixels, 0, imageInfo.width,
             		(int) Math.round(imageInfo.xResolution.toDouble()), (int) Math.round(imageInfo.yResolution.toDouble()));
		   }
				if ( orientation == 2)
		 			imageSource.mirrorHorizontal();
				else if ( orientation == 3)
					imageSource.rotate180();
				else if ( orientation == 4)
					imageSource.flipVertical();
				else if ( orientation == 6) {
					imageSource = imageSource.getRotated270();
				} else if ( orientation == 8) {
					imageSource = imageSource.getRotated090();
				}
				imageSource.numPages = imageInfo.numPages;
				imageSource.page = imageInfo.page;
				return imageSource;

			} catch ( IOException ioe) {
				throw new AWTException( ioe.toString());
			} catch ( UnknownFileFormatException ufe) {
				throw new AWTException( ufe.toString());
         } catch (DecoderException de) {
				throw new AWTException( de.toString());
			}
   }
 	
 	/**
 	 * With no URL the named file is read from disk; otherwise the whole URL content is loaded into
 	 * memory first. Either way the result is an EMemImageSource, not this producer.
 	 */
 	public static ImageProducer getImageProducer( URL url, String requestedFile, int page) throws AWTException, TiffDecoderException {

 		TiffImageProducer tiffImageProducer=new TiffImageProducer();
 		try {

	 		if ( url == null) {
		 		return (tiffImageProducer.createImageSource(tiffImageProducer.readFile( requestedFile, page)));
	 		} else {
				byte[] content = StreamReader.readUrlBytes( url, true);
				PositionByteArrayInputStream pbais = new PositionByteArrayInputStream(content);
				ImageInfo imageInfo = tiffImageProducer.readStream( url, pbais, page);
				return (tiffImageProducer.createImageSource( imageInfo));
			}
	 		} catch ( MalformedURLException mue) {
	 				throw new AWTException( mue.toString());
	 		} catch ( IOException ioe) {
	 				throw new AWTException( ioe.toString());
	 	   } catch ( UnknownFileFormatException ufe) {
		   		throw new AWTException( ufe.toString());
	 	   }
   }   

 	/**
 	 * Reads a file by name.
 	 */
 	public static ImageProducer getImageProducer( String requestedFile, int page) throws AWTException, TiffDecoderException {
 		return getImageProducer(null, requestedFile, page);
 	}
 	
 	/**
 	 * Reads from a URL.
 	 */
 	public static ImageProducer getImageProducer( URL url, int page) throws AWTException, TiffDecoderException {
 		return getImageProducer(url, null, page);
 	}

  	
 	/**
 	 * Parses bytes already in memory. imgURL is null, so format errors carry the text "null".
 	 */
 	public static ImageProducer getImageProducer( byte [] img, int page) throws AWTException, TiffDecoderException {
		TiffImageProducer tiffImageProducer=new TiffImageProducer();

		try {
     		PositionByteArrayInputStream pbais=new PositionByteArrayInputStream(img);
 			ImageInfo imageInfo = tiffImageProducer.readStream( null, pbais, page);
 			return (tiffImageProducer.createImageSource( imageInfo));
      	} catch ( IOException ioe) {
     		throw new AWTException( ioe.toString());
      	} catch ( UnknownFileFormatException ufe) {
    		throw new AWTException( ufe.toString());
      	}
 	}

   /**
    * A consumer already registered is ignored. Each new one gets its own thread, which holds
    * `sending` while it sends, so sends run one at a time. The method returns once that thread has
    * started.
    */
   public synchronized void addConsumer( ImageConsumer imageConsumer) {
   		
   	if ( consumers.contains( imageConsumer))
        	return;
    	consumers.addElement( imageConsumer);
    	pendingConsumer = imageConsumer;
    	new Thread (() -> { synchronized ( sending) { requestTopDownLeftRightResend( imageConsumer); } }).start(); 
   }


   /**
    * Sends the image to the last consumer added, on the calling thread.
    */
   public void run() {
   	if ( pendingConsumer != null) {
   		requestTopDownLeftRightResend( pendingConsumer);
   	}
   }

   /**
    * Synchronized with addConsumer and removeConsumer. Other threads may remove a consumer at any
    * point, so callers check this before each call to a consumer.
    */
   public synchronized boolean isConsumer( ImageConsumer ic) {
  	  return ( consumers.contains(ic));
   }

   /**
    * Only a registered consumer is removed. Closing inputStream happens only in that case.
    */
   public synchronized void removeConsumer( ImageConsumer ic) {

   	if ( isConsumer(ic)) {
	   	consumers.removeElement(ic);
			if ( inputStream != null) {
		   	try {
	  				inputStream.close();
	  			} catch ( IOException ioe) {
  				}
	  			inputStream = null;
			}
	   }
   }


   /**
    * Only registers the consumer; the send happens on the thread addConsumer starts.
    */
   public void startProduction( ImageConsumer imageConsumer) {
    	
   	addConsumer( imageConsumer);
	}

   /**
    * Each send reparses the source through loadImage, decodes row by row and then reports
    * STATICIMAGEDONE and unregisters the consumer. Any exception is stored in errorMessage and, if
    * the consumer is still registered, reported as IMAGEERROR before it is removed.
    */
   public void requestTopDownLeftRightResend( ImageConsumer imageConsumer) {
   	
   	try
	   {
	  		ImageInfo imageInfo = loadImage(imageConsumer);
	  		
	  		if ( isConsumer( imageConsumer)){
		
	  			decodePixels( imageInfo, imageConsumer);
	  		}

	      if ( isConsumer( imageConsumer)) {
	      	imageConsumer.imageComplete( ImageConsumer.STATICIMAGEDONE);
				if ( isConsumer( imageConsumer)) {
		 			removeConsumer( imageConsumer);
				} else return;
	      } else return;
	   }
	   catch( Exception e)
	   {
	  		errorMessage = e.toString();
	      if ( isConsumer( imageConsumer))
		   {
		  		imageConsumer.imageComplete( ImageConsumer.IMAGEERROR);
		  		removeConsumer( imageConsumer);
		   }
	  		return;
	   }
   }


    /**
     * Returns null when the consumer is not registered on entry; the caller checks registration
     * again before using the result. Otherwise it parses the source and sends dimensions and
     * colour model. The hints promise complete scanlines in a single top-down pass, which matches
     * how decodePixels sends rows.
     */
    private ImageInfo loadImage( ImageConsumer imageConsumer) throws AWTException{
       ImageInfo imageInfo=null;
       
       if ( isConsumer( imageConsumer)) { 
			try {
    
            // The file is read only when a name is given with no URL and no bytes. Bytes in memory
            // take priority over a URL.
            if ( sourceUrl == null && fileName != null && sourceBytes == null) {
   	      	imageInfo=readFile( fileName, requestedPage);
            } else {

    				PositionByteArrayInputStream pbais;
    				if ( sourceBytes != null) {
    					pbais = new PositionByteArrayInputStream(sourceBytes);
    				} else {
       				 byte[] content = StreamReader.readUrlBytes( sourceUrl, false);
       				 pbais = new PositionByteArrayInputStream(content);
    				}
    				
   	      	imageInfo = readStream( sourceUrl, pbais, requestedPage);
				}

         } catch ( MalformedURLException mue) {
	 			throw new AWTException( mue.toString());
	 		} catch ( IOException ioe) {
	 			throw new AWTException( ioe.toString());
 			} catch ( UnknownFileFormatException ufe) {
	 			throw new AWTException( ufe.toString());
       }

		 if ( isConsumer( imageConsumer)) {
			imageConsumer.setDimensions( imageInfo.width, imageInfo.height);
		 	if ( isConsumer( imageConsumer))
		  		imageConsumer.setColorModel( imageInfo.colorModel);
		 }
		}
		if ( isConsumer(imageConsumer))
			imageConsumer.setHints(ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS | ImageConsumer.SINGLEFRAME);
		return imageInfo;
	}

    /**
     * Null until a send to a consumer fails.
     */
    public String getErrorMessage()
    {
    	return errorMessage;
    }
}
