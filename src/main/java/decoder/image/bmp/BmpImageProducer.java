package decoder.image.bmp;

import decoder.core.StreamReader;
import decoder.image.EMemImageSource;
import decoder.image.RowUnpacker;

import java.awt.AWTException;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * The Java interface to the BMP image decoder.
 * <p>
 * This implementation uses the java.net.URL class, the java.io.InputStream
 * class, and the java.awt.image.ImageProducer interface.
 */
public class BmpImageProducer implements ImageProducer, Runnable {
    final static String NAME = "BMP Decoder";

    // local file name, or file name relative to url, of the image.
    private String fileName = null;
    private URL url = null;

    // clients of this image producer.
    private Vector consumers = new Vector();

    // client who requested the image be sent to it.
    private ImageConsumer consumer = null;

    // held while a consumer is sent the image, so that two sends don't share the streams.
    private final Object sending = new Object();

    // input stream and data stream (for decoding) for this file.
    private InputStream inputStream = null;
    private DataInputStream dataStream = null;

    // if an error happens, it's information is stored here for later
    // retrieval.
    private String error = null;

    /**
     * Constructor that takes the name of the BMP image file (local or via
     * a URL).
     */
    public BmpImageProducer(String name) {

        this.name = name;
        signature = new byte[2];
        ready = false;
        this.fileName = name;
    }

    /**
     * Constructor that takes the base URL and the name of the BMP image file.
     */
    public BmpImageProducer(URL url, String name) {

        this.name = name;
        signature = new byte[2];
        ready = false;
        this.fileName = name;
        this.url = url;
    }

    public String toString() {

        StringBuffer buffer = new StringBuffer("");

        if (ready) {
            buffer.append("       name: " + name + "\n");
            buffer.append("       size: " + fileSize + "\n");
            buffer.append(" img offset: " + pixelOffset + "\n");
            buffer.append("header size: " + headerSize + "\n");
            buffer.append("      width: " + width + "\n");
            buffer.append("     height: " + height + "\n");
            buffer.append(" clr planes: " + planes + "\n");
            buffer.append(" bits/pixel: " + bitsPerPixel + "\n");

            if (hasExtendedHeader) {
                buffer.append("compression: " + compression + "\n");
                buffer.append(" image size: " + imageSize + "\n");
                buffer.append("Xpels/meter: " + xPelsPerMeter + "\n");
                buffer.append("Ypels/meter: " + yPelsPerMeter + "\n");
                buffer.append("colors used: " + colorsUsed + "\n");
                buffer.append("primary clr: " + importantColors + "\n");
            }
        } else {
            buffer.append("Image not read yet.");
        }
        return buffer.toString();
    }

    void readFileHeader(DataInputStream di) throws IOException, AWTException {

        di.read(signature);

        if (!(signature[0] == 'B' && signature[1] == 'M')) {
            throw new AWTException("Not BMP format");
        } else {
            fileSize = readLittleEndian(di, 4);
            di.skipBytes(4);
            pixelOffset = readLittleEndian(di, 4);
        }
    }

    void readDibHeader(DataInputStream di) throws IOException, AWTException {

        headerSize = readLittleEndian(di, 4);

        if (headerSize == 12) {
            readOs2Header(di);
        } else {
            readWindowsHeader(di);
        }
        // the pixels start at pixelOffset, which may leave a gap after the palette
        int entries = colorModel instanceof IndexColorModel ? ((IndexColorModel) colorModel).getMapSize() : 0;
        di.skipBytes(pixelOffset - 14 - headerSize - entries * (hasExtendedHeader ? 4 : 3));
    }

    void readWindowsHeader(DataInputStream di)
            throws IOException, AWTException {

        hasExtendedHeader = true;
        width = readLittleEndian(di, 4);
        height = readLittleEndian(di, 4);
        planes = readLittleEndian(di, 2);
        bitsPerPixel = readLittleEndian(di, 2);
        compression = readLittleEndian(di, 4);
        imageSize = readLittleEndian(di, 4);
        xPelsPerMeter = readLittleEndian(di, 4);
        yPelsPerMeter = readLittleEndian(di, 4);
        colorsUsed = readLittleEndian(di, 4);
        importantColors = readLittleEndian(di, 4);
        // longer headers (108 or 124 bytes) go on before the palette
        di.skipBytes(headerSize - 40);

        checkDimensions();
        readPalette(di, colorsUsed);
    }

    void readOs2Header(DataInputStream di) throws IOException, AWTException {

        hasExtendedHeader = false;
        width = readLittleEndian(di, 2);
        height = readLittleEndian(di, 2);
        planes = readLittleEndian(di, 2);
        bitsPerPixel = readLittleEndian(di, 2);

        checkDimensions();
        readPalette(di, 0);
    }

    private void checkDimensions() throws AWTException {
        if (width < 0 || height < 0
                || (long) width * 32 + 31 > Integer.MAX_VALUE
                || (long) width * height > Integer.MAX_VALUE) {
            throw new AWTException("Invalid image dimensions: " + width
                    + "x" + height);
        }
    }

    void readPalette(DataInputStream di, int numColors) throws IOException,
            AWTException {

        int bytesPerEntry = 3;

        if (numColors == 0) {
            switch (bitsPerPixel) {
                case 1:
                    numColors = 2;
                    break;
                case 4:
                    numColors = 16;
                    break;
                case 8:
                    numColors = 256;
                    break;
                case 24:
                    numColors = 0;
                    break;
                default:
                    numColors = -1;
            }
        }

        if (numColors == -1) {
            throw new AWTException("Invalid bits per pixel: "
                    + bitsPerPixel);
        } else if (numColors < 0 || numColors > 256) {
            throw new AWTException("Invalid number of colors: "
                    + numColors);
        } else if (numColors != 0) {
            byte[] palette = new byte[numColors * bytesPerEntry];

            for (int i = 0; i < numColors; ++i) {
                palette[i * bytesPerEntry + 2] = di.readByte(); // red
                palette[i * bytesPerEntry + 1] = di.readByte(); // green
                palette[i * bytesPerEntry] = di.readByte(); // blue

                if (hasExtendedHeader) {
                    di.skipBytes(1);
                }
            }
            colorModel = new IndexColorModel(8, numColors, palette, 0, false);
        } else {
            colorModel = new DirectColorModel(24, 0x00FF0000, 0x0000FF00,
                    0x000000FF);
        }
    }

    void readPixels(DataInputStream di, ImageConsumer ic) throws IOException,
            AWTException {

        switch (bitsPerPixel) {
            case 1:
                read1BitPixels(di, ic);
                break;
            case 4:
                read4BitPixels(di, ic);
                break;
            case 8:
                read8BitPixels(di, ic);
                break;
            case 24:
                read24BitPixels(di, ic);
                break;
            default:
                throw new AWTException("Invalid bits per pixel: "
                        + bitsPerPixel);
        }
    }

    void read1BitPixels(DataInputStream di, ImageConsumer ic)
            throws IOException {

        RowUnpacker.buildBitLookup();
        int pad = 0;

        if (compression != 0) {
            throw new IOException("Compressed images not supported");
        } else {
            rowBytes = (width + 7) / 8;
            pad = (((width * 1) + 31) / 32 * 4) - rowBytes;

            byte[] nextRow = new byte[rowBytes + pad];

            if (ic == null) { // synchronous

                packedPixels = new byte[height * rowBytes];

                // pause briefly before reading
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    ;
                }

                // read rows into global array
                for (int srcRow = height - 1; srcRow >= 0; --srcRow) {
                    int destOffset = srcRow * rowBytes;

                    StreamReader.readFully(di, nextRow);
                    System.arraycopy(nextRow, 0, packedPixels, destOffset,
                            rowBytes);
                    Thread.yield();
                }
            } else {
                RowUnpacker.buildBitLookup();
                byte[] rowPixels = new byte[width];

                for (int srcRow = height - 1; srcRow >= 0; --srcRow) {
                    StreamReader.readFully(di, nextRow);
                    RowUnpacker.unpackBitRow(nextRow, 0, 0, rowPixels, 0,
                            rowPixels.length);
                    ic.setPixels(0, srcRow, rowPixels.length, 1, colorModel,
                            rowPixels, 0, rowPixels.length);
                }
            }
        }
    }

    void read4BitPixels(DataInputStream di, ImageConsumer ic)
            throws IOException {

        int pad = 0;

        if (compression != 0) {
            throw new IOException("Compressed images not supported");
        } else {
            rowBytes = (width + 1) / 2;
            pad = (((width * bitsPerPixel) + 31) / 32 * 4) - rowBytes;

            byte[] nextRow = new byte[rowBytes + pad];

            if (ic == null) { // synchronous

                packedPixels = new byte[height * rowBytes];

                // pause briefly before reading
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    ;
                }

                // read rows into global array
                for (int srcRow = height - 1; srcRow >= 0; --srcRow) {
                    int destOffset = srcRow * rowBytes;

                    StreamReader.readFully(di, nextRow);
                    System.arraycopy(nextRow, 0, packedPixels, destOffset,
                            rowBytes);
                }
            } else {
                byte[] rowPixels = new byte[width];

                for (int srcRow = height - 1;
                     srcRow >= 0 && isConsumer(ic); --srcRow) {
                    StreamReader.readFully(di, nextRow);
                    RowUnpacker.unpackNibbleRow(nextRow, 0, 0, rowPixels, 0,
                            rowPixels.length);
                    ic.setPixels(0, srcRow, rowPixels.length, 1, colorModel,
                            rowPixels, 0, rowPixels.length);
                }
            }
        }
    }

    void read8BitPixels(DataInputStream di, ImageConsumer ic)
            throws IOException {

        int pad = 0;

        if (compression != 0) {
            throw new IOException("Compressed images not supported");
        } else {
            pad = (((width * 8) + 31) / 32 * 4) - width;

            byte[] nextRow = new byte[width + pad];

            if (ic == null) { // synchronous

                pixels8 = new byte[height * width];

                // pause briefly before reading
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    ;
                }

                // read rows into global array
                for (int srcRow = height - 1; srcRow >= 0; --srcRow) {
                    int destOffset = srcRow * width;

                    StreamReader.readFully(di, nextRow);
                    System.arraycopy(nextRow, 0, pixels8, destOffset, width);
                    Thread.yield();
                }
            } else {
                for (int srcRow = height - 1;
                     srcRow >= 0 && isConsumer(ic); --srcRow) {
                    StreamReader.readFully(di, nextRow);
                    ic.setPixels(0, srcRow, width, 1, colorModel, nextRow,
                            0, width);
                }
            }
        }
    }

    void read24BitPixels(DataInputStream di, ImageConsumer ic)
            throws IOException {

        int realRowBytes = width * 3;
        int pad = 0;

        if (compression != 0) {
            throw new IOException("Compressed images not supported");
        } else {
            pad = (((width * 24) + 31) / 32 * 4) - realRowBytes;

            byte[] nextRow = new byte[realRowBytes + pad];

            if (ic == null) { // synchronous

                pixels32 = new int[height * width];

                // pause briefly before reading
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    ;
                }

                // read rows into global array
                for (int srcRow = height - 1; srcRow >= 0; --srcRow) {
                    int destOffset = srcRow * width;

                    StreamReader.readFully(di, nextRow);
                    RowUnpacker.packRgbToInts(nextRow, 0, pixels32,
                            destOffset, width);
                    Thread.yield();
                }
            } else {
                int[] rowPixels = new int[width];

                for (int srcRow = height - 1;
                     srcRow >= 0 && isConsumer(ic); --srcRow) {
                    StreamReader.readFully(di, nextRow);
                    RowUnpacker.packRgbToInts(nextRow, 0, rowPixels, 0, rowPixels.length);
                    ic.setPixels(0, srcRow, rowPixels.length, 1, colorModel,
                            rowPixels, 0, rowPixels.length);
                }
            }
        }
    }

    private int readLittleEndian(DataInputStream di, int numBytes) throws IOException {

        int val = 0;

        for (int rshift, i = 0; i < numBytes; ++i) {
            int nextByte = di.readUnsignedByte();
            rshift = 8 * i;
            val += (nextByte << rshift);
        }

        return val;
    }

    private int readUInt24(DataInputStream di) throws IOException {
        return di.readUnsignedByte() + (di.readUnsignedByte() << 8) +
                (di.readUnsignedByte() << 16);
    }

    // image properties.
    boolean hasExtendedHeader;
    ColorModel colorModel = null;


    // name of the .BMP file

    String name;

    // flag set to true after image has been read.
    boolean ready;

    // image data: 8 bits/pixel, 24 bits/pixel, and packed for fewer than 8

    byte[] pixels8;
    int[] pixels32;
    byte[] packedPixels;
    int rowBytes;

    // header values

        /*
         * The following items are derived from the the 14-byte Bitmap FIle
         * Header.
         */
    byte[] signature; // always "BM".
    int fileSize; // size of the image file, in bytes
    int pixelOffset; // offset of the pixel data in the file

    /*
     * The following items are derived from the Bitmap Info Header.
     */
    int headerSize; // size of the header in bytes
    int width; // bitmap's width, in pixels
    int height; // bitmap's height in pixels
    int planes; // number of color planes
    int bitsPerPixel; // bits/pixel

        /*
         * The following items are only read if <tt>headerSize != 12</tt>
         */

    int compression;
    int imageSize; // size of image in bytes
    int xPelsPerMeter; // x dimension, pels/meter
    int yPelsPerMeter; // y dimension, pels/meter
    int colorsUsed; // number of clr indeces used in clr tbl
    int importantColors; // # of colors used for displaying bitmap

    /**
     * Factory method.  Creates a true, legitimate ImageProducer instance.
     */
    public static ImageProducer getImageProducer(String name)
            throws AWTException {

        BmpImageProducer bmp;
        FileInputStream fis = null;
        DataInputStream dis = null;

        try {
            bmp = new BmpImageProducer(name);
            fis = new FileInputStream(name);
            dis = new DataInputStream(new BufferedInputStream(fis));
            return bmp.createImageSource(dis);
        } catch (IOException ioe) {
            throw new AWTException(ioe.toString());
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * Factory method.  Creates a true, legitimate ImageProducer instance.
     */
    public static ImageProducer getImageProducer(URL url, String name)
            throws AWTException {

        BmpImageProducer bmp;
        InputStream is = null;
        DataInputStream dis = null;

        try {
            bmp = new BmpImageProducer(name);
            is = (new URL(url, name)).openStream();
            dis = new DataInputStream(new BufferedInputStream(is));
            return bmp.createImageSource(dis);
        } catch (MalformedURLException mue) {
            throw new AWTException(mue.toString());
        } catch (IOException ioe) {
            throw new AWTException(ioe.toString());
        } finally {
            if (is != null) try { is.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * Factory method.  Creates a true, legitimate ImageProducer instance.
     */
    public static ImageProducer getImageProducer(URL url)
            throws AWTException {

        BmpImageProducer bmp;
        InputStream is = null;
        DataInputStream dis = null;
        String name = url.toString();
        int pos;

        // pull out only file name from 'name'.
        if ((pos = name.lastIndexOf('/')) >= 0) {
            name = name.substring(pos + 1);
        }

        try {
            bmp = new BmpImageProducer(name);
            is = url.openStream();
            dis = new DataInputStream(new BufferedInputStream(is));
            return bmp.createImageSource(dis);
        } catch (MalformedURLException mue) {
            throw new AWTException(mue.toString());
        } catch (IOException ioe) {
            throw new AWTException(ioe.toString());
        } finally {
            if (is != null) try { is.close(); } catch (IOException ioe) {}
        }
    }

    /**
     * Used to load an image from a local or remote directory.
     */
    void openInput(ImageConsumer ic) throws AWTException {
        // open file or URL for input and extract info appropriately.
        if (isConsumer(ic)) {
            inputStream = null;

            try {
                if (fileName == null || fileName.length() == 0) { // (must be a
                    // URL)
                    // pull name from url by taking whole base name.
                    name = url.toString();
                    int pos; // index of '/'

                    if ((pos = name.lastIndexOf('/')) >= 0) {
                        name = name.substring(pos + 1);
                    }
                    inputStream = url.openStream();
                } else { // get from file or URL and file name.
                    if (url == null) { // file
                        inputStream = new FileInputStream(fileName);
                    } else { // URL

                    /*
                     * If the URL already ends with the file name, strip it
                     * so the file name is resolved against the base URL.
                     */
                        String urlName = url.toString();

                        if (urlName.endsWith(fileName)) {
                            String baseName = urlName.substring(0, urlName.length() - fileName.length());

                            url = new URL(baseName);
                        }
                        inputStream = (new URL(url, fileName)).openStream();
                    }
                }

                // create data input stream and process the file header.

                dataStream = new DataInputStream(new BufferedInputStream(inputStream));
                readFileHeader(dataStream);
                readDibHeader(dataStream);

            } catch (MalformedURLException mue) {
                throw new AWTException(mue.toString());
            } catch (IOException ioe) {
                throw new AWTException(ioe.toString());
            }
            // pass height and width to client.

            if (isConsumer(ic)) {
                ic.setDimensions(width, height);

                // pass on object to consumer that creates the colors.

                if (isConsumer(ic)) {
                    ic.setColorModel(colorModel);
                }
            }
        }

        if (isConsumer(ic)) {
            ic.setHints(ImageConsumer.SINGLEPASS |
                    ImageConsumer.SINGLEFRAME |
                    ImageConsumer.COMPLETESCANLINES);
        }
    }

    ////////////////// ImageProducer methods /////////////////////

    /**
     * Adds a consumer to the list for this ImageProducer and starts a
     * thread that sends the image to it.
     */
    public synchronized void addConsumer(ImageConsumer ic) {
        if (!consumers.contains(ic)) {
            consumers.addElement(ic);
            consumer = ic;

            Thread t = new Thread(() -> { synchronized (sending) { requestTopDownLeftRightResend(ic); } });
            t.start();
        }
    }

    /**
     * Sends the image to the most recently added consumer.
     */
    public void run() {
        if (consumer != null) {
            requestTopDownLeftRightResend(consumer);
        }
    }

    /**
     * Returns whether or not ic is on the consumer list for this
     * ImageProducer.
     */
    public synchronized boolean isConsumer(ImageConsumer ic) {
        return consumers.contains(ic);
    }

    /**
     * Removes a consumer from the consumer list for this ImageProducer
     * and closes the input stream.
     */
    public synchronized void removeConsumer(ImageConsumer ic) {
        if (isConsumer(ic)) {

            consumers.removeElement(ic);

            // close the input stream...this client indicates it no longer
            // wants any image data.

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ioe) {
                    ;
                }
                inputStream = null;
            }
        }
    }

    /**
     * Initiates processing of the data in this ImageProducer.
     * Data is sent from a separate thread, not within this call.
     */
    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    /**
     * Reads the image and sends it to the given consumer.
     */
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
        try {
            openInput(ic);

            if (isConsumer(ic)) {
                readPixels(dataStream, ic);
            }

            if (isConsumer(ic)) {
                // notify complete if image has been completely received.
                ic.imageComplete(ImageConsumer.STATICIMAGEDONE);

                // then release the consumer.
                if (isConsumer(ic)) {
                    removeConsumer(ic);
                }
                ready = true;
            }

        } catch (Exception ex) {
            error = ex.toString();

            if (isConsumer(ic)) {
                ic.imageComplete(ImageConsumer.IMAGEERROR);
                removeConsumer(ic);
            }
        }
    }

    // Returns error (if any) that occurred during processing of
    // the producer.

    public String getError() {
        return error;
    }

    /**
     * Reads the whole image from the stream and returns an in-memory
     * image source for it.
     */
    public ImageProducer createImageSource(DataInputStream dis)
            throws AWTException {

        ImageProducer imagePr = null;

        try {
            readFileHeader(dis);
            readDibHeader(dis);
            readPixels(dis, null); // read pixels into global array

            if (bitsPerPixel < 8) {
                imagePr = new EMemImageSource(width, height, colorModel,
                        packedPixels,
                        bitsPerPixel, 0, rowBytes,   // bits/pixel, offset,
                        // scan size
                        Math.round(xPelsPerMeter * 254 /
                                10000),
                        Math.round(yPelsPerMeter * 254 / 10000));
            } else if (bitsPerPixel == 8) {
                imagePr = new EMemImageSource(width, height, colorModel,
                        pixels8, 0, width,
                        Math.round(xPelsPerMeter * 254 /
                                10000),
                        Math.round(yPelsPerMeter * 254 /
                                10000));
            } else {
                imagePr = new EMemImageSource(width, height, colorModel,
                        pixels32, 0, width,
                        Math.round(xPelsPerMeter * 254 /
                                10000),
                        Math.round(yPelsPerMeter * 254 /
                                10000));
            }
            ready = true;
        } catch (IOException ioe) {
            throw new AWTException(ioe.toString());
        }
        return imagePr;
    }
}
