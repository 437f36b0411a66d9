/*
 * Runs a full ScribbleClient inside Swing for tests. It builds the menus and popups from the menu
 * file, a 600 by 600 panel and a proxy that stands in for the client's user, then connects. Each
 * line of standard input is run on the event dispatch thread through invokeAndWait and followed by
 * "DONE line", so a test knows when its effects are complete. Calls to the user proxy are printed
 * as "USER name args"; those asking for a file, a dialog or a string consume answers queued
 * earlier by "answer". All state is held in static fields that start fills in, so start must run
 * before perform.
 */
package fsl.tools.scribble;

import fsl.broadcast.BroadcastItem;
import fsl.depict.DGMDepictable;
import fsl.depict.Depictable;
import fsl.gui.ClientCommunicator;
import fsl.gui.ComponentManager;
import fsl.gui.DialogContent;
import fsl.gui.InputHandler;
import fsl.gui.MenuAndToolBarFactory;
import fsl.gui.ModalDialog;
import fsl.gui.PopupMenu;
import fsl.net.ClientInfo;
import fsl.net.URL;
import fsl.script.ScriptClientManager;
import fsl.tools.glyph.Annotation;
import fsl.tools.glyph.ApplicationEnvironment;
import fsl.tools.glyph.Contour;
import fsl.tools.glyph.Glyph;
import fsl.tools.glyph.MultiPointGlyph;
import fsl.tools.glyph.WindBarb;
import fsl.util.DisplayProperties;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.ProductInfo;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * A ScribbleClient run as a program for the tests, set up and driven as
 * DisplayManager drives it: args are the menu file holding the drawing
 * settings and the dispatcher's URL.  Each line of standard input is a mouse
 * event on the 600 by 600 pixel display (press, release, click, move, drag),
 * a command, toggle or choice event, typed text or a key, a frame or loop
 * change, a watch/warning file or DGM overlays to load, or a question: list (the glyphs),
 * pixel (a color of the painted display), popup (the items of a popup menu),
 * menu (clicks an item of the Drawing popup menu) or aor (the color of a
 * WFO's area of responsibility).  The user's answers are queued beforehand
 * with answer: "file PATH|OPTION..." (the file chosen in the next file
 * chooser, after clicking the accessory's check boxes whose labels hold the
 * options), "dialog STEP|STEP..." (the steps done in the next dialog before
 * OK: LABEL=VALUE sets the field after a label, tab NAME shows a tab, pick
 * VALUE chooses VALUE in the combo box showing it, click TEXT presses a
 * button) or "string TEXT"; a
 * question with no answer queued is cancelled.  scripts connects the script
 * client manager; savekmz and web do what DisplayManager does to publish the
 * drawing on the web.
 */
public class ScribbleToolRun {
	/**
	 * Set by start; the input handler, the proxy and every command reach the client through this
	 * field.
	 */
	static ScribbleClient client;
	static JPanel panel;
	static HashMap<String, PopupMenu> popups = new HashMap<String, PopupMenu>();
	/**
	 * The current frame index and the loop length; loop starts at 1, so frame stays 0 until a loop
	 * command changes it.
	 */
	static int frame = 0, loop = 1;
	static URL[] dispatcher;
	static ScriptClientManager scripts;
	/**
	 * Answers queued with their kind prefix ("file ", "dialog ", "string "), consumed from the
	 * front.
	 */
	static LinkedList<String> answers = new LinkedList<String>();

	public static void main(String[] args) throws Exception {
		Logger.initialize("scribbleClient");
		final File menuFile = new File(args[0]);
		// Kept in dispatcher as well, so the scripts command can connect the script client manager
		// to the same place.
		final URL[] path = {new URL(args[1], 1129)};
		dispatcher = path;
		// Setup runs on the event dispatch thread and main waits for it; a failure prints its
		// trace to standard output and exits with status 1, so the test sees it in the output.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					start(menuFile, path);
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
					System.exit(1);
				}
			}
		});
		System.out.println(client.server() == null ? "NOT CONNECTED" : "CONNECTED");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			final String command = line;
			// Each command runs on the event dispatch thread; an exception is printed but the loop
			// goes on, and DONE is printed either way.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					try {
						perform(command);
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
					}
				}
			});
			System.out.println("DONE " + line);
		}
		client.finish();
		System.exit(0);
	}

	static void start(File menuFile, URL[] path) throws Exception {
		// Forwards menu and toolbar events to the client through the static field, which start
		// sets before the client connects.
		InputHandler handler = new InputHandler() {
			public boolean handleCommandEvent(String command, Object value) {
				return client.handleCommandEvent(command, value);
			}
			public boolean handleToggleEvent(String toggle, boolean state, Object value) {
				return client.handleToggleEvent(toggle, state, value);
			}
			public boolean handleChoiceEvent(String choice, String selection, Object value) {
				return client.handleChoiceEvent(choice, selection, value);
			}
			public void multipleCommandsStarting() {
				client.multipleCommandsStarting();
			}
			public void multipleCommandsFinished() {
				client.multipleCommandsFinished();
			}
		};
		ComponentManager componentManager = new ComponentManager(handler);
		// Only the popup menus are kept, keyed by label; the build's other products are dropped.
		for (MenuAndToolBarFactory.Product product : MenuAndToolBarFactory.build(menuFile, componentManager))
			if (product instanceof PopupMenu)
				popups.put(((PopupMenu) product).getLabel(), (PopupMenu) product);
		panel = new JPanel() {
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				client.paint(g);
			}
		};
		panel.setBackground(Color.black);
		// setSize gives the panel a size even when headless, where it is never laid out; with a
		// display it is also shown in a frame.
		panel.setSize(600, 600);
		if (!GraphicsEnvironment.isHeadless()) {
			JFrame window = new JFrame("Drawing");
			panel.setPreferredSize(new java.awt.Dimension(600, 600));
			window.getContentPane().add(panel);
			window.pack();
			window.setVisible(true);
		}
		final ClientInfo clientInfo = new ClientInfo(System.getProperty("user.name"), Color.blue);
		// One proxy implements both interfaces, so the same object is the client's user and the
		// script manager's communicator.
		ScribbleClientUser user = (ScribbleClientUser) Proxy.newProxyInstance(
			ScribbleClientUser.class.getClassLoader(), new Class[] {ScribbleClientUser.class, ClientCommunicator.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
					// Advances the frame modulo the loop length: with loop 3, frame 2 becomes 0.
					// It then still falls through to be printed and return the default.
					if (method.getName().equals("incrementFrameIndex")) {
						frame = (frame + 1) % loop;
						client.setFrameIndex(frame);
					}
					// These two return at once and are never printed.
					if (method.getName().equals("getScriptClientManager"))
						return scripts;
					if (method.getName().equals("getClientInfo"))
						return clientInfo;
					// A ScribbleClient argument is printed as "client", a component by its simple
					// class name, and anything else by its string form.
					StringBuffer text = new StringBuffer("USER " + method.getName());
					for (int i = 0; args != null && i < args.length; i++)
						text.append(' ').append(args[i] instanceof ScribbleClient ? "client"
							: args[i] instanceof Component ? args[i].getClass().getSimpleName() : args[i]);
					System.out.println(text);
					if (method.getName().equals("getUserFile"))
						return userFile(args);
					if (method.getName().equals("getUserInputViaDialog"))
						return Boolean.valueOf(userDialog(args));
					if (method.getName().equals("getUserString"))
						return answer("string ");
					// Unhandled methods return false for boolean, 0 for int and null for every
					// other return type.
					return method.getReturnType() == boolean.class ? Boolean.FALSE
						: method.getReturnType() == int.class ? Integer.valueOf(0) : null;
				}
			});
		// Created after the proxy exists; the proxy hands it out later through
		// getScriptClientManager.
		scripts = new ScriptClientManager((ClientCommunicator) user);
		StateHolder stateHolder = new StateHolder(new File(System.getProperty("fxc.home"),
			"fsl/data/state/scribbleToolRun.state"));
		// The client gets the same popups, component manager and panel the input handler and
		// painting use.
		client = new ScribbleClient(user, panel, popups, stateHolder, DisplayProperties.DEFAULT, componentManager,
			"BOU", false);
		client.setDisplaySize(600, 600);
		client.setScale("Regional");
		client.setLoopLength(loop, false);
		client.setFrameIndex(frame);
		client.setAnimation(false);
		client.setZoom(1.0f, 0.0f, 0.0f);
		client.connect(path, clientInfo);
		client.setActive(true);
		client.setShowing(true);
	}

	static void perform(String line) throws Exception {
		// words splits on single spaces; rest is everything after the first space ("" when there
		// is none) and serves commands whose argument holds spaces or '|'.
		String[] words = line.split(" ");
		String rest = line.indexOf(' ') < 0 ? "" : line.substring(line.indexOf(' ') + 1);
		String verb = words[0];
		if (verb.equals("press") || verb.equals("release") || verb.equals("move") || verb.equals("drag")
			|| verb.equals("click")) {
			// Forms: "press X Y B", "release X Y B", "move X Y", "drag X Y" and "click X Y COUNT
			// B". For a click the button is the last word and the count is words[3]; a move uses
			// no button and a drag button 1.
			int x = Integer.parseInt(words[1]), y = Integer.parseInt(words[2]);
			int button = verb.equals("move") ? MouseEvent.NOBUTTON : verb.equals("drag") ? MouseEvent.BUTTON1
				: Integer.parseInt(words[words.length - 1]);
			int id = verb.equals("press") ? MouseEvent.MOUSE_PRESSED : verb.equals("release") ? MouseEvent.MOUSE_RELEASED
				: verb.equals("move") ? MouseEvent.MOUSE_MOVED : verb.equals("drag") ? MouseEvent.MOUSE_DRAGGED
				: MouseEvent.MOUSE_CLICKED;
			int count = verb.equals("click") ? Integer.parseInt(words[3]) : 1;
			// Only press and drag carry the button's down mask. The popup trigger flag is set for
			// button 3, and a drag event reports NOBUTTON as its button. For example, "press 10 20
			// 3" gives MOUSE_PRESSED with the button 3 mask and the popup trigger set.
			int modifiers = verb.equals("drag") || verb.equals("press") ? InputEvent.getMaskForButton(button) : 0;
			MouseEvent event = new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, x, y, count,
				button == MouseEvent.BUTTON3, verb.equals("drag") ? MouseEvent.NOBUTTON : button);
			// The event is handed over only if the client asks for it, along with a Graphics that
			// is disposed afterwards.
			if (client.isMouseEventWanted(event)) {
				Graphics g = graphics();
				client.handleMouseEvent(event, g);
				g.dispose();
			}
		} else if (verb.equals("command")) {
			client.handleCommandEvent(rest, null);
		} else if (verb.equals("choice")) {
			// The form is "NAME|SELECTION"; without '|', substring(0, -1) throws and the exception
			// is printed.
			client.handleChoiceEvent(rest.substring(0, rest.indexOf('|')), rest.substring(rest.indexOf('|') + 1), null);
		} else if (verb.equals("toggle")) {
			client.handleToggleEvent(rest.substring(0, rest.indexOf('|')),
				Boolean.parseBoolean(rest.substring(rest.indexOf('|') + 1)), null);
		} else if (verb.equals("type")) {
			// Each character is delivered straight to every key listener on the panel as a
			// KEY_TYPED event, without going through the event queue.
			for (char c : rest.toCharArray())
				for (KeyListener listener : panel.getKeyListeners())
					listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, c));
		} else if (verb.equals("key")) {
			// The key name is resolved by reflection, so "key ENTER" gives VK_ENTER and an unknown
			// name throws NoSuchFieldException. Only a press is sent, except that ENTER is also
			// followed by a typed '\n'.
			int code = KeyEvent.class.getField("VK_" + words[1]).getInt(null);
			for (KeyListener listener : panel.getKeyListeners())
				listener.keyPressed(new KeyEvent(panel, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
					KeyEvent.CHAR_UNDEFINED));
			if (code == KeyEvent.VK_ENTER)
				for (KeyListener listener : panel.getKeyListeners())
					listener.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0,
						KeyEvent.VK_UNDEFINED, '\n'));
		} else if (verb.equals("frame")) {
			// The index is set as given, without wrapping it against the loop length.
			frame = Integer.parseInt(words[1]);
			client.setFrameIndex(frame);
		} else if (verb.equals("loop")) {
			loop = Integer.parseInt(words[1]);
			client.setLoopLength(loop, false);
		} else if (verb.equals("watch")) {
			client.loadWatchWarningPolygon(new File(rest));
		} else if (verb.equals("overlays") || verb.equals("overlay")) {
			// DGM files converted as DisplayManager.loadLayerAsDrawing asks: one per frame ("" for none), or
			// one for the frame given.
			String[] files = verb.equals("overlays") ? rest.split("\\|", -1) : new String[] {words[2]};
			Depictable[] depictables = new Depictable[files.length];
			for (int i = 0; i < files.length; i++) {
				if (files[i].length() == 0)
					continue;
				// The index is used as both the depictable's and the product's number. Each
				// depictable is set up like the display: 600 by 600, BOU localization, Regional
				// scale and no zoom.
				depictables[i] = new DGMDepictable(i, new File(files[i]), 0,
					new ProductInfo(i, false, false, 0, 0, "DGM", null, null));
				LocalizationInfo localization = LocalizationInfo.getLocalizationInfo("BOU");
				depictables[i].setDisplaySize(600, 600);
				depictables[i].setLocalization(localization);
				depictables[i].setScale(localization.getScale("Regional"));
				depictables[i].setZoom(1.0f, 0.0f, 0.0f);
			}
			if (verb.equals("overlays"))
				client.loadDepictablesAsDrawing(depictables, null, Color.white, 2, Color.yellow, 12, Color.red, 14);
			else
				client.loadDepictableAsDrawing(Integer.parseInt(words[1]), depictables[0], null, Color.white, 2,
					Color.yellow, 12, Color.red, 14);
		} else if (verb.equals("answer")) {
			// The whole answer is kept with its kind prefix, which answer() later checks and
			// strips.
			answers.add(rest);
		} else if (verb.equals("scripts")) {
			System.out.println(scripts.connect(dispatcher) ? "SCRIPTS CONNECTED" : "SCRIPTS NOT CONNECTED");
		} else if (verb.equals("savekmz")) {
			client.saveDrawingAsKMZ();
		} else if (verb.equals("web")) {
			client.enableWebDrawing(null);
		} else if (verb.equals("aor")) {
			// Prints the color as r,g,b, or "none" when the identifier has none.
			Color c = ApplicationEnvironment.getApplicationEnvironment().getAreaOfResponsibilityColorForIdentifier(rest);
			System.out.println("AOR " + rest + " " + (c == null ? "none" : c.getRed() + "," + c.getGreen() + "," + c.getBlue()));
		} else if (verb.equals("list")) {
			// Prints "LIST n" and then one ITEM line per glyph while holding the list's lock; the
			// Graphics is only used to measure bounding rectangles.
			ArrayList<BroadcastItem> items = client.items();
			Graphics g = graphics();
			synchronized (items) {
				System.out.println("LIST " + items.size());
				for (BroadcastItem item : items)
					System.out.println("ITEM " + describe((Glyph) item, g));
			}
			g.dispose();
		} else if (verb.equals("pixel")) {
			// The client is painted into a new image rather than the panel. A new TYPE_INT_RGB
			// image starts black like the panel's background, and a coordinate outside 0 to 599
			// makes getRGB throw.
			BufferedImage image = new BufferedImage(600, 600, BufferedImage.TYPE_INT_RGB);
			Graphics g = image.getGraphics();
			client.paint(g);
			g.dispose();
			Color c = new Color(image.getRGB(Integer.parseInt(words[1]), Integer.parseInt(words[2])));
			System.out.println("PIXEL " + words[1] + " " + words[2] + " " + c.getRed() + " " + c.getGreen() + " "
				+ c.getBlue());
		} else if (verb.equals("popup")) {
			StringBuffer text = new StringBuffer("POPUP");
			// An unknown popup name gives null, which describe skips, so only "POPUP" is printed.
			describe(popups.get(rest), text);
			System.out.println(text);
		} else if (verb.equals("menu")) {
			// Clicks the item at the path of labels, such as "Color/255 0 0".
			MenuElement element = popups.get(ScribbleCommandUser.POPUP_MENU_DRAWING);
			// Each label selects the last matching item among the current element's children. A
			// label that matches nothing leaves element null, and the next step or the final click
			// then throws.
			for (String label : rest.split("/")) {
				MenuElement found = null;
				for (MenuElement child : children(element))
					if (child instanceof JMenuItem && ((JMenuItem) child).getText().equals(label))
						found = child;
				element = found;
			}
			((JMenuItem) element).doClick(0);
			// The popup is hidden after the click.
			popups.get(ScribbleCommandUser.POPUP_MENU_DRAWING).setVisible(false);
		}
	}

	/**
	 * Returns the next answer queued of the kind, without its kind, or null.
	 */
	static String answer(String kind) {
		// Only the head of the queue is examined: if it is of another kind, it stays and null is
		// returned. Answers must therefore be queued in the order the questions come.
		if (answers.isEmpty() || !answers.getFirst().startsWith(kind))
			return null;
		return answers.removeFirst().substring(kind.length());
	}

	/**
	 * Shows a file chooser with the accessory panel of the request, clicks
	 * the check boxes asked for and approves the file queued.
	 */
	static File[] userFile(Object[] args) {
		// Without a queued file answer no chooser is shown and null is returned, which the caller
		// takes as cancelled.
		String answer = answer("file ");
		if (answer == null)
			return null;
		String[] parts = answer.split("\\|");
		// The accessory, if any, is the last argument; the chooser type is whichever of the first
		// two arguments is an Integer, with 0 opening an open dialog and anything else a save
		// dialog.
		JComponent accessory = args[args.length - 1] instanceof JComponent ? (JComponent) args[args.length - 1] : null;
		int type = (Integer) (args[0] instanceof Integer ? args[0] : args[1]);
		final JFileChooser chooser = new JFileChooser();
		chooser.setAccessory(accessory);
		chooser.setSelectedFile(new File(parts[0]));
		// Each option matches by substring against the button's text, with HTML tags turned into
		// spaces and space runs collapsed. Each matching button is clicked, toggling it, and the
		// resulting state of every button is printed as an OPTION line.
		for (int i = 1; i < parts.length; i++)
			for (Component c : components(accessory))
				if (c instanceof AbstractButton && ((AbstractButton) c).getText().replaceAll("<[^>]*>", " ")
					.replaceAll(" +", " ").contains(parts[i]))
					((AbstractButton) c).doClick(0);
		for (Component c : components(accessory))
			if (c instanceof AbstractButton)
				System.out.println("OPTION " + ((AbstractButton) c).getText().replaceAll("<[^>]*>", " ")
					.replaceAll(" +", " ").trim() + "=" + ((AbstractButton) c).isSelected());
		// The show call blocks in a modal loop that keeps dispatching events, so this one-shot
		// timer fires while the chooser is open and approves the file set beforehand.
		Timer timer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooser.approveSelection();
			}
		});
		timer.setRepeats(false);
		timer.start();
		int result = type == 0 ? chooser.showOpenDialog(panel) : chooser.showSaveDialog(panel);
		// The result pairs the chosen file with the chooser's current directory.
		return result != JFileChooser.APPROVE_OPTION ? null
			: new File[] {chooser.getSelectedFile(), chooser.getCurrentDirectory()};
	}

	/**
	 * Shows the dialog content in a ModalDialog, as MainManager does, does
	 * the steps queued in it and presses OK (Cancel if OK is disabled).
	 */
	static boolean userDialog(Object[] args) {
		String answer = answer("dialog ");
		if (answer == null)
			return false;
		String title = null;
		DialogContent content = null;
		for (Object arg : args)
			if (arg instanceof String)
				title = (String) arg;
			else if (arg instanceof DialogContent)
				content = (DialogContent) arg;
		// "dialog " with nothing after it means no steps, only pressing OK.
		final String[] steps = answer.length() == 0 ? new String[0] : answer.split("\\|");
		// The dialog's owner is the panel's window, which is null when the panel was never placed
		// in a frame.
		final ModalDialog dialog = new ModalDialog((Frame) SwingUtilities.getWindowAncestor(panel), title, content,
			null);
		Timer timer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					for (String step : steps)
						step(dialog, step);
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				// After the steps, the first enabled button labelled OK is pressed, or failing
				// that Cancel; DIALOG names the one pressed.
				for (String name : new String[] {"OK", "Cancel"})
					for (Component c : components(dialog))
						if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(name)
							&& c.isEnabled()) {
							System.out.println("DIALOG " + name);
							((AbstractButton) c).doClick(0);
							return;
						}
			}
		});
		timer.setRepeats(false);
		timer.start();
		// userDialog reports true only when execute returns 0.
		return dialog.execute() == 0;
	}

	/**
	 * Rules: "tab NAME" selects the tab in the first tabbed pane that has it. "click TEXT" presses
	 * the first showing button whose text is exactly TEXT. "pick VALUE" selects VALUE in the first
	 * showing combo box that holds it. "LABEL=VALUE" sets the first text field, combo box or list
	 * that follows a label with that text in components() order. A step that matches nothing
	 * prints NO STEP, and a LABEL step without '=' throws.
	 */
	static void step(Container dialog, String step) {
		ArrayList<Component> all = components(dialog);
		if (step.startsWith("tab ")) {
			for (Component c : all)
				if (c instanceof JTabbedPane && ((JTabbedPane) c).indexOfTab(step.substring(4)) != -1) {
					((JTabbedPane) c).setSelectedIndex(((JTabbedPane) c).indexOfTab(step.substring(4)));
					return;
				}
		} else if (step.startsWith("click ") || step.startsWith("pick ")) {
			String value = step.substring(step.indexOf(' ') + 1);
			for (Component c : all)
				if (c.isShowing() && c instanceof AbstractButton && step.startsWith("click ")
					&& value.equals(((AbstractButton) c).getText())) {
					((AbstractButton) c).doClick(0);
					return;
				} else if (c.isShowing() && c instanceof JComboBox && step.startsWith("pick ")) {
					JComboBox box = (JComboBox) c;
					for (int i = 0; i < box.getItemCount(); i++)
						if (String.valueOf(box.getItemAt(i)).equals(value)) {
							box.setSelectedIndex(i);
							return;
						}
				}
		} else {
			String label = step.substring(0, step.indexOf('=')).trim();
			String value = step.substring(step.indexOf('=') + 1);
			for (int i = 0; i < all.size(); i++)
				if (all.get(i) instanceof JLabel && label.equals(String.valueOf(((JLabel) all.get(i)).getText()).trim()))
					for (Component c : all.subList(i + 1, all.size()))
						if (c instanceof JTextComponent) {
							((JTextComponent) c).setText(value);
							return;
						} else if (c instanceof JComboBox) {
							((JComboBox) c).setSelectedItem(value);
							return;
						} else if (c instanceof JList) {
							((JList) c).setSelectedValue(value, true);
							return;
						}
		}
		System.out.println("NO STEP " + step);
	}

	/**
	 * Depth-first and pre-order, including the root itself, so "the field after a label" means the
	 * next field in the container tree; a null root gives an empty list.
	 */
	static ArrayList<Component> components(Component component) {
		ArrayList<Component> list = new ArrayList<Component>();
		if (component == null)
			return list;
		list.add(component);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				list.addAll(components(child));
		return list;
	}

	/**
	 * getGraphics returns null for a panel that is not displayable, as in headless runs; a 1 by 1
	 * image's Graphics is then used instead, so glyph bounds can still be measured.
	 */
	static Graphics graphics() {
		Graphics g = panel.getGraphics();
		return g != null ? g : new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	}

	/**
	 * A JMenu's only sub-element is its popup menu rather than an item, so this steps into that
	 * popup to reach the menu's items.
	 */
	static MenuElement[] children(MenuElement element) {
		MenuElement[] children = element.getSubElements();
		if (children.length == 1 && !(children[0] instanceof JMenuItem))
			return children[0].getSubElements();
		return children;
	}

	/**
	 * Builds text such as " [ Color [ 255_0_0* ] - Delete ]": spaces in labels become underscores,
	 * '*' marks a selected item, '-' a separator, and submenus nest in brackets.
	 */
	static void describe(MenuElement element, StringBuffer text) {
		if (element instanceof JMenu || element instanceof PopupMenu) {
			Component[] items = element instanceof JMenu ? ((JMenu) element).getMenuComponents()
				: ((PopupMenu) element).getComponents();
			text.append(" [");
			for (Component item : items) {
				if (item instanceof JSeparator)
					text.append(" -");
				else if (item instanceof JMenuItem) {
					text.append(" ").append(((JMenuItem) item).getText().replace(' ', '_'));
					if (((JMenuItem) item).isSelected())
						text.append("*");
					describe((MenuElement) item, text);
				}
			}
			text.append(" ]");
		}
	}

	/**
	 * Reports the class, selection, frame and color ("none" when null), then fields specific to
	 * the glyph's type, with newlines in annotation text escaped. The bounding rectangle is added
	 * as at=x,y,w,h only when getBoundingRect returns one.
	 */
	static String describe(Glyph glyph, Graphics g) {
		Color c = glyph.getColor();
		Rectangle r = glyph.getBoundingRect(g, client.converter);
		StringBuffer text = new StringBuffer(glyph.getClass().getSimpleName());
		if (client.isSelected(glyph))
			text.append(" selected");
		text.append(" frame=").append(glyph.getFrame());
		text.append(" color=").append(c == null ? "none" : c.getRed() + "," + c.getGreen() + "," + c.getBlue());
		if (glyph instanceof MultiPointGlyph) {
			MultiPointGlyph m = (MultiPointGlyph) glyph;
			text.append(" points=").append(m.getNumPoints()).append(" closed=").append(m.isClosed());
			text.append(" thickness=").append(m.getThickness()).append(" style=").append(m.getLineStyle());
			text.append(" adornments=").append(m.getAdornments().length);
		}
		if (glyph instanceof Contour)
			text.append(" label=").append(((Contour) glyph).getValue());
		if (glyph instanceof Annotation)
			text.append(" text=").append(((Annotation) glyph).getText().replace("\n", "\\n"));
		if (glyph instanceof WindBarb)
			text.append(" speed=").append(((WindBarb) glyph).getSpeed());
		if (r != null)
			text.append(" at=").append(r.x).append(',').append(r.y).append(',').append(r.width).append(',')
				.append(r.height);
		return text.toString();
	}
}
