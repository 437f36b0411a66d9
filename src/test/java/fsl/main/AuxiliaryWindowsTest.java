package fsl.main;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * Windows of a client made from this repository's settings
 * (AuxiliaryWindowsRun in its own JVM): the PUFF window's volcano list comes
 * from puffVolcanos.txt with DEFAULTVOLCANO chosen and its place shown, and
 * the plume fields go to metric units and back; the text window fetches a
 * product through the script server, which runs the textdbRemote stand-in.
 * Runs under a display (Xvfb in CI); skipped when headless.
 */
public class AuxiliaryWindowsTest {
	private JavaProcess run, dispatcher, scripts;

	@After
	public void end() {
		// The client ends first, then the script server, then the dispatcher. A process is null
		// when its test stopped or was skipped before starting it.
		for (JavaProcess p : new JavaProcess[] {run, scripts, dispatcher}) {
			if (p != null) {
				p.end();
			}
		}
	}

	private void waitFor(String text) throws InterruptedException {
		// Waits up to 60 seconds, and on failure shows all the output so far.
		assertTrue("no \"" + text + "\" in:\n" + run.getOutput(), run.waitForOutput(text, 60000));
	}

	@Test(timeout = 120000)
	public void volcanoListAndUnits() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File home = FXCTest.home();
		// The settings give a user name and the volcano chosen at start.
		FXCTest.write(home, "USERNAME Ann\nDEFAULTVOLCANO Redoubt\n");
		run = new JavaProcess(home, "fsl.main.AuxiliaryWindowsRun",
			new String[] {"fxc.transceiver.receiverport=16120", "fxc.lookandfeel=metal"}, "puff");
		waitFor("LIST|AUGUSTINE|MOUNT ST. HELENS|REDOUBT|SHISHALDIN\n");
		waitFor("CHOSEN REDOUBT|60.485 N|152.742 W|Alaska\n");
		// plume height and bottom, width and thickness, horizontal and vertical diffusion
		waitFor("ENGLISH 52493 0 0.00 1.62 215278 108\n");
		// These are the same fields in metric units.
		waitFor("METRIC 16000 0 0.00 3.00 20000 10\n");
		waitFor("ENGLISH AGAIN 52493 0 0.00 1.62 215278 108\n");
	}

	@Test(timeout = 120000)
	public void textWindowFetchesAProduct() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File home = FXCTest.home();
		dispatcher = new JavaProcess(home, "fsl.net.Dispatcher", new String[] {"fxc.transceiver.receiverport=16140"});
		// The script server connects to the dispatcher, so the dispatcher's port must be open
		// first.
		JavaProcess.waitForPort(16140, 20000);
		Map<String, String> path = new HashMap<String, String>();
		// Programs in stubs/bin are found before any of the same name on the inherited PATH.
		path.put("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		scripts = new JavaProcess(home, "fsl.script.ScriptServer", new String[] {"fxc.transceiver.receiverport=16141"},
			path, "raw://127.0.0.1:16140");
		// The client connects through this server, so the server must be ready first.
		assertTrue(scripts.getOutput(), scripts.waitForOutput("Script server ready", 20000));
		run = new JavaProcess(home, "fsl.main.AuxiliaryWindowsRun",
			new String[] {"fxc.transceiver.receiverport=16142", "fxc.lookandfeel=metal"},
			"text", "raw://127.0.0.1:16140", "DENZFPBOU");
		waitFor("CONNECTED true");
		waitFor("TEXT[FPUS55 KBOU 110900\nZFPBOU\n\nZONE FORECAST PRODUCT\n");
		waitFor("TONIGHT...CLEAR. LOWS IN THE LOWER 20S.\n]");
	}
}
