/*
 * Bundles two x/y pairs as public fields, set through a four-value constructor or separately with
 * setFirst and setSecond.
 */
package decoder.utils;

/**
 *
 * Coordinate is used to hold two 2D coordinates
 */
public class Coordinate {

	public double firstX;
	public double firstY;
	public double secondX;
	public double secondY;

	public Coordinate() {
	}

	/**
	 * Fills the first pair, then the second.
	 */
	public Coordinate(double firstX, double firstY, double secondX,
			double secondY) {
		setFirst(firstX, firstY);
		setSecond(secondX, secondY);
	}

	public void setSecond(double secondX, double secondY) {
		this.secondX = secondX;
		this.secondY = secondY;
	}

	public void setFirst(double firstX, double firstY) {
		this.firstX = firstX;
		this.firstY = firstY;
	}
}
