package fsl.tools.glyph;

import java.awt.Color;
import java.awt.Point;

/**
 * Triangles standing on one side of a line, their bases along it, filled or
 * hollow (as on a cold front on the ground or aloft).
 */
public class TriangleEdgeAdornment extends RootedEdgeAdornment
{
	/**
	 * True for filled triangles.
	 */
	protected boolean filled;

	/**
	 * Create triangles along a glyph's line.
	 * @param glyph The glyph.
	 * @param color The color of the triangles.
	 * @param rightSide True for triangles on the right of the line.
	 * @param connected True to join the triangles into one line.
	 * @param intervalBetween The length of line between triangles.
	 * @param intervalWithin The length of line a triangle's base covers.
	 * @param offsetForFirst The length of line skipped before the first one.
	 * @param filled True for filled triangles.
	 */
	public TriangleEdgeAdornment (MultiPointGlyph glyph, Color color, boolean rightSide, boolean connected,
		double intervalBetween, double intervalWithin, double offsetForFirst, boolean filled)
	{
		super (glyph, color, rightSide, connected, intervalBetween, intervalWithin, offsetForFirst);
		this.filled = filled;
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && filled == ((TriangleEdgeAdornment) obj).filled);
	}

	protected boolean decorationsArePolygons ()
	{
		return (true);
	}

	protected boolean decorationsAreSolid ()
	{
		return (filled);
	}

	/**
	 * The triangle's base follows the line through the points given; its apex
	 * stands beside the middle of the base, at 0.6 of the base's length.
	 */
	protected Decoration getDecorationFor (Point[] points)
	{
		Point first = points[0];
		Point last = points[points.length - 1];
		Point apex = getPointBeside (first, last, 0.6 * first.distance (last));
		Point[] outline = new Point[points.length + 1];

		for (int i = 0; i < points.length; i++)
		{
			outline[i] = new Point (points[i]);
		}

		outline[points.length] = new Point (apex);

		return (new Outline (outline, apex, true, filled));
	}
}
