/*
 * Tests the static helpers in ParamUtil and StreamReader. They cover splitting a parameter string
 * that has quoted tokens, copying a URL's bytes into memory and into a file, finding the program
 * folder, and loading resources beside the class, the program or a code base URL.
 * ParamUtil.programPath and ParamUtil.codeBase are static fields that every test shares, and the
 * resource lookups read them, so each test sets them as it needs and resets them afterwards. The
 * file dialog test needs a real display and is skipped without one.
 */
package decoder.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ParamUtilTest {

    @TempDir
    Path dir;

    /**
     * Runs after every test so that a program path or code base set by one test cannot steer
     * another test's resource lookups.
     */
    @AfterEach
    void resetPaths() {
        ParamUtil.programPath = "";
        ParamUtil.codeBase = null;
    }

    @Test
    void splitsParametersKeepingQuotedTokens() {
        // The one-argument form splits on spaces, and the quotes around a token are removed while
        // its inner space is kept.
        assertArrayEquals(new String[] {"view", "my scan.tif", "page=2"},
            ParamUtil.retrieveParameters("view \"my scan.tif\" page=2"));
        // With ',' as the separator, two adjacent commas yield an empty token, and commas inside
        // quotes stay in the token.
        assertArrayEquals(new String[] {"a", "", "b, c, d", "e"}, ParamUtil.retrieveParameters("a,,\"b, c, d\",e", ','));
        assertArrayEquals(new String[] {"one"}, ParamUtil.retrieveParameters("\"one\""));
        assertArrayEquals(new String[] {"a b", "c d"}, ParamUtil.retrieveParameters("\"a b\" \"c d\""));
        // A quote with no closing quote takes the rest of the string as one token.
        assertArrayEquals(new String[] {"x", "y z"}, ParamUtil.retrieveParameters("x \"y z"));
        // Empty input gives one empty token, not an empty array.
        assertArrayEquals(new String[] {""}, ParamUtil.retrieveParameters(""));
    }

    @Test
    void readsUrlIntoMemoryAndFile() throws Exception {
        byte[] content = new byte[5000];
        for (int i = 0; i < content.length; i++) {
            // The values change with position and wrap past 255, so a shifted or truncated copy
            // would not compare equal.
            content[i] = (byte) (i * 7);
        }
        URL url = Files.write(dir.resolve("source.bin"), content).toUri().toURL();
        assertArrayEquals(content, ParamUtil.netFileToRam(url, false));
        File copy = dir.resolve("copy.bin").toFile();
        // The return value is the number of bytes written, here the full 5000.
        assertEquals(5000, ParamUtil.netFileToLocalFile(url, copy.getPath(), true));
        assertArrayEquals(content, Files.readAllBytes(copy.toPath()));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(5000, StreamReader.copyStream(new ByteArrayInputStream(content), out, false));
        assertArrayEquals(content, out.toByteArray());
        // readText returns the text as it is, with its \r\n line break kept.
        assertEquals("line one\r\nline two",
            StreamReader.readText(new ByteArrayInputStream("line one\r\nline two".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void findsProgramPathAndResources() throws Exception {
        // An explicit folder is taken as given, and a file separator is appended to it.
        ParamUtil.retrieveProgramPath(this, dir.toString());
        assertEquals(dir.toString() + File.separator, ParamUtil.programPath);
        // else the class path entry that holds the class file, here the second of two
        Files.createFile(dir.resolve(getClass().getName() + ".class"));
        String classPath = System.getProperty("java.class.path");
        // The class path becomes "app" followed by the temp folder. The finally block restores the
        // real class path so later tests see it.
        System.setProperty("java.class.path", "app" + File.pathSeparator + dir);
        // Cleared so the assertion below cannot pass on the value left by the first call.
        ParamUtil.programPath = "";
        try {
            ParamUtil.retrieveProgramPath(this, null);
        } finally {
            System.setProperty("java.class.path", classPath);
        }
        assertEquals(dir + File.separator, ParamUtil.programPath);

        // beside the class, through its class loader
        byte[] classFile = ParamUtil.getResourceAsByteArray("ParamUtil.class", ParamUtil.class);
        // The first four bytes are combined big-endian, and 0xCAFEBABE is the header every Java
        // class file begins with, so the bytes read are the real ParamUtil class file.
        assertEquals(0xCAFEBABE, (classFile[0] & 0xff) << 24 | (classFile[1] & 0xff) << 16
            | (classFile[2] & 0xff) << 8 | classFile[3] & 0xff);
        // else beside the program, in the class's package folder
        Files.createDirectories(dir.resolve("decoder/core"));
        Files.writeString(dir.resolve("decoder/core/settings.txt"), "key=value");
        // ParamUtil's package decoder.core becomes the folder decoder/core under the program path,
        // which is where settings.txt was written.
        ParamUtil.programPath = dir.toString() + File.separator;
        try (InputStream in = StreamReader.openResourceStream("settings.txt", ParamUtil.class)) {
            assertEquals("key=value", StreamReader.readText(in));
        }
        // For a resource that is missing, openResourceStream returns null, while
        // getResourceAsByteArray throws IOException.
        assertNull(StreamReader.openResourceStream("missing.txt", ParamUtil.class));
        assertThrows(IOException.class, () -> ParamUtil.getResourceAsByteArray("missing.txt", ParamUtil.class));
        // else under the code base URL
        ParamUtil.codeBase = dir.toUri().toURL();
        try (InputStream in = StreamReader.openResourceStream("settings.txt", ParamUtil.class)) {
            assertEquals("key=value", StreamReader.readText(in));
        }
        // Only a non-null result is checked, so loadImage is fed a class file rather than a
        // decodable image.
        assertNotNull(StreamReader.loadImage("ParamUtil.class", ParamUtil.class));
    }

    @Test
    void fileDialogClosedGivesNull() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the file dialog needs a display");
        Frame frame = new Frame();
        // The user closes the dialog with Escape, which cancels it.
        Thread closer = new Thread(() -> {
            try {
                Robot robot = new Robot();
                for (int i = 0; i < 100; i++) {
                    Thread.sleep(300);
                    for (Window window : Window.getWindows()) {
                        if (window instanceof FileDialog && window.isShowing()) {
                            window.toFront();
                            robot.keyPress(KeyEvent.VK_ESCAPE);
                            robot.keyRelease(KeyEvent.VK_ESCAPE);
                        }
                    }
                }
            } catch (Exception e) {
                // If the Robot cannot be created or the sleep is interrupted, the thread simply
                // ends.
                return;
            }
        });
        // As a daemon thread, the closer cannot keep the JVM running if the dialog never appears.
        closer.setDaemon(true);
        closer.start();
        // A cancelled dialog gives null, even though a default name and path were passed in.
        assertNull(ParamUtil.getFilename(frame, null, "scan.tif", dir.resolve("scan.tif").toString(), 0));
        // Interrupting the closer breaks its sleep, and the catch above then ends the thread.
        closer.interrupt();
        frame.dispose();
    }
}
