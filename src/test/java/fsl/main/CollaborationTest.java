/*
 * Runs two clients against a session's servers, each in its own JVM. startServers launches the
 * shared servers once per class on ports counted from the dispatcher's, waiting for each port and
 * for the script server's ready line. Each test then starts its own collaborative depictable
 * server through session, and one or two clients through client, whose homes and window places are
 * written before launch. Tests reach a client only through ask, which sends a command line and
 * returns the output printed before its DONE echo. askUntil repeats a question until a change made
 * in one client shows in the other.
 */
package fsl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.util.StateHolder;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Two clients collaborate through the servers of a session: the Dispatcher,
 * file access controller, chat, baseline, point, drawing and script servers
 * (started once), and a collaborative depictable server (one a test).  Each
 * client starts from FXC.main under CollaborationRun, which works its menus,
 * display and windows as its user does.  Runs under a display (Xvfb in CI);
 * skipped when headless.
 */
public class CollaborationTest {
	/**
	 * Dispatcher 16450, the depictable server 16452, the six servers of startServers 16453 to
	 * 16458 (DISPATCHER + 3 + i), and the clients 16460 and 16461.
	 */
	private static final int DISPATCHER = 16450, DEPICT = 16452, ANN = 16460, BOB = 16461;
	/**
	 * Static so the servers outlive single tests; endServers ends them in reverse order of start,
	 * so the dispatcher goes last.
	 */
	private static final List<JavaProcess> servers = new ArrayList<JavaProcess>();
	private static File serverHome;
	/**
	 * This test's clients, ended in reverse order by end.
	 */
	private final List<JavaProcess> processes = new ArrayList<JavaProcess>();
	private JavaProcess depict;

	@BeforeClass
	public static void startServers() throws Exception {
		// When headless, nothing starts, every test is skipped by the assumption in session, and
		// endServers finds an empty list.
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		serverHome = FXCTest.home();
		// the default baselines and points, made by CreateDefaultMarkerStateFiles from the marker files shipped
		File state = new File(serverHome, "fsl/data/state");
		// Only baseline_X.xsect and movablePointX.txt with one character for X are copied;
		// Files.copy without options fails if the home already holds a file of that name.
		for (File marker : new File("fsl/data/state").listFiles((dir, name) -> name.matches("baseline_.\\.xsect|movablePoint.\\.txt"))) {
			Files.copy(marker.toPath(), new File(state, marker.getName()).toPath());
		}
		// It is run and waited on before any server starts; if it fails, its output becomes the
		// assertion message.
		JavaProcess create = new JavaProcess(serverHome, "fsl.support.CreateDefaultMarkerStateFiles", new String[0]);
		assertTrue(create.getOutput(), create.closeInput(30000));
		server("fsl.net.Dispatcher", DISPATCHER);
		// The dispatcher must be listening first, as every later server is given its raw address.
		JavaProcess.waitForPort(DISPATCHER, 20000);
		String[] classes = {"fsl.net.FileAccessController", "fsl.chat.ChatServer", "fsl.tools.baseline.BaselineServer",
			"fsl.tools.point.PointServer", "fsl.tools.scribble.ScribbleServer", "fsl.script.ScriptServer"};
		for (int i = 0; i < classes.length; i++) {
			// i 0 puts the file access controller on 16453, i 5 the script server on 16458.
			server(classes[i], DISPATCHER + 3 + i, "raw://127.0.0.1:" + DISPATCHER);
		}
		for (int i = 0; i < classes.length; i++) {
			JavaProcess.waitForPort(DISPATCHER + 3 + i, 20000);
		}
		// The script server is started last, so it is the last entry; its ready line is awaited as
		// well as its port.
		assertTrue(servers.get(servers.size() - 1).waitForOutput("Script server ready for clients", 30000));
	}

	/**
	 * Each server gets its own receiver port and the dispatcher's port as properties, and is
	 * recorded for endServers.
	 */
	private static JavaProcess server(String mainClass, int port, String... args) throws IOException {
		JavaProcess p = new JavaProcess(serverHome, mainClass, new String[] {"fxc.transceiver.receiverport=" + port,
			"fxc.dispatcher.port=" + DISPATCHER}, args);
		servers.add(p);
		return p;
	}

	@AfterClass
	public static void endServers() {
		for (int i = servers.size() - 1; i >= 0; i--) {
			servers.get(i).end();
		}
	}

	@After
	public void end() throws Exception {
		for (int i = processes.size() - 1; i >= 0; i--) {
			processes.get(i).end();
		}
		if (depict != null) { // its input closed, it leaves the dispatcher for the next test's
			// closeInput gives it up to 15 s; end follows whatever that returns.
			depict.closeInput(15000);
			depict.end();
		}
	}

	/** A collaborative depictable server for this test's session. */
	private void session(String... properties) throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// The three fixed properties come first, then the caller's, so
		// session("fxc.autostart.drawing=true") passes four.
		String[] all = new String[properties.length + 3];
		all[0] = "fxc.transceiver.receiverport=" + DEPICT;
		all[1] = "fxc.dispatcher.port=" + DISPATCHER;
		all[2] = "fxc.session.collaborative=true";
		System.arraycopy(properties, 0, all, 3, properties.length);
		Map<String, String> environment = new HashMap<String, String>();
		// stubs/bin goes ahead of the inherited PATH, so programs the server runs by name are
		// looked up there first; CLASSPATH carries this JVM's class path.
		environment.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		environment.put("CLASSPATH", System.getProperty("java.class.path"));
		depict = new JavaProcess(serverHome, "fsl.depict.DepictableServer", all, environment, "raw://127.0.0.1:" + DISPATCHER);
		assertTrue(depict.getOutput(), depict.waitForOutput("Depictable server ready for clients", 60000));
	}

	/** A client of the user, its window at x, y and its server "Local" the session's dispatcher. */
	private JavaProcess client(String user, int port, int x, int y) throws Exception {
		File home = FXCTest.home();
		FXCTest.write(home, "USERNAME " + user + "\n");
		// Hosts.txt names one server, "Local", at the dispatcher; "menu File/Server/Local" later
		// picks it.
		FileWriter hosts = new FileWriter(new File(home, "fsl/data/config/Hosts.txt"));
		hosts.write("\"Local\" raw://127.0.0.1:" + DISPATCHER + "\n");
		hosts.close();
		// The main window's place is saved in the state file before launch, so Ann at (0,0) and
		// Bob at (480,380) do not overlap.
		StateHolder state = new StateHolder(new File(home, "fsl/data/state/fxc.state"));
		state.add(MainWindow.class, ".location", new Point(x, y));
		state.save();
		JavaProcess p = new JavaProcess(home, "fsl.main.CollaborationRun", new String[] {"fxc.transceiver.receiverport=" + port,
			"fxc.lookandfeel=metal"});
		processes.add(p);
		return p;
	}

	/** Sends a line and returns what the client answered to it. */
	private static String ask(JavaProcess p, String line) throws Exception {
		// Only output after from is searched, so an earlier answer to the same line is not taken
		// for this one.
		int from = p.getOutput().length();
		p.send(line);
		long end = System.currentTimeMillis() + 60000;
		// Polls every 100 ms; after 60 s it fails, showing what the client printed since the line
		// was sent.
		while (p.getOutput().indexOf("DONE " + line + "\n", from) < 0) {
			assertTrue("no answer to \"" + line + "\" in:\n" + p.getOutput().substring(from), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		// E.g. "TOOLS true false false active 0\n" for "tools"; stack traces the client printed
		// for the command land here too.
		return p.getOutput().substring(from, p.getOutput().indexOf("DONE " + line + "\n", from));
	}

	/** Asks until the answer holds the text. */
	private static String askUntil(JavaProcess p, String line, String text) throws Exception {
		String answer = ask(p, line);
		// Up to 41 asks 500 ms apart, plus each ask's own time, before failing with the last
		// answer.
		for (int i = 0; i < 40 && answer.indexOf(text) < 0; i++) {
			Thread.sleep(500);
			answer = ask(p, line);
		}
		assertTrue("no \"" + text + "\" in " + answer, answer.indexOf(text) >= 0);
		return answer;
	}

	/** Both clients up and collaborating on the local server. */
	private JavaProcess[] collaborators() throws Exception {
		JavaProcess ann = client("Ann", ANN, 0, 0), bob = client("Bob", BOB, 480, 380);
		for (JavaProcess p : new JavaProcess[] {ann, bob}) {
			assertTrue(p.getOutput(), p.waitForOutput("READY", 90000));
			// For each client in turn, Collaborate is chosen before the server.
			ask(p, "menu File/Collaborate");
			ask(p, "menu File/Server/Local");
		}
		return new JavaProcess[] {ann, bob};
	}

	/** The display pixel of a marker in the answer to "markers". */
	private static Point marker(String answer, String name) {
		Matcher m = Pattern.compile(" " + name + " (-?\\d+),(-?\\d+)").matcher(answer);
		assertTrue(answer, m.find());
		return new Point(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
	}

	@Test(timeout = 240000)
	public void choosingTheServerWithCollaborateConnectsTheClientsToTheSessionAndItsServers() throws Exception {
		session();
		JavaProcess[] c = collaborators();
		for (JavaProcess p : c) {
			assertTrue(p.getOutput(), p.waitForOutput("Maps have been set to visibleMaps(1)", 30000));
			assertTrue(p.waitForOutput("Requesting scriptServer from raw://127.0.0.1:" + DISPATCHER, 30000));
			assertTrue(p.waitForOutput("Requesting chatServer from raw://127.0.0.1:" + DISPATCHER, 30000));
		}
		// Only the first client's output is checked for an unreachable server.
		assertEquals(-1, c[0].getOutput().indexOf("could not be reached"));
	}

	@Test(timeout = 240000)
	public void whatOneClientSaysInTheChatWindowTheOtherReads() throws Exception {
		session();
		JavaProcess[] c = collaborators();
		ask(c[0], "menu Collaborate/Text Chat...");
		ask(c[0], "chat Hello from Ann");
		ask(c[1], "menu Collaborate/Text Chat...");
		// The second client opens its own chat window; its transcript is polled for the line with
		// its '|' separator.
		askUntil(c[1], "transcript", "|Hello from Ann");
		ask(c[1], "chat Hi Ann");
		askUntil(c[0], "transcript", "|Hi Ann");
	}

	@Test(timeout = 240000)
	public void aBaselineMovedInOneClientMovesInTheOther() throws Exception {
		session();
		JavaProcess[] c = collaborators();
		ask(c[0], "menu Tools/Baseline");
		askUntil(c[0], "tools", "TOOLS true false false active 0");
		// The baseline tool must run and be active in both clients, though only the first chose
		// it.
		askUntil(c[1], "tools", "TOOLS true false false active 0"); // started by the session
		// Marker A's pixel in the second client is the reference. In the first, A is picked up by
		// a click at its pixel, moved, and put down 40 right and 30 down, e.g. from (300,200) to
		// (340,230).
		Point before = marker(askUntil(c[1], "markers baseline", " A "), "A");
		Point a = marker(ask(c[0], "markers baseline"), "A");
		ask(c[0], "click " + a.x + " " + a.y);
		ask(c[0], "move " + (a.x + 20) + " " + (a.y + 15));
		ask(c[0], "move " + (a.x + 40) + " " + (a.y + 30));
		ask(c[0], "click " + (a.x + 40) + " " + (a.y + 30));
		Point after = before;
		// Up to 40 asks a quarter second apart for a change, which must equal the move's offset in
		// the second client too.
		for (int i = 0; i < 40 && after.equals(before); i++) {
			Thread.sleep(250);
			after = marker(ask(c[1], "markers baseline"), "A");
		}
		assertEquals(new Point(before.x + 40, before.y + 30), after);
	}

	@Test(timeout = 240000)
	public void aPointMovedInOneClientMovesInTheOther() throws Exception {
		session();
		JavaProcess[] c = collaborators();
		ask(c[0], "menu Tools/Point");
		askUntil(c[1], "tools", "active 2");
		// Point B is moved 30 left and 20 down the same way, so the second client must show it at
		// before plus (-30,20).
		Point before = marker(askUntil(c[1], "markers point", " B "), "B");
		Point b = marker(ask(c[0], "markers point"), "B");
		ask(c[0], "click " + b.x + " " + b.y);
		ask(c[0], "move " + (b.x - 30) + " " + (b.y + 20));
		ask(c[0], "click " + (b.x - 30) + " " + (b.y + 20));
		Point after = before;
		for (int i = 0; i < 40 && after.equals(before); i++) {
			Thread.sleep(250);
			after = marker(ask(c[1], "markers point"), "B");
		}
		assertEquals(new Point(before.x - 30, before.y + 20), after);
	}

	@Test(timeout = 240000)
	public void aLineDrawnInOneClientIsDrawnInTheOtherAndTheDrawingSaves() throws Exception {
		session();
		JavaProcess[] c = collaborators();
		ask(c[0], "menu Tools/Drawing");
		askUntil(c[1], "tools", "active 1");
		// The count before drawing is taken from "GLYPHS n ...", so glyphs already there don't
		// matter.
		int before = Integer.parseInt(ask(c[1], "glyphs").replaceAll("(?s).*GLYPHS (\\d+).*", "$1"));
		ask(c[0], "button Line"); // the drawing tool's sub-tool-bar
		// A line from (100,150), through a move to (250,250), ended by a second click; the second
		// client must then list one more glyph.
		ask(c[0], "click 100 150");
		ask(c[0], "move 150 175");
		ask(c[0], "click 250 250");
		askUntil(c[1], "glyphs", "GLYPHS " + (before + 1) + " ");
		// a text, typed after a click on the display gives it the keys
		ask(c[0], "button Text");
		// The text goes through the X server as real input: a click, "Snow" typed with Enter, a
		// click elsewhere, then Select; the second client must then hold two new glyphs, one an
		// Annotation.
		ask(c[0], "xclick 150 300");
		ask(c[0], "keys Snow");
		ask(c[0], "xclick 60 450");
		ask(c[0], "button Select");
		assertTrue(askUntil(c[1], "glyphs", "GLYPHS " + (before + 2) + " ").contains(" Annotation"));
		// Each temp file is deleted at once, so its appearing shows the save; up to 10 s is
		// allowed.
		File kmz = File.createTempFile("drawing", ".kmz");
		kmz.delete();
		ask(c[0], "menu Tools/Save Drawing As KMZ...");
		ask(c[0], "file " + kmz.getAbsolutePath());
		for (int i = 0; i < 40 && !kmz.exists(); i++) {
			Thread.sleep(250);
		}
		assertTrue(kmz.delete());
		File saved = File.createTempFile("drawing", ".fxd");
		saved.delete();
		ask(c[0], "menu Tools/Save Drawing...");
		ask(c[0], "file " + saved.getAbsolutePath());
		for (int i = 0; i < 40 && !saved.exists(); i++) {
			Thread.sleep(250);
		}
		// The .fxd is gzip; ISO-8859-1 maps each byte to one char, so the line glyph's class name
		// can be found in the binary data.
		try (InputStream in = new GZIPInputStream(Files.newInputStream(saved.toPath()))) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("fsl.tools.glyph.Line"));
		}
		saved.delete();
	}

	@Test(timeout = 240000)
	public void anOverlayOfDGMLinesBecomesPartOfTheDrawing() throws Exception {
		session();
		JavaProcess ann = client("Ann", ANN, 0, 0);
		assertTrue(ann.getOutput(), ann.waitForOutput("READY", 90000));
		ask(ann, "menu File/Collaborate");
		ask(ann, "menu File/Server/Local");
		ask(ann, "menu Tools/Drawing");
		askUntil(ann, "tools", "active 1");
		int before = Integer.parseInt(ask(ann, "glyphs").replaceAll("(?s).*GLYPHS (\\d+).*", "$1"));
		ask(ann, "menu Products/Test Lines"); // two DGM lines
		// Key 104 is the overlay whose legend is right-clicked below, after the properties dialog
		// is confirmed as it stands.
		assertTrue(ann.waitForOutput("Done receiving product depictables for key 104: result was success", 30000));
		ask(ann, "menu Tools/Overlay Conversion Properties...");
		ask(ann, "ok");
		ask(ann, "legend 104");
		ask(ann, "popup Edit This Frame As Drawing");
		// The two DGM lines must become two new glyphs, at least one a Contour.
		String glyphs = askUntil(ann, "glyphs", "GLYPHS " + (before + 2) + " ");
		assertNotEquals(-1, glyphs.indexOf("Contour"));
	}

	@Test(timeout = 240000)
	public void aSessionThatStartsTheDrawingToolStartsItAtTheClient() throws Exception {
		session("fxc.autostart.drawing=true");
		JavaProcess ann = client("Ann", ANN, 0, 0);
		assertTrue(ann.getOutput(), ann.waitForOutput("READY", 90000));
		// Before joining, the client runs no tools (active -1); once collaborating, only slot 1
		// must run and be active.
		assertTrue(ask(ann, "tools").contains("TOOLS false false false active -1"));
		ask(ann, "menu File/Collaborate");
		ask(ann, "menu File/Server/Local");
		askUntil(ann, "tools", "TOOLS false true false active 1");
	}
}
