package fsl.tools.glyph;

import java.awt.Color;
import java.awt.Point;

/**
 * Half circles standing on one side of a line, each spanning a part of it
 * (the scallops of a scalloped path).
 */
public class ArcEdgeAdornment extends RootedEdgeAdornment
{
	/**
	 * The number of straight pieces a half circle is drawn with.
	 */
	private static final int STEPS = 12;

	/**
	 * True for filled half circles.
	 */
	protected boolean filled;

	/**
	 * Create half circles along a glyph's line.
	 * @param glyph The glyph.
	 * @param color The color of the arcs.
	 * @param rightSide True for arcs on the right of the line.
	 * @param connected True to join the arcs into one line.
	 * @param intervalBetween The length of line between arcs.
	 * @param intervalWithin The length of line an arc spans.
	 * @param offsetForFirst The length of line skipped before the first one.
	 * @param filled True for filled half circles.
	 */
	public ArcEdgeAdornment (MultiPointGlyph glyph, Color color, boolean rightSide, boolean connected,
		double intervalBetween, double intervalWithin, double offsetForFirst, boolean filled)
	{
		super (glyph, color, rightSide, connected, intervalBetween, intervalWithin, offsetForFirst);
		this.filled = filled;
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && filled == ((ArcEdgeAdornment) obj).filled);
	}

	protected boolean decorationsArePolygons ()
	{
		return (filled);
	}

	protected boolean decorationsAreSolid ()
	{
		return (filled);
	}

	/**
	 * The half circle spans the first and last of the points given; its apex is
	 * its middle.
	 */
	protected Decoration getDecorationFor (Point[] points)
	{
		Point first = points[0];
		Point last = points[points.length - 1];
		double radius = first.distance (last) / 2;
		Point apex = getPointBeside (first, last, radius);
		double cx = (first.x + last.x) / 2.0;
		double cy = (first.y + last.y) / 2.0;
		Point[] outline = new Point[STEPS + 1];

		for (int i = 0; i <= STEPS; i++)
		{
			double t = Math.PI * i / STEPS;

			// From the first point (t = 0) through the apex (t = pi/2) to the last.

			outline[i] = new Point ((int) Math.round (cx + (first.x - cx) * Math.cos (t) + (apex.x - cx) * Math.sin (t)),
				(int) Math.round (cy + (first.y - cy) * Math.cos (t) + (apex.y - cy) * Math.sin (t)));
		}

		return (new Outline (outline, apex, filled, filled));
	}
}
