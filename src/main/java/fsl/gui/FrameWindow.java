package fsl.gui;

import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * Class to provide basic windowing functions for a JFrame
 * component that will implement the appropriate windowing
 * functions.  Note that a frame should usually have no more
 * than one instance active in order to maintain history of
 * state.
 */
public class FrameWindow extends JFrame {
    /**
     * The icon to use for the image.
     */
    protected static final ImageIcon WINDOW_ICON = new ImageIcon(System.getProperty("fxc.home", "../..") + "/fsl/data/config/buttons/FXCicon2.png");

    /**
     * The state holder.
     */
    protected StateHolder stateHolder = null;

    /**
     * A flag indicating the title is to be used for keeping frame state.
     */
    protected boolean useTitleForState = false;

    /**
     * A flag indicating whether the size of the frame should be preserevd
     * (for the benefit of users of frames that do no set their own content,
     * though they do set their own size (such as navigation and toolbar
     * frames)).
     */
    protected boolean preserveSize = true;

    /**
     * The constructor for the frame.
     *
     * @param title The title of the window.
     * @param stateHolder A state holder for remember window location and
     *                    whether the window is showing.
     */
    public FrameWindow(String title, StateHolder stateHolder) {
        this(title, stateHolder, true, true);
    }

    /**
     * The constructor for the frame.
     *
     * @param title The title of the window.
     * @param stateHolder A state holder for remember window location and
     *                    whether the window is showing.
     * @param useTitleForState Flag indicating whether the window title should
     *                         be used to store window state (should be set to
     *                         false for dynamic window titles, for example).
     */
    public FrameWindow(String title, StateHolder stateHolder, boolean useTitleForState) {
        this(title, stateHolder, useTitleForState, true);
    }

    /**
     * The constructor for the frame.
     *
     * @param title The title of the window.
     * @param stateHolder A state holder for remember window location and
     *                    whether the window is showing.
     * @param useTitleForState A flag indicating whether to use the title when
     *                         getting the state for this frame (so that a modified
     *                         title may still match a title) or not (as with windows
     *                         in which the title changes with content).
     * @param preserveSize A flag to indicate the size of the frame should be
     *                     preserved when set to hidden/shown.
     */
    public FrameWindow(String title, StateHolder stateHolder, boolean useTitleForState, boolean preserveSize) {
        this(title, stateHolder, useTitleForState, preserveSize, false);
    }

    /**
     * The constructor for the frame.
     *
     * @param title The title of the window.
     * @param stateHolder A state holder for remember window location and
     *                    whether the window is showing.
     * @param useTitleForState A flag indicating whether to use the title when
     *                         getting the state for this frame (so that a modified
     *                         title may still match a title) or not (as with windows
     *                         in which the title changes with content).
     * @param preserveSize A flag to indicate the size of the frame should be
     *                     preserved when set to hidden/shown.
     * @param dynamicDefaultButton A flag to indicate whether the default button
     *                             should be determined dynamically according to
     *                             the focused component.
     */
    public FrameWindow(String title, StateHolder stateHolder, boolean useTitleForState, boolean preserveSize, boolean dynamicDefaultButton) {
        super(title);

        this.stateHolder = stateHolder;
        this.useTitleForState = useTitleForState;
        this.preserveSize = preserveSize;

        ((DynamicDefaultButtonRootPane) getRootPane()).setDefaultButtonDynamic(dynamicDefaultButton);

        setIconImage(WINDOW_ICON.getImage());

        // Override the default close operation.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Method to allow custom finish initialization for components that do not have an actual
     * content content having been set.
     *
     * @param show A flag to indicate the window should be shown.
     */
    public void finishInitialization(boolean show) {
        finishInit(new Boolean(show));
    }

    /**
     * Method to only allow custom finish initialization for components that do not have an actual
     * content set.
     */
    public void finishInitialization() {
        finishInit(null);
    }

    /**
     * Method to set that the default button is to be determined dynamically.
     *
     * @param dynamic True if the default button is to be determined dynamically,
     *                and false if it is to be set manually using the standard
     *                "setButton" method and not to change, thereafter.
     */
    public void setDefaultButtonDynamic(boolean dynamic) {
        ((DynamicDefaultButtonRootPane) getRootPane()).setDefaultButtonDynamic(dynamic);
    }

    /**
     * Method to make the frame visible or not.
     *
     * @param show A flag to indicate whether the frame should be shown or not.
     */
    public void setVisible(boolean show) {
        Dimension size = null;
        if (show && !isVisible() && preserveSize) {
            size = getSize();
        }

        super.setVisible(show);

        // Attempt to preserve the size of the guy.
        if (size != null) {
            setSize(size);
        }
    }

    /**
     * Method to finish initialization.
     *
     * @param show The state of whether the content should be shown.
     */
    protected void finishInit(Boolean show) {
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                class FinishInit implements Runnable {
                    private Boolean show = null;

                    public FinishInit(Boolean show) {
                        this.show = show;
                    }

                    public void run() {
                        finishInit(show);
                    }
                }

                SwingUtilities.invokeAndWait(new FinishInit(show));
            }
            catch (Exception e) {
                Logger.logBug("Error.", e);
            }
            return;
        }

        Point location = (Point) stateHolder.get(this, (useTitleForState ? this.getTitle() : "") + ".location");
        if (location == null) {
            stateHolder.add(this, (useTitleForState ? this.getTitle() : "") + ".location", getLocation());
            stateHolder.save();
        }
        else {
            setLocation(location);
        }

        if (preserveSize) {
            Dimension size = (Dimension) stateHolder.get(this, (useTitleForState ? this.getTitle() : "") + ".size");
            if (size == null) {
                stateHolder.add(this, (useTitleForState ? this.getTitle() : "") + ".size", getSize());
                stateHolder.save();
            }
            else {
                this.setSize(size);
            }
        }

        if (show == null) {
            Boolean shown = (Boolean) stateHolder.get(this, (useTitleForState ? this.getTitle() : "") + ".show");
            if (shown == null) {
                stateHolder.add(this, (useTitleForState ? this.getTitle() : "") + ".show", new Boolean(isVisible()));
                stateHolder.save();
            }
            else {
                setVisible(shown.booleanValue());
            }
        }
        else {
            setVisible(show.booleanValue());
        }

        this.addComponentListener(new ComponentListener() {
            public void componentMoved(ComponentEvent event) {
                try {
                    stateHolder.add(FrameWindow.this, (useTitleForState ? FrameWindow.this.getTitle() : "") + ".location", getLocation());
                    stateHolder.save();
                }
                catch (Exception e) {
                    Logger.logBug("Bug during component event.", e);
                }
            }

            public void componentResized(ComponentEvent event) {
                try {
                    if (preserveSize) {
                        stateHolder.add(FrameWindow.this, (useTitleForState ? FrameWindow.this.getTitle() : "") + ".size", getSize());
                        stateHolder.save();
                    }
                }
                catch (Exception e) {
                    Logger.logBug("Bug during component event.", e);
                }
            }

            public void componentHidden(ComponentEvent event) {
                try {
                    stateHolder.add(FrameWindow.this, (useTitleForState ? FrameWindow.this.getTitle() : "") + ".show", new Boolean(false));
                    stateHolder.save();
                }
                catch (Exception e) {
                    Logger.logBug("Bug during component event.", e);
                }
            }

            public void componentShown(ComponentEvent event) {
                try {
                    stateHolder.add(FrameWindow.this, (useTitleForState ? FrameWindow.this.getTitle() : "") + ".show", new Boolean(true));
                    stateHolder.save();
                }
                catch (Exception e) {
                    Logger.logBug("Bug during component event.", e);
                }
            }
        });

        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent event) {
                try {
                    stateHolder.add(FrameWindow.this, (useTitleForState ? FrameWindow.this.getTitle() : "") + ".show", new Boolean(false));
                    stateHolder.save();
                }
                catch (Exception e) {
                    Logger.logBug("Bug during window closure event.", e);
                }
            }
        });
    }

    /**
     * Method to create a root pane that supports a dynamic default button.
     */
    protected JRootPane createRootPane() {
        JRootPane rootPane = new DynamicDefaultButtonRootPane();
        rootPane.setOpaque(true);
        return rootPane;
    }
}
