package fsl.main;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * For FXCWindowsTest: starts the client (FXC.main) in
 * this JVM and works its menus and windows as a user would, a line of input
 * a step:
 * <pre>
 * menu MENU/ITEM           clicks an item of the main window's menu bar
 * button WINDOW|TEXT       clicks a button of the window whose title holds WINDOW
 * check WINDOW|TEXT|STATE  sets a check box of it
 * popup WINDOW|TEXT|ITEM   clicks an item of the menu of its menu button TEXT
 * row WINDOW|N             selects row N of its tree, list or table
 * expand WINDOW|N          expands row N of its tree
 * cell WINDOW|ROW|COL|VAL  sets a table cell (true/false)
 * field WINDOW|NAME|TEXT   sets its text field NAME (a field of its class) and presses Enter
 * answer TEXT              answers the dialog shown: a file chooser takes the file, a question its text
 * yes                      answers Yes
 * move WINDOW|X Y           moves the window (off the display)
 * click X Y                clicks the display at X, Y
 * count R G B              prints "COUNT n", the display's pixels of the colour
 * layers                   prints "LAYERS u=keys o=keys m=keys" (underlays, overlays, maps)
 * text WINDOW|NAME         prints "TEXT[...]" of its text component NAME
 * label WINDOW|TEXT        prints "LABEL ..." when a label holding TEXT shows
 * </pre>
 * Each step prints "DONE step" when done.
 */
public class FXCWindowsRun {
	/**
	 * Read by reflection from the MainWindow's mainManager field once that window exists.
	 */
	private static MainManager manager;
	private static Robot robot;

	public static void main(String[] args) throws Exception {
		// The client reads its own input (FXA's commands) to the end: it gets one that never ends.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The reader above was made on the real System.in first, so steps still come from the test
		// while the client waits on this pipe, which is never written or closed.
		System.setIn(new PipedInputStream(new PipedOutputStream()));
		new Thread() {
			public void run() {
				FXC.main(new String[0]);
			}
		}.start();
		// No time limit here; the test's 60 s wait for READY bounds it.
		while (manager == null || manager.getScriptClientManager() == null || !manager.getMainWindow().isShowing()) {
			Thread.sleep(500);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof MainWindow) {
					manager = (MainManager)get(frame, MainWindow.class, "mainManager");
				}
			}
		}
		robot = new Robot();
		System.out.println("READY");
		String line;
		while ((line = in.readLine()) != null) {
			try {
				step(line);
			} catch (Throwable e) {
				System.out.println("FAILED " + line + ": " + e);
				e.printStackTrace(System.out);
			}
			System.out.println("DONE " + line);
		}
		// Ends the JVM when the test closes input; otherwise the client's shown windows would keep
		// it running.
		System.exit(0);
	}

	static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void later(Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	static Window window(String title) throws Exception {
		// Tries 300 times, 200 ms apart (about 60 s), and returns the first showing Frame or
		// JDialog whose title contains the text.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows()) {
				String t = (w instanceof Frame ? ((Frame)w).getTitle() : w instanceof JDialog ? ((JDialog)w).getTitle() : null);
				if (w.isShowing() && t != null && t.contains(title)) {
					return w;
				}
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("no window " + title);
	}

	static void all(Component c, List<Component> out) {
		out.add(c);
		// A JMenu's items are in its popup menu, not among its children, so they are walked from
		// there.
		if (c instanceof JMenu) {
			for (MenuElement e : ((JMenu)c).getPopupMenu().getSubElements()) {
				all(e.getComponent(), out);
			}
		} else if (c instanceof Container) {
			for (Component child : ((Container)c).getComponents()) {
				all(child, out);
			}
		}
	}

	static <T> T find(Component root, Class<T> type, String text) {
		List<Component> list = new ArrayList<Component>();
		all(root, list);
		for (Component c : list) {
			// With text given, only buttons whose trimmed text equals it match; the first found
			// depth-first wins.
			if (type.isInstance(c) && (text == null || (c instanceof AbstractButton && ((AbstractButton)c).getText() != null
					&& text.equals(((AbstractButton)c).getText().trim())))) {
				return type.cast(c);
			}
		}
		throw new IllegalStateException("no " + type.getSimpleName() + " " + text);
	}

	static Object named(Window w, String name) throws Exception {
		// Walks up from the window's class, so a field declared in a superclass is found too.
		for (Class<?> c = w.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return get(w, c, name);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static JDialog dialog() throws Exception {
		// Waits up to 100 × 200 ms = 20 s; with several modal dialogs showing, the first in
		// Window.getWindows order is taken.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog)w).isModal()) {
					return (JDialog)w;
				}
			}
			Thread.sleep(200);
		}
		throw new IllegalStateException("no dialog");
	}

	static void step(String line) throws Exception {
		// "button Briefing|Add" gives command "button" and a = {"Briefing", "Add"}; a step with no
		// arguments gives a = {""}.
		String command = line.substring(0, line.indexOf(' ') == -1 ? line.length() : line.indexOf(' '));
		String[] a = line.substring(command.length()).trim().split("\\|");
		if (command.equals("layers") || command.equals("count") || command.equals("text")) {
			// what was clicked before is done first
			SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		}
		if (command.equals("menu")) {
			String[] path = a[0].split("/");
			JMenu menu = null;
			for (MenuElement e : manager.getMainWindow().getJMenuBar().getSubElements()) {
				// An unknown menu leaves menu null, which ends in find's "no JMenuItem" error.
				if (((JMenu)e).getText().equals(path[0])) {
					menu = (JMenu)e;
				}
			}
			final JMenuItem item = find(menu, JMenuItem.class, path[1]);
			later(new Runnable() { public void run() { item.doClick(); } });
		} else if (command.equals("button") || command.equals("check")) {
			final AbstractButton b = find(window(a[0]), AbstractButton.class, a[1]);
			final boolean state = (a.length > 2 && Boolean.parseBoolean(a[2]));
			// A check box is clicked only when its state differs; any other button is always
			// clicked.
			later(new Runnable() { public void run() { if (b.isSelected() != state || !b.getClass().getName().contains("CheckBox")) b.doClick(); } });
		} else if (command.equals("popup")) {
			final JMenuItem item = find(find(window(a[0]), fsl.gui.MenuButton.class, a[1]).getMenu(), JMenuItem.class, a[2]);
			later(new Runnable() { public void run() { item.doClick(); } });
		} else if (command.equals("row") || command.equals("expand")) {
			final Window w = window(a[0]);
			final int row = Integer.parseInt(a[1]);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					List<Component> list = new ArrayList<Component>();
					all(w, list);
					for (Component c : list) {
						// Acts on every showing tree, list and table; lists and tables are only
						// touched if they have that many rows.
						if (c instanceof JTree && c.isShowing() && line.startsWith("expand")) {
							((JTree)c).expandRow(row);
						} else if (c instanceof JTree && c.isShowing()) {
							((JTree)c).setSelectionRow(row);
						} else if (c instanceof JList && c.isShowing() && ((JList)c).getModel().getSize() > row) {
							((JList)c).setSelectedIndex(row);
						} else if (c instanceof JTable && c.isShowing() && ((JTable)c).getRowCount() > row) {
							((JTable)c).setRowSelectionInterval(row, row);
						}
					}
				}
			});
		} else if (command.equals("cell")) {
			// The first table found in the window; the value is always a Boolean, at row v[1],
			// column v[2].
			final JTable table = find(window(a[0]), JTable.class, null);
			final String[] v = a;
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { table.setValueAt(Boolean.valueOf(v[3]), Integer.parseInt(v[1]), Integer.parseInt(v[2])); }
			});
		} else if (command.equals("field")) {
			final JTextField field = (JTextField)named(window(a[0]), a[1]);
			final String text = a[2];
			// postActionEvent fires the field's action listeners as Enter would.
			later(new Runnable() { public void run() { field.setText(text); field.postActionEvent(); } });
		} else if (command.equals("answer") || command.equals("yes")) {
			final JDialog d = dialog();
			final String text = (a.length > 0 ? a[0] : "");
			Thread.sleep(300);
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					List<Component> list = new ArrayList<Component>();
					all(d, list);
					for (Component c : list) {
						// A file chooser takes the file and is approved without pressing any
						// button.
						if (c instanceof JFileChooser) {
							((JFileChooser)c).setSelectedFile(new File(text));
							((JFileChooser)c).approveSelection();
							return;
						}
					}
					if (line.startsWith("answer")) {
						for (Component c : list) {
							if (c instanceof JTextField && c.isShowing()) {
								((JTextField)c).setText(text);
								break;
							}
						}
					}
					// answer presses OK and yes presses Yes; the dialog must have a button with
					// exactly that text.
					find(d, AbstractButton.class, line.startsWith("answer") ? "OK" : "Yes").doClick();
				}
			});
		} else if (command.equals("move")) {
			final Window w = window(a[0]);
			final String[] xy = a[1].split(" ");
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() { w.setLocation(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])); }
			});
		} else if (command.equals("click")) {
			Point p = manager.getMainWindow().getDisplay().getLocationOnScreen();
			// Coordinates are from the display's top-left: "click 600 300" with the display at (8,
			// 60) on screen moves to (608, 360).
			robot.mouseMove(p.x + Integer.parseInt(a[0].split(" ")[0]), p.y + Integer.parseInt(a[0].split(" ")[1]));
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			robot.delay(500);
		} else if (command.equals("count")) {
			String[] rgb = a[0].split(" ");
			Color color = new Color(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]), Integer.parseInt(rgb[2]));
			Component d = manager.getMainWindow().getDisplay();
			robot.delay(1000);
			// Captures only the display component's screen area, one second after the last step.
			BufferedImage image = robot.createScreenCapture(new Rectangle(d.getLocationOnScreen(), d.getSize()));
			int n = 0;
			for (int y = 0; y < image.getHeight(); y++) {
				for (int x = 0; x < image.getWidth(); x++) {
					int p = image.getRGB(x, y);
					// Each channel must be within 39 of the given value: for "255 0 0", (230, 25,
					// 10) counts but (200, 0, 0) does not.
					if (Math.abs(((p >> 16) & 255) - color.getRed()) < 40 && Math.abs(((p >> 8) & 255) - color.getGreen()) < 40
							&& Math.abs((p & 255) - color.getBlue()) < 40) {
						n++;
					}
				}
			}
			System.out.println("COUNT " + n);
		} else if (command.equals("layers")) {
			LayerManager layers = manager.getLayerManager();
			// Each key is followed by a comma and an empty group leaves nothing after '=', e.g.
			// "LAYERS u=101, o= m=1,2,".
			StringBuilder s = new StringBuilder("LAYERS u=");
			for (int i = 0; i < layers.numUnderlays(); i++) {
				s.append(layers.underlayKey(i)).append(",");
			}
			s.append(" o=");
			for (int i = 0; i < layers.numOverlays(); i++) {
				s.append(layers.overlayKey(i)).append(",");
			}
			s.append(" m=");
			for (int i = 0; i < layers.numMaps(); i++) {
				s.append(layers.mapKey(i)).append(",");
			}
			System.out.println(s);
		} else if (command.equals("text")) {
			System.out.println("TEXT[" + ((JTextComponent)named(window(a[0]), a[1])).getText() + "]");
		} else if (command.equals("label")) {
			Window w = window(a[0]);
			// If no label matches within 300 tries of 200 ms, nothing is printed and the step
			// still ends with DONE.
			for (int i = 0; i < 300; i++) {
				List<Component> list = new ArrayList<Component>();
				all(w, list);
				for (Component c : list) {
					if (c instanceof javax.swing.JLabel && ((javax.swing.JLabel)c).getText() != null && ((javax.swing.JLabel)c).getText().contains(a[1])) {
						System.out.println("LABEL " + ((javax.swing.JLabel)c).getText());
						return;
					}
				}
				Thread.sleep(200);
			}
		} else if (command.equals("sleep")) {
			// Waits in this process, so the test's next step starts only after the delay.
			Thread.sleep(Integer.parseInt(a[0]));
		}
	}
}
