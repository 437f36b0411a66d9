/*
 * Runs a chat client as a child program whose console is its interface. It connects through the
 * dispatcher path given on the command line and turns each line of standard input into a Snippet.
 * Each connection, setting change, added or batch-delivered snippet and shutdown is printed as a
 * line with a fixed prefix (CONNECTED, USERS, SET, SNIPPET, SHUTDOWN), which the tests search for.
 * End of input disconnects and exits with status 0.
 */
package fsl.chat;

import fsl.broadcast.BroadcastClient;
import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.net.ClientInfo;
import fsl.net.URL;
import fsl.util.Logger;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * A BroadcastClient of type "chat" run as a program for the tests, connecting
 * as ChatWindow does: args are the user name and the path to the dispatcher;
 * each line of standard input is added as a Snippet; what arrives is printed.
 */
public class ChatClientRun extends BroadcastClient {
	public static void main(String[] args) throws Exception {
		Logger.initialize("chatClient");
		// Each argument after the user name becomes one URL of the path, in order, so the array is
		// one shorter than args.
		URL[] path = new URL[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			path[i - 1] = new URL(args[i], 1129);
		}
		ChatClientRun client = new ChatClientRun();
		Exception problem = client.connect(path, null, new ClientInfo(args[0], Color.blue),
			ASYNCH_BATCH, 100, true, true);
		// connect hands back its failure instead of throwing, so either outcome is printed and the
		// program goes on to read input.
		System.out.println(problem == null ? "CONNECTED" : "NOT CONNECTED " + problem);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			client.add(new Snippet(args[0], Color.blue, new Date(), line));
		}
		// End of standard input is the only way out of the loop; System.exit then ends the JVM
		// even if non-daemon threads remain.
		client.disconnect();
		System.exit(0);
	}

	public ChatClientRun() throws Exception {
		super(ChatServer.TYPE_NAME, null);
	}

	/**
	 * Casts without a check, so every item passed here must be a Snippet.
	 */
	private static void print(BroadcastItem item) {
		System.out.println("SNIPPET " + ((Snippet) item).getContributor() + ": " + ((Snippet) item).getText());
	}

	protected void performPostConnectionTasks(URL serverPath) {
		System.out.println("USERS " + parameters().get(ChatServer.USERS_LIST));
	}

	protected void performPostActionTasks(BroadcastParticipant.Action action) {
		if (action instanceof BroadcastParticipant.AdditionAction) {
			print(((BroadcastParticipant.AdditionAction) action).getItem());
		} else if (action instanceof BroadcastParticipant.SetAction) {
			System.out.println("SET " + ((BroadcastParticipant.SetAction) action).getName() + " "
				+ ((BroadcastParticipant.SetAction) action).getValue());
		} else if (action instanceof BroadcastParticipant.BatchPopulateAction) {
			BroadcastParticipant.BatchPopulateAction batch = (BroadcastParticipant.BatchPopulateAction) action;
			// A batch carries many items serialized together. Each is printed like a single
			// addition, so a test sees the same SNIPPET line whichever way a snippet arrived.
			for (BroadcastItem item : BroadcastParticipant.BatchPopulateAction.deserialize(
				batch.getBatch(), batch.isCompressed())) {
				print(item);
			}
		} else if (action instanceof BroadcastParticipant.ShutDownAction) {
			System.out.println("SHUTDOWN");
		}
	}
}
