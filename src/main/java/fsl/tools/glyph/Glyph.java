package fsl.tools.glyph;

import fsl.broadcast.BroadcastItem;
import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Glyph attempts to provide a generic interface to any object that may be
 * drawn on top of a video sequence or geographic display for the purpose of
 * showing weather forecast enhancements.
 */

public interface Glyph extends BroadcastItem
{
	/**
	 * This number indicates that this glyph applies to all frames.
	 */
	public static final int ALL_FRAMES = -1000;

	/**
	 * Property key for the glyph's frame index.
	 */
	public static final String FRAME_INDEX = "frameIndex";

	/**
	 * Property key for the glyph's closed-shape state (for glyph editing menus).
	 */
	public static final String CLOSED_SHAPE = "closedShape";

	/**
	 * Property key for the glyph's aloft state.
	 */
	public static final String ALOFT = "aloft";

	/**
	 * Property key for the glyph's space between labels.
	 */
	public static final String SPACE_BETWEEN_LABELS = "spaceBetweenLabels";

	/**
	 * Property key for the glyph's image (when it has been converted).
	 */
	public static final String IMAGE = "image";

	/**
	 * Property key for the glyph's location list identifier (for accessing a sharable
	 * location list).
	 */
	public static final String IDENTIFIER = "identifier";

	/**
	 * Property key for the glyph's text.
	 */
	public static final String TEXT = "text";

	/**
	 * Property key for the glyph's location (for creating a DGM).
	 */
	public static final String LOCATION = "location";

	/**
	 * Property key for the glyph's list of points (for creating a DGM).
	 */
	public static final String POINTS = "points";

	/**
	 * Property key for the glyph-editor menu that applies to a 2-dimensional
	 * glyph that can contain a stacked set of points, lines, polygons, or
	 * raster lattices, but no text objects.
	 */
	public static final String LAYER_MENU = "layerMenu";

	/**
	 * Property key for the glyph-editor "Copy to Frame" menu (for multiple
	 * (time-series) frame versions of a glyph).
	 */
	public static final String COPY_TO_FRAME_MENU = "copyToFrameMenu";

	/**
	 * Property key for the glyph-editor "Add Shape" menu (for creating a glyph
	 * from a symbol library).
	 */
	public static final String SHAPE_MENU = "shapeMenu";

	/**
	 * Property key for the glyph-editor text menu (for a glyph with a text
	 * component).
	 */
	public static final String TEXT_MENU = "textMenu";

	/**
	 * Property key for the glyph-editor contour label menu (for a glyph with
	 * a contour label component).
	 */
	public static final String CONTOUR_LABEL_MENU = "contourLabelMenu";

	/**
	 * The glyph-editing action that indicates that a new glyph has been finished
	 * by double-clicking the mouse button.
	 */
	public static final String FINISH_CREATION = "finishCreation";

	/**
	 * The glyph-editing action that indicates that a glyph should start moving
	 * as a result of a click-and-drag of the mouse.
	 */
	public static final String MOVE = "move";

	/**
	 * The glyph-editing action that indicates that a glyph should start moving
	 * as a result of clicking the mouse on the glyph (without having added the
	 * ctrl or shift keys).
	 */
	public static final String MOVE_ONLY = "moveOnly";

	/**
	 * The glyph-editing action that indicates that a glyph should be moved backward
	 * in its layer.
	 */
	public static final String MOVE_BACKWARD = "moveBackward";

	/**
	 * The glyph-editing action that indicates that a glyph should be moved forward
	 * in its layer.
	 */
	public static final String MOVE_FORWARD = "moveForward";

	/**
	 * The glyph-editing action that indicates that a glyph should be moved toward
	 * the back all the way down to where it is behind all the other glyphs.
	 */
	public static final String MOVE_TO_BACK = "moveToBack";

	/**
	 * The glyph-editing action that indicates that a glyph should be moved toward
	 * the front all the way up to where it is in front of all the other glyphs.
	 */
	public static final String MOVE_TO_FRONT = "moveToFront";

	/**
	 * The glyph-editing action that copies a glyph to the same location in one
	 * or more frames (defined in the menu).
	 */
	public static final String COPY = "copy";

	/**
	 * The glyph-editing action that copies a glyph to the same location in the
	 * frame previous to the current one.
	 */
	public static final String COPY_TO_PREVIOUS_FRAME = "copyToPreviousFrame";

	/**
	 * The glyph-editing action that copies a glyph to the same location in the
	 * next frame.
	 */
	public static final String COPY_TO_NEXT_FRAME = "copyToNextFrame";

	/**
	 * The glyph-editing action that copies a glyph to the same location in the
	 * next frame and moves to that frame.
	 */
	public static final String COPY_TO_NEXT_FRAME_AND_ADVANCE = "copyToNextFrameAndAdvance";

	/**
	 * The glyph-editing action that copies a glyph to the same location in all
	 * other frames.
	 */
	public static final String COPY_TO_ALL_FRAMES = "copyToAllFrames";

	/**
	 * The glyph-editing action that copies a glyph to the same location in all
	 * the other frames and ends up in the last frame.
	 */
	public static final String COPY_TO_ALL_FRAMES_AND_ADVANCE = "copyToAllFramesAndAdvance";

	/**
	 * The glyph-editing action that deletes a glyph.
	 */
	public static final String DELETE = "delete";

	/**
	 * The glyph-editing action that indicates that a glyph should be resized relative
	 * to a drag of the mouse from one corner of the bounding rectangle to another.
	 */
	public static final String RESIZE = "resize";

	/**
	 * The glyph-editing action that inserts a new node in the middle of a path (line)
	 * or polygon (closed shape).
	 */
	public static final String INSERT_NODE = "insertNode";

	/**
	 * The glyph-editing action that indicates that a node should move to a new location
	 * as a result of a click-and-drag of the mouse at a specified node location.
	 */
	public static final String MOVE_NODE = "moveNode";

	/**
	 * The glyph-editing action that deletes an existing node in the middle of a path (line)
	 * or polygon (closed shape).
	 */
	public static final String DELETE_NODE = "deleteNode";

	/**
	 * The glyph-editing action that inserts a new label in the middle of a path (line)
	 * or polygon (closed shape).
	 */
	public static final String INSERT_LABEL = "insertLabel";

	/**
	 * The glyph-editing action that indicates that a label should move to a new location
	 * as a result of a click-and-drag of the mouse at a specified label location.
	 */
	public static final String MOVE_LABEL = "moveLabel";

	/**
	 * The glyph-editing action that deletes an existing label in the middle of a path (line)
	 * or polygon (closed shape).
	 */
	public static final String DELETE_LABEL = "deleteLabel";

	/**
	 * The glyph-editing action that indicates that a path or polygon should become editable
	 * again, so one or more nodes or labels can be moved, or a node and/or label added.
	 */
	public static final String CHANGE_PATH = "changePath";

	/**
	 * The glyph-editing action that indicates that a path or polygon should become editable
	 * again, so one or more nodes can be moved, or a node and/or label added.
	 */
	public static final String CHANGE_POLYGON = "changePath";

	/**
	 * The glyph-editing action that indicates that a text glyph should become editable
	 * again, so the text can be changed.
	 */
	public static final String CHANGE_TEXT = "changeText";

	/**
	 * The glyph-editing action that indicates that a glyph should be turned in
	 * place.
	 */
	public static final String ROTATE = "rotate";

	/**
	 * The glyph-editing action that changes the glyph's color.
	 */
	public static final String COLOR = "color";

	/**
	 * The glyph-editing action that orients a glyph to the North-South direction.
	 */
	public static final String ORIENTED_ALONG_LATITUDE = "orientedAlongLatitude";

	/**
	 * The glyph-editing action that sets the orientation of a text glyph to left-justified,
	 * centered, or right-justified.
	 */
	public static final String HORIZONTAL_ALIGNMENT = "horizontalAlignment";

	/**
	 * The glyph-editing action that changes the glyph's size.
	 */
	public static final String SIZE = "size";

	/**
	 * The glyph-editing action that changes the glyph's line style (solid versus dotted).
	 */
	public static final String LINE_STYLE = "lineStyle";

	/**
	 * The glyph-editing action that changes the glyph's line thickness, in pixels.
	 */
	public static final String LINE_THICKNESS = "lineThickness";

	/**
	 * The glyph-editing action that changes the glyph's border style (solid versus dotted).
	 */
	public static final String BORDER_STYLE = "borderStyle";

	/**
	 * The glyph-editing action that changes the glyph's fill style (solid, faded, or not filled).
	 */
	public static final String FILL_STYLE = "fillStyle";

	/**
	 * The glyph-editing action that changes the glyph's fill opacity.
	 */
	public static final String FILL_OPACITY = "fillOpacity";

	/**
	 * The glyph-editing action that changes the glyph's smoothing type.
	 */
	public static final String SMOOTHING_TYPE = "smoothingType";

	/**
	 * The glyph-editing action that changes the side on which weather frontal
	 * decorations are plotted relative to the direction the front is moving.
	 */
	public static final String DECORATIONS_SIDE = "decorationsSide";

	/**
	 * The glyph-editing action that changes the label color.
	 */
	public static final String LABEL_COLOR = "labelColor";

	/**
	 * The glyph-editing action that changes the glyph's font.
	 */
	public static final String FONT_NAME = "fontName";

	/**
	 * The glyph-editing action that changes the label font.
	 */
	public static final String LABEL_FONT_NAME = "labelFontName";

	/**
	 * The glyph-editing action that changes the font point size.
	 */
	public static final String FONT_POINT_SIZE = "fontPointSize";

	/**
	 * The glyph-editing action that changes the label font point size.
	 */
	public static final String LABEL_FONT_POINT_SIZE = "labelFontPointSize";

	/**
	 * The glyph-editing action that changes the font to bold or non-bold.
	 */
	public static final String FONT_BOLD = "fontBold";

	/**
	 * The glyph-editing action that changes the font to italic or non-italic.
	 */
	public static final String FONT_ITALIC = "fontItalic";

	/**
	 * The glyph-editing action that adds or removes a drop shadow behind the
	 * glyph's font characters.
	 */
	public static final String DROP_SHADOW = "dropShadow";

	/**
	 * The glyph-editing action that changes the drop shadow color.
	 */
	public static final String SHADOW_COLOR = "shadowColor";

	/**
	 * The glyph-editing action that changes the background color.
	 */
	public static final String BACKGROUND_COLOR = "backgroundColor";

	/**
	 * The glyph-editing action that changes the background border style.
	 */
	public static final String BACKGROUND_BORDER_STYLE = "backgroundBorderStyle";

	/**
	 * The glyph-editing action that changes the background fill opacity.
	 */
	public static final String BACKGROUND_FILL_OPACITY = "backgroundFillOpacity";

	/**
	 * The glyph-editing action that changes a label glyph's speed.
	 */
	public static final String SPEED = "speed";

	/**
	 * The glyph-editing action that changes a label glyph's duration.
	 */
	public static final String DURATION = "duration";

	/**
	 * The glyph-editing action that resets the display options to their defaults.
	 */
	public static final String RESET = "reset";

	public Object clone ();

	/**
	 * Paint the glyph as an image and return that image and the offset needed
	 * to position the image at the glyph's position.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @param bounds If not null, the bounding rectangle of the overall image
	 * into which this glyph image will be placed (at some offset). If the
	 * offset of either the upper-left or lower-right of the glyph image is
	 * outside the bounding rectangle, no image is rendered.
	 * @param visualCues Additional visual cues to apply to this glyph (glyph
	 * might be actively being edited).
	 * @param baseColor An optional base color.
	 * @param filled When true, fill the glyph; otherwise, just outline it.
	 * @return The image and offset needed to place it at the glyph's position.
	 */
	public ImageAndOffset paintAsImage (Graphics g, CoordConverter coords, Rectangle bounds, EditVisualCues visualCues,
		Color baseColor, boolean filled);

	/**
	 * Paint the glyph directly to the back buffer of the double-buffering canvas.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @param props Optional display properties for this glyph.
	 * @param visualCues Additional visual cues to apply to this glyph (glyph
	 * might be actively being edited).
	 * @param baseColor An optional base color.
	 */
	public void paint (Graphics g, CoordConverter coords, DisplayProperties props, EditVisualCues visualCues,
		Color baseColor);

	/**
	 * Add this glyph to a Display Generator Module (DGM) array, in the
	 * Visual Message Syntax.
	 * @param dgm A Display Generator Module.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @param isMagicEye When false, this is being called to create a DGM for
	 * inspection as opposed to something being sent to the Magic Eye display.
	 */
	public void toDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean isMagicEye);

	/**
	 * Add this glyph to a Display Generator Module (DGM) array, in the
	 * Extended Visual Message Syntax, which is described in the extended
	 * version of the Display Generator Module Specification.
	 * @param dgm A Display Generator Module.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @param isMagicEye When false, this is being called to create a DGM for
	 * inspection as opposed to something being sent to the Magic Eye display.
	 */
	public void toExtendedDGM (DGMArray dgm, Graphics g, CoordConverter coords, boolean isMagicEye);

	/**
	 * Convert this glyph to Keyhole Markup Language.
	 * @param doc The Document to which the glyph will be added.
	 * @param elements The list of top-level representations so far.
	 * @param styles A list of styles so far.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 */
	public void toKMZ (Document doc, ArrayList<Element> elements, HashMap<String, Element> styles, HashSet<File> files,
		Graphics g, CoordConverter coords);

	/**
	 * Flush any cached coordinates that are calculated at display time, because,
	 * for instance, the map has been moved, zoomed, or panned.
	 */
	public void flushDisplayCoordinates ();

	/**
	 * Return true when the point is on this object.
	 * @param p A point that may or may not be on this object.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @return True when the point is on this object; otherwise, false.
	 */
	public boolean contains (Point p, Graphics g, CoordConverter coords);

	/**
	 * Return true when this object intersects a rectangle.
	 * @param r A rectangle that may or may not intersect this object's bounding rectangle.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @return True when r intersects this object; otherwise, false.
	 */
	public boolean intersects (Rectangle r, Graphics g, CoordConverter coords);

	/**
	 * Return the bounding rectangle of this object.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @return The bounding rectangle of this object, or null if nothing has been created.
	 */
	public Rectangle getBoundingRect (Graphics g, CoordConverter coords);

	/**
	 * Return a map of the editing actions valid for this glyph, when the
	 * user's cursor is at a particular location.
	 * @param possibleActions A map of all possible actions.
	 * @param p The user's cursor location.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @param showMenus When true, show menus; otherwise, don't show menus.
	 * @return A list of all the possible actions valid for this glyph.
	 */
	public Map<String, ConfigAction> getValidEditingActions (HashMap<String, ConfigAction> possibleActions, Point p,
		Graphics g, CoordConverter coords, boolean showMenus);

	/**
	 * Start an editing action at the specified location on the current glyph.
	 * @param editType The glyph-editing action that indicates how to edit this
	 * glyph, which is basically determined by the point the mouse was pressed on.
	 * This argument is one of:
	 * MOVE, MOVE_NODE, RESIZE, ROTATE, INSERT_NODE, DELETE_NODE, INSERT_LABEL,
	 * DELETE_LABEL.
	 * @param action The menu component that started the action; might be null when no
	 * menu was involved.
	 * @param e The mouse pressed event that started this edit function.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 */
	public boolean startEdit (EditingAction editType, ConfigAction action, MouseEvent e, Graphics g,
		CoordConverter coords);

	/**
	 * Set the current location of the specified glyph, which is currently
	 * being edited.
	 * @param e The mouse dragged event that is editing the glyph.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords);

	/**
	 * Finish the current edit by reseting flags and perhaps collecting
	 * the locations of changed nodes and labels.
	 * @param e The mouse released event that ends the edit.
	 * @param g The current graphics context.
	 * @param coords The lat/lon to screen coordinates converter.
	 */
	public void finishEdit (MouseEvent e, Graphics g, CoordConverter coords);

	/**
	 * Get the current action that is being performed on this glyph.
	 * @return The current action, or NONE when nothing is being done.
	 */
	public EditType getEdit ();

	/**
	 * Get the cursor to show for the object type and currently selected edit
	 * type for this glyph.
	 * @return A cursor constant.
	 */
	public int getCursorForCurrentEdit ();

	/**
	 * Get the color of this glyph.
	 * @return The glyph's color.
	 */
	public Color getColor ();

	/**
	 * Get the time-series (multiple) frame index of this glyph.
	 * @return The frame index, greater than or equal to zero, or ALL_FRAMES.
	 */
	public int getFrame ();

	/**
	 * Set the color of this glyph.
	 * @param c The glyph's color.
	 */
	public void setColor (Color c);

	/**
	 * Set the time-series (multiple) frame index of this glyph.
	 * @param frameIndex The frame index, greater than or equal to zero, or
	 * ALL_FRAMES.
	 */
	public void setFrame (int frameIndex);

	/**
	 * An enumeration of all the types of editing visual cues that can be displayed
	 * on a glyph. Each type is handled by the appropriate glyph.
	 */
	public enum EditVisualCues
	{
		/**
		 * Show the glyph with no extra visual cues.
		 */
		NONE,

		/**
		 * Show the glyph being moved.
		 */
		MOVE,

		/**
		 * Show the glyph while the user is editing freehand points.
		 */
		FREEHAND_EDIT,

		/**
		 * Show the glyph while the user is editing nodes.
		 */
		NODE_EDIT
	}

	/**
	 * An enumeration of all the types of editing action that can currently be
	 * performed on a glyph.
	 */
	public enum EditType
	{
		/**
		 * No editing actions are being performed on the glyph.
		 */
		NONE,

		/**
		 * The glyph is being moved by the user.
		 */
		MOVE,

		/**
		 * The glyph's first location is being moved by the user. This is a two-point
		 * glyph, such as a line, an arrow, an arc, or an oval.
		 */
		MOVE_LOC_1,

		/**
		 * The glyph's last location is being moved by the user. This is a two-point
		 * glyph, such as a line, an arrow, an arc, or an oval.
		 */
		MOVE_LOC_2,

		/**
		 * The glyph's horizontal extent is being changed by the user (as in a resize).
		 */
		MOVE_HORIZONTAL,

		/**
		 * The glyph's vertical extent is being changed by the user (as in a resize).
		 */
		MOVE_VERTICAL,

		/**
		 * The glyph's label is being moved by the user.
		 */
		MOVE_LABEL,

		/**
		 * The glyph is being continued in a new freehand shape or polygon.
		 */
		FINISH_CREATION,

		/**
		 * The nodes of the glyph are being changed.
		 */
		CHANGE_NODES,

		/**
		 * The glyph's radius is being changed (as in a radius control glyph).
		 */
		CHANGE_RADIUS,

		/**
		 * The glyph's size is being changed.
		 */
		RESIZE,

		/**
		 * The glyph's text is being changed.
		 */
		CHANGE_TEXT,

		/**
		 * The glyph's rotation is being changed.
		 */
		ROTATE
	}

	public enum Size
	{
		S ("S", 0.66666),
		M ("M", 1.0),
		L ("L", 1.33333),
		X ("X", 1.66666);

		/**
		 * The complete set of sizes.
		 */
		private static final EnumSet<Size> allSizes = EnumSet.allOf (Size.class);

		private String identifier;
		private double multiplier;

		public static Size typeFor (String identifier)
		{
			for (Size s: allSizes)
			{
				if (s.identifier.equals (identifier))
				{
					return s;
				}
			}

			return null;
		}

		public static Size typeFor (double multiplier)
		{
			for (Size s: allSizes)
			{
				if (s.multiplier == multiplier)
				{
					return s;
				}
			}

			return null;
		}

		public static String[] getList ()
		{
			return new String[] {S.identifier, M.identifier, L.identifier, X.identifier};
		}

		private Size (String identifier, double multiplier)
		{
			this.identifier = identifier;
			this.multiplier = multiplier;
		}

		public String getIdentifier ()
		{
			return (identifier);
		}

		public double getMultiplier ()
		{
			return (multiplier);
		}
	}

	public enum EditingAction
	{
		/**
		 * A glyph-editing menu separator.
		 */
		SEPARATOR,

		/**
		 * The glyph-editing menu for a 2-dimensional glyph that can contain a
		 * stacked set of points, lines, polygons, or raster lattices, but no
		 * text objects.
		 */
		LAYER_MENU ("layerMenu", "Layer"),

		/**
		 * The glyph-editing "Copy to Frame" menu (for multiple (time-series)
		 * frame versions of a glyph).
		 */
		COPY_TO_FRAME_MENU ("copyToFrameMenu", "Copy to Frame"),

		/**
		 * The glyph-editing "Add Shape" menu (for creating a glyph from a
		 * symbol library).
		 */
		SHAPE_MENU ("shapeMenu", "Shape"),

		/**
		 * The glyph-editing text menu (for a glyph with a text component).
		 */
		TEXT_MENU ("textMenu", "Text"),

		/**
		 * The glyph-editing contour label menu (for a glyph with a contour
		 * label component).
		 */
		CONTOUR_LABEL_MENU ("contourLabelMenu", "Contour Labels"),

		/**
		 * The glyph-editing action that indicates that a new glyph has been
		 * finished by double-clicking the mouse button.
		 */
		FINISH_CREATION ("finishCreation", ""),

		/**
		 * The glyph-editing action that indicates that a glyph should start
		 * moving as a result of a click-and-drag of the mouse.
		 */
		MOVE ("move", "Move"),

		/**
		 * The glyph-editing action that indicates that a glyph should start
		 * moving as a result of clicking the mouse on the glyph (without having
		 * added the ctrl or shift keys).
		 */
		MOVE_ONLY ("moveOnly", ""),

		/**
		 * The glyph-editing action that indicates that a glyph should be moved
		 * backward in its layer.
		 */
		MOVE_BACKWARD ("moveBackward", "Move Backward"),

		/**
		 * The glyph-editing action that indicates that a glyph should be moved
		 * forward in its layer.
		 */
		MOVE_FORWARD ("moveForward", "Move Forward"),

		/**
		 * The glyph-editing action that indicates that a glyph should be moved
		 * toward the back all the way down to where it is behind all the other
		 * glyphs.
		 */
		MOVE_TO_BACK ("moveToBack", "Send to Back"),

		/**
		 * The glyph-editing action that indicates that a glyph should be moved
		 * toward the front all the way up to where it is in front of all the
		 * other glyphs.
		 */
		MOVE_TO_FRONT ("moveToFront", "Bring to Front"),

		/**
		 * The glyph-editing action that copies a glyph to the same location in
		 * one or more frames (defined in the menu).
		 */
		COPY ("copy", "Copy"),

		/**
		 * The glyph-editing action that copies a glyph to the same location in
		 * the frame previous to the current one.
		 */
		COPY_TO_PREVIOUS_FRAME ("copyToPreviousFrame", "Previous"),

		/**
		 * The glyph-editing action that copies a glyph to the same location in
		 * the next frame.
		 */
		COPY_TO_NEXT_FRAME ("copyToNextFrame", "Next"),

		/**
		 * The glyph-editing action that copies a glyph to the same location in
		 * the next frame and moves to that frame.
		 */
		COPY_TO_NEXT_FRAME_AND_ADVANCE ("copyToNextFrameAndAdvance", "Next and Advance"),

		/**
		 * The glyph-editing action that copies a glyph to the same location in
		 * all other frames.
		 */
		COPY_TO_ALL_FRAMES ("copyToAllFrames", "All"),

		/**
		 * The glyph-editing action that copies a glyph to the same location in
		 * all the other frames and ends up in the last frame.
		 */
		COPY_TO_ALL_FRAMES_AND_ADVANCE ("copyToAllFramesAndAdvance", "All and Advance"),

		/**
		 * The glyph-editing action that deletes a glyph.
		 */
		DELETE ("delete", "Delete"),

		/**
		 * The glyph-editing action that indicates that a glyph should be resized
		 * relative to a drag of the mouse from one corner of the bounding rectangle
		 * to another.
		 */
		RESIZE ("resize", "Resize"),

		/**
		 * The glyph-editing action that inserts a new node in the middle of a path (line)
		 * or polygon (closed shape).
		 */
		INSERT_NODE ("insertNode", "Insert Node"),

		/**
		 * The glyph-editing action that indicates that a node should move to a new location
		 * as a result of a click-and-drag of the mouse at a specified node location.
		 */
		MOVE_NODE ("moveNode", "Move Node"),

		/**
		 * The glyph-editing action that deletes an existing node in the middle of a path (line)
		 * or polygon (closed shape).
		 */
		DELETE_NODE ("deleteNode", "Delete Node"),

		/**
		 * The glyph-editing action that inserts a new label in the middle of a path (line)
		 * or polygon (closed shape).
		 */
		INSERT_LABEL ("insertLabel", "Insert"),

		/**
		 * The glyph-editing action that indicates that a label should move to a new location
		 * as a result of a click-and-drag of the mouse at a specified label location.
		 */
		MOVE_LABEL ("moveLabel", "Move"),

		/**
		 * The glyph-editing action that deletes an existing label in the middle of a path (line)
		 * or polygon (closed shape).
		 */
		DELETE_LABEL ("deleteLabel", "Delete"),

		/**
		 * The glyph-editing action that indicates that a path or polygon should become editable
		 * again, so one or more nodes or labels can be moved, or a node and/or label added.
		 */
		CHANGE_PATH ("changePath", "Change Path"),

		/**
		 * The glyph-editing action that indicates that a path or polygon should become editable
		 * again, so one or more nodes can be moved, or a node and/or label added.
		 */
		CHANGE_POLYGON ("changePath", "Change Polygon"),

		/**
		 * The glyph-editing action that indicates that a text glyph should become editable
		 * again, so the text can be changed.
		 */
		CHANGE_TEXT ("changeText", "Change Text"),

		/**
		 * The glyph-editing action that indicates that a glyph should be turned in
		 * place.
		 */
		ROTATE ("rotate", "Rotate"),

		/**
		 * The glyph-editing action that resets the display options to their defaults.
		 */
		RESET ("reset", "Reset"),

		/**
		 * The glyph-editing action that orients a glyph to the North-South direction.
		 */
		ORIENTED_ALONG_LATITUDE ("orientedAlongLatitude", "Orient Along Latitude"),

		/**
		 * The glyph-editing action that changes the font to bold or non-bold.
		 */
		FONT_BOLD ("fontBold", "Bold"),

		/**
		 * The glyph-editing action that changes the font to italic or non-italic.
		 */
		FONT_ITALIC ("fontItalic", "Italic"),

		/**
		 * The glyph-editing action that adds or removes a drop shadow behind the
		 * glyph's font characters.
		 */
		DROP_SHADOW ("dropShadow", "Shadow"),

		/**
		 * The glyph-editing action that changes the glyph's color.
		 */
		COLOR ("color", "Color"),

		/**
		 * The glyph-editing action that changes the glyph's text alignment.
		 */
		HORIZONTAL_ALIGNMENT ("horizontalAlignment", "Alignment"),

		/**
		 * The glyph-editing action that changes the glyph's size.
		 */
		SIZE ("size", "Symbol Size"),

		/**
		 * The glyph-editing action that changes the glyph's line style (solid
		 * versus dotted).
		 */
		LINE_STYLE ("lineStyle", "Line Style"),

		/**
		 * The glyph-editing action that changes the glyph's line thickness, in
		 * pixels.
		 */
		LINE_THICKNESS ("lineThickness", "Line Thickness"),

		/**
		 * The glyph-editing action that changes the glyph's border style (solid
		 * versus dotted).
		 */
		BORDER_STYLE ("borderStyle", "Border Style"),

		/**
		 * The glyph-editing action that changes the glyph's fill pattern (solid, faded, or not filled).
		 */
		FILL_STYLE ("fillStyle", "Fill Pattern"),

		/**
		 * The glyph-editing action that changes the glyph's fill opacity.
		 */
		FILL_OPACITY ("fillOpacity", "Fill Style"),

		/**
		 * The glyph-editing action that changes the side on which weather frontal
		 * decorations are plotted relative to the direction the front is moving.
		 */
		DECORATIONS_SIDE ("decorationsSide", "Decorations Side"),

		/**
		 * The glyph-editing action that changes the label color.
		 */
		LABEL_COLOR ("labelColor", "Label Color"),

		/**
		 * The glyph-editing action that changes the glyph's font.
		 */
		FONT_NAME ("fontName", "Font"),

		/**
		 * The glyph-editing action that changes the label font.
		 */
		LABEL_FONT_NAME ("labelFontName", "Font"),

		/**
		 * The glyph-editing action that changes the font point size.
		 */
		FONT_POINT_SIZE ("fontPointSize", "Point Size"),

		/**
		 * The glyph-editing action that changes the label font point size.
		 */
		LABEL_FONT_POINT_SIZE ("labelFontPointSize", "Point Size"),

		/**
		 * The glyph-editing action that changes the drop shadow color.
		 */
		SHADOW_COLOR ("shadowColor", "Shadow Color"),

		/**
		 * The glyph-editing action that changes the background color.
		 */
		BACKGROUND_COLOR ("backgroundColor", "Background Color"),

		/**
		 * The glyph-editing action that changes the background fill style.
		 */
		BACKGROUND_FILL_OPACITY ("backgroundFillOpacity", "Background Fill Style"),

		/**
		 * The glyph-editing action that changes the background border style.
		 */
		BACKGROUND_BORDER_STYLE ("backgroundBorderStyle", "Background Border Style"),

		/**
		 * The glyph-editing action that changes a label glyph's speed.
		 */
		SPEED ("speed", "Speed"),

		/**
		 * The glyph-editing action that changes a label glyph's duration.
		 */
		DURATION ("duration", "Duration");

		/**
		 * The complete set of types of editing actions.
		 */
		private static final EnumSet<EditingAction> allActions = EnumSet.allOf (EditingAction.class);

		/**
		 * A set of all the action identifiers that are menu openers, as opposed to
		 * actions that are actually performed on the glyph.
		 */
		private static final EnumSet<EditingAction> menuActions = EnumSet.of (LAYER_MENU, COPY_TO_FRAME_MENU,
			SHAPE_MENU, TEXT_MENU, CONTOUR_LABEL_MENU);

		private String identifier, label;

		public static EditingAction typeFor (String identifier)
		{
			if (identifier == null)
			{
				return (SEPARATOR);
			}
			else
			{
				for (EditingAction ea: allActions)
				{
					if (ea.identifier != null && ea.identifier.equals (identifier))
					{
						return (ea);
					}
				}
			}

			return (null);
		}

		public static boolean isMenu (EditingAction ea)
		{
			return (menuActions.contains (ea));
		}

		public static String[] getList ()
		{
			return (new String[]
			{
				MOVE.identifier, LAYER_MENU.identifier, MOVE_BACKWARD.identifier, MOVE_FORWARD.identifier, MOVE_TO_BACK.identifier,
				MOVE_TO_FRONT.identifier, LAYER_MENU.identifier, COPY.identifier, COPY_TO_FRAME_MENU.identifier,
				COPY_TO_PREVIOUS_FRAME.identifier, COPY_TO_NEXT_FRAME.identifier, COPY_TO_ALL_FRAMES.identifier,
				COPY_TO_FRAME_MENU.identifier, DELETE.identifier, SEPARATOR.identifier, ROTATE.identifier, RESIZE.identifier,
				DELETE_NODE.identifier, SEPARATOR.identifier, COLOR.identifier, SIZE.identifier, LINE_STYLE.identifier,
				LINE_THICKNESS.identifier, SEPARATOR.identifier, BORDER_STYLE.identifier, FILL_OPACITY.identifier,
				FILL_STYLE.identifier, SEPARATOR.identifier, DECORATIONS_SIDE.identifier, SPEED.identifier,
				ORIENTED_ALONG_LATITUDE.identifier, SEPARATOR.identifier, TEXT_MENU.identifier, CHANGE_TEXT.identifier,
				FONT_NAME.identifier, FONT_BOLD.identifier, FONT_ITALIC.identifier, DROP_SHADOW.identifier,
				SHADOW_COLOR.identifier, HORIZONTAL_ALIGNMENT.identifier, FONT_POINT_SIZE.identifier, SEPARATOR.identifier,
				BACKGROUND_COLOR.identifier, BACKGROUND_BORDER_STYLE.identifier, BACKGROUND_FILL_OPACITY.identifier,
				TEXT_MENU.identifier, CONTOUR_LABEL_MENU.identifier, LABEL_FONT_NAME.identifier,
				LABEL_FONT_POINT_SIZE.identifier, LABEL_COLOR.identifier, INSERT_LABEL.identifier, MOVE_LABEL.identifier,
				DELETE_LABEL.identifier, CONTOUR_LABEL_MENU.identifier
			});
 		 }

		private EditingAction ()
		{
		 }

		private EditingAction (String identifier, String label)
		{
			this.identifier = identifier;
			this.label = label;
		 }

		public String getIdentifier ()
		{
			return (identifier);
		 }

		public String getLabel ()
		{
			return (label);
		 }
	 }

	public static class ImageAndOffset
	{
		public BufferedImage image;
		public Dimension offset;

		public ImageAndOffset (BufferedImage image, Dimension offset)
		{
			this.image = image;
			this.offset = offset;
		}
	}
}
