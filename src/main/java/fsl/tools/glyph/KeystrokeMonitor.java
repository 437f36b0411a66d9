package fsl.tools.glyph;

public interface KeystrokeMonitor {

	/** Indicates to the monitor that keystroke monitoring should begin.
	 */
	void startKeystrokeMonitoring();

	/** Indicates to the monitor that keystroke monitoring should stop.
	 */
	void stopKeystrokeMonitoring();

}
