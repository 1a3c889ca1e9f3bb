package decoder.utils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.StringTokenizer;

public class TextItem extends BaseShape {
	double posX, posY;
	String text;
	Font font;
	double fontSize;

	public void move(double deltaX, double deltaY) {
		posX += deltaX;
		posY += deltaY;
	}

	public void draw(Graphics g) {
		// Calculate bounds on graphics device
		Rectangle b = getBounds();
		// The font height is set to the bounds height in device pixels, so the text scales with
		// the transform.
		g.setFont(new Font(font.getName(), font.getStyle(), b.height));

		// Possible to wrap lines using '\n'
		StringTokenizer tok = new StringTokenizer(text, "\r\n\f");
		// Baseline of the first line sits at the bottom of the bounds
		int currPosY = b.y + b.height;

		if (xorMode)
			g.setXORMode(Color.white);
		while (tok.hasMoreTokens()) {
			String s = tok.nextToken();
			// The fill color takes precedence, and the border color is used only when there is no
			// fill.
			if (fillColor != null)
				g.setColor(fillColor);
			else
				g.setColor(borderColor);
			g.drawString(s, b.x, currPosY);
			// Each following line moves down 5/4 of the line height in integer math; for example,
			// a height of 16 gives 20 pixels.
			currPosY += b.height * 5 / 4;
		}
		// Restores paint mode so later drawing on this Graphics is not XORed.
		g.setPaintMode();
	}

	public TextItem(double x, double y, String text, Font font, double fontSize) {
		posX = x;
		posY = y;
		fillColor = Color.black;
		this.text = text;
		this.font = font;
		this.fontSize = fontSize;
	}

	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public void setBounds(double x, double y, double width, double height) {
		posX = x;
		posY = y;
		// Rescales the font so the estimated width (fontSize * length * 3/5) matches width; for
		// example, 10 with 5 chars gives 30, so width 60 doubles it to 20. Height is ignored, and
		// an empty text keeps its size.
		if (text.length() > 0)
			fontSize *= width / (fontSize * text.length() * 3 / 5);
	}

	public Rectangle getBounds() {
		DoublePoint position = transform.transformCoords(posX, posY);
		// Only the vertical component of the linear part sets the pixel height. Translation does
		// not apply to a size.
		double deviceSize = transform.deltaTransform(fontSize, fontSize).pointY;
		// This assumes all letters are between 0 and 1 high, and
		// that letters are averagely 3/5 of the fontSize wide.
		return new Rectangle((int) position.pointX,
				(int) position.pointY, (int) deviceSize * text.length() * 3 / 5,
				(int) deviceSize);
	}

	public void setText(String text) {
		this.text = text;
	}
}
