package fsl.net;

import fsl.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Serializable;

/**
 * A user of the file access controller run as a program for the tests: args
 * are its identifier and the dispatcher's URL; standard input lines are
 * "lock F", "share F", "unlock F", "read F", "write F TEXT" or "delete F",
 * each done through a FileAccessTransceiver with its result printed.
 */
public class FileAccessRun implements FileAccessTransceiverUser {
	public static void main(String[] args) throws Exception {
		Logger.initialize("fileAccessUser");
		FileAccessTransceiver transceiver = new FileAccessTransceiver("testFileAccessClient", args[0], new FileAccessRun());
		// 1129 is the port used when the URL gives none.
		Address dispatcher = new Address(new URL(args[1], 1129), "dispatcher");
		Address controller = transceiver.getDispatchable(dispatcher, new Address[] {transceiver.getAddress(), dispatcher},
			"fileAccessController", null, new ClientInfo(args[0]), true, 30);
		System.out.println("FOUND " + controller.type);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// A limit of 3 keeps the spaces in the text of "write F TEXT". A line of one word
			// throws and ends the program.
			String[] words = line.split(" ", 3);
			File file = new File(words[1]);
			Object result;
			if (words[0].equals("lock") || words[0].equals("share")) {
				// "lock" asks for an exclusive lock and "share" for a shared one.
				result = transceiver.lock(controller, file, words[0].equals("lock"), 10);
			} else if (words[0].equals("unlock")) {
				transceiver.unlock(controller, file);
				// unlock returns no result, so only the sending is reported.
				result = "sent";
			} else if (words[0].equals("read")) {
				byte[] contents = transceiver.read(controller, file, 10);
				// A null result prints as "null". Bytes are decoded with the platform charset.
				result = contents == null ? null : new String(contents);
			} else if (words[0].equals("write")) {
				result = transceiver.write(controller, file, words[2].getBytes(), 10);
			} else {
				// Any other word deletes.
				result = transceiver.delete(controller, file, 10);
			}
			// The test splits the output on this "word -> result" form.
			System.out.println(words[0] + " -> " + result);
		}
		// The test relies on this to free the locks this user holds.
		transceiver.unregisterWithFileAccessController(controller);
		System.exit(0);
	}

	public void handleFileAccessControllerShuttingDown(Address controller) {
		System.out.println("CONTROLLER SHUTTING DOWN");
	}

	public boolean respondToPing(Address source) {
		return true;
	}

	public void handleMessageDeliveryFailure(Address[] targets, Address recipient, Serializable body, Exception failure) {
		System.out.println("FAILURE " + failure);
	}
}
