package decoder.utils;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
  ShapeList:Vector of shape objects, handles groups of shapes
*/
public class ShapeList extends Vector {
    /**
     affine transformation
    */
    AffineMatrix transform = new AffineMatrix();
    /**
      method:
      obtain tagged shapes list, inherit from Vector
    */
    public ShapeList getTaggedShapes() {
        // The new list holds the same shape objects; only membership is copied.
        ShapeList tagged = new ShapeList();
        for( Enumeration shapes = elements(); shapes.hasMoreElements(); ) {
            BaseShape current = (BaseShape)shapes.nextElement();
            if( current.isTagged() )
                tagged.addElement( current );
        }
        return tagged;
    }
    /**
      method:
      return number of tagged shapes
    */
    public int taggedCount() {
        int count = 0;
        for( Enumeration shapes = elements(); shapes.hasMoreElements(); ) {
            BaseShape current = (BaseShape)shapes.nextElement();
            if( current.isTagged() )
                count++;
        }
        return count;
    }
    /**
      method:
     set affine transformation matrix for each shape
     @param a affine transformation matrix
    */
    public void setAffineTransformAll( AffineMatrix a ) {
        // Every shape gets the same instance, so a later change to this matrix reaches all of
        // them.
        for( Enumeration shapes = elements();
            shapes.hasMoreElements(); ) {
            // get each shape
            BaseShape o = (BaseShape)shapes.nextElement();
            // set the transform for each shape
            o.setTransform( a );
        }
    }

    /**
      method:
      Remove all tagged shapes
    */
    public void removeTaggedShapes() {
        // Removing an element while enumerating would disturb the enumeration, so one tagged shape
        // is removed and the scan restarts. Recursion depth equals the number of tagged shapes.
        for(Enumeration shapes = elements();
            shapes.hasMoreElements();) {
            BaseShape current = (BaseShape)shapes.nextElement();
            if( current.isTagged() ) {
                removeElement( current );
                removeTaggedShapes();
                break;
            }
        }
    }
    /**
      method:
      SetTagged == true: tag all shapes
      SetTagged == false: untag all shapes
    */
    public void setTaggedAll(boolean setTagged, Graphics g) {
        for(Enumeration shapes = elements();
            shapes.hasMoreElements();) {
            BaseShape current = (BaseShape)shapes.nextElement();
            // Handles are drawn in XOR, so drawing them once toggles them. Only shapes whose state
            // changes are redrawn.
            if(current.isTagged() != setTagged)
                current.drawHandles( g );
            current.setTagged( setTagged );
        }
    }

    /**
      method:
      drawShapes:draw shapes of a shapelist
      @param g graphics object
      @param b boolean value:false draws every shape without xor mode
      @param drawXOR boolean value:force xor mode when b is true
    */
    void drawShapes(Graphics g, boolean b, boolean drawXOR ) {
        for( Enumeration e = elements(); e.hasMoreElements(); ) {
            BaseShape current = (BaseShape)e.nextElement();
            // The XOR flag is overridden only for this draw and restored afterwards.
            boolean old = current.isXorMode();
            if(!b)
                current.setXorMode( false );
            else if( drawXOR )
                current.setXorMode( true );
            current.draw(g);
            if(current.isTagged())
                current.drawHandles(g);
            current.setXorMode(old);
        }
    }
    /**
      method:
      drawAll: true ==> draw shapes in their own xor mode
               false ==> draw shapes without xor mode
      @param g graphics object
      @param b boolean value:keep the shapes' xor mode or not
    */
    public void drawAll(Graphics g, boolean b) {
        drawShapes(g, b, false);
    }

    /**
      method:
      findContainingShape : return shape containing point at event
     @param evtPoint point at event
    */
    public BaseShape findContainingShape(Point evtPoint) {
        BaseShape currentObj = null;
        // Scans from the last element, which is drawn last, so the topmost hit wins.
        for(int i = elementCount-1; i>=0; i--) {
            currentObj = (BaseShape)elementAt(i);
                if(currentObj.hitTest(evtPoint))
                    return currentObj;
        }
        return null;
    }
    /**
     method:
     moveRelAll : move all shapes by a device offset, converted
     with the inverse transform of the first shape
     @param dx amount of motion in horizontal direction
     @param dy amount of motion in vertical direction
    */
    public void moveRelAll(int dx, int dy) {
        boolean first = true;
        double dxInst = 0.0, dyInst = 0.0;
        for( Enumeration shapes = elements(); shapes.hasMoreElements(); ) {
            BaseShape current = (BaseShape)shapes.nextElement();
            if(first) {
                // The offset is converted once with the first shape's transform and used for all.
                // This holds while all shapes share one transform, as setBounds arranges.
                DoublePoint p = current.transform.invert().deltaTransform(dx, dy);
                dxInst = p.pointX;
                dyInst = p.pointY;
                first = false;
            }
            current.move(dxInst, dyInst);
        }
    }
    /**
     method:
     Set the bounds of the shapelist
     @param r bounds of the shapelist
    */
    public void setBounds( Rectangle r ) {
        // Bounds width and height become the scale, and x and y the translation. The matrix is
        // changed in place, then handed to every shape, including shapes added since the last
        // call.
        transform.setMatrix(r.width, 0.0, 0.0, r.height,
                r.x, r.y);
        setAffineTransformAll( transform );
    }

    /**
      method:
      get the bounds of the shapelist
    */
    public Rectangle getBounds() {
        return new Rectangle((int)transform.m02 , (int)transform.m12 ,
                    (int)transform.m00,(int)transform.m11);
    }

    public void drawAllXORmode   (Graphics g)        {drawShapes(g, true, true);}
} // ShapeList
