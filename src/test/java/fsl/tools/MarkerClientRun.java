/*
 * Drives a real baseline or point client in a headless JVM as a test peer controlled through
 * standard input and standard output. main builds the persistent list and the client, connects
 * through the dispatcher URLs, prints the markers, then reads commands until standard input
 * closes, calls finish and exits. Every line it prints starts with a keyword the tests wait for:
 * CONNECTED, MARKER, MOVED, REPLACED, SET, SHUTDOWN, DISCONNECTED, STATUS or MESSAGE. The static
 * converter is taken from the client while it is being built and is later used by move to turn a
 * marker's coordinate into a pixel. The user callbacks answer at once without any dialog.
 */
package fsl.tools;

import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.gui.ComponentManager;
import fsl.gui.DialogContent;
import fsl.gui.InputHandler;
import fsl.net.ClientInfo;
import fsl.net.URL;
import fsl.tools.baseline.Baseline;
import fsl.tools.baseline.BaselineClient;
import fsl.tools.baseline.BaselineCommandUser;
import fsl.tools.glyph.Coordinate;
import fsl.tools.point.MovablePoint;
import fsl.tools.point.PointClient;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.util.DisplayProperties;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

/**
 * A BaselineClient or PointClient run as a program for the tests, on an
 * 800x600 panel that is not shown (scale Regional of BOU), started as
 * DisplayManager starts its tools: args are "baseline" or "point", the user
 * name and the path to the dispatcher. Its markers are kept in
 * fsl/data/state/&lt;type&gt;Client&lt;name&gt;.state. Standard input:
 * "move NAME DX DY" drags the marker's first node (or its point) by DX, DY
 * pixels with the mouse, "toggle true|false" switches the distance and
 * bearing of baselines, "list" prints the markers. What arrives from the
 * server is printed.
 */
public class MarkerClientRun implements MarkerClientUser {
	/**
	 * Matches the display size given to the client, so pixel positions from the converter fall
	 * inside IMAGE.
	 */
	private static final int WIDTH = 800, HEIGHT = 600;
	/**
	 * One offscreen image shared by the panel and by move, so all drawing lands here.
	 */
	private static final BufferedImage IMAGE = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);

	/**
	 * The panel the tool draws on: its graphics go to an image.
	 */
	private static class Panel extends JPanel {
		/**
		 * Returns a new graphics on IMAGE on each call, so the tool can draw while the panel is
		 * never shown.
		 */
		public Graphics getGraphics() {
			return IMAGE.createGraphics();
		}
	}

	/**
	 * Null until a Baselines or Points is built. main's move command depends on it.
	 */
	private static ScribbleCoordConverter converter;

	private static class Baselines extends BaselineClient {
		Baselines(PersistentGlyphList list, MarkerClientUser user, JPanel panel, ComponentManager manager)
				throws Exception {
			super(list, user, panel, DisplayProperties.DEFAULT, manager, "BOU");
			// Java resolves the plain name converter on the right to a member inherited from the
			// client before the outer static field, so this copies the client's converter out to
			// main.
			MarkerClientRun.converter = converter;
		}

		/**
		 * Lets the superclass handle each action first, then prints it so the test sees what
		 * arrived from the server.
		 */
		protected void performPostActionTasks(BroadcastParticipant.Action action) {
			super.performPostActionTasks(action);
			print(action);
		}
	}

	private static class Points extends PointClient {
		Points(PersistentGlyphList list, MarkerClientUser user, JPanel panel) throws Exception {
			super(list, user, panel, DisplayProperties.DEFAULT, "BOU");
			MarkerClientRun.converter = converter;
		}

		protected void performPostActionTasks(BroadcastParticipant.Action action) {
			super.performPostActionTasks(action);
			print(action);
		}
	}

	public static void main(String[] args) throws Exception {
		Logger.initialize(args[0] + "Client");
		// path gets one URL for each argument after the type and the user name.
		URL[] path = new URL[args.length - 2];
		for (int i = 2; i < args.length; i++) {
			path[i - 2] = new URL(args[i], 1129);
		}
		// For example, "baseline" and "bob" give fsl/data/state/baselineClientbob.state under
		// fxc.home.
		PersistentGlyphList list = PersistentGlyphList.create(new File(System.getProperty("fxc.home"),
			"fsl/data/state/" + args[0] + "Client" + args[1] + ".state"));
		JPanel panel = new Panel();
		panel.setSize(WIDTH, HEIGHT);
		MarkerClientRun user = new MarkerClientRun();
		MarkerClient client;
		if (args[0].equals("baseline")) {
			// An InputHandler that handles nothing and returns false for every event.
			client = new Baselines(list, user, panel, new ComponentManager(new InputHandler() {
				public boolean handleCommandEvent(String command, Object value) { return false; }
				public boolean handleToggleEvent(String toggle, boolean state, Object value) { return false; }
				public boolean handleChoiceEvent(String choice, String selection, Object value) { return false; }
				public void multipleCommandsStarting() { }
				public void multipleCommandsFinished() { }
			}));
		} else {
			client = new Points(list, user, panel);
		}
		// Size, scale and zoom are fixed before connecting. Zoom 1 with no offset keeps pixels in
		// line with the panel.
		client.setDisplaySize(WIDTH, HEIGHT);
		client.setScale("Regional");
		client.setZoom(1.0f, 0.0f, 0.0f);
		client.connect(path, new ClientInfo(args[1], Color.blue));
		// The tests wait for "CONNECTED" and then reject "NOT CONNECTED", because the second
		// contains the first.
		System.out.println(client.server() == null ? "NOT CONNECTED" : "CONNECTED");
		client.setActive(true);
		client.setShowing(true);
		list(client);

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// The loop ends only when standard input closes. The client is then finished and the JVM
		// exits.
		while ((line = in.readLine()) != null) {
			// Splits on runs of spaces, so "move C 40 -30" gives four words.
			String[] words = line.trim().split(" +");
			if (words[0].equals("move")) {
				Point from = null;
				// NAME must match a marker, otherwise from stays null. If several match, the last
				// one wins.
				for (BroadcastItem item : client.items()) {
					if (name(item).equals(words[1])) {
						from = converter.convert(coordinates(item).get(0));
					}
				}
				Point to = new Point(from.x + Integer.parseInt(words[2]), from.y + Integer.parseInt(words[3]));
				Graphics g = IMAGE.createGraphics();
				// The three events, a release at the node, a move to the target and a release
				// there, all use the same graphics on IMAGE.
				client.handleMouseEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, from), g);
				client.handleMouseEvent(mouse(panel, MouseEvent.MOUSE_MOVED, to), g);
				client.handleMouseEvent(mouse(panel, MouseEvent.MOUSE_RELEASED, to), g);
				System.out.println("MOVED " + words[1]);
			} else if (words[0].equals("toggle")) {
				// Always sends the baselines' distance and bearing toggle, whichever client type
				// is running.
				client.handleToggleEvent(BaselineCommandUser.B_SHOW_DISTANCE_BEARING_TOGGLE,
					Boolean.parseBoolean(words[1]), null);
			} else if (words[0].equals("list")) {
				list(client);
			}
		}
		client.finish();
		System.exit(0);
	}

	private static MouseEvent mouse(Component source, int id, Point p) {
		// A button-1 event with one click and no modifiers, stamped with the current time.
		return new MouseEvent(source, id, System.currentTimeMillis(), 0, p.x, p.y, 1, false, MouseEvent.BUTTON1);
	}

	private static String name(BroadcastItem item) {
		// Anything that is not a Baseline is cast to MovablePoint.
		return item instanceof Baseline ? ((Baseline) item).getName() : ((MovablePoint) item).getName();
	}

	private static ArrayList<Coordinate> coordinates(BroadcastItem item) {
		if (item instanceof Baseline) {
			return ((Baseline) item).getPoints();
		}
		// A MovablePoint exposes its location only through a converter, so this converter records
		// every coordinate it is asked to convert and returns no point.
		final ArrayList<Coordinate> location = new ArrayList<Coordinate>();
		((MovablePoint) item).getLocation(new fsl.tools.glyph.CoordConverter() {
			public Coordinate convert(Point p) { return null; }
			public Point convert(Coordinate c) { location.add(c); return null; }
			public Point convert(Coordinate c, boolean resetLastHRA) { return convert(c); }
		});
		return location;
	}

	private static String describe(BroadcastItem item) {
		StringBuilder text = new StringBuilder(name(item));
		for (Coordinate c : coordinates(item)) {
			// Two decimals each, lat then lon. For example, 38.6 and -107.0 give " 38.60,-107.00",
			// which matches the prefix "MARKER C 38.60," that the tests wait for.
			text.append(String.format(" %.2f,%.2f", c.getLat(), c.getLon()));
		}
		if (item instanceof Baseline) {
			text.append(" showDistanceBearing=" + ((Baseline) item).getShowDistanceBearingInfo());
		}
		return text.toString();
	}

	private static void list(MarkerClient client) {
		// Holds the collection's lock while iterating, so code that locks the same object cannot
		// change it halfway through the listing.
		synchronized (client.items()) {
			for (BroadcastItem item : client.items()) {
				System.out.println("MARKER " + describe(item));
			}
		}
	}

	/**
	 * Only replacement, set and shutdown actions are printed. Other actions print nothing.
	 */
	private static void print(BroadcastParticipant.Action action) {
		if (action instanceof BroadcastParticipant.ReplacementAction) {
			System.out.println("REPLACED " + describe(((BroadcastParticipant.ReplacementAction) action).getNewItem()));
		} else if (action instanceof BroadcastParticipant.SetAction) {
			System.out.println("SET " + ((BroadcastParticipant.SetAction) action).getName() + " "
				+ ((BroadcastParticipant.SetAction) action).getValue());
		} else if (action instanceof BroadcastParticipant.ShutDownAction) {
			System.out.println("SHUTDOWN");
		}
	}

	public void markerServerDisconnected(MarkerClient tool, String msg) {
		System.out.println("DISCONNECTED " + msg);
	}

	public void descriptiveTextChanged() { }

	public void displayCursor(int cursorType) { }

	public void displayStatusText(String text, int category) {
		System.out.println("STATUS " + text);
	}

	public void showMessageDialog(String message, int type) {
		System.out.println("MESSAGE " + message);
	}

	public void showMessageDialog(Component parent, String message, int type) {
		showMessageDialog(message, type);
	}

	/**
	 * Always answers yes and returns defaults, so no call blocks waiting for a user.
	 */
	public int getUserAnswer(String message, boolean cancelAllowed) { return JOptionPane.YES_OPTION; }

	public int getUserAnswer(Component parent, String message, boolean cancelAllowed) { return JOptionPane.YES_OPTION; }

	public String getUserString(String message, String type, String defaultInput) { return defaultInput; }

	public String getUserString(Component parent, String message, String type, String defaultInput) { return defaultInput; }

	public File[] getUserFile(int fileCount, int mode, File file, File directory, FileFilter[] fileTypes) { return null; }

	public File[] getUserFile(Component parent, int fileCount, int mode, File file, File directory,
		FileFilter[] fileTypes) { return null; }

	public File[] getUserFile(int fileCount, int mode, File file, File directory, FileFilter[] fileTypes,
		javax.swing.JComponent accessory) { return null; }

	public File[] getUserFile(Component parent, int fileCount, int mode, File file, File directory,
		FileFilter[] fileTypes, javax.swing.JComponent accessory) { return null; }

	public Color getUserColor(Color defaultColor) { return defaultColor; }

	public Color getUserColor(Component parent, Color defaultColor) { return defaultColor; }

	public boolean getUserInputViaDialog(String title, DialogContent content) { return false; }

	public boolean getUserInputViaDialog(Component parent, String title, DialogContent content) { return false; }

	public boolean getUserInputViaDialog(String title, DialogContent content, Point location) { return false; }

	public boolean getUserInputViaDialog(Component parent, String title, DialogContent content, Point location) {
		return false;
	}
}
