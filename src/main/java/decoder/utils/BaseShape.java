package decoder.utils;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;

/**
  BaseShape: Abstract class, is inherited by the other geometric shapes.
*/
public abstract class BaseShape {
    Color borderColor = null;
    Color fillColor = null;
    boolean xorMode = false;
    /**
      Width of the thick border drawn around large-scale rectangles.
    */
    static int handleSize = 2;
    /**
      When tagged is true the shape is selected and drawn with handles.
    */
    boolean tagged = false;
    /**
      Affine transformation for each shape
    */
    AffineMatrix transform = new AffineMatrix();
    /**
      method:
      move the shape by a device offset
      @param x horizontal device offset
      @param y vertical device offset
    */
    public void moveDevice(int x, int y) {
        DoublePoint p = transform.invert().deltaTransform(x, y);
        move(p.pointX, p.pointY);
    }
    abstract public void move(double x, double y);
    public void setXorMode(boolean b) {
        xorMode = b;
    }
    public boolean isXorMode () {
        return xorMode;
    }
    public void setBorderColor(Color col) { borderColor = col; }
    abstract public void draw(Graphics g);
    public void setTransform (AffineMatrix a ) {
        transform = a;
    }

    /**
      method:
      tests whether a point lies on the drawn shape
      @param pt point to test
    */
    public boolean hitTest(Point pt) {
        // The bounds test runs first, and a point outside the bounds is never a hit.
        Rectangle r = getBounds();
        if(!r.contains(pt))
            return false;
        boolean result = false;
        Frame frame = new Frame("");
        // pack gives the frame a peer, so that createImage can return an image.
        frame.pack();
        // The image reaches just past pt so the tested pixel lies inside it. A null image counts
        // as a hit on the bounds test alone.
        Image image = frame.createImage(pt.x+10, pt.y+10);
        if(image == null) {
            frame.dispose();
            return true;
        }
        Graphics g2 = image.getGraphics();
        g2.setColor(Color.black);
        g2.fillRect(0, 0, pt.x+10, pt.y+10);
        // Colours and mode are swapped under the shape's lock, because draw reads these fields,
        // and restored afterwards. Only colours that are set turn white, so a shape with no fill
        // is hit only on its outline.
        synchronized(this) {
            Color oldBorderColor = borderColor;
            Color oldFillColor = fillColor;
            boolean oldXorMode = xorMode;
            if(borderColor != null) {
                borderColor = Color.white;
            }
            if(fillColor != null) {
                fillColor = Color.white;
            }
            xorMode = false;

            draw(g2);
            int[] pix = new int[100];
            PixelGrabber pixelGrabber = new PixelGrabber(image, pt.x,
                pt.y, 1, 1, pix, 0, 10);
            try {
                // An interrupted grab leaves pix[0] at 0, which reads as no hit.
                pixelGrabber.grabPixels();
            } catch(InterruptedException ex) {}
            // Alpha is masked off, so any non-black pixel means the shape covers pt.
            result = ((pix[0]&0xFFFFFF) != 0);

            xorMode = oldXorMode;
            borderColor = oldBorderColor;
            fillColor = oldFillColor;
        }
        g2.dispose();
        frame.dispose();
        return result;
    }
    /**
      method:
     Draw the eight xor handles around the bounds of the shape.

     @param g Graphics instance
    */
    public void drawHandles(Graphics g) {
        Rectangle r = getBounds();
        int x = r.x , y = r.y , w = r.width , h = r.height;
        g.setColor(Color.black);
        // In XOR mode a second call erases the handles.
        g.setXORMode(Color.white);
        g.drawRect(x, y, w, h);
        int[] hx = { x, x+w/2, x+w, x+w, x+w, x+w/2, x, x };
        int[] hy = { y, y, y, y+h/2, y+h, y+h, y+h, y+h/2 };
        // Five-pixel squares are centred on the corners and the edge midpoints.
        for(int i = 0; i < 8; i++)
            g.fillRect(hx[i]-2, hy[i]-2, 5, 5);
        g.setPaintMode();
    }
    /**
      if true then setTagged
     @param b boolean value
    */
    public void setTagged(boolean b) {
        // Changes the state without drawing. setTaggedRedraw is the choice when handles are on
        // screen.
        tagged = b;
    }
    /**
      Set the tagged state, toggling the handles when it changes
     @param b boolean value
     @param g Grahpics instance
    */
    public void setTaggedRedraw (boolean b , Graphics g) {
        // Handles toggle in XOR, so they are drawn only when the state changes.
        if(tagged != b)
            drawHandles(g);
        tagged = b;
    }
    /**
      return tagged , boolean value
    */
    public boolean isTagged() {
        return tagged;
    }
    /**
      setFillColor
     @param col color to be set
    */
    public void setFillColor(Color col) {
        fillColor = col;
    }
    /**
      return true if X or Y scaling exceed
      512:384 (large scale objects)
    */
    public boolean isLargeScale() {
        // This is the scale of one unit step. Bounds 640 wide exceed 512, so the shape counts as
        // large.
        DoublePoint p = transform.deltaTransform( 1.0 , 1.0 );
        return p.pointX > 512.0 || p.pointY > 384.0;
    }
    /**
      method:
    * Sets the bounds from device coordinates,
    * normalizing a negative width or height
    *
    * @param x Shape X position
    * @param y Shape Y position
    * @param w Shape width
    * @param h Shape height
    */
    public void setDeviceBounds(int x , int y , int w , int h) {
        AffineMatrix inv = transform.invert();
        // A drag up or to the left gives a negative size: x=100, w=-30 becomes x=70, w=30.
        if(w < 0) {
            x += w;
            w = -w;
        }
        if(h < 0) {
            y += h;
            h = -h;
        }
        DoublePoint p1 = inv.transformCoords(x, y);
        DoublePoint p2 = inv.deltaTransform(w, h);
        setBounds(p1.pointX, p1.pointY, p2.pointX, p2.pointY);
    }
    /**
      setBounds
     @param x Shape X position
     @param y Shape Y position
     @param w Shape width
     @param h Shape height
    */
    abstract public void setBounds(double x, double y, double w, double h);
    /**
      getBounds
    */
    abstract public Rectangle getBounds();

} // BaseShape
