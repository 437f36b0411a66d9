package fsl.tools;

import fsl.gui.InputHandler;
import fsl.net.ClientInfo;
import fsl.net.URL;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * An abstract interface representing tools that may be used for displaying and
 * manipulating information in FXC like marker glyphs (baseline tool, scribble
 * tool) and text tool.
 */
public interface Tool extends InputHandler {

    /**
     * A snapshot returned by getCopyOfVisualState, so the tool's current drawing can be repainted
     * without going back to the tool itself.
     */
    interface Paintable{
        /**
         * Gives the snapshot the size of the area it will be painted into.
         */
        void setSize(int width,int height);
        /**
         * The redoBackground flag lets the caller choose whether the background is repainted along
         * with the snapshot's elements.
         */
        void paint(Graphics g,boolean redoBackground);
    }
    /** INDEX CONSTANT - for use with descriptive string generation */
    public static final int NONE=-1;
    /** INDEX CONSTANT - for use with descriptive string generation */
    public static final int BASELINE=0;
    /** INDEX CONSTANT - for use with descriptive string generation */
    public static final int SCRIBBLE=1;
    /** INDEX CONSTANT - for use with descriptive string generation */
    public static final int POINT=2;
    /** INDEX CONSTANT - for use to dimension descriptive string array if multiple types exist */
    public static final int TOTAL=3;

    /**
     * Hands the tool the servers and client information it will work with; the array may list more
     * than one server.
     */
    public void connect(URL[] servers, ClientInfo info);

    /**
     * Set the size of the display area of the tool. This affects the placement
     * of any legend strings that may be associated with the tool. This must be
     * called before GUI interaction can begin for the tool.
     * @param width  width in pixels of the display area
     * @param height height in pixels of the display area
     */
    public void setDisplaySize(int width, int height);

    /**
     * Set the drawing color to be used for display elements drawn by this tool.
     * @param color color to be used for drawing
     */
    public void setColor(Color color);

    /**
     * Set the location to display a color legend string for the tool. This is
     * also used to indicate that a color legend should be displayed for the
     * tool.
     * @param location tool-defined identifier for legend location
     */
    public void setLegendLocation(int location);

    /**
     * Get the legend string we want displayed for the tool (if a non-null color
     * legend location is currently set). This should be called after any tool
     * action, such as a mouse click in the tool's component, to determine if
     * the user interface should be updated.
     * @return legend string to be displayed, or <code>null</code> if the legend
     *         text should not be updated
     */
    public String getLegendString();

    /**
     * Get descriptive text about elements of certain types that may be at this
     * point. This will be used for making tooltips and pop-ups available that
     * give detailed information about the things that are being displayed in
     * that area.
     * @param point coordinates to query for descriptive text
     * @param type  identifier for the type of descriptive text desired
     * @param cc    coordinate converters to be used, if space conversion is needed
     * @return most descriptive text of requested type found to be associated
     *         with the query point, or <code>null</code> if none is found
     */
    public String getDescriptiveTextFor(Point point, int type,
                                        ScribbleCoordConverter cc);

    /**
     * Set the mode for pen interaction. The tool may be used with a handwriting
     * tablet or similar device for input, rather than the mouse, when this is
     * turned on.
     * @param penMode <code>true</code> for pen interface
     */
    public void setPenMode(boolean penMode);

    /**
     * Set the scale that should be used for displaying objects that are
     * affected by this setting. This must be called before the tool module
     * actually does anything.
     */
    public void setScale(String scale);

    /**
     * Set the zoom parameters applied to the data display; this is needed
     * since not all data types support the zoom methods of a VisualizedDataset.
     * @param factor  multiplication factor used for the zoom
     * @param originX x coordinate of the unzoomed display that corresponds to
     *                the left side (x == 0) of the zoomed display
     * @param originY y coordinate of the unzoomed display that corresponds to
     *                the top (y == 0) of the zoomed display
     */
    public void setZoom(float factor, float originX, float originY);

    /**
     * Set the number of frames that are available for display in this tool.
     * @param length    number of frames to be used for looping loop models, or
     *                  <=0 for non-looping models
     * @param animating whether animation is taking place
     */
    public void setLoopLength(int length, boolean animating);

    /**
     * Set the index of the currently displayed frame, so that items before and
     * after the current frame can be displayed differently.
     * @param frameIndex index of the currently displayed frame
     */
    public void setFrameIndex(int frameIndex);

    /**
     * Set whether the conversion between pixel-based or track-based positions
     * should take into account that the display is animating, since this may
     * have implications for track-based position data.
     * @param animating whether animation is taking place
     */
    public void setAnimation(boolean animating);

    /**
     * Set whether or not this tool is "active".  This is a member variable which is 
     * separate from setShowing.  Setting the active state does not set the showing state.  
     * This can be used by subclasses to determine how to interact with the user.
     */
    public void setActive(boolean active);
    
    /**
     * Set whether the tool should be considered to be currently "showing". This
     * affects whether components will be drawn when displays are updated or
     * repainted.
     */
    public void setShowing(boolean showing);

    /**
     * Get the rectangle extents of the location where this tool's legend string
     * is currently being displayed, if any such string exists.
     * @param g graphics context that will be used for display
     * @param frameIndex index of the frame being displayed
     * @return extents of the legend location, or <code>null</code> if none is known
     */
    public Rectangle getLegendBounds(Graphics g, int frameIndex);

    /**
     * Display graphical elements associated with this tool within the display
     * area indicated by the current graphics context.
     * @param g graphics context to use to display the elements
     */
    public void paint(Graphics g);

    /**
     * Get a copy of the tool's current visual state that can be painted
     * separately from the tool.
     * @param dp current display properties
     */
    public Paintable getCopyOfVisualState(DisplayProperties dp);

    /**
     * Determine whether a given mouse event would affect the tool. This allows
     * other actions that might make use of the same type of event to be
     * performed if the tool does not need it.
     * @param e mouse event of interest
     */
    public boolean isMouseEventWanted(MouseEvent e);

    /**
     * Event-driven tool interaction.
     */
    public void handleMouseEvent(MouseEvent e, Graphics g);

    /**
     * Determine whether a given keyboard event would affect the tool. This
     * allows other actions that might make use of the same type of event to be
     * performed if the tool does not need it.
     * @param e keyboard event of interest
     */
    public boolean isKeyEventWanted(KeyEvent e);

    /**
     * Event-driven tool interaction.
     */
    public void handleKeyEvent(KeyEvent e, Graphics g);

    /**
     * Return whether the tool has any currently active state that needs to be
     * considered before interaction with the user environment should be
     * allowed to proceed.
     * @return <code>true</code> iff there is an active edit or other action
     *         being performed in the tool
     */
    public boolean isActive();

    /**
     * Cancel any currently active edit state (e.g., a glyph being added).
     */
    public void cancelEdit();

    /**
     * Perform any finalization that needs to be done by the tool, such as
     * closing open connections or cleaning up temporary files.
     */
    public void finish();

}
