package decoder.utils;

/**
  PolyPoints: Stores arrays containing the x and the y components
  of the points of the PolygonItem.
*/
public class PolyPoints {
    public void add(double x , double y) {
        // When full, the arrays grow by half: 8, 12, 18. Only the first count entries are copied.
        if( xs.length <= count ) {
            double[] xs_tmp = new double[xs.length
                            + xs.length/2];
            double[] ys_tmp = new double[ys.length
                            + ys.length/2];
            System.arraycopy( xs , 0 , xs_tmp , 0 , count );
            System.arraycopy( ys , 0 , ys_tmp , 0 , count );
            xs = xs_tmp;
            ys = ys_tmp;
        }
        xs[count] = x;
        ys[count++] = y;

    }

    public PolyPoints() {
    }
    double[] xs = new double[8];
    double[] ys = new double[8];
    int count = 0;

    public PolyPoints(double[] x,double[] y,int p)
    {
        // The arrays are kept as given, and getXs and getYs return them whole, so only the first
        // size() entries are points.
        xs = x;
        ys = y;
        count = p;
    }
    /**
      getXs
    */
    public double[] getXs()
    { return xs; }
    /**
      getYs
    */
    public double[] getYs()
    { return ys; }
    /**
      return size of PolyPoints
    */
    public int size()
    { return count; }

} // PolyPoints
