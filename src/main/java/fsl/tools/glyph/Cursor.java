package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The drawing cursor the collaborators of a drawing share: a pointer, in the
 * cursor's color and size, whose tip is at the location being pointed at.
 */
public class Cursor extends ScalableSymbol
{
	/**
	 * The kinds of cursor.
	 */
	public enum Type
	{
		/**
		 * An arrow pointing up and to the left.
		 */
		ARROW
	}

	/**
	 * The outline of the arrow at size 1, with its tip at the origin.
	 */
	protected static final int[] ARROW_X = {0, 0, 4, 7, 10, 7, 12};
	protected static final int[] ARROW_Y = {0, 17, 13, 20, 19, 12, 12};

	/**
	 * The kind of cursor.
	 */
	protected Type cursorType;

	/**
	 * The shape of the cursor on the display, or null when not yet computed.
	 */
	protected transient Shape cursorShape = null;

	/**
	 * Create a cursor.
	 * @param attributes The attributes; "cursorType" gives the kind of cursor
	 * (an arrow when absent).
	 * @param actions The configuration actions: "color" ("R G B") and "size" (a
	 * size or a size multiplier).
	 */
	public Cursor (HashMap<String, Cursor.Type> attributes, HashMap<String, ChoiceAction> actions)
	{
		super (new HashMap<String, Object> (attributes), new HashMap<String, ConfigAction> (actions));

		Type type = attributes.get ("cursorType");

		cursorType = (type == null ? Type.ARROW : type);
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && obj instanceof Cursor && cursorType == ((Cursor) obj).cursorType);
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + cursorType.ordinal ()) % Integer.MAX_VALUE));
	}

	public Object clone ()
	{
		Cursor cursor = null;

		try
		{
			cursor = (Cursor) super.clone ();
			cursor.cursorShape = null;
		}
		catch (Exception e)
		{
			ApplicationEnvironment.getApplicationEnvironment ().logBug ("Clone error.", e);
		}

		return (cursor);
	}

	/**
	 * Paint the cursor, outlined in black so it shows on any background; with a
	 * base color, only a highlight around it is painted.
	 */
	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, EditVisualCues visualCues,
		Color baseColor)
	{
		mapToDisplayCoordinates (g, coords);

		if (cursorShape == null)
		{
			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		if (baseColor != null)
		{
			g2.setColor (props.transform (baseColor));
			g2.fill (new BasicStroke (5.0f).createStrokedShape (cursorShape));

			return;
		}

		g2.setColor (props.transform (color));
		g2.fill (cursorShape);
		g2.setColor (props.transform (Color.black));
		g2.draw (cursorShape);
	}

	/**
	 * The cursor shows where the collaborators point; it is not part of a
	 * drawing's DGM.
	 */
	public void toDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean isMagicEye)
	{
	}

	/**
	 * The cursor is not part of a drawing's extended DGM.
	 */
	public void toExtendedDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean isMagicEye)
	{
	}

	/**
	 * The cursor is not part of a drawing's KML.
	 */
	public void toKMZ (Document doc, ArrayList<Element> elements, HashMap<String, Element> styles, HashSet<File> files,
		Graphics g, CoordConverter coords)
	{
	}

	public void flushDisplayCoordinates ()
	{
		super.flushDisplayCoordinates ();
		cursorShape = null;
	}

	public boolean contains (Point p, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		return (cursorShape != null && cursorShape.contains (p));
	}

	public boolean intersects (Rectangle r, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		return (cursorShape != null && cursorShape.intersects (r));
	}

	public Rectangle getBoundingRect (Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		if (cursorShape == null)
		{
			return (null);
		}

		Rectangle r = cursorShape.getBounds ();

		r.grow (4, 4);

		return (r);
	}

	/**
	 * Compute the display location and the shape of the cursor.
	 */
	protected void mapToDisplayCoordinates (Graphics g, CoordConverter coords)
	{
		super.mapToDisplayCoordinates (g, coords);

		if (cursorShape == null && pixelLoc != null)
		{
			Polygon arrow = new Polygon ();

			for (int i = 0; i < ARROW_X.length; i++)
			{
				arrow.addPoint (pixelLoc.x + (int) (ARROW_X[i] * size + 0.5), pixelLoc.y + (int) (ARROW_Y[i] * size + 0.5));
			}

			cursorShape = arrow;
		}
	}

	protected boolean translateDisplayCoordinates (Point p, CoordConverter coords)
	{
		if (!super.translateDisplayCoordinates (p, coords))
		{
			return (false);
		}

		cursorShape = null;

		return (true);
	}
}
