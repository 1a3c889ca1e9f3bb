/*
 * Holds a 2D affine transform as six coefficients, starting as identity, and maps points with x' =
 * m00*x + m01*y + m02 and y' = m10*x + m11*y + m12. Points can be mapped singly, in parallel
 * coordinate arrays, or into truncated int arrays for drawing. deltaTransform drops the
 * translation terms so it maps distances rather than positions, and invert builds the reverse
 * mapping.
 */
package decoder.utils;

public class AffineMatrix {

	double m00 = 1.0, m01 = 0, m02 = 0, m10 = 0, m11 = 1.0, m12 = 0;

	/**
	 * Arguments come in column order (m00, m10, m01, m11, m02, m12), not in field order.
	 */
	public void setMatrix(double m00, double m10, double m01, double m11,
			double m02, double m12) {
		this.m00 = m00;
		this.m01 = m01;
		this.m02 = m02;
		this.m10 = m10;
		this.m11 = m11;
		this.m12 = m12;
	}

	public DoublePoint deltaTransform(double dx, double dy) {
		return new DoublePoint(m00 * dx + m01 * dy, m10 * dx + m11 * dy);
	}

	public AffineMatrix() {

	}

	public AffineMatrix(double m00, double m10, double m01, double m11,
			double m02, double m12) {
		setMatrix(m00, m10, m01, m11, m02, m12);
	}

	/**
	 * Scale 2 with translation (4,6) gives det 4 and an inverse of scale 0.5 with translation
	 * (-2,-3).
	 */
	public AffineMatrix invert() throws ArithmeticException {
		double det =  m00 * m11 - m01 * m10;
		// Any determinant whose magnitude is at most the smallest positive double is treated as
		// singular.
		if (Math.abs(det) <= Double.MIN_VALUE)
			throw new ArithmeticException("Determinant is " + det);
		return new AffineMatrix(
			  m11 / det
			, -m10 / det
			, -m01 / det
			, m00 / det
			, (m01 * m12 - m11 * m02) / det
			, (m10 * m02 - m00 * m12) / det
		);
	}

	public DoublePoint transformPoint(DoublePoint srcPt, DoublePoint dstPt) {
		dstPt.pointX = m00 * srcPt.pointX + m01 * srcPt.pointY + m02;
		dstPt.pointY = m10 * srcPt.pointX + m11 * srcPt.pointY + m12;
		return dstPt;
	}

	public void transformPoints(double[] sx, double[] sy, double[] ex,
			double[] ey, int pointCount) {
		for (int i = 0; i < pointCount; i++) {
			ex[i] = m00 * sx[i] + m01 * sy[i] + m02;
			ey[i] = m10 * sx[i] + m11 * sy[i] + m12;
		}
	}

	public void transformToInts(double[] sx, double[] sy, int[] ex, int[] ey,
			int pointCount) {
		for (int i = 0; i < pointCount; i++) {
			// The int cast truncates toward zero, so -0.7 becomes 0, not -1.
			ex[i] = (int) (m00 * sx[i] + m01 * sy[i] + m02);
			ey[i] = (int) (m10 * sx[i] + m11 * sy[i] + m12);
		}
	}

	public DoublePoint transformCoords(double px, double py) {
		return new DoublePoint(m00 * px + m01 * py + m02,
				m10 * px + m11 * py + m12);
	}

}
