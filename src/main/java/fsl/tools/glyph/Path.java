package fsl.tools.glyph;

import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * A series of points joined by straight segments: an open line, or a closed
 * polygon whose inside may be filled and whose border may be drawn or not.
 * It is drawn by clicking at each point in turn; a double click or a click of
 * the third button ends it.
 */
public class Path extends MultiPointGlyph implements Linear, Fillable
{
	/**
	 * The editing actions of an open path.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS_OPEN = EnumSet.copyOf (GlyphImpl.ALLOWABLE_EDITS);

	/**
	 * The editing actions of a closed path.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS_CLOSED = EnumSet.copyOf (GlyphImpl.ALLOWABLE_EDITS);

	static
	{
		ALLOWABLE_EDITS_OPEN.addAll (EnumSet.of (EditingAction.LINE_STYLE, EditingAction.LINE_THICKNESS));
		ALLOWABLE_EDITS_CLOSED.addAll (EnumSet.of (EditingAction.BORDER_STYLE, EditingAction.LINE_THICKNESS,
			EditingAction.FILL_STYLE, EditingAction.FILL_OPACITY));
	}

	/**
	 * True when the border of a closed path is drawn.
	 */
	protected boolean border = true;

	/**
	 * The color the inside of a closed path is filled with, its alpha being the
	 * fill opacity; null for no fill.
	 */
	protected Color fillColor = null;

	/**
	 * The pattern the inside is filled with.
	 */
	protected FillType fillPattern = FillType.SOLID;

	/**
	 * Cues drawn over the path while its nodes are edited.
	 */
	protected transient ArrayList<VisualCue> visualCues = null;

	/**
	 * The paint of a fill pattern other than solid.
	 */
	private transient TexturePaint patternPaint = null;

	/**
	 * Create a path.
	 * @param attributes The attributes: "frameIndex", "points" (absent for a
	 * path yet to be drawn) and "closedShape" (Boolean).
	 * @param actions The configuration actions: "color", "lineThickness",
	 * "lineStyle" for an open path, "borderStyle", "fillStyle" and "fillOpacity"
	 * for a closed one.
	 */
	public Path (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		super (attributes, actions);

		closed = Boolean.TRUE.equals (attributes.get (CLOSED_SHAPE));

		if (closed)
		{
			ChoiceAction borderStyle = getChoiceAction ("borderStyle", actions);
			BorderStyle bs = (borderStyle == null ? null : BorderStyle.typeFor (borderStyle.getValue ()));

			style = (bs == BorderStyle.DASHED ? LineStyle.DASHED : LineStyle.SOLID);
			border = (bs != BorderStyle.INVISIBLE);
		}
		else
		{
			ChoiceAction lineStyle = getChoiceAction ("lineStyle", actions);
			LineStyle ls = (lineStyle == null ? null : LineStyle.typeFor (lineStyle.getValue ()));

			style = (ls == null ? LineStyle.SOLID : ls);
		}

		ChoiceAction fillStyle = getChoiceAction ("fillStyle", actions);
		FillType pattern = (fillStyle == null ? null : FillType.typeFor (fillStyle.getValue ()));

		fillPattern = (pattern == null ? FillType.SOLID : pattern);

		ChoiceAction fillOpacity = getChoiceAction ("fillOpacity", actions);
		FillOpacity opacity = (fillOpacity == null ? null : FillOpacity.typeFor (fillOpacity.getValue ()));

		if (opacity == null)
		{
			opacity = FillOpacity.OPAQUE;
		}

		fillColor = (closed && color != null ?
			new Color (color.getRed (), color.getGreen (), color.getBlue (), opacity.getAlpha ()) : null);
	}

	public boolean equals (Object obj)
	{
		if (!super.equals (obj) || !(obj instanceof Path))
		{
			return (false);
		}

		Path other = (Path) obj;

		return (border == other.border && fillPattern == other.fillPattern &&
			(fillColor == null ? other.fillColor == null : fillColor.equals (other.fillColor)));
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + (fillColor == null ? 0 : fillColor.hashCode ()) +
			fillPattern.hashCode ()) % Integer.MAX_VALUE));
	}

	public Object clone ()
	{
		Path path = null;

		try
		{
			path = (Path) super.clone ();
			path.visualCues = null;
			path.patternPaint = null;
		}
		catch (Exception e)
		{
			ApplicationEnvironment.getApplicationEnvironment ().logBug ("Clone error.", e);
		}

		return (path);
	}

	/**
	 * Set the color of the path; the fill keeps its opacity.
	 */
	public void setColor (Color c)
	{
		super.setColor (c);

		if (fillColor != null && c != null)
		{
			fillColor = new Color (c.getRed (), c.getGreen (), c.getBlue (), fillColor.getAlpha ());
		}

		patternPaint = null;
	}

	public FillType getFillPattern ()
	{
		return (fillPattern);
	}

	public void setFillPattern (FillType pattern)
	{
		fillPattern = pattern;
		patternPaint = null;
		cachedImageAndOffset = null;
	}

	public FillOpacity getFillOpacity ()
	{
		return (fillColor == null ? FillOpacity.HOLLOW : FillOpacity.typeFor (fillColor.getAlpha ()));
	}

	/**
	 * Set the opacity of the fill; no effect on a path that has no fill color.
	 */
	public void setFillOpacity (FillOpacity opacity)
	{
		if (fillColor != null)
		{
			fillColor = new Color (fillColor.getRed (), fillColor.getGreen (), fillColor.getBlue (), opacity.getAlpha ());
		}

		patternPaint = null;
		flushDisplayCoordinates ();
	}

	public BorderStyle getBorderStyle ()
	{
		return (border ? (style == LineStyle.DASHED ? BorderStyle.DASHED : BorderStyle.SOLID) : BorderStyle.INVISIBLE);
	}

	public void setBorderStyle (BorderStyle borderStyle)
	{
		border = (borderStyle != BorderStyle.INVISIBLE);
		style = (borderStyle == BorderStyle.DASHED ? LineStyle.DASHED : LineStyle.SOLID);
		flushDisplayCoordinates ();
	}

	public void flushDisplayCoordinates ()
	{
		super.flushDisplayCoordinates ();
		visualCues = null;
	}

	/**
	 * Paint the fill of a closed path, the line (but where the adornments are,
	 * when the painting mode is 1), and the adornments.
	 */
	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, EditVisualCues visualCues,
		Color baseColor)
	{
		mapToDisplayCoordinates (g, coords);

		if (baseColor != null || pixelPoints.isEmpty ())
		{
			super.paint (g, coords, props, visualCues, baseColor);

			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		if (closed && fillColor != null && pixelPoints.size () > 2)
		{
			if (fillPattern == FillType.SOLID)
			{
				g2.setColor (props.transform (fillColor));
				g2.fill (pathShape);
			}
			else
			{
				Paint paint = g2.getPaint ();

				g2.setPaint (getPatternPaint (props));
				g2.fill (pathShape);
				g2.setPaint (paint);
			}
		}

		if (!closed || border)
		{
			Shape clip = g2.getClip ();

			if (getPaintingMode () == 1 && !adornments.isEmpty ())
			{
				Area area = new Area (clip == null ? getBoundingRect (g, coords) : clip);

				for (Adornment a: adornments)
				{
					Shape s = a.getBoundingShape (g, coords);

					if (s != null)
					{
						area.subtract (new Area (s));
					}
				}

				g2.setClip (area);
			}

			drawLine (g2, props);
			g2.setClip (clip);
		}

		paintAdornments (g, coords, props, visualCues, null);
	}

	/**
	 * Start an edit: FINISH_CREATION starts drawing the path with the event
	 * given; BORDER_STYLE, FILL_STYLE and FILL_OPACITY take effect at once.
	 */
	public boolean startEdit (EditingAction action, ConfigAction configAction, MouseEvent e, Graphics g,
		CoordConverter coords)
	{
		if (action == EditingAction.FINISH_CREATION)
		{
			points.clear ();
			flushDisplayCoordinates ();
			mapToDisplayCoordinates (g, coords);
			editType = EditType.FINISH_CREATION;
			processEventDuringCreation (e, g, coords);

			return (true);
		}
		else if (action == EditingAction.BORDER_STYLE)
		{
			BorderStyle borderStyle = BorderStyle.typeFor (((ChoiceAction) configAction).getValue ());

			if (borderStyle != null)
			{
				setBorderStyle (borderStyle);
			}

			return (false);
		}
		else if (action == EditingAction.FILL_STYLE)
		{
			FillType pattern = FillType.typeFor (((ChoiceAction) configAction).getValue ());

			if (pattern != null)
			{
				setFillPattern (pattern);
			}

			return (false);
		}
		else if (action == EditingAction.FILL_OPACITY)
		{
			FillOpacity opacity = FillOpacity.typeFor (((ChoiceAction) configAction).getValue ());

			if (opacity != null)
			{
				setFillOpacity (opacity);
			}

			return (false);
		}

		return (super.startEdit (action, configAction, e, g, coords));
	}

	/**
	 * While the path is drawn, each event goes to processEventDuringCreation()
	 * until it says the path is done.
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.FINISH_CREATION)
		{
			if (processEventDuringCreation (e, g, coords))
			{
				return (true);
			}

			finishEdit (e, g, coords);

			return (false);
		}

		return (super.edit (e, g, coords));
	}

	protected Set<EditingAction> getValidEditingActions ()
	{
		return (closed ? ALLOWABLE_EDITS_CLOSED : ALLOWABLE_EDITS_OPEN);
	}

	protected ConfigAction getConfiguredEditingAction (EditingAction action, ConfigAction baseAction, Point p,
		Graphics g, CoordConverter coords, boolean withoutPoint)
	{
		String value = null;

		if (action == EditingAction.BORDER_STYLE)
		{
			value = getBorderStyle ().getIdentifier ();
		}
		else if (action == EditingAction.FILL_STYLE)
		{
			value = fillPattern.getIdentifier ();
		}
		else if (action == EditingAction.FILL_OPACITY)
		{
			value = getFillOpacity ().getIdentifier ();
		}
		else
		{
			return (super.getConfiguredEditingAction (action, baseAction, p, g, coords, withoutPoint));
		}

		ChoiceAction configured = (ChoiceAction) baseAction.clone ();

		configured.setValue (value);

		return (configured);
	}

	/**
	 * Take a mouse event while the path is drawn: the release of the first
	 * button adds a point, a double click or the release of the third button
	 * ends the path.
	 * @return True while the path is still being drawn.
	 */
	protected boolean processEventDuringCreation (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (e.getType () == MouseEvent.Type.DOUBLECLICK ||
			(e.getType () == MouseEvent.Type.RELEASE && e.getButton () == 3))
		{
			return (false);
		}

		if (e.getType () == MouseEvent.Type.RELEASE && e.getButton () == 1)
		{
			addPointDuringCreation (new Point (e.getX (), e.getY ()), coords);
		}

		return (true);
	}

	/**
	 * Add a point at the end of a path being drawn, unless it is within two
	 * pixels of the last point or off the map.
	 */
	protected void addPointDuringCreation (Point p, CoordConverter coords)
	{
		Coordinate c = coords.convert (p);

		if (c == null)
		{
			return;
		}

		if (!pixelPoints.isEmpty ())
		{
			Point last = pixelPoints.get (pixelPoints.size () - 1);

			if (Math.abs (last.x - p.x) <= 2 && Math.abs (last.y - p.y) <= 2)
			{
				return;
			}
		}

		points.add (c);
		pixelPoints.add (p);
		boundingRect = getRectangleOfPoints ();
		createPathShape ();
		createBoundingShape ();
		cachedImageAndOffset = null;
	}

	/**
	 * Build the shape within which the mouse touches the path: around the line,
	 * and inside a closed path whose fill shows.
	 */
	protected void createBoundingShape ()
	{
		super.createBoundingShape ();

		Color interior = getInteriorColor ();

		if (interior != null && interior.getAlpha () > 0 && pixelPoints.size () > 2)
		{
			Area area = new Area (pathShape);

			area.add (new Area (boundingShape));
			boundingShape = area;
		}
	}

	protected Color getInteriorColor ()
	{
		return (closed ? fillColor : null);
	}

	/**
	 * Get how the line is painted with its adornments: 0 for the whole line
	 * under the adornments, 1 for the line left out where the adornments are.
	 */
	protected int getPaintingMode ()
	{
		return (0);
	}

	/**
	 * Get the paint of the fill pattern, a texture of diagonal dots in the fill
	 * color.
	 */
	private TexturePaint getPatternPaint (DisplayProperties props)
	{
		if (patternPaint == null)
		{
			int size = (fillPattern == FillType.SPARSE ? 12 : (fillPattern == FillType.MEDIUM ? 6 : 3));
			BufferedImage image = new BufferedImage (size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics imageGraphics = image.getGraphics ();

			imageGraphics.setColor (props.transform (fillColor));

			for (int i = 0; i < size; i++)
			{
				imageGraphics.drawLine (i, size - 1 - i, i, size - 1 - i);
			}

			imageGraphics.dispose ();
			patternPaint = new AnnotatedTexturePaint (fillPattern, image, new Rectangle (0, 0, size, size));
		}

		return (patternPaint);
	}
}
