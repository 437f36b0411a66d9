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
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A text glyph: one or more lines of text whose first line hangs from the
 * glyph's location, aligned to the left of it, centered on it or to the right
 * of it. The text is typed in through the GlyphTextEditor when the glyph is
 * created or its text is changed.
 */
public class Annotation extends Symbol implements TextEditableGlyph, TimerRefreshableGlyph
{
	/**
	 * How the lines of text are aligned with the location.
	 */
	public enum HorizontalAlignment
	{
		LEFT ("Left"),
		CENTER ("Center"),
		RIGHT ("Right");

		private static final EnumSet<HorizontalAlignment> allAlignments = EnumSet.allOf (HorizontalAlignment.class);

		private String identifier;

		public static HorizontalAlignment typeFor (String identifier)
		{
			for (HorizontalAlignment a: allAlignments)
			{
				if (a.identifier.equals (identifier))
				{
					return (a);
				}
			}

			return (null);
		}

		private HorizontalAlignment (String identifier)
		{
			this.identifier = identifier;
		}

		public String getIdentifier ()
		{
			return (identifier);
		}
	}

	/**
	 * The editing actions of a text glyph.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS = EnumSet.copyOf (Symbol.ALLOWABLE_EDITS);

	static
	{
		ALLOWABLE_EDITS.addAll (EnumSet.of (EditingAction.TEXT_MENU, EditingAction.CHANGE_TEXT,
			EditingAction.FONT_NAME, EditingAction.FONT_BOLD, EditingAction.FONT_ITALIC,
			EditingAction.FONT_POINT_SIZE, EditingAction.HORIZONTAL_ALIGNMENT));
	}

	/**
	 * The text; lines are separated by newlines.
	 */
	protected String text;

	/**
	 * The font of the text.
	 */
	protected Font font;

	/**
	 * How the lines are aligned with the location.
	 */
	protected HorizontalAlignment horizontalAlignment;

	/**
	 * The laid-out lines, the offset in the text at which each line starts, and
	 * the horizontal pixel offset of each line from the location.
	 */
	protected transient TextLayout[] textLayout = null;
	protected transient int[] lineOffsets = null;
	protected transient int[] linePixelOffsets = null;

	/**
	 * The height of a line and the ascent of the font, in pixels.
	 */
	protected transient int lineHeight = 0;
	protected transient int ascent = 0;

	/**
	 * The font render context the lines were laid out for.
	 */
	protected transient FontRenderContext fontRenderContext = null;

	/**
	 * The outline of the text on the display, or null when not yet computed.
	 */
	protected transient Shape boundingShape = null;

	/**
	 * The state of a text edit, the editor, and the provider of the caret's
	 * blinking.
	 */
	protected transient TriggerProvider triggerProvider = null;
	protected transient TextEdit edit = null;
	protected transient GlyphTextEditor textEditor = null;

	/**
	 * Create a text glyph.
	 * @param attributes The attributes: "frameIndex", "location" and "text".
	 * @param actions The configuration actions: "color", "orientedAlongLatitude",
	 * "fontName", "fontBold", "fontItalic", "fontPointSize" and
	 * "horizontalAlignment".
	 */
	public Annotation (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		super (attributes, actions);

		Object t = attributes.get ("text");

		text = (t instanceof String ? (String) t : "");

		int style = (getToggleState ("fontBold", actions, false) ? Font.BOLD : Font.PLAIN) |
			(getToggleState ("fontItalic", actions, false) ? Font.ITALIC : Font.PLAIN);
		ChoiceAction pointSize = getChoiceAction ("fontPointSize", actions);

		font = new Font (getFontFamily ("fontName", actions), style,
			convertStringToInteger (pointSize == null ? null : pointSize.getValue (), 4, Integer.MAX_VALUE, 12));

		ChoiceAction alignment = getChoiceAction ("horizontalAlignment", actions);

		horizontalAlignment = (alignment == null ? null : HorizontalAlignment.typeFor (alignment.getValue ()));

		if (horizontalAlignment == null)
		{
			horizontalAlignment = HorizontalAlignment.LEFT;
		}
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && obj instanceof Annotation && text.equals (((Annotation) obj).text) &&
			font.equals (((Annotation) obj).font) && horizontalAlignment == ((Annotation) obj).horizontalAlignment);
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + text.hashCode () + font.hashCode ()) % Integer.MAX_VALUE));
	}

	public Object clone ()
	{
		Annotation annotation = null;

		try
		{
			annotation = (Annotation) super.clone ();
			annotation.textLayout = null;
			annotation.fontRenderContext = null;
			annotation.boundingShape = null;
			annotation.triggerProvider = null;
			annotation.edit = null;
			annotation.textEditor = null;
		}
		catch (Exception e)
		{
			ApplicationEnvironment.getApplicationEnvironment ().logBug ("Clone error.", e);
		}

		return (annotation);
	}

	/**
	 * Get the text of the glyph.
	 * @return The text.
	 */
	public String getText ()
	{
		return (text);
	}

	/**
	 * Paint the text, and while it is being edited the selection and the caret.
	 * With a base color, only an outline around the text is painted.
	 */
	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, EditVisualCues visualCues,
		Color baseColor)
	{
		mapToDisplayCoordinates (g, coords);

		if (pixelLoc == null)
		{
			return;
		}

		Graphics2D g2 = (Graphics2D) g;

		if (baseColor != null)
		{
			g2.setColor (props.transform (baseColor));
			g2.draw (boundingShape);

			return;
		}

		AffineTransform saved = g2.getTransform ();

		g2.rotate (Math.toRadians (-getActualOrientation (coords)), pixelLoc.x, pixelLoc.y);

		boolean editing = (editType == EditType.CHANGE_TEXT && edit != null);

		if (editing && edit.anchorPos != -1 && edit.anchorPos != edit.caretPos)
		{
			int start = Math.min (edit.anchorPos, edit.caretPos);
			int end = Math.max (edit.anchorPos, edit.caretPos);

			g2.setColor (ApplicationEnvironment.getApplicationEnvironment ().getSelectedBackgroundColor ());

			for (int line = 0; line < textLayout.length; line++)
			{
				int lineStart = Math.max (start, lineOffsets[line]) - lineOffsets[line];
				int lineEnd = Math.min (end, lineOffsets[line] + getLineLength (line)) - lineOffsets[line];

				if (lineStart < lineEnd)
				{
					g2.fill (AffineTransform.getTranslateInstance (pixelLoc.x + linePixelOffsets[line],
						getBaseline (line)).createTransformedShape (
						textLayout[line].getLogicalHighlightShape (lineStart, lineEnd)));
				}
			}
		}

		g2.setColor (props.transform (color));

		for (int line = 0; line < textLayout.length; line++)
		{
			if (getLineLength (line) > 0)
			{
				textLayout[line].draw (g2, pixelLoc.x + linePixelOffsets[line], getBaseline (line));
			}
		}

		if (editing && edit.caretPos >= 0 && edit.caretInTextColor)
		{
			int line = getLineOf (edit.caretPos);
			Shape caret = textLayout[line].getCaretShapes (edit.caretPos - lineOffsets[line])[0];

			g2.draw (AffineTransform.getTranslateInstance (pixelLoc.x + linePixelOffsets[line],
				getBaseline (line)).createTransformedShape (caret));
		}

		g2.setTransform (saved);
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
	 * Add the text to a KML document as a placemark labeled with the text.
	 */
	public void toKMZ (Document doc, ArrayList<Element> elements, HashMap<String, Element> styles, HashSet<File> files,
		Graphics g, CoordConverter coords)
	{
		if (location == null)
		{
			return;
		}

		Element placemark = doc.createElement ("Placemark");

		placemark.appendChild (createElement (doc, "name", text));

		Element style = doc.createElement ("Style");
		Element labelStyle = doc.createElement ("LabelStyle");

		style.appendChild (createBlankKMLIconStyle (doc));
		labelStyle.appendChild (createElement (doc, "color", getColorAsABGR (color)));
		style.appendChild (labelStyle);
		placemark.appendChild (style);
		placemark.appendChild (createKMLPoint (doc, location));
		elements.add (placemark);
	}

	public void flushDisplayCoordinates ()
	{
		super.flushDisplayCoordinates ();
		boundingShape = null;
	}

	public boolean contains (Point p, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		return (boundingShape != null && boundingShape.contains (p));
	}

	public boolean intersects (Rectangle r, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		return (boundingShape != null && boundingShape.intersects (r));
	}

	public Rectangle getBoundingRect (Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		if (boundingShape == null)
		{
			return (null);
		}

		Rectangle r = boundingShape.getBounds ();

		r.grow (2, 2);

		return (r);
	}

	/**
	 * Start an edit: a new text glyph, once placed, and CHANGE_TEXT start typing
	 * the text; the font and alignment actions take effect at once.
	 */
	public boolean startEdit (EditingAction action, ConfigAction configAction, MouseEvent e, Graphics g,
		CoordConverter coords)
	{
		if (action == EditingAction.FINISH_CREATION)
		{
			super.startEdit (action, configAction, e, g, coords);
			startTextEdit (g, coords);

			return (true);
		}
		else if (action == EditingAction.CHANGE_TEXT)
		{
			if (location == null)
			{
				return (false);
			}

			startTextEdit (g, coords);

			return (true);
		}
		else if (action == EditingAction.FONT_NAME)
		{
			setFont (new Font (((ChoiceAction) configAction).getValue (), font.getStyle (), font.getSize ()));

			return (false);
		}
		else if (action == EditingAction.FONT_POINT_SIZE)
		{
			setFont (new Font (font.getFamily (), font.getStyle (),
				convertStringToInteger (((ChoiceAction) configAction).getValue (), 4, Integer.MAX_VALUE, font.getSize ())));

			return (false);
		}
		else if (action == EditingAction.FONT_BOLD || action == EditingAction.FONT_ITALIC)
		{
			int flag = (action == EditingAction.FONT_BOLD ? Font.BOLD : Font.ITALIC);
			int style = (((ToggleAction) configAction).getState () ? font.getStyle () | flag : font.getStyle () & ~flag);

			setFont (new Font (font.getFamily (), style, font.getSize ()));

			return (false);
		}
		else if (action == EditingAction.HORIZONTAL_ALIGNMENT)
		{
			HorizontalAlignment alignment = HorizontalAlignment.typeFor (((ChoiceAction) configAction).getValue ());

			if (alignment != null)
			{
				horizontalAlignment = alignment;
				textLayout = null;
				flushDisplayCoordinates ();
			}

			return (false);
		}

		return (super.startEdit (action, configAction, e, g, coords));
	}

	/**
	 * While the text is being edited, mouse events place the caret or select
	 * text; a press or release outside the text ends the edit.
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.CHANGE_TEXT)
		{
			if (e.getType () != MouseEvent.Type.PRESS && e.getType () != MouseEvent.Type.DOUBLECLICK &&
				e.getType () != MouseEvent.Type.RELEASE && e.getType () != MouseEvent.Type.MOVE)
			{
				return (true);
			}

			mapToDisplayCoordinates (g, coords);

			if (edit.textLayout == null)
			{
				ApplicationEnvironment.getApplicationEnvironment ().logVerbose ("Cannot process mouse event during edit.");

				return (true);
			}

			Point point = new Point (e.getX (), e.getY ());

			if (e.getType () != MouseEvent.Type.MOVE && !boundingShape.contains (point))
			{
				return (textEditor.respondToMouseEvent (e.getType (), -1));
			}

			return (textEditor.respondToMouseEvent (e.getType (), getCharacterIndex (edit.getRotatedLocation (point))));
		}

		return (super.edit (e, g, coords));
	}

	public void finishEdit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.CHANGE_TEXT)
		{
			triggerProvider.stopRefreshTimer (this);
			edit.caretPos = -1;
			edit.anchorPos = -1;
			editType = EditType.NONE;
			textEditor.cancelEdit ();
			edit.textLayout = null;
			flushDisplayCoordinates ();
		}
		else
		{
			super.finishEdit (e, g, coords);
		}
	}

	public int getCursorForCurrentEdit ()
	{
		return (editType == EditType.CHANGE_TEXT ? java.awt.Cursor.TEXT_CURSOR : super.getCursorForCurrentEdit ());
	}

	public void timerTriggeredRefresh ()
	{
		edit.caretInTextColor = !edit.caretInTextColor;
	}

	public TextEdit getTextEditData ()
	{
		return (edit);
	}

	/**
	 * Called when the text, the caret or the selection changed during an edit.
	 * @param newText The text.
	 * @param cp The caret position.
	 * @param ap The anchor of the selection, or -1 when nothing is selected.
	 */
	public void textChangeOccurred (String newText, int cp, int ap)
	{
		if (!text.equals (newText))
		{
			// The new text is laid out at once, so the editor may move between lines before the next paint.

			text = newText;
			layOutText ();
			handLayoutToEdit ();
		}

		edit.caretPos = cp;
		edit.anchorPos = ap;
		flushDisplayCoordinates ();
	}

	/**
	 * Called when the text editor finished the edit.
	 * @param newText The text to keep.
	 * @param aborted True if the edit was cancelled.
	 */
	public void textEditFinished (String newText, boolean aborted)
	{
		text = newText;
		textLayout = null;
		triggerProvider.stopRefreshTimer (this);
		edit.anchorPos = -1;
		edit.caretPos = -1;
		editType = EditType.NONE;
		edit.textLayout = null;
		flushDisplayCoordinates ();
	}

	protected Set<EditingAction> getValidEditingActions ()
	{
		return (ALLOWABLE_EDITS);
	}

	protected ConfigAction getConfiguredEditingAction (EditingAction action, ConfigAction baseAction, Point p,
		Graphics g, CoordConverter coords, boolean withoutPoint)
	{
		switch (action)
		{
			case CHANGE_TEXT:
				return (withoutPoint ? null : baseAction);

			case TEXT_MENU:
				return (baseAction);

			case FONT_NAME:
			{
				ChoiceAction choice = (ChoiceAction) baseAction.clone ();

				choice.setValue (ApplicationEnvironment.getApplicationEnvironment ().doesFontFamilyExist (
					font.getFamily ()) ? font.getFamily () : "SansSerif");

				return (choice);
			}

			case FONT_POINT_SIZE:
			{
				ChoiceAction choice = (ChoiceAction) baseAction.clone ();

				choice.setValue (Integer.toString (font.getSize ()));

				return (choice);
			}

			case FONT_BOLD:
			case FONT_ITALIC:
			{
				ToggleAction toggle = (ToggleAction) baseAction.clone ();

				toggle.setState (action == EditingAction.FONT_BOLD ? font.isBold () : font.isItalic ());

				return (toggle);
			}

			case HORIZONTAL_ALIGNMENT:
			{
				ChoiceAction choice = (ChoiceAction) baseAction.clone ();

				choice.setValue (horizontalAlignment.getIdentifier ());

				return (choice);
			}

			default:
				return (super.getConfiguredEditingAction (action, baseAction, p, g, coords, withoutPoint));
		}
	}

	/**
	 * Compute the display location, the laid-out lines and the outline of the
	 * text; while the text is edited, hand the layout to the edit.
	 */
	protected void mapToDisplayCoordinates (Graphics g, CoordConverter coords)
	{
		super.mapToDisplayCoordinates (g, coords);

		if (pixelLoc == null)
		{
			return;
		}

		if (textLayout == null)
		{
			fontRenderContext = (g instanceof Graphics2D ? ((Graphics2D) g).getFontRenderContext () : null);
			layOutText ();
		}

		if (boundingShape == null)
		{
			double angle = Math.toRadians (getActualOrientation (coords));
			Rectangle box = null;

			for (int line = 0; line < textLayout.length; line++)
			{
				int width = (getLineLength (line) > 0 ? (int) Math.ceil (textLayout[line].getAdvance ()) : 0);
				Rectangle r = new Rectangle (pixelLoc.x + linePixelOffsets[line], pixelLoc.y + line * lineHeight,
					width, lineHeight);

				box = (box == null ? r : box.union (r));
			}

			box.grow (2, 2);
			boundingShape = AffineTransform.getRotateInstance (-angle, pixelLoc.x, pixelLoc.y)
				.createTransformedShape (box);

			if (edit != null)
			{
				// The edit maps display points to points relative to the start of the first line's baseline.

				AffineTransform toText = AffineTransform.getTranslateInstance (-pixelLoc.x, -pixelLoc.y - ascent);

				toText.rotate (angle, pixelLoc.x, pixelLoc.y);
				edit.setRotationParameters (toText, new Dimension (0, 0));
				handLayoutToEdit ();
			}
		}
	}

	/**
	 * Start typing the text.
	 */
	protected void startTextEdit (Graphics g, CoordConverter coords)
	{
		editType = EditType.CHANGE_TEXT;

		if (edit == null)
		{
			edit = new TextEdit ();
		}

		if (textEditor == null)
		{
			textEditor = GlyphTextEditor.getGlyphTextEditor ();
		}

		edit.caretInTextColor = true;
		flushDisplayCoordinates ();
		mapToDisplayCoordinates (g, coords);

		if (triggerProvider == null)
		{
			triggerProvider = ApplicationEnvironment.getApplicationEnvironment ().getTimerTriggerProvider ();
		}

		triggerProvider.startRefreshTimer (this, 500);
		textEditor.startEdit (this, text, true);
	}

	/**
	 * Set the font of the text.
	 */
	protected void setFont (Font newFont)
	{
		font = newFont;
		textLayout = null;
		flushDisplayCoordinates ();
	}

	/**
	 * Give the laid-out lines to the text edit.
	 */
	private void handLayoutToEdit ()
	{
		edit.textLayout = textLayout;
		edit.lineOffsets = lineOffsets;
		edit.linePixelOffsets = linePixelOffsets;
		edit.lineHeight = lineHeight;
	}

	/**
	 * Lay out each line of the text.
	 */
	private void layOutText ()
	{
		if (fontRenderContext == null)
		{
			fontRenderContext = new FontRenderContext (null, true, true);
		}

		String[] lines = text.split ("\n", -1);

		textLayout = new TextLayout[lines.length];
		lineOffsets = new int[lines.length];
		linePixelOffsets = new int[lines.length];

		int offset = 0;

		for (int line = 0; line < lines.length; line++)
		{
			// An empty line is laid out as a space, so it has a height and a caret position.

			textLayout[line] = new TextLayout (lines[line].length () == 0 ? " " : lines[line], font, fontRenderContext);

			double width = (lines[line].length () == 0 ? 0 : textLayout[line].getAdvance ());

			lineOffsets[line] = offset;
			linePixelOffsets[line] = (horizontalAlignment == HorizontalAlignment.LEFT ? 0 :
				-(int) (width / (horizontalAlignment == HorizontalAlignment.CENTER ? 2 : 1) + 0.5));
			offset += lines[line].length () + 1;
		}

		ascent = (int) Math.ceil (textLayout[0].getAscent ());
		lineHeight = (int) Math.ceil (textLayout[0].getAscent () + textLayout[0].getDescent () +
			textLayout[0].getLeading ());
	}

	/**
	 * Get the number of characters of a line, without its newline.
	 */
	private int getLineLength (int line)
	{
		return ((line + 1 < lineOffsets.length ? lineOffsets[line + 1] - 1 : text.length ()) - lineOffsets[line]);
	}

	/**
	 * Get the line holding a position in the text.
	 */
	private int getLineOf (int position)
	{
		int line = 0;

		while (line + 1 < lineOffsets.length && lineOffsets[line + 1] <= position)
		{
			line++;
		}

		return (line);
	}

	/**
	 * Get the vertical display position of a line's baseline, before rotation.
	 */
	private int getBaseline (int line)
	{
		return (pixelLoc.y + ascent + line * lineHeight);
	}

	/**
	 * Get the position in the text nearest to a point given relative to the
	 * start of the first line's baseline.
	 */
	private int getCharacterIndex (Point p)
	{
		int line = (int) Math.floor ((p.y + ascent) / (double) lineHeight);

		line = Math.max (0, Math.min (line, textLayout.length - 1));

		int index = textLayout[line].hitTestChar (p.x - linePixelOffsets[line], p.y - line * lineHeight)
			.getInsertionIndex ();

		return (lineOffsets[line] + Math.min (index, getLineLength (line)));
	}

	/**
	 * Add each line of the text to a DGM, hanging from its own start point.
	 */
	private void addTextToDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean asGeographicCoords)
	{
		mapToDisplayCoordinates (g, coords);

		if (pixelLoc == null)
		{
			return;
		}

		dgm.setTextAlignment (horizontalAlignment == HorizontalAlignment.LEFT ? DGMArray.TEXT_ALIGNMENT_HORIZONTAL_LEFT :
			(horizontalAlignment == HorizontalAlignment.CENTER ? DGMArray.TEXT_ALIGNMENT_HORIZONTAL_MIDDLE :
			DGMArray.TEXT_ALIGNMENT_HORIZONTAL_RIGHT), DGMArray.TEXT_ALIGNMENT_VERTICAL_TOP);

		AffineTransform rotation = AffineTransform.getRotateInstance (-Math.toRadians (getActualOrientation (coords)),
			pixelLoc.x, pixelLoc.y);

		for (int line = 0; line < textLayout.length; line++)
		{
			if (getLineLength (line) == 0)
			{
				continue;
			}

			Coordinate c = location;

			if (line > 0)
			{
				Point start = new Point ();

				rotation.transform (new Point (pixelLoc.x, pixelLoc.y + line * lineHeight), start);
				c = coords.convert (start);

				if (c == null)
				{
					continue;
				}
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

			dgm.addText (x, y, text.substring (lineOffsets[line], lineOffsets[line] + getLineLength (line)));
		}
	}
}
