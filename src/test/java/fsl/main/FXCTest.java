/*
 * Runs the client as a separate JVM from a copy of the repository's data, works it by clicking at
 * screen coordinates with a Robot, and checks its log, exit value and saved window state. home
 * builds the copy and write replaces its general config; start launches the client and keeps it in
 * fxc, which waitFor reads and end stops. waitForEnd polls for the exit value until a deadline.
 */
package fsl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.util.StateHolder;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The client started as a user starts it, from FXC.main in its own JVM with
 * the settings this repository ships; the user works it through
 * java.awt.Robot. Runs under a display (Xvfb in CI); skipped when headless.
 */
public class FXCTest {
	/**
	 * Receiver port of the client; only one client runs at a time here.
	 */
	private static final int PORT = 15710;
	private JavaProcess fxc;
	private Robot robot;

	@Before
	public void display() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		robot = new Robot();
		robot.setAutoDelay(20);
	}

	@After
	public void end() {
		// fxc is null when the test ended before any start.
		if (fxc != null) {
			fxc.end();
		}
	}

	/** A home holding this repository's settings, maps and fonts, and the user's name. */
	static File home() throws IOException {
		File home = JavaProcess.makeHome();
		Path data = new File("fsl/data").toPath();
		// Paths stay relative to the working directory, so fsl/data/x lands at home/fsl/data/x;
		// Files.walk lists a directory before its contents, so it exists before files are copied
		// in.
		try (Stream<Path> paths = Files.walk(data)) {
			for (Path path : (Iterable<Path>)paths::iterator) {
				Path to = new File(home, path.toString()).toPath();
				// Logs and saved state are left behind, directories and contents alike, so a home
				// starts with no window state of its own.
				if (path.startsWith("fsl/data/logs") || path.startsWith("fsl/data/state")) {
					continue;
				} else if (Files.isDirectory(path)) {
					Files.createDirectories(to);
				} else {
					Files.copy(path, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		// write replaces the copied general config outright; tests needing more settings call it
		// again with the full text.
		write(home, "USERNAME Ann\n");
		return home;
	}

	static void write(File home, String generalConfig) throws IOException {
		FileWriter out = new FileWriter(new File(home, "fsl/data/config/GeneralConfig.txt"));
		out.write(generalConfig);
		out.close();
	}

	JavaProcess start(File home, String... properties) throws IOException {
		String[] all = new String[properties.length + 2];
		all[0] = "fxc.transceiver.receiverport=" + PORT;
		all[1] = "fxc.lookandfeel=metal";
		System.arraycopy(properties, 0, all, 2, properties.length);
		// Kept in fxc so waitFor, waitForEnd callers and end act on the latest client; a second
		// start replaces the reference.
		return fxc = new JavaProcess(home, "fsl.main.FXC", all);
	}

	void waitFor(String text) throws InterruptedException {
		boolean found = fxc.waitForOutput(text, 60000);
		assertTrue("no \"" + text + "\" in:\n" + fxc.getOutput(), found);
	}

	void click(int x, int y) {
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.delay(800);
	}

	/** Waits for the program's end; returns its exit value. */
	static int waitForEnd(JavaProcess p, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			try {
				// exitValue throws IllegalThreadStateException while the program runs; each throw
				// checks the deadline, failing with the output once it is past, then retries after
				// 200 ms.
				return p.exitValue();
			} catch (IllegalThreadStateException ex) {
				assertTrue("still running:\n" + p.getOutput(), System.currentTimeMillis() < end);
				Thread.sleep(200);
			}
		}
	}

	@Test(timeout = 120000)
	public void startsToItsWindowAndEndsOnExit() throws Exception {
		File home = home();
		StateHolder state = new StateHolder(new File(home, "fsl/data/state/fxc.state"));
		// The window is placed at (40, 30) so the clicks below, offset by it, land on File at (58,
		// 39) and Exit at (70, 99).
		state.add(MainWindow.class, ".location", new Point(40, 30));
		state.save();
		// a property taken from an environment variable that is not set
		Files.write(new File(home, "fsl/data/config/FXCSystemProperties.txt").toPath(),
			"fxc.depictgen.timeout $FXC_DEPICTGEN_TIMEOUT\n".getBytes());
		start(home);
		waitFor("FXC initialized for Ann at BOU");
		waitFor("Done receiving map depictables for key 1: result was success");
		robot.delay(2000);

		// File > Exit in the menu bar of the window, where it was left last time
		click(40 + 18, 30 + 9);
		click(40 + 30, 30 + 69);
		int exit = waitForEnd(fxc, 20000);
		assertEquals(fxc.getOutput(), 0, exit);

		state = new StateHolder(new File(home, "fsl/data/state/fxc.state"));
		// Exiting saves state: the location is unchanged, and the size and user name are written
		// too.
		assertEquals(new Point(40, 30), state.get(MainWindow.class, ".location"));
		assertNotNull("the window's size is kept", state.get(MainWindow.class, ".size"));
		assertEquals("Ann", state.get(MainManager.class, "username"));
	}

	@Test(timeout = 120000)
	public void aMissingMenuFileOrLocalizationGivesItsMessage() throws Exception {
		File home = home();
		// With MENUOPTION NONE the menus can't be built, so the client shows a dialog and, once
		// Enter closes it, exits with 1.
		write(home, "USERNAME Ann\nMENUOPTION NONE\n");
		start(home);
		waitFor("The menus could not be built from");
		robot.delay(1500);
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		int exit = waitForEnd(fxc, 20000);
		assertEquals(fxc.getOutput(), 1, exit);

		// A fresh home, since the first one's config now holds the bad menu option.
		start(home(), "fxc.localization=XYZ");
		waitFor("The localization \"XYZ\" is not defined");
		robot.delay(1500);
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
		exit = waitForEnd(fxc, 20000);
		assertEquals(fxc.getOutput(), 1, exit);
	}
}
