/*
 * Runs a dispatcher, a chat server and two FXChat clients as separate processes and drives the
 * clients' windows with a Robot at fixed screen offsets. clientHome places each client's window at
 * a known y, 0 or 520, which click and connect rely on. Progress is judged by counting lines in
 * each process's output, and once the processes exit the test reads their saved state files for
 * the user name, the window size and the server's conversation record.
 */
package fsl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.chat.ChatServer;
import fsl.chat.ChatWindow;
import fsl.chat.Snippet;
import fsl.util.StateHolder;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Two FXChat programs talk through ChatServer found by the Dispatcher named
 * in Hosts.txt; the user picks the server in the menu and types into the
 * window, as a person would, through java.awt.Robot. Runs under a display
 * (Xvfb in CI, Metal look and feel); skipped when headless.
 */
public class FXChatTest {
	/**
	 * Ports of the dispatcher, the chat server and the two clients; the Hosts.txt written by
	 * clientHome points at DISPATCHER.
	 */
	private static final int DISPATCHER = 15310, SERVER = 15311, ANN = 15312, BEA = 15313;
	private JavaProcess dispatcher, server, ann, bea;
	private Robot robot;

	@After
	public void end() {
		// Ends the clients before the server and dispatcher; a null entry is a process this run
		// never started, as when the test is skipped.
		for (JavaProcess p : new JavaProcess[] {bea, ann, server, dispatcher}) {
			if (p != null) {
				p.end();
			}
		}
	}

	/** A home whose Hosts.txt names the local dispatcher, the chat window placed at y. */
	static File clientHome(int y, String user, Color color) throws Exception {
		File home = JavaProcess.makeHome();
		FileWriter hosts = new FileWriter(new File(home, "fsl/data/config/Hosts.txt"));
		hosts.write("\"Local\" raw://127.0.0.1:" + DISPATCHER + "\n");
		hosts.close();
		StateHolder state = new StateHolder(new File(home, "fsl/data/state/fxchat.state"));
		state.add(ChatWindow.class, "FXChat.location", new Point(0, y));
		// With a null user no name or colour is stored, which leaves FXChat to ask for a name when
		// it starts.
		if (user != null) {
			state.add(ChatManager.class, "username", user);
			state.add(ChatManager.class, "usercolor", color);
		}
		state.save();
		return home;
	}

	/**
	 * The 600 ms pause lets the window react to the click before the next action.
	 */
	void click(int x, int y) {
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(600);
	}

	/**
	 * Types each character by its key code, holding Shift only for upper-case letters, then
	 * presses Enter; text is therefore limited to letters, digits and unshifted signs such as
	 * space.
	 */
	void type(String text) {
		for (char c : text.toCharArray()) {
			int code = KeyEvent.getExtendedKeyCodeForChar(c);
			boolean shift = Character.isUpperCase(c);
			if (shift) {
				robot.keyPress(KeyEvent.VK_SHIFT);
			}
			robot.keyPress(code);
			robot.keyRelease(code);
			if (shift) {
				robot.keyRelease(KeyEvent.VK_SHIFT);
			}
		}
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		robot.delay(600);
	}

	/** File, Server, Local in the menu of the window at y. */
	void connect(int y) {
		// Offsets from the window's top: File at (18, y+9), Server at (30, y+31), Local in the
		// submenu at (220, y+31).
		click(18, y + 9);
		click(30, y + 31);
		click(220, y + 31);
	}

	static int count(JavaProcess p, String text) {
		String out = p.getOutput();
		int n = 0;
		// The search resumes one character after each match, so overlapping matches count; "aa" in
		// "aaa" counts 2.
		for (int i = out.indexOf(text); i >= 0; i = out.indexOf(text, i + 1)) {
			n++;
		}
		return n;
	}

	static void waitForCount(JavaProcess p, String text, int n) throws InterruptedException {
		// Polls up to 200 times at 100 ms, about 20 seconds, then asserts with the whole output.
		for (int i = 0; i < 200 && count(p, text) < n; i++) {
			Thread.sleep(100);
		}
		assertTrue(p.getOutput(), count(p, text) >= n);
	}

	@Test(timeout = 180000)
	public void twoClientsTalkThroughChatServer() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		robot = new Robot();
		// A 20 ms pause after every Robot event.
		robot.setAutoDelay(20);
		File serverHome = JavaProcess.makeHome();
		dispatcher = new JavaProcess(serverHome, "fsl.net.Dispatcher",
			new String[] {"fxc.transceiver.receiverport=" + DISPATCHER});
		JavaProcess.waitForPort(DISPATCHER, 20000);
		server = new JavaProcess(serverHome, "fsl.chat.ChatServer",
			new String[] {"fxc.transceiver.receiverport=" + SERVER}, "raw://127.0.0.1:" + DISPATCHER);
		// The server must be ready before the clients start.
		assertTrue(server.getOutput(), server.waitForOutput("Chat server ready", 20000));

		String ready = "Initialization complete";
		String added = "Notified of added item by server";
		ann = new JavaProcess(clientHome(0, "Ann", Color.blue), "fsl.main.FXChat",
			new String[] {"fxc.transceiver.receiverport=" + ANN});
		assertTrue(ann.getOutput(), ann.waitForOutput(ready, 30000));
		// The delay lets the window appear before the robot clicks its menu; batchPopulate in the
		// output is taken as the sign that the client has joined.
		robot.delay(1000);
		connect(0);
		assertTrue(ann.getOutput(), ann.waitForOutput("batchPopulate", 20000));

		// Bea has no user name yet: she gives it in the dialog FXChat opens in the middle of the screen
		File beaHome = clientHome(520, null, null);
		bea = new JavaProcess(beaHome, "fsl.main.FXChat",
			new String[] {"fxc.transceiver.receiverport=" + BEA});
		assertTrue(bea.getOutput(), bea.waitForOutput("FXChat (version", 30000));
		robot.delay(3000);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The name field of the dialog centred on the screen is clicked 12 pixels above the
		// screen's centre.
		click(screen.width / 2, screen.height / 2 - 12);
		type("Bea");
		assertTrue(bea.getOutput(), bea.waitForOutput(ready, 30000));
		robot.delay(1000);
		connect(520);
		assertTrue(bea.getOutput(), bea.waitForOutput("batchPopulate", 20000));

		// Counts taken before sending, so each wait needs one more added-item line than was
		// already seen, not merely any such line.
		int annHeard = count(ann, added), beaHeard = count(bea, added);
		// Each window's text field is clicked at x 700, 52 pixels below the window's top.
		click(700, 52);
		type("hello from Ann");
		waitForCount(bea, added, beaHeard + 1);
		click(700, 520 + 52);
		type("hello from Bea");
		waitForCount(ann, added, annHeard + 1);

		// Ending both clients through their input lets their state files be read below.
		assertTrue(bea.closeInput(20000));
		assertTrue(ann.closeInput(20000));
		StateHolder beaState = new StateHolder(new File(beaHome, "fsl/data/state/fxchat.state"));
		assertEquals("Bea", beaState.get(ChatManager.class, "username"));
		assertNotNull("the window size is kept", beaState.get(ChatWindow.class, "FXChat.size"));

		assertTrue(server.closeInput(20000));
		StateHolder record = new StateHolder(new File(serverHome, "fsl/data/state/chatRecord.state"));
		List<String> lines = new ArrayList<String>();
		// Entries with null text are skipped; Bea, who had no saved colour, is expected in black.
		for (Object item : (ArrayList)record.get(ChatServer.class, "conversation")) {
			Snippet snippet = (Snippet)item;
			if (snippet.getText() != null) {
				lines.add(snippet.getContributor() + ": " + snippet.getText() + " " + snippet.getColor());
			}
		}
		assertEquals("[Ann: hello from Ann " + Color.blue + ", Bea: hello from Bea " + Color.black + "]",
			lines.toString());
	}
}
