/*
 * Tests PngDecoder, through PngToolkit and through ImageInfo, against ImageIO's reading of the
 * same PNG bytes. It covers 8-bit and 16-bit gray, 1-bit, 4-bit and 8-bit palettes, RGB, and RGBA
 * with partial transparency, and decodes from a path, from a URL, from two consumers at once, and
 * from interlaced files. Bytes that are not PNG must fail when the producer is created, both
 * directly and through ImageInfo.
 */
package decoder.image.png;

import static decoder.TestImages.assertSamePixels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import decoder.TestImages;
import decoder.image.ImageInfo;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class PngDecoderTest {

    @TempDir
    Path dir;

    /**
     * Each kind is 61 x 40 pixels, a width that is not a multiple of 8, so packed and 16-bit rows
     * are also tested.
     */
    static BufferedImage image(String kind) {
        switch (kind) {
            case "gray8": return TestImages.drawing(BufferedImage.TYPE_BYTE_GRAY, 61, 40, 1);
            case "gray16": return TestImages.drawing(BufferedImage.TYPE_USHORT_GRAY, 61, 40, 2);
            case "palette1": return TestImages.drawing(BufferedImage.TYPE_BYTE_BINARY, 61, 40, 3);
            case "palette4": return TestImages.palette(4, 61, 40, 4);
            case "palette8": return TestImages.palette(8, 61, 40, 5);
            case "rgb": return TestImages.drawing(BufferedImage.TYPE_3BYTE_BGR, 61, 40, 6);
            default: // "rgba", with transparent and half transparent shapes
                BufferedImage image = TestImages.drawing(BufferedImage.TYPE_INT_ARGB, 61, 40, 7);
                Graphics2D g = image.createGraphics();
                g.setBackground(new Color(0, 0, 0, 0));
                // A fully transparent 20 x 20 corner plus an oval at alpha 128 means both zero and
                // partial alpha must decode.
                g.clearRect(0, 0, 20, 20);
                g.setColor(new Color(10, 200, 30, 128));
                g.fillOval(10, 10, 40, 25);
                g.dispose();
                return image;
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"gray8", "gray16", "palette1", "palette4", "palette8", "rgb", "rgba"})
    void decodesLikeImageIoFromFileUrlAndImageInfo(String kind) throws Exception {
        byte[] png = TestImages.write("png", image(kind));
        File file = Files.write(dir.resolve(kind + ".png"), png).toFile();
        assertSamePixels(png, 0, PngToolkit.getImageProducer(file.getPath()));
        assertSamePixels(png, 0, PngToolkit.getImageProducer(file.toURI().toURL()));
        TestImages.assertServesTwoAtOnce(png, PngToolkit.getImageProducer(file.getPath()));

        ImageInfo info = new ImageInfo();
        info.imgName = file.getPath();
        ImageProducer[] told = new ImageProducer[1];
        // No toolkit is given, and the PNG is still decoded and handed to the observer.
        info.setAsynchronousTools(null, (producer, error, imageInfo) -> told[0] = producer, false);
        info.createImageProducer();
        assertSamePixels(png, 0, told[0]);
    }

    @Test
    void decodesInterlacedImageWithTransparentPaletteEntries() throws Exception {
        BufferedImage base = TestImages.palette(8, 45, 37, 8);
        IndexColorModel model = (IndexColorModel) base.getColorModel();
        byte[] r = new byte[256], g = new byte[256], b = new byte[256], alpha = new byte[256];
        model.getReds(r);
        model.getGreens(g);
        model.getBlues(b);
        // Entry 0 keeps alpha 0 and is fully transparent, while every other entry gets alpha 200.
        // Reusing base's raster keeps the same indices under the new palette.
        java.util.Arrays.fill(alpha, 1, 256, (byte) 200);
        BufferedImage paletted = new BufferedImage(new IndexColorModel(8, 256, r, g, b, alpha), base.getRaster(), false, null);
        for (BufferedImage image : new BufferedImage[] {paletted, image("rgba"), image("gray16")}) {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(out);
                ImageWriteParam param = writer.getDefaultWriteParam();
                // The default progressive mode makes ImageIO's PNG writer write an interlaced
                // file.
                param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
                writer.write(null, new IIOImage(image, null, null), param);
            }
            // Each pass overwrites the same file name, so only the bytes of the current image are
            // decoded.
            Path file = Files.write(dir.resolve("interlaced.png"), bytes.toByteArray());
            assertSamePixels(bytes.toByteArray(), 0, PngToolkit.getImageProducer(file.toString()));
        }
    }

    @Test
    void fileThatIsNoPngFailsAtOnce() throws Exception {
        // BMP bytes under a .png name are rejected by content, not by extension.
        Path file = Files.write(dir.resolve("fake.png"), TestImages.write("bmp", image("rgb")));
        AWTException error = assertThrows(AWTException.class, () -> PngToolkit.getImageProducer(file.toString()));
        // Rejection happens as soon as the producer is requested, not later while pixels are
        // produced.
        assertTrue(error.getMessage().contains("Not PNG format"), error.getMessage());

        ImageInfo info = new ImageInfo();
        info.imgName = file.toString();
        // With no toolkit and no observer, ImageInfo still throws, and its errorMsg is exactly the
        // decoder's message.
        info.setAsynchronousTools(null, null, false);
        assertThrows(AWTException.class, info::createImageProducer);
        assertEquals("Not PNG format", info.errorMsg);
    }
}
