package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A label on a line, centred on the point a fraction of the way along it
 * (the value of a contour). While its text is edited it shows the selection
 * and the caret, and hands its laid-out text to the edit.
 */
public class LabelAdornment extends RenderedAdornment
{
	/**
	 * Where the label is, as a fraction of the length of the line.
	 */
	protected double fraction;

	/**
	 * The font and text of the label, and the DGM font it is written with.
	 */
	protected Font font;
	protected String text;
	protected short dgmFont;

	/**
	 * The laid-out text, and the edit of the text while it is edited.
	 */
	protected transient TextLayout textLayout = null;
	protected transient TextEditableGlyph.TextEdit edit = null;

	/**
	 * Create a label on a glyph's line.
	 * @param glyph The glyph.
	 * @param fraction Where the label is, as a fraction of the line's length.
	 * @param color The color of the text.
	 * @param font The font of the text.
	 * @param text The text.
	 * @param dgmFont The DGM font the label is written with (a DGMConstants
	 * FONT_ value).
	 */
	public LabelAdornment (MultiPointGlyph glyph, double fraction, Color color, Font font, String text, short dgmFont)
	{
		super (glyph, color);
		this.fraction = fraction;
		this.font = font;
		this.text = (text == null ? "" : text);
		this.dgmFont = dgmFont;
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && fraction == ((LabelAdornment) obj).fraction &&
			text.equals (((LabelAdornment) obj).text) && font.equals (((LabelAdornment) obj).font));
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + Double.valueOf (fraction).hashCode () + text.hashCode ()) %
			Integer.MAX_VALUE));
	}

	protected Object clone ()
	{
		LabelAdornment label = (LabelAdornment) super.clone ();

		if (label != null)
		{
			label.textLayout = null;
			label.edit = null;
		}

		return (label);
	}

	public double getFraction ()
	{
		return (fraction);
	}

	public void setFraction (double newFraction)
	{
		fraction = newFraction;
	}

	public void setText (String newText)
	{
		text = newText;
		textLayout = null;
	}

	public void setFont (Font newFont)
	{
		font = newFont;
		textLayout = null;
	}

	/**
	 * Start showing an edit of the text: from the next paint, the label hands
	 * its laid-out text to the edit and shows its selection and caret.
	 * @param textEdit The edit.
	 * @param editor The editor the text is typed in.
	 */
	public void startTextEdit (TextEditableGlyph.TextEdit textEdit, GlyphTextEditor editor)
	{
		edit = textEdit;
	}

	public void finishTextEdit ()
	{
		edit = null;
	}

	/**
	 * Paint the text centred on its point of the line; with a base color, paint
	 * the rectangle around the text in that color instead.
	 */
	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, Glyph.EditVisualCues visualCues,
		Color baseColor)
	{
		Point origin = getOrigin (g, coords);

		if (origin == null)
		{
			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		if (baseColor != null)
		{
			g2.setColor (baseColor);
			g2.fill (getBoundingShape (g, coords));

			return;
		}

		AffineTransform toText = AffineTransform.getTranslateInstance (origin.x, origin.y);

		if (edit != null)
		{
			// The edit maps display points to points relative to the start of the baseline.

			edit.textLayout = new TextLayout[] {textLayout};
			edit.lineOffsets = new int[] {0};
			edit.linePixelOffsets = new int[] {0};
			edit.lineHeight = (int) Math.ceil (textLayout.getAscent () + textLayout.getDescent () + textLayout.getLeading ());
			edit.setRotationParameters (AffineTransform.getTranslateInstance (-origin.x, -origin.y), new Dimension (0, 0));

			if (edit.anchorPos != -1 && edit.anchorPos != edit.caretPos && text.length () > 0)
			{
				int start = Math.max (0, Math.min (Math.min (edit.anchorPos, edit.caretPos), text.length ()));
				int end = Math.max (0, Math.min (Math.max (edit.anchorPos, edit.caretPos), text.length ()));

				g2.setColor (ApplicationEnvironment.getApplicationEnvironment ().getSelectedBackgroundColor ());
				g2.fill (toText.createTransformedShape (textLayout.getLogicalHighlightShape (start, end)));
			}
		}

		if (color != null && text.length () > 0)
		{
			g2.setColor (props.transform (color));
			textLayout.draw (g2, origin.x, origin.y);
		}

		if (edit != null && edit.caretPos >= 0 && edit.caretInTextColor)
		{
			Shape caret = textLayout.getCaretShapes (Math.min (edit.caretPos, textLayout.getCharacterCount ()))[0];

			g2.setColor (props.transform (color));
			g2.draw (toText.createTransformedShape (caret));
		}
	}

	/**
	 * The rectangle around the text, two pixels wider on each side.
	 */
	public Shape getBoundingShape (Graphics g, CoordConverter coords)
	{
		Point origin = getOrigin (g, coords);

		if (origin == null)
		{
			return (null);
		}

		Rectangle rect = new Rectangle (origin.x, origin.y - (int) Math.ceil (textLayout.getAscent ()),
			(int) Math.ceil (textLayout.getAdvance ()),
			(int) Math.ceil (textLayout.getAscent () + textLayout.getDescent ()));

		rect.grow (2, 2);

		return (rect);
	}

	public void toDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		addTextToDGM (dgm, g, coords, asGeographicCoords);
	}

	public void toExtendedDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		dgm.setColorEx (color);
		addTextToDGM (dgm, g, coords, asGeographicCoords);
	}

	/**
	 * Write the label as a KML placemark named with its text at its point.
	 */
	public void toKMZ (Document doc, ArrayList<Element> elements, HashMap<String, Element> styles, HashSet<File> files,
		Graphics g, CoordConverter coords)
	{
		Point center = glyph.getPointAtFractionAlong (fraction, g, coords);
		Coordinate location = (center == null ? null : coords.convert (center));

		if (location == null)
		{
			return;
		}

		Element placemark = doc.createElement ("Placemark");
		Element style = doc.createElement ("Style");
		Element labelStyle = doc.createElement ("LabelStyle");

		placemark.appendChild (glyph.createElement (doc, "name", text));
		style.appendChild (createBlankKMLIconStyle (doc));
		labelStyle.appendChild (glyph.createElement (doc, "color", glyph.getColorAsABGR (color)));
		style.appendChild (labelStyle);
		placemark.appendChild (style);
		placemark.appendChild (glyph.createKMLPoint (doc, location));
		elements.add (placemark);
	}

	/**
	 * Get the start of the baseline of the text, placed so that the text is
	 * centred on its point of the line; lay the text out if need be.
	 * @return The display point, or null when the line has no point.
	 */
	private Point getOrigin (Graphics g, CoordConverter coords)
	{
		Point center = glyph.getPointAtFractionAlong (fraction, g, coords);

		if (center == null)
		{
			return (null);
		}

		if (textLayout == null)
		{
			// An empty text is laid out as a space, so it has a size and a caret position.

			FontRenderContext context = (g instanceof Graphics2D ? ((Graphics2D) g).getFontRenderContext () :
				new FontRenderContext (null, true, true));

			textLayout = new TextLayout (text.length () == 0 ? " " : text, font, context);
		}

		return (new Point ((int) Math.round (center.x - textLayout.getAdvance () / 2),
			(int) Math.round (center.y + (textLayout.getAscent () - textLayout.getDescent ()) / 2)));
	}

	/**
	 * Add the text to a DGM, centred on its point.
	 */
	private void addTextToDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		Point center = glyph.getPointAtFractionAlong (fraction, g, coords);
		Coordinate c = (center == null ? null : coords.convert (center));

		if (c == null || text.length () == 0)
		{
			return;
		}

		short x, y;

		if (asGeographicCoords)
		{
			Point pt = coords.convert (c, false);

			x = (short) pt.x;
			y = (short) pt.y;
		}
		else
		{
			x = (short) (c.getX () * 60. + 0.5);
			y = (short) (-c.getY () * 60. + 0.5);
		}

		dgm.setFont (dgmFont);
		dgm.setTextAlignment (DGMArray.TEXT_ALIGNMENT_HORIZONTAL_MIDDLE, DGMArray.TEXT_ALIGNMENT_VERTICAL_MIDDLE);
		dgm.addText (x, y, text);
	}
}
