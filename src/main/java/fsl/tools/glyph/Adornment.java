package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Something drawn along with a glyph of several points and placed by it: an
 * arrow head, a label, or decorations along an edge. An adornment is stored
 * with its glyph and copied with it.
 */
public abstract class Adornment implements Serializable, Cloneable
{
	/**
	 * The glyph the adornment belongs to.
	 */
	protected MultiPointGlyph glyph;

	/**
	 * The color of the adornment.
	 */
	protected Color color;

	/**
	 * Create an adornment in the color of its glyph.
	 * @param glyph The glyph the adornment belongs to.
	 */
	public Adornment (MultiPointGlyph glyph)
	{
		this (glyph, glyph.getColor ());
	}

	/**
	 * Create an adornment.
	 * @param glyph The glyph the adornment belongs to.
	 * @param color The color of the adornment.
	 */
	public Adornment (MultiPointGlyph glyph, Color color)
	{
		this.glyph = glyph;
		this.color = color;
	}

	/**
	 * Two adornments are equal when they are of the same class and color
	 * (subclasses add their own values; the glyphs are not compared).
	 */
	public boolean equals (Object obj)
	{
		return (obj != null && obj.getClass () == getClass () &&
			(color == null ? ((Adornment) obj).color == null : color.equals (((Adornment) obj).color)));
	}

	public int hashCode ()
	{
		return (color == null ? 0 : color.hashCode ());
	}

	/**
	 * Create a copy of the adornment; the glyph copying it points the copy at
	 * itself.
	 */
	protected Object clone ()
	{
		try
		{
			return (super.clone ());
		}
		catch (CloneNotSupportedException e)
		{
			ApplicationEnvironment.getApplicationEnvironment ().logBug ("Clone error.", e);

			return (null);
		}
	}

	public Color getColor ()
	{
		return (color);
	}

	public void setColor (Color newColor)
	{
		color = newColor;
	}

	/**
	 * Paint the adornment.
	 * @param baseColor If not null, the area of the adornment is painted in this
	 * color as a highlight instead of the adornment itself.
	 */
	public abstract void paint (Graphics g, CoordConverter coords, DisplayProperties props,
		Glyph.EditVisualCues visualCues, Color baseColor);

	/**
	 * Get the shape within which the mouse touches the adornment.
	 * @return The shape, or null when there is none.
	 */
	public abstract Shape getBoundingShape (Graphics g, CoordConverter coords);

	/**
	 * Get the outline drawn around the adornment when it is selected.
	 */
	public Shape getSelectionOutline (Graphics g, CoordConverter coords)
	{
		return (getBoundingShape (g, coords));
	}

	/**
	 * Move what the adornment keeps of its display position along with its
	 * glyph; this adornment keeps nothing.
	 * @param xAmt The distance to move to the right, in pixels.
	 * @param yAmt The distance to move down.
	 */
	public void translateBy (int xAmt, int yAmt)
	{
	}

	/**
	 * Forget what the adornment keeps of its display position; this adornment
	 * keeps nothing.
	 */
	public void flushDisplayCoordinates ()
	{
	}

	public abstract void toDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords);

	public abstract void toExtendedDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords);

	public abstract void toKMZ (Document doc, ArrayList<Element> elements, HashMap<String, Element> styles,
		HashSet<File> files, Graphics g, CoordConverter coords);

	/**
	 * Create the KML placemark of the adornment, named after its glyph.
	 */
	protected Element createKMLPlacemarkElement (Document doc)
	{
		return (glyph.createKMLPlacemarkElement (doc));
	}

	/**
	 * Create a KML icon style that shows no icon.
	 */
	protected Element createBlankKMLIconStyle (Document doc)
	{
		return (glyph.createBlankKMLIconStyle (doc));
	}

	/**
	 * Create the KML line style of the adornment: its color, and the width of
	 * its glyph's line.
	 */
	protected Element createKMLLineStyle (Document doc)
	{
		Element lineStyle = doc.createElement ("LineStyle");

		lineStyle.appendChild (glyph.createElement (doc, "color", glyph.getColorAsABGR (color)));
		lineStyle.appendChild (glyph.createElement (doc, "width", Integer.toString (glyph.getThickness () + 1)));

		return (lineStyle);
	}
}
