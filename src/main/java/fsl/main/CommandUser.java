/*
 * Holds only named string constants for user commands: tool selection, popup menu sections,
 * collaboration, saving and printing, procedures and slide shows, color tables, loop and image
 * properties, frame stepping and layer handling. The interface declares no methods, so a class
 * that implements it gains nothing but the ability to use these names unqualified. Every field in
 * an interface is implicitly public, static and final, so the explicit modifiers add nothing. Each
 * value is a plain string that code can compare or build command text from, so two commands given
 * the same value could not be told apart by comparison.
 */
package fsl.main;

public interface CommandUser {


	/**
	 * This value names the tool-specific submenu itself, not a tool.
	 */
	public static final String TOOL_SPECIFIC_SUBMENU = "toolSpecificSubmenu";
	/**
	 * The three tool names are the words that follow START_TOOL_PREFIX in the START_TOOL_* values
	 * below.
	 */
	public static final String TOOL_DRAWING = "drawing";
	public static final String TOOL_BASELINE = "baseline";
	public static final String TOOL_POINT = "point";
	/**
	 * Ends in a space, like every *_PREFIX value here, so that a suffix appended to it stays a
	 * separate word. For example, SUBTOOLBAR_CHOICE_PREFIX plus "x" gives "subToolBarChoice x".
	 */
	public static final String SUBTOOLBAR_CHOICE_PREFIX = "subToolBarChoice ";

	/**
	 * Unlike the camel-case command values, these four are capitalized words that name the
	 * General, Underlay, Map and Overlay sections of a popup menu.
	 */
	public static final String POPUP_MENU_GENERAL_DISPLAY = "General";
	public static final String POPUP_MENU_UNDERLAY_DISPLAY = "Underlay";
	public static final String POPUP_MENU_MAP_DISPLAY = "Map";
	public static final String POPUP_MENU_OVERLAY_DISPLAY = "Overlay";

	/**
	 * Collaboration commands: user info, the server and its reset, the collaborate and audio-chat
	 * toggles, and the chat window.
	 */
	public static final String SET_USER_INFO = "setUserInfo";
	public static final String RESET_SERVER = "resetServer";
	public static final String SERVER_CHOICE = "server";
	public static final String COLLABORATE_TOGGLE = "collaborateToggle";
	public static final String CHAT_WINDOW = "chatWindow";
	public static final String AUDIO_CHAT_TOGGLE = "audioChat";

	/**
	 * Output and sharing commands: the bell, still and animated image saving, web and server
	 * storage, printing and related modes.
	 */
	public static final String RING_BELL = "ringBell";
	public static final String SAVE_AS_IMAGE = "saveAsImage";
	public static final String SAVE_AS_ANIMATED_IMAGE = "saveAsAnimatedImage";
	public static final String SEND_TO_WWW = "sendToWeb";
	public static final String STORE_ON_SERVER = "storeOnServer";
	public static final String WEB_BRIEFING_TOGGLE = "toggleWebBriefing";
	public static final String CLEAR_SERVER = "clearServer";
	public static final String REVERSE_911_MODE = "reverse911";
	public static final String PRINT = "print";

	public static final String LOGGING_TOGGLE = "logMessageToggle";
	public static final String SPECIAL_SCALE_TOGGLE = "specialScaleToggle";
	public static final String SAVE_CURRENT_ZOOM_AS_DEFAULT = "saveCurrentZoomAsDefault";
	public static final String PEN_MODE_TOGGLE = "penModeToggle";
	public static final String SET_CLOCK_TIME = "setClockTime";
	public static final String NEW_PROCEDURE = "newProcedure";
	public static final String OPEN_PROCEDURE = "openProcedure";
	public static final String COPY_PROCEDURE = "copyProcedure";
	public static final String REMOVE_PROCEDURE = "removeProcedure";
    /**
     * Slide-show commands follow the same new, open, copy and remove pattern as the procedure
     * commands above, plus the choice of a folder and copying to it.
     */
    public static final String CHOOSE_SLIDE_SHOW_FOLDER = "chooseSlideShowFolder";
    public static final String NEW_SLIDE_SHOW = "newSlideShow";
    public static final String OPEN_SLIDE_SHOW = "openSlideShow";
    public static final String COPY_SLIDE_SHOW = "copySlideShow";
    public static final String COPY_SLIDE_SHOW_TO_FOLDER = "copySlideShowToFolder";
    public static final String REMOVE_SLIDE_SHOW = "removeSlideShow";
    public static final String AUTO_LOAD_BUNDLE_TOGGLE = "autoLoadBundleToggle";
    public static final String AUTO_LOAD_INTERVAL_CHOICE = "autoLoadIntervalChoice";

    public static final String UNDERSCORE_TOGGLE = "underscoreVisibility";
	/**
	 * Prefix form, so the rest of a command after "modelRunnerWindow " is left to the code that
	 * builds or reads it.
	 */
	public static final String MODEL_RUNNER_PREFIX = "modelRunnerWindow ";
	public static final String EXIT = "exit";

	public static final String NEW_COLORTABLE = "newColorTable";
	public static final String OPEN_COLORTABLE = "openColorTable";
	public static final String REMOVE_COLORTABLE = "removeColorTable";
	public static final String COLORTABLE_CHOICE = "colorTable";
	public static final String SECOND_COLORTABLE_CHOICE = "secondColorTable";

	/**
	 * The loop values set dwell and speed, and the image values set the opacity of a first and a
	 * second image, whether the two are combined, and whether their opacities are synchronized.
	 */
	public static final String LOOP_PROPERTIES = "loopPropertiesDialog";
	public static final String FORWARD_SPEED_CHOICE = "loopForwardSpeed";
	public static final String BACKWARD_SPEED_CHOICE = "loopBackwardSpeed";
	public static final String FIRST_FRAME_DWELL_CHOICE = "loopFirstFrameDwell";
	public static final String LAST_FRAME_DWELL_CHOICE = "loopLastFrameDwell";
	public static final String IMAGE_PROPERTIES = "imagePropertiesDialog";
	public static final String FIRST_IMAGE_OPACITY_CHOICE = "firstImageOpacityChoice";
	public static final String SECOND_IMAGE_OPACITY_LABEL = "secondImageOpacityLabel";
	public static final String SECOND_IMAGE_OPACITY_CHOICE = "secondImageOpacityChoice";
	public static final String COMBINE_IMAGES_TOGGLE = "combineImagesToggle";
	public static final String SYNCHRONIZE_IMAGE_OPACITIES_TOGGLE = "synchronizeImageOpacitiesToggle";

	/**
	 * Both prefixes take a trailing argument, giving for example "displaySize " followed by a size
	 * word.
	 */
	public static final String DISPLAY_SIZE_PREFIX = "displaySize ";
	public static final String TOOLBAR_TOGGLE_PREFIX = "toolbarVisibility ";

	public static final String AUTO_UPDATE_TOGGLE = "autoUpdate";
	public static final String SET_AUTO_UPDATE_INTERVAL = "setAutoUpdateInterval";
	/**
	 * The four step values share the word "stepFrame" followed by a space and a direction, so each
	 * equals "stepFrame " plus first, previous, next or last.
	 */
	public static final String STEP_FRAME_FIRST = "stepFrame first";
	public static final String STEP_FRAME_PREVIOUS = "stepFrame previous";
	public static final String STEP_FRAME_NEXT = "stepFrame next";
	public static final String STEP_FRAME_LAST = "stepFrame last";
	public static final String ANIMATE_TOGGLE = "animate";
	/**
	 * Built the same way: "loadBundle " plus previous or next.
	 */
	public static final String LOAD_BUNDLE_PREVIOUS = "loadBundle previous";
	public static final String LOAD_BUNDLE_NEXT = "loadBundle next";
	public static final String EDIT_BUNDLE_TEXT = "editBundleText";
	public static final String CLEAR = "clear";
	public static final String RELOAD = "reload";

	public static final String CHANGE_OVERLAY_CONVERSION_PROPERTIES = "changeOverlayConversionProperties";
	public static final String CHANGE_PALETTE = "changeDisplayColors";
	public static final String CHARACTER_MAGNIFICATION_CHOICE = "characterMagnification";
	public static final String DISPLAY_DENSITY_CHOICE = "displayDensity";
	public static final String AREA_CHOICE = "area";
	public static final String LOAD_MODE_CHOICE = "loadMode";
	public static final String FRAME_COUNT_CHOICE = "frameCount";
	/**
	 * Each START_TOOL_* value equals START_TOOL_PREFIX plus a TOOL_* name. For example, "startTool
	 * " + TOOL_BASELINE gives "startTool baseline".
	 */
	public static final String START_TOOL_BASELINE = "startTool baseline";
	public static final String START_TOOL_POINT = "startTool point";
	public static final String START_TOOL_DRAWING = "startTool drawing";
	public static final String PUFF_WINDOW = "puffWindow";
	public static final String TEXT_WINDOW = "textWindow";
	public static final String VOLUME_BROWSER = "volumeBrowser";
	public static final String WMS_BROWSER = "wmsBrowser";
	public static final String WFS_BROWSER = "wfsBrowser";
	public static final String ABOUT_DIALOG = "aboutDialog";
	/**
	 * A command that begins with this prefix also covers all three full START_TOOL_* values, so a
	 * check by prefix matches them as well as an exact check would.
	 */
	public static final String START_TOOL_PREFIX = "startTool ";
	public static final String LOAD_PRODUCT_PREFIX = "load ";
	/**
	 * "dimload " does not begin with "load ", so a prefix check for LOAD_PRODUCT_PREFIX does not
	 * match dimload commands.
	 */
	public static final String DIMLOAD_PRODUCT_PREFIX = "dimload ";
   public static final String MAP_TOGGLE_PREFIX = "map ";
   
   public static final String MAPS_VISIBLE_TOGGLE = "mapsVisibleToggle";
   public static final String MAP_LABELS_SHOWING_TOGGLE = "mapLabelsShowingToggle";
   public static final String CHANGE_SHAPEFILE_DISPLAY_PARAMS = "changeShapefileDisplayParameters";

	public static final String ZOOM_NORMAL = "zoomNormal";

	/**
	 * The special, toggle, unload and color commands are kept apart for underlay, map and overlay
	 * layers. The map toggle also has a prefix form, "map ", which takes an argument.
	 */
	public static final String UNDERLAY_SPECIAL = "underlaySpecial";
   public static final String MAP_SPECIAL = "mapSpecial";
	public static final String OVERLAY_SPECIAL = "overlaySpecial";
	public static final String UNDERLAY_TOGGLE = "underlayToggle";
   public static final String MAP_LAYER_TOGGLE = "mapLayerToggle";
	public static final String OVERLAY_TOGGLE = "overlayToggle";
	public static final String UNLOAD_UNDERLAY = "unloadUnderlay";
	public static final String UNLOAD_ALL_UNDERLAYS = "unloadAllUnderlays";
	public static final String COLOR_MAP_CHOICE = "colorMap";
	public static final String UNLOAD_OVERLAY = "unloadOverlay";
	public static final String COLOR_OVERLAY_CHOICE = "colorOverlay";

	/**
	 * Names a menu, while the next two name its entries, which apply the edit to the current frame
	 * or to all frames.
	 */
	public static final String EDIT_OVERLAY_AS_DRAWING_MENU = "editAsDrawingMenu";
	public static final String EDIT_THIS_FRAME_AS_DRAWING = "editThisFrameAsDrawing";
	public static final String EDIT_ALL_FRAMES_AS_DRAWING = "editAllFramesAsDrawing";
}
