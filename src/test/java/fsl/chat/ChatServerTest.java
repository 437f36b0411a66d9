/*
 * Starts a Dispatcher, a ChatServer and two ChatClientRun programs in separate JVMs on loopback.
 * It checks that a joining client shows up in the other's users list and that a typed line reaches
 * the other client. It then shuts the server down through its standard input and restarts it on
 * the same home to check that the saved transcript reaches a new client.
 */
package fsl.chat;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * Chat clients meet at a ChatServer through the Dispatcher: a snippet one
 * adds reaches the other with the users list, and the transcript is still
 * there after the server restarts.
 */
public class ChatServerTest {
	private JavaProcess dispatcher, chat, ann, bob;

	@After
	public void end() {
		// Ends the processes in the reverse of their start order, skipping fields left null when a
		// start failed.
		for (JavaProcess p : new JavaProcess[] {bob, ann, chat, dispatcher}) {
			if (p != null) {
				p.end();
			}
		}
	}

	private JavaProcess startChat(File home) throws Exception {
		JavaProcess server = new JavaProcess(home, "fsl.chat.ChatServer",
			new String[] {"fxc.transceiver.receiverport=15151", "java.awt.headless=true"}, "raw://127.0.0.1:15150");
		assertTrue(server.getOutput(), server.waitForOutput("Chat server ready", 30000));
		return server;
	}

	private static JavaProcess client(File home, int port, String name) throws Exception {
		JavaProcess client = new JavaProcess(home, "fsl.chat.ChatClientRun",
			new String[] {"fxc.transceiver.receiverport=" + port, "fxc.log.stderr=none"}, name, "raw://127.0.0.1:15150");
		assertTrue(client.getOutput(), client.waitForOutput("CONNECTED", 30000));
		return client;
	}

	@Test(timeout = 120000)
	public void snippetsReachTheOtherClientAndOutliveARestart() throws Exception {
		File home = JavaProcess.makeHome();
		dispatcher = new JavaProcess(home, "fsl.net.Dispatcher",
			new String[] {"fxc.transceiver.receiverport=15150"});
		JavaProcess.waitForPort(15150, 20000);
		chat = startChat(home);
		ann = client(home, 15152, "Ann");
		bob = client(home, 15153, "Bob");
		// Polls for up to 200 × 100 ms = 20 s for a SET users list line that names Bob followed by
		// a hyphen; [^\n] keeps the match within that one line.
		for (int i = 0; i < 200 && !ann.getOutput().matches("(?s).*SET users list \\[[^\n]*Bob-.*"); i++) {
			Thread.sleep(100);
		}
		assertTrue(ann.getOutput(), ann.getOutput().matches("(?s).*SET users list \\[[^\n]*Bob-.*"));
		assertTrue(ann.getOutput().contains("SNIPPET (Bob connected at "));
		ann.send("hello from Ann");
		assertTrue(bob.getOutput(), bob.waitForOutput("SNIPPET Ann: hello from Ann", 20000));

		// Closing the server's standard input shuts it down; its clients then print SHUTDOWN, and
		// the transcript file must be in the shared home.
		assertTrue(chat.closeInput(60000));
		assertTrue(ann.getOutput(), ann.waitForOutput("SHUTDOWN", 20000));
		assertTrue(new File(home, "fsl/data/state/chatRecord.state").exists());
		ann.end();
		bob.end();
		// With the same home and Ann gone, Bob can get Ann's snippet only from the state saved
		// before the shutdown.
		chat = startChat(home);
		bob = client(home, 15154, "Bob");
		assertTrue(bob.getOutput(), bob.waitForOutput("SNIPPET Ann: hello from Ann", 20000));
	}
}
