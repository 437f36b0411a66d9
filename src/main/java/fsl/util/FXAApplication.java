/*
 * Callbacks that FXAAppInputProcessor invokes when FXA sends scale, load mode, visibility or
 * export commands.
 */
package fsl.util;

/**
 * interface for FXA-specific communications.
 */
public abstract interface FXAApplication extends StandardInputReceiver {
	public abstract void scaleChanged(int newScale);

	public abstract void loadModeChanged(int newMode);

	public abstract void makeVisible();

	public abstract void dataExported(String fileName);
}
