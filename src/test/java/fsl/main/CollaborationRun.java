/*
 * Drives a client running in this JVM from lines read on standard input. main starts FXC.main on
 * its own thread after swapping System.in for an empty pipe. It then polls the open frames until
 * it finds the main window and its manager, and reads their private fields by reflection. Each
 * command line goes to perform, which acts on the event dispatch thread through SwingUtilities or
 * through java.awt.Robot and prints any answer before main prints the DONE line the driving test
 * waits for.
 */
package fsl.main;

import fsl.broadcast.BroadcastItem;
import fsl.chat.ChatWindow;
import fsl.depict.Depictable;
import fsl.gui.TextDisplayPane;
import fsl.tools.MarkerClient;
import fsl.tools.Tool;
import fsl.tools.baseline.Baseline;
import fsl.tools.glyph.Coordinate;
import fsl.tools.point.MovablePoint;
import fsl.tools.scribble.ScribbleClient;
import fsl.tools.scribble.ScribbleCoordConverter;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * For CollaborationTest: starts the client from FXC.main in this JVM and
 * works it as its user does, a line of standard input at a time: "menu PATH"
 * clicks the item of the menu bar at the path of labels ("File/Server/Local");
 * "popup PATH" an item of the pop-up menu showing; "button TIP" the tool bar
 * button with that tool tip; "press|release|click|move X Y [BUTTON]" is a
 * mouse event on the display; "legend KEY" right-clicks the legend of the
 * overlay KEY; "chat TEXT" types a line into the chat window; "xclick X Y"
 * clicks the display and "keys TEXT" types a line, both through the X server;
 * "file PATH" answers the file chooser showing; "ok" presses OK in the dialog
 * showing; "shot FILE" saves the screen.  Questions: "transcript" (the chat
 * window's text), "markers baseline|point" (name and display pixel of the
 * first node of each marker), "glyphs" (the drawing's glyphs), "tools" (the
 * tools running and the active one).  Each line is answered by "DONE line".
 */
public class CollaborationRun {
	/**
	 * Set once by main before READY is printed, and read by every command after that.
	 */
	private static MainManager manager;
	private static DisplayManager displayManager;
	private static MainWindow window;
	private static Display display;

	/**
	 * Only a field declared in exactly class c is found, not an inherited one, so c must be the
	 * declaring class or getDeclaredField throws; setAccessible lifts the private access check.
	 */
	private static Object field(Object object, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}

	public static void main(String[] args) throws Exception {
		// the client reads its own input, which never ends; this reads the real one
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Nothing is ever written to this pipe, so the client's own reads of standard input wait
		// instead of taking the commands.
		java.io.PipedOutputStream held = new java.io.PipedOutputStream();
		System.setIn(new java.io.PipedInputStream(held));
		// FXC.main runs on another thread so that this one can go on to find the window and read
		// commands while the client starts.
		new Thread() {
			public void run() {
				FXC.main(new String[0]);
			}
		}.start();
		// The loop ends only once a MainWindow has been seen and its manager's
		// depictableSourceManager field is non-null; each pass rescans all frames, so the last
		// MainWindow found wins.
		while (manager == null || field(manager, MainManager.class, "depictableSourceManager") == null) {
			Thread.sleep(500);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof MainWindow) {
					window = (MainWindow)frame;
					manager = (MainManager)field(frame, MainWindow.class, "mainManager");
				}
			}
		}
		Thread.sleep(1000);
		displayManager = (DisplayManager)field(manager, MainManager.class, "displayManager");
		// find returns only showing components, so the display must already be on screen, or
		// display stays null and every mouse command throws.
		display = (Display)find(window, Display.class, null);
		System.out.println("READY");
		String line;
		while ((line = in.readLine()) != null) {
			try {
				// A failing command's stack trace goes to standard output, where the test collects
				// it, and the DONE line still follows, so the test never waits on a failed
				// command.
				perform(line);
			} catch (Exception e) {
				e.printStackTrace(System.out);
			}
			System.out.println("DONE " + line);
		}
		System.exit(0);
	}

	/** The first showing component of a class (and with the text, if given) under a container. */
	private static Component find(Container container, Class<?> c, String text) {
		for (Component child : container.getComponents()) {
			// A match is tested before descending, so an outer match wins over one nested in it;
			// containers are searched whether or not they show, but their children can match only
			// if they show.
			if (c.isInstance(child) && child.isShowing() && (text == null || text.equals(text(child)))) {
				return child;
			}
			if (child instanceof Container) {
				Component found = find((Container)child, c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A button gives its text when non-empty, else its tool tip, so icon-only tool-bar buttons are
	 * found by tip ("button Line"); any other component gives null and matches only a search
	 * without text.
	 */
	private static String text(Component c) {
		return c instanceof AbstractButton ? (((AbstractButton)c).getText() != null && ((AbstractButton)c).getText().length() > 0
			? ((AbstractButton)c).getText() : ((AbstractButton)c).getToolTipText()) : null;
	}

	/** Waits for a showing component of the class in any window. */
	private static Component waitFor(Class<?> c, String text) throws Exception {
		// Up to 100 passes 100 ms apart, about ten seconds, across showing windows only, so
		// dialogs and pop-ups count once visible.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				Component found = (w.isShowing() ? find(w, c, text) : null);
				if (found != null) {
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new Exception("no " + c.getSimpleName() + " " + text + " showing");
	}

	/** The item at a path of labels under a menu element. */
	private static JMenuItem item(MenuElement element, String path) {
		// Each label descends one level; a JMenu keeps its items in its pop-up menu, while the
		// menu bar or a pop-up gives its children directly. Of items sharing a label, the last
		// wins; with no match, element becomes null, so a further label throws
		// NullPointerException, and after the last label null is returned.
		for (String label : path.split("/")) {
			MenuElement found = null;
			MenuElement[] children = (element instanceof JMenu ? ((JMenu)element).getPopupMenu().getSubElements()
				: element.getSubElements());
			for (MenuElement child : children) {
				if (child instanceof JMenuItem && label.equals(((JMenuItem)child).getText())) {
					found = child;
				}
			}
			element = found;
		}
		return (JMenuItem)element;
	}

	/**
	 * invokeLater keeps this thread free when the runnable opens a modal dialog; after half a
	 * second, the empty invokeAndWait waits for events queued before it.
	 */
	private static void later(final Runnable r) throws Exception {
		SwingUtilities.invokeLater(r);
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
	}

	private static void mouse(int id, int x, int y, int button, int count) throws Exception {
		// Coordinates are relative to the display. The button mask is set only on a press or drag,
		// and the pop-up trigger flag only on a right-button press. invokeAndWait means the client
		// has handled the event before DONE is printed.
		final MouseEvent event = new MouseEvent(display, id, System.currentTimeMillis(),
			(id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED ? InputEvent.getMaskForButton(button) : 0), x, y, count,
			button == MouseEvent.BUTTON3 && id == MouseEvent.MOUSE_PRESSED, button);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				display.dispatchEvent(event);
			}
		});
	}

	static void perform(String line) throws Exception {
		String[] words = line.split(" ");
		// rest is everything after the first space, so labels and text keep their spaces; words
		// supplies the numeric arguments.
		String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
		if (words[0].equals("menu")) {
			final JMenuItem item = item(window.getJMenuBar(), rest);
			later(new Runnable() { public void run() { item.doClick(0); } });
		} else if (words[0].equals("popup")) {
			final JMenuItem item = item((JPopupMenu)waitFor(JPopupMenu.class, null), rest);
			later(new Runnable() { public void run() { item.doClick(0); } });
		} else if (words[0].equals("button")) {
			final AbstractButton button = (AbstractButton)find(window, AbstractButton.class, rest);
			later(new Runnable() { public void run() { button.doClick(0); } });
		} else if (words[0].equals("press") || words[0].equals("release") || words[0].equals("move")) {
			int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
			int button = (words.length > 3 ? Integer.parseInt(words[3]) : MouseEvent.BUTTON1);
			// A move carries no button: "move 120 80" gives MOUSE_MOVED at (120,80) with NOBUTTON.
			// The optional fourth word is an AWT button number, 3 being the right button.
			mouse(words[0].equals("press") ? MouseEvent.MOUSE_PRESSED : words[0].equals("release") ? MouseEvent.MOUSE_RELEASED
				: MouseEvent.MOUSE_MOVED, x, y, words[0].equals("move") ? MouseEvent.NOBUTTON : button, 1);
		} else if (words[0].equals("click")) {
			int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
			int button = (words.length > 3 ? Integer.parseInt(words[3]) : MouseEvent.BUTTON1);
			// A click is the three events a real one gives, in order: press, release, then
			// clicked, each with a count of 1.
			mouse(MouseEvent.MOUSE_PRESSED, x, y, button, 1);
			mouse(MouseEvent.MOUSE_RELEASED, x, y, button, 1);
			mouse(MouseEvent.MOUSE_CLICKED, x, y, button, 1);
		} else if (words[0].equals("xclick")) {
			// Robot works in screen coordinates, so the display's origin is added: with the
			// display at (0,55), "xclick 150 300" moves the pointer to (150,355).
			Point p = display.getLocationOnScreen();
			Robot robot = new Robot();
			robot.mouseMove(p.x + Integer.parseInt(words[1]), p.y + Integer.parseInt(words[2]));
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.waitForIdle();
		} else if (words[0].equals("keys")) {
			Robot robot = new Robot();
			FXCDisplayTest.type(robot, rest);
			robot.waitForIdle();
		} else if (words[0].equals("legend")) {
			Point p = legend(Long.parseLong(words[1]));
			// The right press carries the pop-up trigger flag (see mouse), so the pop-up menu a
			// following "popup" command looks for can appear.
			mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, MouseEvent.BUTTON3, 1);
			mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y, MouseEvent.BUTTON3, 1);
		} else if (words[0].equals("chat")) {
			// The last chat window listed is used; with none open, chat stays null and field
			// throws.
			ChatWindow chat = null;
			for (Window w : Window.getWindows()) {
				if (w instanceof ChatWindow) {
					chat = (ChatWindow)w;
				}
			}
			final JTextComponent area = (JTextComponent)field(chat, ChatWindow.class, "contributeArea");
			final String text = rest;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					area.setText(text);
					area.dispatchEvent(new KeyEvent(area, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER,
						'\n'));
				}
			});
		} else if (words[0].equals("transcript")) {
			// Prints one TRANSCRIPT line for each chat window, each text bit after a '|', e.g.
			// "TRANSCRIPT|Hello from Ann"; with no chat window, nothing is printed.
			for (Window w : Window.getWindows()) {
				if (w instanceof ChatWindow) {
					Object pane = field(w, ChatWindow.class, "conversationArea");
					StringBuilder text = new StringBuilder("TRANSCRIPT");
					for (Object bit : (java.util.List<?>)field(pane, TextDisplayPane.class, "textBits")) {
						// getField finds only a public field, possibly inherited, unlike field();
						// setAccessible lets it be read even when the bit's class is not public.
						Field f = bit.getClass().getField("text");
						f.setAccessible(true);
						text.append('|').append(f.get(bit));
					}
					System.out.println(text);
				}
			}
		} else if (words[0].equals("file")) {
			final JFileChooser chooser = (JFileChooser)waitFor(JFileChooser.class, null);
			final File file = new File(rest);
			later(new Runnable() {
				public void run() {
					chooser.setSelectedFile(file);
					chooser.approveSelection();
				}
			});
		} else if (words[0].equals("ok")) {
			final JButton ok = (JButton)waitFor(JButton.class, "OK");
			later(new Runnable() { public void run() { ok.doClick(0); } });
		} else if (words[0].equals("markers")) {
			// Any word but "baseline" selects the point tool.
			markers(words[1].equals("baseline") ? Tool.BASELINE : Tool.POINT);
		} else if (words[0].equals("glyphs")) {
			Tool tool = displayManager.getTool(Tool.SCRIBBLE);
			// With no drawing tool running, the empty list gives "GLYPHS 0"; otherwise, e.g.,
			// "GLYPHS 2 Line Annotation", simple class names in list order.
			ArrayList<BroadcastItem> items = (tool == null ? new ArrayList<BroadcastItem>() : ((ScribbleClient)tool).items());
			StringBuilder text = new StringBuilder("GLYPHS " + items.size());
			synchronized (items) {
				for (BroadcastItem item : items) {
					text.append(' ').append(item.getClass().getSimpleName());
				}
			}
			System.out.println(text);
		} else if (words[0].equals("tools")) {
			LayerManager layers = (LayerManager)field(manager, MainManager.class, "layerManager");
			// Whether tool slots 0, 1 and 2 are running, then the active one, e.g. "TOOLS true
			// false false active 0".
			System.out.println("TOOLS " + (displayManager.getTool(0) != null) + " " + (displayManager.getTool(1) != null) + " "
				+ (displayManager.getTool(2) != null) + " active " + layers.activeTool());
		} else if (words[0].equals("shot")) {
			Thread.sleep(1000);
			ImageIO.write(new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize())), "png",
				new File(rest));
		}
	}

	/** The middle of the legend of an overlay. */
	private static Point legend(long key) throws Exception {
		LayerManager layers = (LayerManager)field(manager, MainManager.class, "layerManager");
		DepictableCache cache = (DepictableCache)field(manager, MainManager.class, "cache");
		int index = layers.overlayOf(key);
		// The legend's row counts the underlays, then the maps only while their labels show, then
		// the overlay's index: 2 underlays, labels showing for 1 map and overlay index 0 give row
		// 3.
		int base = layers.numUnderlays() + (layers.mapLabelsShowing() ? layers.numMaps() : 0);
		Method displacement = DisplayManager.class.getDeclaredMethod("getVerticalDisplacementOfLegend", int.class);
		displacement.setAccessible(true);
		Depictable depictable = cache.getProductForFrame(key, displayManager.getFrameIndex());
		// The depictable needs the display's Graphics to measure its legend; it is disposed once
		// the bounds are known.
		Graphics g = display.getGraphics();
		Rectangle r = depictable.getLegendBounds(g, ((Integer)displacement.invoke(displayManager, index + base)).intValue());
		g.dispose();
		// The centre is in display coordinates, as mouse expects: bounds (700,600,80,20) give
		// (740,610).
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	/** Prints the display pixel of the first node of each marker of the baseline or point tool. */
	private static void markers(int type) throws Exception {
		// With no tool in that slot, "MARKERS none" is printed, which the test's marker() then
		// fails to match.
		MarkerClient tool = (MarkerClient)displayManager.getTool(type);
		if (tool == null) {
			System.out.println("MARKERS none");
			return;
		}
		// The tool's own converter maps a Coordinate to a display pixel, so the printed pixels are
		// where a click on the display reaches the marker.
		ScribbleCoordConverter converter = (ScribbleCoordConverter)field(tool, MarkerClient.class, "converter");
		ArrayList<BroadcastItem> items = tool.items();
		StringBuilder text = new StringBuilder("MARKERS");
		synchronized (items) {
			for (BroadcastItem item : items) {
				final Coordinate[] location = new Coordinate[1];
				String name;
				// Items that are not Baselines are cast to MovablePoint; a baseline's location is
				// the first of its points.
				if (item instanceof Baseline) {
					name = ((Baseline)item).getName();
					location[0] = ((Baseline)item).getPoints().get(0);
				} else {
					name = ((MovablePoint)item).getName();
					((MovablePoint)item).getLocation(new fsl.tools.glyph.CoordConverter() {
						public Point convert(Coordinate c) {
							location[0] = c;
							return new Point();
						}
						public Coordinate convert(Point p) {
							return null;
						}
						public Point convert(Coordinate c, boolean resetLastHRA) {
							return convert(c);
						}
					});
				}
				Point p = converter.convert(location[0]);
				// Each marker adds, e.g., " A 312,204" after "MARKERS".
				text.append(' ').append(name).append(' ').append(p.x).append(',').append(p.y);
			}
		}
		System.out.println(text);
	}
}
