/*
 * Checks that TiffImageProducer decodes bilevel TIFF images compressed as CCITT RLE, T.4 and T.6
 * by comparing its pixels with the reference that assertSamePixels builds from the same bytes. The
 * fax helpers write an image through TestImages.write with strip and fill-order fields. Each test
 * passes the bytes to getImageProducer and, in the first test, also to the TiffImageProducer
 * constructor. stripOffset reads the first strip's position back through ImageIO's TIFF reader, so
 * the damage test can overwrite or cut bytes inside the compressed data.
 */
package decoder.image.tiff;

import static decoder.TestImages.assertSamePixels;
import static decoder.TestImages.field;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import decoder.TestImages;

import java.awt.AWTException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TiffCcittTest {

    /**
     * All three fields are built, and Arrays.copyOf then keeps the first count of them. T.4 keeps
     * the T4 options field, while RLE and T.6 keep only rows per strip and fill order. For "CCITT
     * T.6", count is 2, so the T4 options field is dropped.
     */
    static byte[] fax(String compression, int rowsPerStrip, int fillOrder, BufferedImage image) throws Exception {
        TIFFField[] fields = {field(BaselineTIFFTagSet.TAG_ROWS_PER_STRIP, rowsPerStrip),
            field(BaselineTIFFTagSet.TAG_FILL_ORDER, fillOrder), field(BaselineTIFFTagSet.TAG_T4_OPTIONS, 0)};
        int count = compression.equals("CCITT T.4") ? 3 : 2;
        return TestImages.write("tiff", compression, Arrays.copyOf(fields, count), image);
    }

    static byte[] fax(String compression, int rowsPerStrip) throws Exception {
        // Uses fill order 1 and a 203 by 150 bilevel drawing. Because 203 is not a multiple of 8,
        // each packed row ends part way through a byte.
        return fax(compression, rowsPerStrip, 1, TestImages.drawing(BufferedImage.TYPE_BYTE_BINARY, 203, 150, 7));
    }

    /**
     * 1000 rows per strip exceeds the 150-row image and gives one strip. 7 rows per strip gives 22
     * strips, the last holding 150 - 21 * 7 = 3 rows.
     */
    @ParameterizedTest
    @CsvSource({"CCITT RLE, 1000", "CCITT RLE, 7", "CCITT T.4, 1000", "CCITT T.4, 7", "CCITT T.6, 1000",
        "CCITT T.6, 7"})
    void decodesFaxStripsInMemoryAndStreamed(String compression, int rowsPerStrip) throws Exception {
        byte[] file = fax(compression, rowsPerStrip);
        assertSamePixels(file, 0, TiffImageProducer.getImageProducer(file, 1));
        assertSamePixels(file, 0, new TiffImageProducer(file, 1));
    }

    @ParameterizedTest
    @CsvSource({"CCITT RLE", "CCITT T.6"})
    void readsFillOrderTwo(String compression) throws Exception {
        // Fill order 2 stores the bits of each byte in reverse order. 20 rows per strip over 60
        // rows gives 3 full strips.
        byte[] file = fax(compression, 20, 2, TestImages.drawing(BufferedImage.TYPE_BYTE_BINARY, 99, 60, 3));
        assertSamePixels(file, 0, TiffImageProducer.getImageProducer(file, 1));
    }

    @Test
    void readsEveryRunLengthOfBothColors() throws Exception {
        // Row y holds a white run of y, a black run of y and white to the end: every make-up code.
        BufferedImage image = new BufferedImage(5400, 2641, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                // Sample 0 is black in TYPE_BYTE_BINARY. For y = 3 the row is white at x 0 to 2,
                // black at 3 to 5 and white from 6 on. The last row, y = 2640, is black from 2640
                // to 5279, which fits inside the 5400 width.
                image.getRaster().setSample(x, y, 0, x >= y && x < 2 * y ? 0 : 1);
            }
        }
        // 3000 rows per strip covers all 2641 rows, so the whole image is a single strip.
        byte[] file = fax("CCITT RLE", 3000, 1, image);
        assertSamePixels(file, 0, TiffImageProducer.getImageProducer(file, 1));
    }

    /**
     * Returns the byte position of the first strip, as recorded in the StripOffsets field that
     * ImageIO reads from page 0.
     */
    static int stripOffset(byte[] file) throws Exception {
        ImageReader reader = ImageIO.getImageReadersByFormatName("tiff").next();
        reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(file)));
        return (int) TIFFDirectory.createFromMetadata(reader.getImageMetadata(0))
            .getTIFFField(BaselineTIFFTagSet.TAG_STRIP_OFFSETS).getAsLong(0);
    }

    @ParameterizedTest
    @CsvSource({"CCITT RLE", "CCITT T.4", "CCITT T.6"})
    void damagedOrShortStripIsAnError(String compression) throws Exception {
        byte[] file = fax(compression, 1000);
        int offset = stripOffset(file);
        byte[] zeroed = file.clone();
        // Zeroing the 40 bytes that start 40 bytes into the strip data must surface as an
        // AWTException whose message names a coding error.
        Arrays.fill(zeroed, offset + 40, offset + 80, (byte) 0);
        AWTException invalid = assertThrows(AWTException.class, () -> TiffImageProducer.getImageProducer(zeroed, 1));
        assertTrue(invalid.getMessage().contains("Error in image data coding"), invalid.getMessage());

        // Cutting the file off 60 bytes into the strip must instead fail with
        // TiffDecoderException.
        byte[] cut = Arrays.copyOf(file, offset + 60);
        assertThrows(TiffDecoderException.class, () -> TiffImageProducer.getImageProducer(cut, 1));
    }
}
