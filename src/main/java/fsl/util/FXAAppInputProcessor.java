/*
 * Dispatches text commands from FXA to an FXAApplication. set_scale and load_mode carry an
 * integer, visible takes no argument, exported carries a file name, and any other message is
 * passed to the parent StandardInputProcessor.
 */
package fsl.util;

/**
 * implements application-specific communications with FXA.
 */
public class FXAAppInputProcessor extends StandardInputProcessor {
	public FXAAppInputProcessor(FXAApplication obj) {
		// This will set this receiver
		super(obj);
	}

	/**
	 * Process message from FXA.  Returns true if successful.
	 */
	protected boolean processMessage(String inMsg) {
		FXAApplication fxaReceiver = (FXAApplication) getReceiver();
		// Only surrounding whitespace is removed, and regionMatches is case-sensitive, so the
		// prefixes must match exactly. Commands match by prefix, so "set_scale 3" passes 3 to
		// scaleChanged.
		String lowerInMsg = inMsg.trim();

		if (lowerInMsg.regionMatches(0, "set_scale", 0, 9)) {
			try {
				fxaReceiver.scaleChanged(Integer.parseInt(
					lowerInMsg.substring(9).trim()));
			} catch (Exception ex) {
				Logger.logBug("Received invalid set_scale argument \"" +
					lowerInMsg.substring(9).trim() +
					"\" from FXA; ignoring.", null);
				return false;
			}
		} else if (lowerInMsg.regionMatches(0, "load_mode", 0, 9)) {
			try {
				fxaReceiver.loadModeChanged(Integer.parseInt(
					lowerInMsg.substring(9).trim()));
			} catch (Exception ex) {
				Logger.logBug("Received invalid load_mode argument \"" +
					lowerInMsg.substring(9).trim() +
					"\" from FXA; ignoring.", null);
				return false;
			}
		} else if (lowerInMsg.regionMatches(0, "visible", 0, 7)) {
			fxaReceiver.makeVisible();
		} else if (lowerInMsg.regionMatches(0, "exported", 0, 8)) {
			if (lowerInMsg.length() < 8 ||
					lowerInMsg.substring(8).trim().length() == 0) {
				Logger.logBug("Received invalid exported argument \"" +
					lowerInMsg.substring(8).trim() + "\"; ignoring.", null);
				return false;
			}
			fxaReceiver.dataExported(lowerInMsg.substring(8).trim());
		} else {
			// Logs the message and returns false when neither these commands nor the parent
			// recognize it.
			if (!super.processMessage(inMsg)) {
				Logger.logBug("Received unrecognized command \"" +
					lowerInMsg + "\" from FXA; ignoring.", null);
				return false;
			}
		}
		return true;
	}
}
