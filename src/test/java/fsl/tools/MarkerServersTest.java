package fsl.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.tools.baseline.Baseline;
import fsl.tools.glyph.Coordinate;
import fsl.tools.point.MovablePoint;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;

/**
 * The default marker lists made by CreateDefaultMarkerStateFiles, and the
 * baseline and point servers with two clients each through the Dispatcher:
 * a marker moved in one client reaches the other, the distance/bearing
 * toggle of baselines too, and the server's list outlives a restart.
 */
public class MarkerServersTest {
	/**
	 * Ten markers, A to J. Index 2 is C, the one the tests check and move.
	 */
	private static final String[] NAMES = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J"};

	private final ArrayList<JavaProcess> processes = new ArrayList<JavaProcess>();

	@After
	public void end() {
		for (JavaProcess p : processes) {
			p.end();
		}
	}

	private JavaProcess start(JavaProcess p) {
		// Added at the front, so @After ends the last started first: clients, then server, then
		// Dispatcher.
		processes.add(0, p);
		return p;
	}

	/**
	 * A home holding BOU's localization, baseline_X.xsect files (first node at
	 * 37 + 0.8i N 107 W, second 0.5 degree north at 103 W) and movablePointX.txt
	 * files (37 + 0.8i N, 100.5 + i W), and the default lists made from them by
	 * the program.
	 */
	private static File homeWithDefaults() throws Exception {
		File home = JavaProcess.makeHome();
		Files.copy(new File("fsl/data/config/Localizations.txt").toPath(),
			new File(home, "fsl/data/config/Localizations.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		File state = new File(home, "fsl/data/state");
		for (int i = 0; i < NAMES.length; i++) {
			// For C (i = 2): baseline nodes at 38.6 N 107 W and 39.1 N 103 W, point at 38.6 N
			// 102.5 W.
			float lat = 37 + 0.8f * i;
			Files.write(new File(state, "baseline_" + NAMES[i] + ".xsect").toPath(),
				("XSECT\n6\n#include \"crossSectionVC.txt\"\n" + (lat + 0.5f) + " -103.0\n" + lat + " -107.0 0.00\n"
					+ (lat + 0.5f) + " -103.0 360.0\n").getBytes());
			Files.write(new File(state, "movablePoint" + NAMES[i] + ".txt").toPath(),
				(lat + " " + (-100.5f - i) + "\n").getBytes());
		}
		JavaProcess create = new JavaProcess(home, "fsl.support.CreateDefaultMarkerStateFiles", new String[0]);
		// The program must end and exit with 0. Its output is the failure message.
		assertTrue(create.getOutput(), create.closeInput(30000));
		assertEquals(create.getOutput(), 0, create.exitValue());
		return home;
	}

	@Test(timeout = 60000)
	public void defaultListsHoldTheMarkersOfTheFiles() throws Exception {
		File home = homeWithDefaults();
		ArrayList<?> baselines = PersistentGlyphList.create(new File(home, "fsl/data/state/baselineDefault.state")).get();
		ArrayList<?> points = PersistentGlyphList.create(new File(home, "fsl/data/state/pointDefault.state")).get();
		assertEquals(10, baselines.size());
		assertEquals(10, points.size());
		Baseline c = (Baseline) baselines.get(2);
		assertEquals("C", c.getName());
		Coordinate first = c.getPoints().get(0);
		Coordinate second = c.getPoints().get(1);
		// 37 + 0.8 * 2 = 38.6, and the second node lies 0.5 north at 39.1.
		assertEquals(38.6, first.getLat(), 0.001);
		assertEquals(-107.0, first.getLon(), 0.001);
		assertEquals(39.1, second.getLat(), 0.001);
		assertEquals(-103.0, second.getLon(), 0.001);
		MovablePoint point = (MovablePoint) points.get(2);
		assertEquals("C", point.getName());
		point.saveToFile(home.getPath(), false);
		// -100.5 - 2 = -102.5, written latitude first.
		assertEquals("38.6 -102.5\n", new String(Files.readAllBytes(point.getFile(home.getPath()).toPath())));
	}

	private JavaProcess server(File home, String main, int port, int dispatcher) throws Exception {
		// Each process needs its own receiver port and runs headless.
		JavaProcess server = start(new JavaProcess(home, main,
			new String[] {"fxc.transceiver.receiverport=" + port, "java.awt.headless=true"},
			"raw://127.0.0.1:" + dispatcher));
		assertTrue(server.getOutput(), server.waitForOutput("server ready for clients", 30000));
		return server;
	}

	private JavaProcess client(File home, String type, String name, int port, int dispatcher) throws Exception {
		JavaProcess client = start(new JavaProcess(home, "fsl.tools.MarkerClientRun",
			new String[] {"fxc.transceiver.receiverport=" + port, "java.awt.headless=true", "fxc.log.stderr=none"},
			type, name, "raw://127.0.0.1:" + dispatcher));
		// "NOT CONNECTED" also contains "CONNECTED", hence the second check.
		assertTrue(client.getOutput(), client.waitForOutput("CONNECTED", 30000));
		assertTrue(client.getOutput(), !client.getOutput().contains("NOT CONNECTED"));
		return client;
	}

	/**
	 * Runs a Dispatcher and the server on ports from base, with two clients;
	 * moves C in the first, and checks the second gets it (as "moved"), then
	 * restarts the server and checks a new client gets it too.
	 */
	private void markersAreShared(String type, String server, int base, String moved, String toggle)
		throws Exception {
		File home = homeWithDefaults();
		// Ports run from base: Dispatcher base, server +1, ann +2, bob +3, cat +4. The two tests
		// start 10 apart so their ports do not meet.
		start(new JavaProcess(home, "fsl.net.Dispatcher", new String[] {"fxc.transceiver.receiverport=" + base}));
		JavaProcess.waitForPort(base, 20000);
		JavaProcess marker = server(home, server, base + 1, base);
		JavaProcess ann = client(home, type, "ann", base + 2, base);
		JavaProcess bob = client(home, type, "bob", base + 3, base);
		// bob must hold C's default place before the move.
		assertTrue(bob.getOutput(), bob.waitForOutput("MARKER C 38.60,", 20000));

		// Drags C's first node 40 pixels right and 30 up in ann's view.
		ann.send("move C 40 -30");
		assertTrue(ann.getOutput(), ann.waitForOutput("MOVED C", 20000));
		assertTrue(bob.getOutput(), bob.waitForOutput("REPLACED C " + moved, 20000));
		if (toggle != null) {
			ann.send("toggle false");
			// The toggle reaches bob as a SET action. "list" then shows the baseline's flag
			// changed.
			assertTrue(bob.getOutput(), bob.waitForOutput("SET show distance bearing false", 20000));
			bob.send("list");
			assertTrue(bob.getOutput(), bob.waitForOutput(toggle, 20000));
		}

		// Closing its input stops the server. Its list must be in <type>Server.state before the
		// restart.
		assertTrue(marker.closeInput(60000));
		assertTrue(ann.getOutput(), ann.waitForOutput("SHUTDOWN", 20000));
		assertTrue(new File(home, "fsl/data/state/" + type + "Server.state").exists());
		// The restarted server uses the same port, and a new client must get the moved marker from
		// the kept list.
		server(home, server, base + 1, base);
		JavaProcess cat = client(home, type, "cat", base + 4, base);
		assertTrue(cat.getOutput(), cat.waitForOutput("MARKER C " + moved, 20000));
	}

	@Test(timeout = 180000)
	public void baselinesAreSharedAndKept() throws Exception {
		// The untouched second node comes back as -102.99 rather than -103.00, and the expected
		// text keeps that.
		markersAreShared("baseline", "fsl.tools.baseline.BaselineServer", 15510, "39.23,-105.94 39.10,",
			"MARKER C 39.23,-105.94 39.10,-102.99 showDistanceBearing=false");
	}

	@Test(timeout = 180000)
	public void pointsAreSharedAndKept() throws Exception {
		// Point C starts at 38.60,-102.50 and is expected at 39.20,-101.40 after the drag.
		markersAreShared("point", "fsl.tools.point.PointServer", 15520, "39.20,-101.40", null);
	}
}
