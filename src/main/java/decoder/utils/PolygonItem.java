/*
 * Draws a filled or outlined polygon whose points are kept in user space and mapped through the
 * inherited transform each time it is drawn or measured. buildPolygon does that mapping into a
 * fresh int Polygon, which both draw and getBounds consume. move shifts the stored points
 * directly.
 */
package decoder.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

public class PolygonItem extends BaseShape {
	/**
	 * These references are stored as given, so move changes the caller's arrays too.
	 */
	double xs[], ys[];

	int pointCount;

	public void move(double deltaX, double deltaY) {
		for (int i = 0; i < pointCount; i++) {
			xs[i] = xs[i] + deltaX;
			ys[i] = ys[i] + deltaY;
		}
	}

	/**
	 * XOR mode, if set, applies to both fill and border and is cleared by setPaintMode at the end.
	 */
	public void draw(Graphics g) {

		Polygon poly = buildPolygon();
		if (xorMode)
			g.setXORMode(Color.white);
		if (fillColor != null) {
			g.setColor(fillColor);
			g.fillPolygon(poly);
		}
		if (borderColor != null) {
			g.setColor(borderColor);
			g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
			// Thickens the border by redrawing the outline shifted right, down-right, left and up
			// by one pixel; the arrays belong to a fresh Polygon, so shifting them in place is
			// harmless.
			if (isLargeScale()) {
				int i;

				for (i = 0; i < poly.npoints; i++)
					poly.xpoints[i]++;
				g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
				for (i = 0; i < poly.npoints; i++)
					poly.ypoints[i]++;
				g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
				for (i = 0; i < poly.npoints; i++) {
					poly.xpoints[i] -= 2;
					poly.ypoints[i]--;
				}
				g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
				for (i = 0; i < poly.npoints; i++) {
					poly.xpoints[i]++;
					poly.ypoints[i]--;
				}
				g.drawPolyline(poly.xpoints, poly.ypoints, poly.npoints);
			}
		}

		g.setPaintMode();

	}

	public PolygonItem(double[] x, double[] y, int pointCount) {
		this.xs = x;
		this.ys = y;
		this.pointCount = pointCount;
	}

	public PolygonItem(PolyPoints points) {
		this.xs = points.getXs();
		this.ys = points.getYs();
		this.pointCount = points.size();
	}

	Polygon buildPolygon() {
		int x[] = new int[this.pointCount];
		int y[] = new int[this.pointCount];
		transform.transformToInts(xs, ys, x, y, pointCount);
		return new Polygon(x, y, pointCount);
	}

	public void setBounds(double x, double y, double width, double height) {
	}

	/**
	 * Needs at least one point, since index 0 seeds the extremes; width and height count both end
	 * pixels, so x from 3 to 7 gives width 5.
	 */
	public Rectangle getBounds() {
		Polygon poly = buildPolygon();
		int px0 = poly.xpoints[0];
		int py0 = poly.ypoints[0];
		int px1 = px0, py1 = py0;
		for (int i = 1; i < poly.npoints; i++) {
			if (poly.xpoints[i] < px0)
				px0 = poly.xpoints[i];
			if (poly.ypoints[i] < py0)
				py0 = poly.ypoints[i];
			if (poly.xpoints[i] > px1)
				px1 = poly.xpoints[i];
			if (poly.ypoints[i] > py1)
				py1 = poly.ypoints[i];
		}
		return new Rectangle(px0, py0, px1 - px0 + 1, py1 - py0 + 1);
	}

}
