/*
 * Runs a Dispatcher, a Jetty server hosting the repeater servlet, a RawRepeater pointed at that
 * servlet, a ScriptServer and a ScriptClientRun, each in its own JVM with one shared home. It then
 * checks that an echo command sent by the client comes back through all of them. Each process
 * starts only after the ports or output of the ones it depends on have appeared, so the start
 * order matters. The processes are kept in fields so the @After method can end whichever ones were
 * started.
 */
package fsl.net;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.io.FileWriter;
import org.junit.After;
import org.junit.Test;

/**
 * The repeater servlet, hosted by Jetty from fsl/data/config/jetty.xml as
 * the README starts it, carries a client's lookup and its messages over the
 * path http servlet, RawRepeater, Dispatcher to a server and back.
 */
public class HTTPRepeaterServletTest {
	private JavaProcess dispatcher, jetty, repeater, server, client;

	@After
	public void end() {
		// Ends the processes in the reverse of their start order, client first, and skips any
		// field left null because an earlier step failed.
		for (JavaProcess p : new JavaProcess[] {client, server, repeater, jetty, dispatcher}) {
			if (p != null) {
				p.end();
			}
		}
	}

	@Test(timeout = 90000)
	public void clientReachesServerThroughServletAndRepeater() throws Exception {
		File home = JavaProcess.makeHome();
		FileWriter out = new FileWriter(new File(home, "fsl/data/config/ScriptServerCommands.txt"));
		// Only echo is listed, so the echo command sent later is one the server accepts.
		out.write("echo\n");
		out.close();
		// Port 15121 is the one Jetty is given below, so the client and the RawRepeater both reach
		// the servlet at this URL.
		String servlet = "http://127.0.0.1:15121/fxc/FXCRepeater";
		dispatcher = new JavaProcess(home, "fsl.net.Dispatcher",
			new String[] {"fxc.transceiver.receiverport=15120"});
		jetty = new JavaProcess(home, "org.eclipse.jetty.xml.XmlConfiguration",
			new String[] {"jetty.http.port=15121"}, new File("fsl/data/config/jetty.xml").getAbsolutePath());
		JavaProcess.waitForPort(15120, 20000);
		JavaProcess.waitForPort(15121, 20000);
		repeater = new JavaProcess(home, "fsl.net.RawRepeater",
			new String[] {"fxc.transceiver.receiverport=15122"}, servlet);
		JavaProcess.waitForPort(15122, 20000);
		server = new JavaProcess(home, "fsl.script.ScriptServer",
			new String[] {"fxc.transceiver.receiverport=15123"}, "raw://127.0.0.1:15120");
		assertTrue(server.getOutput(), server.waitForOutput("Script server ready", 20000));
		// The path lists the servlet first, then the RawRepeater, then the Dispatcher, and
		// ScriptClientRun registers for messages at the first entry.
		client = new JavaProcess(home, "fsl.script.ScriptClientRun",
			new String[] {"fxc.transceiver.receiverport=15124"},
			servlet, "raw://127.0.0.1:15122", "raw://127.0.0.1:15120");
		assertTrue(client.getOutput() + jetty.getOutput(), client.waitForOutput("CONNECTED\n", 40000));
		client.send("echo over http");
		// The server returns the words after echo, so the client prints output=over http.
		assertTrue(client.getOutput(), client.waitForOutput("output=over http", 20000));
		// Jetty's log must show a receive for the client's own receiver port 15124, so the reply
		// went back over HTTP.
		assertTrue(jetty.getOutput().indexOf("Begin receive for URL raw://127.0.0.1:15124/") >= 0);
	}
}
