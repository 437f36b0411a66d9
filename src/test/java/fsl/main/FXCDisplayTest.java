package fsl.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.util.StateHolder;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The display's commands: the client started from FXC.main with this
 * repository's settings, worked through its menus, tool bar and legends with
 * java.awt.Robot, its display read back from the screen.  Runs under a
 * display (Xvfb in CI); skipped when headless.
 */
public class FXCDisplayTest {
	/**
	 * Exact colors: count() compares them with alpha dropped, and no tolerance is allowed.
	 */
	static final Color RED = new Color(255, 0, 0), ORANGE = new Color(255, 165, 0), GREEN = new Color(0, 128, 0),
			BLUE = new Color(0, 0, 255), CYAN = new Color(0, 255, 255);
	/**
	 * x positions of menu bar menus, which menu() clicks at y 9.
	 */
	static final int DISPLAY = 68, PRODUCTS = 190, IMAGES = 328, OUTPUT = 390;
	/**
	 * x positions of the loop buttons, always clicked at y 33.
	 */
	static final int FIRST = 132, PREVIOUS = 157, NEXT = 182, LAST = 207, ANIMATE = 232;
	JavaProcess fxc;
	Robot robot;

	@Before
	public void display() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		robot = new Robot();
		// 20 ms between robot events, so the window can keep up.
		robot.setAutoDelay(20);
	}

	@After
	public void end() {
		if (fxc != null) {
			fxc.end();
		}
	}

	/** A client home (a copy of this repository's settings) whose window opens at the screen's corner. */
	static File home() throws IOException {
		File home = FXCTest.home();
		StateHolder state = new StateHolder(new File(home, "fsl/data/state/fxc.state"));
		state.add(MainWindow.class, ".location", new Point(0, 0));
		state.save();
		return home;
	}

	/** Starts the client on the home; returns when its map is shown. */
	JavaProcess client(File home, int port, String... properties) throws Exception {
		return client(home, port, new HashMap<String, String>(), properties);
	}

	JavaProcess client(File home, int port, Map<String, String> environment, String... properties) throws Exception {
		String[] all = new String[properties.length + 2];
		all[0] = "fxc.transceiver.receiverport=" + port;
		all[1] = "fxc.lookandfeel=metal";
		System.arraycopy(properties, 0, all, 2, properties.length);
		fxc = new JavaProcess(home, "fsl.main.FXC", all, environment);
		// Returns only after map key 1 is loaded, then allows another 2 s before input.
		waitFor("Done receiving map depictables for key 1: result was success");
		robot.delay(2000);
		return fxc;
	}

	void waitFor(String text) throws InterruptedException {
		assertTrue("no \"" + text + "\" in:\n" + fxc.getOutput(), fxc.waitForOutput(text, 60000));
	}

	void click(int x, int y, int button) {
		robot.mouseMove(x, y);
		robot.mousePress(button);
		robot.mouseRelease(button);
		// 800 ms after each click for the window to react before the next event or screen read.
		robot.delay(800);
	}

	void click(int x, int y) {
		click(x, y, InputEvent.BUTTON1_DOWN_MASK);
	}

	/** Clicks a menu of the menu bar, then the item at y. */
	void menu(int menuX, int itemY) {
		click(menuX, 9);
		click(menuX + 30, itemY);
	}

	/** Loads Products > Test Loop (four image files, red, orange, green and blue). */
	void loadTestLoop() throws InterruptedException {
		menu(PRODUCTS, 31);
		waitFor("Done receiving product depictables for key 101: result was success");
	}

	/**
	 * Each character is typed as on a US layout. Upper case and '_' are shifted, '_' being shift
	 * with minus. For example "/a/B_c" presses shift for B and _. Enter at the end confirms the
	 * dialog.
	 */
	static void type(Robot robot, String text) {
		for (char c : text.toCharArray()) {
			boolean shift = (c == '_' || Character.isUpperCase(c));
			int code = (c == '/' ? KeyEvent.VK_SLASH : c == '.' ? KeyEvent.VK_PERIOD : c == '-' || c == '_' ? KeyEvent.VK_MINUS
					: KeyEvent.getExtendedKeyCodeForChar(Character.toUpperCase(c)));
			if (shift) {
				robot.keyPress(KeyEvent.VK_SHIFT);
			}
			robot.keyPress(code);
			robot.keyRelease(code);
			if (shift) {
				robot.keyRelease(KeyEvent.VK_SHIFT);
			}
		}
		robot.keyPress(KeyEvent.VK_ENTER);
		robot.keyRelease(KeyEvent.VK_ENTER);
	}

	/** How many pixels of the display (below the tool bar) have the color. */
	int count(Color color) {
		robot.delay(1500);
		// Waits 1.5 s, then reads the 780 by 580 area starting 55 px down, below the tool bar.
		return count(robot.createScreenCapture(new Rectangle(0, 55, 780, 580)), color);
	}

	static int count(BufferedImage image, Color color) {
		int n = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Only the low 24 RGB bits are compared, so alpha is ignored; partly blended
				// pixels do not count.
				if ((image.getRGB(x, y) & 0xffffff) == (color.getRGB() & 0xffffff)) {
					n++;
				}
			}
		}
		return n;
	}

	/** The frame color of the test loop shown, or null. */
	Color frame() {
		BufferedImage image = robot.createScreenCapture(new Rectangle(0, 55, 780, 580));
		for (Color color : new Color[] {RED, ORANGE, GREEN, BLUE}) {
			// Returns the first color, in red, orange, green, blue order, that covers more than
			// 2000 pixels.
			if (count(image, color) > 2000) {
				return color;
			}
		}
		return null;
	}

	@Test(timeout = 120000)
	public void aLoopOfFourFramesStepsAndAnimates() throws Exception {
		client(home(), 16210);
		loadTestLoop();
		robot.delay(1500);
		assertEquals(RED, frame());
		click(NEXT, 33);
		assertEquals(ORANGE, frame());
		click(LAST, 33);
		assertEquals(BLUE, frame());
		click(NEXT, 33); // the loop goes round
		assertEquals(RED, frame());
		click(PREVIOUS, 33);
		assertEquals(BLUE, frame());
		click(PREVIOUS, 33);
		assertEquals(GREEN, frame());
		click(FIRST, 33);
		assertEquals(RED, frame());

		click(ANIMATE, 33);
		Set<Color> seen = new HashSet<Color>();
		// Samples until all four frames have been seen or 30 s have passed.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && seen.size() < 4;) {
			seen.add(frame());
		}
		assertEquals("the animation goes through the frames: " + seen, 4, seen.size());
		click(ANIMATE, 33);
		// After the second Animate click the frame must stay the same for 1.5 s.
		Color stopped = frame();
		robot.delay(1500);
		assertEquals("the animation stops", stopped, frame());
	}

	@Test(timeout = 120000)
	public void theAreaChangesTheMapsAndAZoomGoesBackToNormal() throws Exception {
		client(home(), 16211);
		assertEquals(0, count(CYAN));
		menu(DISPLAY, 73); // Display > Area
		click(320, 73); // > N.Hem, whose background map is a cyan circle
		int cyan = 0;
		// Up to 10 reads, each after 1.5 s, until more than 5000 cyan pixels show.
		for (int i = 0; i < 10 && cyan < 5000; i++) {
			cyan = count(CYAN);
		}
		assertTrue("the map of N.Hem is shown", cyan > 5000);

		click(300, 250, InputEvent.BUTTON2_DOWN_MASK); // a middle click zooms
		int zoomed = count(CYAN);
		// With 20000 cyan pixels, the zoom must change the count by more than 4000, and Normal
		// Zoom must bring it back within 1000.
		assertTrue("zoomed in: " + zoomed + " of " + cyan, Math.abs(zoomed - cyan) > cyan / 5);
		menu(DISPLAY, 248); // Display > Normal Zoom
		int normal = count(CYAN);
		assertTrue("back to normal: " + normal + " of " + cyan, Math.abs(normal - cyan) < cyan / 20);

		menu(DISPLAY, 73);
		click(320, 92); // > Regional
		for (int i = 0; i < 10 && cyan > 0; i++) {
			cyan = count(CYAN);
		}
		assertEquals("the map of Regional is shown", 0, cyan);
	}

	@Test(timeout = 120000)
	public void anImagesColorTableAndOpacityChange() throws Exception {
		client(home(), 16212);
		menu(PRODUCTS, 221); // Products > Test Image, an IFF image drawn through the color table gray
		waitFor("Done receiving product depictables for key 103: result was success");
		robot.delay(1500);
		Color pixel = robot.getPixelColor(600, 400);
		// Gray means equal channels, brighter than 120.
		assertTrue("gray: " + pixel, pixel.getRed() > 120 && pixel.getRed() == pixel.getGreen() && pixel.getGreen() == pixel.getBlue());

		menu(IMAGES, 50); // Images > Color Table
		click(505, 88); // > Red
		robot.delay(1500);
		pixel = robot.getPixelColor(600, 400);
		assertTrue("red: " + pixel, pixel.getRed() > 120 && pixel.getGreen() == 0 && pixel.getBlue() == 0);

		int red = pixel.getRed();
		menu(IMAGES, 31); // Images > Image Properties...
		for (int i = 0; i < 12; i++) {
			click(60, 38); // the opacity slider, down by 10 each click
		}
		robot.delay(1500);
		pixel = robot.getPixelColor(600, 400);
		assertTrue("all but transparent: " + pixel, pixel.getRed() < red / 4 && pixel.getGreen() == 0);

		click(44, 88); // Combine Images
		click(206, 222); // Close
		Rectangle second = new Rectangle(IMAGES - 25, 62, 140, 14); // the label of Images > Second Color Table
		// The menu is opened to read its label and closed by the next click before going on.
		click(IMAGES, 9);
		assertEquals("grayed for one image", 0, count(robot.createScreenCapture(second), new Color(51, 51, 51)));
		click(IMAGES, 9);
		loadTestLoop();
		click(IMAGES, 9);
		assertTrue("enabled for two", count(robot.createScreenCapture(second), new Color(51, 51, 51)) > 100);
	}

	@Test(timeout = 120000)
	public void aLayerTogglesAndUnloadsFromItsLegend() throws Exception {
		client(home(), 16213);
		loadTestLoop();
		assertTrue(count(RED) > 2000);
		click(770, 630); // the legend "loop0"
		assertEquals("hidden", 0, count(RED));
		click(770, 630);
		assertTrue("shown", count(RED) > 2000);

		click(770, 630, InputEvent.BUTTON3_DOWN_MASK); // its menu
		click(800, 699); // > Unload
		waitFor("Finished unloading 101");
		assertEquals(0, count(RED));
		click(NEXT, 33);
		assertEquals("gone from every frame", 0, count(ORANGE));
	}

	@Test(timeout = 150000)
	public void theDisplaySavesAsPNGAndAsAnAnimatedGIF() throws Exception {
		File home = home();
		client(home, 16214);
		loadTestLoop();
		robot.delay(1500);

		File png = new File(home, "display.png");
		menu(OUTPUT, 31); // Output > Save As Image...
		robot.delay(1000);
		type(robot, png.getAbsolutePath());
		// Waits up to 10 s for the file. The extra second lets the writing finish, as the file can
		// exist before it is complete.
		for (int i = 0; i < 50 && !png.isFile(); i++) {
			robot.delay(200);
		}
		robot.delay(1000);
		BufferedImage image = ImageIO.read(png);
		assertEquals(800, image.getWidth());
		assertTrue(count(image, RED) > 2000);
		assertTrue("the legends, as the dialog's box is ticked", count(image.getSubimage(700, 560, 100, 40), Color.WHITE) > 0);

		File gif = new File(home, "loop.gif");
		menu(OUTPUT, 50); // Output > Save As Animated Image...
		robot.delay(1000);
		type(robot, gif.getAbsolutePath());
		for (int i = 0; i < 100 && !gif.isFile(); i++) {
			robot.delay(200);
		}
		robot.delay(3000);
		ImageInputStream in = ImageIO.createImageInputStream(gif);
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(in);
		// true makes the reader scan the whole stream to count the images.
		assertEquals("one image a frame", 4, reader.getNumImages(true));
		Color[] colors = {RED, ORANGE, GREEN, BLUE};
		int[] delays = new int[4];
		for (int i = 0; i < 4; i++) {
			IIOMetadataNode root = (IIOMetadataNode)reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
			IIOMetadataNode control = (IIOMetadataNode)root.getElementsByTagName("GraphicControlExtension").item(0);
			// The GIF delay is in hundredths of a second.
			delays[i] = Integer.parseInt(control.getAttribute("delayTime"));
			assertTrue("frame " + i + " is " + colors[i], count(reader.read(i), colors[i]) > 2000);
		}
		in.close();
		assertTrue("each frame is shown a while", delays[1] > 0 && delays[1] == delays[2]);
		assertTrue("the first and last frames dwell", delays[0] > delays[1] && delays[3] > delays[1]);
	}

	@Test(timeout = 120000)
	public void printingRendersTheFrameShown() throws Exception {
		File home = home();
		File printed = new File(home, "printed.png");
		Map<String, String> noCups = new HashMap<String, String>(); // a machine's own printers left out
		noCups.put("CUPS_SERVER", "/nonexistent");
		client(home, 16215, noCups, "fxc.test.print.file=" + printed.getAbsolutePath()); // the printer of FilePrintServiceLookup
		loadTestLoop();
		click(NEXT, 33);
		menu(OUTPUT, 69); // Output > Print...
		robot.delay(2000);
		robot.keyPress(KeyEvent.VK_ENTER); // the print dialog's Print
		robot.keyRelease(KeyEvent.VK_ENTER);
		// Waits for content, not just the file, up to 10 s.
		for (int i = 0; i < 50 && printed.length() == 0; i++) {
			robot.delay(200);
		}
		robot.delay(1000);
		BufferedImage page = ImageIO.read(printed);
		assertTrue("the second frame is printed", count(page, ORANGE) > 1000);
		// No red shows that the frame shown (the second) is printed, not the first.
		assertEquals(0, count(page, RED));
	}

	/** Waits until the file is there (or not); returns whether it is. */
	boolean waitForFile(File file, boolean there) {
		// Up to 20 s, then one more second so the programs can finish with the file.
		for (int i = 0; i < 100 && file.isFile() != there; i++) {
			robot.delay(200);
		}
		robot.delay(1000);
		return file.isFile();
	}

	@Test(timeout = 150000)
	public void theDisplayGoesToTheWebThroughTheSitePrograms() throws Exception {
		// FXC runs in fsl/linux beside the site programs (here the stand-ins of stubs/linux), with fsl/data beside it
		File root = Files.createTempDirectory("fxcweb").toFile();
		File home = new File(root, "fsl/linux");
		home.getParentFile().mkdirs();
		// renameTo gives false instead of throwing, hence the assertion.
		assertTrue(home().renameTo(home));
		new File(root, "fsl/data/depictables/images/Scratch").mkdirs();
		for (String program : new String[] {"sendToWeb", "storeOnServer"}) {
			// COPY_ATTRIBUTES keeps the programs' file permissions, so they stay executable.
			Files.copy(new File("stubs/linux", program).toPath(), new File(home, program).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		}
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("FXC_HOME", home.getAbsolutePath());
		File web = new File(root, "fsl/data/web");
		client(home, 16216, environment);
		loadTestLoop();
		robot.delay(1500);

		menu(OUTPUT, 91); // Output > Send To Web
		robot.keyPress(KeyEvent.VK_ENTER); // Yes
		robot.keyRelease(KeyEvent.VK_ENTER);
		File sent = new File(web, "briefing/GraphiCast.gif");
		assertTrue("sent: " + fxc.getOutput(), waitForFile(sent, true));
		assertTrue(count(ImageIO.read(sent), RED) > 2000);

		menu(OUTPUT, 149); // Output > Web Briefing: every frame stored on the server
		// Four frames are stored as GraphiCast0 to GraphiCast3, so 3 is the last and 1 the orange
		// second frame.
		assertTrue(waitForFile(new File(web, "GraphiCast3.png"), true));
		assertTrue(count(ImageIO.read(new File(web, "GraphiCast1.png")), ORANGE) > 2000);
		menu(OUTPUT, 187); // Output > Clear Server
		// waitForFile returns whether the file is still there, so the negation asserts it is gone.
		assertTrue("cleared", !waitForFile(new File(web, "GraphiCast0.png"), false));
	}
}
