/*
 * Builds a menu bar, a popup menu and a tool bar from the EveryKeyword.txt resource through
 * MenuAndToolBarFactory.build, and shows them in a frame. The tests click them with a Robot, or
 * call doClick on the event dispatch thread. Each action reaches the recording InputHandler, whose
 * strings gather in a synchronized list that waitForEvents polls and then clears. Other tests set
 * choices, dynamic options and exclusive sets through the ComponentManager and check the widgets,
 * and the last drags a tool bar out of a ToolBarContainer. All Swing work goes through onEdt, and
 * the class is skipped when headless.
 */
package fsl.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fsl.util.StateHolder;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * MenuAndToolBarFactory.build on a menu file using every keyword of its
 * grammar: the menus and tool bars come out, and clicks reach the
 * InputHandler. Runs under a display (Xvfb in CI); skipped when headless.
 */
public class MenuAndToolBarFactoryTest {
	/**
	 * Synchronized, because the handler appends on the event dispatch thread while the test thread
	 * compares and copies the list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Each method records one string and returns true; the two bracketing calls of a
	 * multiple-command item show as "starting" and "finished".
	 */
	private final InputHandler handler = new InputHandler() {
		public boolean handleCommandEvent(String command, Object value) {
			events.add("command " + command);
			return true;
		}
		public boolean handleToggleEvent(String toggle, boolean state, Object value) {
			events.add("toggle " + toggle + " " + state);
			return true;
		}
		public boolean handleChoiceEvent(String choice, String selection, Object value) {
			events.add("choice " + choice + " " + selection);
			return true;
		}
		public void multipleCommandsStarting() {
			events.add("starting");
		}
		public void multipleCommandsFinished() {
			events.add("finished");
		}
	};
	private ComponentManager manager;
	private MenuBar menuBar;
	private PopupMenu popup;
	private ToolBar toolBar;
	private JFrame frame;
	private Robot robot;

	interface EdtTask {
		void run() throws Exception;
	}

	/**
	 * Runs the task with invokeAndWait and rethrows on the calling thread whatever it threw, so
	 * assertions inside a task fail the test. Errors, AssertionError among them, are rethrown as
	 * they are, and any other Throwable as an Exception.
	 */
	static void onEdt(final EdtTask task) throws Exception {
		final Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					task.run();
				} catch (Throwable ex) {
					failure[0] = ex;
				}
			}
		});
		if (failure[0] instanceof Error) {
			throw (Error)failure[0];
		} else if (failure[0] != null) {
			throw (Exception)failure[0];
		}
	}

	@Before
	public void build() throws Exception {
		// On a headless display the assumption marks each test skipped rather than failed.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File file = new File(getClass().getResource("EveryKeyword.txt").toURI());
		onEdt(new EdtTask() {
			public void run() {
				manager = new ComponentManager(handler);
				// The products come as menu bar, popup and tool bar, in that order; null means the
				// file was refused.
				MenuAndToolBarFactory.Product[] products = MenuAndToolBarFactory.build(file, manager);
				assertNotNull("the file was refused", products);
				assertEquals(3, products.length);
				menuBar = (MenuBar)products[0];
				popup = (PopupMenu)products[1];
				toolBar = (ToolBar)products[2];
				frame = new JFrame("menus");
				frame.setJMenuBar(menuBar);
				frame.getContentPane().add(toolBar, BorderLayout.NORTH);
				frame.setSize(900, 300);
				frame.setLocation(50, 50);
				frame.setVisible(true);
			}
		});
		// The Robot waits 30 ms after each action. Events raised while the frame appeared are
		// cleared, so each test starts from an empty list.
		robot = new Robot();
		robot.setAutoDelay(30);
		robot.waitForIdle();
		events.clear();
	}

	@After
	public void dispose() throws Exception {
		if (frame != null) {
			onEdt(new EdtTask() {
				public void run() {
					frame.dispose();
				}
			});
		}
	}

	/**
	 * A component matches by its menu text or by its tooltip, which is how tool bar buttons and
	 * combo boxes are found; if none matches, the failure lists all candidates.
	 */
	static Component find(Component[] components, String text) {
		for (Component c : components) {
			if (c instanceof JMenuItem && text.equals(((JMenuItem)c).getText())
				|| c instanceof javax.swing.JComponent && text.equals(((javax.swing.JComponent)c).getToolTipText())) {
				return c;
			}
		}
		throw new AssertionError("no component " + text + " in " + Arrays.asList(components));
	}

	/**
	 * The centre is read on the event dispatch thread, since it needs the layout; the press and
	 * release then come from the test thread, and it waits until the event queue is idle.
	 */
	void click(final Component c) throws Exception {
		final Point[] p = new Point[1];
		onEdt(new EdtTask() {
			public void run() {
				p[0] = c.getLocationOnScreen();
				p[0].translate(c.getWidth() / 2, c.getHeight() / 2);
			}
		});
		robot.mouseMove(p[0].x, p[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/**
	 * Polls for up to 100 × 50 ms = 5 seconds until the events equal the expected list. It then
	 * asserts on a copy, so late or extra events show in the failure, and clears the list for the
	 * next step.
	 */
	void waitForEvents(String... expected) throws InterruptedException {
		List<String> wanted = Arrays.asList(expected);
		for (int i = 0; i < 100 && !events.equals(wanted); i++) {
			Thread.sleep(50);
		}
		assertEquals(wanted, new ArrayList<String>(events));
		events.clear();
	}

	/** Clicks a menu and waits for its items to show. */
	void open(JMenu m) throws Exception {
		click(m);
		// Up to 5 seconds for the popup to appear, because its items can be clicked only once they
		// are on screen.
		for (int i = 0; i < 100 && !m.isPopupMenuVisible(); i++) {
			Thread.sleep(50);
		}
		robot.waitForIdle();
	}

	/** Clicks the menu item of the menu bar's menu. */
	void clickMenuItem(int menu, String item) throws Exception {
		JMenu m = menuBar.getMenu(menu);
		open(m);
		click(find(m.getMenuComponents(), item));
	}

	@Test(timeout = 60000)
	public void clicksOnBuiltMenusAndToolBarReachTheInputHandler() throws Exception {
		assertEquals("Main", menuBar.getName());
		assertEquals("General", popup.getLabel());
		assertEquals("Loop", toolBar.getName());
		assertEquals("File", menuBar.getMenu(0).getText());
		assertEquals("Pointer", menuBar.getMenu(1).getText());
		// "Empty" is a menu built with no items.
		assertFalse("an empty menu is disabled",
			find(menuBar.getMenu(0).getMenuComponents(), "Empty").isEnabled());

		click(find(toolBar.getComponents(), "First"));
		waitForEvents("command stepFrame first");
		clickMenuItem(0, "Open");
		waitForEvents("command open");
		clickMenuItem(0, "Animate");
		waitForEvents("toggle animate true");
		// The manager holds the toggle's state as well as reporting it to the handler.
		assertTrue(manager.getToggle("animate"));
		// The speed choice is offered both as tool bar buttons and as a menu item, and each switch
		// is reported whichever widget makes it. It ends on slow, so the later "Open and Animate"
		// is a change to fast.
		click(find(toolBar.getComponents(), "Fast"));
		waitForEvents("choice speed fast");
		click(find(toolBar.getComponents(), "Slow"));
		waitForEvents("choice speed slow");
		clickMenuItem(0, "Fast");
		waitForEvents("choice speed fast");
		click(find(toolBar.getComponents(), "Slow"));
		waitForEvents("choice speed slow");
		clickMenuItem(1, "Select");
		waitForEvents("command select");

		// a command item with settings: the toggle and choice change only when they differ
		onEdt(new EdtTask() {
			public void run() {
				// With animate reset to false and speed slow, the first click changes both
				// settings, so the command, the toggle and the choice all come inside the
				// starting/finished bracket.
				manager.setToggle("animate", false);
				((JMenuItem)find(menuBar.getMenu(0).getMenuComponents(), "Open and Animate")).doClick();
			}
		});
		waitForEvents("starting", "command open", "toggle animate true", "choice speed fast", "finished");
		onEdt(new EdtTask() {
			public void run() {
				((JMenuItem)find(menuBar.getMenu(0).getMenuComponents(), "Open and Animate")).doClick();
			}
		});
		// The second click finds animate true and speed fast already, so only the command is
		// reported.
		waitForEvents("starting", "command open", "finished");

		onEdt(new EdtTask() {
			public void run() {
				((JMenuItem)find(popup.getComponents(), "Normal Zoom")).doClick();
			}
		});
		waitForEvents("command zoomNormal");
	}

	/** Whether the box draws a separator under its item. */
	static boolean separatorUnder(JComboBox box, int index) {
		// Asks the renderer for the component it would draw for that item and looks for a
		// JSeparator among its children; a renderer that is not a container never counts as having
		// one.
		Component c = box.getRenderer().getListCellRendererComponent(new JList(), box.getItemAt(index), index, false, false);
		return c instanceof Container && !all((Container)c, JSeparator.class).isEmpty();
	}

	/**
	 * Only direct children are searched, not deeper levels.
	 */
	static List<Component> all(Container c, Class type) {
		List<Component> found = new ArrayList<Component>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(child);
			}
		}
		return found;
	}

	@Test(timeout = 60000)
	public void comboBoxesChooseTheirValues() throws Exception {
		// The tooltips identify the three combo boxes.
		final JComboBox mapped = (JComboBox)find(toolBar.getComponents(), "Density");
		final JComboBox colors = (JComboBox)find(toolBar.getComponents(), "Color");
		final JComboBox frames = (JComboBox)find(toolBar.getComponents(), "Frames");
		onEdt(new EdtTask() {
			public void run() {
				// "2 4 '' 8": the separator goes between 4 and 8
				assertEquals(3, frames.getItemCount());
				assertTrue(separatorUnder(frames, 1));
				assertFalse(separatorUnder(frames, 2));
				// The box shows labels such as "Normal", while the manager holds the mapped values
				// such as "1.0"; index 2 is "Low", which reports 2.0.
				assertEquals("Normal", mapped.getSelectedItem().toString());
				assertEquals("1.0", manager.getChoice("density"));
				assertArrayEquals(new String[] {"0.5", "1.0", "2.0"}, manager.getChoiceOptions("density"));
				assertArrayEquals(new String[] {"2", "4", "8"}, manager.getChoiceOptions("frameCount"));
				// The colour choice holds space-separated triples of numbers, so selecting index 0
				// reports "255 0 0".
				assertEquals("0 0 255", manager.getChoice("drawColor"));
				mapped.setSelectedIndex(2);
				colors.setSelectedIndex(0);
				// Only the two selections made on the boxes are expected to reach the handler;
				// this setChoice adds no event, and afterwards the box still shows "Low".
				manager.setChoice("density", "0.5");
			}
		});
		waitForEvents("choice density 2.0", "choice drawColor 255 0 0");
		onEdt(new EdtTask() {
			public void run() {
				assertEquals("Low", mapped.getSelectedItem().toString());
			}
		});
	}

	@Test(timeout = 60000)
	public void dynamicChoiceOptionsReachTheMenuAndComboBoxAndAreKept() throws Exception {
		final JMenu area = (JMenu)find(menuBar.getMenu(0).getMenuComponents(), "Area");
		final JComboBox box = (JComboBox)find(toolBar.getComponents(), "Area");
		onEdt(new EdtTask() {
			public void run() {
				// In the menu the empty option becomes a JSeparator, giving three components,
				// while the combo box keeps only the two real options, with a separator drawn
				// under the first.
				String[] options = {"North", "", "South"};
				manager.setDynamicChoiceOptions("area", options);
				assertArrayEquals(options, manager.getDynamicChoiceOptions("area"));
				assertEquals(3, area.getMenuComponentCount());
				assertTrue(area.getMenuComponent(1) instanceof JSeparator);
				assertEquals(2, box.getItemCount());
				assertTrue(separatorUnder(box, 0));
				assertFalse(separatorUnder(box, 1));
				manager.setChoice("area", "South");
				// South is still offered, so it stays selected; later a list holding only East
				// leaves the box with no selection.
				manager.setDynamicChoiceOptions("area", new String[] {"West", "South"});
				assertEquals("the choice is kept while it is offered", "South", box.getSelectedItem());
				assertEquals("South", manager.getChoice("area"));
				box.setSelectedIndex(0);
			}
		});
		waitForEvents("choice area West");
		// Area is a submenu of the File menu, so both are opened in turn before its item is
		// clicked.
		open(menuBar.getMenu(0));
		open(area);
		click(find(area.getMenuComponents(), "South"));
		waitForEvents("choice area South");
		onEdt(new EdtTask() {
			public void run() {
				assertEquals("South", box.getSelectedItem());
				manager.setDynamicChoiceOptions("area", new String[] {"East"});
				assertEquals(null, box.getSelectedItem());
			}
		});
	}

	@Test(timeout = 60000)
	public void exclusiveSetsShowTheirChosenMenusAndSubToolBars() throws Exception {
		onEdt(new EdtTask() {
			public void run() {
				JMenu views = (JMenu)find(menuBar.getMenu(0).getMenuComponents(), "Views");
				// The tools set starts on pointer, and choosing ruler replaces the menu bar's
				// second menu, Pointer, with Ruler.
				assertEquals("pointer", manager.getExclusiveSetChoice("tools"));
				manager.setExclusiveSetChoice("tools", "ruler");
				assertEquals("Ruler", menuBar.getMenu(1).getText());
				assertEquals("ruler", manager.getExclusiveSetChoice("tools"));

				assertEquals("draw", manager.getExclusiveSetChoice("mode"));
				assertEquals("Pen", ((JMenu)views.getMenuComponent(0)).getItem(0).getText());
				// Views shows only the chosen member of the mode set, so Pen's menu gives way to
				// Rubber's and the count stays at one.
				manager.setExclusiveSetChoice("mode", "erase");
				assertEquals(1, views.getMenuComponentCount());
				assertEquals("Rubber", ((JMenu)views.getMenuComponent(0)).getItem(0).getText());

				// find fails when nothing matches, so these lines assert that Pen is on the tool
				// bar before the switch and Text after it, and the loop checks that Pen is gone.
				find(toolBar.getComponents(), "Pen");
				manager.setExclusiveSetChoice("toolSet", "text");
				find(toolBar.getComponents(), "Text");
				for (Component c : toolBar.getComponents()) {
					assertFalse("Pen".equals(((javax.swing.JComponent)c).getToolTipText()));
				}
			}
		});
	}

	@Test(timeout = 60000)
	public void draggingAToolBarOutOfItsContainerFloatsIt() throws Exception {
		// Creating the temp file and then deleting it leaves a fresh unused path, so the
		// StateHolder starts with no saved tool bar state.
		final File state = File.createTempFile("toolbars", ".state");
		state.delete();
		final ToolBar bar = new ToolBar("Drag");
		onEdt(new EdtTask() {
			public void run() {
				// Floating out of the container relies on this UI, which each new ToolBar already
				// has.
				assertTrue(bar.getUI() instanceof FloatingToolBarUI);
				// The container has to be initialized with the frame and a state holder before a
				// tool bar is added to it.
				ToolBarContainer.initialize(frame, new StateHolder(state));
				bar.add(new ToolBarButton(new javax.swing.ImageIcon()));
				ToolBarContainer.addToolBar(bar, true);
				frame.getContentPane().add(ToolBarContainer.getMainContainer(), BorderLayout.SOUTH);
				frame.validate();
			}
		});
		robot.waitForIdle();
		final Point[] p = new Point[1];
		onEdt(new EdtTask() {
			public void run() {
				p[0] = bar.getLocationOnScreen();
				// The press lands 4 pixels in from the bar's left edge, at half its height.
				p[0].translate(4, bar.getHeight() / 2);
			}
		});
		robot.mouseMove(p[0].x, p[0].y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Ten steps of 10 px right and 40 px down end 100 px right and 400 px below the start,
		// well outside the 300-pixel-high frame.
		for (int i = 1; i <= 10; i++) {
			robot.mouseMove(p[0].x + 10 * i, p[0].y + 40 * i);
		}
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
		onEdt(new EdtTask() {
			public void run() {
				Window window = SwingUtilities.getWindowAncestor(bar);
				// A floated tool bar sits in a visible JDialog; moveToolBar with nulls puts it
				// back into the frame.
				assertTrue("the tool bar is in " + window, window instanceof JDialog);
				assertTrue(window.isVisible());
				ToolBarContainer.moveToolBar(bar, null, null);
				assertEquals(frame, SwingUtilities.getWindowAncestor(bar));
			}
		});
	}
}
