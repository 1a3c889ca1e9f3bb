/*
 * Tests ImageInfo.createImageProducer, which turns a file name or URL into an image producer
 * chosen by file extension and mode. It hands the producer, or an error text, to the observer
 * given in setAsynchronousTools. The told and toldError fields keep the observer's last call so
 * the tests can check it against the decoded pixels and against the exception the caller receives.
 */
package decoder.image;

import static decoder.TestImages.assertSamePixels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import decoder.TestImages;

import java.awt.AWTException;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.plugins.tiff.TIFFField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ImageInfoTest {

    @TempDir
    Path dir;

    ImageProducer told;
    String toldError;

    /**
     * Every ImageInfo built here uses the default toolkit and records the observer's producer and
     * error in the test's fields.
     */
    ImageInfo info(String name, boolean asynchronous) {
        ImageInfo info = new ImageInfo();
        info.imgName = name;
        info.setAsynchronousTools(Toolkit.getDefaultToolkit(), (producer, error, imageInfo) -> {
            told = producer;
            toldError = error;
        }, asynchronous);
        return info;
    }

    static byte[] file(String format) throws Exception {
        BufferedImage image = TestImages.drawing(BufferedImage.TYPE_BYTE_INDEXED, 47, 29, 3);
        // TIFFs are written with PackBits compression and no extra fields. The other formats use
        // the writer's defaults.
        return format.equals("tiff") ? TestImages.write(format, "PackBits", new TIFFField[0], image)
            : TestImages.write(format, image);
    }

    /**
     * Columns are the file name, the format of the bytes written, the asynchronous flag and the
     * expected producer class. An empty class means no check, as for GIF, and .TIFF in capitals,
     * .img and no extension all still yield the listed producers.
     */
    @ParameterizedTest
    @CsvSource({"image.tif, tiff, false, EMemImageSource", "image.TIFF, tiff, true, TiffImageProducer",
        "image.bmp, bmp, false, EMemImageSource", "image.bmp, bmp, true, BmpImageProducer",
        "image.png, png, false, PngDecoder", "image.png, png, true, PngDecoder", "image.gif, gif, false, ",
        "image.gif, gif, true, ", "scan.img, tiff, false, EMemImageSource", "noextension, tiff, true, TiffImageProducer"})
    void picksProducerByExtensionAndTellsObserver(String name, String format, boolean asynchronous, String type)
        throws Exception {
        byte[] bytes = file(format);
        File file = Files.write(dir.resolve(name), bytes).toFile();
        ImageInfo info = info(dir.resolve(name).toString(), asynchronous);
        info.createImageProducer();
        assertNull(toldError);
        assertNull(info.errorMsg);
        // The name given is replaced by the file's absolute path.
        assertEquals(file.getAbsolutePath(), info.imgName);
        if (type != null) {
            assertEquals(type, told.getClass().getSimpleName());
        }
        // Whatever producer was chosen, the pixels it sends must match the written file.
        assertSamePixels(bytes, 0, told);
        // URL prints as null because the image was named by path only.
        assertTrue(info.toString().startsWith("Name: " + file.getAbsolutePath() + "\r\nURL: null\r\nFormat: "),
            info.toString());
    }

    @Test
    void readsPageOfTiffFromUrl() throws Exception {
        BufferedImage[] pages = {TestImages.drawing(BufferedImage.TYPE_BYTE_GRAY, 20, 10, 1),
            TestImages.drawing(BufferedImage.TYPE_3BYTE_BGR, 30, 15, 2)};
        // A null compression leaves the writer's default. The two pages differ in size and type,
        // so reading the wrong page would fail.
        byte[] tiff = TestImages.write("tiff", null, new TIFFField[0], pages);
        File file = Files.write(dir.resolve("pages.tif"), tiff).toFile();
        for (boolean asynchronous : new boolean[] {false, true}) {
            ImageInfo info = info("pages.tif", asynchronous);
            // The URL is used to read the image, while imgName stays the bare name pages.tif.
            info.imgURL = file.toURI().toURL();
            info.page = 2;
            info.createImageProducer();
            // Synchronous reading counts both pages, while asynchronous reading reports 1. In both
            // cases page stays 2, which is index 1 for assertSamePixels.
            assertEquals(asynchronous ? 1 : 2, info.numPages);
            assertEquals(2, info.page);
            assertSamePixels(tiff, 1, told);
            assertTrue(info.toString().contains("Format: 4\r\n"));
        }
    }

    @Test
    void reportsErrorsToObserverAndCaller() throws Exception {
        ImageInfo info = info(dir.resolve("missing.tif").toString(), false);
        AWTException error = assertThrows(AWTException.class, info::createImageProducer);
        assertTrue(toldError.contains("File not found or error reading"), toldError);
        // The caller's exception carries the same text the observer received, and errorMsg is that
        // very string object.
        assertEquals(toldError, error.getMessage());
        assertSame(toldError, info.errorMsg);

        Files.write(dir.resolve("image.gif"), file("gif"));
        ImageInfo noToolkit = new ImageInfo();
        noToolkit.imgName = dir.resolve("image.gif").toString();
        // Without setAsynchronousTools no toolkit is set, so the GIF cannot be produced and
        // createImageProducer throws.
        assertThrows(AWTException.class, noToolkit::createImageProducer);
        assertEquals("Toolkit not set", noToolkit.errorMsg);
    }
}
