/*
 * Tests EMemImageSource, a producer that serves pixels from memory, using BufferedImages in four
 * layouts: 1-bit packed, 4-bit and 8-bit palette, and int RGB. Each transform or region extraction
 * is grabbed as ARGB and compared with the original's pixels, reindexed through mapped, which
 * takes an output (x, y) to an index in the original. The remaining tests capture pixels from
 * other producers into an EMemImageSource: a TIFF decoder, a filter that splits every call into
 * column blocks, a GIF, and a hand-made producer that is aborted before it sends any rows.
 */
package decoder.image;

import static decoder.TestImages.assertSamePixels;
import static decoder.TestImages.grab;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import decoder.TestImages;
import decoder.core.ErrorMessages;
import decoder.image.tiff.TiffImageProducer;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageFilter;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.util.concurrent.CountDownLatch;
import java.util.function.IntBinaryOperator;

import javax.imageio.plugins.tiff.TIFFField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class EMemImageSourceTest {

    /**
     * The width 37 is not a multiple of 8 or 2, so packed rows end partway through a byte: a 1-bit
     * row is 4 bytes plus 5 bits.
     */
    static final int W = 37;
    static final int H = 21;

    static BufferedImage image(String kind) {
        switch (kind) {
            case "bilevel": return TestImages.drawing(BufferedImage.TYPE_BYTE_BINARY, W, H, 1);
            case "palette4": return TestImages.palette(4, W, H, 2);
            case "palette8": return TestImages.palette(8, W, H, 3);
            default: return TestImages.drawing(BufferedImage.TYPE_INT_RGB, W, H, 4);
        }
    }

    /** The image's own pixel array in memory: packed, byte or int. */
    static EMemImageSource memory(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        ColorModel model = image.getColorModel();
        // The source wraps the raster's own array, with 200 dpi across and 100 dpi down. Rotation
        // swaps these values and unskew doubles the vertical one.
        if (image.getRaster().getDataBuffer() instanceof DataBufferInt) {
            int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
            // Int pixels are one array entry per pixel, so the scan length is the width.
            return new EMemImageSource(w, h, model, pixels, 0, w, 200, 100);
        }
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        if (image.getSampleModel() instanceof MultiPixelPackedSampleModel) {
            int scan = ((MultiPixelPackedSampleModel) image.getSampleModel()).getScanlineStride();
            // For packed pixels, the bits per pixel come from the colour model and the stride in
            // bytes comes from the sample model. A 37-pixel row takes 5 bytes at 1 bit and 19
            // bytes at 4 bits.
            return new EMemImageSource(w, h, model, pixels, model.getPixelSize(), 0, scan, 200, 100);
        }
        // Byte pixels of 8 bits are one entry per pixel, so the scan length is the width.
        return new EMemImageSource(w, h, model, pixels, 0, w, 200, 100);
    }

    /** Pixels of a w x h image whose pixel (x, y) is the original's pixel at source(x, y). */
    static int[] mapped(int[] original, int w, int h, IntBinaryOperator source) {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Output is stored row-major, and source returns the original's row * W + column.
                pixels[y * w + x] = original[source.applyAsInt(x, y)];
            }
        }
        return pixels;
    }

    @ParameterizedTest
    @ValueSource(strings = {"bilevel", "palette4", "palette8", "rgb"})
    void rotatesMirrorsFlipsAndInverts(String kind) throws Exception {
        int[] original = TestImages.argb(image(kind));
        // Untransformed, the source must match the BufferedImage exactly, so any later mismatch
        // comes from the transform.
        assertArrayEquals(original, grab(memory(image(kind)), W, H));

        EMemImageSource rotated = memory(image(kind)).getRotated090();
        // getRotated090 returns a new source with the dpi values swapped, so the former vertical
        // 100 becomes horizontal.
        assertEquals(100, rotated.horizDpi);
        // The output is H wide and W high. Output (x, y) reads original row x, column W - 1 - y,
        // so output (0, 0) is the original's top-right pixel (36, 0).
        assertArrayEquals(mapped(original, H, W, (x, y) -> x * W + W - 1 - y), grab(rotated, H, W));
        // For 270, output (x, y) reads original row H - 1 - x, column y, so output (0, 0) is the
        // original's bottom-left pixel (0, 20).
        assertArrayEquals(mapped(original, H, W, (x, y) -> (H - 1 - x) * W + y),
            grab(memory(image(kind)).getRotated270(), H, W));

        EMemImageSource source = memory(image(kind));
        // rotate180, mirrorHorizontal and flipVertical change the source in place, so a fresh
        // source is built before each of them.
        source.rotate180();
        assertArrayEquals(mapped(original, W, H, (x, y) -> (H - 1 - y) * W + W - 1 - x), grab(source, W, H));
        source = memory(image(kind));
        source.mirrorHorizontal();
        assertArrayEquals(mapped(original, W, H, (x, y) -> y * W + W - 1 - x), grab(source, W, H));
        source = memory(image(kind));
        source.flipVertical();
        assertArrayEquals(mapped(original, W, H, (x, y) -> (H - 1 - y) * W + x), grab(source, W, H));

        source = memory(image(kind));
        source.invert();
        int[] inverted = original.clone();
        for (int i = 0; i < inverted.length; i++) {
            // XOR with 0xffffff flips the three colour bytes and leaves alpha alone. For palette
            // kinds, each entry must therefore become its exact complement.
            inverted[i] ^= 0xffffff;
        }
        assertArrayEquals(inverted, grab(source, W, H));
    }

    @ParameterizedTest
    @ValueSource(strings = {"bilevel", "palette4", "palette8", "rgb"})
    void extractsAndScalesRegions(String kind) throws Exception {
        int[] original = TestImages.argb(image(kind));
        // A 20 x 10 region at (8, 3) at its own size: output (x, y) reads (8 + x, 3 + y).
        assertArrayEquals(mapped(original, 20, 10, (x, y) -> (3 + y) * W + 8 + x),
            grab(memory(image(kind)).extractMemImgRegion(8, 3, 20, 10), 20, 10));
        // The height is halved and the width kept, so output row y reads original row 2y.
        assertArrayEquals(mapped(original, 36, 10, (x, y) -> 2 * y * W + x),
            grab(memory(image(kind)).extractMemImgRegion(0, 0, 36, 20, 36, 10), 36, 10));
        // An 8 x 5 region doubled to 16 x 10, so each source pixel fills a 2 x 2 block of the
        // output.
        assertArrayEquals(mapped(original, 16, 10, (x, y) -> (1 + y / 2) * W + 2 + x / 2),
            grab(memory(image(kind)).extractMemImgRegion(2, 1, 8, 5, 16, 10), 16, 10));
        // from within a byte, to the row's last pixel
        assertArrayEquals(mapped(original, 40, 10, (x, y) -> (3 + y / 2) * W + 5 + x / 2),
            grab(memory(image(kind)).extractMemImgRegion(5, 3, 20, 5, 40, 10), 40, 10));
        // narrowed only: a bilevel image keeps its own colours
        assertArrayEquals(mapped(original, 10, 10, (x, y) -> (3 + y) * W + 8 + 2 * x),
            grab(memory(image(kind)).extractMemImgRegion(8, 3, 20, 10, 10, 10), 10, 10));
        // Bilevel images are skipped here: halved both ways they average to gray levels, as
        // reducesBilevelToGrayLevels checks, instead of picking every second pixel.
        if (!kind.equals("bilevel")) {
            assertArrayEquals(mapped(original, 18, 10, (x, y) -> 2 * y * W + 2 * x),
                grab(memory(image(kind)).extractMemImgRegion(0, 0, 36, 20, 18, 10), 18, 10));
        }

        // Unskew repeats each row twice. That turns 37 x 21 at 200 x 100 dpi into 37 x 42 at 200
        // dpi both ways.
        EMemImageSource unskewed = memory(image(kind)).unskew();
        assertEquals(200, unskewed.vertDpi);
        assertArrayEquals(mapped(original, W, 2 * H, (x, y) -> y / 2 * W + x), grab(unskewed, W, 2 * H));
    }

    @Test
    void reducesBilevelToGrayLevels() throws Exception {
        BufferedImage checkers = new BufferedImage(16, 12, BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < 12; y++) {
            for (int x = 0; x < 16; x++) {
                // Sample 1 is white in a TYPE_BYTE_BINARY image. The left 8 columns form a
                // checkerboard and the right 8 are all white.
                checkers.getRaster().setSample(x, y, 0, (x + y) % 2 == 0 || x >= 8 ? 1 : 0);
            }
        }
        // Each 2 x 2 block of the left half holds two white pixels of four, the right half four.
        int[] gray = grab(memory(checkers).extractMemImgRegion(0, 0, 16, 12, 8, 6), 8, 6);
        for (int i = 0; i < gray.length; i++) {
            // i % 8 is the output column, so columns 0 to 3 cover source columns 0 to 7 and should
            // be the half-level gray 0x7f.
            assertEquals(i % 8 < 4 ? 0xff7f7f7f : 0xffffffff, gray[i], "pixel " + i);
        }
    }

    @Test
    void capturesProducerAndSendsItAgain() throws Exception {
        // A PackBits TIFF of the 4-bit palette image is the input whose decoded pixels are
        // captured.
        byte[] tiff = TestImages.write("tiff", "PackBits", new TIFFField[0], image("palette4"));
        EMemImageSource captured = new EMemImageSource(new TiffImageProducer(tiff, 1), false);
        captured.extractMemImgRegion(0, 0, 1, 1); // waits for the capture to end
        assertTrue(captured.isComplete());
        assertSamePixels(tiff, 0, captured);
        // Sent a second time, the captured pixels must still match, so serving them does not use
        // them up.
        assertSamePixels(tiff, 0, captured);
        TestImages.assertServesTwoAtOnce(tiff, captured);
        // delivered in two blocks of columns, the second from column 8
        ImageFilter columns = new ImageFilter() {
            // Every call is split into columns 0 to 7 and the rest. off + 8 moves eight entries,
            // one per pixel of the byte array, so the capture must place blocks by their x and not
            // by call order.
            public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scan) {
                consumer.setPixels(x, y, 8, h, model, pixels, off, scan);
                consumer.setPixels(x + 8, y, w - 8, h, model, pixels, off + 8, scan);
            }
        };
        captured = new EMemImageSource(new FilteredImageSource(new TiffImageProducer(tiff, 1), columns), false);
        captured.extractMemImgRegion(0, 0, 1, 1);
        assertSamePixels(tiff, 0, captured);

        // a GIF's palette of 4 entries is kept as 16, in 4 bits a pixel
        BufferedImage fourColours = TestImages.palette(2, 21, 13, 5);
        byte[] gif = TestImages.write("gif", fourColours);
        captured = new EMemImageSource(Toolkit.getDefaultToolkit().createImage(gif).getSource(), false);
        captured.extractMemImgRegion(0, 0, 1, 1);
        assertArrayEquals(TestImages.argb(fourColours), grab(captured, 21, 13));
    }

    @Test
    void abortEndsCaptureWithUserInterrupt() throws Exception {
        // The latch holds the producer's row thread back until abort has been called, so the abort
        // always comes before any pixels arrive.
        CountDownLatch aborted = new CountDownLatch(1);
        ImageProducer rows = new ImageProducer() {
            ImageConsumer consumer;

            public void addConsumer(ImageConsumer ic) {
                consumer = ic;
                // Dimensions and colour model arrive at once from addConsumer. The rows come later
                // from the second thread.
                ic.setDimensions(4, 4);
                ic.setColorModel(ColorModel.getRGBdefault());
                new Thread(() -> {
                    try {
                        aborted.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                    // The loop stops sending as soon as removeConsumer clears the consumer.
                    for (int y = 0; y < 4 && consumer != null; y++) {
                        ic.setPixels(0, y, 4, 1, ColorModel.getRGBdefault(), new int[4], 0, 4);
                    }
                }).start();
            }

            public boolean isConsumer(ImageConsumer ic) {
                return consumer == ic;
            }

            public void removeConsumer(ImageConsumer ic) {
                consumer = null;
            }

            public void startProduction(ImageConsumer ic) {
                addConsumer(ic);
            }

            public void requestTopDownLeftRightResend(ImageConsumer ic) {
            }
        };
        EMemImageSource captured = new EMemImageSource(rows, false);
        captured.abort();
        aborted.countDown();
        captured.extractMemImgRegion(0, 0, 1, 1);
        assertTrue(captured.isComplete());
        assertEquals(ErrorMessages.userInterruptMessage, captured.errorMsg);
        // After the abort, the error holds the user interrupt message and the width reads 0.
        assertEquals(0, captured.width);
    }
}
