package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An arrow head at the end of a line, pointing the way the line runs at its
 * end.
 */
public class ArrowAdornment extends RenderedAdornment
{
	/**
	 * True for a filled head; otherwise the head is two strokes.
	 */
	protected boolean filled;

	/**
	 * The angle between the two sides of the head, in radians.
	 */
	protected double headAngle;

	/**
	 * The length of the sides of the head, in pixels.
	 */
	protected double headLength;

	/**
	 * Create an arrow head at the end of a glyph's line.
	 * @param glyph The glyph.
	 * @param color The color of the head.
	 * @param filled True for a filled head.
	 * @param headAngle The angle between the sides of the head, in radians.
	 * @param headLength The length of the sides of the head, in pixels.
	 */
	public ArrowAdornment (MultiPointGlyph glyph, Color color, boolean filled, double headAngle, double headLength)
	{
		super (glyph, color);
		this.filled = filled;
		this.headAngle = headAngle;
		this.headLength = headLength;
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && filled == ((ArrowAdornment) obj).filled &&
			headAngle == ((ArrowAdornment) obj).headAngle && headLength == ((ArrowAdornment) obj).headLength);
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + Double.valueOf (headLength).hashCode ()) % Integer.MAX_VALUE));
	}

	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, Glyph.EditVisualCues visualCues,
		Color baseColor)
	{
		GeneralPath head = createHead (g, coords);
		Graphics2D g2 = (Graphics2D) g;

		if (head == null)
		{
			return;
		}

		if (baseColor != null)
		{
			g2.setColor (baseColor);
			g2.fill (getBoundingShape (g, coords));
		}
		else if (color != null)
		{
			g2.setColor (props.transform (color));

			if (filled)
			{
				g2.fill (head);
			}

			g2.draw (head);
		}
	}

	/**
	 * The head and a band of a few pixels around it.
	 */
	public Shape getBoundingShape (Graphics g, CoordConverter coords)
	{
		GeneralPath head = createHead (g, coords);

		if (head == null)
		{
			return (null);
		}

		Area area = new Area (new BasicStroke (6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape (head));

		if (filled)
		{
			area.add (new Area (head));
		}

		return (area);
	}

	public void toDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		ArrayList<Coordinate> locations = getHeadLocations (g, coords);

		if (locations != null)
		{
			glyph.addPointsToDGM (dgm, locations, coords, asGeographicCoords, false);
		}
	}

	public void toExtendedDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		ArrayList<Coordinate> locations = getHeadLocations (g, coords);

		if (locations != null)
		{
			dgm.setColorEx (color);

			if (filled)
			{
				dgm.setFillColorEx (color);
				locations.remove (locations.size () - 1);
			}

			glyph.addPointsToDGM (dgm, locations, coords, asGeographicCoords, filled);
		}
	}

	/**
	 * Write the head as a KML placemark holding a polygon (filled head) or a
	 * line.
	 */
	public void toKMZ (Document doc, ArrayList<Element> elements, HashMap<String, Element> styles, HashSet<File> files,
		Graphics g, CoordConverter coords)
	{
		ArrayList<Coordinate> locations = getHeadLocations (g, coords);

		if (locations == null)
		{
			return;
		}

		Element placemark = createKMLPlacemarkElement (doc);
		Element style = doc.createElement ("Style");

		style.appendChild (createBlankKMLIconStyle (doc));
		style.appendChild (createKMLLineStyle (doc));

		if (filled)
		{
			Element polyStyle = doc.createElement ("PolyStyle");

			polyStyle.appendChild (glyph.createElement (doc, "color", glyph.getColorAsABGR (color)));
			style.appendChild (polyStyle);

			Element polygon = doc.createElement ("Polygon");
			Element outer = doc.createElement ("outerBoundaryIs");

			outer.appendChild (glyph.createKMLLinearRing (doc, locations));
			polygon.appendChild (outer);
			placemark.appendChild (style);
			placemark.appendChild (polygon);
		}
		else
		{
			placemark.appendChild (style);
			placemark.appendChild (glyph.createKMLLineString (doc, locations));
		}

		elements.add (placemark);
	}

	/**
	 * Build the head: its point at the end of the line, its sides turned from
	 * the direction of the last head's length of the line.
	 * @return The head (closed when filled), or null when the line has no
	 * length.
	 */
	private GeneralPath createHead (Graphics g, CoordConverter coords)
	{
		Point[] corners = getHeadCorners (g, coords);

		if (corners == null)
		{
			return (null);
		}

		GeneralPath head = new GeneralPath ();

		head.moveTo (corners[0].x, corners[0].y);
		head.lineTo (corners[1].x, corners[1].y);
		head.lineTo (corners[2].x, corners[2].y);

		if (filled)
		{
			head.closePath ();
		}

		return (head);
	}

	/**
	 * Get the corners of the head: the end of one side, the point, the end of
	 * the other side.
	 */
	private Point[] getHeadCorners (Graphics g, CoordConverter coords)
	{
		double length = glyph.getLength (g, coords);

		if (length == 0)
		{
			return (null);
		}

		Point tip = glyph.getPointAtFractionAlong (1.0, g, coords);
		Point back = glyph.getPointAtFractionAlong (Math.max (0, 1 - headLength / length), g, coords);

		if (tip.equals (back))
		{
			return (null);
		}

		double angle = Math.atan2 (tip.y - back.y, tip.x - back.x);

		return (new Point[]
		{
			new Point ((int) Math.round (tip.x - headLength * Math.cos (angle - headAngle / 2)),
				(int) Math.round (tip.y - headLength * Math.sin (angle - headAngle / 2))),
			tip,
			new Point ((int) Math.round (tip.x - headLength * Math.cos (angle + headAngle / 2)),
				(int) Math.round (tip.y - headLength * Math.sin (angle + headAngle / 2)))
		});
	}

	/**
	 * Get the geographic locations of the corners, the first repeated at the end
	 * for a filled head.
	 */
	private ArrayList<Coordinate> getHeadLocations (Graphics g, CoordConverter coords)
	{
		Point[] corners = getHeadCorners (g, coords);

		if (corners == null)
		{
			return (null);
		}

		ArrayList<Coordinate> locations = new ArrayList<Coordinate> ();

		for (Point p: corners)
		{
			Coordinate c = coords.convert (p);

			if (c != null)
			{
				locations.add (c);
			}
		}

		if (filled && !locations.isEmpty ())
		{
			locations.add (locations.get (0));
		}

		return (locations);
	}
}
