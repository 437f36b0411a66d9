/*
 * Brings up a Dispatcher, a FileAccessController and two DepictableServer programs, each in its
 * own JVM with stubs/bin first on PATH. One server is private, with its own home; the other is
 * collaborative and shares the dispatcher's home. DepictableTest then runs against them, and the
 * test checks that its clients connect and disconnect. Each step waits for a port or a log line
 * before the next program starts, since later programs are given the dispatcher's address.
 */
package fsl.depict;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Test;

/**
 * The depiction server as its README commands start it: a Dispatcher, the
 * file access controller and DepictableServer, which drives the dataGen
 * stand-in of stubs/bin; DepictableTest connects a client to it.
 */
public class DepictableServerTest {
	private static final int DISPATCHER = 15930;
	/**
	 * Filled by start in start order and ended in reverse by end, so each program outlives those
	 * started after it.
	 */
	private final List<JavaProcess> processes = new ArrayList<JavaProcess>();

	@After
	public void end() {
		for (int i = processes.size() - 1; i >= 0; i--) {
			processes.get(i).end();
		}
	}

	/**
	 * Every program gets its own receiver port, the shared dispatcher port and exactly one more
	 * property; callers pass fxc.file.id= where nothing else is wanted.
	 */
	JavaProcess start(File home, String mainClass, int port, String property, String... args) throws IOException {
		Map<String, String> environment = new HashMap<String, String>();
		// stubs/bin is resolved against the working directory and placed before the inherited
		// PATH, so a program named there wins over any other of the same name.
		environment.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		environment.put("CLASSPATH", System.getProperty("java.class.path"));
		JavaProcess p = new JavaProcess(home, mainClass, new String[] {"fxc.transceiver.receiverport=" + port,
				"fxc.dispatcher.port=" + DISPATCHER, property}, environment, args);
		processes.add(p);
		return p;
	}

	static void waitFor(JavaProcess p, String text) throws InterruptedException {
		assertTrue("no \"" + text + "\" in:\n" + p.getOutput(), p.waitForOutput(text, 60000));
	}

	/**
	 * Builds a home from the repository's fsl/data. Every directory is recreated, but files under
	 * logs and state are not copied, so each run starts without old logs or saved state. Paths
	 * from walk stay relative, so startsWith compares leading names: fsl/data/state/x.state is
	 * skipped.
	 */
	static File home() throws IOException {
		File home = JavaProcess.makeHome();
		Path data = new File("fsl/data").toPath();
		try (Stream<Path> paths = Files.walk(data)) {
			for (Path path : (Iterable<Path>)paths::iterator) {
				Path to = new File(home, path.toString()).toPath();
				if (Files.isDirectory(path)) {
					Files.createDirectories(to);
				} else if (!path.startsWith("fsl/data/logs") && !path.startsWith("fsl/data/state")) {
					Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		return home;
	}

	@Test(timeout = 150000)
	public void privateAndCollaborativeServersDriveDataGenAndAClientConnects() throws Exception {
		File home = home();
		start(home, "fsl.net.Dispatcher", DISPATCHER, "fxc.file.id=");
		JavaProcess.waitForPort(DISPATCHER, 20000);
		start(home, "fsl.net.FileAccessController", 15931, "fxc.file.id=", "raw://127.0.0.1:" + DISPATCHER);
		JavaProcess.waitForPort(15931, 20000);

		// The private server gets a home of its own, while the collaborative one shares the
		// dispatcher's.
		File privateHome = home();
		JavaProcess privateServer = start(privateHome, "fsl.depict.DepictableServer", 15934, "fxc.session.collaborative=false",
				"raw://127.0.0.1:" + DISPATCHER);
		waitFor(privateServer, "Starting broadcast server of type privateDepict");
		waitFor(privateServer, "Depictable server ready for clients");

		JavaProcess server = start(home, "fsl.depict.DepictableServer", 15932, "fxc.session.collaborative=true",
				"raw://127.0.0.1:" + DISPATCHER);
		waitFor(server, "Starting broadcast server of type collaborativeDepict");
		waitFor(server, "Depictable server ready for clients");
		assertTrue("dataGen answered its start", new File(home, "fsl/data/state/dataGenOutput.files").isDirectory());

		JavaProcess test = start(home, "fsl.depict.DepictableTest", 15933, "fxc.file.id=", "2", "0",
				"localhost:" + DISPATCHER);
		waitFor(test, "CLIENT 0 CONNECTED SUCCESSFULLY");
		waitFor(test, "CLIENT 1 CONNECTED SUCCESSFULLY");
		// An empty line on standard input is expected to make DepictableTest disconnect.
		test.send("");
		waitFor(test, "Disconnecting from server");
	}
}
