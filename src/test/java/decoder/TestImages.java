/*
 * Makes test images and checks what an ImageProducer delivers against the reading of
 * javax.imageio. drawing and palette fill an image through paint, whose shapes repeat for the same
 * seed; write turns pages into file bytes, optionally adding TIFF fields to each page's directory.
 * argb and grab give the expected and the delivered pixels as ARGB arrays, and the assert methods
 * compare them, waiting about 20 seconds at most for delivery. assertServesTwoAtOnce also
 * registers a recording proxy consumer beside a PixelGrabber and waits for the producer to release
 * it.
 */
package decoder;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

/**
 * Test images made with javax.imageio, and the pixels a producer delivers.
 */
public class TestImages {

    /** A drawing of ovals, lines, bars and text, in the given type. */
    public static BufferedImage drawing(int type, int width, int height, long seed) {
        return paint(new BufferedImage(width, height, type), seed);
    }

    /** A drawing with a palette of the given bits per pixel. */
    public static BufferedImage palette(int bits, int width, int height, long seed) {
        // The palette has 1 << bits entries, e.g. 16 for bits 4, each channel from its own Random
        // seeded with seed, seed + 1 and seed + 2, so one seed always gives one palette.
        int size = 1 << bits;
        byte[] r = new byte[size], g = new byte[size], b = new byte[size];
        new Random(seed).nextBytes(r);
        new Random(seed + 1).nextBytes(g);
        new Random(seed + 2).nextBytes(b);
        IndexColorModel model = new IndexColorModel(bits, size, r, g, b);
        // Depths below 8 take the packed TYPE_BYTE_BINARY layout, 8 takes TYPE_BYTE_INDEXED.
        int type = bits < 8 ? BufferedImage.TYPE_BYTE_BINARY : BufferedImage.TYPE_BYTE_INDEXED;
        return paint(new BufferedImage(width, height, type, model), seed);
    }

    static BufferedImage paint(BufferedImage image, long seed) {
        int w = image.getWidth(), h = image.getHeight();
        // The same seed draws the same shapes at the same places.
        Random random = new Random(seed);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, w, h);
        for (int i = 0; i < 40; i++) {
            g.setColor(new Color(random.nextInt(0x1000000)));
            // On a one-bit binary image black or white is drawn in place of the random colour; the
            // random colour is still drawn first, so the random sequence stays the same.
            if (image.getType() == BufferedImage.TYPE_BYTE_BINARY && image.getColorModel().getPixelSize() == 1) {
                g.setColor(random.nextBoolean() ? Color.black : Color.white);
            }
            int x = random.nextInt(w), y = random.nextInt(h);
            // i % 4 cycles the shape kinds, so the 40 passes give 10 ovals, 10 lines, 10 bars 1 to
            // 6 pixels high and 10 strings. nextInt(w / 2) throws for w below 2, so width and
            // height must be at least 2.
            switch (i % 4) {
                case 0: g.fillOval(x, y, random.nextInt(w / 2) + 1, random.nextInt(h / 2) + 1); break;
                case 1: g.drawLine(x, y, random.nextInt(w), random.nextInt(h)); break;
                case 2: g.fillRect(x, y, random.nextInt(w) + 1, random.nextInt(6) + 1); break;
                default: g.drawString("Fax 123", x, y);
            }
        }
        g.dispose();
        return image;
    }

    /** Writes the images with javax.imageio, adding the given fields to each page's directory. */
    public static byte[] write(String format, String compression, TIFFField[] fields, BufferedImage... pages)
        throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // A null compression keeps the writer's default compression.
            if (compression != null) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionType(compression);
            }
            // Writing a sequence puts several pages into one file; a writer that cannot write
            // sequences throws UnsupportedOperationException here.
            writer.prepareWriteSequence(null);
            for (BufferedImage page : pages) {
                IIOMetadata metadata = null;
                // Without fields the metadata stays null, and the writer uses its own default.
                if (fields.length > 0) {
                    // The directory starts from the writer's default metadata for this page and
                    // param, so the added fields join the usual ones, and one with an existing tag
                    // number replaces that field.
                    TIFFDirectory dir = TIFFDirectory.createFromMetadata(
                        writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(page), param));
                    for (TIFFField field : fields) {
                        dir.addTIFFField(field);
                    }
                    metadata = dir.getAsMetadata();
                }
                writer.writeToSequence(new IIOImage(page, null, metadata), param);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    public static byte[] write(String format, BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO.write returns false when no writer of the format takes the image, and the assert
        // turns that into a failure.
        assertTrue(ImageIO.write(image, format, bytes));
        return bytes.toByteArray();
    }

    /** A TIFF field of the baseline tag set with one LONG or SHORT value. */
    public static TIFFField field(int tag, int value) {
        TIFFTag tiffTag = BaselineTIFFTagSet.getInstance().getTag(tag);
        // A tag that allows SHORT gets the int constructor; any other tag gets one LONG value.
        return tiffTag.isDataTypeOK(TIFFTag.TIFF_SHORT) ? new TIFFField(tiffTag, value)
            : new TIFFField(tiffTag, TIFFTag.TIFF_LONG, 1, new long[] {value});
    }

    public static int[] argb(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = new int[w * h];
        ColorModel model = image.getColorModel();
        // Single-component gray images are read from the raster and scaled linearly rather than
        // through getRGB's colour conversion, e.g. a 4-bit sample 5 gives 5 * 255 / 15 = 85, pixel
        // 0xff555555.
        boolean gray = model.getColorSpace().getType() == ColorSpace.TYPE_GRAY && model.getNumComponents() == 1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = gray ? image.getRaster().getSample(x, y, 0) * 255 / ((1 << model.getComponentSize(0)) - 1) : 0;
                // Multiplying v by 0x10101 puts it in the red, green and blue bytes alike.
                pixels[y * w + x] = gray ? 0xff000000 | v * 0x10101 : image.getRGB(x, y);
            }
        }
        return pixels;
    }

    /** The pixels the producer delivers, as ARGB, after checking the size. */
    public static int[] grab(ImageProducer producer, int width, int height) throws InterruptedException {
        // Width and height -1 grab the whole image, and true asks for default RGB, so getPixels
        // returns an int array.
        PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(producer), 0, 0, -1, -1, true);
        assertTrue(grabber.grabPixels(20000), "image delivered in time");
        assertEquals(0, grabber.getStatus() & (ImageObserver.ERROR | ImageObserver.ABORT), "image without error");
        assertEquals(width, grabber.getWidth());
        assertEquals(height, grabber.getHeight());
        return (int[]) grabber.getPixels();
    }

    /**
     * Asserts the producer sends javax.imageio's reading of the file's first page to two consumers
     * added at once, and that one that stays registered is done without an error.
     */
    public static void assertServesTwoAtOnce(byte[] file, ImageProducer producer) throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // The proxy records the status of each imageComplete call and returns null from the void
        // methods; equals is identity, so the producer's contains and removeElement find it.
        ImageConsumer staying = (ImageConsumer) Proxy.newProxyInstance(TestImages.class.getClassLoader(),
            new Class<?>[] {ImageConsumer.class}, (proxy, method, args) -> {
                if (method.getName().equals("imageComplete")) {
                    statuses.add((Integer) args[0]);
                }
                return method.getName().equals("equals") ? proxy == args[0] : null;
            });
        PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(producer), 0, 0, -1, -1, true);
        // The proxy is added before the grabber starts, so the two consumers arrive at the
        // producer close together.
        producer.addConsumer(staying);
        grabber.startGrabbing();
        assertTrue(grabber.grabPixels(20000), "image delivered in time");
        assertArrayEquals(argb(ImageIO.read(new ByteArrayInputStream(file))), (int[]) grabber.getPixels());
        // Polls up to 200 times at 100 ms, about 20 seconds, for the producer to drop the staying
        // consumer after finishing it.
        for (int i = 0; i < 200 && producer.isConsumer(staying); i++) {
            Thread.sleep(100);
        }
        // Exactly one status, STATICIMAGEDONE: a second call or IMAGEERROR fails the test.
        assertEquals(List.of(ImageConsumer.STATICIMAGEDONE), statuses);
    }

    /** Asserts the producer delivers javax.imageio's reading of the file's page. */
    public static void assertSamePixels(byte[] file, int page, ImageProducer producer) throws Exception {
        javax.imageio.ImageReader reader = ImageIO.getImageReaders(
            ImageIO.createImageInputStream(new ByteArrayInputStream(file))).next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(file)));
        // The page index counts from 0; width and height below are taken from the same page.
        int[] expected = argb(reader.read(page));
        assertArrayEquals(expected, grab(producer, reader.getWidth(page), reader.getHeight(page)));
    }
}
