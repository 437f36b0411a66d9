package fsl.tools.glyph;

import fsl.broadcast.BroadcastItem;
import fsl.util.DisplayProperties;
import fsl.util.DrawingColorInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The base of all glyphs: it holds the color and frame every glyph has, the
 * editing-action plumbing (which actions apply, how they are configured to show
 * the glyph's current values, the start and end of an edit), the painting of a
 * glyph into an image, the visual cues drawn while a glyph is being edited, and
 * helpers for reading configuration actions and for writing KML.
 */
public abstract class GlyphImpl implements Glyph
{
	/**
	 * A shape drawn over a glyph to show where it can be edited.
	 */
	public static class VisualCue
	{
		/**
		 * The shape to draw.
		 */
		public Shape shape;

		/**
		 * The color to draw it in.
		 */
		public Color color;

		/**
		 * When true, the shape is filled as well as outlined.
		 */
		public boolean fill;

		public VisualCue (Shape shape, Color color, boolean fill)
		{
			this.shape = shape;
			this.color = color;
			this.fill = fill;
		}
	}

	/**
	 * The color of the cues marking the nodes of a glyph.
	 */
	protected static final Color VISUAL_CUE_PRIMARY_COLOR = new Color (255, 255, 255);

	/**
	 * The color of the cues marking where a node may be inserted.
	 */
	protected static final Color VISUAL_CUE_SECONDARY_COLOR = new Color (176, 176, 176);

	/**
	 * The colors of the haze around a cue, from the strongest to the lightest.
	 */
	protected static final Color VISUAL_CUE_STRONG_HAZE_COLOR = new Color (0, 0, 0, 192);
	protected static final Color VISUAL_CUE_MEDIUM_HAZE_COLOR = new Color (0, 0, 0, 128);
	protected static final Color VISUAL_CUE_LIGHT_HAZE_COLOR = new Color (0, 0, 0, 64);

	/**
	 * The editing actions that apply to every kind of glyph: moving, layering,
	 * copying to other frames, deleting and coloring.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS = EnumSet.of (EditingAction.MOVE,
		EditingAction.LAYER_MENU, EditingAction.MOVE_BACKWARD, EditingAction.MOVE_FORWARD, EditingAction.MOVE_TO_BACK,
		EditingAction.MOVE_TO_FRONT, EditingAction.COPY, EditingAction.COPY_TO_FRAME_MENU,
		EditingAction.COPY_TO_PREVIOUS_FRAME, EditingAction.COPY_TO_NEXT_FRAME,
		EditingAction.COPY_TO_NEXT_FRAME_AND_ADVANCE, EditingAction.COPY_TO_ALL_FRAMES,
		EditingAction.COPY_TO_ALL_FRAMES_AND_ADVANCE, EditingAction.DELETE, EditingAction.COLOR);

	/**
	 * The glyph's color (may be null for a glyph that is colored later).
	 */
	protected Color color;

	/**
	 * The time-series frame the glyph belongs to, or ALL_FRAMES.
	 */
	protected int frame;

	/**
	 * The edit currently being performed on the glyph.
	 */
	protected transient Glyph.EditType editType = EditType.NONE;

	/**
	 * The last display point of the mouse while the glyph is being moved.
	 */
	protected transient Point lastPoint = null;

	/**
	 * The image last made by paintAsImage(), and what it was made with.
	 */
	protected transient Glyph.ImageAndOffset cachedImageAndOffset = null;
	private transient EditVisualCues cachedVisualCues = null;
	private transient Color cachedBaseColor = null;
	private transient boolean cachedFilled = false;

	/**
	 * Get a choice action from a map of configuration actions.
	 * @param identifier The identifier of the action.
	 * @param actions The configuration actions.
	 * @return The action, or null if there is no choice action of that name.
	 */
	protected static ChoiceAction getChoiceAction (String identifier, HashMap<String, ConfigAction> actions)
	{
		ConfigAction action = (actions == null ? null : actions.get (identifier));

		return (action instanceof ChoiceAction ? (ChoiceAction) action : null);
	}

	/**
	 * Get the state of a toggle action from a map of configuration actions.
	 * @param identifier The identifier of the action.
	 * @param actions The configuration actions.
	 * @param defaultState The state to use when there is no such toggle action.
	 * @return The state.
	 */
	protected static boolean getToggleState (String identifier, HashMap<String, ConfigAction> actions,
		boolean defaultState)
	{
		ConfigAction action = (actions == null ? null : actions.get (identifier));

		return (action instanceof ToggleAction ? ((ToggleAction) action).getState () : defaultState);
	}

	/**
	 * Convert a string to an integer within limits.
	 * @param value The string.
	 * @param min The smallest allowed value.
	 * @param max The largest allowed value.
	 * @param defaultValue The value to use when the string is missing, not a
	 * number, or outside the limits.
	 * @return The integer.
	 */
	protected static int convertStringToInteger (String value, int min, int max, int defaultValue)
	{
		if (value == null)
		{
			return (defaultValue);
		}

		try
		{
			int i = Integer.parseInt (value.trim ());

			return (i < min || i > max ? defaultValue : i);
		}
		catch (NumberFormatException e)
		{
			return (defaultValue);
		}
	}

	/**
	 * Get a color from a choice action whose value is "R G B".
	 * @param identifier The identifier of the action.
	 * @param actions The configuration actions.
	 * @param defaultColor The color to use when there is no usable action.
	 * @return The color.
	 */
	protected static Color getColor (String identifier, HashMap<String, ConfigAction> actions, Color defaultColor)
	{
		ChoiceAction action = getChoiceAction (identifier, actions);
		Color c = (action == null ? null : convertRGBStringToColor (action.getValue ()));

		return (c == null ? defaultColor : c);
	}

	/**
	 * Get a font family name from a choice action.
	 * @param identifier The identifier of the action.
	 * @param actions The configuration actions.
	 * @return The family name, or "SansSerif" when there is no such action.
	 */
	protected static String getFontFamily (String identifier, HashMap<String, ConfigAction> actions)
	{
		ChoiceAction action = getChoiceAction (identifier, actions);

		return (action == null || action.getValue () == null ? "SansSerif" : action.getValue ());
	}

	/**
	 * Get a symbol size from a choice action, whose value is either a size
	 * identifier (S, M, L, X) or a size multiplier.
	 * @param identifier The identifier of the action.
	 * @param actions The configuration actions.
	 * @return The size; M when there is no usable action. Never null.
	 */
	protected static Glyph.Size getSize (String identifier, HashMap<String, ConfigAction> actions)
	{
		ChoiceAction action = getChoiceAction (identifier, actions);

		if (action == null || action.getValue () == null)
		{
			return (Size.M);
		}

		Size size = Size.typeFor (action.getValue ());

		if (size == null)
		{
			try
			{
				size = Size.typeFor (Double.parseDouble (action.getValue ()));
			}
			catch (NumberFormatException e)
			{
				size = null;
			}
		}

		return (size == null ? Size.M : size);
	}

	/**
	 * Convert an "R G B" string to a color.
	 * @param rgb The string.
	 * @return The color, or null if the string is not an "R G B" string.
	 */
	protected static Color convertRGBStringToColor (String rgb)
	{
		return (rgb == null ? null : DrawingColorInfo.getColorFromString (rgb));
	}

	/**
	 * Convert a color to an "R G B" string.
	 * @param c The color.
	 * @return The string.
	 */
	protected static String convertColorToRGBString (Color c)
	{
		return (DrawingColorInfo.getStringFromColor (c));
	}

	/**
	 * Create a glyph. The values are read from the maps at once: no reference to
	 * them is kept.
	 * @param attributes The glyph's attributes; "frameIndex" (Integer) is read
	 * here, ALL_FRAMES when absent.
	 * @param actions The glyph's configuration actions; "color" ("R G B") is read
	 * here, white when absent.
	 */
	protected GlyphImpl (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		Object frameIndex = attributes.get (FRAME_INDEX);

		frame = (frameIndex instanceof Integer ? ((Integer) frameIndex).intValue () : ALL_FRAMES);
		color = getColor ("color", actions, Color.white);
	}

	/**
	 * Transient fields are not restored when a glyph is read from a file (by
	 * Java serialization or XStream); a glyph read from a file is not being
	 * edited.
	 */
	protected Object readResolve ()
	{
		editType = EditType.NONE;

		return (this);
	}

	/**
	 * Two glyphs are equal when they are of the same class and have the same
	 * color and frame (subclasses add their own values).
	 */
	public boolean equals (Object obj)
	{
		if (obj == null || obj.getClass () != getClass ())
		{
			return (false);
		}

		GlyphImpl other = (GlyphImpl) obj;

		return (frame == other.frame && (color == null ? other.color == null : color.equals (other.color)));
	}

	public int hashCode ()
	{
		return ((int) (((long) (color == null ? 0 : color.hashCode ()) + frame) % Integer.MAX_VALUE));
	}

	/**
	 * Create a copy of this glyph; subclasses copy what must not be shared and
	 * drop what is cached for display.
	 */
	public Object clone ()
	{
		GlyphImpl glyph = null;

		try
		{
			glyph = (GlyphImpl) super.clone ();
			glyph.cachedImageAndOffset = null;
		}
		catch (CloneNotSupportedException e)
		{
			ApplicationEnvironment.getApplicationEnvironment ().logBug ("Clone error.", e);
		}

		return (glyph);
	}

	/**
	 * A glyph's shadow copy is a complete copy.
	 */
	public BroadcastItem createShadowCopy ()
	{
		return ((BroadcastItem) clone ());
	}

	/**
	 * A glyph carries its whole state, so the modified copy is a copy of the
	 * glyph given.
	 */
	public BroadcastItem createModifiedCopy (BroadcastItem item, int changes)
	{
		return (item instanceof GlyphImpl ? (BroadcastItem) ((GlyphImpl) item).clone () : null);
	}

	/**
	 * A glyph's shadow copy is complete, so it has no components to send after
	 * it.
	 */
	public Object[] breakDownIntoComponents ()
	{
		return (new Object[] {new BroadcastItem[0], new int[0]});
	}

	/**
	 * Paint the glyph into an image the size of its bounding rectangle. The base
	 * color, if given, is painted first as the highlight around the glyph; the
	 * glyph itself is painted over it when filled is true (or when there is no
	 * base color). The image is kept until the glyph or the display changes.
	 */
	public ImageAndOffset paintAsImage (Graphics g, CoordConverter coords, Rectangle bounds, EditVisualCues visualCues,
		Color baseColor, boolean filled)
	{
		boolean editing = (editType != EditType.NONE);

		if (cachedImageAndOffset != null && !editing && visualCues == cachedVisualCues && filled == cachedFilled &&
			(baseColor == null ? cachedBaseColor == null : baseColor.equals (cachedBaseColor)))
		{
			return (cachedImageAndOffset);
		}

		Rectangle rect = getBoundingRect (g, coords);

		if (rect == null || rect.width <= 0 || rect.height <= 0)
		{
			return (null);
		}

		if (bounds != null && (!bounds.contains (rect.x, rect.y) ||
			!bounds.contains (rect.x + rect.width - 1, rect.y + rect.height - 1)))
		{
			return (null);
		}

		BufferedImage image = new BufferedImage (rect.width, rect.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D imageGraphics = image.createGraphics ();

		imageGraphics.translate (-rect.x, -rect.y);

		if (baseColor != null)
		{
			paint (imageGraphics, coords, DisplayProperties.DEFAULT, visualCues, baseColor);
		}

		if (filled || baseColor == null)
		{
			paint (imageGraphics, coords, DisplayProperties.DEFAULT, visualCues, null);
		}

		imageGraphics.dispose ();

		ImageAndOffset result = new ImageAndOffset (image, new Dimension (rect.x, rect.y));

		if (!editing)
		{
			cachedImageAndOffset = result;
			cachedVisualCues = visualCues;
			cachedBaseColor = baseColor;
			cachedFilled = filled;
		}

		return (result);
	}

	public void flushDisplayCoordinates ()
	{
		cachedImageAndOffset = null;
	}

	/**
	 * Return the configured actions, out of the possible ones, that apply to this
	 * glyph. Menu openers are left out unless menus are shown; without menus the
	 * actions that depend on the point or open a window are left out too.
	 */
	public Map<String, ConfigAction> getValidEditingActions (HashMap<String, ConfigAction> possibleActions, Point p,
		Graphics g, CoordConverter coords, boolean showMenus)
	{
		HashMap<String, ConfigAction> valid = new HashMap<String, ConfigAction> ();

		for (EditingAction action: getValidEditingActions ())
		{
			if (action.getIdentifier () == null || (!showMenus && EditingAction.isMenu (action)))
			{
				continue;
			}

			ConfigAction possible = possibleActions.get (action.getIdentifier ());

			if (possible != null)
			{
				ConfigAction configured = getConfiguredEditingAction (action, possible, p, g, coords, !showMenus);

				if (configured != null)
				{
					valid.put (action.getIdentifier (), configured);
				}
			}
		}

		return (valid);
	}

	/**
	 * Get the editing actions that apply to this kind of glyph.
	 * @return The set of actions.
	 */
	protected abstract Set<EditingAction> getValidEditingActions ();

	/**
	 * Get an action configured for this glyph: a copy showing the glyph's current
	 * value for actions that have one, the action itself for plain commands, or
	 * null when the action does not apply.
	 * @param action The editing action.
	 * @param baseAction The possible action to configure.
	 * @param p The point the action is asked for at, or null.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @param withoutPoint When true, actions that depend on the point or open a
	 * window do not apply.
	 * @return The configured action, or null.
	 */
	protected ConfigAction getConfiguredEditingAction (EditingAction action, ConfigAction baseAction, Point p,
		Graphics g, CoordConverter coords, boolean withoutPoint)
	{
		if (action == EditingAction.COLOR)
		{
			ChoiceAction configured = (ChoiceAction) baseAction.clone ();

			configured.setValue (color == null ? null : convertColorToRGBString (color));

			return (configured);
		}

		return (baseAction);
	}

	/**
	 * Start an edit. Here only COLOR is handled, which takes effect at once.
	 * @return True when the glyph now expects edit() calls.
	 */
	public boolean startEdit (EditingAction action, ConfigAction configAction, MouseEvent e, Graphics g,
		CoordConverter coords)
	{
		if (action == EditingAction.COLOR && configAction instanceof ChoiceAction)
		{
			Color newColor = convertRGBStringToColor (((ChoiceAction) configAction).getValue ());

			if (newColor != null)
			{
				setColor (newColor);
			}
		}

		return (false);
	}

	/**
	 * Continue an edit; there is none to continue here.
	 * @return False, as no edit is in progress.
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		return (false);
	}

	public void finishEdit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		editType = EditType.NONE;
	}

	public EditType getEdit ()
	{
		return (editType);
	}

	public int getCursorForCurrentEdit ()
	{
		if (editType == EditType.NONE)
		{
			return (java.awt.Cursor.DEFAULT_CURSOR);
		}
		else if (editType == EditType.MOVE)
		{
			return (java.awt.Cursor.HAND_CURSOR);
		}
		else
		{
			return (java.awt.Cursor.CROSSHAIR_CURSOR);
		}
	}

	public Color getColor ()
	{
		return (color);
	}

	public void setColor (Color c)
	{
		color = c;
		cachedImageAndOffset = null;
	}

	public int getFrame ()
	{
		return (frame);
	}

	public void setFrame (int frameIndex)
	{
		frame = frameIndex;
	}

	/**
	 * Add to a list the cues marking a point that can be edited: a circle of the
	 * given size and two rings of haze around it.
	 */
	protected void createVisualCueCircle (double x, double y, Color primary, Color strongHaze, Color mediumHaze,
		double size, boolean fill, ArrayList<VisualCue> cues)
	{
		cues.add (new VisualCue (new Ellipse2D.Double (x - size / 2, y - size / 2, size, size), primary, fill));
		cues.add (new VisualCue (new Ellipse2D.Double (x - size / 2 - 1, y - size / 2 - 1, size + 2, size + 2),
			strongHaze, false));
		cues.add (new VisualCue (new Ellipse2D.Double (x - size / 2 - 2, y - size / 2 - 2, size + 4, size + 4),
			mediumHaze, false));
	}

	/**
	 * Draw the marker of the point being dragged.
	 */
	protected void drawActiveEditingPoint (Graphics g, double x, double y)
	{
		ArrayList<VisualCue> cues = new ArrayList<VisualCue> ();

		createVisualCueCircle (x, y, VISUAL_CUE_PRIMARY_COLOR, VISUAL_CUE_STRONG_HAZE_COLOR,
			VISUAL_CUE_MEDIUM_HAZE_COLOR, 7, true, cues);

		for (VisualCue cue: cues)
		{
			g.setColor (cue.color);
			((Graphics2D) g).draw (cue.shape);

			if (cue.fill)
			{
				((Graphics2D) g).fill (cue.shape);
			}
		}
	}

	/**
	 * Create an element holding a text.
	 */
	protected Element createElement (Document doc, String tag, String text)
	{
		Element element = doc.createElement (tag);

		if (text != null)
		{
			element.appendChild (doc.createTextNode (text));
		}

		return (element);
	}

	/**
	 * Get a color as KML writes it: "aabbggrr" in hexadecimal.
	 */
	protected String getColorAsABGR (Color c)
	{
		return (String.format ("%02x%02x%02x%02x", c.getAlpha (), c.getBlue (), c.getGreen (), c.getRed ()));
	}

	/**
	 * Create the KML placemark of this glyph, named after the kind of glyph.
	 */
	protected Element createKMLPlacemarkElement (Document doc)
	{
		Element placemark = doc.createElement ("Placemark");

		placemark.appendChild (createElement (doc, "name", getClass ().getSimpleName ()));

		return (placemark);
	}

	/**
	 * Create a KML icon style that shows no icon.
	 */
	protected Element createBlankKMLIconStyle (Document doc)
	{
		Element iconStyle = doc.createElement ("IconStyle");

		iconStyle.appendChild (createElement (doc, "color", "00ffffff"));
		iconStyle.appendChild (createElement (doc, "scale", "0"));

		return (iconStyle);
	}

	/**
	 * Create a KML icon style showing an icon file, which is referred to by its
	 * name alone (the files of a KMZ are stored side by side).
	 * @param c The color the icon is tinted with, or null.
	 * @param scale The scale of the icon.
	 * @param heading The heading of the icon, in degrees clockwise from north.
	 * @param icon The icon file.
	 */
	protected Element createKMLIconStyle (Document doc, Color c, double scale, double heading, File icon)
	{
		Element iconStyle = doc.createElement ("IconStyle");

		if (c != null)
		{
			iconStyle.appendChild (createElement (doc, "color", getColorAsABGR (c)));
		}

		iconStyle.appendChild (createElement (doc, "scale", Double.toString (scale)));
		iconStyle.appendChild (createElement (doc, "heading", Double.toString (heading)));

		Element iconElement = doc.createElement ("Icon");

		iconElement.appendChild (createElement (doc, "href", icon.getName ()));
		iconStyle.appendChild (iconElement);

		return (iconStyle);
	}

	/**
	 * Create a KML icon style showing an icon file, anchored at a pixel of the
	 * icon.
	 * @param hotSpotX The horizontal pixel of the icon placed at the location.
	 * @param hotSpotY The vertical pixel (from the bottom) placed at the location.
	 */
	protected Element createKMLIconStyle (Document doc, Color c, double scale, double heading, int hotSpotX,
		int hotSpotY, File icon)
	{
		Element iconStyle = createKMLIconStyle (doc, c, scale, heading, icon);
		Element hotSpot = doc.createElement ("hotSpot");

		hotSpot.setAttribute ("x", Integer.toString (hotSpotX));
		hotSpot.setAttribute ("y", Integer.toString (hotSpotY));
		hotSpot.setAttribute ("xunits", "pixels");
		hotSpot.setAttribute ("yunits", "pixels");
		iconStyle.appendChild (hotSpot);

		return (iconStyle);
	}

	/**
	 * Create a KML point at a location.
	 */
	protected Element createKMLPoint (Document doc, Coordinate location)
	{
		Element point = doc.createElement ("Point");

		point.appendChild (createElement (doc, "coordinates", location.getLon () + "," + location.getLat () + ",0"));

		return (point);
	}

	/**
	 * Create a KML linear ring through a list of locations; the ring is closed
	 * if the list does not close it.
	 */
	protected Element createKMLLinearRing (Document doc, ArrayList<Coordinate> locations)
	{
		StringBuffer text = new StringBuffer ();

		for (Coordinate c: locations)
		{
			text.append (c.getLon ()).append (',').append (c.getLat ()).append (",0 ");
		}

		if (locations.size () > 0 && !locations.get (0).equals (locations.get (locations.size () - 1)))
		{
			text.append (locations.get (0).getLon ()).append (',').append (locations.get (0).getLat ()).append (",0");
		}

		Element ring = doc.createElement ("LinearRing");

		ring.appendChild (createElement (doc, "coordinates", text.toString ().trim ()));

		return (ring);
	}
}
