/*
 * A test program that joins a scribble broadcast session as a plain client and prints what happens
 * as tagged lines (CONNECTED, CURSOR, GLYPHS, ADDED, REMOVED, SET, SHUTDOWN) for a test to match.
 * It turns each line of standard input into an addition, removal or parameter set on the shared
 * item list. main connects first, then reads commands until input ends, then disconnects and
 * exits. The two hook methods run once the connection is made and after each action, and format
 * their output through the two describe helpers.
 */
package fsl.tools.scribble;

import fsl.broadcast.BroadcastClient;
import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.net.ClientInfo;
import fsl.net.URL;
import fsl.tools.glyph.ChoiceAction;
import fsl.tools.glyph.ConfigAction;
import fsl.tools.glyph.Coordinate;
import fsl.tools.glyph.Glyph;
import fsl.tools.glyph.Line;
import fsl.util.Logger;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A BroadcastClient of type "scribble" run as a program for the tests: args
 * are the user name and the path to the dispatcher. Standard input:
 * "line LAT LON LAT LON" adds a red line, "remove I" removes the I-th glyph,
 * "cursor LAT LON" sets the cursor position, "savekmz" asks the clients
 * publishing the drawing on the web to save it as KMZ, "list" prints the
 * glyphs. What
 * arrives from the server is printed.
 */
public class ScribblePeerRun extends BroadcastClient {
	public static void main(String[] args) throws Exception {
		Logger.initialize("scribbleClient");
		// The first argument is the user name and each later one becomes a URL built with port
		// 1129; with only a name the path is empty.
		URL[] path = new URL[args.length - 1];
		for (int i = 1; i < args.length; i++) {
			path[i - 1] = new URL(args[i], 1129);
		}
		ScribblePeerRun client = new ScribblePeerRun();
		// connect reports failure by returning the exception rather than throwing it, so null
		// means connected.
		Exception problem = client.connect(path, null, new ClientInfo(args[0], Color.blue),
			SYNCH_IMMEDIATE, 0, false, false);
		System.out.println(problem == null ? "CONNECTED" : "NOT CONNECTED " + problem);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// Trimming and splitting on runs of spaces tolerates extra spacing; an empty line
			// gives the single word "", which matches no command and is skipped.
			String[] words = line.trim().split(" +");
			if (words[0].equals("line")) {
				ArrayList<Coordinate> points = new ArrayList<Coordinate>();
				points.add(new ScribbleCoordinate(Double.parseDouble(words[2]), Double.parseDouble(words[1])));
				points.add(new ScribbleCoordinate(Double.parseDouble(words[4]), Double.parseDouble(words[3])));
				HashMap<String, Object> attributes = new HashMap<String, Object>();
				attributes.put(Glyph.POINTS, points);
				HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
				// The color is carried as a ChoiceAction whose value "255 0 0" is what describe
				// later reports as color=255,0,0.
				actions.put(Glyph.COLOR, new ChoiceAction(Glyph.COLOR, "Color", null, "255 0 0"));
				client.add(new Line(attributes, actions));
			} else if (words[0].equals("remove")) {
				// The index is a position in the current item list; one past its end makes get
				// throw, and main has no catch for it.
				client.remove(client.items().get(Integer.parseInt(words[1])));
			} else if (words[0].equals("cursor")) {
				client.set(ScribbleServer.CURSOR_PARAMETER,
					new ScribbleCoordinate(Double.parseDouble(words[2]), Double.parseDouble(words[1])));
			} else if (words[0].equals("savekmz")) {
				client.set(ScribbleServer.SAVE_KMZ_COMMAND_PARAMETER, Boolean.TRUE);
			} else if (words[0].equals("list")) {
				// The list's lock is held while counting and walking it, so the GLYPHS count and
				// the GLYPH lines that follow describe the same state.
				synchronized (client.items()) {
					System.out.println("GLYPHS " + client.items().size());
					for (BroadcastItem item : client.items()) {
						System.out.println("GLYPH " + describe(item));
					}
				}
			}
		}
		client.disconnect();
		System.exit(0);
	}

	public ScribblePeerRun() throws Exception {
		// The type name picks the kind of server this client is matched with.
		super(ScribbleServer.TYPE_NAME, null);
	}

	/**
	 * Every item is cast to Glyph, so any other item type throws here; for a Line each point is
	 * printed as lat,lon with two decimals.
	 */
	private static String describe(BroadcastItem item) {
		StringBuilder text = new StringBuilder(item.getClass().getSimpleName());
		text.append(" color=" + ((Glyph) item).getColor().getRed() + "," + ((Glyph) item).getColor().getGreen() + ","
			+ ((Glyph) item).getColor().getBlue());
		if (item instanceof Line) {
			for (Coordinate c : ((Line) item).getPoints()) {
				text.append(String.format(" %.2f,%.2f", c.getLat(), c.getLon()));
			}
		}
		return text.toString();
	}

	/**
	 * Overload for parameter values: a Coordinate is printed as lat,lon, anything else through
	 * String.valueOf, so an unset value prints "null".
	 */
	private static String describe(Object value) {
		if (value instanceof Coordinate) {
			return String.format("%.2f,%.2f", ((Coordinate) value).getLat(), ((Coordinate) value).getLon());
		}
		return String.valueOf(value);
	}

	/**
	 * Runs once connected; the test expects a fresh session to print "CURSOR 38.98,-105.71" and
	 * then "GLYPHS 0".
	 */
	protected void performPostConnectionTasks(URL serverPath) {
		System.out.println("CURSOR " + describe(parameters().get(ScribbleServer.CURSOR_PARAMETER)));
		System.out.println("GLYPHS " + items().size());
	}

	/**
	 * Each of the four action kinds prints one tagged line; any other action prints nothing.
	 */
	protected void performPostActionTasks(BroadcastParticipant.Action action) {
		if (action instanceof BroadcastParticipant.AdditionAction) {
			System.out.println("ADDED " + describe(((BroadcastParticipant.AdditionAction) action).getItem()));
		} else if (action instanceof BroadcastParticipant.RemovalAction) {
			System.out.println("REMOVED " + describe(((BroadcastParticipant.RemovalAction) action).getItem()));
		} else if (action instanceof BroadcastParticipant.SetAction) {
			System.out.println("SET " + ((BroadcastParticipant.SetAction) action).getName() + " "
				+ describe(((BroadcastParticipant.SetAction) action).getValue()));
		} else if (action instanceof BroadcastParticipant.ShutDownAction) {
			System.out.println("SHUTDOWN");
		}
	}
}
