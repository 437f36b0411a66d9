package fsl.tools.glyph;

import java.awt.Color;

/**
 * Provides a static interface that represents the environment of the application.
 * Classes that have an interface that is specific to or requires a hosting
 * application, an instance of an application must be defined (and instantiated).
 * This provides a place for important overarching details to be defined
 * that are unique in isolation but must coexist in a single memory environment
 * (e.g., the JVM).
 */
public abstract class ApplicationEnvironment {
    /**
     * The singular instance of an application environment for the application.
     */
    protected static ApplicationEnvironment appEnvironment = null;

    /**
     * Get the application environment for the application to support global functionality.
     * @return  a reference to the application environment
     */
    public static ApplicationEnvironment getApplicationEnvironment() {
        return appEnvironment;
    }

    /**
     * Set the application environment for this JVM.  Note that once set, it should never change.
     * @param appEnvironment  the environment that should be set for the JVM
     */
    public static void setApplicationEnvironment(ApplicationEnvironment appEnvironment) {
        ApplicationEnvironment.appEnvironment = appEnvironment;
    }

    /**
     * Hide the constructor.  Only subclasses should be able to instantiate a
     * object of this type.
     */
    protected ApplicationEnvironment() {

    }

    /**
     * Get the root path (i.e., home directory) of the data for the application.
     * @return  a string identifying the root location
     */
    public abstract String getDataRootPath();

    /**
     * Get the root path (i.e., home directory) of the icons for the application.
     * @return  a string identifying the root location
     */
    public abstract String getIconsPath();

    /**
     * Get the background color to indicate that a component is "selected".
     * This is abstracted so the UI does not have to model the Environment
     * @return  the background selection color
     */
    public abstract Color getSelectedBackgroundColor();

    /**
     * Get the foreground color to indicate that something is "selected".
     * This is abstracted so the UI does not have to model the Environment
     * @return  the foreground selection color
     */
    public abstract Color getSelectedForegroundColor();

    /**
     * Get the provider used to sign up for and get timer events.  The provider
     * handles and distributes to trigger the timer callbacks for higher-level UI
     * components that have refresh timing.  This allows one to avoid creating
     * many independent timers when they are only necessary to keep any number
     * of sub-components synchronized in their refresh times.
     * @return  the non-null timer refresh instance
     */
    public abstract TimerRefreshableGlyph.TriggerProvider getTimerTriggerProvider();

    /**
     * Get the domain-specific identifier that represents a particular area-of-responsibility
     * color for a segment based on the given color.  If no such identifier exists for the color,
     * then <code>null</code> should be returned.
     * @param clr  the color for which an area-of-responsibility identifier is sought
     * @return  the associated area-of-responsibility text identifier
     */
    public abstract String getAreaOfResponsibilityIdentifierForColor(Color clr);

    /**
     * Get the domain-specific color that represents a particular area-of-responsibility color
     * for a segment.  If no such color exists for the given identifier, then
     * <code>null</code> should be returned.
     * @param id  the text identifier for which an area-of-responsibility color is sought
     * @return  the corresponding area-of-responsibility color
     */
    public abstract Color getAreaOfResponsibilityColorForIdentifier(String id);

    /**
     * Query to see if a font family exists within the environment's visibility.
     * @param fontFamily  the font family for which to test
     * @return  <code>true</code> if the font family exists; <code>false</code> if not
     */
    public abstract boolean doesFontFamilyExist(String fontFamily);

    /**
     * Log a bug to the Environment.
     * @param msg  the string message of the bug
     * @param exc  the optional related exception
     */
    public abstract void logBug(String msg, Exception exc);

    /**
     * Log debug information to the Environment.
     * @param msg  the debug message
     */
    public abstract void logDebug(String msg);

    /**
     * Log a problem to the Environment.
     * @param msg  the string message of the problem
     */
    public abstract void logProblem(String msg);

    /**
     * Log verbose information to the Environment.
     * @param msg  the verbose message
     */
    public abstract void logVerbose(String msg);

    /**
     * Log an event to the Environment.
     * @param msg  the event message
     */
    public abstract void logEvent(String msg);
}
