/*
 * Drives a real client process end to end: each test builds a client home, starts the client and
 * any servers as separate JVMs through JavaProcess, waits for log lines they print, clicks menu
 * items at fixed screen coordinates with the shared Robot, and judges the result by counting
 * pixels of a colour in a capture of the display. The fixed coordinates only hold because home
 * saves the main window's location as the screen's top-left corner. Every started process is
 * recorded in processes, so end stops them all after each test, whether it passed or not.
 */
package fsl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.util.StateHolder;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * Maps and products reach the client's display: the client started from
 * FXC.main with this repository's settings, worked through its menus with
 * java.awt.Robot, its display read back from the screen.  Runs under a
 * display (Xvfb in CI); skipped when headless.
 */
public class FXCProductsTest {
	/**
	 * Receiver port of the dispatcher; home names it as the server "Local", so clients and the
	 * collaboration test's servers meet on it.
	 */
	private static final int DISPATCHER = 15922;
	/**
	 * Processes in start order; end stops them from the last back, so clients go before the
	 * servers started ahead of them.
	 */
	private final List<JavaProcess> processes = new ArrayList<JavaProcess>();
	private Robot robot;

	@Before
	public void display() throws Exception {
		// A failed assumption makes JUnit skip the test rather than fail it where no display
		// exists, since the Robot needs one.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		robot = new Robot();
		robot.setAutoDelay(20);
	}

	@After
	public void end() {
		for (int i = processes.size() - 1; i >= 0; i--) {
			processes.get(i).end();
		}
	}

	/** A client home whose window opens at the screen's corner and whose server "Local" is the test's dispatcher. */
	File home(String user) throws IOException {
		// Starts from FXCTest's home and overwrites its general config, so the user name given
		// here replaces the one that home wrote.
		File home = FXCTest.home();
		FXCTest.write(home, "USERNAME " + user + "\n");
		FileWriter hosts = new FileWriter(new File(home, "fsl/data/config/Hosts.txt"));
		// The client's server list: the quoted name is what File > Server offers, and the address
		// is the dispatcher's raw port on this host.
		hosts.write("\"Local\" raw://127.0.0.1:" + DISPATCHER + "\n");
		hosts.close();
		StateHolder state = new StateHolder(new File(home, "fsl/data/state/fxc.state"));
		// Location (0, 0) puts the menu bar at the screen's top-left, which the absolute
		// coordinates of menu and count rely on.
		state.add(MainWindow.class, ".location", new Point(0, 0));
		state.save();
		return home;
	}

	JavaProcess start(File home, String mainClass, String[] properties, Map<String, String> environment, String... args)
			throws IOException {
		JavaProcess p = new JavaProcess(home, mainClass, properties, environment, args);
		processes.add(p);
		return p;
	}

	JavaProcess client(File home, int port, String... properties) throws Exception {
		// Port and look and feel come first, the caller's extra properties after them; clients
		// running at once need their own receiver ports, as the collaboration test's 15920 and
		// 15921 show.
		String[] all = new String[properties.length + 2];
		all[0] = "fxc.transceiver.receiverport=" + port;
		all[1] = "fxc.lookandfeel=metal";
		System.arraycopy(properties, 0, all, 2, properties.length);
		JavaProcess fxc = start(home, "fsl.main.FXC", all, new HashMap<String, String>());
		// Map key 1 arriving is taken as the client being up; the pause gives the window time to
		// finish painting before the Robot acts on it.
		waitFor(fxc, "Done receiving map depictables for key 1: result was success");
		robot.delay(2000);
		return fxc;
	}

	static void waitFor(JavaProcess p, String text) throws InterruptedException {
		// Waits up to 60 seconds; on failure the message carries all the output gathered so far.
		assertTrue("no \"" + text + "\" in:\n" + p.getOutput(), p.waitForOutput(text, 60000));
	}

	void click(int x, int y) {
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(800);
	}

	/** Clicks a menu of the menu bar, then its item (counted from 0). */
	void menu(int menuX, int item) {
		// The menu bar is clicked at y 9; items are clicked 20 pixels right of the title, from y
		// 31 down in 19-pixel steps, so Products item 3 is clicked at (210, 88).
		click(menuX, 9);
		click(menuX + 20, 31 + 19 * item);
	}

	/** No script or chat server runs here: the client says so in two dialogs, each answered with OK. */
	void noScriptOrChatServer(JavaProcess fxc) throws InterruptedException {
		// The script client's dialog is expected before the broadcast client's; each is awaited in
		// the log, then dismissed with Enter.
		for (String problem : new String[] {"ScriptClient.connect(): A problem", "BroadcastClient.connect(): A problem"}) {
			waitFor(fxc, problem);
			robot.delay(1000);
			robot.keyPress(KeyEvent.VK_ENTER);
			robot.keyRelease(KeyEvent.VK_ENTER);
		}
	}

	/**
	 * X positions of the File, Maps and Products menus in the menu bar, for menu and click.
	 */
	static final int FILE = 18, MAPS = 127, PRODUCTS = 190;

	/** How many pixels of the display (below the tool bar) have the color. */
	int count(Color color) {
		robot.delay(1500);
		// The capture spans 780 by 580 pixels from y 55, leaving out the menu and tool bars; the
		// delay gives the display time to repaint after the last action.
		return FXCDisplayTest.count(robot.createScreenCapture(new Rectangle(0, 55, 780, 580)), color);
	}

	@Test(timeout = 120000)
	public void aMapShowsAndHidesWithItsToggle() throws Exception {
		JavaProcess fxc = client(home("Ann"), 15920);
		// Right after start no map draws white, so any white later comes from the toggled map.
		assertEquals(0, count(Color.white));

		menu(MAPS, 1); // Maps > Outline
		waitFor(fxc, "Done receiving map depictables for key 2: result was success");
		assertTrue(count(Color.white) > 2000);

		// The same item again turns the map off.
		menu(MAPS, 1);
		assertEquals(0, count(Color.white));
	}

	@Test(timeout = 150000)
	public void imageFilesLoadAsAnUnderlayOverTheFramesAUserImageLoadsAndClearEmptiesTheDisplay() throws Exception {
		File home = home("Ann");
		JavaProcess fxc = client(home, 15920);

		menu(PRODUCTS, 0); // Products > Test Loop, four image files
		waitFor(fxc, "Creating 4 depictables for key 101");
		waitFor(fxc, "Done receiving product depictables for key 101: result was success");
		// The test loop's images draw red; more than 2000 red pixels shows they reached the
		// display.
		assertTrue(count(Color.red) > 2000);

		menu(PRODUCTS, 3); // Products > User-Supplied Image...
		robot.delay(1500);
		// The path of the image shipped in the home's test image directory is typed into the
		// dialog the item opens.
		FXCDisplayTest.type(robot, new File(home, "fsl/data/depictables/images/test/user.png").getAbsolutePath());
		waitFor(fxc, "Done receiving product depictables for key 1000000000: result was success");
		int yellow = 0;
		// Retries up to ten times until more than 10000 pixels are found, adding pure yellow to
		// two colours one step off it; each pass makes three counts of 1.5 seconds each.
		for (int i = 0; i < 10 && yellow < 10000; i++) {
			yellow = count(Color.yellow) + count(new Color(255, 255, 1)) + count(new Color(254, 255, 0));
		}
		assertTrue("the user's image is shown", yellow > 10000);

		menu(MAPS, 1); // Maps > Outline
		waitFor(fxc, "Done receiving map depictables for key 2: result was success");
		menu(PRODUCTS, 9); // Products > Clear
		waitFor(fxc, "Finished unloading 1000000000");
		// Clear removes both products, so the test loop's red is gone too, while the map loaded
		// before it is still drawn.
		assertEquals(0, count(Color.red));
		assertTrue("the maps stay", count(Color.white) > 2000);
	}

	@Test(timeout = 150000)
	public void aD2DDisplayCaptureLoads() throws Exception {
		File home = home("Ann");
		String cp = System.getProperty("java.class.path");
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("CLASSPATH", cp); // the registry SnapshotServerImpl forks loads the stub
		// After the snapshot directory, D2DDisplay gets the arguments of a java command running
		// SnapshotServerImpl, whose registry port 15925 is the one the client gets as
		// fxc.snapshot.port below.
		JavaProcess d2d = start(home, "fxa.D2DDisplay", new String[0], environment, new File(home, "snapshots").getPath(),
				System.getProperty("java.home") + "/bin/java", "-cp", cp,
				"-Djava.security.policy=" + new File("fsl/data/config/snapshot.policy").getAbsolutePath(),
				"-Djava.rmi.server.hostname=127.0.0.1", "-Dfxc.home=" + home.getAbsolutePath(), "-Dfxc.registry.port=15925",
				"-Dfxc.rmi.port=15926", "-Dfxc.log.stderr=debug,problem,bug", "fsl.depict.SnapshotServerImpl");
		waitFor(d2d, "Snapshot server ready for clients.");

		JavaProcess fxc = client(home, 15920, "fxc.snapshot.port=15925");
		// Yellow is counted before loading too, so nothing already on the display can pass for the
		// snapshot.
		assertEquals(0, count(Color.yellow));
		menu(PRODUCTS, 5); // Products > D-2D Display Capture
		waitFor(fxc, "Done receiving product depictables for key 1000000000: result was success");
		assertTrue("the display's snapshot is shown", count(Color.yellow) > 1500);
	}

	@Test(timeout = 120000)
	public void theClipboardsImageLoads() throws Exception {
		JavaProcess fxc = client(home("Ann"), 15920);
		// A 200 by 150 all-green image is 30000 pixels; the assertion below asks for more than a
		// third of them.
		final BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.green);
		g.fillRect(0, 0, 200, 150);
		g.dispose();
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.imageFlavor}; }
			public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }
			public Object getTransferData(DataFlavor flavor) { return image; }
		}, null);

		assertEquals(0, count(Color.green));
		menu(PRODUCTS, 4); // Products > Clipboard Image
		waitFor(fxc, "Done receiving product depictables for key 1000000000: result was success");
		assertTrue("the clipboard's image is shown", count(Color.green) > 10000);
	}

	@Test(timeout = 240000)
	public void aProductAskedOfTheDepictionServerArrivesAndACollaboratorSeesIt() throws Exception {
		File serverHome = FXCTest.home();
		Map<String, String> environment = new HashMap<String, String>();
		// stubs/bin goes ahead of the inherited PATH, so programs the servers run by name are
		// looked up there first.
		environment.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		environment.put("CLASSPATH", System.getProperty("java.class.path"));
		start(serverHome, "fsl.net.Dispatcher", new String[] {"fxc.transceiver.receiverport=" + DISPATCHER}, environment);
		// Each server is started only once the previous one's port accepts, waiting up to 20
		// seconds, since the next ones are given the dispatcher's address.
		JavaProcess.waitForPort(DISPATCHER, 20000);
		start(serverHome, "fsl.net.FileAccessController", new String[] {"fxc.transceiver.receiverport=15923"}, environment,
				"raw://127.0.0.1:" + DISPATCHER);
		JavaProcess.waitForPort(15923, 20000);
		JavaProcess server = start(serverHome, "fsl.depict.DepictableServer", new String[] {"fxc.transceiver.receiverport=15924",
				"fxc.dispatcher.port=" + DISPATCHER, "fxc.session.collaborative=true"}, environment, "raw://127.0.0.1:" + DISPATCHER);
		waitFor(server, "Depictable server ready for clients");

		JavaProcess ann = client(home("Ann"), 15920);
		menu(FILE, 1); // File > Collaborate
		click(FILE, 9);
		click(FILE + 20, 31); // File > Server > Local
		click(187, 31);
		waitFor(ann, "Maps have been set to visibleMaps(1)");
		// After joining, the client reports the missing script and chat servers in dialogs, which
		// are dismissed before the next menu click.
		noScriptOrChatServer(ann);
		menu(PRODUCTS, 2); // Products > Server Loop, made by the server's dataGen
		waitFor(ann, "Load of product 102 is complete");
		// The server logging dataGen's output file shows the product was made by the server.
		waitFor(server, "dataGenOutput.files/k102f0");
		assertTrue(count(Color.red) > 10000);

		JavaProcess bob = client(home("Bob"), 15921);
		// Bob's window opens at the same corner; before joining it shows no red, so red after
		// joining came through the collaboration.
		assertEquals(0, count(Color.red));
		menu(FILE, 1);
		click(FILE, 9);
		click(FILE + 20, 31);
		click(187, 31);
		noScriptOrChatServer(bob);
		waitFor(bob, "Product depictable for key 102 (map key 102) at index 0 (legend is \"k102f0");
		waitFor(bob, "Load of product 102 is complete");
		assertTrue("the collaborator sees the product", count(Color.red) > 10000);
		menu(PRODUCTS, 9); // Products > Clear; what dataGen gave as the product's map is no picture of it
		assertEquals("cleared", 0, count(Color.red));
	}
}
