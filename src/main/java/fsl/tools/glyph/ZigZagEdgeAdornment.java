package fsl.tools.glyph;

import java.awt.Color;
import java.awt.Point;

/**
 * A zig-zag joined along a line: each part of the line is spanned by two
 * strokes meeting at a point on one side of it (the ridge line).
 */
public class ZigZagEdgeAdornment extends RootedEdgeAdornment
{
	/**
	 * Create a zig-zag along a glyph's line.
	 * @param glyph The glyph.
	 * @param color The color of the zig-zag.
	 * @param rightSide True for points on the right of the line.
	 * @param intervalWithin The length of line each zig spans.
	 */
	public ZigZagEdgeAdornment (MultiPointGlyph glyph, Color color, boolean rightSide, double intervalWithin)
	{
		super (glyph, color, rightSide, true, 0.0, intervalWithin, 0.0);
	}

	protected boolean decorationsArePolygons ()
	{
		return (false);
	}

	protected boolean decorationsAreSolid ()
	{
		return (false);
	}

	/**
	 * The zig runs from the first of the points given to a point beside their
	 * middle, at half their distance, and on to the last.
	 */
	protected Decoration getDecorationFor (Point[] points)
	{
		Point first = points[0];
		Point last = points[points.length - 1];
		Point apex = getPointBeside (first, last, first.distance (last) / 2);

		return (new Outline (new Point[] {new Point (first), new Point (apex), new Point (last)}, apex, false, false));
	}
}
