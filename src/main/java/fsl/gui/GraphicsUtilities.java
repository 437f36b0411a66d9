package fsl.gui;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Static utilities for drawing.
 */
public class GraphicsUtilities
{
	/**
	 * Returns the bounds of a text drawn in a font.
	 *
	 * @param g the graphics the text is drawn on
	 * @param font the font of the text
	 * @param text the text
	 * @param baseline the start of the baseline of the text; if null, the
	 *                 bounds are given at the origin
	 * @return the rectangle covering the text from its ascent to its descent
	 */
	public static Rectangle getBoundingRect(Graphics g, Font font, String text, Point baseline)
	{
		FontMetrics metrics = g.getFontMetrics(font);
		int width = metrics.stringWidth(text);
		int height = metrics.getAscent() + metrics.getDescent();
		if (baseline == null)
			return new Rectangle(0, 0, width, height);
		return new Rectangle(baseline.x, baseline.y - metrics.getAscent(), width, height);
	}
}
