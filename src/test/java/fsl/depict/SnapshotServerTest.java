package fsl.depict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

/**
 * SnapshotServerImpl on Java 17, started by the stand-in D-2D display as FXA
 * starts it: a SnapshotGenerator finds it through the RMI registry (server's
 * fxc.registry.port and client's fxc.snapshot.port set to one port) and gets
 * the PNG file the display reports; closing the input ends server and registry.
 * Started alone, with no display to answer, an export gives no file.
 */
public class SnapshotServerTest {
	private static final int REGISTRY_PORT = 15410;
	private Process display;

	@After
	public void end() {
		if (display != null) {
			display.descendants().forEach(ProcessHandle::destroyForcibly);
			display.destroyForcibly();
		}
	}

	/**
	 * Starts the server, through the stand-in display or alone (then no one
	 * answers its export requests), and waits until it is ready; returns its
	 * output as it comes.
	 */
	private StringBuffer startServer(File home, boolean throughDisplay) throws Exception {
		String cp = System.getProperty("java.class.path");
		String java = System.getProperty("java.home") + "/bin/java";
		List<String> command = new ArrayList<String>();
		if (throughDisplay)
			command.addAll(Arrays.asList(java, "-cp", cp, "fxa.D2DDisplay", new File(home, "snapshots").getPath()));
		command.addAll(Arrays.asList(java, "-cp", cp,
			"-Djava.security.policy=" + new File("fsl/data/config/snapshot.policy").getAbsolutePath(),
			"-Djava.rmi.server.hostname=127.0.0.1", "-Dfxc.home=" + home.getAbsolutePath(),
			"-Dfxc.registry.port=" + REGISTRY_PORT, "-Dfxc.rmi.port=" + (REGISTRY_PORT + 1),
			"-Dfxc.log.stderr=debug,problem,bug", "fsl.depict.SnapshotServerImpl"));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.environment().put("CLASSPATH", cp);   // the registry it forks loads the stub
		builder.directory(home);
		builder.redirectErrorStream(true);
		display = builder.start();
		final StringBuffer output = new StringBuffer();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(display.getInputStream()));
					for (String line; (line = in.readLine()) != null; ) {
						output.append(line).append('\n');
					}
				} catch (Exception ex) {
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
		while (output.indexOf("Snapshot server ready for clients.") < 0) {
			assertTrue(output.toString(), display.isAlive());
			Thread.sleep(100);
		}

		return output;
	}

	@Test(timeout = 90000)
	public void generatorGetsTheSnapshotTheDisplayExported() throws Exception {
		File home = JavaProcess.makeHome();
		StringBuffer output = startServer(home, true);
		System.setProperty("fxc.snapshot.port", Integer.toString(REGISTRY_PORT));
		File snapshot = new SnapshotGenerator().export(1L, 0, "PNG", 0, false);
		assertNotNull(output.toString(), snapshot);
		assertEquals(new File(home, "snapshots/snapshot1.png").getAbsoluteFile(), snapshot);
		BufferedImage image = ImageIO.read(snapshot);
		assertEquals(512, image.getWidth());
		assertTrue(output.toString().contains("exported " + snapshot.getPath()));

		display.getOutputStream().close();
		assertTrue("server did not end", display.waitFor(20, TimeUnit.SECONDS));
		assertEquals(output.toString(), 0, display.exitValue());
		assertTrue(output.toString().contains("Shutting down."));
		Thread.sleep(1000);
		try {
			new Socket("127.0.0.1", REGISTRY_PORT).close();
			throw new AssertionError("the registry still listens");
		} catch (java.io.IOException expected) {
		}
	}

	@Test(timeout = 30000)
	public void generatorWithoutServerExportsNothing() throws Exception {
		System.setProperty("fxc.snapshot.port", Integer.toString(REGISTRY_PORT + 2));
		assertNull(new SnapshotGenerator().export(1L, 0, "PNG", 0, false));
	}

	@Test(timeout = 90000)
	public void anExportTheDisplayLeavesUnansweredGivesNoSnapshot() throws Exception {
		StringBuffer output = startServer(JavaProcess.makeHome(), false);
		System.setProperty("fxc.snapshot.port", Integer.toString(REGISTRY_PORT));
		assertNull(output.toString(), new SnapshotGenerator().export(1L, 0, "PNG", 0, false));
	}
}
