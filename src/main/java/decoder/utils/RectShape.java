package decoder.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
  RectShape: Stores information of a RectShape concerning the geometry.
*/
public class RectShape extends BaseShape {
    /**
      Position and size in shape coordinates
     */
    double originX , originY;
    /**
     * These values are in shape units. getBounds maps them to device pixels through transform.
     */
    double extentW , extentH;
    /**
      Moves the shape by dx , dy.
     */
    public void move(double dx, double dy)
    { originX += dx; originY += dy;}
    /**
      Draws the shape
      @param g Graphics.
     */
    public void draw(Graphics g) {
        Rectangle r = getBounds();
        if( xorMode )
            g.setXORMode( Color.white );
        if(fillColor != null) {
            g.setColor(fillColor);
            g.fillRect(r.x, r.y, r.width, r.height);
        }
        if(borderColor != null) {
            g.setColor(borderColor);
            if(isLargeScale()) {
                // The ten points trace the outer rectangle and then an inner one inset by
                // handleSize. The even-odd rule of fillPolygon leaves the inside empty, giving a
                // frame handleSize thick. For r=(0,0,100,50) the hole spans x 2..98 and y 2..48.
                int[] u = {
                        r.x ,
                        r.x+r.width,
                        r.x+r.width,
                        r.x ,
                        r.x ,
                        r.x+handleSize,
                        r.x+handleSize,
                        r.x+r.width-handleSize,
                        r.x+r.width-handleSize,
                        r.x+handleSize
                        } ;
                int[] v = {
                        r.y ,
                        r.y ,
                        r.y+r.height ,
                        r.y+r.height ,
                        r.y ,
                        r.y + handleSize,
                        r.y + r.height - handleSize,
                        r.y + r.height - handleSize,
                        r.y + handleSize,
                        r.y + handleSize
                        } ;
                g.fillPolygon(u,v,10);
            } else
                g.drawRect(r.x, r.y, r.width, r.height);
        } g.setPaintMode();
    }
    /**
      constructor
     @param x x coordinate
     @param y y coordinate
     @param w width
     @param h height
     */
    public RectShape(double x , double y , double w , double h) {
        originX = x;
        originY = y;
        extentW = w;
        extentH = h;

    }
    /**
      constructor
      @param coord Coordinate Object
     */
    public RectShape(Coordinate coord) {
        originX = coord.firstX;
        originY = coord.firstY;
        extentW = coord.secondX;
        extentH = coord.secondY;
    }
    /**
      setBounds
      @param x x coordinate
      @param y y coordinate
      @param w width
      @param h height
     */
    public void setBounds(double x , double y , double w , double h ) {
                originX = x;
                originY = y;
                extentW = w;
                extentH = h;
    }
    /**
      getBounds
     */
    public Rectangle getBounds() {
        DoublePoint devicePos = transform.transformCoords( originX , originY );
        // The origin goes through the full transform and the extent only through its scale part.
        // With bounds (10,20,640,480), origin (0.5,0.25) and extent (0.1,0.1) map to
        // (330,140,64,48). Fractions are truncated.
        DoublePoint deviceSize = transform.deltaTransform( extentW , extentH );
        return new Rectangle( (int)devicePos.pointX , (int)devicePos.pointY ,
                (int)deviceSize.pointX , (int)deviceSize.pointY );
    }

} // RectShape
