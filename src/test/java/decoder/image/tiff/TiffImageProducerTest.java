/*
 * Checks TiffImageProducer on small 77 by 41 images of five pixel kinds, stored uncompressed or
 * with PackBits, and compares every result with assertSamePixels. Each image is loaded through
 * every entry point: a file path, a URL, a byte array, and the matching constructors. Further
 * tests drive PackBitsReader directly, pick pages from a multi-page file, apply the Orientation
 * tag, and convert resolution units to dots per inch. The last test checks that LZW data and
 * non-TIFF bytes are refused with the messages from ErrorMessages.
 */
package decoder.image.tiff;

import static decoder.TestImages.assertSamePixels;
import static decoder.TestImages.field;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import decoder.TestImages;
import decoder.core.ErrorMessages;
import decoder.image.EMemImageSource;

import java.awt.AWTException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TiffImageProducerTest {

    @TempDir
    Path dir;

    /**
     * Any kind not listed, including "rgb", falls through to the default three-byte BGR drawing.
     */
    static BufferedImage image(String kind) {
        switch (kind) {
            case "bilevel": return TestImages.drawing(BufferedImage.TYPE_BYTE_BINARY, 77, 41, 1);
            case "palette4": return TestImages.palette(4, 77, 41, 2);
            case "gray8": return TestImages.drawing(BufferedImage.TYPE_BYTE_GRAY, 77, 41, 3);
            case "palette8": return TestImages.palette(8, 77, 41, 4);
            default: return TestImages.drawing(BufferedImage.TYPE_3BYTE_BGR, 77, 41, 5);
        }
    }

    /**
     * JUnit turns an empty unquoted column into null, so rows like "bilevel," pass a null
     * compression to TestImages.write.
     */
    @ParameterizedTest
    @CsvSource({"bilevel,", "palette4,", "gray8,", "palette8,", "rgb,", "bilevel, PackBits", "palette4, PackBits",
        "gray8, PackBits", "palette8, PackBits", "rgb, PackBits"})
    void readsFileUrlAndBytesToMemoryAndStreamed(String kind, String compression) throws Exception {
        // 9 rows per strip over 41 rows gives 5 strips, the last one holding 5 rows.
        TIFFField[] strips = {field(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP, 9)};
        byte[] tiff = TestImages.write("tiff", compression, strips, image(kind));
        File file = Files.write(dir.resolve("image.tif"), tiff).toFile();

        assertSamePixels(tiff, 0, TiffImageProducer.getImageProducer(file.getPath(), 1));
        assertSamePixels(tiff, 0, TiffImageProducer.getImageProducer(file.toURI().toURL(), 1));
        assertSamePixels(tiff, 0, TiffImageProducer.getImageProducer(tiff, 1));
        // The three-argument constructor takes a URL and a path. Each of these calls supplies one
        // of them and passes null for the other.
        assertSamePixels(tiff, 0, new TiffImageProducer(null, file.getPath(), 1));
        assertSamePixels(tiff, 0, new TiffImageProducer(file.toURI().toURL(), null, 1));
        assertSamePixels(tiff, 0, new TiffImageProducer(tiff, 1));
        TestImages.assertServesTwoAtOnce(tiff, new TiffImageProducer(tiff, 1));
    }

    @Test
    void readsPackBitsRowsLongerThanAShortAndSkipsNoOps() throws Exception {
        // At 11000 pixels of 3 bytes, each row is 33000 bytes, which is more than Short.MAX_VALUE
        // (32767).
        byte[] wide = TestImages.write("tiff", "PackBits", new TIFFField[0],
            TestImages.drawing(BufferedImage.TYPE_3BYTE_BGR, 11000, 3, 6));
        assertSamePixels(wide, 0, TiffImageProducer.getImageProducer(wide, 1));
        assertSamePixels(wide, 0, new TiffImageProducer(wide, 1));

        // header 128 does nothing
        PackBitsReader reader = new PackBitsReader(null,
            new ByteArrayInputStream(new byte[] {(byte) 128, 1, 7, 9, (byte) 128, (byte) 255, 4}));
        // PackBits headers decode as follows. 128 (-128 as a signed byte) is skipped. 1 copies the
        // next 2 bytes, giving 7 and 9. 128 is skipped again. 255 (-1) repeats the following byte
        // 1 - (-1) = 2 times, giving 4 and 4.
        for (int expected : new int[] {7, 9, 4, 4}) {
            assertEquals(expected, reader.readByte());
        }
    }

    @Test
    void selectsPagesOfMultiPageFile() throws Exception {
        // The three pages differ in both size and pixel type, so a page mix-up would show up in
        // the pixel comparison.
        BufferedImage[] pages = {image("bilevel"), TestImages.drawing(BufferedImage.TYPE_BYTE_GRAY, 30, 50, 9),
            image("rgb")};
        byte[] tiff = TestImages.write("tiff", "PackBits", new TIFFField[0], pages);
        for (int page = 1; page <= 3; page++) {
            // Pages are numbered from 1 for the producer, while assertSamePixels takes a 0-based
            // index, hence page - 1 below.
            EMemImageSource source = (EMemImageSource) TiffImageProducer.getImageProducer(tiff, page);
            assertEquals(3, source.numPages);
            assertEquals(page, source.page);
            assertSamePixels(tiff, page - 1, source);
            assertSamePixels(tiff, page - 1, new TiffImageProducer(tiff, page));
        }
        // A page past the last gives the last.
        assertEquals(3, ((EMemImageSource) TiffImageProducer.getImageProducer(tiff, 7)).page);
    }

    @ParameterizedTest
    @CsvSource({"2", "3", "4", "6", "8"})
    void appliesOrientationTag(int orientation) throws Exception {
        for (String kind : new String[] {"bilevel", "palette4", "gray8", "rgb"}) {
            BufferedImage image = image(kind);
            TIFFField[] fields = {field(BaselineTIFFTagSet.TAG_ORIENTATION, orientation)};
            byte[] tiff = TestImages.write("tiff", null, fields, image);
            int w = image.getWidth(), h = image.getHeight();
            int[] stored = TestImages.argb(image);
            // Orientations above 4 swap width and height, so the displayed image is h wide and w
            // high.
            boolean turned = orientation > 4;
            int[] expected = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // the stored pixel (x, y) as displayed
                    int dx = orientation == 2 || orientation == 3 ? w - 1 - x : x;
                    int dy = orientation == 3 || orientation == 4 ? h - 1 - y : y;
                    // For 6, the stored pixel (x, y) lands at row x, column h - 1 - y of the
                    // h-wide picture. With h = 41, stored (0, 0) goes to index 40, the top-right
                    // corner. For 8, it lands at row w - 1 - x, column y.
                    int target = turned ? (orientation == 6 ? x * h + h - 1 - y : (w - 1 - x) * h + y) : dy * w + dx;
                    expected[target] = stored[y * w + x];
                }
            }
            int[] shown = TestImages.grab(TiffImageProducer.getImageProducer(tiff, 1), turned ? h : w, turned ? w : h);
            assertArrayEquals(expected, shown, kind);
        }
    }

    /**
     * Builds a single-value RATIONAL field with denominator 1, so the value is a whole number.
     */
    static TIFFField rational(int tag, long value) {
        return new TIFFField(BaselineTIFFTagSet.getInstance().getTag(tag), TIFFTag.TIFF_RATIONAL, 1,
            new long[][] {{value, 1}});
    }

    @Test
    void keepsResolutionPerInch() throws Exception {
        TIFFField[] inch = {rational(BaselineTIFFTagSet.TAG_X_RESOLUTION, 300),
            rational(BaselineTIFFTagSet.TAG_Y_RESOLUTION, 150), field(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT, 2)};
        EMemImageSource source = (EMemImageSource) TiffImageProducer.getImageProducer(
            TestImages.write("tiff", null, inch, image("gray8")), 1);
        assertEquals(300, source.horizDpi);
        assertEquals(150, source.vertDpi);

        TIFFField[] centimetre = {rational(BaselineTIFFTagSet.TAG_X_RESOLUTION, 100),
            rational(BaselineTIFFTagSet.TAG_Y_RESOLUTION, 100), field(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT, 3)};
        source = (EMemImageSource) TiffImageProducer.getImageProducer(
            TestImages.write("tiff", null, centimetre, image("bilevel")), 1);
        assertEquals(254, source.horizDpi);
        assertEquals(254, source.vertDpi);
    }

    @Test
    void refusesLzwAndNonTiff() throws Exception {
        byte[] lzw = TestImages.write("tiff", "LZW", new TIFFField[0], image("rgb"));
        AWTException refused = assertThrows(AWTException.class, () -> TiffImageProducer.getImageProducer(lzw, 1));
        assertTrue(refused.getMessage().contains(ErrorMessages.lzwCompressionMessage), refused.getMessage());

        // PNG bytes are a different container altogether, so they are refused with the
        // unknown-format message rather than a TIFF-specific one.
        byte[] png = TestImages.write("png", image("rgb"));
        AWTException unknown = assertThrows(AWTException.class, () -> TiffImageProducer.getImageProducer(png, 1));
        assertTrue(unknown.getMessage().contains(ErrorMessages.unknownFormatMessage), unknown.getMessage());
    }
}
