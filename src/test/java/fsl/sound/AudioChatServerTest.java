/*
 * Each test starts AudioChatServer in its own JVM on its own port and connects two sockets, a and
 * b. It then exchanges buffers of BUFFER_SIZE identical bytes and reads a full mixed buffer back
 * each time. Each expected mix depends on the last values every peer sent, so the order of the
 * exchange calls is part of the test.
 */
package fsl.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.DataInputStream;
import java.net.Socket;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;

/**
 * Two TCP peers send sample buffers to AudioChatServer and get the mix back.
 */
public class AudioChatServerTest {
	private JavaProcess server;
	private Socket a, b;

	@After
	public void end() throws Exception {
		for (Socket s : new Socket[] {a, b}) {
			if (s != null) {
				s.close();
			}
		}
		if (server != null) {
			server.end();
		}
	}

	/** Connects two peers, the first of which the server has taken before the second. */
	private void connect(int port, String... args) throws Exception {
		server = new JavaProcess(JavaProcess.makeHome(), "fsl.sound.AudioChatServer",
			new String[] {"fxc.socket.port=" + port, "fxc.log.stderr=bug,problem,debug,verbose"}, args);
		JavaProcess.waitForPort(port, 20000);
		a = new Socket("127.0.0.1", port);
		assertTrue(server.getOutput(), server.waitForOutput("Adding a client.", 20000));
		b = new Socket("127.0.0.1", port);
		// Polls up to 200 times, 100 ms apart (about 20 s), until the log shows a second "Adding a
		// client." line, so both peers are registered before any samples are sent; the loop does
		// not fail if that line never comes.
		for (int i = 0; i < 200 && !server.getOutput().matches("(?s).*Adding a client\\..*Adding a client\\..*"); i++) {
			Thread.sleep(100);
		}
	}

	private static byte[] exchange(Socket peer, int value) throws Exception {
		byte[] samples = new byte[AudioChatServer.BUFFER_SIZE];
		Arrays.fill(samples, (byte) value);
		peer.getOutputStream().write(samples);
		byte[] mix = new byte[AudioChatServer.BUFFER_SIZE];
		// readFully blocks until the whole buffer has arrived, since a single read may return
		// fewer bytes.
		new DataInputStream(peer.getInputStream()).readFully(mix);
		return mix;
	}

	private static byte[] filled(int value) {
		byte[] samples = new byte[AudioChatServer.BUFFER_SIZE];
		Arrays.fill(samples, (byte) value);
		return samples;
	}

	@Test(timeout = 60000)
	public void simpleMixingAveragesAllPeers() throws Exception {
		connect(15130, "-simplemixing");
		// The mix b gets here is not checked; this call only sets b's last buffer to -20.
		exchange(b, -20);
		// a gets (-40 + -20) / 2 = -30, the average of its own -40 and b's -20.
		assertArrayEquals(filled(-30), exchange(a, -40));
		// b gets -30 again, not a mix that includes its new 10.
		assertArrayEquals(filled(-30), exchange(b, 10));
	}

	@Test(timeout = 60000)
	public void complexMixingLeavesOutThePeersOwnSound() throws Exception {
		connect(15131);
		// b, the only peer that has sent so far, gets 0.
		assertArrayEquals(filled(0), exchange(b, 20));
		// a gets 20, which is b's sound without a's own 40; b then gets 40, which is a's sound
		// without b's own 10.
		assertArrayEquals(filled(20), exchange(a, 40));
		assertArrayEquals(filled(40), exchange(b, 10));
	}
}
