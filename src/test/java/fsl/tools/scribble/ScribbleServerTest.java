/*
 * Starts a Dispatcher, a ScribbleServer and several ScribblePeerRun clients as separate JVMs
 * sharing one home directory. It drives them by writing commands to their standard input and
 * asserts on what they print. The dispatcher listens on 15530, the server on 15531 and each client
 * on its own receiver port. Every process started is ended after the test, whether it passed or
 * not.
 */
package fsl.tools.scribble;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;

/**
 * Two scribble clients meet at a ScribbleServer through the Dispatcher: the
 * cursor starts over Colorado, glyphs one adds and the other removes reach
 * both, and so does a cursor position that is set.
 */
public class ScribbleServerTest {
	/**
	 * Later processes are inserted at the front, so end stops the clients first (newest first),
	 * then the server, and the dispatcher last.
	 */
	private final ArrayList<JavaProcess> processes = new ArrayList<JavaProcess>();

	@After
	public void end() {
		for (JavaProcess p : processes) {
			p.end();
		}
	}

	/**
	 * Starts a peer on its own receiver port with stderr logging off. The second assertion is
	 * needed because "NOT CONNECTED" also contains "CONNECTED".
	 */
	private JavaProcess client(File home, String name, int port) throws Exception {
		JavaProcess client = new JavaProcess(home, "fsl.tools.scribble.ScribblePeerRun",
			new String[] {"fxc.transceiver.receiverport=" + port, "fxc.log.stderr=none"}, name, "raw://127.0.0.1:15530");
		// Registered before waiting, so @After still ends the process when the connection
		// assertion fails.
		processes.add(0, client);
		assertTrue(client.getOutput(), client.waitForOutput("CONNECTED", 30000));
		assertTrue(client.getOutput(), !client.getOutput().contains("NOT CONNECTED"));
		return client;
	}

	@Test(timeout = 120000)
	public void glyphsAndCursorReachTheOtherClient() throws Exception {
		File home = JavaProcess.makeHome();
		processes.add(new JavaProcess(home, "fsl.net.Dispatcher", new String[] {"fxc.transceiver.receiverport=15530"}));
		JavaProcess.waitForPort(15530, 20000);
		JavaProcess server = new JavaProcess(home, "fsl.tools.scribble.ScribbleServer",
			new String[] {"fxc.transceiver.receiverport=15531", "java.awt.headless=true"}, "raw://127.0.0.1:15530");
		processes.add(0, server);
		assertTrue(server.getOutput(), server.waitForOutput("Scribble server ready", 30000));
		JavaProcess ann = client(home, "ann", 15532);
		JavaProcess bob = client(home, "bob", 15533);
		// A newly joined client sees an empty drawing with the cursor at its starting position.
		assertTrue(bob.getOutput(), bob.getOutput().contains("CURSOR 38.98,-105.71\nGLYPHS 0\n"));

		ann.send("line 40 -105 41 -104");
		ann.send("line 39 -106 39.5 -103");
		// The wait is for the second line's addition; the first line's must already have been
		// printed by then, so additions arrive in the order they were sent.
		assertTrue(bob.getOutput(), bob.waitForOutput("ADDED Line color=255,0,0 39.00,-106.00 39.50,-103.00", 20000));
		assertTrue(bob.getOutput().contains("ADDED Line color=255,0,0 40.00,-105.00 41.00,-104.00"));
		// Index 0 in bob's list is the first line ann added, so its removal must reach ann.
		bob.send("remove 0");
		assertTrue(ann.getOutput(), ann.waitForOutput("REMOVED Line color=255,0,0 40.00,-105.00 41.00,-104.00", 20000));
		bob.send("cursor 40.5 -104.5");
		assertTrue(ann.getOutput(), ann.waitForOutput("SET cursor position 40.50,-104.50", 20000));
		ann.send("list");
		assertTrue(ann.getOutput(), ann.waitForOutput("GLYPHS 1\nGLYPH Line color=255,0,0 39.00,-106.00 39.50,-103.00\n",
			20000));

		// A client joining late must receive the current state: the cursor bob set and the one
		// glyph left.
		JavaProcess cat = client(home, "cat", 15534);
		assertTrue(cat.getOutput(), cat.waitForOutput("CURSOR 40.50,-104.50\nGLYPHS 1\n", 20000));
		// Closing the server's input must end it within 60 seconds, and connected clients then
		// print SHUTDOWN.
		assertTrue(server.closeInput(60000));
		assertTrue(ann.getOutput(), ann.waitForOutput("SHUTDOWN", 20000));
	}
}
