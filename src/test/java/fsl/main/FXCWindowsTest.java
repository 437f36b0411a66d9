/*
 * Drives a real FXC client through FXCWindowsRun, sending it one text step at a time (menu,
 * button, answer, row, cell, check, click, field, text, count, layers) and reading what it prints
 * back. In this way the tests open bundle windows and browsers and check what the display shows.
 * Each test starts the processes it needs with start, which records them so that end stops them in
 * reverse order. servers brings up the dispatcher and the servers behind it, client starts the
 * client and waits for READY, and connect picks the Local server. display prepares the home before
 * each test and skips the test when there is no display.
 */
package fsl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.util.StateHolder;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The client's bundle windows, browsers, text, PUFF and model windows, opened
 * from its Bundles and Windows menus and worked as a user would (the client
 * started from FXC.main by FXCWindowsRun, which clicks menu items and the
 * windows' buttons, answers the dialogs, clicks the display and reads the
 * screen); the servers and stand-ins each job needs run in their own
 * processes.  Runs under a display (Xvfb in CI); skipped when headless.
 */
public class FXCWindowsTest {
	/**
	 * The dispatcher port, written into Hosts.txt for the Local server and passed to every started
	 * process.
	 */
	private static final int DISPATCHER = 16710;
	/**
	 * Every process started for the current test, in start order.
	 */
	private final List<JavaProcess> processes = new ArrayList<JavaProcess>();
	private JavaProcess fxc;
	private File home;

	@Before
	public void display() throws Exception {
		// Makes the test skipped, not failed, when no display is available.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		home = FXCTest.home();
		FXCTest.write(home, "USERNAME Ann\n");
		FileWriter out = new FileWriter(new File(home, "fsl/data/config/Hosts.txt"));
		// The only host, named Local, which connect picks from the File menu.
		out.write("\"Local\" raw://127.0.0.1:" + DISPATCHER + "\n");
		out.close();
		out = new FileWriter(new File(home, "fsl/data/config/WMSServers.txt"));
		// Port 16719 is the one on which the WMS test starts wms.MapServer.
		out.write("LocalWMS http://127.0.0.1:16719/wms\n");
		out.close();
		StateHolder state = new StateHolder(new File(home, "fsl/data/state/fxc.state"));
		// Stores the main window's location as 0,0 in the home's fxc.state before any client
		// starts.
		state.add(MainWindow.class, ".location", new Point(0, 0));
		state.save();
	}

	@After
	public void end() {
		// Processes are ended from the last started back to the first, so the client goes before
		// the servers it uses, and the dispatcher goes last.
		for (int i = processes.size() - 1; i >= 0; i--) {
			processes.get(i).end();
		}
	}

	private JavaProcess start(String mainClass, int port, String... args) throws IOException {
		Map<String, String> environment = new HashMap<String, String>();
		// stubs/bin comes ahead of the system PATH, so programs there are found before any others
		// with the same name.
		environment.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// The test's own class path is passed on to any JVM the process forks.
		environment.put("CLASSPATH", System.getProperty("java.class.path"));
		// Each process gets its own receiver port, the dispatcher's port, and the metal look and
		// feel.
		JavaProcess p = new JavaProcess(home, mainClass, new String[] {"fxc.transceiver.receiverport=" + port,
			"fxc.dispatcher.port=" + DISPATCHER, "fxc.lookandfeel=metal"}, environment, args);
		processes.add(p);
		return p;
	}

	private static void waitFor(JavaProcess p, String text) throws InterruptedException {
		assertTrue("no \"" + text + "\" in:\n" + p.getOutput(), p.waitForOutput(text, 60000));
	}

	/**
	 * The dispatcher and, through it, the script server (running the site
	 * programs' stand-ins), the chat server and the depiction server (with
	 * the file access controller), all of which a client connects to.
	 **/
	private void servers() throws Exception {
		start("fsl.net.Dispatcher", DISPATCHER);
		// The other servers are given the dispatcher's address, so it must be listening before
		// they start.
		JavaProcess.waitForPort(DISPATCHER, 20000);
		JavaProcess scripts = start("fsl.script.ScriptServer", 16711, "raw://127.0.0.1:" + DISPATCHER);
		start("fsl.chat.ChatServer", 16714, "raw://127.0.0.1:" + DISPATCHER);
		start("fsl.net.FileAccessController", 16712, "raw://127.0.0.1:" + DISPATCHER);
		// The depiction server starts only once the file access controller listens on 16712.
		JavaProcess.waitForPort(16712, 20000);
		waitFor(start("fsl.depict.DepictableServer", 16713, "raw://127.0.0.1:" + DISPATCHER), "Depictable server ready for clients");
		// The script server is started first but waited for last, so its startup overlaps that of
		// the others.
		waitFor(scripts, "Script server ready");
	}

	private void client() throws Exception {
		fxc = start("fsl.main.FXCWindowsRun", 16700);
		waitFor(fxc, "READY");
	}

	/** Takes a step of FXCWindowsRun and returns what it printed. */
	private String step(String line) throws Exception {
		// Only output after this point is searched, so a DONE from an earlier run of the same step
		// does not count.
		int from = fxc.getOutput().length();
		fxc.send(line);
		// Polls 600 times, 100 ms apart, which gives each step up to 60 seconds.
		for (int i = 0; i < 600 && fxc.getOutput().indexOf("DONE " + line, from) < 0; i++) {
			Thread.sleep(100);
		}
		String output = fxc.getOutput().substring(from);
		assertTrue("not done: " + line + "\n" + output, output.contains("DONE " + line));
		// A step that printed FAILED fails the test even though DONE also came.
		assertTrue(output, !output.contains("FAILED " + line));
		return output;
	}

	/** Waits for the layers (underlays, overlays, maps) to become those given. */
	private void layers(String expected) throws Exception {
		String layers = null;
		// Up to 40 tries, 500 ms apart (about 20 seconds). The last output is reported if the
		// layers never match.
		for (int i = 0; i < 40 && !(layers = step("layers")).contains(expected); i++) {
			Thread.sleep(500);
		}
		assertTrue(layers, layers.contains(expected));
	}

	private int count(String rgb) throws Exception {
		// The step prints COUNT n, the number of pixels of that color that FXCWindowsRun counts on
		// the screen.
		Matcher m = Pattern.compile("COUNT (\\d+)").matcher(step("count " + rgb));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	/** File > Server > Local: the client's next steps wait for the connection (made by the event thread). */
	private void connect() throws Exception {
		step("menu File/Local");
	}

	@Test(timeout = 180000)
	public void aProcedureOfTwoBundlesIsSavedAndLoadedBackAfterAClear() throws Exception {
		client();
		// Product 101 is shown first. The first Add puts it into the procedure Briefing, and the
		// second Add takes in map 2 from Maps/Outline.
		step("menu Products/Test Loop");
		waitFor(fxc, "Done receiving product depictables for key 101");
		step("menu Bundles/New Procedure...");
		step("answer Briefing");
		step("button Briefing|Add");
		step("menu Maps/Outline");
		waitFor(fxc, "Done receiving map depictables for key 2");
		step("button Briefing|Add");
		step("button Briefing|Close");
		step("menu Products/Clear");
		step("menu Maps/Outline");
		String layers = step("layers");
		// After Clear, Outline leaves only map 1 and no red, so the loop's red pixels can come
		// back only from loading the procedure.
		assertTrue(layers, layers.contains("LAYERS u= o= m=1,\n"));
		assertEquals(0, count("255 0 0"));

		step("menu Bundles/Open Procedure...");
		step("answer " + new File(home, "fsl/data/procedures/Briefing.proc").getAbsolutePath());
		// Loading row 0 brings back the loop as underlay 101. Next then loads the second bundle,
		// which adds map 2.
		step("row Briefing|0");
		step("button Briefing|Load");
		layers("LAYERS u=101, o= m=1,\n");
		assertTrue("the loop is shown", count("255 0 0") > 5000);
		step("button Briefing|Next");
		layers("LAYERS u=101, o= m=1,2,\n");
	}

	@Test(timeout = 180000)
	public void aSlideShowOfAnImageSlideAndATextSlideIsSteppedThrough() throws Exception {
		client();
		step("menu Products/Test Loop");
		waitFor(fxc, "Done receiving product depictables for key 101");
		step("menu Bundles/New Slide Show...");
		// The first slide has the image only and keeps the loop being shown. The second slide has
		// text only, from the Title.html template.
		step("answer Weather");
		step("check Weather|Text overlay|false");
		step("check Weather|Background image|true");
		step("button Weather|New Slide");
		step("answer Red loop");
		step("check Weather|Text overlay|true");
		step("check Weather|Background image|false");
		step("button Weather|New Slide");
		step("answer " + new File(home, "fsl/data/templates/Title.html").getAbsolutePath());
		step("sleep 3000");
		// A text slide without the background image hides the loop, leaving no red and more than
		// 300000 white pixels.
		assertEquals("the text slide replaces the loop", 0, count("255 0 0"));
		assertTrue(count("255 255 255") > 300000);

		step("button Weather|Previous");
		step("sleep 3000");
		assertTrue("the image slide shows the loop's frame", count("255 0 0") > 5000);
		step("button Weather|Next");
		step("sleep 3000");
		assertEquals(0, count("255 0 0"));
		assertTrue(count("255 255 255") > 300000);

		// text over the image: the template's background, named, is see-through
		File template = new File(home, "fsl/data/templates/Yellow.html");
		// A template with a named background color. This slide keeps the background image, so red
		// must show through its text.
		Files.write(template.toPath(), "<html><body bgcolor=\"yellow\"><h1>@@Title=Outlook@@</h1></body></html>".getBytes());
		step("button Weather|Previous");
		step("sleep 3000");
		step("check Weather|Background image|true");
		step("button Weather|New Slide");
		step("answer " + template.getAbsolutePath());
		step("sleep 3000");
		assertTrue("the loop shows through", count("255 0 0") > 5000);
	}

	@Test(timeout = 240000)
	public void theVolumeBrowserLoadsAProductFromTheDepictionServer() throws Exception {
		servers();
		client();
		connect();
		step("menu Windows/Volume Browser...");
		// With model RUC and field Temp, the loaded product is expected to be 1003.
		step("popup Volume|Model|RUC");
		step("popup Volume|Basic|Temp");
		step("cell Volume|0|2|true"); // as an image
		step("row Volume|0");
		step("button Volume|Load");
		waitFor(fxc, "Load of product 1003 is complete");
		layers("LAYERS u=1003,");
	}

	@Test(timeout = 180000)
	public void theWMSBrowserLoadsALayerOfTheWMSServer() throws Exception {
		// A WMS server on the port named in WMSServers.txt, serving user.png as the layer user.
		JavaProcess wms = new JavaProcess(home, "wms.MapServer", new String[0], "16719",
			new File(home, "fsl/data/depictables/images/test/user.png").getPath());
		processes.add(wms);
		waitFor(wms, "serving [user]");
		client();
		step("menu Windows/WMS Browser...");
		// Row 1 is picked after the expanded server node has had two seconds to fill.
		step("expand WMS|0");
		step("sleep 2000");
		step("row WMS|1");
		step("button WMS|Load");
		waitFor(fxc, "Done receiving product depictables for key 105: result was success");
		layers("LAYERS u=105,");
		// More than 100000 yellow pixels show that the layer's image is drawn.
		assertTrue("the layer's image is shown", count("255 255 0") > 100000);
	}

	@Test(timeout = 180000)
	public void theTextWindowFetchesATextProduct() throws Exception {
		servers();
		client();
		connect();
		step("menu Windows/Text Window...");
		// The text pane is read after 3 seconds, and the product's header lines must appear in it.
		step("field Text Window|productNameField|DENZFPBOU");
		step("sleep 3000");
		assertTrue(step("text Text Window|textPane").contains("TEXT[FPUS55 KBOU 110900\nZFPBOU\n"));
	}

	@Test(timeout = 180000)
	public void thePUFFWindowRunsPUFFForAVolcano() throws Exception {
		servers();
		client();
		connect();
		step("menu Windows/PUFF Window...");
		// Row 2 of the list runs PUFF for REDOUBT, and the output file it names must exist under
		// the home.
		step("row Puff-UAF|2");
		step("button Puff-UAF|Run PUFF");
		step("sleep 3000");
		String text = step("text Puff-UAF|jtp");
		assertTrue(text, text.contains("PUFF run for REDOUBT starting "));
		Matcher m = Pattern.compile("Output written to (\\S+)").matcher(text);
		assertTrue(text, m.find());
		assertTrue(new File(home, m.group(1)).isFile());
	}

	@Test(timeout = 180000)
	public void theDispersionModelRunsForALocationPickedOnTheDisplay() throws Exception {
		servers();
		client();
		connect();
		step("menu Windows/Dispersion Model...");
		step("move Dispersion Model|0 700");
		step("button Dispersion Model|Pick on Map");
		step("click 600 300");
		step("button Dispersion Model|Add");
		step("button Dispersion Model|Run");
		assertTrue(step("label Dispersion Model|Model run").contains("LABEL Model run completed successfully"));
		// Exactly one run file must be written under fsl/data/models.
		File[] runs = new File(home, "fsl/data/models").listFiles();
		assertEquals(1, runs.length);
		String run = new String(Files.readAllBytes(runs[0].toPath()));
		assertTrue(run, run.contains("localization BOU\n"));
		// The release point must be at a latitude of 40 to 49.x and a longitude of -90 to -109.x,
		// with a height of 0.0.
		assertTrue(run, Pattern.compile("release 4\\d\\.\\d+ -(9|10)\\d\\.\\d+ 0\\.0\n").matcher(run).find());
	}
}
