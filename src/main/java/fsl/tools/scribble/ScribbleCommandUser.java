package fsl.tools.scribble;

/**
 * A scribble command user is a class that can handle the scribble
 * commands defined here.
 *
 */
public interface ScribbleCommandUser {

    /** The standard context prefix for all drawing commands. */
    public static final String PREFIX = "drawing ";

    /**
     * The customized popup menu for drawing panes.
     */
    public static final String POPUP_MENU_DRAWING = "Drawing";

    /**
     * The customized popup pane for approach lines points.
     */
    public static final String POPUP_MENU_APPROACH_LINES = "Approach Lines";

    /** New drawing */
    public static final String D_NEW_DRAWING = PREFIX + "newDrawing";

    /** Open drawing */
    public static final String D_OPEN_DRAWING = PREFIX + "openDrawing";

    /** Save drawing */
    public static final String D_SAVE_DRAWING = PREFIX + "saveDrawing";

    /** Open graphical AOR drawing */
    public static final String D_OPEN_AOR_DRAWING = PREFIX + "openAORDrawing";

    /** Save drawing as graphical AOR drawing */
    public static final String D_SAVE_AOR_DRAWING = PREFIX + "saveAORDrawing";

    /** Send to FAA */
    public static final String D_SEND_TO_FAA = PREFIX + "sendToFAA";

    /** Open an approach lines drawing */
    public static final String D_OPEN_APPROACH_LINES_DRAWING = PREFIX +
            "openApproaches";

    /** Save an approach lines drawing */
    public static final String D_SAVE_APPROACH_LINES_DRAWING = PREFIX +
            "saveApproaches";

    /** Save drawing and notify regarding the saving */
    public static final String D_SAVE_DRAWING_AND_NOTIFY_PREFIX = PREFIX +
            "saveAndNotify ";

    /** Save drawing and notify R911 Vendors. */
    public static final String D_SAVE_AND_SEND_TO_R911_VENDORS = PREFIX +
            "saveAndNotifyR911Vendors";

    /** Save polygons as XML. */
    public static final String D_SAVE_POLYGONS_AS_ENSCO = PREFIX +
            "savePolygonsAsXML";

    /** Save polygons as CAP messages. */
    public static final String D_SAVE_POLYGONS_AS_CAP = PREFIX +
            "savePolygonsAsCAP";

    /** Save entire drawing as a KMZ. */
    public static final String D_SAVE_DRAWING_AS_KMZ = PREFIX +
            "saveDrawingAsKMZ";

    /** Prefix for glyph creation settings */
    public static final String CREATION = PREFIX + "creation ";

    /** The current glyph creation size, for drawing symbols, mainly */
    public static final String D_GLYPH_SIZE_CHOICE = CREATION + "size";

    /** The current glyph creation line style, dashed, solid, etc. */
    public static final String D_LINE_STYLE_CHOICE = CREATION + "lineStyle";

    /** The current glyph creation line thickness. */
    public static final String D_LINE_THICKNESS_CHOICE = CREATION +
            "lineThickness";

    /** The current glyph creation smoothing type */
    public static final String D_SMOOTHING_CHOICE = CREATION + "smoothingType";

    /** The current glyph creation color */
    public static final String D_COLOR_CHOICE = CREATION + "color";

    /** The current glyph creation side indicator */
    public static final String D_DECORATIONS_SIDE_CHOICE = CREATION +
            "decorationsSide";

    /** The current glyph creation border style */
    public static final String D_BORDER_STYLE_CHOICE = CREATION + "borderStyle";

    /** The current glyph creation background border style */
    public static final String D_BACKGROUND_BORDER_STYLE_CHOICE = CREATION +
            "backgroundBorderStyle";

    /** The current glyph creation fill style */
    public static final String D_FILL_STYLE_CHOICE = CREATION + "fillOpacity";

    /** The current glyph creation background fill style */
    public static final String D_BACKGROUND_FILL_STYLE_CHOICE = CREATION +
            "backgroundFillOpacity";

    /** The current glyph creation fill pattern */
    public static final String D_FILL_PATTERN_CHOICE = CREATION + "fillStyle";

    /** The current glyph creation font choice */
    public static final String D_FONT_NAME_CHOICE = CREATION + "fontName";

    /** The current glyph creation font size choice */
    public static final String D_FONT_SIZE_CHOICE = CREATION + "fontPointSize";

    /** The current glyph creation bold font indicator */
    public static final String D_FONT_BOLD_TOGGLE = CREATION + "fontBold";

    /** The current glyph creation italic font indicator */
    public static final String D_FONT_ITALIC_TOGGLE = CREATION + "fontItalic";

    /** The current glyph creation drop shadow state */
    public static final String D_SHADOW_TOGGLE = CREATION + "dropShadow";

    /** The current glyph creation drop shadow color */
    public static final String D_SHADOW_COLOR_CHOICE = CREATION + "shadowColor";

    /** The current glyph creation background color. */
    public static final String D_BACKGROUND_COLOR_CHOICE = CREATION +
            "backgroundColor";

    /** The current glyph creation oriented along latitude indicator */
    public static final String D_ORIENT_ALONG_LATITUDE_TOGGLE = CREATION +
            "orientedAlongLatitude";

    /** The current glyph creation horizontal alignment */
    public static final String D_HORIZONTAL_ALIGNMENT_CHOICE = CREATION +
            "horizontalAlignment";

    /** The current glyph creation label font choice */
    public static final String D_LABEL_FONT_NAME_CHOICE = CREATION +
            "labelFontName";

    /** The current glyph creation label font size choice */
    public static final String D_LABEL_FONT_SIZE_CHOICE = CREATION +
            "labelFontPointSize";

    /** The current glyph creation contour label color choice */
    public static final String D_CONTOUR_LABEL_COLOR_CHOICE = CREATION +
            "labelColor";

    /** The current glyph creation speed choice */
    public static final String D_SPEED_CHOICE = CREATION + "speed";

    /** Allow multiple selection of glyphs toggle */
    public static final String D_ALLOW_MULTI_SELECTION = PREFIX +
            "allowMultipleSelection";

    /** Center the cursor on the glyphs mode */
    public static final String D_CENTER_CURSOR = PREFIX + "centerDrawingCursor";

    /**
     * Undo
     */
    public static final String D_UNDO = PREFIX + "undo";

    /**
     * Redo
     */
    public static final String D_REDO = PREFIX + "redo";


    /*
     *  Glyph creation
     */

    public static final String D_SELECT_CHOICE = PREFIX + "actionSelect";

    /** Make lines */
    public static final String D_SELECT_LINE = "line";

    /** Make arrow lines */
    public static final String D_SELECT_ARROW_LINE = "arrowLine";

    /** Draw paths; piece together segments. */
    public static final String D_SELECT_PATH = "path";

    /** Draw arrowPaths; piece together segments. */
    public static final String D_SELECT_ARROW_PATH = "arrowPath";

    /** Draw polygons; click out lines. */
    public static final String D_SELECT_POLYGON = "polygon";

    /** Draw circles. */
    public static final String D_SELECT_CIRCLE = "circle";

    /** Draw rectangles. */
    public static final String D_SELECT_RECTANGLE = "rectangle";

    /** Make freehand paths. */
    public static final String D_SELECT_FREEHAND_PATH = "freehandPath";

    /** Make freehand polygons. */
    public static final String D_SELECT_FREEHAND_POLYGON = "freehandPolygon";

    /** Make freehand scalloped polygons. */
    public static final String D_SELECT_SCALLOPED_FREEHAND_POLYGON =
            "scallopedFreehandPolygon";

    /** Make freehand arrow paths. */
    public static final String D_SELECT_ARROW_FREEHAND_PATH = "arrowFreehandPath";

    /** Make freehand scalloped paths. */
    public static final String D_SELECT_SCALLOPED_FREEHAND_PATH =
            "scallopedFreehandPath";

    /** Make ridgeline paths */
    public static final String D_SELECT_RIDGE_FREEHAND_PATH = "ridgeLine";

    /** Make paths with visible nodes */
    public static final String D_SELECT_NODED_PATH = "nodePath";

    /** Make dryline freehand path */
    public static final String D_SELECT_DRYLINE_FREEHAND_PATH =
            "dryLineFreehandPath";

    /** Make contour paths */
    public static final String D_SELECT_CONTOUR_PATH = "contourPath";

    /** Make contour polygon */
    public static final String D_SELECT_CONTOUR_POLYGON = "contourPolygon";

    /** Draw ground-based cold front */
    public static final String D_SELECT_GROUND_COLD_FRONT = "groundColdFront";

    /** Draw aloft cold front */
    public static final String D_SELECT_ALOFT_COLD_FRONT = "aloftColdFront";

    /** Draw ground warm front */
    public static final String D_SELECT_GROUND_WARM_FRONT = "groundWarmFront";

    /** Draw aloft warm front */
    public static final String D_SELECT_ALOFT_WARM_FRONT = "aloftWarmFront";

    /** Draw ground 'stationary' front */
    public static final String D_SELECT_GROUND_STATIONARY_FRONT =
            "groundStationaryFront";

    /** Draw aloft 'stationary' front */
    public static final String D_SELECT_ALOFT_STATIONARY_FRONT =
            "aloftStationaryFront";

    /** Draw ground-based occluded front */
    public static final String D_SELECT_GROUND_OCCLUDED_FRONT =
            "groundOccludedFront";

    /**
     * Prefix for selecting a meteorological symbol to draw.
     */
    public static final String D_SELECT_MET_SYMBOL_PREFIX = "metSymbol ";

    /** Place annotations */
    public static final String D_SELECT_ANNOTATION = "annotation";

    /**
     * Place CWSU annotations.
     */
    public static final String D_SELECT_ANNOTATION_CWSU = "annotationCWSU";

    /**
     * Place wind barbs.
     */
    public static final String D_SELECT_WIND_BARB = "windBarb";

    /** Place images */
    public static final String D_SELECT_IMAGE = "image";

    /** Move the glyphs to new locations without copying glyphs. */
    public static final String D_SELECT_MOVE_GLYPH = "moveGlyph";

    /** Move the glyphs to new locations while copying glyphs. */
    public static final String D_SELECT_COPY_GLYPH = "copyGlyph";

    /** Erase glyphs */
    public static final String D_SELECT_ERASE_GLYPH = "eraseGlyph";

    /** Change paths. */
    public static final String D_SELECT_CHANGE_PATH = "changePath";

    /** Change polygons. */
    public static final String D_SELECT_CHANGE_POLYGON = "changePolygon";

    /** Changing selected glyphs. */
    public static final String EDITING = "drawing changeSelected ";

    /**
     * The context for moving the selected glyphs, which happens by
     * clicking down on one and dragging it somewhere else.
     */
    public static final String D_MOVE_SELECTED = EDITING + "move";

    /**
     * The context for opening submenus relevant to the selected glyphs
     * to change their layers.
     */
    public static final String D_LAYER_MENU = EDITING + "layerMenu";

    /** Change the selected glyphs by moving it backward. */
    public static final String D_MOVE_BACKWARD_SELECTED = EDITING + "moveBackward";

    /** Change the selected glyphs by moving it forward. */
    public static final String D_MOVE_FORWARD_SELECTED = EDITING + "moveForward";

    /** Change the selected glyphs by moving it to back. */
    public static final String D_MOVE_TO_BACK_SELECTED = EDITING + "moveToBack";

    /** Change the selected glyphs by moving it to front. */
    public static final String D_MOVE_TO_FRONT_SELECTED = EDITING +
            "moveToFront";

    /** Change the selected glyphs by copying it. */
    public static final String D_COPY_SELECTED = EDITING + "copy";

    /** The context for opening submenus for the selected glyphs' frames. */
    public static final String D_FRAME_MENU = EDITING + "copyToFrameMenu";

    /** Change the selected glyphs by copying it to the previous frame. */
    public static final String D_COPY_SELECTED_TO_PREV_FRAME = EDITING +
            "copyToPreviousFrame";

    /** Change the selected glyphs by copying it to the next frame. */
    public static final String D_COPY_SELECTED_TO_NEXT_FRAME = EDITING +
            "copyToNextFrame";

    /** Change the selected glyphs by copying it and advancing to the next frame. */
    public static final String D_COPY_SELECTED_TO_NEXT_FRAME_AND_ADVANCE =
            EDITING + "copyToNextFrameAndAdvance";

    /** Change the selected glyphs by copying it to all frames. */
    public static final String D_COPY_SELECTED_TO_ALL_FRAMES = EDITING +
            "copyToAllFrames";

    /** Change the selected glyphs by copying it to all frames and advancing to
     * the next frame. */
    public static final String D_COPY_SELECTED_TO_ALL_FRAMES_AND_ADVANCE =
            EDITING + "copyToAllFramesAndAdvance";

    /** Change the selected glyphs by removing it. */
    public static final String D_REMOVE_SELECTED = EDITING + "delete";

    /** Change the selected glyphs by resizing it. */
    public static final String D_RESIZE_SELECTED = EDITING + "resize";

    /**
     * The context for opening submenus relevant to the selected glyphs
     * to change their geometries.
     */
    public static final String D_SHAPE_MENU = EDITING + "shapeMenu";

    /** Change the selected glyphs by inserting a node. */
    public static final String D_INSERT_SELECTED_NODE = EDITING + "insertNode";

    /** Change the selected glyphs by moving a node. */
    public static final String D_EDIT_SELECTED_NODE = EDITING + "moveNode";

    /** Change the selected glyphs by deleting a node. */
    public static final String D_DELETE_SELECTED_NODE = EDITING + "deleteNode";

    /**
     * The context for opening submenus relevant to the selected glyphs
     * to change their labels.
     */
    public static final String D_LABELS_MENU = EDITING + "contourLabelMenu";

    /** Change the selected glyphs by inserting a label. */
    public static final String D_INSERT_SELECTED_LABEL = EDITING + "insertLabel";

    /** Change the selected glyphs by moving a label. */
    public static final String D_MOVE_SELECTED_LABEL = EDITING + "moveLabel";

    /** Change the selected glyphs by deleting a label. */
    public static final String D_DELETE_SELECTED_LABEL = EDITING + "deleteLabel";

    /** Change the selected glyphs by changing its path */
    public static final String D_CHANGE_PATH_SELECTED = EDITING + "changePath";

    /** Change the selected glyphs by changing its text. */
    public static final String D_CHANGE_TEXT = EDITING + "changeText";

    /** Change the selected glyphs by rotating it. */
    public static final String D_ROTATE_SELECTED = EDITING + "rotate";

    /** Make changes to selected glyphs conform to the current known color. */
    public static final String D_CHANGE_COLOR_CHOICE = EDITING + "color";

    /**
     * Make changes to selected glyphs conform to the current known
     * oriented-along-latitude state.
     */
    public static final String D_CHANGE_ORIENT_ALONG_LATITUDE_TOGGLE = EDITING +
            "orientedAlongLatitude";

    /**
     * Make changes to selected glyphs conform to the current known
     * horizontal alignment.
     */
    public static final String D_CHANGE_HORIZONTAL_ALIGNMENT_CHOICE = EDITING +
            "horizontalAlignment";

    /** Make changes to selected glyphs conform to the current known size. */
    public static final String D_CHANGE_SIZE_CHOICE = EDITING + "size";

    /** Make changes to selected glyphs conform to the current known line style. */
    public static final String D_CHANGE_LINE_STYLE_CHOICE = EDITING + "lineStyle";

    /** Make changes to selected glyphs conform to the current known line thickness. */
    public static final String D_CHANGE_LINE_THICKNESS_CHOICE = EDITING +
            "lineThickness";

    /** Make changes to selected glyphs conform to the current known border style. */
    public static final String D_CHANGE_BORDER_STYLE_CHOICE = EDITING +
            "borderStyle";

    /** Make changes to selected glyphs conform to the current known background
     * border style. */
    public static final String D_CHANGE_BACKGROUND_BORDER_STYLE_CHOICE = EDITING +
            "backgroundBorderStyle";

    /** Make changes to selected glyphs conform to the current known fill pattern. */
    public static final String D_CHANGE_FILL_PATTERN_CHOICE = EDITING +
            "fillStyle";

    /** Make changes to selected glyphs conform to the current known fill opacity. */
    public static final String D_CHANGE_FILL_STYLE_CHOICE = EDITING +
            "fillOpacity";

    /** Make changes to selected glyphs conform to the current known background
     * fill opacity. */
    public static final String D_CHANGE_BACKGROUND_FILL_STYLE_CHOICE = EDITING +
            "backgroundFillOpacity";

    /**
     * Make changes to selected glyphs conform to the current known glyph side.
     */
    public static final String D_CHANGE_SIDE_CHOICE = EDITING +
            "decorationsSide";

    /** Make changes to selected glyphs conform to the current known label color. */
    public static final String D_CHANGE_LABEL_COLOR_CHOICE = EDITING +
            "labelColor";

    /** Make changes to selected glyphs conform to the current known font name. */
    public static final String D_CHANGE_FONT_NAME_CHOICE = EDITING + "fontName";

    /** Make changes to selected glyphs conform to the current known font size. */
    public static final String D_CHANGE_FONT_SIZE_CHOICE = EDITING +
            "fontPointSize";

    /** Make changes to selected glyphs conform to the current known label
     * font name. */
    public static final String D_CHANGE_LABEL_FONT_NAME_CHOICE = EDITING +
            "labelFontName";

    /** Make changes to selected glyphs conform to the current known label
     * font size. */
    public static final String D_CHANGE_LABEL_FONT_SIZE_CHOICE = EDITING +
            "labelFontPointSize";

    /** Make changes to selected glyphs conform to the current known font bold. */
    public static final String D_CHANGE_FONT_BOLD_TOGGLE = EDITING + "fontBold";

    /** Make changes to selected glyphs conform to the current known font italic. */
    public static final String D_CHANGE_FONT_ITALIC_TOGGLE = EDITING +
            "fontItalic";

    /**
     * The context for opening text submenus for the selected glyphs.
     */
    public static final String D_TEXT_MENU = EDITING + "textMenu";

    /** Make changes to selected glyphs conform to the current known drop shadow
     * box state. */
    public static final String D_CHANGE_SHADOW_TOGGLE = EDITING + "dropShadow";

    /** Make changes to selected glyphs conform to the current drop shadow color. */
    public static final String D_CHANGE_SHADOW_COLOR_CHOICE = EDITING +
            "shadowColor";

    /** Make changes to selected glyphs conform to the current background color. */
    public static final String D_CHANGE_BACKGROUND_COLOR_CHOICE = EDITING +
            "backgroundColor";

    /** Make changes to selected glyphs conform to the current known speed. */
    public static final String D_CHANGE_SPEED_CHOICE = EDITING + "speed";

    /**
     * Change the selected glyphs by changing the duration (lifetime)
     * of it.
     */
    public static final String D_CHANGE_DURATION_CHOICE = EDITING + "duration";

    /**
     * Change the selected glyphs by resetting them to conform to their
     * interface settings as if they were brand new.
     */
    public static final String D_RESET_SELECTED = EDITING + "reset";

    /** Deselect selected glyphs */
    public static final String D_DESELECT_GLYPHS = PREFIX + "deselect";

    /**
     * Cancel an open menu.
     */
    public static final String D_CANCEL_MENU = PREFIX + "cancelMenu";
}
