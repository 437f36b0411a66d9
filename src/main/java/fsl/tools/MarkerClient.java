package fsl.tools;

import fsl.broadcast.BroadcastClient;
import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.net.ClientInfo;
import fsl.net.MessageException;
import fsl.net.URL;
import fsl.tools.glyph.Glyph;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.tools.scribble.ScribbleMouseEvent;
import fsl.util.CoordXfm;
import fsl.util.DisplayProperties;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 *  This is an abstract client of the (abstract) MarkerServer class.  It
 *  provides all the functionality that is more or less common to all
 *  marker tools.
 *  <br>
 *  Even though this class is abstract, the process of adding, deleting,
 *  and replacing markers is mutually exclusive--that is, in all marker
 *  tools, it's not possible to be adding one marker and deleting another,
 *  or to be adding two markers at once.  This allows this class to provide
 *  a clean, generic way of enforcing mutual exclusion across instances:
     *
 *  <pre>
     *  ArrayList list = items();
     *  synchronized(list) {
     *     // code that uses the list
 *  }
     *  </pre>
     *
 *  In other words, the convention is to always lock on items() before
 *  reading from or writing to the list.  By doing that, it is guaranteed
 *  that no other thread will modify the list while the current thread is
 *  reading or writing the list.
 *  <br>
 *  All marker objects used by this class must be subclasses of the abstract
 *  class Marker, in order for the appropriate support methods to be present.
 */
public abstract class MarkerClient extends BroadcastClient
    implements Tool {
    protected static final Font FONT =
        new Font("Helvetica", Font.PLAIN, 12);
    // Font to use for the legend.
    protected static final int ADD_SINGLE_STEP = 0;
    protected static final int ADD_MULTI_STEP = 1;
    protected static final int MODIFY = 2;
    protected static final int DELETE = 3;
    // Modes of editing.

    protected MarkerClientUser user = null;
    protected JPanel display = null;
    protected Marker editing = null;
    protected Marker preEditMarker = null;
    protected ScribbleCoordConverter converter = null;
    protected String legend = null;
    protected Color color = Color.white;
    protected int pixelsFromBottom = 0;
    protected boolean active = false;
    protected boolean showing = true;
    protected DisplayProperties properties = null;

    protected PersistentGlyphList persistentList = null;
    // An object that manages saving and restoring marker lists from disk.


    /**
     *  Constructs a MarkerClient instance with the given parameters.
     *
     *  @param name A String indicating the location where the server
     *         list can be found.  See the fsl.net.URL class for more
     *         details.
     *  @param persistentList An object that is able to save marker lists state
     *         to a file on disk and retrieve them.
     *  @param user An object that provides access to most of the services
     *         needed by many tools.
     *  @param display The display to which this object is tied.
     *  @param properties The properties for the display to which this
     *         object is tied.
     *  @param localizationName The name under which coordinate translation
     *         information can be found.  More precisely, this is a key in
     *         the localizations file.
     */
    public MarkerClient(String name,
                        PersistentGlyphList persistentList,
                        MarkerClientUser user,
                        JPanel display,
                        DisplayProperties properties,
                        String localizationName)
        throws Exception {
        super(name, null);

        this.persistentList = persistentList;

        this.user = user;
        this.properties = properties;

        converter = new ScribbleCoordConverter();
        CoordXfm xfm =
            new CoordXfm(
                         LocalizationInfo
                         .getLocalizationInfo(localizationName));
        converter.getWrappedConverter().setWorldCoordTransformer(xfm);

        legend = getLegend();

        if (display != null)
            setDisplay(display);

        synchronized(items()) {
            ArrayList list = persistentList.get();
            clear();
            for (int i = 0; i < list.size(); i++)
                add((BroadcastItem)list.get(i));
        }
    }


    public abstract boolean handleCommandEvent(String token,
        Object source);

    public abstract boolean handleToggleEvent(String token,
        boolean state,
        Object source);

    public abstract boolean handleChoiceEvent(String token,
        String choice,
        Object source);

    public void multipleCommandsStarting()
        { }

    public void multipleCommandsFinished()
        { }

    public void connect(URL[] serverArray, ClientInfo info)
    {
        if (serverArray != null) {
            connect(serverArray, null, info, 0, 0, false, false);
            saveMarkers();
        }
        else
            disconnect();
    }

    public void setDisplaySize(int width, int height)
    {
        converter.getWrappedConverter().setDisplayWidth(width);
        converter.getWrappedConverter().setDisplayHeight(height);
        tellMarkersAboutDisplayChange();
    }

    public void setColor(Color color)
    {
        this.color = color;

        ArrayList list = items();
        synchronized(list) {
            for (int i = 0; i < list.size(); i++)
                ((Marker)list.get(i)).setColor(color);
        }
    }

    public void setLegendLocation(int pixelsFromBottom)
    {
        this.pixelsFromBottom = pixelsFromBottom;
    }

    public String getLegendString()
    {
        return legend;
    }

    public void setScale(String scale)
    {
        converter.getWrappedConverter().getWorldCoordTransformer()
            .setScale(scale);
        float[] params =
            converter.getWrappedConverter().getWorldCoordTransformer()
            .getParameters();
        converter.getWrappedConverter().setScaleWidth(params[10]);
        converter.getWrappedConverter().setScaleHeight(params[11]);
        converter.getWrappedConverter().setUpperLeftX(params[8]);
        converter.getWrappedConverter().setUpperLeftY(params[9]);
        tellMarkersAboutDisplayChange();
    }

    public void setPenMode(boolean allow)
    {
        // Nothing to do.
    }

    public void setZoom(float zoom, float zoomX, float zoomY)
    {
        converter.getWrappedConverter().setZoom(zoom);
        converter.getWrappedConverter().setZoomX(zoomX);
        converter.getWrappedConverter().setZoomY(zoomY);
        tellMarkersAboutDisplayChange();
    }

    public void setLoopLength(int length, boolean manual)
    {
        // Nothing to do.
    }

    public void setFrameIndex(int index)
    {
        // Nothing to do.
    }

    public void setAnimation(boolean animate)
    {
        // Nothing to do.
    }

    public void setActive(boolean active)
    {
        if (active) {
            this.active = true;
            legend = getLegend() + " (editable)";
        }
        else {
            this.active = false;
            legend = getLegend();
        }
    }

    public void setShowing(boolean showing)
    {
        this.showing = showing;
        if (! showing) {
            active = false;
            legend = getLegend();
        }
    }

    public Rectangle getLegendBounds(Graphics g,
        int pixelsFromBottom)
    {
        g.setFont(FONT);
        int w = g.getFontMetrics().stringWidth(legend);
        int h = g.getFontMetrics().getHeight();
        int x = display.getWidth() - 10 - w;
        if (x < 0)
            x = 10;
        int y = display.getHeight() -
            (pixelsFromBottom + g.getFontMetrics().getAscent());
        return new Rectangle(x, y, w, h);
    }

    public void paint(Graphics g)
    {
        g.setColor(properties.transform(color));
        g.setFont(FONT);
        g.drawString(legend,
            display.getWidth() - 10 -
            g.getFontMetrics().stringWidth(legend),
            display.getHeight() - pixelsFromBottom);

        if (showing) {
            ArrayList list = items();
            synchronized(list) {
                Rectangle rect = g.getClipBounds();
                for (int i = 0; i < list.size(); i++) {
                    Marker m = (Marker)list.get(i);
                    if ((editing == null ||
                            m != preEditMarker) &&
                        (rect == null || rect.intersects(
                                 m.getBoundingRect(g, converter)))) {
                        m.paint(g, converter, properties,
                            Glyph.EditVisualCues.NONE, null);
                    }
                }
                if (editing != null)
                    if (rect == null || rect.intersects(
                            editing.getBoundingRect(g, converter))) {
                        editing.paint(g, converter, properties,
                            Glyph.EditVisualCues.NONE, null);
                    }
            }
        }
    }

    public Paintable getCopyOfVisualState(DisplayProperties props)
    {
        ArrayList list = items();
        ArrayList listCopy = new ArrayList();
        synchronized(list) {
            for (int i = 0; i < list.size(); i++)
                listCopy.add((Marker)((BroadcastItem)list.get(i)).clone());
        }
        return new MarkerVisuals(listCopy,
            (ScribbleCoordConverter)converter.clone(),
            legend, color, pixelsFromBottom, showing, props);
    }

    public boolean isMouseEventWanted(MouseEvent event)
    {
        if (event.getID() == MouseEvent.MOUSE_RELEASED)
            return true;
        else if (editing != null &&
            (event.getID() == MouseEvent.MOUSE_MOVED ||
                event.getID() == MouseEvent.MOUSE_EXITED))
            return true;
        else
            return false;
    }

    /**
     *  Starts a marker edit action in response to mouse input.  This could
     *  be a movement of a marker, the creation and addition of a new
     *  marker to the list of markers, or deletion of an existing marker.
     *  <br>
     *  If such an action is initiated, the method sets the cursor to
     *  the appropriate cursor, sets up the marker for editing, and keeps
     *  track of any necessary additional information.
     *  <br>
     *  If an action is continued or terminated, the method will add the bounds
     *  of the actions to the JPanel's repaint rectangle.
     *  <br>
     *  Whether editing an existing marker, deleting an existing marker,
     *  or adding a new marker, the rest of the action is the same:  the
     *  existing or newly created marker is edited, and, if it is not
     *  deleted, it is added into the list of markers.  This is made
     *  possible because edit actions on markers are virtualized.
     *
     *  @param event The incoming mouse event that is to be handled.
     *  @param graphics The graphics context that can be used.
     */
    public void handleMouseEvent(MouseEvent event, Graphics graphics)
    {
        if (! active)
            return;

        boolean flash = false;

        ArrayList list = items();
        synchronized(list) {
            if (editing != null) {
                if (event.getID() == MouseEvent.MOUSE_EXITED) {
                    cancelEdit();
                    return;
                }

                Rectangle rect =
                    editing.getBoundingRect(graphics,
                        converter);
                boolean stillEditing =
                    editing.edit(new ScribbleMouseEvent(event),
                        graphics, converter);
                rect.add(editing.getBoundingRect(graphics, converter));

                if (! stillEditing) {
                    display.setCursor(
                        Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                    if (getEditMode() == MODIFY)
                        replace(preEditMarker, editing);
                    else
                        add(editing); // This also makes changes to the list
                    saveMarkers();
                    preEditMarker = null;
                    editing = null;
                }
                display.repaint(rect);
            }
            else if (event.getID() == MouseEvent.MOUSE_RELEASED &&
                SwingUtilities.isLeftMouseButton(event)) {
                if (getEditMode() == MODIFY) {
                    for (int i = 0; i < list.size(); i++) {
                        Marker m = (Marker)list.get(i);
                        if (m.contains(event.getPoint(), graphics,
                                converter)) {
                            editing = (Marker)m.clone();
                            preEditMarker = m;
                            if (editing.startEdit(
                                    Glyph.EditingAction.MOVE,
                                    null, new ScribbleMouseEvent(event),
                                    graphics, converter)) {
                                int cursorType = Cursor.CROSSHAIR_CURSOR;
                                if (editing.getEdit() ==
                                    Glyph.EditType.MOVE)
                                    cursorType = Cursor.HAND_CURSOR;
                                display.setCursor(
                                    Cursor.getPredefinedCursor(cursorType));
                                break;
                            }
                            else {
                                preEditMarker = null;
                                editing = null;
                            }
                        }
                    }
                }
                else if (getEditMode() == ADD_MULTI_STEP) {
                    editing = createMarker(event.getPoint());
                    if (editing != null)
                        editing.startEdit(Glyph.EditingAction.FINISH_CREATION,
                            null, new ScribbleMouseEvent(event),
                            graphics, converter);
                    else
                        flash = true;
                }
                else if (getEditMode() == ADD_SINGLE_STEP) {
                    editing = createMarker(event.getPoint());
                    if (editing != null) {
                        add(editing);
                        saveMarkers();
                        display.repaint(
                            editing.getBoundingRect(graphics, converter));
                        editing = null;
                    }
                    else
                        flash = true;
                }
                else if (getEditMode() == DELETE) {
                    for (int i = 0; i < list.size(); i++) {
                        Marker m = (Marker)list.get(i);
                        if (m.contains(event.getPoint(), graphics,
                                converter)) {
                            remove(m); // This also makes changes to list
                            saveMarkers();
                            display.repaint(
                                m.getBoundingRect(graphics, converter));
                            break;
                        }
                    }
                }
            }
        }
        if (flash)
            user.showMessageDialog("The maximum number of " +
                getMarkerType() + "s have already been added.",
                JOptionPane.INFORMATION_MESSAGE);
    }

    public boolean isKeyEventWanted(KeyEvent event)
    {
        return false;
    }

    public void handleKeyEvent(KeyEvent event, Graphics graphics)
    {
    }

    public boolean isActive()
    {
        return active;
    }

    /**
     *  Cancels the editing of a marker that is currently under
     *  editing control.
     */
    public void cancelEdit()
    {
        boolean flash = false;

        synchronized(items()) {
            if (editing != null) {
                flash = true;
                preEditMarker = null;
                editing = null;
            }
        }

        if (flash) {
            display.repaint();
        }
    }

    public void finish()
    {
        // Do not save markers.

        if (editing != null) {
            if (SwingUtilities.isEventDispatchThread())
                display.setCursor(
                    Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            else {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            display.setCursor(
                                Cursor.getPredefinedCursor(
                                    Cursor.DEFAULT_CURSOR));
                        }
                    });
            }
        }

        showing = false;
        active = false;
        legend = "";

        disconnect();

        setDisplay(null);
    }

    /**
     *  Changes the main display that is to be associated with this marker
     *  client.
     *
     *  @param display The new display.
     */
    public void setDisplay(JPanel display)
    {
        this.display = display;
        if (this.display != null)
            setDisplaySize(display.getWidth(), display.getHeight());
    }

    /**
     *  Returns the legend used in this marker tool.  This is shown
     *  in the bottom right hand corner of the main image.
     *  <br>
     *  A typical legend looks like "Cells (editable)".
     *
     *  @return The legend that is to be used for the subclass.
     */
    protected abstract String getLegend();

    /**
     *  Returns the name of this kind of marker.
     *
     *  @return A String with the name of this kind of marker.
     */
    protected abstract String getMarkerType();

    /**
     *  Returns the state that this marker client could be in; must
     *  be a value given in the constants defined above.
     *
     *  @return The state that this marker client could be in.
     */
    protected abstract int getEditMode();

    /**
     *  Returns a marker created at the position of the mouse.
     *  The default implementation of this method should be overridden
     *  by subclasses that create markers.  If no marker can be created
     *  at this time, the method should return null.
     *
     *  @param pt A Point object indicating where the mouse event took
     *         place.
     *  @return A Marker, or null if one cannot be created.
     */
    protected Marker createMarker(Point pt)
    {
        Logger.logBug("createMarker() not implemented", new Exception());
        return null;
    }

    /**
     *  Clears all the markers in the current list, after first
     *  giving the user a chance to cancel the operation.
     */
    protected void clearMarkers()
    {
        if (items().size() == 0)
            return;

        String questionMsg = "All the current " + getMarkerType() + "s " +
            "will be erased.  ";
        if (server() == null)
            questionMsg += "Are you sure you " +
            "want to do this?";
        else
            questionMsg += "Any other users who are currently " +
            "connected to the " + getMarkerType() + " server will " +
            "also have their " + getMarkerType() + "s erased.  " +
            "Are you sure you want to do this?";
        int selection = user.getUserAnswer(questionMsg, false);
        if (selection == JOptionPane.YES_OPTION) {
            clear();
            saveMarkers();
            if (display != null)
                display.repaint();
        }
    }

    protected void handleServerError(BroadcastParticipant.Action action, Exception ex)
    {
        String message = null;
        if (ex instanceof MessageException)
            message =  ((MessageException)ex)
                .getDescription(false, getMarkerType() + " server");
        else {
            message = "The attempt to communicate with the " +
                getMarkerType() + " server has failed; please see " +
                "the log for details.";
            Logger.logBug("Exception received is not MessageException.", ex);
        }
        user.markerServerDisconnected(this, message +
            "\n\nThe " + getMarkerType() + " tool will be stopped.");
        Logger.logProblem("Error occurred while trying to talk to " +
            "server: " + ex);
    }

    protected void handleConnectionError(URL server, Exception ex)
    {
        String message = null;
        if (ex instanceof MessageException)
            message = ((MessageException)ex)
                .getDescription(true, getMarkerType() + " server");
        else {
            message = "The attempt to connect to the " +
                getMarkerType() + " server has failed; please see " +
                "the log for details.";
            Logger.logBug("Exception received is not MessageException.", ex);
        }
        user.markerServerDisconnected(this, message);
        Logger.logProblem("Error while connecting to " +
            server + ": " + ex);
    }

    protected void performPostConnectionTasks(URL server)
    {
        ArrayList list = items();
        synchronized(list) {
            for (int j = 0; j < list.size(); j++)
                ((Marker)list.get(j)).setColor(color);
        }

        if (display != null)
            display.repaint();
    }

    protected void performPostDisconnectionTasks()
    {
        if (display != null)
            display.repaint();
    }

    protected void performPreActionTasks(BroadcastParticipant.Action action)
    {
        String creation = null;
        String markerType = null;
        String actionDone = null;
        String view = null;
        Rectangle boundsSpecialMarker = null;

        if (display == null)
            return;

        Graphics g = display.getGraphics();

        if (action instanceof BroadcastParticipant.AdditionAction || action instanceof
            BroadcastParticipant.ReplacementAction || action instanceof BroadcastParticipant.RemovalAction ) {

            Marker targetMarker = null;

            ArrayList list = items();
            if (action instanceof BroadcastParticipant.AdditionAction) {
                targetMarker = (Marker)((BroadcastParticipant.AdditionAction)action).getItem();
                actionDone = "added";
            }
            else if (action instanceof BroadcastParticipant.ReplacementAction) {
                targetMarker = (Marker)((BroadcastParticipant.ReplacementAction)action).getOldItem();
                actionDone = "modified";
            }
            else {
                targetMarker = (Marker)((BroadcastParticipant.RemovalAction)action).getItem();
                actionDone = "erased";
            }

            synchronized(list) {
                if (editing != null) {
                    if (editing.equals(targetMarker)) {
                        if (getEditMode() == MODIFY)
                            creation = "Move";
                        else
                            creation = "Addition";
                        view = markerType = getMarkerType();
                        boundsSpecialMarker =
                            editing.getBoundingRect(g, converter);
                        preEditMarker = null;
                        editing = null;
                    }
                }
            }
        }
        else if (action instanceof BroadcastParticipant.ClearAction) {
            synchronized(items()) {
                if (editing != null) {
                    actionDone = "cleared";
                    view = "display";
                    boundsSpecialMarker =
                        new Rectangle(0, 0, display.getWidth(),
                            display.getHeight());
                    preEditMarker = null;
                    editing = null;
                    if (getEditMode() == MODIFY)
                        creation = "Move";
                    else
                        creation = "Addition";
                    markerType = getMarkerType();
                }
            }
        }

        g.dispose();

        if (boundsSpecialMarker != null) {
            user.displayStatusText(creation + " of " + markerType +
                " cancelled; another user " + actionDone + " the " +
                view + ".", 5);
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        display.setCursor(
                            Cursor.getPredefinedCursor(
                                Cursor.DEFAULT_CURSOR));
                    }
                });
            display.repaint(boundsSpecialMarker);
        }
    }

    protected void performPostActionTasks(BroadcastParticipant.Action action)
    {
        if (display == null)
            return;

        Graphics g = display.getGraphics();

        if (action instanceof BroadcastParticipant.AdditionAction) {
            saveMarkers();

            Marker m = (Marker)((BroadcastParticipant.AdditionAction)action).getItem();
            m.setColor(color);
            display.repaint(m.getBoundingRect(g, converter));
        }
        else if (action instanceof BroadcastParticipant.ReplacementAction) {
            saveMarkers();

            Marker m1 = (Marker)((BroadcastParticipant.ReplacementAction)action).getOldItem();
            Marker m2 = (Marker)((BroadcastParticipant.ReplacementAction)action).getNewItem();
            m2.setColor(color);
            Rectangle rect = m1.getBoundingRect(g, converter).union(
                m2.getBoundingRect(g, converter));
            display.repaint(rect);
        }
        else if (action instanceof BroadcastParticipant.RemovalAction) {
            saveMarkers();

            Marker m = (Marker)((BroadcastParticipant.RemovalAction)action).getItem();
            display.repaint(m.getBoundingRect(g, converter));
        }
        else if (action instanceof BroadcastParticipant.ClearAction) {
            saveMarkers();
            display.repaint();
        }
        else if (action instanceof BroadcastParticipant.ShutDownAction) {
            user.markerServerDisconnected(this,
                "The " + getMarkerType() + " server is shutting down.  " +
                "The " + getMarkerType() + " tool " +
                "will be stopped.");
        }

        g.dispose();
    }

    protected void tellMarkersAboutDisplayChange()
    {
        ArrayList list = items();

        synchronized(list) {
            if (editing != null) {
                // Force canceling of any editing, because it becomes
                // impossible to determine whether the mouse really was over
                // the "editing" marker!

                preEditMarker = null;
                editing = null;

                if (SwingUtilities.isEventDispatchThread())
                    display.setCursor(
                        Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                else {
                    SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                display.setCursor(
                                    Cursor.getPredefinedCursor(
                                        Cursor.DEFAULT_CURSOR));
                            }
                        });
                }
            }

            for (int i = 0; i < list.size(); i++)
                ((Marker)list.get(i)).flushDisplayCoordinates();
        }
    }

    protected void saveMarkers()
    {
        ArrayList list = items();
        synchronized(list) {
            if (! persistentList.set(list))
                Logger.logProblem("Could not save " + getMarkerType() +
                    " to disk.");
        }
    }

    protected void finalize()
    {
        finish();
    }




    // Start of inner class definition:  MarkerVisuals
    // ======================================================================
    public class MarkerVisuals implements Paintable {
        protected ArrayList<BroadcastItem> markers = null;
        protected ScribbleCoordConverter converter = null;
        protected String legend = null;
        protected Color color = null;
        private int legendLocation = 0;
        private boolean showing = true;
        protected DisplayProperties properties = null;

        protected int width, height;

        public MarkerVisuals(ArrayList<BroadcastItem> markers,
            ScribbleCoordConverter converter,
            String legend, Color color,
            int legendLocation, boolean showing,
            DisplayProperties properties)
        {
            this.markers = markers;
            this.converter = converter;
            this.legend = legend;
            this.color = color;
            this.legendLocation = legendLocation;
            this.showing = showing;
            this.properties = properties;
        }

        public void setSize(int width, int height)
        {
            this.width = width;
            this.height = height;
            converter.getWrappedConverter().setDisplayWidth(width);
            converter.getWrappedConverter().setDisplayHeight(height);
            synchronized(markers) {
                for (int i = 0; i < markers.size(); i++)
                    ((Marker)markers.get(i)).flushDisplayCoordinates();
            }
        }

        public void paint(Graphics g, boolean redoBackground)
        {
            if (redoBackground) {
                g.setColor(properties.transform(color));
                g.setFont(FONT);
                g.drawString(legend,
                    width - 10 -
                    g.getFontMetrics().stringWidth(legend),
                    height - legendLocation);
            }

            if (showing) {
                synchronized(markers) {
                    Rectangle rect = g.getClipBounds();
                    for (int i = 0; i < markers.size(); i++) {
                        Marker m = (Marker)markers.get(i);
                        if (rect == null ||
                            rect.intersects(m.getBoundingRect(g, converter)))
                            m.paint(g, converter,
                                properties, Glyph.EditVisualCues.NONE, null);
                    }
                }
            }
        }
    }
    // ======================================================================
    // End of inner class definition.
}
