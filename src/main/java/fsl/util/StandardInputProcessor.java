package fsl.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * reads messages from standard input, a line per message, and tells its
 * receiver when standard input closes.  Subclasses handle their own commands
 * in processMessage() and hand the others on to this class.
 */
public class StandardInputProcessor implements Runnable {
	private StandardInputReceiver receiver;

	public StandardInputProcessor(StandardInputReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * Returns the receiver of this processor.
	 */
	protected StandardInputReceiver getReceiver() {
		return receiver;
	}

	/**
	 * Process a message read from standard input.  Returns true if the
	 * message was consumed; this class knows no commands of its own.
	 */
	protected boolean processMessage(String message) {
		return false;
	}

	/**
	 * Reads standard input until its end, processing each line as a
	 * message, then tells the receiver that standard input closed.
	 */
	public void run() {
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) {
					processMessage(line);
				}
			}
		} catch (IOException ex) {
			Logger.logBug("Error reading standard input.", ex);
		}
		getReceiver().standardInputClosed();
	}
}
