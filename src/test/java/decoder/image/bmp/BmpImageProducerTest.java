/*
 * Tests BmpImageProducer at 1, 4, 8 and 24 bits per pixel against the same BMP bytes decoded by
 * ImageIO. Every constructor and static factory is covered, from path and from URL, along with
 * serving two consumers at once. A file with a longer info header and a gap before the pixels is
 * also read. A file that is not BMP must throw from the factory, while the streamed producer
 * reports the same error through the consumer.
 */
package decoder.image.bmp;

import static decoder.TestImages.assertSamePixels;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import decoder.TestImages;

import java.awt.AWTException;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BmpImageProducerTest {

    @TempDir
    Path dir;

    static BufferedImage image(int bits) {
        switch (bits) {
            // A width of 53 leaves the last byte of a packed row partly used, and it gives 24-bit
            // rows of 159 bytes, which the BMP format pads to 160.
            case 1: return TestImages.drawing(BufferedImage.TYPE_BYTE_BINARY, 53, 31, 1);
            case 4: return TestImages.palette(4, 53, 31, 2);
            case 8: return TestImages.palette(8, 53, 31, 3);
            default: return TestImages.drawing(BufferedImage.TYPE_3BYTE_BGR, 53, 31, 4);
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {1, 4, 8, 24})
    void readsBmpStreamedAndToMemory(int bits) throws Exception {
        byte[] bmp = TestImages.write("bmp", image(bits));
        File file = Files.write(dir.resolve("image.bmp"), bmp).toFile();
        // A null URL with a path builds the producer that streams while decoding, as the error
        // test below also uses.
        assertSamePixels(bmp, 0, new BmpImageProducer(null, file.getPath()));
        assertSamePixels(bmp, 0, new BmpImageProducer(file.getPath()));
        assertSamePixels(bmp, 0, new BmpImageProducer(dir.toUri().toURL(), "image.bmp"));
        assertSamePixels(bmp, 0, BmpImageProducer.getImageProducer(file.getPath()));
        assertSamePixels(bmp, 0, BmpImageProducer.getImageProducer(file.toURI().toURL()));
        assertSamePixels(bmp, 0, BmpImageProducer.getImageProducer(dir.toUri().toURL(), "image.bmp"));
        TestImages.assertServesTwoAtOnce(bmp, new BmpImageProducer(file.getPath()));

        // a 124-byte info header, and a gap before the pixels
        ByteBuffer longer = ByteBuffer.allocate(bmp.length + 100).order(ByteOrder.LITTLE_ENDIAN);
        // The little-endian int at byte 10 of the file header is the offset of the pixel data.
        int offset = ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN).getInt(10);
        // The first 54 bytes are the 14-byte file header and the 40-byte info header. 84 zero
        // bytes stretch the info header to 124, the palette (if any) follows unchanged, then 16
        // zero bytes of gap, then the pixels. 84 + 16 gives the 100 extra bytes.
        longer.put(bmp, 0, 54).put(new byte[84]).put(bmp, 54, offset - 54).put(new byte[16]).put(bmp, offset, bmp.length - offset);
        // Patched fields: the file size at 2, the pixel offset at 10 (both grown by 100) and the
        // info header size at 14.
        longer.putInt(2, bmp.length + 100).putInt(10, offset + 100).putInt(14, 124);
        File longFile = Files.write(dir.resolve("long.bmp"), longer.array()).toFile();
        assertSamePixels(bmp, 0, new BmpImageProducer(longFile.getPath()));
        assertSamePixels(bmp, 0, BmpImageProducer.getImageProducer(longFile.getPath()));
    }

    @Test
    void fileThatIsNoBmpIsAnError() throws Exception {
        // The file holds PNG bytes under a .bmp name, so only the content check can reject it.
        File file = Files.write(dir.resolve("fake.bmp"), TestImages.write("png", image(24))).toFile();
        AWTException error = assertThrows(AWTException.class, () -> BmpImageProducer.getImageProducer(file.getPath()));
        assertTrue(error.getMessage().contains("Not BMP format"));

        BmpImageProducer streamed = new BmpImageProducer(null, file.getPath());
        // The streamed producer does not throw. The grabber waits up to 20 s and sees the ERROR
        // bit in its status, and getError keeps the message.
        PixelGrabber grabber = new PixelGrabber(Toolkit.getDefaultToolkit().createImage(streamed), 0, 0, -1, -1, true);
        grabber.grabPixels(20000);
        assertTrue((grabber.getStatus() & ImageObserver.ERROR) != 0);
        assertTrue(streamed.getError().contains("Not BMP format"));
    }
}
