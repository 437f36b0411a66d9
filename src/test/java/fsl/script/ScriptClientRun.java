package fsl.script;

import fsl.net.ClientInfo;
import fsl.net.ClientTransceiver;
import fsl.net.URL;
import fsl.util.Logger;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * A ScriptClient run as a program for the tests: args are the path to the
 * dispatcher (repeaters first, an http repeater is polled as FXChat does),
 * each line of standard input is a command to run; results are printed.
 */
public class ScriptClientRun implements ScriptClientUser {
	public static void main(String[] args) throws Exception {
		Logger.initialize("scriptClient");
		URL[] path = new URL[args.length];
		for (int i = 0; i < args.length; i++) {
			// 1129 is the port used when a URL gives none.
			path[i] = new URL(args[i], 1129);
		}
		ScriptClient client = new ScriptClient(new ScriptClientRun());
		// Registers the first hop for messages, which is how an http repeater there gets polled.
		ClientTransceiver.registerForMessages(path[0]);
		Exception problem = client.connect(path, null, new ClientInfo("tester"));
		// connect returns null on success and otherwise the problem.
		System.out.println(problem == null ? "CONNECTED" : "NOT CONNECTED " + problem);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Ids count from 0 in input order and come back in each RESULT line.
		for (int id = 0; (line = in.readLine()) != null; id++) {
			client.requestScriptExecution(line, id);
		}
		// End of input disconnects before exiting.
		client.disconnect();
		System.exit(0);
	}

	public void handleScriptOutputArrival(String command, int id, boolean executionDenied,
		int exitCode, String output) {
		System.out.println("RESULT " + id + " denied=" + executionDenied + " exit=" + exitCode
			+ " output=" + output);
	}

	public void handleScriptServerError(Exception error) {
		System.out.println("ERROR " + error);
	}

	public void handleScriptServerShuttingDown() {
		System.out.println("SHUTDOWN");
	}
}
