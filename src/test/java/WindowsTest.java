import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

/**
 * The small AWT windows of the default package, started in their own JVM
 * and clicked by a Robot on the display.
 */
public class WindowsTest {
	private JavaProcess program;

	@After
	public void end() {
		if (program != null) {
			program.end();
		}
	}

	/** Waits until the pixel of the screen has the colour. */
	private static void waitFor(Robot robot, int x, int y, Color color) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The window gives no signal when it is up, so the screen is polled until the pixel turns
		// the expected colour.
		while (!robot.getPixelColor(x, y).equals(color)) {
			assertTrue("no window at " + x + "," + y, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	private static void click(Robot robot, int x, int y) {
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test(timeout = 60000)
	public void dialogD3DWritesTheStopFileOnOK() throws Exception {
		File home = JavaProcess.makeHome();
		File windows = new File(home, "fsl/windows");
		windows.mkdirs();
		// The working directory is fsl/windows, so the program's relative paths resolve from
		// there.
		program = new JavaProcess(windows, "DialogD3D", new String[0]);
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// OK: left half of the bottom row of the 350x200 window in the middle
		Robot robot = new Robot();
		// Clicking before the button shows would hit whatever lies beneath, so the click waits for
		// its colour.
		waitFor(robot, screen.width / 2 - 90, screen.height / 2 + 5, new Color(153, 153, 153));
		click(robot, screen.width / 2 - 90, screen.height / 2 + 5);
		assertTrue(program.closeInput(20000));
		assertEquals(0, program.exitValue());
		// The stop file must hold exactly one byte, 13.
		assertArrayEquals(new byte[] {13}, Files.readAllBytes(new File(home, "fsl/data/state/stopD3D.state").toPath()));
	}

	@Test(timeout = 60000)
	public void exportFromD2DTellsD2DWhatToExport() throws Exception {
		program = new JavaProcess(JavaProcess.makeHome(), "ExportFromD2D", new String[0]);
		Robot robot = new Robot();
		waitFor(robot, 310, 126, Color.RED); // Quit is red: the window is up
		String expected = "";
		int[] xs = {40, 130, 220};
		String[] kinds = {"2", "1", "3"}; // Image, Graphic, Color Table
		for (int i = 0; i < xs.length; i++) {
			click(robot, xs[i], 126);
			// The expected text grows with each click, so every wait also checks that the earlier
			// lines came first.
			expected += "@@-Export " + kinds[i] + "\n";
			assertTrue(program.getOutput(), program.waitForOutput(expected, 10000));
		}
		click(robot, 310, 126);
		assertTrue(program.closeInput(20000));
		assertEquals(0, program.exitValue());
	}
}
