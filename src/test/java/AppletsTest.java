/*
 * Hosts applets without a browser: one object serves as both the AppletStub and the AppletContext,
 * so parameters, document base and status messages all pass through it. show builds the applet by
 * reflection, sets this object as its stub, puts the applet in a frame and then calls init,
 * validate and start in that order. Each test writes coloured images and text files into a fresh
 * temporary folder and points the document base at a page file there. It then polls the screen
 * with a Robot, or polls the recorded status list, until the expected colour or message appears,
 * and it disposes the frame in a finally block.
 */
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * The two applets in the browser's place: an AppletStub and AppletContext
 * giving their parameters and a document base of files made here.  Its
 * main shows an applet by hand:
 * <code>AppletsTest Collaboration page.html name=value ...</code>
 */
public class AppletsTest implements AppletStub, AppletContext {
	/**
	 * Document and code base of the applet; null for a host built by the public constructor.
	 */
	private final URL page;
	/**
	 * Filled from name=value strings; getParameter returns null for any name not given.
	 */
	private final Map<String, String> parameters = new HashMap<String, String>();
	/**
	 * Every read and write synchronizes on this list, because waitForStatus polls it while the
	 * applet adds to it.
	 */
	private final List<String> status = new ArrayList<String>();
	/**
	 * Set by show and disposed by close.
	 */
	private Frame frame;
	/**
	 * The shown applet; waitForColor reads its position on screen.
	 */
	private Applet applet;

	/**
	 * JUnit needs a public no-argument constructor to run the tests; the tests build their own
	 * hosts with the private constructor.
	 */
	public AppletsTest() {
		page = null;
	}

	private AppletsTest(File page, String... parameters) throws Exception {
		this.page = page.toURI().toURL();
		for (String parameter : parameters) {
			// The split is at the first '=', so a value may hold more '=' signs; a string without
			// '=' makes indexOf return -1, and substring(0, -1) throws.
			int eq = parameter.indexOf('=');
			this.parameters.put(parameter.substring(0, eq), parameter.substring(eq + 1));
		}
	}

	/** Starts the applet in a frame at the screen's top left corner, as a page would. */
	private Applet show(String className) throws Exception {
		// The class needs a public no-argument constructor.
		applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
		// The stub is set before init, so getParameter and getDocumentBase already work inside
		// init.
		applet.setStub(this);
		frame = new Frame(className);
		frame.add(applet);
		frame.setBounds(0, 0, 400, 300);
		// The frame is showing before init, so the applet has a screen location when waitForColor
		// first asks for it.
		frame.setVisible(true);
		applet.init();
		// Lays out the components that init added before start begins.
		applet.validate();
		applet.start();
		return applet;
	}

	public static void main(String[] args) throws Exception {
		// args[0] is the applet class, args[1] the page file and the rest are name=value
		// parameters; fewer than two arguments gives a negative array size.
		String[] parameters = new String[args.length - 2];
		System.arraycopy(args, 2, parameters, 0, parameters.length);
		new AppletsTest(new File(args[1]), parameters).show(args[0]);
	}

	// AppletStub
	public boolean isActive() {
		// Reports the applet as active at all times, also after close.
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		// Code base equals document base, so a relative name such as fxcimg/LoopA0.jpg resolves to
		// the folder holding page.html.
		return page;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	// AppletContext
	public AudioClip getAudioClip(URL url) {
		// There is no sound, no other applet and no stream here: these members return null, and
		// showDocument, setStream and appletResize do nothing.
		return null;
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return null;
	}

	public void showDocument(URL url) {
	}

	public void showDocument(URL url, String target) {
	}

	public void showStatus(String text) {
		synchronized (status) {
			// A text is kept and printed only when it differs from the last one recorded, so the
			// sequence A, A, B, A records A, B, A.
			if (status.isEmpty() || !status.get(status.size() - 1).equals(text)) {
				status.add(text);
				System.out.println("Status: " + text);
			}
		}
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return null;
	}

	private void close() {
		if (frame != null) {
			// frame is null before show, so closing a host that never showed anything does
			// nothing.
			frame.dispose();
		}
	}

	private static void write(File file, String text) throws Exception {
		// Creates the fxcimg folder on first use.
		file.getParentFile().mkdirs();
		FileWriter out = new FileWriter(file);
		out.write(text);
		out.close();
	}

	private static void image(File file, Color color) throws Exception {
		file.getParentFile().mkdirs();
		// A 200x150 image in one solid colour, so any pixel of it that the applet draws matches
		// the colour.
		BufferedImage image = new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 200, 150);
		String name = file.getName();
		// The format is taken from the file's extension: png for StaticDispA0.png, jpg for
		// LoopA0.jpg.
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
	}

	private static File folder() throws Exception {
		// createTempFile gives a unique name; deleting that file and making a directory of the
		// same name gives each test its own empty folder.
		File dir = File.createTempFile("applet", "page");
		dir.delete();
		dir.mkdirs();
		return dir;
	}

	/** Waits until the applet shows the colour at (100,90), a spot the images cover. */
	private boolean waitForColor(Color color, long millis) throws Exception {
		Robot robot = new Robot();
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Point p = applet.getLocationOnScreen();
			Color seen = robot.getPixelColor(p.x + 100, p.y + 90);
			// Each channel may differ by up to 39, which leaves room for JPEG compression; for
			// YELLOW (255,255,0), a seen (230,240,30) matches.
			if (Math.abs(seen.getRed() - color.getRed()) < 40
					&& Math.abs(seen.getGreen() - color.getGreen()) < 40
					&& Math.abs(seen.getBlue() - color.getBlue()) < 40) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private boolean waitForStatus(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			synchronized (status) {
				// contains searches all messages recorded so far, so a message that a later one
				// has followed still counts.
				if (status.contains(text)) {
					return true;
				}
			}
			Thread.sleep(50);
		}
		return false;
	}

	@Test(timeout = 60000)
	public void collaborationShowsTheMapThenTheBriefingThenARecordedLoop() throws Exception {
		File dir = folder();
		File img = new File(dir, "fxcimg");
		// The grey static map is the first thing the test expects on screen.
		image(new File(img, "StaticDispA0.png"), Color.GRAY);
		image(new File(img, "GraphiCast0.png"), Color.RED);
		image(new File(img, "GraphiCast1.png"), Color.GREEN);
		// Lines after the first are image:title; LoopA1.jpg has no title, and the test expects two
		// product buttons for the three images.
		write(new File(img, "LoopInfo.txt"),
			"20260101_0000\nLoopA0.jpg:Radar loop\nLoopA1.jpg\nLoopB0.jpg:Satellite\n");
		image(new File(img, "LoopA0.jpg"), Color.YELLOW);
		image(new File(img, "LoopA1.jpg"), Color.CYAN);
		image(new File(img, "LoopB0.jpg"), Color.MAGENTA);
		// max_images=4 leaves room for both LoopA images in one loop.
		AppletsTest host = new AppletsTest(new File(dir, "page.html"), "max_images=4");
		try {
			Collaboration c = (Collaboration) host.show("Collaboration");
			// no briefing yet: the map stands in until GraphiCastInfo.txt comes
			assertTrue(host.status.toString(), host.waitForColor(Color.GRAY, 15000));
			// This file is written only after the grey map is seen, so the test covers the switch
			// from the map to GraphiCast0 (red) and GraphiCast1 (green).
			write(new File(img, "GraphiCastInfo.txt"), "1 1 png x\nstartLoop\n");
			assertTrue(host.status.toString(), host.waitForColor(Color.RED, 10000));
			assertTrue(host.waitForColor(Color.GREEN, 5000));
			assertTrue(host.status.toString(), host.waitForStatus("Displaying frame 1", 5000));
			// Local: the map with the products of LoopInfo.txt
			c.briefing.doClick();
			assertTrue(host.waitForColor(Color.GRAY, 10000));
			long end = System.currentTimeMillis() + 10000;
			// Waits until the second product button exists and menuChanged is false; if the
			// deadline passes first, the next lines fail.
			while ((c.prodSelect[1] == null || c.menuChanged) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			// Each product title shows with one leading space.
			assertTrue(" Radar loop".equals(c.prodSelect[0].getText()));
			assertTrue(" Satellite".equals(c.prodSelect[1].getText()));
			c.prodSelect[0].doClick();
			assertTrue(host.waitForColor(Color.YELLOW, 10000));
			// Looping alternates the two Radar images, so cyan must show and then yellow again.
			c.loop.doClick();
			assertTrue(host.waitForColor(Color.CYAN, 10000));
			assertTrue(host.waitForColor(Color.YELLOW, 10000));
		} finally {
			host.close();
		}
	}

	@Test(timeout = 60000)
	public void collaborationLoopsARecordedSetLongerThanItsDefaultMaximum() throws Exception {
		File dir = folder();
		File img = new File(dir, "fxcimg");
		image(new File(img, "StaticDispA0.png"), Color.GRAY);
		write(new File(img, "LoopInfo.txt"), "20260101_0000\nLoopA0.jpg:Radar loop\nLoopA1.jpg\n");
		image(new File(img, "LoopA0.jpg"), Color.YELLOW);
		image(new File(img, "LoopA1.jpg"), Color.CYAN);
		// no max_images: one image
		AppletsTest host = new AppletsTest(new File(dir, "page.html"));
		try {
			Collaboration c = (Collaboration) host.show("Collaboration");
			assertTrue(host.waitForColor(Color.GRAY, 15000));
			c.briefing.doClick();
			long end = System.currentTimeMillis() + 10000;
			while ((c.prodSelect[0] == null || c.menuChanged) && System.currentTimeMillis() < end) {
				Thread.sleep(50);
			}
			// Looping must still reach the second image, cyan, even though the page gives no
			// max_images.
			c.prodSelect[0].doClick();
			assertTrue(host.waitForColor(Color.YELLOW, 10000));
			c.loop.doClick();
			assertTrue(host.waitForColor(Color.CYAN, 10000));
		} finally {
			host.close();
		}
	}

	@Test(timeout = 60000)
	public void webDemoCyclesTheImagesOfItsSets() throws Exception {
		File dir = folder();
		image(new File(dir, "demoA0.jpg"), Color.RED);
		image(new File(dir, "demoA1.jpg"), Color.GREEN);
		image(new File(dir, "demoA2.jpg"), Color.BLUE);
		// image_name is the prefix of demoA0.jpg to demoA2.jpg; max_images=3 covers all three.
		AppletsTest host = new AppletsTest(new File(dir, "page.html"), "image_name=demo", "max_images=3");
		try {
			host.show("WebDemo");
			assertTrue(host.waitForColor(Color.RED, 15000));
			assertTrue(host.waitForColor(Color.GREEN, 5000));
			assertTrue(host.waitForColor(Color.BLUE, 5000));
			// Red after blue shows that the cycle wraps back to the first image.
			assertTrue(host.waitForColor(Color.RED, 5000));
			// The test checks without waiting, because once the cycle has wrapped, loading is
			// expected to have reported done.
			assertTrue(host.status.toString(), host.status.contains("Loading images: done."));
		} finally {
			host.close();
		}
	}
}
