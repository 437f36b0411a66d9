package fsl.tools.scribble;

import fsl.tools.glyph.MouseEvent;

/**
 *
 * <code>ScribbleMouseEvent</code> is a simple implementation of the
 * <code>fsl.tools.glyph.MouseEvent</code> interface that wraps a 
 * standard Java <code>java.awt.event.MouseEvent</code> instance.
 * 
 */
public class ScribbleMouseEvent implements MouseEvent {
                                                                             
    protected java.awt.event.MouseEvent event;
                                                                             
    /**
     * @param event the AWT event that this event will wrap
     */
    public ScribbleMouseEvent(java.awt.event.MouseEvent event) {
        this.event = event;
    }
                                                                             
    /**
     * @return the type of this event
     */
    public Type getType() {
        switch (event.getID()) {
            case java.awt.event.MouseEvent.MOUSE_CLICKED:
                return (event.getClickCount() == 2) ? fsl.tools.glyph.MouseEvent.Type.DOUBLECLICK :
                                                      fsl.tools.glyph.MouseEvent.Type.CLICK;
            case java.awt.event.MouseEvent.MOUSE_DRAGGED:
            case java.awt.event.MouseEvent.MOUSE_MOVED:
                return fsl.tools.glyph.MouseEvent.Type.MOVE;
            case java.awt.event.MouseEvent.MOUSE_PRESSED:
                return fsl.tools.glyph.MouseEvent.Type.PRESS;
            case java.awt.event.MouseEvent.MOUSE_RELEASED:
                return fsl.tools.glyph.MouseEvent.Type.RELEASE;
        }
        return null;
    }
                                                                             
    /**
     * @return the button associated with this event (0 if no button)
     */
    public int getButton() {
        return (event.getButton() == event.BUTTON1) ? 1 :
               (event.getButton() == event.BUTTON2) ? 2 :
               (event.getButton() == event.BUTTON3) ? 3 :
                                                      0;
    }
                                                                             
    /**
     * @return the x location of this event's occurrence
     */
    public int getX() { return event.getX(); }
                                                                             
    /**
     * @return the y location of this event's occurrence
     */
    public int getY() { return event.getY(); }
}
