/*
 * Starts a dispatcher and a file access controller in a fresh home for each test, runs client
 * processes against them and checks their output and the files they leave behind. One test lets a
 * chat server keep users.txt through the controller as two clients join and one leaves; the other
 * plays a fixed script of lock, share, read, write, delete and unlock commands through two
 * FileAccessRun processes and checks each reply in turn. Teardown ends the clients before the
 * servers.
 */
package fsl.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.After;
import org.junit.Test;

/**
 * The file access controller registers with the Dispatcher, keeps the user
 * list of a ChatServer started with -userlist, and keeps to its locks.
 */
public class FileAccessControllerTest {
	private JavaProcess dispatcher, controller, chat, ann, bob;

	@After
	public void end() {
		for (JavaProcess p : new JavaProcess[] {bob, ann, chat, controller, dispatcher}) {
			if (p != null) {
				p.end();
			}
		}
	}

	/**
	 * The controller listens on port + 1 and counts as ready once it prints "Registered with"; the
	 * returned home is shared by every process in the test.
	 */
	private File start(int port) throws Exception {
		File home = JavaProcess.makeHome();
		dispatcher = new JavaProcess(home, "fsl.net.Dispatcher",
			new String[] {"fxc.transceiver.receiverport=" + port});
		JavaProcess.waitForPort(port, 20000);
		controller = new JavaProcess(home, "fsl.net.FileAccessController",
			new String[] {"fxc.transceiver.receiverport=" + (port + 1)}, "raw://127.0.0.1:" + port);
		assertTrue(controller.getOutput(), controller.waitForOutput("Registered with", 20000));
		return home;
	}

	/** Waits until the file holds exactly the given lines, in any order. */
	private static void waitForLines(File file, String... lines) throws Exception {
		// Compared as sets, so order and repeated lines do not matter; polls about 20 seconds,
		// then asserts to show the difference.
		HashSet<String> expected = new HashSet<String>(Arrays.asList(lines));
		for (int i = 0; i < 200; i++) {
			if (file.exists() && new HashSet<String>(Files.readAllLines(file.toPath())).equals(expected)) {
				return;
			}
			Thread.sleep(100);
		}
		assertEquals(expected, new HashSet<String>(Files.readAllLines(file.toPath())));
	}

	@Test(timeout = 90000)
	public void chatServerKeepsItsUserListThroughTheController() throws Exception {
		File home = start(15160);
		File users = new File(home, "users.txt");
		// Runs the server with AWT headless and the user list in the test's home.
		chat = new JavaProcess(home, "fsl.chat.ChatServer",
			new String[] {"fxc.transceiver.receiverport=15162", "java.awt.headless=true"},
			"-userlist", users.getPath(), "raw://127.0.0.1:15160");
		assertTrue(chat.getOutput(), chat.waitForOutput("Chat server ready", 30000));
		ann = new JavaProcess(home, "fsl.chat.ChatClientRun",
			new String[] {"fxc.transceiver.receiverport=15163"}, "Ann", "raw://127.0.0.1:15160");
		assertTrue(ann.getOutput(), ann.waitForOutput("CONNECTED", 30000));
		bob = new JavaProcess(home, "fsl.chat.ChatClientRun",
			new String[] {"fxc.transceiver.receiverport=15164"}, "Bob", "raw://127.0.0.1:15160");
		assertTrue(bob.getOutput(), bob.waitForOutput("CONNECTED", 30000));
		// Both names appear once both clients connect; after Ann's input is closed only Bob should
		// remain.
		waitForLines(users, "Ann", "Bob");
		assertTrue(ann.closeInput(20000));
		waitForLines(users, "Bob");
		assertTrue(controller.getOutput(), controller.getOutput().contains("Granting read/write lock of " + users));
	}

	@Test(timeout = 90000)
	public void locksKeepOtherUsersOut() throws Exception {
		File home = start(15165);
		String f = new File(home, "shared.txt").getPath();
		String g = new File(home, "other.txt").getPath();
		ann = new JavaProcess(home, "fsl.net.FileAccessRun",
			new String[] {"fxc.transceiver.receiverport=15167", "fxc.log.stderr=none"}, "ann", "raw://127.0.0.1:15165");
		bob = new JavaProcess(home, "fsl.net.FileAccessRun",
			new String[] {"fxc.transceiver.receiverport=15168", "fxc.log.stderr=none"}, "bob", "raw://127.0.0.1:15165");
		assertTrue(ann.getOutput(), ann.waitForOutput("FOUND fileAccessController", 30000));
		assertTrue(bob.getOutput(), bob.waitForOutput("FOUND fileAccessController", 30000));
		// Each row is the client, the command and the exact reply. Ann's exclusive lock keeps Bob
		// from locking, sharing, writing and reading (his read gives null); after she unlocks both
		// share, and a delete fails while either holds the share, succeeding for Bob only after
		// Ann unlocks.
		String[][] steps = {
			{"a", "lock " + f, "lock -> true"},
			{"b", "lock " + f, "lock -> false"},
			{"b", "share " + f, "share -> false"},
			{"b", "write " + f + " from bob", "write -> false"},
			{"a", "write " + f + " from ann", "write -> true"},
			{"b", "read " + f, "read -> null"},
			{"a", "read " + f, "read -> from ann"},
			{"a", "unlock " + f, "unlock -> sent"},
			{"b", "share " + f, "share -> true"},
			{"a", "share " + f, "share -> true"},
			{"a", "read " + f, "read -> from ann"},
			{"a", "delete " + f, "delete -> false"},
			{"b", "delete " + f, "delete -> false"},
			{"a", "unlock " + f, "unlock -> sent"},
			{"b", "delete " + f, "delete -> true"},
			{"a", "read " + f, "read -> null"},
			{"a", "lock " + g, "lock -> true"},
		};
		// Replies seen so far per client; n is how many the current process should have printed
		// after this command.
		int[] counts = {0, 0};
		for (String[] step : steps) {
			JavaProcess p = step[0].equals("a") ? ann : bob;
			p.send(step[1]);
			String expected = "\n" + step[2] + "\n";
			int n = ++counts[step[0].equals("a") ? 0 : 1];
			// Splitting on a newline, a word and " -> " gives one piece more than the number of
			// replies, since the first line, "FOUND fileAccessController", has no arrow; with one
			// reply the output splits in 2 pieces, ending the wait for n = 1.
			for (int i = 0; i < 200 && p.getOutput().split("\n\\w+ -> ").length <= n; i++) {
				Thread.sleep(50);
			}
			// endsWith requires this reply to be the last thing the process printed.
			assertTrue(step[1] + ":\n" + p.getOutput(), p.getOutput().endsWith(expected));
		}
		assertFalse(new File(f).exists());
		assertTrue(ann.closeInput(20000));
		// With Ann gone, Bob can take the lock on g that she held, showing that a departed
		// client's locks are released.
		bob.send("lock " + g);
		assertTrue(bob.getOutput(), bob.waitForOutput("lock -> true", 20000));
		assertTrue(controller.closeInput(20000));
		// Closing the controller's input makes it notify its remaining clients that it is shutting
		// down.
		assertTrue(bob.getOutput(), bob.waitForOutput("CONTROLLER SHUTTING DOWN", 20000));
	}
}
