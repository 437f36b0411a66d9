package fsl.tools.glyph;

import fsl.util.DGMArray;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An adornment that rests on an edge (where the edge has a direction) of the glyph. 
 *
 */
public abstract class RootedEdgeAdornment extends EdgeAdornment
{
	/** The stroke to use if we need to select the line */
	protected static final BasicStroke SELECTION_STROKER = new BasicStroke(6.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	
	/** If true, the lines represented by connected objects should be connected */
	protected boolean connected;

	/** The distance between the objects */
	protected double intervalBetween;

	/** The amount to skip for the first object */
	protected double offsetForFirst;

	/** The decorations that may represent the edge */
	protected transient ArrayList<Decoration> decorations = null;

	/** A shape that can be used for selection of the object */
	protected transient Shape selectionShape = null;
	
	public RootedEdgeAdornment(MultiPointGlyph glyph)
	{
		super(glyph);
		
		// Initialize values
		connected = false;
		// Defaults are a 10-unit gap between decorations and no extra offset for the first one.
		intervalBetween = 10;
		offsetForFirst = 0;
	}
	
	/**
	 * A basic constructor for an edge around the glyph. 
	 * 
	 * @param glyph The glyph the adornment belongs to.
	 * @param color Color of the adornment.
	 * @param rightSide If true, the adornment should be on the right side of the line (the forward direction is as given
	 * in the line).
	 * @param connected If true, the parts of the line should be connected.
	 * @param intervalBetween The distance between the (center of) each object.
	 * @param intervalWithin The distance to remain within the part of the line with which the object is associated.
	 * @param offsetForFirst The amount to skip for the first object.
	 */
	public RootedEdgeAdornment(MultiPointGlyph glyph, Color color, boolean rightSide,
		boolean connected, double intervalBetween, double intervalWithin, double offsetForFirst)
	{
		super(glyph, color, rightSide, intervalWithin);
		
		// Set other values
		this.connected = connected;
		this.intervalBetween = intervalBetween;
		this.offsetForFirst = offsetForFirst;
	}
	
	/** Check if another object is equal to this one. */
	@Override
	public boolean equals(Object obj)
	{
		// The connected flag is not compared, so adornments that differ only in connected are
		// equal. hashCode also leaves it out, which keeps the two methods consistent.
		return super.equals(obj) && obj instanceof RootedEdgeAdornment &&
			intervalBetween == ((RootedEdgeAdornment)obj).intervalBetween && offsetForFirst == ((RootedEdgeAdornment)obj).offsetForFirst;
	}
	
	/** Get a unique hash code for the object that is equivalent for equivalent objects. */
	@Override
	public int hashCode()
	{
		// The sum is taken as a long so three int hashes cannot overflow. For example, 2147483647
		// + 1 + 1 = 2147483649, and 2147483649 % Integer.MAX_VALUE = 2. A negative sum keeps its
		// sign.
		return (int)(((long)super.hashCode() + new Double(intervalBetween).hashCode() + new Double(offsetForFirst).hashCode()) % Integer.MAX_VALUE);
	}

	/**
	 * Get a shape that can be used to select the object.
	 * 
	 * @param graphics Graphics for displaying or hiding the glyph.
	 * @param coordConverter Converter to go from actual coordinates to display coordinates.
	 * @return The shape used for highlighting (or selecting) an object.
	 */
	@Override
	public Shape getSelectionOutline(Graphics graphics, CoordConverter coordConverter)
	{
		// Shapes are built lazily. createShape also sets selectionShape, which is why only shape
		// is checked.
		if(shape == null)
			createShape(graphics, coordConverter);
		
		return selectionShape;
	}

	/** The distance between adornments along the line (as initially set; actual distance may be different) */
	public double getIntervalBetween()
	{
		return intervalBetween;
	}
	
	/**
	 * Gets the actual interval between the adornments. This may be equal to intervalBetween, but could be different
	 * if there should be a specific number of adornments (and the line is not an even multiple of this multiple of the
	 * within and between intervals).
	 * 
	 * @param graphics Graphics for displaying or hiding the glyph.
	 * @param coordConverter Converter to go from actual coordinates to display coordinates.
	 * @return The calculated interval between the adornments.
	 */
	public double getActualIntervalBetween(Graphics graphics, CoordConverter coordConverter)
	{
		// Set up the initial parameters
		double length = glyph.getLength(graphics, coordConverter);
		
		// We should have at least 1 gap as well as 1 increment
		double numObjects = Math.floor(length/(intervalBetween + intervalWithin));
		// Example: length 100, intervalBetween 10, intervalWithin 5 gives numObjects 6 and excess
		// 10, so the result is 10 + 10/6 ≈ 11.67. If the line is shorter than one between+within
		// pair, numObjects is 0 and the division gives Infinity, or NaN when the length is 0.
		double excessLength = length - numObjects*(intervalBetween + intervalWithin);
		
		// Modify the interval before such that the start of the first object and the end of the last object are equal.
		return intervalBetween + excessLength/numObjects;
	}

	/**
	 * The additional amount of space by which the first object should be offset from the
	 * start of the line.
	 */
	public double getOffsetForFirst()
	{
		return offsetForFirst;
	}
	
	/**
	 * Translate the edge the specified distance. NOTE: This function assumes that the motion is legal--
	 * it must be checked prior to the call by the glyph itself.
	 * 
	 * @param xAmt The amount to move horizontally.
	 * @param yAmt The amount to move vertically.
	 */
	@Override
	public void translateBy(int xAmt, int yAmt)
	{
		// Modify the display coordinates as necessary
		super.translateBy(xAmt, yAmt);
		
		// Translate necessary shapes
		AffineTransform transform = new AffineTransform();
		transform.translate(xAmt, yAmt);
		// Requires createShape to have run, because decorations is read here. The selection shape
		// is replaced by a translated copy so it follows the move without rebuilding the
		// decorations.
		selectionShape = transform.createTransformedShape(selectionShape);
		for(int i=0; i<decorations.size(); i++)
			decorations.get(i).translateBy(xAmt, yAmt);
	}
	
	/**
	 * Gets display (pixel) coordinate positions for the apexes, on the line associated with the glyph, that correspond to points
	 * along the line at which objects are edged. For instance, for an arrowed line split into parallel lines, the apexes would
	 * be the points along the line from which the parallel lines are split. This list of points should be equivalent
	 * to the decorations.getApex() point for each of the line parts.<p>
	 * 
	 * Note: it is assumed that the passed graphics and coordinate converter are valid and that edge line coordinates
	 * have been set.
	 * 
	 * @param graphics Graphics for displaying or hiding the glyph (if necessary to calculate points).
	 * @param coordConverter Converter to go from actual coordinates to display coordinates.
	 * @return A list containing point coordinates (pixel locations) for all the apexes that project from the glyph that correspond
	 * to decorations.
	 */
	public ArrayList<Point> getProjectionApexes(Graphics graphics, CoordConverter coordConverter)
	{
		// Apexes are returned in the same order as the decorations, which is their order along the
		// line.
		if(shape == null)
			createShape(graphics, coordConverter);
		
		ArrayList<Point> apexList = new ArrayList<Point>();
		
		for(int i=0; i<decorations.size(); i++)
			apexList.add(decorations.get(i).getApex(coordConverter));
		
		return apexList;
	}

	/** Creates a clone of this object. */
	@Override
	protected Object clone()
	{
		RootedEdgeAdornment result = null;
		
		try
		{
			result = (RootedEdgeAdornment)super.clone();
			result.intervalBetween = intervalBetween;
			result.offsetForFirst = offsetForFirst;
			// The cached decorations and selection shape are dropped so the clone never shares
			// these mutable objects with the original.
			result.decorations = null;
			result.selectionShape = null;
		}
		catch (Exception ex)
		{
			// On failure the error is logged and null is returned.
			ApplicationEnvironment.getApplicationEnvironment().logBug("Clone error.", ex);
		}
	
		return result;
	}

	/**
	 * A function can be overridden that would create the shape used for selecting the glyph.
	 * 
	 * @param graphics Graphics for displaying or hiding the glyph.
	 * @param coordConverter Converter to go from actual coordinates to display coordinates.
	 */
	@Override
	protected void createShape(Graphics graphics, CoordConverter coordConverter)
	{
		// Set up the initial parameters
		double length = glyph.getLength(graphics, coordConverter);
		
		// We should have at least 1 gap as well as 1 increment
		double numObjects = Math.floor(length/(intervalBetween + intervalWithin));
		double excessLength = length - numObjects*(intervalBetween + intervalWithin);
		
		// Modify the interval between such that the start of the first object and the end of the last object are equal.
		double adjIntBefore = intervalBetween + excessLength/numObjects;
		
		// Determine the actual objects to show
		decorations = new ArrayList<Decoration>();
		
		// Use general paths for the combined shapes.
		GeneralPath finalShape = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		GeneralPath finalRawShape = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		
		// Keep increasing proportionally
		Decoration nextDecoration = null;
		// Each offset marks the start of one section, and the first section starts half an
		// adjusted gap in. With the numbers above the offsets are 5.83, 22.5, 39.17, 55.83, 72.5
		// and 89.17. That gives six decorations with a 5.83 margin at each end. A nonzero
		// offsetForFirst shifts every section and can drop the last one. An Infinity or NaN
		// interval makes the loop run zero times, which leaves no decorations and empty paths.
		for(double offset = adjIntBefore/2 + offsetForFirst; offset < length; offset += adjIntBefore + intervalWithin)
		{
			// Create segments connected at the ends via the constructor.
			Point[] pointList = glyph.getSectionAtDistanceAlong(offset, offset + intervalWithin, graphics, coordConverter);
			nextDecoration = getDecorationFor(pointList);
			decorations.add(nextDecoration);

			// The display shape keeps each decoration as a separate subpath.
			finalShape.append(nextDecoration.getShape(coordConverter), false);
			// When connected is true, the raw shape joins each decoration to the previous one. The
			// bounding and selection shapes built from it then cover the joins too.
			finalRawShape.append(nextDecoration.getShape(coordConverter), connected);
		}
		// Both paths must be assigned before the bounding and selection shapes are created below,
		// because those read rawShape.
		shape = finalShape;
		rawShape = finalRawShape;
		
	   	// Set the bounding shape
    	if(!decorationsAreSolid())
    	{
    		// Decorations that do not touch need a separately computed bounding shape. Solid ones
    		// can use the raw path as is.
    		createBoundingShape();
    		styleShape(0, 0);
    	}
    	else
    		boundingShape = finalRawShape;
    	
    	// Set the selection shape
    	createSelectionShape();
	}

	/** Creates the selection shape to be used (from the rawShape) */
	protected void createSelectionShape()
	{		
		// Set the selection shape
    	if(decorationsAreSolid())
    	{
    		// The raw shape is unioned with its 6-pixel round stroke. This lets clicks land about
    		// 3 pixels outside the outline, so thin decorations stay selectable.
    		selectionShape = new Area(rawShape);
    		((Area)selectionShape).add(new Area(SELECTION_STROKER.createStrokedShape(rawShape)));
    	}
    	else
    		selectionShape = boundingShape;
	}

	/** Write the decorations to DGM format. */
	@Override
	protected void addDecorationsToDGM(DGMArray items, CoordConverter coordConverter, boolean asRegion)
	{
		// Convert each object directly to DGM
		for(int i=0; i<decorations.size(); i++)
			decorations.get(i).toDGM(items, coordConverter, asRegion);
	}

	/** Write the decorations to extended DGM format (where the decorations should remain separate parts). */
	@Override
	protected void addDecorationsToExtendedDGM(DGMArray items, CoordConverter coordConverter, boolean asRegion)
	{
		// Convert each object directly to DGM
		for(int i=0; i<decorations.size(); i++)
			decorations.get(i).toExtendedDGM(items, coordConverter, asRegion);
	}

	/** Write the associated line and decorations to KMZ. */
	@Override
	public void toKMZ(Document doc, ArrayList<Element> folderElements, HashMap<String, Element> iconMap,
		HashSet<File> copyIconFiles, Graphics g, CoordConverter coordConverter)
	{
		// Shapes are built lazily here as well, so decorations exist before they are exported.
		if(shape == null)
			createShape(g, coordConverter);

		// Create a place mark for the line and decorations
		Element placeMark = createKMLPlacemarkElement(doc);
		
		// Set up the style for the mark (no icon)
		Element styleElement = doc.createElement("Style");
		
		// Create an invisible icon
		Element iconStyle = createBlankKMLIconStyle(doc);
		// A blank icon style is used so the placemark shows only the line geometry, not a pin.
		styleElement.appendChild(iconStyle);
		
		// Line style
		styleElement.appendChild(createKMLLineStyle(doc));

		// Polygon style (not absolutely necessary)
		if(decorationsArePolygons())
			styleElement.appendChild(createKMLPolygonStyle(doc));

		placeMark.appendChild(styleElement);
		
		// Create the multigeometry object for all decorations
		Element multiElement = doc.createElement("MultiGeometry");
		// Each decoration becomes one geometry inside the MultiGeometry, in line order.
		for(int i=0; i<decorations.size(); i++)
			multiElement.appendChild(decorations.get(i).toKMZ(doc, g, coordConverter));
		
		placeMark.appendChild(multiElement);
		
		// Add the completed element to the folder elements
		folderElements.add(placeMark);
	}

	/**
	 * Determine if the decorations are polygons--this means that the don't just define a "hull" but are polygons
	 * with the same color as the line.
	 * 
	 * @return True if the deocrations are polygons that should be colored in.
	 */
	protected abstract boolean decorationsArePolygons();
	
	/**
	 * Determine if the decorations are "solid" at the designated spacing (i.e., they touch). This is when determining
	 * an alternative bounding box is unnecessary.
	 * 
	 * @return True if the deocrations are "solid" at the designated spacing.
	 */
	protected abstract boolean decorationsAreSolid();

	/**
	 * Get a appropriate object for the specified "section" (generally, a left and right endpoint).
	 * 
	 * @param points The positions (set of points) the decoration should represent.
	 * @return The decoration represented by the specified points.
	 */
	protected abstract Decoration getDecorationFor(Point[] points);

	/**
	 * Create a KML polygon style.
	 * 
	 * @param doc Document to which to add the elements.
	 * @return The style element created for the polygon.
	 */
	@SuppressWarnings("boxing")
	protected Element createKMLPolygonStyle(Document doc)
	{
		// Color format is aabbggrr
		Element polygonStyle = doc.createElement("PolyStyle");
		// KML colors are aabbggrr. Non-solid decorations get alpha 00, which makes the fill fully
		// transparent, and fill is also set to 0 below. Only the outline is drawn for them.
		polygonStyle.appendChild(glyph.createElement(doc, "color", decorationsAreSolid()? glyph.getColorAsABGR(color): "00000000"));
		polygonStyle.appendChild(glyph.createElement(doc, "fill", decorationsAreSolid()? "1" : "0"));
		polygonStyle.appendChild(glyph.createElement(doc, "outline", "1"));
		
		return polygonStyle;
	}

	/**
	 * A decoration represents an element along an edge of the glyph.
	 *
	 */
	protected interface Decoration extends Serializable
	{
		/** Get the shape of the element with site coordinates translated to display coordinates. NOTE: Don't modify! */
    	Shape getShape(CoordConverter coordConverter);

    	/** Get the projection apex (the point to be projected frm the line) of this decoration. */
    	Point getApex(CoordConverter coordConverter);

    	/** Add the decoration to a dgm array. */
		void toDGM(DGMArray items, CoordConverter coordConverter, boolean asRegion);

		/** Add the decoration to an (extended) dgm array. */
		void toExtendedDGM(DGMArray items, CoordConverter coordConverter, boolean asRegion);

		/** Translate the coordinates of this decoration. */
		void translateBy(int xAmt, int yAmt);
		
		/** Convert the decoration to KMZ format (must be added to a MultiGeometry by the caller). */
		Element toKMZ(Document doc, Graphics g, CoordConverter coordConverter);
	}
}
