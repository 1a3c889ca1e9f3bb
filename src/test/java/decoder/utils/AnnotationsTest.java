/*
 * Checks how annotation XML becomes shapes and how those shapes behave.
 * Annotations.createShapeLists, and ImageInfo when it reads an XML file stored beside an image,
 * turn the markup into one ShapeList. Shape coordinates in the XML are fractions of the BOUNDS
 * rectangle (10, 20, 200 by 100), and every expected rectangle below follows from that scaling.
 * Further tests draw the shapes onto a white canvas, tag, remove, move and rescale them, and
 * hit-test points.
 */
package decoder.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import decoder.TestImages;
import decoder.image.ImageInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AnnotationsTest {

    /**
     * The RECT traces the scaling: X 10 + 0.125 * 200 = 35, Y 20 + 0.25 * 100 = 45, width 0.25 *
     * 200 = 50 and height 0.5 * 100 = 50, giving Rectangle(35, 45, 50, 50).
     */
    static final String XML = "<ANNOTATIONS>\n"
        + "<BOUNDS X=10 Y=20 WIDTH=200 HEIGHT=100></BOUNDS>\n"
        + "<RECT X=0.125 Y=0.25 WIDTH=0.25 HEIGHT=0.5 COLOR=RED MODE=XOR></RECT>\n"
        + "<FILLRECT X=0.5 Y=0.5 WIDTH=0.125 HEIGHT=0.25></FILLRECT>\n"
        + "<OVAL X=0 Y=0 WIDTH=0.5 HEIGHT=0.5 COLOR=magenta></OVAL>\n"
        + "<FILLOVAL X=0.75 Y=0 WIDTH=0.25 HEIGHT=0.25 MODE=xor></FILLOVAL>\n"
        + "<POLYLINE COLOR=BLACK>0 0;0.5 0.5 1 0</POLYLINE>\n"
        + "<FILLPOLYGON COLOR=PINK>0.25 1;0.5 1;0.375 0.75</FILLPOLYGON>\n"
        + "<TEXT X=0.25 Y=0.5 SIZE=0.125 COLOR=BLUE>Hello</TEXT>\n"
        + "<MEMO X=0.5 Y=0.75 WIDTH=0.25 HEIGHT=0.25 SIZE=0.125 COLOR=GREEN FONT=Serif>Note\nsecond</MEMO>\n"
        + "</ANNOTATIONS>\n";

    @TempDir
    Path dir;

    /**
     * The XML holds one ANNOTATIONS block, so exactly one list must come back.
     */
    static ShapeList shapes() {
        ShapeList[] lists = new Annotations().createShapeLists(XML);
        assertEquals(1, lists.length);
        return lists[0];
    }

    static void assertShape(BaseShape shape, Class<?> kind, Color border, Color fill, boolean xor, Rectangle bounds) {
        assertInstanceOf(kind, shape);
        assertEquals(border, shape.borderColor);
        assertEquals(fill, shape.fillColor);
        assertEquals(xor, shape.isXorMode());
        assertEquals(bounds, shape.getBounds());
    }

    @Test
    void imageInfoReadsAnnotationsBesideImage() throws Exception {
        // The image and the XML share the base name "scan", which is how ImageInfo pairs them.
        Path image = Files.write(dir.resolve("scan.bmp"),
            TestImages.write("bmp", TestImages.drawing(BufferedImage.TYPE_3BYTE_BGR, 30, 20, 1)));
        // The blank line with CRLF before the markup is not kept, because the stored annotations
        // must still start with the ANNOTATIONS tag.
        Files.writeString(dir.resolve("scan.xml"), "  \r\n" + XML);
        ImageInfo info = new ImageInfo();
        info.imgName = image.toString();
        info.setAsynchronousTools(null, null, false);
        info.createImageProducer();
        assertTrue(info.annotations.startsWith("<ANNOTATIONS>"));
        ShapeList list = info.shapeLists[0];
        // There are 8 shapes because BOUNDS sets the list's area and does not itself become a
        // shape.
        assertEquals(8, list.size());
        assertShape((BaseShape) list.get(0), RectShape.class, Color.red, null, true, new Rectangle(35, 45, 50, 50));
        // The colourless FILLRECT gets a cyan fill and the colourless FILLOVAL below gets (96,
        // 255, 0). The MEMO gets a black border with its COLOR as the fill.
        assertShape((BaseShape) list.get(1), RectShape.class, null, Color.cyan, false, new Rectangle(110, 70, 25, 25));
        assertShape((BaseShape) list.get(2), OvalShape.class, Color.magenta, null, false, new Rectangle(10, 20, 100, 50));
        assertShape((BaseShape) list.get(3), OvalShape.class, null, new Color(96, 255, 0), true,
            new Rectangle(160, 20, 50, 25));
        // The points span 0..1 by 0..0.5, which is 200 by 50 pixels. The bounds report one pixel
        // more in each direction, and the FILLPOLYGON's 50 by 25 span likewise gives 51 by 26.
        assertShape((BaseShape) list.get(4), PolygonItem.class, Color.black, null, false, new Rectangle(10, 20, 201, 51));
        assertShape((BaseShape) list.get(5), PolygonItem.class, null, Color.pink, false, new Rectangle(60, 95, 51, 26));
        assertShape((BaseShape) list.get(6), TextItem.class, null, Color.blue, false, new Rectangle(60, 70, 36, 12));
        assertShape((BaseShape) list.get(7), MemoShape.class, Color.black, Color.green, false,
            new Rectangle(110, 95, 50, 25));
        assertEquals("Note\nsecond", ((MemoShape) list.get(7)).text);
        assertEquals("Serif", ((MemoShape) list.get(7)).font.getName());
        assertEquals(new Rectangle(10, 20, 200, 100), list.getBounds());

        // Markup-free content leaves annotations as an empty string. A missing file leaves both
        // annotations and shapeLists null.
        Files.writeString(dir.resolve("scan.xml"), "no markup");
        info.getAnnotations();
        assertEquals("", info.annotations);
        Files.delete(dir.resolve("scan.xml"));
        info.getAnnotations();
        assertNull(info.annotations);
        assertNull(info.shapeLists);
    }

    @Test
    void shapesDrawInTheirColors() {
        BufferedImage canvas = new BufferedImage(220, 130, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 220, 130);
        shapes().drawAll(g, false);
        // (122, 82) lies inside the FILLRECT (110..135, 70..95). (35, 60) is on the RECT's left
        // edge. (155, 100) is inside the MEMO, and (85, 115) is inside the pink triangle.
        assertEquals(Color.cyan.getRGB(), canvas.getRGB(122, 82));
        assertEquals(new Color(96, 255, 0).getRGB(), canvas.getRGB(180, 25));
        assertEquals(Color.red.getRGB(), canvas.getRGB(35, 60));
        assertEquals(Color.green.getRGB(), canvas.getRGB(155, 100));
        assertEquals(Color.pink.getRGB(), canvas.getRGB(85, 115));
        // In their own mode the XOR shapes flip what is below them.
        shapes().drawAll(g, true);
        assertEquals(Color.white.getRGB(), canvas.getRGB(35, 60));
        // The FILLRECT is not in XOR mode, so drawing it again leaves its cyan unchanged.
        assertEquals(Color.cyan.getRGB(), canvas.getRGB(122, 82));
        // An XOR oval with fill and border, drawn twice, leaves the canvas as it was.
        BaseShape oval = (BaseShape) shapes().get(3);
        oval.setBorderColor(Color.red);
        // The whole canvas is captured before the two draws so the two captures can be compared
        // pixel by pixel.
        int[] before = canvas.getRGB(0, 0, 220, 130, null, 0, 220);
        oval.draw(g);
        oval.draw(g);
        assertArrayEquals(before, canvas.getRGB(0, 0, 220, 130, null, 0, 220));
        g.dispose();
    }

    @Test
    void listTagsMovesAndKeepsBounds() {
        ShapeList list = shapes();
        BufferedImage canvas = new BufferedImage(220, 130, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = canvas.createGraphics();
        list.setTaggedAll(true, g);
        assertEquals(8, list.taggedCount());
        assertEquals(8, list.getTaggedShapes().size());
        list.setTaggedAll(false, g);
        ((BaseShape) list.get(1)).setTagged(true);
        ((BaseShape) list.get(4)).setTagged(true);
        // Removes only the two tagged shapes, the FILLRECT and the POLYLINE, leaving 6 and no
        // tags.
        list.removeTaggedShapes();
        assertEquals(6, list.size());
        assertEquals(0, list.taggedCount());

        list.moveRelAll(25, 25);
        // Shifting by 25 in each direction moves the RECT from (35, 45) to (60, 70).
        assertEquals(new Rectangle(60, 70, 50, 50), ((BaseShape) list.get(0)).getBounds());
        ((BaseShape) list.get(0)).moveDevice(10, 5);
        assertEquals(new Rectangle(70, 75, 50, 50), ((BaseShape) list.get(0)).getBounds());
        list.setBounds(new Rectangle(0, 0, 400, 200));
        assertEquals(new Rectangle(0, 0, 400, 200), list.getBounds());
        // setBounds rescales from the original 200 by 100 area at (10, 20) by a factor of 2. The
        // RECT at (70, 75, 50, 50) becomes x (70 - 10) * 2 = 120, y (75 - 20) * 2 = 110 and size
        // 100 by 100.
        assertEquals(new Rectangle(120, 110, 100, 100), ((BaseShape) list.get(0)).getBounds());
        TextItem empty = new TextItem(10, 20, "", new Font("SansSerif", Font.PLAIN, 12), 12);
        empty.setBounds(30, 40, 60, 12);
        // Empty text ends up with zero width even though setBounds asked for 60, while the height
        // of 12 is kept.
        assertEquals(new Rectangle(30, 40, 0, 12), empty.getBounds());
        g.dispose();
    }

    @Test
    void findsShapeContainingPoint() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "hitTest needs a display");
        ShapeList list = shapes();
        assertSame(list.get(1), list.findContainingShape(new Point(122, 82)));
        assertSame(list.get(0), list.findContainingShape(new Point(35, 60)));
        // inside the rectangle's bounds but off its outline
        assertFalse(((BaseShape) list.get(0)).hitTest(new Point(60, 60)));
        // (215, 125) is outside the 10..210 by 20..120 annotation area, so no shape contains it.
        assertNull(list.findContainingShape(new Point(215, 125)));
    }
}
