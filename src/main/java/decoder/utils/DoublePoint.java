package decoder.utils;

/**
  DoublePoint: Special Point object, X and Y are double
*/
public class DoublePoint {
    /**
      X coordinate
    */
    public double pointX;
    /**
      Y coordinate
    */
    public double pointY;
    /**
      constructor
     */
    public DoublePoint() {
        super();
    }
    /**
      constructor
     @param x X coordinate
     @param y Y coordinate
    */
    public DoublePoint(double x, double y) {
        super();
        set(x,y);
    }

    /**
     method:
     set instance attributes
     @param x X coordinate
     @param y Y coordinate
    */
    public void set(double x, double y) {
        // Fields are public and set without checks, and callers read pointX and pointY directly.
        pointX = x;
        pointY = y;
    }

} // DoublePoint
