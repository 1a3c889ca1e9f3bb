/*
 * Draws a memo as a rectangle (via RectShape) with multi-line text clipped to the rectangle's
 * device bounds. The font's pixel height comes from the size field passed through the shape's
 * transform, so the text scales with the shape list's bounds.
 */
package decoder.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

/**
  MemoShape: Stores information concerning the size, the font, the string
  and the geometry of the MemoShape.
*/
public class MemoShape extends RectShape {
    String text;
    Font font;
    /**
     * Text size in shape coordinates; if the transform scales Y by 400, a size of 0.04 gives a
     * 16-pixel font.
     */
    double size;
    public void draw(Graphics g) {
        super.draw(g);
        Rectangle r = getBounds();
        // Saved so the caller's clip is restored after drawing; a null clip is restored as null.
        Rectangle  theclip = g.getClipRect();
        g.setClip(r.x, r.y, r.width, r.height);
        DoublePoint d = transform.deltaTransform( size , size );
        int fontHeight = (int)d.pointY;
        g.setFont(new Font(font.getName(), font.getStyle(), fontHeight));
        // Empty lines vanish because StringTokenizer skips consecutive delimiters.
        StringTokenizer st = new StringTokenizer(text, "\r\n\f");
        int y = r.y + fontHeight;
        if(xorMode) g.setXORMode(Color.white);
        while(st.hasMoreTokens()) {
            String s = st.nextToken();
            g.drawString(s, r.x, y);
            // Line spacing is 1.25 font heights in integer math: 16 gives 20.
            y += 5*fontHeight/4;
        }
        g.setPaintMode();
        if (theclip == null)
            g.setClip(null);
        else
            g.setClip(theclip.x, theclip.y, theclip.width, theclip.height);
    }
    public MemoShape(double x , double y , double w , double h) {
        this(x , y , w , h , "" , new Font( "SansSerif" ,
                        Font.PLAIN , 16) , 0.04);
    }
    public MemoShape(Coordinate coord) {
        this(coord.firstX, coord.firstY , coord.secondX , coord.secondY);
    }
    public MemoShape(double x , double y , double w , double h,
                String str, Font f, double si ) {
        super(x , y , w ,h);
        borderColor = Color.black;
        fillColor = Color.yellow;
        text = str;
        font = f;
        size = si;
    }
    public void setSize(double si) {
        size = si;
    }
    public void setFont(Font f) {
        font = f;
    }
    public void setBounds(double x , double y , double w , double h) {
        super.setBounds(x , y , w ,h);
    }
    public void setText(String s) {
        text = s;
    }

} // MemoShape
