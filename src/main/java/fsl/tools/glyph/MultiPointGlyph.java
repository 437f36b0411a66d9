package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A glyph made of a series of points joined by straight segments, open or
 * closed, which may carry adornments (arrow heads, labels, decorations along
 * an edge). It keeps the points, their display positions, the line's style
 * and thickness, and handles what all such glyphs share: measuring along the
 * line, finding the point of the line nearest to a display point, moving the
 * whole glyph, and writing it to DGM and KML.
 * <p>
 * The display positions of a closed glyph hold one more point than the
 * glyph, a repeat of the first, so that the segment closing the glyph is a
 * segment like the others.
 */
public abstract class MultiPointGlyph extends GlyphImpl
{
	/**
	 * How far, in pixels, a point may be from the edge of the drawn line and
	 * still be taken as on it.
	 */
	protected static final double HIT_DISTANCE = 5.0;

	/**
	 * The geographic points of the glyph.
	 */
	protected ArrayList<Coordinate> points;

	/**
	 * True for a glyph whose last point joins its first.
	 */
	protected boolean closed = false;

	/**
	 * The adornments drawn with the glyph.
	 */
	protected ArrayList<Adornment> adornments = new ArrayList<Adornment> ();

	/**
	 * The style of the line.
	 */
	protected Linear.LineStyle style = Linear.LineStyle.SOLID;

	/**
	 * The width of the line in pixels; 0 draws the thinnest line.
	 */
	protected int thickness = 0;

	/**
	 * The display positions of the points (with the first repeated at the end
	 * of a closed glyph), or null when not yet computed.
	 */
	protected transient ArrayList<Point> pixelPoints = null;

	/**
	 * The rectangle holding the display positions; null when the display
	 * positions are to be computed again.
	 */
	protected transient Rectangle boundingRect = null;

	/**
	 * The line through the display positions, the line as drawn (stroked with
	 * the style and thickness), and the shape within which the mouse touches
	 * the glyph.
	 */
	protected transient Shape pathShape = null;
	protected transient Shape drawingShape = null;
	protected transient Shape boundingShape = null;

	/**
	 * Create a glyph of several points.
	 * @param attributes The glyph's attributes; "points" (an ArrayList of
	 * Coordinate) is read here, and may be absent for a glyph yet to be drawn.
	 * @param actions The glyph's configuration actions; "lineThickness" is read
	 * here.
	 */
	protected MultiPointGlyph (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		super (attributes, actions);

		points = new ArrayList<Coordinate> ();

		Object list = attributes.get (POINTS);

		if (list instanceof ArrayList)
		{
			for (Object c: (ArrayList<?>) list)
			{
				if (c instanceof Coordinate)
				{
					points.add ((Coordinate) ((Coordinate) c).clone ());
				}
			}
		}

		ChoiceAction lineThickness = getChoiceAction ("lineThickness", actions);

		thickness = convertStringToInteger (lineThickness == null ? null : lineThickness.getValue (), 0,
			Integer.MAX_VALUE, 0);
	}

	/**
	 * Two glyphs of several points are equal when their points, closure, line
	 * style and thickness and adornments are equal.
	 */
	public boolean equals (Object obj)
	{
		if (!super.equals (obj) || !(obj instanceof MultiPointGlyph))
		{
			return (false);
		}

		MultiPointGlyph other = (MultiPointGlyph) obj;

		return (closed == other.closed && style == other.style && thickness == other.thickness &&
			points.equals (other.points) && adornments.equals (other.adornments));
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + points.hashCode () + thickness) % Integer.MAX_VALUE));
	}

	/**
	 * Create a copy of this glyph with its own points and adornments.
	 */
	public Object clone ()
	{
		MultiPointGlyph glyph = null;

		try
		{
			glyph = (MultiPointGlyph) super.clone ();
			glyph.points = new ArrayList<Coordinate> ();

			for (Coordinate c: points)
			{
				glyph.points.add ((Coordinate) c.clone ());
			}

			glyph.adornments = new ArrayList<Adornment> ();

			for (Adornment a: adornments)
			{
				Adornment copy = (Adornment) a.clone ();

				copy.glyph = glyph;
				copy.flushDisplayCoordinates ();
				glyph.adornments.add (copy);
			}

			glyph.pixelPoints = null;
			glyph.boundingRect = null;
			glyph.pathShape = null;
			glyph.drawingShape = null;
			glyph.boundingShape = null;
		}
		catch (Exception e)
		{
			ApplicationEnvironment.getApplicationEnvironment ().logBug ("Clone error.", e);
		}

		return (glyph);
	}

	/**
	 * Get the geographic points of the glyph.
	 * @return The points (not a copy).
	 */
	public ArrayList<Coordinate> getPoints ()
	{
		return (points);
	}

	public int getNumPoints ()
	{
		return (points.size ());
	}

	public Coordinate getPoint (int index)
	{
		return (points.get (index));
	}

	public boolean isClosed ()
	{
		return (closed);
	}

	public Linear.LineStyle getLineStyle ()
	{
		return (style);
	}

	public void setLineStyle (Linear.LineStyle lineStyle)
	{
		style = lineStyle;
		flushDisplayCoordinates ();
	}

	public int getThickness ()
	{
		return (thickness);
	}

	public void setThickness (int newThickness)
	{
		thickness = newThickness;
		flushDisplayCoordinates ();
	}

	/**
	 * Set the color of the glyph and of its adornments.
	 */
	public void setColor (Color c)
	{
		super.setColor (c);

		for (Adornment a: adornments)
		{
			a.setColor (c);
		}
	}

	/**
	 * Add an adornment, drawn after those already there.
	 */
	public void addAdornment (Adornment adornment)
	{
		adornments.add (adornment);
		flushDisplayCoordinates ();
	}

	public void removeAllAdornments ()
	{
		adornments.clear ();
		flushDisplayCoordinates ();
	}

	public Adornment[] getAdornments ()
	{
		return (adornments.toArray (new Adornment[adornments.size ()]));
	}

	/**
	 * Get the rectangle holding the adornments on the display.
	 * @return The rectangle; one of negative size when there is no adornment.
	 */
	protected Rectangle getAdornmentBoundingRectangle (Graphics g, CoordConverter coords)
	{
		Rectangle rect = new Rectangle (0, 0, -1, -1);

		for (Adornment a: adornments)
		{
			Shape s = a.getBoundingShape (g, coords);

			if (s != null)
			{
				rect = rect.union (s.getBounds ());
			}
		}

		return (rect);
	}

	/**
	 * Get the length of the line on the display, including the segment closing
	 * a closed glyph.
	 * @return The length in pixels.
	 */
	public double getLength (Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		double length = 0;

		for (int i = 1; i < pixelPoints.size (); i++)
		{
			length += pixelPoints.get (i - 1).distance (pixelPoints.get (i));
		}

		return (length);
	}

	/**
	 * Get the part of the line between two distances along it: the point at the
	 * start distance, the points of the line passed, and the point at the end
	 * distance.
	 * @param start The distance along the line, in pixels, where the part
	 * starts.
	 * @param end The distance along the line where the part ends.
	 * @return The display points of the part (at least one when the glyph has a
	 * point).
	 */
	public Point[] getSectionAtDistanceAlong (double start, double end, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		ArrayList<Point> section = new ArrayList<Point> ();
		double along = 0;

		for (int i = 1; i < pixelPoints.size (); i++)
		{
			Point a = pixelPoints.get (i - 1);
			Point b = pixelPoints.get (i);
			double length = a.distance (b);

			if (section.isEmpty () && start <= along + length)
			{
				section.add (interpolate (a, b, length == 0 ? 0 : Math.max (0, start - along) / length));
			}

			if (!section.isEmpty ())
			{
				if (end <= along + length)
				{
					section.add (interpolate (a, b, length == 0 ? 0 : Math.max (0, end - along) / length));

					break;
				}

				section.add (new Point (b));
			}

			along += length;
		}

		if (section.isEmpty () && !pixelPoints.isEmpty ())
		{
			section.add (new Point (pixelPoints.get (pixelPoints.size () - 1)));
		}

		return (section.toArray (new Point[section.size ()]));
	}

	/**
	 * Get how far along the line, as a fraction of its length, lies the point
	 * of the line nearest to a display point.
	 * @param p The display point.
	 * @return The fraction from 0 to 1, or -1 when the point is not on or near
	 * the line.
	 */
	public double getFractionAtPointAlong (Point p, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		double[] nearest = locate (p);
		double length = getLength (g, coords);

		if (nearest == null || length == 0 || nearest[0] > HIT_DISTANCE + Math.max (thickness, 1) / 2.0)
		{
			return (-1.0);
		}

		return (nearest[1] / length);
	}

	/**
	 * Get the display point a fraction of the way along the line.
	 * @param fraction The fraction from 0 (the first point) to 1 (the end).
	 * @return The point, or null when the glyph has no point.
	 */
	public Point getPointAtFractionAlong (double fraction, Graphics g, CoordConverter coords)
	{
		double distance = fraction * getLength (g, coords);
		double along = 0;

		for (int i = 1; i < pixelPoints.size (); i++)
		{
			Point a = pixelPoints.get (i - 1);
			Point b = pixelPoints.get (i);
			double length = a.distance (b);

			if (distance <= along + length && length > 0)
			{
				return (interpolate (a, b, Math.max (0, distance - along) / length));
			}

			along += length;
		}

		return (pixelPoints.isEmpty () ? null : new Point (pixelPoints.get (pixelPoints.size () - 1)));
	}

	/**
	 * Find a point of the glyph near a display point. The display positions must
	 * have been computed.
	 * @param p The display point.
	 * @param mode 0 to look for the nearest of the glyph's points; otherwise the
	 * nearest point along the segments is looked for.
	 * @param maxDistance How far from p the point found may be.
	 * @param nearest Set to the point found along the segments (may be null).
	 * @return The index of the glyph's point found, or of the point starting
	 * the segment on which the point was found; -1 when there is none near
	 * enough.
	 */
	protected int findNearestPoint (Point p, int mode, double maxDistance, Point nearest)
	{
		if (pixelPoints == null)
		{
			return (-1);
		}

		int found = -1;
		double best = maxDistance;

		if (mode == 0)
		{
			for (int i = 0; i < points.size () && i < pixelPoints.size (); i++)
			{
				double d = p.distance (pixelPoints.get (i));

				if (d <= best)
				{
					best = d;
					found = i;
				}
			}

			return (found);
		}

		double[] onLine = locate (p);

		if (onLine == null || onLine[0] > maxDistance)
		{
			return (-1);
		}

		if (nearest != null)
		{
			nearest.setLocation (onLine[3], onLine[4]);
		}

		return ((int) onLine[2]);
	}

	/**
	 * Find the point along the segments of the glyph nearest to a display point.
	 * @param p The display point.
	 * @param nearest Set to the point found.
	 * @return The index of the point starting the segment holding the point
	 * found, or -1 when the display positions are not computed.
	 */
	protected int findNearestPoint (Point p, Point nearest)
	{
		return (findNearestPoint (p, 2, Double.MAX_VALUE, nearest));
	}

	/**
	 * Compute the display positions and the shapes, unless they are computed
	 * already.
	 */
	protected void mapToDisplayCoordinates (Graphics g, CoordConverter coords)
	{
		if (boundingRect != null)
		{
			return;
		}

		pixelPoints = new ArrayList<Point> ();

		for (Coordinate c: points)
		{
			pixelPoints.add (coords.convert (c));
		}

		if (closed && !pixelPoints.isEmpty ())
		{
			pixelPoints.add (new Point (pixelPoints.get (0)));
		}

		boundingRect = getRectangleOfPoints ();
		createPathShape ();
		createBoundingShape ();
	}

	/**
	 * Compute the geographic points from the display positions.
	 */
	protected void mapToLatLongCoordinates (Graphics g, CoordConverter coords)
	{
		if (pixelPoints == null)
		{
			return;
		}

		for (int i = 0; i < points.size () && i < pixelPoints.size (); i++)
		{
			Coordinate c = coords.convert (pixelPoints.get (i));

			if (c != null)
			{
				points.set (i, c);
			}
		}
	}

	/**
	 * Move the display positions, shapes and adornments by the distance the
	 * mouse moved since the last point, unless that would take a point off the
	 * map.
	 * @param p The new mouse point.
	 * @return True if the glyph was moved.
	 */
	protected boolean translateDisplayCoordinates (Point p, CoordConverter coords)
	{
		int dx = p.x - lastPoint.x;
		int dy = p.y - lastPoint.y;

		for (Point point: pixelPoints)
		{
			if (coords.convert (new Point (point.x + dx, point.y + dy)) == null)
			{
				return (false);
			}
		}

		for (Point point: pixelPoints)
		{
			point.translate (dx, dy);
		}

		AffineTransform move = AffineTransform.getTranslateInstance (dx, dy);

		boundingRect.translate (dx, dy);
		pathShape = move.createTransformedShape (pathShape);
		drawingShape = move.createTransformedShape (drawingShape);
		boundingShape = move.createTransformedShape (boundingShape);

		for (Adornment a: adornments)
		{
			a.translateBy (dx, dy);
		}

		lastPoint = p;
		cachedImageAndOffset = null;

		return (true);
	}

	/**
	 * Build the line through the display positions and the line as drawn.
	 */
	protected void createPathShape ()
	{
		GeneralPath path = new GeneralPath ();

		for (int i = 0; i < pixelPoints.size (); i++)
		{
			Point p = pixelPoints.get (i);

			if (i == 0)
			{
				path.moveTo (p.x, p.y);
			}
			else
			{
				path.lineTo (p.x, p.y);
			}
		}

		if (closed && pixelPoints.size () > 2)
		{
			path.closePath ();
		}

		pathShape = path;
		drawingShape = getStroke ().createStrokedShape (path);
	}

	/**
	 * Build the shape within which the mouse touches the line.
	 */
	protected void createBoundingShape ()
	{
		boundingShape = getBand ();
	}

	public void flushDisplayCoordinates ()
	{
		super.flushDisplayCoordinates ();
		pixelPoints = null;
		boundingRect = null;
		pathShape = null;
		drawingShape = null;
		boundingShape = null;

		for (Adornment a: adornments)
		{
			a.flushDisplayCoordinates ();
		}
	}

	/**
	 * Paint the line and the adornments. With a base color, the band around the
	 * line within which the mouse touches it (less a filled inside), and the
	 * areas of the adornments, are painted in that color instead.
	 */
	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, EditVisualCues visualCues,
		Color baseColor)
	{
		mapToDisplayCoordinates (g, coords);

		if (pixelPoints.isEmpty ())
		{
			return;
		}

		if (baseColor != null)
		{
			Area band = new Area (getBand ());

			// The highlight does not cover a filled inside.

			if (closed && getInteriorColor () != null)
			{
				band.subtract (new Area (pathShape));
			}

			g.setColor (baseColor);
			((Graphics2D) g).fill (band);
		}
		else
		{
			drawLine ((Graphics2D) g, props);
		}

		paintAdornments (g, coords, props, visualCues, baseColor);
	}

	public boolean contains (Point p, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		if (boundingShape != null && boundingShape.contains (p))
		{
			return (true);
		}

		for (Adornment a: adornments)
		{
			Shape s = a.getBoundingShape (g, coords);

			if (s != null && s.contains (p))
			{
				return (true);
			}
		}

		return (false);
	}

	public boolean intersects (Rectangle r, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		if (boundingShape != null && boundingShape.intersects (r))
		{
			return (true);
		}

		for (Adornment a: adornments)
		{
			Shape s = a.getBoundingShape (g, coords);

			if (s != null && s.intersects (r))
			{
				return (true);
			}
		}

		return (false);
	}

	/**
	 * Get the rectangle holding the glyph, the area within which the mouse
	 * touches it, and its adornments.
	 * @return A new rectangle; never null.
	 */
	public Rectangle getBoundingRect (Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		Rectangle rect = new Rectangle (boundingRect);

		if (boundingShape != null)
		{
			rect = rect.union (boundingShape.getBounds ());
		}

		rect = rect.union (getAdornmentBoundingRectangle (g, coords));
		rect.grow (2, 2);

		return (rect);
	}

	/**
	 * Start an edit: MOVE starts moving the glyph with the mouse, LINE_STYLE
	 * and LINE_THICKNESS take effect at once; other actions go to GlyphImpl.
	 */
	public boolean startEdit (EditingAction action, ConfigAction configAction, MouseEvent e, Graphics g,
		CoordConverter coords)
	{
		if (action == EditingAction.MOVE)
		{
			mapToDisplayCoordinates (g, coords);

			// The adornments are moved with the glyph, so their shapes must exist.

			for (Adornment a: adornments)
			{
				a.getBoundingShape (g, coords);
			}

			lastPoint = new Point (e.getX (), e.getY ());
			editType = EditType.MOVE;

			return (true);
		}
		else if (action == EditingAction.LINE_STYLE)
		{
			Linear.LineStyle newStyle = Linear.LineStyle.typeFor (((ChoiceAction) configAction).getValue ());

			if (newStyle != null)
			{
				setLineStyle (newStyle);
			}

			return (false);
		}
		else if (action == EditingAction.LINE_THICKNESS)
		{
			setThickness (convertStringToInteger (((ChoiceAction) configAction).getValue (), 0, Integer.MAX_VALUE,
				thickness));

			return (false);
		}

		return (super.startEdit (action, configAction, e, g, coords));
	}

	/**
	 * Continue a move: the glyph follows the mouse, and the release of the first
	 * button ends the move at the new place.
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.MOVE)
		{
			boolean release = (e.getType () == MouseEvent.Type.RELEASE && e.getButton () == 1);

			if (e.getType () == MouseEvent.Type.MOVE || release)
			{
				translateDisplayCoordinates (new Point (e.getX (), e.getY ()), coords);

				if (release)
				{
					mapToLatLongCoordinates (g, coords);
					finishEdit (e, g, coords);

					return (false);
				}
			}

			return (true);
		}

		return (super.edit (e, g, coords));
	}

	/**
	 * End the edit; the display positions are computed again from the points.
	 */
	public void finishEdit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		super.finishEdit (e, g, coords);
		flushDisplayCoordinates ();
	}

	protected ConfigAction getConfiguredEditingAction (EditingAction action, ConfigAction baseAction, Point p,
		Graphics g, CoordConverter coords, boolean withoutPoint)
	{
		if (action == EditingAction.LINE_STYLE)
		{
			ChoiceAction configured = (ChoiceAction) baseAction.clone ();

			configured.setValue (style.getIdentifier ());

			return (configured);
		}
		else if (action == EditingAction.LINE_THICKNESS)
		{
			ChoiceAction configured = (ChoiceAction) baseAction.clone ();

			configured.setValue (Integer.toString (thickness));

			return (configured);
		}

		return (super.getConfiguredEditingAction (action, baseAction, p, g, coords, withoutPoint));
	}

	/**
	 * Write the line, or the polygon of a closed glyph, and the adornments to a
	 * DGM.
	 */
	public void toDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		if (points.size () > 1)
		{
			setDGMLineTexture (dgm);
			addPointsToDGM (dgm, getClosedPoints (), coords, asGeographicCoords, false);
		}

		for (Adornment a: adornments)
		{
			a.toDGM (dgm, g, coords, asGeographicCoords);
		}
	}

	/**
	 * Write the glyph and its adornments to an extended DGM, which holds colors
	 * and filled polygons.
	 */
	public void toExtendedDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		if (points.size () > 1 && color != null)
		{
			dgm.setColorEx (color);
			setDGMLineTexture (dgm);

			if (closed)
			{
				Color interior = getInteriorColor ();

				dgm.setFillColorEx (interior == null ? new Color (0, 0, 0, 0) : interior);
				addPointsToDGM (dgm, points, coords, asGeographicCoords, true);
			}
			else
			{
				addPointsToDGM (dgm, points, coords, asGeographicCoords, false);
			}
		}

		for (Adornment a: adornments)
		{
			a.toExtendedDGM (dgm, g, coords, asGeographicCoords);
		}
	}

	/**
	 * Write the glyph as a KML placemark holding a line string, or a polygon
	 * for a closed glyph, followed by its adornments.
	 */
	public void toKMZ (Document doc, ArrayList<Element> elements, HashMap<String, Element> styles, HashSet<File> files,
		Graphics g, CoordConverter coords)
	{
		if (points.size () > 1 && color != null)
		{
			Element placemark = createKMLPlacemarkElement (doc);
			Element styleElement = doc.createElement ("Style");

			styleElement.appendChild (createBlankKMLIconStyle (doc));
			styleElement.appendChild (createKMLLineStyle (doc));

			if (closed)
			{
				styleElement.appendChild (createKMLPolygonStyle (doc));
			}

			placemark.appendChild (styleElement);

			if (closed)
			{
				Element polygon = doc.createElement ("Polygon");
				Element outer = doc.createElement ("outerBoundaryIs");

				polygon.appendChild (createElement (doc, "tessellate", "1"));
				outer.appendChild (createKMLLinearRing (doc, points));
				polygon.appendChild (outer);
				placemark.appendChild (polygon);
			}
			else
			{
				placemark.appendChild (createKMLLineString (doc, points));
			}

			elements.add (placemark);
		}

		for (Adornment a: adornments)
		{
			a.toKMZ (doc, elements, styles, files, g, coords);
		}
	}

	/**
	 * Get the color the inside of a closed glyph is filled with.
	 * @return The color, or null when the inside is not filled.
	 */
	protected Color getInteriorColor ()
	{
		return (null);
	}

	/**
	 * Create the KML line style of the line.
	 */
	protected Element createKMLLineStyle (Document doc)
	{
		Element lineStyle = doc.createElement ("LineStyle");

		lineStyle.appendChild (createElement (doc, "color", getColorAsABGR (color)));
		lineStyle.appendChild (createElement (doc, "width", Integer.toString (thickness + 1)));

		return (lineStyle);
	}

	/**
	 * Create the KML polygon style of the inside of a closed glyph.
	 */
	protected Element createKMLPolygonStyle (Document doc)
	{
		Color interior = getInteriorColor ();
		Element polyStyle = doc.createElement ("PolyStyle");

		polyStyle.appendChild (createElement (doc, "color", interior == null ? "00000000" : getColorAsABGR (interior)));
		polyStyle.appendChild (createElement (doc, "fill", interior == null ? "0" : "1"));
		polyStyle.appendChild (createElement (doc, "outline", "1"));

		return (polyStyle);
	}

	/**
	 * Create a KML line string through a list of locations.
	 */
	protected Element createKMLLineString (Document doc, List<Coordinate> locations)
	{
		StringBuffer text = new StringBuffer ();

		for (Coordinate c: locations)
		{
			text.append (c.getLon ()).append (',').append (c.getLat ()).append (",0 ");
		}

		Element lineString = doc.createElement ("LineString");

		lineString.appendChild (createElement (doc, "tessellate", "1"));
		lineString.appendChild (createElement (doc, "coordinates", text.toString ().trim ()));

		return (lineString);
	}

	/**
	 * Add a series of locations to a DGM, as joined vectors or as a polygon.
	 * @param asGeographicCoords True to store display positions, false to store
	 * longitude and latitude in minutes.
	 */
	protected void addPointsToDGM (DGMArray dgm, List<Coordinate> locations, CoordConverter coords,
		boolean asGeographicCoords, boolean asPolygon)
	{
		short[] xs = new short[locations.size ()];
		short[] ys = new short[locations.size ()];

		for (int i = 0; i < locations.size (); i++)
		{
			Coordinate c = locations.get (i);

			if (asGeographicCoords)
			{
				Point pt = coords.convert (c, false);

				xs[i] = (short) pt.x;
				ys[i] = (short) pt.y;
			}
			else
			{
				xs[i] = (short) (c.getX () * 60. + 0.5);
				ys[i] = (short) (-c.getY () * 60. + 0.5);
			}
		}

		if (asPolygon)
		{
			dgm.addPolygonEx ((short) xs.length, xs, ys);
		}
		else
		{
			dgm.addLinkedVectors ((short) xs.length, xs, ys);
		}
	}

	/**
	 * Draw the line in the glyph's color with its style and thickness.
	 */
	protected void drawLine (Graphics2D g, DisplayProperties props)
	{
		if (color == null)
		{
			return;
		}

		g.setColor (props.transform (color));

		if (g instanceof LineStylingGraphics)
		{
			LineStylingGraphics lineGraphics = (LineStylingGraphics) g;
			LineStylingGraphics.LineStyle currentStyle = lineGraphics.getLineStyle ();
			float currentThickness = lineGraphics.getLineThickness ();

			lineGraphics.setLineStyle (style == Linear.LineStyle.DASHED ? LineStylingGraphics.LineStyle.DASHED :
				LineStylingGraphics.LineStyle.SOLID);
			lineGraphics.setLineThickness (thickness);
			g.draw (pathShape);
			lineGraphics.setLineStyle (currentStyle);
			lineGraphics.setLineThickness (currentThickness);
		}
		else
		{
			Stroke stroke = g.getStroke ();

			g.setStroke (getStroke ());
			g.draw (pathShape);
			g.setStroke (stroke);
		}
	}

	/**
	 * Paint the adornments.
	 */
	protected void paintAdornments (Graphics g, CoordConverter coords, DisplayProperties props,
		EditVisualCues visualCues, Color baseColor)
	{
		for (Adornment a: adornments)
		{
			a.paint (g, coords, props, visualCues, baseColor);
		}
	}

	/**
	 * Get the rectangle holding the display positions.
	 */
	protected Rectangle getRectangleOfPoints ()
	{
		if (pixelPoints.isEmpty ())
		{
			return (new Rectangle ());
		}

		Rectangle rect = new Rectangle (pixelPoints.get (0));

		for (Point p: pixelPoints)
		{
			rect.add (p);
		}

		return (rect);
	}

	/**
	 * Get the band around the line within which the mouse touches it.
	 */
	private Shape getBand ()
	{
		return (new BasicStroke ((float) (Math.max (thickness, 1) + 2 * HIT_DISTANCE), BasicStroke.CAP_ROUND,
			BasicStroke.JOIN_ROUND).createStrokedShape (pathShape));
	}

	/**
	 * Get the stroke the line is drawn with.
	 */
	private Stroke getStroke ()
	{
		return (new BasicStroke (Math.max (thickness, 1), BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10.0f,
			style == Linear.LineStyle.DASHED ? new float[] {6.0f, 6.0f} : null, 0.0f));
	}

	/**
	 * Set the DGM line texture for the line's style.
	 */
	private void setDGMLineTexture (DGMArray dgm)
	{
		dgm.setLineTexture ((short) (style == Linear.LineStyle.DASHED ? 0xFF : 0xFFFF),
			(short) (style == Linear.LineStyle.DASHED ? 16 : 0));
	}

	/**
	 * Get the points, with the first repeated at the end for a closed glyph.
	 */
	private List<Coordinate> getClosedPoints ()
	{
		ArrayList<Coordinate> list = new ArrayList<Coordinate> (points);

		if (closed)
		{
			list.add (points.get (0));
		}

		return (list);
	}

	/**
	 * Find the point along the segments nearest to a display point.
	 * @return The distance to the point found, its distance along the line, the
	 * index of the segment's first point, and its x and y; null when the glyph
	 * has no point.
	 */
	private double[] locate (Point2D p)
	{
		if (pixelPoints.size () == 1)
		{
			Point a = pixelPoints.get (0);

			return (new double[] {p.distance (a), 0, 0, a.x, a.y});
		}

		double[] best = null;
		double along = 0;

		for (int i = 0; i + 1 < pixelPoints.size (); i++)
		{
			Point a = pixelPoints.get (i);
			Point b = pixelPoints.get (i + 1);
			double length = a.distance (b);
			double t = (length == 0 ? 0 :
				((p.getX () - a.x) * (b.x - a.x) + (p.getY () - a.y) * (b.y - a.y)) / (length * length));

			t = Math.max (0, Math.min (1, t));

			double x = a.x + t * (b.x - a.x);
			double y = a.y + t * (b.y - a.y);
			double d = p.distance (x, y);

			if (best == null || d < best[0])
			{
				best = new double[] {d, along + t * length, i, x, y};
			}

			along += length;
		}

		return (best);
	}

	/**
	 * Get the display point a fraction of the way from one point to another.
	 */
	private static Point interpolate (Point a, Point b, double t)
	{
		return (new Point ((int) Math.round (a.x + t * (b.x - a.x)), (int) Math.round (a.y + t * (b.y - a.y))));
	}
}
