package fsl.tools.scribble;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fsl.broadcast.BroadcastClient;
import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.depict.Depictable;
import fsl.depict.DepictableDisplayProperties;
import fsl.depict.GlyphableDepictable;
import fsl.gui.ComponentManager;
import fsl.gui.FileChooserFilters;
import fsl.gui.PopupMenu;
import fsl.main.DisplayManager;
import fsl.net.ClientInfo;
import fsl.net.MessageException;
import fsl.net.URL;
import fsl.script.ScriptClientManager;
import fsl.tools.Tool;
import fsl.tools.glyph.Annotation;
import fsl.tools.glyph.ApplicationEnvironment;
import fsl.tools.glyph.ApproachLine;
import fsl.tools.glyph.ArrowFreehandPath;
import fsl.tools.glyph.ArrowLine;
import fsl.tools.glyph.AreaOfResponsibilityPolygon;
import fsl.tools.glyph.Bitmap;
import fsl.tools.glyph.ChoiceAction;
import fsl.tools.glyph.Circle;
import fsl.tools.glyph.ColdFront;
import fsl.tools.glyph.CommandAction;
import fsl.tools.glyph.ConfigAction;
import fsl.tools.glyph.Contour;
import fsl.tools.glyph.Coordinate;
import fsl.tools.glyph.EdgeAdornedPath;
import fsl.tools.glyph.Fillable;
import fsl.tools.glyph.FreehandPath;
import fsl.tools.glyph.Glyph;
import fsl.tools.glyph.GlyphNodeEditor;
import fsl.tools.glyph.GlyphTextEditor;
import fsl.tools.glyph.Line;
import fsl.tools.glyph.Linear;
import fsl.tools.glyph.MenuAction;
import fsl.tools.glyph.MultiPointGlyph;
import fsl.tools.glyph.NodePath;
import fsl.tools.glyph.Path;
import fsl.tools.glyph.Rect;
import fsl.tools.glyph.RidgeLine;
import fsl.tools.glyph.ScallopedPath;
import fsl.tools.glyph.TimerRefreshableGlyph;
import fsl.tools.glyph.ToggleAction;
import fsl.tools.glyph.WindBarb;
import fsl.util.CoordXfm;
import fsl.util.DGMArray;
import fsl.util.DGMConstants;
import fsl.util.DisplayProperties;
import fsl.util.DrawingColorInfo;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The drawing tool: a client of the ScribbleServer whose items are glyphs.
 * Glyphs are created in the drawing mode chosen with the "drawing
 * actionSelect" choice, from the "drawing creation" settings; they are
 * selected, moved, copied and erased with the mouse, and edited through the
 * "Drawing" and "Approach Lines" popup menus, which are filled with the
 * editing actions each glyph finds valid, or through the "drawing
 * changeSelected" commands.  Changes can be undone and redone; each glyph
 * belongs to one frame of the loop or to all of them.
 * <br>
 * Drawings are opened from and saved to files (.fxd, a gzipped serialized
 * list of glyphs, or .xml, the XStream form ConvertFXDtoXML writes), the
 * areas of responsibility and the approach lines each to their own file in
 * the state folder; the drawing is exported as KMZ, its polygons as CAP, ENSCO
 * and Reverse-911 XML; it is sent to the FAA, or saved as one of the canned
 * drawings with a notice, by programs the script server runs.
 * <br>
 * As in MarkerClient, the convention is to lock on items() before reading
 * from or writing to the list of glyphs.
 */
public class ScribbleClient extends BroadcastClient implements Tool,
        ScribbleCommandUser, GlyphTextEditor.Client, GlyphNodeEditor.Client,
        TimerRefreshableGlyph.TriggerProvider, ScriptClientManager.User {

    /** Font to use for the legend. */
    protected static final Font FONT = new Font("Helvetica", Font.PLAIN, 12);

    /** The number of changes that can be undone. */
    protected static final int UNDO_LEVELS = 50;

    /** Pixels between the labels of a contour. */
    protected static final int CONTOUR_LABEL_SPACING = 400;

    /** The creation settings that are toggles rather than choices. */
    protected static final String[] CREATION_TOGGLES = {
        Glyph.FONT_BOLD, Glyph.FONT_ITALIC, Glyph.DROP_SHADOW,
        Glyph.ORIENTED_ALONG_LATITUDE };

    /** The editing actions that set a value chosen among several. */
    protected static final EnumSet<Glyph.EditingAction> CHOICE_ACTIONS =
        EnumSet.of(Glyph.EditingAction.COLOR, Glyph.EditingAction.LABEL_COLOR,
                   Glyph.EditingAction.SHADOW_COLOR,
                   Glyph.EditingAction.BACKGROUND_COLOR,
                   Glyph.EditingAction.HORIZONTAL_ALIGNMENT,
                   Glyph.EditingAction.SIZE, Glyph.EditingAction.LINE_STYLE,
                   Glyph.EditingAction.LINE_THICKNESS,
                   Glyph.EditingAction.BORDER_STYLE,
                   Glyph.EditingAction.FILL_STYLE,
                   Glyph.EditingAction.FILL_OPACITY,
                   Glyph.EditingAction.DECORATIONS_SIDE,
                   Glyph.EditingAction.FONT_NAME,
                   Glyph.EditingAction.LABEL_FONT_NAME,
                   Glyph.EditingAction.FONT_POINT_SIZE,
                   Glyph.EditingAction.LABEL_FONT_POINT_SIZE,
                   Glyph.EditingAction.BACKGROUND_FILL_OPACITY,
                   Glyph.EditingAction.BACKGROUND_BORDER_STYLE,
                   Glyph.EditingAction.SPEED, Glyph.EditingAction.DURATION);

    /** The modes whose glyphs are drawn freehand. */
    protected static final String[] FREEHAND_MODES = {
        D_SELECT_FREEHAND_PATH, D_SELECT_FREEHAND_POLYGON,
        D_SELECT_SCALLOPED_FREEHAND_PATH, D_SELECT_SCALLOPED_FREEHAND_POLYGON,
        D_SELECT_ARROW_FREEHAND_PATH, D_SELECT_RIDGE_FREEHAND_PATH,
        D_SELECT_CONTOUR_PATH, D_SELECT_CONTOUR_POLYGON,
        D_SELECT_GROUND_COLD_FRONT, D_SELECT_ALOFT_COLD_FRONT };

    /** The modes that create glyphs. */
    protected static final String[] CREATION_MODES = {
        D_SELECT_LINE, D_SELECT_ARROW_LINE, D_SELECT_PATH, D_SELECT_POLYGON,
        D_SELECT_NODED_PATH, D_SELECT_CIRCLE, D_SELECT_RECTANGLE,
        D_SELECT_FREEHAND_PATH, D_SELECT_FREEHAND_POLYGON,
        D_SELECT_SCALLOPED_FREEHAND_PATH, D_SELECT_SCALLOPED_FREEHAND_POLYGON,
        D_SELECT_ARROW_FREEHAND_PATH, D_SELECT_RIDGE_FREEHAND_PATH,
        D_SELECT_CONTOUR_PATH, D_SELECT_CONTOUR_POLYGON,
        D_SELECT_GROUND_COLD_FRONT, D_SELECT_ALOFT_COLD_FRONT,
        D_SELECT_ANNOTATION, D_SELECT_ANNOTATION_CWSU, D_SELECT_WIND_BARB,
        D_SELECT_IMAGE };

    /** The drawing of areas of responsibility. */
    protected static final File AOR_DRAWING_FILE = new File(
        System.getProperty("fxc.home", "../..") + "/fsl/data/state",
        "AreasOfResponsibility.fxd");

    /** The drawing of approach lines. */
    protected static final File APPROACH_LINES_DRAWING_FILE = new File(
        System.getProperty("fxc.home", "../..") + "/fsl/data/state",
        "ApproachLines.fxd");

    /** The KMZ file a drawing is saved to when no file is chosen. */
    protected static final File KMZ_FILE = new File(
        System.getProperty("fxc.home", "../../..") + "/fsl/data/depictables/dgm",
        "GraphiCast.kmz");

    /** The program the script server runs to send a KMZ file to the FAA. */
    protected static final String SEND_TO_FAA_PROGRAM = "sendToFAA";

    /** Kinds of edit in progress. */
    protected static final int CREATING = 0;
    protected static final int MODIFYING = 1;
    protected static final int COPYING = 2;

    protected ScribbleClientUser user = null;
    protected JPanel display = null;
    protected HashMap<String, PopupMenu> popupMenus = null;
    protected StateHolder stateHolder = null;
    protected DisplayProperties properties = null;
    protected ComponentManager componentManager = null;
    protected boolean penMode = false;
    protected ScribbleCoordConverter converter = null;
    protected String legend = null;
    protected Color color = Color.white;
    protected int pixelsFromBottom = 0;
    protected boolean active = false;
    protected boolean showing = true;
    protected int loopLength = 1;
    protected int frameIndex = 0;
    protected boolean animating = false;
    protected URL serverURL = null;

    /** The drawing mode, one of the D_SELECT_ values. */
    protected String mode = D_SELECT_MOVE_GLYPH;

    /** The creation settings by action key ("color", "lineStyle", ...). */
    protected HashMap<String, ConfigAction> creationActions =
        new HashMap<String, ConfigAction>();

    /** The selected glyphs, which are in the list of items. */
    protected ArrayList<Glyph> selected = new ArrayList<Glyph>();
    protected boolean allowMultipleSelection = false;

    /** The glyph being edited, the one it will replace, and the kind of edit. */
    protected Glyph editing = null;
    protected Glyph preEditGlyph = null;
    protected int editKind = CREATING;

    /** Where the popup menu was asked for. */
    protected Point popupPoint = null;

    /** The timers making text glyphs blink while they are edited. */
    protected IdentityHashMap<TimerRefreshableGlyph, Timer> refreshTimers =
        new IdentityHashMap<TimerRefreshableGlyph, Timer>();

    /** The folder images are read from. */
    protected File imageDirectory = null;

    /** The folder drawings are opened from and saved to. */
    protected File drawingDirectory = null;

    /** Whether the drawing is published on the web. */
    protected boolean webDrawing = false;

    /** What each script request not yet answered does, by identifier. */
    protected HashMap<Integer, String> scriptRequests =
        new HashMap<Integer, String>();


    /**
     * Constructs a drawing tool.
     *
     * @param user The object providing services to the tool.
     * @param display The display on which the glyphs are drawn.
     * @param popupMenus The popup menus, among them "Drawing" and "Approach
     *        Lines".
     * @param stateHolder The holder of state kept between runs.
     * @param properties The properties of the display.
     * @param componentManager The manager of the menus and tool bars holding
     *        the drawing settings.
     * @param localization The name under which coordinate translation
     *        information is found in the localizations file.
     * @param penMode Whether a pen is used rather than a mouse.
     */
    public ScribbleClient(ScribbleClientUser user, JPanel display,
                          HashMap<String, PopupMenu> popupMenus,
                          StateHolder stateHolder,
                          DisplayProperties properties,
                          ComponentManager componentManager,
                          String localization, boolean penMode)
        throws Exception {
        super(ScribbleServer.TYPE_NAME, null, UNDO_LEVELS);

        this.user = user;
        this.popupMenus = popupMenus;
        this.stateHolder = stateHolder;
        this.properties = properties;
        this.componentManager = componentManager;
        this.penMode = penMode;

        ApplicationEnvironment.setApplicationEnvironment(
            new ScribbleEnvironment(this));
        GlyphTextEditor.initialize(this, new TextEditKeystrokeMonitor(display),
                                   new TextEditClipboardManager());
        GlyphNodeEditor.initialize(this, new NodeEditKeystrokeMonitor(display));
        user.getScriptClientManager().register(this);

        converter = new ScribbleCoordConverter();
        CoordXfm xfm = new CoordXfm(
            LocalizationInfo.getLocalizationInfo(localization));
        converter.getWrappedConverter().setWorldCoordTransformer(xfm);

        legend = getLegend();

        // Take the settings the menus and tool bars start with.
        for (String identifier : componentManager.getIdentifiers(CREATION)) {
            String key = identifier.substring(CREATION.length());
            if (isToggle(key))
                setCreationToggle(key, componentManager.getToggle(identifier));
            else
                setCreationChoice(key, componentManager.getChoice(identifier));
        }
        if (componentManager.identifierExists(D_SELECT_CHOICE)
            && componentManager.getChoice(D_SELECT_CHOICE) != null)
            mode = componentManager.getChoice(D_SELECT_CHOICE);
        if (componentManager.identifierExists(D_ALLOW_MULTI_SELECTION))
            allowMultipleSelection =
                componentManager.getToggle(D_ALLOW_MULTI_SELECTION);

        if (display != null)
            setDisplay(display);
    }


    // Static choice lists ==================================================

    /**
     * Returns the colors offered for drawing.
     */
    public static Color[] getColorChoices(ComponentManager componentManager) {
        String[] options = componentManager.getChoiceOptions(D_COLOR_CHOICE);
        if (options == null)
            return null;
        Color[] colors = new Color[options.length];
        for (int i = 0; i < options.length; i++)
            colors[i] = DrawingColorInfo.getColorFromString(options[i]);
        return colors;
    }

    /**
     * Returns the line thicknesses offered for drawing.
     */
    public static String[] getLineThicknessChoices(
        ComponentManager componentManager) {
        return componentManager.getChoiceOptions(D_LINE_THICKNESS_CHOICE);
    }

    /**
     * Returns the font sizes offered for contour labels.
     */
    public static String[] getContourLabelSizeChoices(
        ComponentManager componentManager) {
        return componentManager.getChoiceOptions(D_LABEL_FONT_SIZE_CHOICE);
    }

    /**
     * Returns the font sizes offered for annotations.
     */
    public static String[] getAnnotationSizeChoices(
        ComponentManager componentManager) {
        return componentManager.getChoiceOptions(D_FONT_SIZE_CHOICE);
    }

    /**
     * Returns the command that sends the drawing to the FAA.
     */
    public static String getSendToFAAIdentifier() {
        return D_SEND_TO_FAA;
    }


    // Tool =================================================================

    public void connect(URL[] serverArray, ClientInfo info) {
        if (serverArray != null)
            connect(serverArray, null, info, SYNCH_IMMEDIATE, 0, false, false);
        else
            disconnect();
    }

    public void setDisplaySize(int width, int height) {
        converter.getWrappedConverter().setDisplayWidth(width);
        converter.getWrappedConverter().setDisplayHeight(height);
        tellGlyphsAboutDisplayChange();
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public void setLegendLocation(int pixelsFromBottom) {
        this.pixelsFromBottom = pixelsFromBottom;
    }

    public String getLegendString() {
        return legend;
    }

    public String getDescriptiveTextFor(Point point, int type,
                                        ScribbleCoordConverter cc) {
        return null;
    }

    public void setPenMode(boolean penMode) {
        this.penMode = penMode;
    }

    public void setScale(String scale) {
        converter.getWrappedConverter().getWorldCoordTransformer()
            .setScale(scale);
        float[] params = converter.getWrappedConverter()
            .getWorldCoordTransformer().getParameters();
        converter.getWrappedConverter().setScaleWidth(params[10]);
        converter.getWrappedConverter().setScaleHeight(params[11]);
        converter.getWrappedConverter().setUpperLeftX(params[8]);
        converter.getWrappedConverter().setUpperLeftY(params[9]);
        tellGlyphsAboutDisplayChange();
    }

    public void setZoom(float zoom, float zoomX, float zoomY) {
        converter.getWrappedConverter().setZoom(zoom);
        converter.getWrappedConverter().setZoomX(zoomX);
        converter.getWrappedConverter().setZoomY(zoomY);
        tellGlyphsAboutDisplayChange();
    }

    public void setLoopLength(int length, boolean animating) {
        loopLength = length;
        this.animating = animating;
        if (display != null)
            display.repaint();
    }

    public void setFrameIndex(int index) {
        synchronized(items()) {
            frameIndex = index;
            // Glyphs that are not shown on the new frame cannot stay selected.
            for (int i = selected.size() - 1; i >= 0; i--)
                if (! isOnFrame(selected.get(i)))
                    selected.remove(i);
        }
        if (display != null)
            display.repaint();
    }

    public void setAnimation(boolean animating) {
        this.animating = animating;
    }

    public void setActive(boolean active) {
        this.active = active;
        legend = getLegend() + (active ? " (editable)" : "");
        if (active)
            componentManager.setAllEnabled(PREFIX, true);
        else {
            cancelEdit();
            deselect();
        }
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
        if (! showing) {
            active = false;
            legend = getLegend();
            cancelEdit();
            deselect();
        }
    }

    public Rectangle getLegendBounds(Graphics g, int pixelsFromBottom) {
        g.setFont(FONT);
        int w = g.getFontMetrics().stringWidth(legend);
        int h = g.getFontMetrics().getHeight();
        int x = display.getWidth() - 10 - w;
        if (x < 0)
            x = 10;
        int y = display.getHeight()
            - (pixelsFromBottom + g.getFontMetrics().getAscent());
        return new Rectangle(x, y, w, h);
    }

    public void paint(Graphics g) {
        g.setColor(properties.transform(color));
        g.setFont(FONT);
        g.drawString(legend,
                     display.getWidth() - 10
                     - g.getFontMetrics().stringWidth(legend),
                     display.getHeight() - pixelsFromBottom);

        if (! showing)
            return;

        ArrayList<BroadcastItem> list = items();
        synchronized(list) {
            Rectangle clip = g.getClipBounds();
            Color highlight = ApplicationEnvironment.getApplicationEnvironment()
                .getSelectedBackgroundColor();
            for (int i = 0; i < list.size(); i++) {
                Glyph glyph = (Glyph)list.get(i);
                if ((editing != null && glyph == preEditGlyph
                     && editKind == MODIFYING) || ! isOnFrame(glyph)
                    || (clip != null && ! clip.intersects(
                            glyph.getBoundingRect(g, converter))))
                    continue;
                if (isSelected(glyph)) {
                    glyph.paint(g, converter, properties,
                                Glyph.EditVisualCues.NODE_EDIT, highlight);
                    glyph.paint(g, converter, properties,
                                Glyph.EditVisualCues.NODE_EDIT, null);
                }
                else
                    glyph.paint(g, converter, properties,
                                Glyph.EditVisualCues.NONE, null);
            }
            if (editing != null) {
                Rectangle rect = editing.getBoundingRect(g, converter);
                if (clip == null || rect == null || clip.intersects(rect))
                    editing.paint(g, converter, properties,
                                  editing.getEdit() == Glyph.EditType.MOVE
                                  ? Glyph.EditVisualCues.MOVE
                                  : Glyph.EditVisualCues.NODE_EDIT, null);
            }
        }
    }

    public Paintable getCopyOfVisualState(DisplayProperties props) {
        ArrayList<BroadcastItem> list = items();
        ArrayList<Glyph> listCopy = new ArrayList<Glyph>();
        synchronized(list) {
            for (int i = 0; i < list.size(); i++)
                if (isOnFrame((Glyph)list.get(i)))
                    listCopy.add((Glyph)((Glyph)list.get(i)).clone());
        }
        return new DrawingVisuals(listCopy,
                                  (ScribbleCoordConverter)converter.clone(),
                                  legend, color, pixelsFromBottom, showing,
                                  props);
    }

    public boolean isMouseEventWanted(MouseEvent event) {
        if (! active)
            return false;
        if (editing != null)
            return event.getID() != MouseEvent.MOUSE_EXITED
                && event.getID() != MouseEvent.MOUSE_ENTERED;
        if (event.getID() == MouseEvent.MOUSE_PRESSED)
            return penMode && SwingUtilities.isLeftMouseButton(event)
                && isFreehandMode();
        if (event.getID() != MouseEvent.MOUSE_RELEASED)
            return false;
        if (SwingUtilities.isLeftMouseButton(event) && isCreationMode())
            return true;
        if (! SwingUtilities.isLeftMouseButton(event)
            && ! SwingUtilities.isRightMouseButton(event))
            return false;
        Graphics g = getGraphics();
        boolean onGlyph = getGlyphAt(event.getPoint(), g) != null;
        g.dispose();
        return onGlyph || (SwingUtilities.isLeftMouseButton(event)
                           && ! selected.isEmpty());
    }

    /**
     * Handles a mouse event: an edit in progress takes every event until it
     * ends; otherwise the release of the left button creates a glyph in a
     * creation mode, or moves, copies, erases or changes the glyph under it
     * in the other modes, and the release of the right button selects the
     * glyph under it and shows the popup menu of its editing actions.
     *
     * @param event The incoming mouse event that is to be handled.
     * @param graphics The graphics context that can be used.
     */
    public void handleMouseEvent(MouseEvent event, Graphics graphics) {
        if (! active)
            return;

        ScribbleMouseEvent mouseEvent = new ScribbleMouseEvent(event);
        synchronized(items()) {
            if (editing != null) {
                Rectangle rect = editing.getBoundingRect(graphics, converter);
                boolean stillEditing =
                    editing.edit(mouseEvent, graphics, converter);
                Rectangle after = editing.getBoundingRect(graphics, converter);
                repaint(rect, after);
                if (stillEditing)
                    display.setCursor(Cursor.getPredefinedCursor(
                                          editing.getCursorForCurrentEdit()));
                else
                    concludeEdit(editing);
                return;
            }

            Point point = event.getPoint();
            if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                if (penMode && isFreehandMode())
                    createGlyph(mouseEvent, graphics);
            }
            else if (event.getID() != MouseEvent.MOUSE_RELEASED)
                return;
            else if (SwingUtilities.isRightMouseButton(event)) {
                Glyph glyph = getGlyphAt(point, graphics);
                if (glyph != null) {
                    if (! isSelected(glyph))
                        select(glyph, allowMultipleSelection
                               || event.isShiftDown() || event.isControlDown());
                    showPopupMenu(point, graphics);
                }
            }
            else if (! SwingUtilities.isLeftMouseButton(event))
                return;
            else if (isCreationMode()) {
                if (! (penMode && isFreehandMode()))
                    createGlyph(mouseEvent, graphics);
            }
            else {
                Glyph glyph = getGlyphAt(point, graphics);
                if (glyph == null)
                    deselect();
                else if (mode.equals(D_SELECT_ERASE_GLYPH)) {
                    deselect();
                    remove(glyph);
                    display.repaint();
                }
                else if ((allowMultipleSelection || event.isShiftDown()
                          || event.isControlDown())
                         && ! mode.equals(D_SELECT_COPY_GLYPH)) {
                    if (isSelected(glyph))
                        removeSelection(glyph);
                    else
                        select(glyph, true);
                }
                else {
                    select(glyph, false);
                    if (mode.equals(D_SELECT_COPY_GLYPH))
                        startEdit(glyph, (Glyph)glyph.clone(), COPYING,
                                  Glyph.EditingAction.MOVE, null, mouseEvent,
                                  graphics);
                    else if (mode.equals(D_SELECT_MOVE_GLYPH))
                        startEdit(glyph, (Glyph)glyph.clone(), MODIFYING,
                                  Glyph.EditingAction.MOVE, null, mouseEvent,
                                  graphics);
                    else if (isChangeMode(glyph))
                        startEdit(glyph, (Glyph)glyph.clone(), MODIFYING,
                                  Glyph.EditingAction.MOVE_NODE, null,
                                  mouseEvent, graphics);
                }
            }
        }
    }

    public boolean isKeyEventWanted(KeyEvent event) {
        return false;
    }

    public void handleKeyEvent(KeyEvent event, Graphics graphics) {
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Cancels the glyph being created or edited; a glyph being edited keeps
     * the state it had before.
     */
    public void cancelEdit() {
        boolean flash = false;
        synchronized(items()) {
            if (editing != null) {
                flash = true;
                stopEditors(editing);
                editing = null;
                preEditGlyph = null;
            }
        }
        if (flash && display != null) {
            display.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            display.repaint();
        }
    }

    public void finish() {
        // Do not save the drawing.

        if (editing != null) {
            if (SwingUtilities.isEventDispatchThread())
                cancelEdit();
            else {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            cancelEdit();
                        }
                    });
            }
        }

        showing = false;
        active = false;
        legend = "";

        disconnect();
        user.getScriptClientManager().unregister(this);

        setDisplay(null);
    }


    // InputHandler =========================================================

    public boolean handleCommandEvent(String command, Object source) {
        if (command.equals(D_UNDO) || command.equals(D_REDO)) {
            cancelEdit();
            ArrayList<BroadcastItem> added = new ArrayList<BroadcastItem>();
            ArrayList<BroadcastItem> removed = new ArrayList<BroadcastItem>();
            boolean done;
            synchronized(items()) {
                done = (command.equals(D_UNDO) ? undo(added, removed)
                        : redo(added, removed));
                pruneSelection();
            }
            if (! done)
                user.displayStatusText("Nothing to "
                                       + (command.equals(D_UNDO) ? "undo."
                                          : "redo."), 5);
            display.repaint();
            return true;
        }
        else if (command.equals(D_DESELECT_GLYPHS)) {
            deselect();
            return true;
        }
        else if (command.equals(D_CANCEL_MENU)) {
            for (PopupMenu menu : popupMenus.values())
                menu.setVisible(false);
            return true;
        }
        else if (command.equals(D_NEW_DRAWING)) {
            newDrawing();
            return true;
        }
        else if (command.equals(D_OPEN_DRAWING)) {
            openDrawing();
            return true;
        }
        else if (command.equals(D_SAVE_DRAWING)) {
            saveDrawing();
            return true;
        }
        else if (command.equals(D_OPEN_AOR_DRAWING)
                 || command.equals(D_OPEN_APPROACH_LINES_DRAWING)) {
            File file = (command.equals(D_OPEN_AOR_DRAWING) ? AOR_DRAWING_FILE
                         : APPROACH_LINES_DRAWING_FILE);
            ArrayList<Glyph> glyphs = readDrawing(file);
            if (glyphs != null)
                addLoadedGlyphs(glyphs);
            return true;
        }
        else if (command.equals(D_SAVE_AOR_DRAWING))
            return saveGlyphsOfClass(AreaOfResponsibilityPolygon.class,
                                     AOR_DRAWING_FILE,
                                     "areas of responsibility");
        else if (command.equals(D_SAVE_APPROACH_LINES_DRAWING))
            return saveGlyphsOfClass(ApproachLine.class,
                                     APPROACH_LINES_DRAWING_FILE,
                                     "approach lines");
        else if (command.equals(D_SAVE_DRAWING_AS_KMZ)) {
            File[] files = user.getUserFile(display, 1, 0, drawingDirectory,
                                            null, null);
            if (files == null)
                return true;
            drawingDirectory = files[1];
            File file = files[0];
            if (! file.getName().toLowerCase().endsWith(".kmz"))
                file = new File(file.getPath() + ".kmz");
            saveDrawingAsKMZ(file);
            return true;
        }
        else if (command.equals(D_SAVE_POLYGONS_AS_CAP)) {
            XMLWriter.saveAsCAP(items(), frameIndex, user);
            return true;
        }
        else if (command.equals(D_SAVE_POLYGONS_AS_ENSCO)) {
            XMLWriter.saveAsENSCO(items(), frameIndex, user);
            return true;
        }
        else if (command.equals(D_SAVE_AND_SEND_TO_R911_VENDORS)) {
            XMLWriter.saveAsReverse911XML(items(), frameIndex, user);
            return true;
        }
        else if (command.equals(D_SEND_TO_FAA)) {
            sendToFAA();
            return true;
        }
        else if (command.startsWith(D_SAVE_DRAWING_AND_NOTIFY_PREFIX)) {
            saveAndNotify(command.substring(
                              D_SAVE_DRAWING_AND_NOTIFY_PREFIX.length()));
            return true;
        }
        else if (command.startsWith(EDITING)) {
            String identifier = command.substring(EDITING.length());
            // A setting without a value conforms the selected glyphs to the
            // current creation setting.
            ConfigAction creation = creationActions.get(identifier);
            ConfigAction action;
            if (isChoice(identifier) || isToggle(identifier)) {
                if (creation instanceof ChoiceAction
                    && ((ChoiceAction)creation).getValue() != null)
                    action = makeChoiceAction(
                        identifier, ((ChoiceAction)creation).getValue());
                else if (creation instanceof ToggleAction)
                    action = makeToggleAction(
                        identifier, ((ToggleAction)creation).getState());
                else {
                    Logger.logProblem("No current setting for \"" + command
                                      + "\".");
                    return true;
                }
            }
            else
                action = new CommandAction(identifier, getLabel(identifier));
            return performEditingAction(identifier, action);
        }
        return false;
    }

    public boolean handleToggleEvent(String toggle, boolean state,
                                     Object source) {
        if (toggle.equals(D_ALLOW_MULTI_SELECTION)) {
            allowMultipleSelection = state;
            return true;
        }
        else if (toggle.startsWith(CREATION)) {
            setCreationToggle(toggle.substring(CREATION.length()), state);
            return true;
        }
        else if (toggle.startsWith(EDITING)) {
            String identifier = toggle.substring(EDITING.length());
            return performEditingAction(identifier,
                                        makeToggleAction(identifier, state));
        }
        return false;
    }

    public boolean handleChoiceEvent(String choice, String value,
                                     Object source) {
        if (choice.equals(D_SELECT_CHOICE)) {
            setMode(value);
            return true;
        }
        else if (choice.startsWith(CREATION)) {
            setCreationChoice(choice.substring(CREATION.length()), value);
            return true;
        }
        else if (choice.startsWith(EDITING)) {
            String identifier = choice.substring(EDITING.length());
            return performEditingAction(identifier,
                                        makeChoiceAction(identifier, value));
        }
        return false;
    }

    public void multipleCommandsStarting() {
    }

    public void multipleCommandsFinished() {
    }


    // Editors' clients =====================================================

    public void handleTextEditChangeOccurring(Glyph glyph) {
        repaintGlyph(glyph);
    }

    public void handleTextEditChangeOccurred(Glyph glyph) {
        repaintGlyph(glyph);
    }

    public void handleTextEditFinished(Glyph glyph) {
        synchronized(items()) {
            if (glyph == editing)
                concludeEdit(glyph);
        }
    }

    public void handleKeystrokeNodeChangeOccurring(Glyph glyph) {
        repaintGlyph(glyph);
    }

    public void handleKeystrokeNodeChangeOccurred(Glyph glyph) {
        repaintGlyph(glyph);
    }

    public void startRefreshTimer(final TimerRefreshableGlyph glyph,
                                  int timeout) {
        stopRefreshTimer(glyph);
        Timer timer = new Timer(timeout, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    glyph.timerTriggeredRefresh();
                    repaintGlyph(glyph);
                }
            });
        synchronized(refreshTimers) {
            refreshTimers.put(glyph, timer);
        }
        timer.start();
    }

    public void stopRefreshTimer(TimerRefreshableGlyph glyph) {
        Timer timer;
        synchronized(refreshTimers) {
            timer = refreshTimers.remove(glyph);
        }
        if (timer != null)
            timer.stop();
    }


    // Loading glyphs =======================================================

    /**
     * Adds the glyphs an overlay converts to, frame by frame, so that it can
     * be edited as a drawing.
     *
     * @param depictables The overlay's depictable of each frame (null where
     *        a frame has none).
     * @param displayProperties The overlay's display properties.
     * @param linesColor The color of lines.
     * @param linesThickness The thickness of lines.
     * @param lettersColor The color of the labels of lines.
     * @param lettersSize The point size of the labels of lines.
     * @param headlineColor The color of texts.
     * @param headlineSize The point size of texts.
     */
    public void loadDepictablesAsDrawing(Depictable[] depictables,
                                         DepictableDisplayProperties
                                         displayProperties,
                                         Color linesColor, int linesThickness,
                                         Color lettersColor, int lettersSize,
                                         Color headlineColor,
                                         int headlineSize) {
        ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
        for (int frame = 0; frame < depictables.length; frame++)
            if (depictables[frame] != null)
                glyphs.addAll(convertToDrawing(frame, depictables[frame],
                                               displayProperties, linesColor,
                                               linesThickness, lettersColor,
                                               lettersSize, headlineColor,
                                               headlineSize));
        addLoadedGlyphs(glyphs);
    }

    /**
     * Adds the glyphs an overlay's depictable of one frame converts to.
     *
     * @param frame The frame of the depictable.
     * @see #loadDepictablesAsDrawing
     */
    public void loadDepictableAsDrawing(int frame, Depictable depictable,
                                        DepictableDisplayProperties
                                        displayProperties,
                                        Color linesColor, int linesThickness,
                                        Color lettersColor, int lettersSize,
                                        Color headlineColor,
                                        int headlineSize) {
        addLoadedGlyphs(convertToDrawing(frame, depictable, displayProperties,
                                         linesColor, linesThickness,
                                         lettersColor, lettersSize,
                                         headlineColor, headlineSize));
    }

    /**
     * Converts a depictable to glyphs, the labels of lines and the texts in
     * fonts of the sizes given.
     */
    protected ArrayList<Glyph> convertToDrawing(int frame,
                                                Depictable depictable,
                                                DepictableDisplayProperties
                                                displayProperties,
                                                Color linesColor,
                                                int linesThickness,
                                                Color lettersColor,
                                                int lettersSize,
                                                Color headlineColor,
                                                int headlineSize) {
        if (! (depictable instanceof GlyphableDepictable)) {
            Logger.logBug("Depictable of type " + depictable.getClass()
                          .getName() + " cannot be converted to a drawing.",
                          new Exception());
            return new ArrayList<Glyph>();
        }
        Graphics g = getGraphics();
        ArrayList<Glyph> glyphs = ((GlyphableDepictable)depictable)
            .convertToDrawing(frame, g, null, displayProperties, converter,
                              linesColor, linesThickness, lettersColor,
                              new Font("SansSerif", Font.PLAIN, lettersSize),
                              headlineColor,
                              new Font("SansSerif", Font.PLAIN, headlineSize));
        g.dispose();
        return glyphs;
    }

    /**
     * Adds glyphs loaded at once, as one change.
     */
    protected void addLoadedGlyphs(ArrayList<Glyph> glyphs) {
        cancelEdit();
        if (! glyphs.isEmpty())
            add(glyphs.toArray(new BroadcastItem[glyphs.size()]));
        display.repaint();
    }

    /**
     * Adds the polygon of a watch or warning: the first line of the file
     * starting with "LAT...LON", and the lines of numbers alone that follow
     * it, give latitude and longitude pairs in hundredths of a degree, west
     * longitudes positive.
     *
     * @param file The file holding the watch or warning.
     */
    public void loadWatchWarningPolygon(File file) {
        ArrayList<Coordinate> points = new ArrayList<Coordinate>();
        try {
            BufferedReader in = new BufferedReader(new FileReader(file));
            String line;
            boolean inLatLon = false;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                inLatLon = line.startsWith("LAT...LON ")
                    || (inLatLon && line.matches("[0-9 ]+"));
                if (! inLatLon) {
                    if (! points.isEmpty())
                        break;
                    continue;
                }
                StringTokenizer st = new StringTokenizer(
                    line.replace("LAT...LON ", ""));
                while (st.countTokens() >= 2) {
                    double lat = Integer.parseInt(st.nextToken()) / 100.0;
                    double lon = -Integer.parseInt(st.nextToken()) / 100.0;
                    points.add(new ScribbleCoordinate(lon, lat));
                }
            }
            in.close();
        }
        catch (Exception e) {
            Logger.logProblem("Cannot read watch/warning polygon from "
                              + file + ": " + e);
        }
        if (points.size() < 3) {
            user.showMessageDialog("No watch/warning polygon was found in "
                                   + file + ".", 1);
            return;
        }

        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(Glyph.FRAME_INDEX, Integer.valueOf(getNewGlyphFrame()));
        attributes.put(Glyph.POINTS, points);
        attributes.put(Glyph.CLOSED_SHAPE, Boolean.TRUE);
        Path polygon = new Path(attributes, getCreationActions());
        add(polygon);
        display.repaint();
    }


    // Drawing files and exports ============================================

    /**
     * Erases the whole drawing, once the user agrees.
     */
    protected void newDrawing() {
        cancelEdit();
        if (items().isEmpty())
            return;
        if (user.getUserAnswer(display, "Erase the whole drawing?", false)
            != 0)
            return;
        deselect();
        clear();
        display.repaint();
    }

    /**
     * Adds the glyphs of a drawing file the user chooses; if asked to, and
     * they are all on one frame, they are put on the current frame.
     */
    protected void openDrawing() {
        OpenDrawingOptionPane options = new OpenDrawingOptionPane(stateHolder);
        File[] files = user.getUserFile(display, 0, 0, drawingDirectory, null,
                                        FileChooserFilters.getFileFilter(
                                            FileChooserFilters.DRAWING_FILTER),
                                        options);
        if (files == null)
            return;
        drawingDirectory = files[1];
        options.saveState();
        ArrayList<Glyph> glyphs = readDrawing(files[0]);
        if (glyphs == null)
            return;
        if (options.loadInOneFrame() && ! glyphs.isEmpty()) {
            int frame = glyphs.get(0).getFrame();
            for (Glyph glyph : glyphs)
                if (glyph.getFrame() != frame)
                    frame = Glyph.ALL_FRAMES;
            if (frame != Glyph.ALL_FRAMES)
                for (Glyph glyph : glyphs)
                    glyph.setFrame(frameIndex);
        }
        addLoadedGlyphs(glyphs);
    }

    /**
     * Saves the drawing, or the glyphs on the current frame, to a file the
     * user chooses: XML if its name ends in .xml, else a .fxd file; DGM
     * copies of its frames are written beside it if asked for.
     */
    protected void saveDrawing() {
        SaveDrawingOptionPane options = new SaveDrawingOptionPane(stateHolder);
        File[] files = user.getUserFile(display, 1, 0, drawingDirectory, null,
                                        FileChooserFilters.getFileFilter(
                                            FileChooserFilters.DRAWING_FILTER),
                                        options);
        if (files == null)
            return;
        drawingDirectory = files[1];
        options.saveState();
        File file = files[0];
        String name = file.getName().toLowerCase();
        if (! name.endsWith(".fxd") && ! name.endsWith(".xml"))
            file = new File(file.getPath() + ".fxd");
        ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
        synchronized(items()) {
            for (BroadcastItem item : items())
                if (! options.saveThisFrameOnly() || isOnFrame((Glyph)item))
                    glyphs.add((Glyph)item);
        }
        if (! writeDrawing(file, glyphs))
            return;
        if (options.saveAsDGM()) {
            String base = file.getName().substring(
                0, file.getName().lastIndexOf('.'));
            for (int frame = 0; frame < loopLength; frame++)
                if (! options.saveThisFrameOnly() || frame == frameIndex)
                    writeDGM(new File(file.getParentFile(),
                                      base + "_" + (frame + 1) + ".dgm"),
                             glyphs, frame);
        }
        user.displayStatusText("Drawing saved in " + file + ".", 10);
    }

    /**
     * Saves the glyphs of one class, all frames, to their own drawing file.
     *
     * @return Always true (the command is known).
     */
    protected boolean saveGlyphsOfClass(Class<?> glyphClass, File file,
                                        String description) {
        ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
        synchronized(items()) {
            for (BroadcastItem item : items())
                if (glyphClass.isInstance(item))
                    glyphs.add((Glyph)item);
        }
        if (glyphs.isEmpty())
            user.showMessageDialog(display, "The drawing holds no "
                                   + description + " to save.",
                                   JOptionPane.INFORMATION_MESSAGE);
        else if (writeDrawing(file, glyphs))
            user.displayStatusText("The " + description + " were saved.", 10);
        return true;
    }

    /**
     * Reads the glyphs of a drawing file, .xml or .fxd; returns null, having
     * told the user, if it cannot be read.
     */
    @SuppressWarnings("unchecked")
    protected ArrayList<Glyph> readDrawing(File file) {
        ArrayList<Glyph> glyphs;
        try {
            if (file.getName().toLowerCase().endsWith(".xml")) {
                XStream xs = new XStream(new DomDriver());
                xs.allowTypesByWildcard(new String[] { "fsl.**",
                                                       "java.awt.**" });
                FileInputStream in = new FileInputStream(file);
                Object[] contents = (Object[])xs.fromXML(in);
                in.close();
                glyphs = (ArrayList<Glyph>)contents[0];
                // The images of bitmaps are in PNG files of their own.
                Map<Bitmap, File> bitmapFiles = (Map<Bitmap, File>)contents[1];
                for (Map.Entry<Bitmap, File> entry : bitmapFiles.entrySet())
                    entry.getKey().setImage(ImageIO.read(entry.getValue()));
            }
            else {
                ObjectInputStream in = new ObjectInputStream(
                    new GZIPInputStream(new FileInputStream(file)));
                glyphs = (ArrayList<Glyph>)in.readObject();
                in.close();
            }
            for (Object glyph : glyphs)
                if (! (glyph instanceof Glyph))
                    throw new Exception("Item is not a glyph: " + glyph);
        }
        catch (Exception e) {
            Logger.logProblem("Cannot read drawing " + file + ": " + e);
            user.showMessageDialog(display, "The drawing " + file.getName()
                                   + " could not be read.",
                                   JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return glyphs;
    }

    /**
     * Writes glyphs to a drawing file: XStream XML if its name ends in .xml
     * (the images of bitmaps in PNG files beside it), else gzipped
     * serialized; returns whether it was written, having told the user if
     * not.
     */
    protected boolean writeDrawing(File file, ArrayList<Glyph> glyphs) {
        try {
            OutputStream out = new FileOutputStream(file);
            if (file.getName().toLowerCase().endsWith(".xml")) {
                ArrayList<Glyph> drawing = new ArrayList<Glyph>();
                IdentityHashMap<Bitmap, File> bitmapFiles =
                    new IdentityHashMap<Bitmap, File>();
                String base = file.getName().substring(
                    0, file.getName().lastIndexOf('.'));
                for (Glyph glyph : glyphs) {
                    if (glyph instanceof Bitmap) {
                        Bitmap bitmap = (Bitmap)glyph.clone();
                        File imageFile = new File(
                            file.getParentFile(),
                            base + "-image" + (bitmapFiles.size() + 1)
                            + ".png");
                        ImageIO.write(bitmap.getImage(), "png", imageFile);
                        bitmap.setImage(null);
                        bitmapFiles.put(bitmap, imageFile);
                        glyph = bitmap;
                    }
                    drawing.add(glyph);
                }
                new XStream(new DomDriver()).toXML(
                    new Object[] { drawing, bitmapFiles }, out);
            }
            else {
                ObjectOutputStream objectOut = new ObjectOutputStream(
                    new GZIPOutputStream(out));
                objectOut.writeObject(glyphs);
                objectOut.flush();
                out = objectOut;
            }
            out.close();
        }
        catch (Exception e) {
            Logger.logProblem("Cannot write drawing " + file + ": " + e);
            user.showMessageDialog(display, "The drawing could not be saved "
                                   + "in " + file + ".",
                                   JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    /**
     * Writes the glyphs shown on a frame as an extended DGM, in latitude and
     * longitude.
     */
    protected void writeDGM(File file, ArrayList<Glyph> glyphs, int frame) {
        DGMArray dgm = new DGMArray();
        dgm.setFrameSize(DGMConstants.FRAME_SIZE_MINUTES, (short)12, (short)0,
                         (short)0);
        Graphics g = getGraphics();
        for (Glyph glyph : glyphs)
            if (glyph.getFrame() == frame
                || glyph.getFrame() == Glyph.ALL_FRAMES)
                glyph.toExtendedDGM(dgm, g, converter, false);
        g.dispose();
        try {
            dgm.store(file.getParent(), file.getName());
        }
        catch (Exception e) {
            Logger.logProblem("Cannot write DGM " + file + ": " + e);
            user.showMessageDialog(display, "The DGM copy " + file.getName()
                                   + " could not be saved.",
                                   JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Saves the drawing as the KMZ file of the web page (GraphiCast.kmz).
     */
    public void saveDrawingAsKMZ() {
        saveDrawingAsKMZ(null);
    }

    /**
     * Saves the drawing, each frame in a folder, as a KMZ file (that of the
     * web page if the file is null).
     */
    protected void saveDrawingAsKMZ(File file) {
        Graphics g = getGraphics();
        XMLWriter.saveAsKMZ(file, items(), loopLength, g, converter, user);
        g.dispose();
    }

    /**
     * Publishes the drawing on the web: from now on the drawing is saved as
     * the web page's KMZ file whenever a client of the drawing server sets
     * its "save KMZ" parameter.
     *
     * @param displayManager The display manager the tool draws for.
     */
    public void enableWebDrawing(DisplayManager displayManager) {
        webDrawing = true;
    }

    /**
     * Saves the drawing as the web page's KMZ file and has the script server
     * send that file to the FAA, once the user agrees.
     */
    protected void sendToFAA() {
        if (user.getUserAnswer(display, "Send the drawing to the FAA?", false)
            != 0)
            return;
        KMZ_FILE.delete();
        saveDrawingAsKMZ();
        if (KMZ_FILE.exists())
            requestScript(SEND_TO_FAA_PROGRAM + " "
                          + KMZ_FILE.getAbsolutePath(),
                          "sending of the drawing to the FAA");
    }

    /**
     * Saves the drawing as the canned drawing the user chooses and has the
     * script server run the program given on it, to tell of it.
     *
     * @param program The program, with its arguments if any.
     */
    protected void saveAndNotify(String program) {
        DrawingFileChoiceContent choice = new DrawingFileChoiceContent();
        if (! user.getUserInputViaDialog(display, "Save and Notify", choice))
            return;
        File file = new File(choice.getChoice().getPath() + ".fxd");
        ArrayList<Glyph> glyphs = new ArrayList<Glyph>();
        synchronized(items()) {
            for (BroadcastItem item : items())
                glyphs.add((Glyph)item);
        }
        if (writeDrawing(file, glyphs))
            requestScript(program + " " + file.getAbsolutePath(),
                          "notice of " + file.getName());
    }

    /**
     * Asks the script server to run a command.
     *
     * @param command The command.
     * @param description What it does, to tell the user.
     */
    protected void requestScript(String command, String description) {
        synchronized(scriptRequests) {
            int id = user.getScriptClientManager()
                .requestScriptExecution(this, command);
            if (id == -1) {
                user.showMessageDialog(display, "No script server is "
                                       + "connected; the " + description
                                       + " cannot be done.",
                                       JOptionPane.ERROR_MESSAGE);
                return;
            }
            scriptRequests.put(Integer.valueOf(id), description);
        }
        user.displayStatusText("Requested the " + description + ".", 5);
    }

    public void handleScriptOutputArrival(String command, int id,
                                          boolean executionDenied,
                                          int exitCode, String output) {
        String description;
        synchronized(scriptRequests) {
            description = scriptRequests.remove(Integer.valueOf(id));
        }
        if (description == null)
            return;
        if (executionDenied || exitCode != 0) {
            Logger.logProblem("The script server " + (executionDenied
                              ? "refused to run \"" + command + "\"."
                              : "ran \"" + command + "\" with exit code "
                              + exitCode + ": " + output));
            user.showMessageDialog(display, "The " + description
                                   + " failed; see the log for details.",
                                   JOptionPane.ERROR_MESSAGE);
        }
        else
            user.displayStatusText("The " + description + " is done.", 10);
    }

    public void handleConnection(boolean isConnected) {
    }


    // Drawing modes and settings ===========================================

    /**
     * Sets the drawing mode; any edit in progress is cancelled.
     */
    protected void setMode(String newMode) {
        if (! Arrays.asList(CREATION_MODES).contains(newMode)
            && ! newMode.equals(D_SELECT_MOVE_GLYPH)
            && ! newMode.equals(D_SELECT_COPY_GLYPH)
            && ! newMode.equals(D_SELECT_ERASE_GLYPH)
            && ! newMode.equals(D_SELECT_CHANGE_PATH)
            && ! newMode.equals(D_SELECT_CHANGE_POLYGON)) {
            Logger.logProblem("Drawing mode \"" + newMode
                              + "\" is not known.");
            return;
        }
        cancelEdit();
        mode = newMode;
        if (isCreationMode())
            deselect();
    }

    protected void setCreationChoice(String key, String value) {
        String[] options = null;
        if (componentManager.identifierExists(CREATION + key))
            options = componentManager.getChoiceOptions(CREATION + key);
        creationActions.put(key, new ChoiceAction(key, getLabel(key), options,
                                                  value));
    }

    protected void setCreationToggle(String key, boolean state) {
        creationActions.put(key, new ToggleAction(key, getLabel(key), state));
    }

    /**
     * Returns a copy of the creation settings, as the glyph constructors
     * read them.
     */
    protected HashMap<String, ConfigAction> getCreationActions() {
        HashMap<String, ConfigAction> actions =
            new HashMap<String, ConfigAction>();
        for (Map.Entry<String, ConfigAction> entry : creationActions.entrySet())
            actions.put(entry.getKey(),
                        (ConfigAction)entry.getValue().clone());
        return actions;
    }

    protected boolean isCreationMode() {
        return Arrays.asList(CREATION_MODES).contains(mode);
    }

    protected boolean isFreehandMode() {
        return Arrays.asList(FREEHAND_MODES).contains(mode);
    }

    /**
     * Returns whether the glyph's nodes are changed by a click in the
     * current mode: open glyphs in the change path mode, closed ones in
     * the change polygon mode.
     */
    protected boolean isChangeMode(Glyph glyph) {
        if (! (glyph instanceof MultiPointGlyph))
            return false;
        boolean closed = ((MultiPointGlyph)glyph).isClosed();
        return (mode.equals(D_SELECT_CHANGE_PATH) && ! closed)
            || (mode.equals(D_SELECT_CHANGE_POLYGON) && closed);
    }

    /**
     * Returns the frame a new glyph is put on: the frame shown when there
     * is a loop of frames, else every frame.
     */
    protected int getNewGlyphFrame() {
        return loopLength > 1 ? frameIndex : Glyph.ALL_FRAMES;
    }

    protected boolean isOnFrame(Glyph glyph) {
        return glyph.getFrame() == Glyph.ALL_FRAMES
            || glyph.getFrame() == frameIndex;
    }

    /**
     * Creates a glyph of the current mode at the mouse event and starts
     * drawing it; a glyph that needs no more drawing is added at once.
     */
    protected void createGlyph(ScribbleMouseEvent mouseEvent,
                               Graphics graphics) {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put(Glyph.FRAME_INDEX, Integer.valueOf(getNewGlyphFrame()));
        HashMap<String, ConfigAction> actions = getCreationActions();
        Glyph glyph = null;

        if (mode.equals(D_SELECT_POLYGON)
            || mode.equals(D_SELECT_FREEHAND_POLYGON)
            || mode.equals(D_SELECT_SCALLOPED_FREEHAND_POLYGON)
            || mode.equals(D_SELECT_CONTOUR_POLYGON))
            attributes.put(Glyph.CLOSED_SHAPE, Boolean.TRUE);

        if (mode.equals(D_SELECT_LINE))
            glyph = new Line(attributes, actions);
        else if (mode.equals(D_SELECT_ARROW_LINE))
            glyph = new ArrowLine(attributes, actions);
        else if (mode.equals(D_SELECT_PATH) || mode.equals(D_SELECT_POLYGON))
            glyph = new Path(attributes, actions);
        else if (mode.equals(D_SELECT_NODED_PATH))
            glyph = new NodePath(attributes, actions);
        else if (mode.equals(D_SELECT_CIRCLE))
            glyph = new Circle(attributes, actions);
        else if (mode.equals(D_SELECT_RECTANGLE))
            glyph = new Rect(attributes, actions);
        else if (mode.equals(D_SELECT_FREEHAND_PATH)
                 || mode.equals(D_SELECT_FREEHAND_POLYGON))
            glyph = new FreehandPath(attributes, actions);
        else if (mode.equals(D_SELECT_SCALLOPED_FREEHAND_PATH)
                 || mode.equals(D_SELECT_SCALLOPED_FREEHAND_POLYGON))
            glyph = new ScallopedPath(attributes, actions);
        else if (mode.equals(D_SELECT_ARROW_FREEHAND_PATH))
            glyph = new ArrowFreehandPath(attributes, actions);
        else if (mode.equals(D_SELECT_RIDGE_FREEHAND_PATH))
            glyph = new RidgeLine(attributes, actions);
        else if (mode.equals(D_SELECT_CONTOUR_PATH)
                 || mode.equals(D_SELECT_CONTOUR_POLYGON)) {
            attributes.put(Glyph.SPACE_BETWEEN_LABELS,
                           Integer.valueOf(CONTOUR_LABEL_SPACING));
            glyph = new Contour(attributes, actions);
        }
        else if (mode.equals(D_SELECT_GROUND_COLD_FRONT)
                 || mode.equals(D_SELECT_ALOFT_COLD_FRONT)) {
            // Fronts are drawn in their own colors.
            actions.remove(Glyph.COLOR);
            attributes.put(Glyph.ALOFT,
                           Boolean.valueOf(mode.equals(D_SELECT_ALOFT_COLD_FRONT)));
            glyph = new ColdFront(attributes, actions);
        }
        else if (mode.equals(D_SELECT_ANNOTATION)
                 || mode.equals(D_SELECT_ANNOTATION_CWSU))
            glyph = new Annotation(attributes, actions);
        else if (mode.equals(D_SELECT_WIND_BARB))
            glyph = new WindBarb(attributes, actions);
        else if (mode.equals(D_SELECT_IMAGE)) {
            Image image = getUserImage();
            if (image == null)
                return;
            attributes.put(Glyph.IMAGE, image);
            glyph = new Bitmap(attributes, actions);
        }

        startEdit(null, glyph, CREATING, Glyph.EditingAction.FINISH_CREATION,
                  null, mouseEvent, graphics);
    }

    /**
     * Asks the user for an image file and reads it.
     */
    protected Image getUserImage() {
        File[] files = user.getUserFile(display, 0, 0, imageDirectory, null,
                                        FileChooserFilters.getFileFilter(
                                            FileChooserFilters.IMAGE_FILTER));
        if (files == null)
            return null;
        imageDirectory = files[1];
        try {
            Image image = ImageIO.read(files[0]);
            if (image != null)
                return image;
        }
        catch (Exception e) {
            Logger.logProblem("Cannot read image " + files[0] + ": " + e);
        }
        user.showMessageDialog("The image " + files[0].getName()
                               + " could not be read.", 1);
        return null;
    }


    // Editing ==============================================================

    /**
     * Starts an edit of a glyph.  If the glyph needs further mouse events it
     * becomes the glyph being edited; otherwise the edit is concluded at
     * once.
     *
     * @param original The glyph in the list that will be replaced, or null.
     * @param glyph The glyph to edit (a new glyph or a copy of original).
     * @param kind CREATING, MODIFYING or COPYING.
     * @return Whether the glyph was changed at once or is being edited.
     */
    protected boolean startEdit(Glyph original, Glyph glyph, int kind,
                                Glyph.EditingAction action,
                                ConfigAction configAction,
                                ScribbleMouseEvent mouseEvent,
                                Graphics graphics) {
        editing = glyph;
        preEditGlyph = original;
        editKind = kind;
        if (glyph.startEdit(action, configAction, mouseEvent, graphics,
                            converter)) {
            display.setCursor(Cursor.getPredefinedCursor(
                                  glyph.getCursorForCurrentEdit()));
            repaintGlyph(glyph);
            return true;
        }
        if (kind == MODIFYING && glyph.equals(original)
            && action != Glyph.EditingAction.FINISH_CREATION) {
            editing = null;
            preEditGlyph = null;
            return false;
        }
        concludeEdit(glyph);
        return true;
    }

    /**
     * Ends the edit of a glyph: a new glyph or a copy is added, a changed
     * glyph replaces the one it was copied from.
     */
    protected void concludeEdit(Glyph glyph) {
        Glyph original = preEditGlyph;
        int kind = editKind;
        editing = null;
        preEditGlyph = null;
        stopEditors(glyph);
        display.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));

        if (kind == MODIFYING) {
            if (! glyph.equals(original)) {
                replace(original, glyph);
                int index = indexOfSelected(original);
                if (index != -1)
                    selected.set(index, glyph);
            }
        }
        else if (isComplete(glyph)) {
            add(glyph);
            if (kind == COPYING)
                select(glyph, false);
        }
        display.repaint();
    }

    /**
     * Returns whether a glyph that was drawn holds something to show: a
     * line or path needs two points, a text some text.
     */
    protected boolean isComplete(Glyph glyph) {
        if (glyph instanceof MultiPointGlyph)
            return ((MultiPointGlyph)glyph).getNumPoints() > 1;
        if (glyph instanceof Annotation)
            return ((Annotation)glyph).getText().length() > 0;
        return true;
    }

    /**
     * Stops the text and node editors and the blinking of a glyph whose
     * edit ended or was cancelled.
     */
    protected void stopEditors(Glyph glyph) {
        if (glyph instanceof TimerRefreshableGlyph)
            stopRefreshTimer((TimerRefreshableGlyph)glyph);
        GlyphTextEditor.getGlyphTextEditor().cancelEdit();
        GlyphNodeEditor.getGlyphNodeEditor().cancelEdit();
    }

    /**
     * Performs an editing action on the selected glyphs: the actions on the
     * list (layering, copying to frames, deleting, copying) are done here,
     * the others by the glyphs.
     *
     * @param identifier The identifier of the Glyph.EditingAction.
     * @param action The action, holding the chosen value if any.
     * @return Whether the action was known.
     */
    protected boolean performEditingAction(String identifier,
                                           ConfigAction action) {
        Glyph.EditingAction editingAction =
            Glyph.EditingAction.typeFor(identifier);
        if (editingAction == null || editingAction
            == Glyph.EditingAction.SEPARATOR) {
            Logger.logProblem("Unknown drawing editing action \""
                              + identifier + "\".");
            return false;
        }

        Graphics g = getGraphics();
        try {
            synchronized(items()) {
                cancelEdit();
                pruneSelection();
                if (selected.isEmpty())
                    return true;
                switch (editingAction) {
                case DELETE:
                    remove(selected.toArray(new BroadcastItem[selected.size()]));
                    selected.clear();
                    break;
                case MOVE_BACKWARD:
                case MOVE_FORWARD:
                case MOVE_TO_BACK:
                case MOVE_TO_FRONT:
                    reorderSelected(editingAction);
                    break;
                case COPY_TO_PREVIOUS_FRAME:
                case COPY_TO_NEXT_FRAME:
                case COPY_TO_NEXT_FRAME_AND_ADVANCE:
                case COPY_TO_ALL_FRAMES:
                case COPY_TO_ALL_FRAMES_AND_ADVANCE:
                    copySelectedToFrames(editingAction);
                    break;
                default:
                    editSelected(editingAction, action, g);
                    break;
                }
            }
        }
        finally {
            g.dispose();
        }
        display.repaint();
        return true;
    }

    /**
     * Has the selected glyphs perform an editing action.  An action needing
     * the mouse (moving, copying, changing nodes, labels or text) is done on
     * the glyph the popup menu was opened on, or the first selected one.
     */
    protected void editSelected(Glyph.EditingAction editingAction,
                                ConfigAction action, Graphics g) {
        Point point = popupPoint;
        Glyph target = (point == null ? null : getGlyphAt(point, g));
        if (target == null || ! isSelected(target))
            target = selected.get(0);
        if (point == null) {
            Rectangle rect = target.getBoundingRect(g, converter);
            point = new Point((int)rect.getCenterX(), (int)rect.getCenterY());
        }
        ScribbleMouseEvent mouseEvent = new ScribbleMouseEvent(
            new MouseEvent(display, MouseEvent.MOUSE_RELEASED,
                           System.currentTimeMillis(), 0, point.x, point.y, 1,
                           false, MouseEvent.BUTTON1));

        if (editingAction == Glyph.EditingAction.COPY) {
            startEdit(target, (Glyph)target.clone(), COPYING,
                      Glyph.EditingAction.MOVE, action, mouseEvent, g);
            return;
        }

        // Actions whose edit continues with the mouse apply to one glyph.
        Glyph targetCopy = (Glyph)target.clone();
        if (targetCopy.startEdit(editingAction, action, mouseEvent, g,
                                 converter)) {
            editing = targetCopy;
            preEditGlyph = target;
            editKind = MODIFYING;
            display.setCursor(Cursor.getPredefinedCursor(
                                  targetCopy.getCursorForCurrentEdit()));
            repaintGlyph(targetCopy);
            return;
        }

        ArrayList<BroadcastItem> oldGlyphs = new ArrayList<BroadcastItem>();
        ArrayList<BroadcastItem> newGlyphs = new ArrayList<BroadcastItem>();
        for (Glyph glyph : selected) {
            Glyph copy = targetCopy;
            if (glyph != target) {
                copy = (Glyph)glyph.clone();
                copy.startEdit(editingAction, action, mouseEvent, g, converter);
                if (copy.getEdit() != Glyph.EditType.NONE)
                    copy.finishEdit(mouseEvent, g, converter);
            }
            if (! copy.equals(glyph)) {
                oldGlyphs.add(glyph);
                newGlyphs.add(copy);
            }
        }
        if (oldGlyphs.size() == 1)
            replace(oldGlyphs.get(0), newGlyphs.get(0));
        else if (oldGlyphs.size() > 1)
            replace(oldGlyphs.toArray(new BroadcastItem[oldGlyphs.size()]),
                    newGlyphs.toArray(new BroadcastItem[newGlyphs.size()]));
        for (int i = 0; i < oldGlyphs.size(); i++)
            selected.set(indexOfSelected((Glyph)oldGlyphs.get(i)),
                         (Glyph)newGlyphs.get(i));
    }

    /**
     * Moves the selected glyphs backward, forward, to the back or to the
     * front of the drawing.
     */
    protected void reorderSelected(Glyph.EditingAction editingAction) {
        ArrayList<BroadcastItem> list = items();
        ArrayList<BroadcastItem> order = new ArrayList<BroadcastItem>(list);
        ArrayList<BroadcastItem> moved = new ArrayList<BroadcastItem>();
        for (BroadcastItem item : list)
            if (isSelected((Glyph)item))
                moved.add(item);

        if (editingAction == Glyph.EditingAction.MOVE_TO_BACK
            || editingAction == Glyph.EditingAction.MOVE_TO_FRONT) {
            order.removeAll(moved);
            order.addAll(editingAction == Glyph.EditingAction.MOVE_TO_BACK
                         ? 0 : order.size(), moved);
        }
        else if (editingAction == Glyph.EditingAction.MOVE_FORWARD) {
            for (int i = order.size() - 2; i >= 0; i--)
                if (isSelected((Glyph)order.get(i))
                    && ! isSelected((Glyph)order.get(i + 1)))
                    order.add(i + 1, order.remove(i));
        }
        else {
            for (int i = 1; i < order.size(); i++)
                if (isSelected((Glyph)order.get(i))
                    && ! isSelected((Glyph)order.get(i - 1)))
                    order.add(i - 1, order.remove(i));
        }

        // The glyphs are put in their places in the order of the places.
        BroadcastItem[] glyphs = new BroadcastItem[moved.size()];
        int[] positions = new int[moved.size()];
        int n = 0;
        for (int i = 0; i < order.size(); i++)
            if (isSelected((Glyph)order.get(i))) {
                glyphs[n] = order.get(i);
                positions[n++] = i;
            }
        reorder(glyphs, positions);
    }

    /**
     * Copies the selected glyphs to the previous frame, the next frame or
     * every other frame of the loop, and advances the frame if asked to.
     */
    protected void copySelectedToFrames(Glyph.EditingAction editingAction) {
        if (loopLength < 2)
            return;
        ArrayList<Integer> frames = new ArrayList<Integer>();
        if (editingAction == Glyph.EditingAction.COPY_TO_PREVIOUS_FRAME)
            frames.add((frameIndex + loopLength - 1) % loopLength);
        else if (editingAction == Glyph.EditingAction.COPY_TO_NEXT_FRAME
                 || editingAction
                 == Glyph.EditingAction.COPY_TO_NEXT_FRAME_AND_ADVANCE)
            frames.add((frameIndex + 1) % loopLength);
        else
            for (int i = 0; i < loopLength; i++)
                if (i != frameIndex)
                    frames.add(i);

        ArrayList<BroadcastItem> copies = new ArrayList<BroadcastItem>();
        for (Glyph glyph : selected)
            for (int frame : frames) {
                Glyph copy = (Glyph)glyph.clone();
                copy.setFrame(frame);
                copies.add(copy);
            }
        add(copies.toArray(new BroadcastItem[copies.size()]));

        int steps = 0;
        if (editingAction == Glyph.EditingAction.COPY_TO_NEXT_FRAME_AND_ADVANCE)
            steps = 1;
        else if (editingAction
                 == Glyph.EditingAction.COPY_TO_ALL_FRAMES_AND_ADVANCE)
            steps = loopLength - 1 - frameIndex;
        for (int i = 0; i < steps; i++)
            user.incrementFrameIndex();
    }


    // Selection and the popup menu =========================================

    /**
     * Returns the topmost glyph shown on the current frame under a point.
     */
    protected Glyph getGlyphAt(Point point, Graphics g) {
        ArrayList<BroadcastItem> list = items();
        synchronized(list) {
            for (int i = list.size() - 1; i >= 0; i--) {
                Glyph glyph = (Glyph)list.get(i);
                if (isOnFrame(glyph) && glyph.contains(point, g, converter))
                    return glyph;
            }
        }
        return null;
    }

    protected boolean isSelected(Glyph glyph) {
        return indexOfSelected(glyph) != -1;
    }

    protected int indexOfSelected(Glyph glyph) {
        for (int i = 0; i < selected.size(); i++)
            if (selected.get(i) == glyph)
                return i;
        return -1;
    }

    protected void select(Glyph glyph, boolean addToSelection) {
        if (! addToSelection)
            selected.clear();
        if (! isSelected(glyph))
            selected.add(glyph);
        display.repaint();
    }

    protected void removeSelection(Glyph glyph) {
        int index = indexOfSelected(glyph);
        if (index != -1)
            selected.remove(index);
        display.repaint();
    }

    protected void deselect() {
        if (! selected.isEmpty()) {
            selected.clear();
            if (display != null)
                display.repaint();
        }
    }

    /**
     * Drops from the selection the glyphs no longer in the list.
     */
    protected void pruneSelection() {
        ArrayList<BroadcastItem> list = items();
        for (int i = selected.size() - 1; i >= 0; i--) {
            boolean found = false;
            for (BroadcastItem item : list)
                if (item == selected.get(i))
                    found = true;
            if (! found)
                selected.remove(i);
        }
    }

    /**
     * Returns the editing actions that can be offered, by identifier, with
     * the choices of the settings taken from the menus and tool bars.
     */
    protected HashMap<String, ConfigAction> getPossibleEditingActions() {
        HashMap<String, ConfigAction> actions =
            new HashMap<String, ConfigAction>();
        for (Glyph.EditingAction editingAction : Glyph.EditingAction.values()) {
            String identifier = editingAction.getIdentifier();
            if (identifier == null || actions.containsKey(identifier)
                || editingAction == Glyph.EditingAction.FINISH_CREATION
                || editingAction == Glyph.EditingAction.MOVE_ONLY)
                continue;
            if (Glyph.EditingAction.isMenu(editingAction))
                actions.put(identifier, new MenuAction(identifier,
                                                       getLabel(identifier)));
            else if (isToggle(identifier))
                actions.put(identifier, makeToggleAction(identifier, false));
            else if (isChoice(identifier)) {
                ChoiceAction choice = makeChoiceAction(identifier, null);
                if (choice.getPotentialValues() != null)
                    actions.put(identifier, choice);
            }
            else
                actions.put(identifier, new CommandAction(identifier,
                                                          getLabel(identifier)));
        }
        return actions;
    }

    /**
     * Returns the choices of a setting: those of the menus and tool bars
     * ("drawing changeSelected" or "drawing creation"), else those the glyph
     * classes define, or null for a setting without choices.
     */
    protected String[] getChoices(String identifier) {
        if (componentManager.identifierExists(EDITING + identifier))
            return componentManager.getChoiceOptions(EDITING + identifier);
        if (componentManager.identifierExists(CREATION + identifier))
            return componentManager.getChoiceOptions(CREATION + identifier);
        switch (Glyph.EditingAction.typeFor(identifier)) {
        case SIZE:
            return Glyph.Size.getList();
        case LINE_STYLE:
            return Linear.LineStyle.getList();
        case BORDER_STYLE:
            return Arrays.stream(Fillable.BorderStyle.values())
                .map(Fillable.BorderStyle::getIdentifier).toArray(String[]::new);
        case FILL_STYLE:
            return Arrays.stream(Fillable.FillType.values())
                .map(Fillable.FillType::getIdentifier).toArray(String[]::new);
        case FILL_OPACITY:
            return Arrays.stream(Fillable.FillOpacity.values())
                .map(Fillable.FillOpacity::getIdentifier).toArray(String[]::new);
        case DECORATIONS_SIDE:
            return Arrays.stream(EdgeAdornedPath.DecorationsSide.values())
                .map(EdgeAdornedPath.DecorationsSide::getIdentifier)
                .toArray(String[]::new);
        case HORIZONTAL_ALIGNMENT:
            return Arrays.stream(Annotation.HorizontalAlignment.values())
                .map(Annotation.HorizontalAlignment::getIdentifier)
                .toArray(String[]::new);
        default:
            return null;
        }
    }

    protected boolean isChoice(String identifier) {
        return CHOICE_ACTIONS.contains(Glyph.EditingAction.typeFor(identifier));
    }

    protected boolean isToggle(String identifier) {
        return Arrays.asList(CREATION_TOGGLES).contains(identifier);
    }

    protected ChoiceAction makeChoiceAction(String identifier, String value) {
        return new ChoiceAction(identifier, getLabel(identifier),
                                getChoices(identifier), value);
    }

    protected ToggleAction makeToggleAction(String identifier, boolean state) {
        return new ToggleAction(identifier, getLabel(identifier), state);
    }

    protected String getLabel(String identifier) {
        Glyph.EditingAction editingAction =
            Glyph.EditingAction.typeFor(identifier);
        return editingAction == null ? identifier : editingAction.getLabel();
    }

    /**
     * Fills the popup menu with the editing actions valid for the selected
     * glyphs at the point, in the order of Glyph.EditingAction.getList(),
     * and shows it.  The "Approach Lines" menu is used when only approach
     * lines are selected.
     */
    protected void showPopupMenu(Point point, Graphics g) {
        boolean approachLines = true;
        for (Glyph glyph : selected)
            if (! (glyph instanceof ApproachLine))
                approachLines = false;
        PopupMenu menu = popupMenus.get(approachLines
                                        ? POPUP_MENU_APPROACH_LINES
                                        : POPUP_MENU_DRAWING);
        if (menu == null) {
            Logger.logProblem("No popup menu for drawing actions.");
            return;
        }

        // The actions valid for every selected glyph, showing the value they
        // have in common.
        HashMap<String, ConfigAction> possible = getPossibleEditingActions();
        Map<String, ConfigAction> valid = null;
        for (Glyph glyph : selected) {
            Map<String, ConfigAction> actions = glyph.getValidEditingActions(
                possible, point, g, converter, selected.size() == 1);
            if (valid == null)
                valid = new HashMap<String, ConfigAction>(actions);
            else {
                valid.keySet().retainAll(actions.keySet());
                for (String identifier : valid.keySet())
                    valid.get(identifier).intersectWith(actions.get(identifier));
            }
        }
        if (valid == null || valid.isEmpty())
            return;

        // The order of Glyph.EditingAction.getList(), with the copies that
        // advance the frame in the copy submenu, and the actions it leaves
        // out (node editing, duration, reset) at the end.
        ArrayList<String> order = new ArrayList<String>(
            Arrays.asList(Glyph.EditingAction.getList()));
        int copyMenuEnd = order.lastIndexOf(
            Glyph.EditingAction.COPY_TO_FRAME_MENU.getIdentifier());
        order.add(copyMenuEnd, Glyph.EditingAction
                  .COPY_TO_ALL_FRAMES_AND_ADVANCE.getIdentifier());
        order.add(copyMenuEnd, Glyph.EditingAction
                  .COPY_TO_NEXT_FRAME_AND_ADVANCE.getIdentifier());
        order.add(null);
        for (Glyph.EditingAction editingAction : Glyph.EditingAction.values())
            if (! Glyph.EditingAction.isMenu(editingAction)
                && ! order.contains(editingAction.getIdentifier()))
                order.add(editingAction.getIdentifier());

        popupPoint = point;
        menu.removeAll();
        ArrayList<JComponent> containers = new ArrayList<JComponent>();
        containers.add(menu);
        ArrayList<String> open = new ArrayList<String>();
        boolean separatorPending = false;
        for (String identifier : order) {
            JComponent container = containers.get(containers.size() - 1);
            if (identifier == null) {
                separatorPending = container.getComponentCount() > 0;
                continue;
            }
            Glyph.EditingAction editingAction =
                Glyph.EditingAction.typeFor(identifier);
            if (Glyph.EditingAction.isMenu(editingAction)
                && open.contains(identifier)) {
                containers.remove(containers.size() - 1);
                open.remove(identifier);
                if (((JMenu)container).getItemCount() == 0)
                    removeMenuItem(containers.get(containers.size() - 1),
                                   container);
                continue;
            }
            ConfigAction action = valid.get(identifier);
            if (action == null)
                continue;
            if (separatorPending) {
                addSeparator(container);
                separatorPending = false;
            }
            if (action instanceof MenuAction) {
                JMenu submenu = new JMenu(action.getLabel());
                container.add(submenu);
                containers.add(submenu);
                open.add(identifier);
            }
            else
                container.add(createMenuItem(action));
        }

        menu.show(display, point.x, point.y);
    }

    protected void addSeparator(JComponent container) {
        if (container instanceof JMenu)
            ((JMenu)container).addSeparator();
        else
            ((PopupMenu)container).addSeparator();
    }

    protected void removeMenuItem(JComponent container, Component item) {
        if (container instanceof JMenu)
            ((JMenu)container).remove(item);
        else
            container.remove(item);
    }

    /**
     * Creates the menu item of an editing action: a command item, a check
     * box for a toggle, or a submenu of the choices of a setting, each
     * passing its event to this tool.
     */
    protected JMenuItem createMenuItem(ConfigAction action) {
        final String identifier = EDITING + action.getIdentifier();
        if (action instanceof ToggleAction) {
            final JCheckBoxMenuItem item =
                new JCheckBoxMenuItem(action.getLabel(),
                                      ((ToggleAction)action).getState());
            item.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        handleToggleEvent(identifier, item.isSelected(), null);
                    }
                });
            return item;
        }
        else if (action instanceof ChoiceAction) {
            JMenu submenu = new JMenu(action.getLabel());
            String[] choices = ((ChoiceAction)action).getPotentialValues();
            for (int i = 0; i < choices.length; i++) {
                final String choice = choices[i];
                JRadioButtonMenuItem item = new JRadioButtonMenuItem(
                    choice, choice.equals(((ChoiceAction)action).getValue()));
                Color c = (action.getIdentifier().toLowerCase()
                           .endsWith("color")
                           ? DrawingColorInfo.getColorFromString(choice)
                           : null);
                if (c != null)
                    item.setIcon(new ColorIcon(c));
                item.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            handleChoiceEvent(identifier, choice, null);
                        }
                    });
                submenu.add(item);
            }
            return submenu;
        }
        JMenuItem item = new JMenuItem(action.getLabel());
        item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    handleCommandEvent(identifier, null);
                }
            });
        return item;
    }


    // Display ==============================================================

    /**
     * Changes the display with which this tool is associated.
     *
     * @param display The new display.
     */
    public void setDisplay(JPanel display) {
        this.display = display;
        if (this.display != null)
            setDisplaySize(display.getWidth(), display.getHeight());
    }

    /**
     * Returns a graphics context of the display, or of an image when the
     * display is not on the screen.
     */
    protected Graphics getGraphics() {
        Graphics g = display.getGraphics();
        if (g == null)
            g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB)
                .createGraphics();
        return g;
    }

    protected void repaintGlyph(Glyph glyph) {
        if (display == null)
            return;
        Graphics g = getGraphics();
        Rectangle rect = glyph.getBoundingRect(g, converter);
        g.dispose();
        repaint(rect, null);
    }

    protected void repaint(Rectangle rect, Rectangle other) {
        if (rect == null)
            rect = other;
        else if (other != null)
            rect = rect.union(other);
        if (rect == null)
            display.repaint();
        else {
            rect.grow(2, 2);
            display.repaint(rect);
        }
    }

    protected void tellGlyphsAboutDisplayChange() {
        ArrayList<BroadcastItem> list = items();
        synchronized(list) {
            // The glyph being edited cannot follow the change of the display.
            if (editing != null) {
                if (SwingUtilities.isEventDispatchThread())
                    cancelEdit();
                else {
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                cancelEdit();
                            }
                        });
                }
            }
            for (int i = 0; i < list.size(); i++)
                ((Glyph)list.get(i)).flushDisplayCoordinates();
        }
    }

    /**
     * Returns the legend of the tool.
     */
    protected String getLegend() {
        return "Drawing";
    }


    // BroadcastClient ======================================================

    protected void handleServerError(BroadcastParticipant.Action action,
                                     Exception ex) {
        if (! (ex instanceof MessageException))
            Logger.logBug("Exception received is not MessageException.", ex);
        Logger.logProblem("Error occurred while trying to talk to "
                          + "server: " + ex);
        user.drawingServerDisconnected(this, String.valueOf(serverURL), false);
    }

    protected void handleConnectionError(URL server, Exception ex) {
        if (! (ex instanceof MessageException))
            Logger.logBug("Exception received is not MessageException.", ex);
        Logger.logProblem("Error while connecting to " + server + ": " + ex);
        user.drawingServerDisconnected(this, String.valueOf(server), false);
    }

    protected void performPreConnectionTasks(URL server) {
        serverURL = server;
        cancelEdit();
    }

    protected void performPostConnectionTasks(URL server) {
        synchronized(items()) {
            pruneSelection();
        }
        if (display != null)
            display.repaint();
    }

    protected void performPostDisconnectionTasks() {
        if (display != null)
            display.repaint();
    }

    /**
     * Cancels the edit of a glyph that another user replaced, erased or
     * cleared.
     */
    protected void performPreActionTasks(BroadcastParticipant.Action action) {
        BroadcastItem target = null;
        String actionDone = null;
        if (action instanceof BroadcastParticipant.ReplacementAction) {
            target = ((BroadcastParticipant.ReplacementAction)action)
                .getOldItem();
            actionDone = "modified";
        }
        else if (action instanceof BroadcastParticipant.RemovalAction) {
            target = ((BroadcastParticipant.RemovalAction)action).getItem();
            actionDone = "erased";
        }
        else if (action instanceof BroadcastParticipant.ClearAction
                 || action instanceof BroadcastParticipant.RepopulationAction)
            actionDone = "cleared";
        else
            return;

        boolean cancel = false;
        synchronized(items()) {
            if (editing != null && preEditGlyph != null
                && (target == null || preEditGlyph.equals(target)))
                cancel = true;
        }
        if (cancel) {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        cancelEdit();
                    }
                });
            user.displayStatusText("Edit of glyph cancelled; another user "
                                   + actionDone + " it.", 5);
        }
    }

    protected void performPostActionTasks(BroadcastParticipant.Action action) {
        if (action instanceof BroadcastParticipant.SetAction
            && ((BroadcastParticipant.SetAction)action).getName().equals(
                ScribbleServer.SAVE_KMZ_COMMAND_PARAMETER)) {
            if (webDrawing && Boolean.TRUE.equals(
                    ((BroadcastParticipant.SetAction)action).getValue())) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            saveDrawingAsKMZ();
                        }
                    });
            }
            return;
        }
        if (action instanceof BroadcastParticipant.ShutDownAction) {
            user.drawingServerDisconnected(this, String.valueOf(serverURL),
                                           false);
            return;
        }
        synchronized(items()) {
            pruneSelection();
        }
        if (display != null)
            display.repaint();
    }

    protected void finalize() {
        finish();
    }




    // Start of inner class definition:  ColorIcon
    // ======================================================================
    /**
     * A square of a color, shown beside the color choices of the popup menu.
     */
    protected static class ColorIcon implements Icon {
        private Color color;

        public ColorIcon(Color color) {
            this.color = color;
        }

        public int getIconWidth() {
            return 12;
        }

        public int getIconHeight() {
            return 12;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            g.fillRect(x, y, 12, 12);
            g.setColor(Color.black);
            g.drawRect(x, y, 11, 11);
        }
    }
    // ======================================================================
    // End of inner class definition.




    // Start of inner class definition:  DrawingVisuals
    // ======================================================================
    /**
     * A copy of the glyphs shown on the current frame, painted apart from
     * the tool (for printing and saving the display).
     */
    public class DrawingVisuals implements Paintable {
        protected ArrayList<Glyph> glyphs = null;
        protected ScribbleCoordConverter converter = null;
        protected String legend = null;
        protected Color color = null;
        private int legendLocation = 0;
        private boolean showing = true;
        protected DisplayProperties properties = null;

        protected int width, height;

        public DrawingVisuals(ArrayList<Glyph> glyphs,
                              ScribbleCoordConverter converter, String legend,
                              Color color, int legendLocation,
                              boolean showing, DisplayProperties properties) {
            this.glyphs = glyphs;
            this.converter = converter;
            this.legend = legend;
            this.color = color;
            this.legendLocation = legendLocation;
            this.showing = showing;
            this.properties = properties;
        }

        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
            converter.getWrappedConverter().setDisplayWidth(width);
            converter.getWrappedConverter().setDisplayHeight(height);
            for (Glyph glyph : glyphs)
                glyph.flushDisplayCoordinates();
        }

        public void paint(Graphics g, boolean redoBackground) {
            if (redoBackground) {
                g.setColor(properties.transform(color));
                g.setFont(FONT);
                g.drawString(legend,
                             width - 10 - g.getFontMetrics().stringWidth(legend),
                             height - legendLocation);
            }

            if (showing) {
                Rectangle rect = g.getClipBounds();
                for (Glyph glyph : glyphs)
                    if (rect == null || rect.intersects(
                            glyph.getBoundingRect(g, converter)))
                        glyph.paint(g, converter, properties,
                                    Glyph.EditVisualCues.NONE, null);
            }
        }
    }
    // ======================================================================
    // End of inner class definition.
}
