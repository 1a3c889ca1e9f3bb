package decoder.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
  OvalShape:Stores information concerning
  the geometry of the OvalShape.
*/
public class OvalShape extends RectShape {
    /**
      This function draws the OvalShape,
      XOR mode,border color and fill color.
      @param g Graphics
     */
    public void draw(Graphics g) {
        Rectangle r = getBounds();
        if( xorMode )
            g.setXORMode(Color.white);
        if(fillColor != null) {
            g.setColor(fillColor);
            g.fillOval(r.x, r.y, r.width, r.height);
        }
        if(borderColor != null) {
            g.setColor(borderColor);
            g.drawOval(r.x, r.y, r.width, r.height);
            // Three extra ovals shifted by one pixel thicken the outline at large scale.
            if(isLargeScale()) {
                g.drawOval(r.x, r.y+1, r.width, r.height-1);
                g.drawOval(r.x+1, r.y, r.width-1, r.height);
                g.drawOval(r.x+1, r.y+1, r.width-1, r.height-1);

        }
        }
        g.setPaintMode();
    }
    public OvalShape(double x, double y, double w, double h)
    { super(x, y , w ,h); }
    public OvalShape(Coordinate coord)
    { super(coord); }
}// OvalShape
