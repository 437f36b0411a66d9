package fsl.main;

import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.GraphicsEnvironment;
import java.io.File;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The PUFF window of a client made from this repository's settings
 * (PuffWindowRun in its own JVM): its volcano list comes from
 * puffVolcanos.txt with DEFAULTVOLCANO chosen and its place shown, and the
 * plume fields go to metric units and back.  Runs under a display (Xvfb in
 * CI); skipped when headless.
 */
public class PuffWindowTest {
	private JavaProcess run;

	@After
	public void end() {
		if (run != null) {
			run.end();
		}
	}

	private void waitFor(String text) throws InterruptedException {
		assertTrue("no \"" + text + "\" in:\n" + run.getOutput(), run.waitForOutput(text, 60000));
	}

	@Test(timeout = 120000)
	public void volcanoListAndUnits() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		File home = FXCTest.home();
		FXCTest.write(home, "USERNAME Ann\nDEFAULTVOLCANO Redoubt\n");
		run = new JavaProcess(home, "fsl.main.PuffWindowRun",
			new String[] {"fxc.transceiver.receiverport=16120", "fxc.lookandfeel=metal"});
		waitFor("LIST|AUGUSTINE|MOUNT ST. HELENS|REDOUBT|SHISHALDIN\n");
		waitFor("CHOSEN REDOUBT|60.485 N|152.742 W|Alaska\n");
		// plume height and bottom, width and thickness, horizontal and vertical diffusion
		waitFor("ENGLISH 52493 0 0.00 1.62 215278 108\n");
		waitFor("METRIC 16000 0 0.00 3.00 20000 10\n");
		waitFor("ENGLISH AGAIN 52493 0 0.00 1.62 215278 108\n");
	}
}
