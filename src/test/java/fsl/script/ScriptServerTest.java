/*
 * One test writes the allowed-commands file into a fresh home, starts a Dispatcher, a ScriptServer
 * and a ScriptClientRun as separate JVMs on ports 15110 to 15112, and feeds commands to the
 * client's standard input. Each expected line follows ScriptClientRun's format: an id that counts
 * up from 0 with each sent line, then the denied flag, the exit code and the output.
 */
package fsl.script;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.io.FileWriter;
import org.junit.After;
import org.junit.Test;

/**
 * A ScriptClient gets a ScriptServer through the Dispatcher, has it run the
 * commands its settings file allows, is refused the others, and is told
 * when the server's standard input closes.
 */
public class ScriptServerTest {
	private JavaProcess dispatcher, server, client;

	@After
	public void end() {
		for (JavaProcess p : new JavaProcess[] {client, server, dispatcher}) {
			if (p != null) {
				p.end();
			}
		}
	}

	@Test(timeout = 90000)
	public void clientRunsAllowedCommandsOnly() throws Exception {
		File home = JavaProcess.makeHome();
		FileWriter out = new FileWriter(new File(home, "fsl/data/config/" + ScriptServer.COMMANDS_FILE));
		// The file holds a comment line and two commands; touch is left out so that it is refused
		// below.
		out.write("# allowed\necho\nls\n");
		out.close();
		dispatcher = new JavaProcess(home, "fsl.net.Dispatcher",
			new String[] {"fxc.transceiver.receiverport=15110"});
		JavaProcess.waitForPort(15110, 20000);
		server = new JavaProcess(home, "fsl.script.ScriptServer",
			new String[] {"fxc.transceiver.receiverport=15111"}, "raw://127.0.0.1:15110");
		assertTrue(server.getOutput(), server.waitForOutput("Script server ready", 20000));
		client = new JavaProcess(home, "fsl.script.ScriptClientRun",
			new String[] {"fxc.transceiver.receiverport=15112"}, "raw://127.0.0.1:15110");
		assertTrue(client.getOutput(), client.waitForOutput("CONNECTED", 30000));
		// The double space comes back as one, because echo joins its separate arguments with a
		// single space.
		client.send("echo one  two");
		assertTrue(client.getOutput(), client.waitForOutput("RESULT 0 denied=false exit=0 output=one two\n", 20000));
		client.send("ls /no/such/folder");
		// An allowed command that fails still runs: ls reports the missing folder with exit code 2
		// and its error text as the output.
		assertTrue(client.getOutput(), client.waitForOutput("RESULT 1 denied=false exit=2 output=ls: cannot access", 20000));
		client.send("touch " + new File(home, "made").getAbsolutePath());
		// A refused command gives denied=true, exit 0 and no output, and the next line checks that
		// the file was never made.
		assertTrue(client.getOutput(), client.waitForOutput("RESULT 2 denied=true exit=0 output=null", 20000));
		assertTrue(!new File(home, "made").exists());
		// closeInput must succeed within 20 s before the client's SHUTDOWN line is awaited.
		assertTrue(server.closeInput(20000));
		assertTrue(client.getOutput(), client.waitForOutput("SHUTDOWN", 20000));
	}
}
