package decoder.image;

import decoder.core.ParamUtil;
import decoder.core.Rational;
import decoder.image.bmp.BmpImageProducer;
import decoder.image.png.PngToolkit;
import decoder.image.tiff.TiffImageProducer;
import decoder.utils.Annotations;
import decoder.utils.ShapeList;

import java.awt.AWTException;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URL;

/**
 * Class that holds all information about an image file
 * and performs loading of that file.
 *
 */
public class ImageInfo implements Runnable {
    /**
     * Must stay declared above imageNameMasks, whose initializer reads it; field initializers run
     * in text order. The separator is ';' on Windows and ':' elsewhere.
     */
    char psc = java.io.File.pathSeparatorChar;
    /**
     * extensions that are recognized for images
     */
    public String imageNameMasks =
        "*.bmp" + //for BMP
        psc + "*.gif" + //for GIF
        psc + "*.jpg" + psc + "*.jpeg" + //for JPEG
        psc + "*.tif" + psc + "*.tiff" + //for TIFF
        psc + "*.fob" +
        psc + "*.eps" +
        psc + "*.png"; // for PNG
    /**
     * extension for annotation files
     */
    public String annotationExtension = ".xml";

    /**
     * unknown image format
     */
    public static final byte ifUNKNOWN = 0;
    /**
     * Compuserv GIF87 or GIF89a
     */
    public static final byte ifGIF = 1;
    /**
     * JPEG
     */
    public static final byte ifJPG = 2;
    /**
     * BMP
     */
    public static final byte ifBMP = 3;
    /**
     * Tag(ged) Image File Format (TIFF)
     */
    public static final byte ifTIF = 4;
    /**
     * Portable Network Graphics
     */
    public static final byte ifPNG = 5;

    /**
     * unknown sub format
     */
    public static final byte sfUNKNOWN = 0;
    /**
     * for TIFF, Intel byte-ordering
     */
    public static final byte INTEL = 1;
    /**
     * for TIFF, Motorola byte-ordering
     */
    public static final byte MOTOROLA = 2;
    /**
     * for GIF version 87
     */
    public static final byte GIF87 = 3;
    /**
     * for GIF version 89a
     */
    public static final byte GIF89A = 4;

    /**
     * no TIFF-compression
     */
    public static final int UNCOMPRESSED = 1;
    /**
     * CCITT Group 3 compression
     */
    public static final int CCITTG3 = 2;
    /**
     * CCITT Fax Group 3 compression
     */
    public static final int CCITTFAXG3 = 3;
    /**
     * CCITT Fax Group 4 compression
     */
    public static final int CCITTFAXG4 = 4;
    /**
     * Lempel-Ziv-Welch compression
     */
    public static final int LZW = 5;
    /**
     * JPEG compression
     */
    public static final int JPEG = 6;
    /**
     * packbits compression
     */
    public static final int PACKBITS = 32773;

    /**
     * graylevel image, 0 for white
     */
    public static final byte GRAYWHITE0 = 0;
    /**
     * graylevel image, 0 for black
     */
    public static final byte GRAYBLACK0 = 1;
    /**
     * RGB true color
     */
    public static final byte RGB = 2;
    /**
     * indexed color, values indicate color palette (LUT)
     */
    public static final byte PALETTECOL = 3;
    /**
     * image data are a transparency mask
     */
    public static final byte TRANSPARMASK = 4;
    /**
     * CMYK true color
     */
    public static final byte CMYK = 5;
    /**
     * YcBcR color
     */
    public static final byte YCBCR = 6;

    /**
     * R-index into image colors
     */
    public static final byte REDIDX = 0;
    /**
     * G-index into image colors
     */
    public static final byte GREENIDX = 1;
    /**
     * B-index into image colors
     */
    public static final byte BLUEIDX = 2;

    // next variables are filled by object and accessed by application
    /**
     * name of image file
     */
    public String imgName = "";
    /**
     * URL of image file
     */
    public URL imgURL = null;
    /**
     * image data loaded from URL into this byte-array
     */
    public byte[] imgFileBA = null;
    /**
     * TIFF, GIF, BMP, JPG or PNG
     */
    public byte imgFormat = ifUNKNOWN;
    /**
     * for TIFF: Intel or Motorola, for GIF: 87 or 89a
     */
    public byte subFormat = sfUNKNOWN;
    /**
     * total number of pages of this image
     */
    public int numPages = 1;
    /**
     * actual page of this image
     */
    public int page = 1;
    /**
     * image has changed since last save
     */
    public boolean hasChanged = false;
    /**
     * image width in number of pixels
     */
    public int width = 0;
    /**
     * image height in number of pixels
     */
    public int height = 0;
    /**
     * resolution in dpi in horizontal direction
     */
    public Rational xResolution = new Rational(96, 1);
    /**
     * resolution in dpi in vertical direction
     */
    public Rational yResolution = new Rational(96, 1);

    /**
     * maximum palette index for palette images,
     * maximum graylevel for gray images
     */
    public short maxGrayLevel = 1;
    /**
     * amount of image data in bytes per row
     */
    public int bytesPerRow = 0;
    /**
     * number of bits of each channel
     */
    public short bitsPerSample = 1;
    /**
     * number of channels
     */
    public short samplesPerPixel = 1;
    /**
     * number of planes for RGB/CMYK etc.
     */
    public short samplePlanes = 1;
    /**
     * for TIFF, code tells compression scheme
     */
    public int compression = UNCOMPRESSED;
    /**
     * predictor for LZW compression
     */
    public short predictor = 1;
    /**
     * for TIFF, code tells photometric interpretation
     */
    public short photometricInt = GRAYBLACK0; // 0:Gray (white=0) 1:Gray (black=0) 2:RGB 3:Color palette 4:Transparency-mask 5:CMYK 6:YcBcR
    /**
     * code tells planar (one plane per channel) or chunky allocation (pixel interleaved)
     */
    public short planarConfig = 1;
    /**
     * measurement unit for grayscale response curve
     */
    public short grayRespUnit = 3; //1: 0.1 2: 0.01 3: 0.001 4: 0.0001 5: 0.00001

    /**
     * grayscale response curve of graylevels
     */
    public short[] grayRespCurve = new short[256];
    /**
     * color palette LUT as bytes
     */
    public byte[] rgbPalette = new byte[3 * 256];

    /**
     * artist tag information
     */
    public String artist = "";
    /**
     * software tag information
     */
    public String software = "";
    /**
     * image description tag information
     */
    public String imageDescription = "";

    /**
     * holds XML-annotations loaded from file as string
     */
    public String annotations = "";
    /**
     * holds list of graphic objects for each page as ShapeList
     */
    public ShapeList[] shapeLists = null;

    /**
     * orientation code of image (default 1)
     */
    public short orientation = 1;

    /**
     * colormodel of image
     */
    public ColorModel colorModel = null;

    /**
     * for up to 8 bits per pixel
     */
    public byte[] bytePixels = null;

    /**
     * for more than 8 bits per pixel
     */
    public int[] intPixels = null;

    /**
     * holds serialized image data
     */
    public byte[] packedPixels = null;

    /**
     * text of error that occured while loading the image
     */
    public String errorMsg = null;

    /**
     * flag if we run on version 1.1 or later
     */
    private boolean versionEqualGreater1_1 =
        System.getProperty("java.version").compareTo("1.1") >= 0;

    /**
     * AWT Toolkit used for formats without own image producer
     */
    private Toolkit toolkit = null;

    /**
     * image producer created for the image
     */
    private ImageProducer imageProducer = null;

    /**
     * interface to image observer
     */
    private ImgProdObserver imgProdObserver = null;

    /**
     * is image loaded asychronously
     */
    private boolean asynchronous = true;


    /**
     * Try to detect the external graphic
     * format with the extension attached to the image filename.
     */
    public void detectImageFormat() {
        int index;
        String imgExt = "";

        // With no name there is nothing to inspect, so the previous imgFormat is kept.
        if (imgName == null) {
            return;
        }

        // Only the text from the last dot on counts, compared ignoring case; a name without a dot
        // gives an empty extension.
        if ((index = imgName.lastIndexOf('.')) >= 0) {
            imgExt = imgName.substring(index);
        }
        if (imgExt.equalsIgnoreCase(".bmp")) {
            imgFormat = ifBMP;
        }
        else if (imgExt.equalsIgnoreCase(".gif")) {
            imgFormat = ifGIF;
        }
        else if (imgExt.equalsIgnoreCase(".jpg")
                 ||
                 imgExt.equalsIgnoreCase(".jpeg")) {
            imgFormat = ifJPG;
        }
        else if (imgExt.equalsIgnoreCase(".png")) {
            imgFormat = ifPNG;
        }
        else if (imgExt.equalsIgnoreCase(".tif")
                 || imgExt.equalsIgnoreCase(".tiff")
                 || imgExt.equalsIgnoreCase(".fob")
                 || imgExt.equalsIgnoreCase(".eps")
                 ) {
            imgFormat = ifTIF;
        }
        else {
            // Any other extension, including none, is read as TIFF, so imgFormat is never left at
            // ifUNKNOWN once imgName is non-null.
            imgFormat = ifTIF;
        }
    }

    /**
     * resets all image information to default values, including imgName and imgURL
     */
    public void setDefaults() {
        // Does not touch imgFileBA, shapeLists, errorMsg or the tools from setAsynchronousTools. A
        // caller reusing this object for another image must clear imgFileBA itself, because the
        // TIFF branch of createImageProducer uses any bytes already there.
        imgName = "";
        imgURL = null;
        imgFormat = ifUNKNOWN;
        subFormat = sfUNKNOWN;
        hasChanged = false;
        width = 0;
        height = 0;
        // 96 dpi is assumed whenever nothing else has been set.
        xResolution = new Rational(96, 1);
        yResolution = new Rational(96, 1);
        maxGrayLevel = 1;
        bytesPerRow = 0;
        bitsPerSample = 1;
        samplesPerPixel = 1;
        samplePlanes = 1;
        compression = UNCOMPRESSED;
        predictor = 1;
        photometricInt = GRAYBLACK0;
        planarConfig = 1;
        grayRespUnit = 3;
        artist = "";
        software = "";
        imageDescription = "";
        annotations = "";
        orientation = 1;
        colorModel = null;

        bytePixels = null;
        intPixels = null;
        packedPixels = null;

        page = 1;
        numPages = 1;
    }

    /**
     * Loads an XML-file with annotations and parses the information.
     * The information is transformed into list of shapes for each page.
     * The XML-file is opened under the name of the image file (without its extension)
     * plus the extension in the attribute <code>annotationExtension</code>.
     */
    public void getAnnotations() {
        annotations = "";

        // Old shapes are dropped first, so a failed load leaves shapeLists null rather than
        // holding the previous image's list.
        if (shapeLists != null) {
            for (int i = 0; i < shapeLists.length; i++) {
                shapeLists[i] = null;
            }
            shapeLists = null;
        }

        // The name comes from the URL path if there is one, else from the image name. The last dot
        // and what follows are replaced, e.g. scan.tif gives scan.xml; a name without a dot just
        // gets .xml appended.
        String xmlFileName = imgName;
        if (imgURL != null) {
            xmlFileName = imgURL.getFile();
        }
        int li;
        if ( (li = xmlFileName.lastIndexOf( ".")) >= 0) {
            xmlFileName = xmlFileName.substring( 0, li);
        }
        xmlFileName += annotationExtension;

        BufferedInputStream br = null;
        try {
            if (imgURL != null) {
                // Same protocol, host and port as the image; only the path differs.
                URL xmlURL = new URL(imgURL.getProtocol(),
                                     imgURL.getHost(), imgURL.getPort(),
                                     xmlFileName);
                br = new BufferedInputStream(xmlURL.openStream());
            }
            else {
                br = new BufferedInputStream(new FileInputStream(xmlFileName));
            }

            StringBuffer sb = new StringBuffer();
            int c;
            // Skips leading spaces, CR and LF only; the first other character decides whether the
            // content is taken.
            while ((c = br.read()) != -1) {
                if ( (char) c == ' ' || (char) c == 13 || (char) c == 10) {}
                else {
                    break;
                }
            }
            // c is -1 here only when the file held nothing but those whitespace characters, and
            // annotations then stays empty.
            if (c == -1) {
                //annotations empty
            }
            else if ( (char) c == '<') {
                // Each byte becomes one char, so only single-byte text keeps its characters.
                sb.append( (char) c);
                while ( (c = br.read()) != -1) {
                    sb.append( (char) c);
                }
            }
            else {
                System.err.println("Annotations not XML-formatted");
            }
            br.close();

            annotations = sb.toString();
            shapeLists = new Annotations().createShapeLists( annotations);
        }
        catch (Exception e) {
            // Any failure, including a missing file or a null name, leaves annotations null. This
            // differs from the empty string left by a file that does not start with '<'.
            annotations = null;
            if (br != null) try { br.close(); } catch (Exception ce) {}
        }

    }

    /**
     * Reads the image from the file or URL that is specified by imgName and imgURL.
     * Depending on the format of the graphics different image producers are used.
     * The observer, if set, is informed about the created image producer.
     * @throws AWTException exception with error of image consumer provides readable error text
     */
    public void createImageProducer() throws AWTException {
        // Cleared first: a non-empty errorMsg at the end is the only thing that makes this method
        // throw.
        errorMsg = null;

        // The format comes from the name's extension only, never from the file content.
        detectImageFormat();
        if (imgURL == null) {
            if (imgName == null) {
                // Returns without notifying the observer, so a caller waiting for
                // imageProducerUpdate gets no callback.
                return;
            }
            // Local files are turned into absolute paths before any producer or getAnnotations
            // uses the name.
            File f = new File(imgName);
            imgName = f.getAbsolutePath();
        }
        try {
            switch (imgFormat) {
                case ifBMP:
                    if (asynchronous) {
                        imageProducer = new BmpImageProducer(imgURL, imgName);
                    }
                    else {
                        if (imgURL != null) {
                            imageProducer =
                                BmpImageProducer.
                                getImageProducer(imgURL);

                        }
                        else {
                            imageProducer =
                                BmpImageProducer.
                                getImageProducer(imgName);
                        }
                    }
                    break;
                case ifPNG:
                    // versionEqualGreater1_1 compares strings lexicographically, so "1.8.0" and
                    // "17" both sort at or after "1.1". The AWTException thrown here is caught
                    // below and becomes errorMsg.
                    if (!versionEqualGreater1_1) {
                        throw new AWTException("This Java Virtual Machine does not support ZIP compression for PNG format");
                    }
                    if (imgURL != null) {
                        imageProducer = PngToolkit.getImageProducer(imgURL);
                    }
                    else {
                        imageProducer = PngToolkit.getImageProducer(imgName);
                    }
                    break;
                case ifTIF:
                    // URL content is fetched only while imgFileBA is null, so later pages of the
                    // same TIFF reuse the bytes already in memory.
                    if ( (imgURL != null) && (imgFileBA == null)) {
                        imgFileBA = ParamUtil.netFileToRam(imgURL, !asynchronous);
                    }
                    if (asynchronous) {
                        if (imgFileBA != null) {
                            imageProducer = new TiffImageProducer(imgFileBA, page);
                        }
                        else {
                            imageProducer = new TiffImageProducer(imgURL, imgName, page);
                        }
                    }
                    else {
                        if (imgFileBA != null) {
                            imageProducer = TiffImageProducer.getImageProducer(imgFileBA,
                                page);
                        }
                        else {
                            imageProducer =
                                            TiffImageProducer.getImageProducer(
                                                imgURL, imgName,
                                                page);
                        }
                        // Only the synchronous TIFF path updates numPages and page. The page is
                        // taken back from the producer rather than kept as requested.
                        numPages = ( (EMemImageSource) imageProducer).numPages;
                        page = ( (EMemImageSource) imageProducer).page;

                    }
                    break;
                default:
                    // GIF and JPEG land here. Without a toolkit only errorMsg is set, and
                    // imageProducer keeps whatever value it had before.
                    if (toolkit == null) {
                        errorMsg = "Toolkit not set";
                    }
                    else {
                        //for GIF and JPEG:
                        if (imgURL == null) {
                            imageProducer = toolkit.getImage(imgName).getSource();
                        }
                        else {
                            imageProducer = toolkit.getImage(imgURL).getSource();
                        }
                    }
            }
        }
        catch (OutOfMemoryError oe) {
            // Out of memory is reported through errorMsg like any other failure, instead of
            // propagating.
            errorMsg = oe.toString() +
                " other Java VM recommended - please view the readme file.";
        }
        catch (AWTException ae) {
            // Keeps only the text after the last "Exception: ", e.g. "java.awt.AWTException: bad
            // header" becomes "bad header". Without that marker the full toString stays.
            String searchStr = "Exception: ";
            errorMsg = ae.toString();
            int li;
            if ( (li = errorMsg.lastIndexOf( searchStr)) >= 0) {
                errorMsg = errorMsg.substring( li + searchStr.length());
            }
        }
        catch (Throwable te) {
            // Any other throwable keeps its class name in the message.
            errorMsg = te.toString();
        }
        // Annotations are read even when loading failed, and before the observer runs, so the
        // observer sees the new shapeLists.
        getAnnotations();

        // The observer hears about both success and failure before any exception is thrown.
        // imageProducer is not reset at the start, so after a failure it may be null or left from
        // an earlier call.
        if (imgProdObserver != null) {
            imgProdObserver.imageProducerUpdate(imageProducer,
                                                errorMsg,
                                                this);
        }
        // An empty errorMsg counts as success.
        if (errorMsg != null && errorMsg.length() > 0) {
            throw new AWTException(errorMsg);
        }
    }


    /**
     * Creates the image producer when run in a thread.
     */
    public void run() {
        try {
            // run cannot declare AWTException, hence the catch. If createImageProducer returned
            // early for a null name, nothing reaches the observer.
            createImageProducer();
        }
        catch (AWTException ae) {
            // error is kept in errorMsg and passed to the observer
        }
    }

    /**
     * Sets some tools and preferences from the surrounding instance
     * so that it is able to load the image asynchronously.
     * @param toolkit AWT toolkit for formats without own image producer
     * @param imgProdObserver observer informed about the created image producer
     * @param asyncMode whether the image is loaded asynchronously
     */
    public void setAsynchronousTools(Toolkit toolkit,
                                     ImgProdObserver imgProdObserver,
                                     boolean asyncMode) {
        // Must be called before createImageProducer for GIF and JPEG, which need the toolkit;
        // asynchronous is true until set here.
        this.toolkit = toolkit;
        this.imgProdObserver = imgProdObserver;
        asynchronous = asyncMode;
    }

    /**
     * Calculate number of bits per pixel if the number is not available
     * @return calculated number of bits per pixel for this image
     */
    public int calcPixelSize() { //supposes number of colors is power of two
        if (colorModel instanceof IndexColorModel) {
            int pixelSize = 0;
            // Counts halvings of the map size: 256 entries give 8, 16 give 4 and 1 gives 0. A size
            // that is not a power of two rounds down, e.g. 100 gives 6.
            int colors = ( (IndexColorModel) colorModel).getMapSize();
            while (colors > 1) {
                pixelSize++;
                colors = colors >> 1;
            }
            return pixelSize;
        }
        else {
            // colorModel must be set; a null model is not an IndexColorModel and fails on this
            // call.
            return colorModel.getPixelSize();
        }
    }

    /**
     * Put variables and definitions to string.
     * @return string consisting of variables and definitions
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("");

        // Lines are separated by CR LF, and codes without a name below are printed as their
        // number.
        sb.append("Name: " + imgName);
        sb.append("\r\nURL: " + imgURL);
        sb.append("\r\nFormat: " + imgFormat);
        sb.append("\r\nSubFormat: ");
        switch (subFormat) {
            case INTEL:
                sb.append("Intel");
                break;
            case MOTOROLA:
                sb.append("Motorola");
                break;
            case GIF87:
                sb.append("GIF87");
                break;
            case GIF89A:
                sb.append("GIF89a");
                break;
            default:
                sb.append(subFormat);
        }
        sb.append("\r\nChanged: " + hasChanged);
        sb.append("\r\nWidth: " + width);
        sb.append("\r\nHeight: " + height);
        sb.append("\r\nX-Resolution: " +
                  xResolution.numerator + " / " + xResolution.denominator + " dpi");
        sb.append("\r\nY-Resolution: " +
                  yResolution.numerator + " / " + yResolution.denominator + " dpi");
        sb.append("\r\nMax. Palette-Index / Graylevel: " + maxGrayLevel);
        sb.append("\r\nBytes per Row: " + bytesPerRow);
        sb.append("\r\nBits per Sample: " + bitsPerSample);
        sb.append("\r\nSamples per Pixel: " + samplesPerPixel);
        sb.append("\r\nSample planes: " + samplePlanes);
        sb.append("\r\nCompression: ");
        switch (compression) {
            case UNCOMPRESSED:
                sb.append("uncompressed");
                break;
            case CCITTG3:
                sb.append("CCITT Group 3");
                break;
            case CCITTFAXG3:
                sb.append("CCITT Fax Group 3");
                break;
            case CCITTFAXG4:
                sb.append("CCITT Fax Group 4");
                break;
            case LZW:
                sb.append("LZW");
                break;
            case JPEG:
                sb.append("JPEG");
                break;
            case PACKBITS:
                sb.append("Packbits");
                break;
            default:
                sb.append(compression);
        }
        sb.append("\r\nPredictor: " + predictor);
        sb.append("\r\nPhotometric interpretation: ");
        // photometricInt is a short compared against byte constants, which hold the codes 0 to 6
        // listed at the field.
        switch (photometricInt) {
            case GRAYWHITE0:
                sb.append("Graylevel (white=0)");
                break;
            case GRAYBLACK0:
                sb.append("Graylevel (black=0)");
                break;
            case RGB:
                sb.append("RGB true color");
                break;
            case PALETTECOL:
                sb.append("Color palette");
                break;
            case TRANSPARMASK:
                sb.append("Transparency mask");
                break;
            case CMYK:
                sb.append("CMYK true color");
                break;
            case YCBCR:
                sb.append("YcBcR");
                break;
            default:
                sb.append(photometricInt);
        }
        sb.append("\r\nPlanar configuration: " + planarConfig);
        sb.append("\r\nArtist: " + artist);
        sb.append("\r\nSoftware: " + software);
        sb.append("\r\nImage description: " + imageDescription);
        sb.append("\r\nOrientation: " + orientation);


        return sb.toString();
    }

}
