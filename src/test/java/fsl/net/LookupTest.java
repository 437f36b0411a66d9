/*
 * Both tests start a Dispatcher, a RawRepeater, a TestServer and a TestClient as separate JVMs in
 * a fresh home, each one after the port or output of the one before shows it is up. The first test
 * checks that the client gets back the server's address and type. The second test restricts the
 * Dispatcher, through its standard input, to one client name and checks that the client's request
 * is refused.
 */
package fsl.net;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import org.junit.After;
import org.junit.Test;

/**
 * TestClient finds TestServer through RawRepeater and the Dispatcher on
 * loopback, with the ports the two test programs name.
 */
public class LookupTest {
	private JavaProcess dispatcher, repeater, server, client;

	@After
	public void end() {
		for (JavaProcess p : new JavaProcess[] {client, server, repeater, dispatcher}) {
			if (p != null) {
				p.end();
			}
		}
	}

	@Test(timeout = 60000)
	public void clientFindsServerThroughRepeaterAndDispatcher() throws Exception {
		File home = JavaProcess.makeHome();
		dispatcher = new JavaProcess(home, "fsl.net.Dispatcher", new String[0]);
		// The Dispatcher and the RawRepeater get no port settings, so these waits are on the
		// default ports.
		JavaProcess.waitForPort(1129, 20000);
		repeater = new JavaProcess(home, "fsl.net.RawRepeater", new String[0]);
		JavaProcess.waitForPort(1128, 20000);
		// Port 1131 is the address that the client is expected to report below.
		server = new JavaProcess(home, "fsl.net.TestServer",
			new String[] {"fxc.transceiver.receiverport=1131"});
		assertTrue(server.getOutput(), server.waitForOutput("Registered with", 20000));
		client = new JavaProcess(home, "fsl.net.TestClient", new String[0]);
		assertTrue(client.getOutput(), client.waitForOutput(
			"Address of received dispatchable is raw://127.0.0.1:1131/ (type = testServer", 20000));
	}

	@Test(timeout = 60000)
	public void dispatcherRefusesClientsNotAllowedOnItsInput() throws Exception {
		File home = JavaProcess.makeHome();
		dispatcher = new JavaProcess(home, "fsl.net.Dispatcher", new String[0]);
		JavaProcess.waitForPort(1129, 20000);
		// This is sent before any client starts, so the restriction is already in place when
		// TestClient makes its request.
		dispatcher.send("allowClients Pat");
		repeater = new JavaProcess(home, "fsl.net.RawRepeater", new String[0]);
		JavaProcess.waitForPort(1128, 20000);
		server = new JavaProcess(home, "fsl.net.TestServer",
			new String[] {"fxc.transceiver.receiverport=1131"});
		assertTrue(server.waitForOutput("Registered with", 20000));
		client = new JavaProcess(home, "fsl.net.TestClient", new String[0]);
		assertTrue(client.getOutput(), client.waitForOutput("Dispatchable request problem", 20000));
		// The assertion needs closeInput to report success within 20000 ms.
		assertTrue(dispatcher.closeInput(20000));
	}
}
