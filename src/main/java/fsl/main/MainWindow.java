package fsl.main;

import fsl.gui.ComponentManager;
import fsl.gui.FrameWindow;
import fsl.gui.MenuBar;
import fsl.gui.ModelessDialog;
import fsl.gui.ToolBar;
import fsl.gui.ToolBarContainer;
import fsl.util.DisplayCoordConverter;
import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The main window of FXC: the menu bar, the tool bars, the display and the
 * status line with its messages and clock.  Closing it exits FXC.
 **/
public class MainWindow extends FrameWindow implements CommandUser, InternalCommandUser {
	/** Names of the projections of ProductInfo, by number. **/
	private static final String[] PROJECTION_NAMES = {
		"none", "plan view", "data centered", "cross section", "time height",
		"time series", "profiler", "skew-T", "dynamic profiler"
	};

	private MainManager mainManager;
	private ComponentManager componentManager;
	private DisplayManager displayManager;
	private HashMap<String, ToolBar> toolBars = new HashMap<String, ToolBar>();
	private ModelessDialog loopPropertiesDialog, imagePropertiesDialog;
	private JLabel statusClock;
	private Display display;
	private SimpleDateFormat clockFormat = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss 'UTC'");

	/** How far the clock is ahead of the system's time, in milliseconds. **/
	private long clockOffset = 0L;

	/** Whether the clock shows a time the user set rather than the system's. **/
	private boolean clockSet = false;

	/**
	 * Creates the window.
	 *
	 * @param mainManager the manager receiving the window's events
	 * @param componentManager the manager of the menus' and tool bars' components
	 * @param displayManager the manager of what the display shows
	 * @param stateHolder the holder of the window's place and other state
	 * @param menuBar the menu bar
	 * @param toolBars the tool bars
	 **/
	public MainWindow(MainManager mainManager, ComponentManager componentManager, DisplayManager displayManager,
			StateHolder stateHolder, MenuBar menuBar, ToolBar[] toolBars) {
		super(System.getProperty("fxc.titlebar", "FX-Collaborate (FXC)"), stateHolder, false);

		this.mainManager = mainManager;
		this.componentManager = componentManager;
		this.displayManager = displayManager;

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent evt) {MainWindow.this.mainManager.handleCommandEvent(EXIT, null);}});

		setJMenuBar(menuBar);

		// Tool bars are shown unless their visibility toggle starts off.
		ToolBarContainer.initialize(this, stateHolder);
		for (ToolBar bar : toolBars) {
			String toggle = TOOLBAR_TOGGLE_PREFIX + bar.getName();

			this.toolBars.put(bar.getName(), bar);
			ToolBarContainer.addToolBar(bar, !componentManager.identifierExists(toggle) || componentManager.getToggle(toggle));
		}

		getContentPane().add(ToolBarContainer.getMainContainer(), BorderLayout.NORTH);
		getContentPane().add(display = new Display(800, 600, stateHolder, displayManager), BorderLayout.CENTER);

		// The status line: messages on the left, the clock on the right.
		JPanel statusPanel = new JPanel(new BorderLayout());
		JLabel statusMessages = new JLabel(" ");

		statusClock = new JLabel(" ");
		statusPanel.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		statusPanel.add(statusMessages, BorderLayout.CENTER);
		statusPanel.add(statusClock, BorderLayout.EAST);
		componentManager.registerBasicComponent(statusMessages, STATUS_MESSAGES);
		componentManager.registerBasicComponent(statusClock, STATUS_CLOCK);
		getContentPane().add(statusPanel, BorderLayout.SOUTH);

		clockFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		new Timer(1000, new ActionListener() {public void actionPerformed(ActionEvent evt) {showClock();}}).start();
		showClock();

		// The loop and image properties dialogs register the sliders and
		// toggles the display manager reads, so they are built now.
		loopPropertiesDialog = new ModelessDialog(this, "Loop Properties", new LoopPropertiesContent(displayManager.getForwardSpeed(),
			displayManager.getBackwardSpeed(), displayManager.getFirstFrameDwell(), displayManager.getLastFrameDwell(), componentManager), stateHolder);
		imagePropertiesDialog = new ModelessDialog(this, "Image Properties", new ImagePropertiesContent(displayManager.getFirstImageOpacity(),
			displayManager.getSecondImageOpacity(), componentManager), stateHolder);

		pack();
	}

	public Display getDisplay() { return display; }
	public ModelessDialog getLoopPropertiesDialog() { return loopPropertiesDialog; }
	public ModelessDialog getImagePropertiesDialog() { return imagePropertiesDialog; }

	/**
	 * Keeps the window's place and size.
	 **/
	public void savePlace() {
		stateHolder.add(this, ".location", getLocation());
		stateHolder.add(this, ".size", getSize());
		stateHolder.save();
	}

	/**
	 * Shows the clock's time on the status line.
	 **/
	private void showClock() {
		statusClock.setText(clockFormat.format(new Date(System.currentTimeMillis() + clockOffset)));
	}

	/**
	 * Returns the time the clock shows, or null if it shows the system's.
	 **/
	public Date getClockTime() { return clockSet ? new Date(System.currentTimeMillis() + clockOffset) : null; }

	/**
	 * Sets the clock to run from the given time, or with the system's time
	 * if it is null.
	 **/
	public void setClockTime(Date time) {
		clockSet = (time != null);
		clockOffset = (clockSet ? time.getTime() - System.currentTimeMillis() : 0L);
		showClock();
	}

	/**
	 * Sets the display's size, given as "<width>x<height>", and fits the
	 * window to it.
	 **/
	public void setDisplaySize(String size) {
		int x = size.indexOf('x');

		displayManager.setPreferredSize(new Dimension(Integer.parseInt(size.substring(0, x).trim()), Integer.parseInt(size.substring(x + 1).trim())));
		pack();
	}

	/**
	 * Shows or hides the named tool bar.
	 **/
	public void setToolBarVisible(String name, boolean visible) {
		ToolBar bar = toolBars.get(name);

		if (bar == null)
			Logger.logProblem("There is no tool bar \"" + name + "\".");
		else
			ToolBarContainer.showToolBar(bar, visible);
	}

	/**
	 * Returns the name of a projection of ProductInfo.
	 **/
	public String getProjectionName(int projection) {
		return (projection >= 0 && projection < PROJECTION_NAMES.length) ? PROJECTION_NAMES[projection] : "unknown";
	}

	public boolean handleCommandEvent(String command, Object arg) { return mainManager.handleCommandEvent(command, arg); }
	public boolean handleToggleEvent(String toggle, boolean state, Object arg) { return mainManager.handleToggleEvent(toggle, state, arg); }
	public boolean isSpecialScaleInUse() { return componentManager.getToggle(SPECIAL_SCALE_TOGGLE); }
	public void multipleCommandsStarting() { displayManager.multipleCommandsStarting(); }
	public void multipleCommandsFinished() { displayManager.multipleCommandsFinished(); }

	/**
	 * A location has been picked on the display: the display goes back to
	 * its usual mode, and the location goes to the one who asked for it.
	 **/
	public void displayLocationChosen(int x, int y, boolean planView, DisplayCoordConverter converter) {
		displayManager.toggleUserChoiceOfLocationMode(false);
		mainManager.locationChosen(x, y, planView, converter);
	}
}
