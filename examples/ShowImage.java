import decoder.image.EMemImageSource;
import decoder.image.ImageInfo;

import java.awt.AWTException;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Shows the image file named on the command line, after printing what was read of it:
 * java -cp target/classes examples/ShowImage.java FILE
 */
public class ShowImage {
    public static void main(String[] args) {
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Image[] image = new Image[1];
        ImageInfo imageInfo = new ImageInfo();
        imageInfo.imgName = args[0];
        imageInfo.setAsynchronousTools(toolkit, (producer, errorMsg, info) -> {
            if (errorMsg == null) {
                image[0] = toolkit.createImage(producer);
                // TIFF and BMP are read into memory, which knows their size; other formats give the name
                System.out.println(producer instanceof EMemImageSource ? producer : info.imgName);
            }
        }, false);
        try {
            imageInfo.createImageProducer();
        } catch (AWTException e) {
            System.out.println(e.getMessage());
            System.exit(1);
        }

        Frame frame = new Frame(args[0]) {
            public void paint(Graphics g) {
                g.drawImage(image[0], getInsets().left, getInsets().top, this);
            }
        };
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        frame.setSize(640, 480);
        frame.setVisible(true);
    }
}
