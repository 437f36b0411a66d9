package fsl.util;

/**
 * interface for an application told by a StandardInputProcessor that its
 * standard input has closed.
 */
public interface StandardInputReceiver {
	/**
	 * Called once when the end of standard input is reached.
	 */
	void standardInputClosed();
}
