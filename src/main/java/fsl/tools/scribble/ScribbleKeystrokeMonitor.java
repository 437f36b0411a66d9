package fsl.tools.scribble;

import fsl.tools.glyph.KeystrokeMonitor;
import fsl.util.Logger;

import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * A <code>KeystrokeMonitor</code> used to monitor the keystrokes used in a
 * <code>ScribbleEditor</code>.
 */
public abstract class ScribbleKeystrokeMonitor implements KeystrokeMonitor {

    /**
     * The component about which the keystrokes should be monitored.
     */
    private JComponent component;

    /**
     * The <code>KeyListener</code>s attached to the component at the time monitoring is started.
     * These listeners are restored when monitoring is stopped.
     */
    private KeyListener [] oldKeyListeners = null;

    /**
     * Creates a new <code>ScribbleKeystrokeMonitor</code> that will
     * monitor keystrokes typed inside the given component.
     * @param component the component in which the keystrokes will be monitored
     */
    public ScribbleKeystrokeMonitor(JComponent component) {
        this.component = component;
    }

    /**
     * Initializes monitoring for the keystrokes used in the component the <code>KeystrokeMonitor</code>
     * was created to monitor.
     */
    public void startKeystrokeMonitoring() {
        if (oldKeyListeners != null)
            Logger.logProblem("Start invoked when this keystroke monitor was already started.");
        oldKeyListeners = component.getKeyListeners();
        for (int i = 0; i < oldKeyListeners.length; i++)
            component.removeKeyListener(oldKeyListeners[i]);
        component.addKeyListener(getKeyListener());
    }

    /**
     * Stops monitoring for the keystrokes used in the component the <code>KeystrokeMonitor</code>
     * was created to monitor.
     */
    public void stopKeystrokeMonitoring() {
        component.removeKeyListener(getKeyListener());
        if (oldKeyListeners != null) {
            for (int i = 0; i < oldKeyListeners.length; i++)
                component.addKeyListener(oldKeyListeners[i]);
            oldKeyListeners = null;
        }
    }

    /**
     * Provides the <code>KeyListener</code> that will be added and removed from
     * the component to monitor and de-monitor keystrokes.
     *
     * @return the <code>KeyListener</code> used to monitor the keystrokes
     */
    protected abstract KeyListener getKeyListener();
}
