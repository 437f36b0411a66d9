package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An adornment made of shapes standing on one side of its glyph's line, such
 * as the triangles of a cold front. The shapes are kept in display
 * coordinates until the glyph's display positions change.
 */
public abstract class EdgeAdornment extends Adornment
{
	/**
	 * True when the shapes stand on the right of the line, looking from its
	 * first point toward its last.
	 */
	protected boolean rightSide = true;

	/**
	 * The length of line each shape stands on, in pixels.
	 */
	protected double intervalWithin = 10;

	/**
	 * The shapes as painted (filled), the shapes as built from the line, and the
	 * shape within which the mouse touches them; shape is null until they are
	 * built.
	 */
	protected transient Shape shape = null;
	protected transient Shape rawShape = null;
	protected transient Shape boundingShape = null;

	/**
	 * Create an adornment on the right of its glyph, in the glyph's color.
	 */
	public EdgeAdornment (MultiPointGlyph glyph)
	{
		super (glyph);
	}

	/**
	 * Create an adornment along the edge of a glyph.
	 * @param glyph The glyph the adornment belongs to.
	 * @param color The color of the adornment.
	 * @param rightSide True for shapes on the right of the line.
	 * @param intervalWithin The length of line each shape stands on.
	 */
	public EdgeAdornment (MultiPointGlyph glyph, Color color, boolean rightSide, double intervalWithin)
	{
		super (glyph, color);
		this.rightSide = rightSide;
		this.intervalWithin = intervalWithin;
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && rightSide == ((EdgeAdornment) obj).rightSide &&
			intervalWithin == ((EdgeAdornment) obj).intervalWithin);
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + Double.valueOf (intervalWithin).hashCode () + (rightSide ? 1 : 0)) %
			Integer.MAX_VALUE));
	}

	protected Object clone ()
	{
		EdgeAdornment adornment = (EdgeAdornment) super.clone ();

		if (adornment != null)
		{
			adornment.shape = null;
			adornment.rawShape = null;
			adornment.boundingShape = null;
		}

		return (adornment);
	}

	/**
	 * Paint the shapes; with a base color, paint the outline used to select
	 * them in that color instead.
	 */
	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, Glyph.EditVisualCues visualCues,
		Color baseColor)
	{
		if (shape == null)
		{
			createShape (g, coords);
		}

		if (baseColor != null)
		{
			g.setColor (baseColor);
			((Graphics2D) g).fill (getSelectionOutline (g, coords));
		}
		else if (color != null)
		{
			g.setColor (props.transform (color));
			((Graphics2D) g).fill (shape);
		}
	}

	public Shape getBoundingShape (Graphics g, CoordConverter coords)
	{
		if (shape == null)
		{
			createShape (g, coords);
		}

		return (boundingShape);
	}

	public void translateBy (int xAmt, int yAmt)
	{
		AffineTransform move = AffineTransform.getTranslateInstance (xAmt, yAmt);

		shape = move.createTransformedShape (shape);
		rawShape = move.createTransformedShape (rawShape);
		boundingShape = move.createTransformedShape (boundingShape);
	}

	public void flushDisplayCoordinates ()
	{
		shape = null;
		rawShape = null;
		boundingShape = null;
	}

	public void toDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		if (shape == null)
		{
			createShape (g, coords);
		}

		addDecorationsToDGM (dgm, coords, asGeographicCoords);
	}

	public void toExtendedDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		if (shape == null)
		{
			createShape (g, coords);
		}

		dgm.setColorEx (color);
		addDecorationsToExtendedDGM (dgm, coords, asGeographicCoords);
	}

	/**
	 * Build the shapes from the glyph's display positions.
	 */
	protected abstract void createShape (Graphics g, CoordConverter coords);

	/**
	 * Build the shape within which the mouse touches the shapes: a band a few
	 * pixels wide around the lines they are built of.
	 */
	protected void createBoundingShape ()
	{
		boundingShape = new BasicStroke ((float) (Math.max (glyph.getThickness (), 1) + 6), BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND).createStrokedShape (rawShape);
	}

	/**
	 * Turn shapes that are lines rather than filled areas into the areas their
	 * lines cover, drawn as wide as the glyph's line, so that they are painted by
	 * filling them.
	 * @param cap The end cap of the lines (a BasicStroke CAP_ value).
	 * @param join The joins of the lines (a BasicStroke JOIN_ value).
	 */
	protected void styleShape (int cap, int join)
	{
		shape = new BasicStroke ((float) Math.max (glyph.getThickness (), 1), cap, join).createStrokedShape (shape);
	}

	/**
	 * Add the decorations to a DGM.
	 */
	protected abstract void addDecorationsToDGM (DGMArray items, CoordConverter coords, boolean asRegion);

	/**
	 * Add the decorations to an extended DGM.
	 */
	protected abstract void addDecorationsToExtendedDGM (DGMArray items, CoordConverter coords, boolean asRegion);

	/**
	 * Get the display point standing a distance from the middle of a line
	 * between two points, on the side of the adornment.
	 */
	protected Point getPointBeside (Point from, Point to, double distance)
	{
		double length = from.distance (to);
		double ux = (length == 0 ? 0 : (to.x - from.x) / length);
		double uy = (length == 0 ? 0 : (to.y - from.y) / length);
		double side = (rightSide ? 1 : -1);

		// The display's y axis points down, so (-uy, ux) is on the right.

		return (new Point ((int) Math.round ((from.x + to.x) / 2.0 - side * uy * distance),
			(int) Math.round ((from.y + to.y) / 2.0 + side * ux * distance)));
	}

	/**
	 * A decoration drawn through a series of display points: a polygon, filled
	 * or not, or a line.
	 */
	protected class Outline implements RootedEdgeAdornment.Decoration
	{
		/**
		 * The points of the decoration, the point it projects from the line, and
		 * whether it is a polygon and whether that is filled.
		 */
		protected Point[] outline;
		protected Point apex;
		protected boolean polygon;
		protected boolean filled;
		protected transient GeneralPath path = null;

		public Outline (Point[] outline, Point apex, boolean polygon, boolean filled)
		{
			this.outline = outline;
			this.apex = apex;
			this.polygon = polygon;
			this.filled = filled;
		}

		public Shape getShape (CoordConverter coords)
		{
			if (path == null)
			{
				path = new GeneralPath ();
				path.moveTo (outline[0].x, outline[0].y);

				for (int i = 1; i < outline.length; i++)
				{
					path.lineTo (outline[i].x, outline[i].y);
				}

				if (polygon)
				{
					path.closePath ();
				}
			}

			return (path);
		}

		public Point getApex (CoordConverter coords)
		{
			return (apex);
		}

		public void toDGM (DGMArray items, CoordConverter coords, boolean asRegion)
		{
			glyph.addPointsToDGM (items, getLocations (coords, polygon), coords, asRegion, false);
		}

		public void toExtendedDGM (DGMArray items, CoordConverter coords, boolean asRegion)
		{
			if (polygon && filled)
			{
				items.setFillColorEx (color);
				glyph.addPointsToDGM (items, getLocations (coords, false), coords, asRegion, true);
			}
			else
			{
				glyph.addPointsToDGM (items, getLocations (coords, polygon), coords, asRegion, false);
			}
		}

		public void translateBy (int xAmt, int yAmt)
		{
			for (Point p: outline)
			{
				p.translate (xAmt, yAmt);
			}

			apex.translate (xAmt, yAmt);
			path = null;
		}

		public Element toKMZ (Document doc, Graphics g, CoordConverter coords)
		{
			if (!polygon)
			{
				return (glyph.createKMLLineString (doc, getLocations (coords, false)));
			}

			Element polygonElement = doc.createElement ("Polygon");
			Element outer = doc.createElement ("outerBoundaryIs");

			polygonElement.appendChild (glyph.createElement (doc, "tessellate", "1"));
			outer.appendChild (glyph.createKMLLinearRing (doc, getLocations (coords, false)));
			polygonElement.appendChild (outer);

			return (polygonElement);
		}

		/**
		 * Get the geographic locations of the points, the first repeated at the
		 * end if asked.
		 */
		private ArrayList<Coordinate> getLocations (CoordConverter coords, boolean close)
		{
			ArrayList<Coordinate> locations = new ArrayList<Coordinate> ();

			for (Point p: outline)
			{
				Coordinate c = coords.convert (p);

				if (c != null)
				{
					locations.add (c);
				}
			}

			if (close && !locations.isEmpty ())
			{
				locations.add (locations.get (0));
			}

			return (locations);
		}
	}
}
