import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * Applet that animates image loops read over URLs, in three modes: real-time (driven by an info
 * file), recorded (sets from an inventory) and clear (map only). Buttons, keys and the animation
 * thread share their state through fields.
 */
public class Collaboration extends Applet implements Runnable, ActionListener, KeyListener {

	/** Maximum number of images to hold. */
	protected int max_images;
	protected Image[] images;
	protected Dimension[] imagesDim;
	protected Image mapImage;
	protected Dimension mapDim;

	protected String rtFilename;
	protected String nrtFilename;
	protected String mapFilename;

	// Start interface variables
	private String docBase = null;
	private String imageDir = null;
	private String textDir = null;
	private String startMode = null;

	private String mode = "real-time";
	private String cmd = " ";
	private String msg = "Briefing in Progress";

	/**
	 * Written by stop() and read by the animation thread on each pass.
	 */
	private volatile Thread animatorThread = null;
	private MediaTracker tracker = null;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private float scaleFactor = (float) 1.;
	private boolean imageScale = true;
	private boolean erase = false;
	private boolean closePopup = true;
	private boolean keyIsEnabled = true;
	private Cursor cursor;
	private Font font;
	private int fontSize;

	// Start non-realtime specific variables
	private static String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private String[] image_file = new String[alphabet.length()];
	private int[] image_loop = new int[alphabet.length()];
	private static int MAX_PRODS = 12; //limits available screen space 
	private String[] prodList = new String[MAX_PRODS];
	private String inventoryTime = " ";
	private String newInvTime = null;

	private int imageSets = 0;
	private int previousImageSets = -1;
	private int firstSet = 0;
	private int lastSet = 0;
	private int set = 0;
	private int beginFrame = 0;
	private int endFrame = 0;
	private int fixedLoop = 0;
	private int repeat = 1;
	/**
	 * Drawing origin; it goes negative when zoomed so the chosen point sits at the window centre.
	 */
	private int x = 0; // upper left starting point for display
	private int y = 0;
	private boolean updateSet = true;
	private boolean zoomScale = false;
	private boolean imagesRead = false;
	boolean menuChanged = true;

	private Point zoomLoc = new Point(0, 0); //pointer location
	private Point loc = new Point(0, 0); // popup menu location

	// Interface buttons
	JToggleButton products = new JToggleButton("Products");
	JToggleButton options = new JToggleButton("Options");
	JButton first = new JButton("|<");
	JButton backward = new JButton("<");
	JButton forward = new JButton(">");
	JButton last = new JButton(">|");
	JButton clear = new JButton("Clear");
	JButton briefing = new JButton("Remote");
	JToggleButton loop = new JToggleButton("Loop");
	JToggleButton dwell = new JToggleButton("Dwell");

	// Pop up menu
	JPopupMenu prodMenu;
	JPopupMenu optionMenu;
	
	// Help menu
	JMenu helpMenu;

	// For autobriefing procedure
	JMenuItem autoBrief;
	JMenuItem resize;
	JMenuItem help;
	JMenuItem[] prodSelect = new JMenuItem[MAX_PRODS];

	// Initialize components and start animation thread
	public void init() {
		// Mouse events are delivered to processMouseEvent without a registered listener.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		addKeyListener(this);

		// Set local parameters from applet parameters
		rtFilename = getParameter("rt_filename");
		nrtFilename = getParameter("nrt_filename");
		mapFilename = getParameter("map_filename");

		textDir = getParameter("text_dir");
		imageDir = getParameter("image_dir");
		startMode = getParameter("start_mode");
		docBase = getDocumentBase().toString();

		/////////////////////////////////////////////////////////////////////////
		// Parameter defaults

		// Image prefix names
		if (rtFilename == null)
			rtFilename = "GraphiCast";
		if (nrtFilename == null)
			nrtFilename = "Loop";
		if (mapFilename == null)
			mapFilename = "StaticDisp";

		// Text directory where info files are
		if (textDir == null)
			textDir = docBase.substring(0, docBase.lastIndexOf("/") + 1)
					+ "fxcimg/";

		if (imageDir == null)
			imageDir = docBase.substring(0, docBase.lastIndexOf("/") + 1)
					+ "fxcimg/";

		// Start with real-time disply or no display (wait for user button
		// push)
		if (startMode == null || !startMode.equals("clear"))
			startMode = "real-time";
		else
			startMode = "clear";

		// Determine maximum number of images
		try {
			// A missing or non-numeric parameter makes parseInt throw, so a single slot is used.
			max_images = Integer.parseInt(getParameter("max_images"));
		} catch (NumberFormatException e) {
			max_images = 1;
		}

		images = new Image[max_images];
		imagesDim = new Dimension[max_images];

		// Set screen background color
		setBackground(Color.black);

		// Set up Media Tracker and layout manager
		MediaTracker tracker = new MediaTracker(this);

		setLayout(new BorderLayout());

		// Set up main panel
		Panel p = new Panel();
		// One row of ten cells, one per button added below.
		p.setLayout(new GridLayout(1, 10));
		add(p, BorderLayout.SOUTH);

		p.add(products);
		products.addActionListener(this);

		p.add(options);
		options.addActionListener(this);

		p.add(first);
		first.addActionListener(this);

		p.add(backward);
		backward.addActionListener(this);

		p.add(forward);
		forward.addActionListener(this);

		p.add(last);
		last.addActionListener(this);

		p.add(loop);
		loop.addActionListener(this);

		p.add(dwell);
		dwell.addActionListener(this);

		p.add(clear);
		clear.addActionListener(this);

		p.add(briefing);
		briefing.addActionListener(this);

		// Set up popup menues
		prodMenu = new JPopupMenu();
		optionMenu = new JPopupMenu();

		// Interface for enabling procedure driven briefing
		autoBrief = new JMenuItem("Start Procedure");
		autoBrief.addActionListener(this);
		autoBrief.setEnabled(false);
		optionMenu.add(autoBrief);

		// Toggle menu to show larger image
		resize = new JMenuItem("Size to Window");
		resize.addActionListener(this);
		optionMenu.add(resize);
		

		helpMenu = new JMenu("Help");
		optionMenu.add(helpMenu);

		JLabel l1 = new JLabel("     FXC Applet V1.0 7/6/06");
		JLabel l2 = new JLabel("Use left and middle mouse button to unzoom and zoom.");
		JLabel l3 = new JLabel("Use accelerator keys A,[,<,>,],C after clicking on display");

		helpMenu.add(l1);
		helpMenu.addSeparator();  
		helpMenu.add(l2); 
		helpMenu.add(l3); 


		// Start the thread.
		if (animatorThread == null) {
			animatorThread = new Thread(this);
			animatorThread.start();
		}
	} // end of init

	/** Listen to the keys typed. */
	public void keyTyped(KeyEvent e) {
	}

	/** Listen to the keys pressed. */
	public void keyPressed(KeyEvent e) {
	}

	/** Listen to the keys released. */
	public void keyReleased(KeyEvent e) {
		int c = e.getKeyCode();

		// Ignore accelerator keys if in real-time mode or in briefing mode
		if (!keyIsEnabled)
			return;

		// Set appropriate command depending on key pressed
		if (c == 67)
			cmd = "Clear"; // key c
		else if (c == 65) { // key a
			cmd = "Loop";
			if (loop.isSelected())
				loop.setSelected(false);
			else
				loop.setSelected(true);
		} else if (c == 68) { // key d
			cmd = "Dwell";
			if (dwell.isSelected())
				dwell.setSelected(false);
			else
				dwell.setSelected(true);
		}

		else if (c == 160 || c == 46)
			cmd = ">"; // key > or .
		else if (c == 153 || c == 44)
			cmd = "<"; // key < or ,
		else if (c == 91)
			cmd = "|<"; // key [
		else if (c == 93)
			cmd = ">|"; // key ]
		else
			return;

		System.err.println("Key command is " + cmd);
		// A null event makes actionPerformed reuse the cmd just set.
		actionPerformed(null);

	} // end of keyReleased

	/** Listen to mouse actions and generate appropriate commands. */
	public void actionPerformed(ActionEvent evt) {
		if (evt != null)
			cmd = evt.getActionCommand();
		System.err.println("Action event is " + cmd + "  fixedLoop="
				+ fixedLoop);

		// Check for popup menu commands and generate approriate menu
		if (cmd.startsWith("Products")) {
			loc.x = 0;
			// Places the menu above its items at 28 px each plus a margin. For example, a height
			// of 600 with 5 sets gives y = 440.
			loc.y = screenHeight - imageSets * 28 - 20; // lower left
			if (products.isSelected())
				prodMenu.show(this, loc.x, loc.y);
			else
				closePopup = true;
			options.setSelected(false);
		} else if (cmd.startsWith("Options")) {
			loc.x = (screenWidth / 11 + 7);
			
			// position auto briefing menu item above other menu items
			loc.y = screenHeight - 5*21 - 7; 
			
			if (options.isSelected())
				optionMenu.show(this, loc.x, loc.y);
			else
				closePopup = true;
			products.setSelected(false);
		}

		// Turn off all menu buttons if "Remote"
		else if (cmd.startsWith("Remote")) {
			mode = "real-time";
			x = 0;
			y = 0;

			// Erase zoom and scaling
			zoomLoc.x = 0;
			zoomLoc.y = 0;
			zoomScale = false;
			erase = true;
			enableButtons(false);
			autoBrief.setEnabled(false);
			repaint();
		} else if (cmd.startsWith("Local")) {
			mode = "clear";
			enableButtons(true);
		}

		// Start procedure driven briefing
		else if (cmd.startsWith("Start Procedure")) {
			// The procedure plays every set (firstSet 0 to imageSets), each range five times, with
			// keys locked by repeat 5.
			mode = "recorded";
			firstSet = 0;
			lastSet = imageSets;
			loop.setSelected(true);

			//Set up zoom and displa scaling
			x = 0;
			y = 0;
			zoomLoc.x = 0;
			zoomLoc.y = 0;
			zoomScale = false;
			fixedLoop = 0;
			imagesRead = false;
			repeat = 5;

			enableButtons(false);
			dwell.setEnabled(true);
			clear.setEnabled(true);
			autoBrief.setText("Stop Procedure");

		}

		else if (cmd.startsWith("Stop Procedure")) {
			mode = "clear";
			enableButtons(true);
		}

		// Set up all the parameters for animating a certain image loop
		else if (cmd.startsWith(" ")) {
			// Product menu labels all begin with a space, so any product selection lands here. If
			// no label matches, firstSet keeps its previous value.
			mode = "recorded";
			closePopup = true; //close the popup menu
			products.setSelected(false); //close the product popup menu

			// Set up associated image loop
			for (int i = 0; i < imageSets; i++) {
				if (cmd.equals(prodList[i]))
					firstSet = i;
			}

			lastSet = firstSet + 1;
			fixedLoop = image_loop[firstSet];
			imagesRead = false;

			//Set up display	
			x = 0;
			y = 0;
			zoomLoc.x = 0;
			zoomLoc.y = 0;
			erase = true;
			repaint();
			zoomScale = false;
			resize.setEnabled(true);

			// Set up animation parameters
			if (loop.isSelected()) {
				beginFrame = 0;
				endFrame = fixedLoop;
				repeat = 1;
			} else {
				beginFrame = 0;
				endFrame = 1;
				repeat = 1;
			}

		}

		// Terminate any briefing, erase current image, no zooming
		else if (cmd.startsWith("Clear")) {
			mode = "clear";
			imagesRead = false;
			x = 0;
			y = 0;
			scaleFactor = 1F;
			zoomScale = false;
			enableButtons(true);
		}

		// Code for loop button
		else if (cmd.startsWith("Loop")) {
			// Turn on loop mode and play whole loop
			if (loop.isSelected()) {
				beginFrame = 0;
				endFrame = fixedLoop;
				repeat = 1;
			} else {
				// Turn off loop mode and revert back to single frame
				beginFrame = 0;
				endFrame = 1;
				repeat = 1;
			}
			options.setSelected(false);
			products.setSelected(false);
		}

		// Move forward one image
		else if (cmd.equals(">") && fixedLoop > 0) {
			loop.setSelected(false); //turn off looping
			if (endFrame < fixedLoop) {
				beginFrame++;
				endFrame++;
				repeat = 1;
			}

			// Back to beginning of loop image
			else {
				beginFrame = 0;
				endFrame = 1;
				repeat = 1;
			}
			options.setSelected(false);
			products.setSelected(false);

		}

		// Move back one image
		else if (cmd.equals("<") && fixedLoop > 0) {
			loop.setSelected(false); //turn off looping
			// Stepping back from frame 0 wraps to the last frame, (fixedLoop-1, fixedLoop).
			if (beginFrame < 1) {
				beginFrame = fixedLoop - 1;
				endFrame = fixedLoop;
				repeat = 1;
			} else {
				beginFrame--;
				endFrame--;
				repeat = 1;
			}
			options.setSelected(false);
			products.setSelected(false);

		}

		// Go to first frame only
		else if (cmd.equals("|<") && fixedLoop > 0) {
			loop.setSelected(false); //turn off looping
			beginFrame = 0;
			endFrame = 1;
			repeat = 1;
			options.setSelected(false);
			products.setSelected(false);

		}

		// Go to last frame only
		else if (cmd.equals(">|") && fixedLoop > 0) {
			loop.setSelected(false); //turn off looping
			beginFrame = fixedLoop - 1;
			endFrame = fixedLoop;
			repeat = 1;
			options.setSelected(false);
			products.setSelected(false);

		}

		// Turn on image scaling and turn off window scaling
		else if (cmd.startsWith("Size to Image")) {
			imageScale = true;
			erase = true;
			repaint();
			options.setSelected(false);
			resize.setText("Size to Window");

		}

		// Turn on window scaling and turn off image scaling
		else if (cmd.startsWith("Size to Window")) {
			imageScale = false;
			erase = true;
			repaint();
			options.setSelected(false);
			resize.setText("Size to Image");
		}

		else if (cmd.startsWith("Help")) {
			options.setSelected(false);
		}

		// For accelerator keys
		if (!mode.equals("real-time") && repeat != 5)
			keyIsEnabled = true;
		else
			keyIsEnabled = false;

	} // end of actionPerformed

	/** Handle mouse click for zooming and unzooming. */
	public void processMouseEvent(MouseEvent e) {
		requestFocus(); //gets focus when mouse is in applet window
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			products.setSelected(false);
			options.setSelected(false);
			// Left mouse button will unzoom image
			if (e.getButton() == MouseEvent.BUTTON1) {

				if (zoomScale) {
					scaleFactor = (float) 1.;
					zoomLoc.x = 0;
					zoomLoc.y = 0;
					x = 0;
					y = 0;
					zoomScale = false;

					repaint();
				}

			} else if (e.getButton() == MouseEvent.BUTTON2) {
				// Middle mouse button will zoom image by 2 and center zoom on
				// pixel location of mouse click
				zoomLoc.x = e.getX();
				zoomLoc.y = e.getY();
				if (zoomScale) {
					// Already zoomed: shift the origin so the image point under the pointer lands
					// at the window centre; the scale stays 2. For example, with x 200 and a click
					// at 500 in an 800-wide window, x becomes 400 - 300 = 100.
					x = screenWidth / 2 - (zoomLoc.x - x);
					y = screenHeight / 2 - (zoomLoc.y - y);
				} else {
					// First zoom: at scale 2 the clicked point moves to 2·px, so subtracting it
					// centres that point. For example, a width of 800 and a click at 100 give x =
					// 400 - 200 = 200.
					x = screenWidth / 2 - 2 * zoomLoc.x;
					y = screenHeight / 2 - 2 * zoomLoc.y;
				}

				zoomScale = true;
				repaint();
			}

		} else {
			super.processMouseEvent(e);
		}
	} // end of processMouseEvent

	public void start() {
		// Start the thread.
		if (animatorThread == null) {
			animatorThread = new Thread(this);
			animatorThread.start();
		}
	} // end of start

	public void stop() {
		System.err.println("Exiting");
		// Stop thread.
		if (animatorThread != null && animatorThread.isAlive()) {
			// Clearing the field ends run(), which loops only while it still names its own thread;
			// start() then makes a new one.
			animatorThread = null;
		}
	} // end of stop

	public void paint(Graphics g) {
		screenWidth = getWidth();
		screenHeight = getHeight();

		// Set font depending on screen size
		if (fontSize != screenWidth / 70) {
			// The font follows window width: 700 px gives size 10.
			fontSize = screenWidth / 70;
			font = new Font(getFont().getName(), Font.BOLD, fontSize);
			products.setFont(font);
			options.setFont(font);
			loop.setFont(font);
			dwell.setFont(font);
			briefing.setFont(font);
			clear.setFont(font);

			products.setMargin(new Insets(5, 5, 5, 5));
			options.setMargin(new Insets(5, 5, 5, 5));
			loop.setMargin(new Insets(5, 5, 5, 5));
			dwell.setMargin(new Insets(5, 5, 5, 5));
			briefing.setMargin(new Insets(5, 5, 5, 5));
			clear.setMargin(new Insets(5, 5, 5, 5));
		}

		// erase is a one-shot request from the event handlers, cleared after one black fill.
		if (erase == true) {
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, screenWidth, screenHeight);
			erase = false;
		}

		// Erase display if size of window has changed
		if (screenWidth != getWidth() || screenHeight != getHeight()) {
			screenWidth = getWidth();
			screenHeight = getHeight();
			x = 0;
			y = 0;
			zoomLoc.x = 0;
			zoomLoc.y = 0;
			zoomScale = false;

		}

		if (mode.equals("real-time")) {
			g.setColor(Color.RED);

			g.drawString(msg, screenWidth / 2 - 50, 10);
		}

	} // end of paint

	/**
	 * Returns the factor applied to an image's size when drawn at (x, y).
	 */
	public float computeScaleFactor(Dimension imgDim) {
		float screenScale = (float) 1;

		int imgWidth;
		int imgHeight;
		float heightRatio;
		float widthRatio;

		float aspectRatio;
		float scalingZoom;

		imgWidth = (int) imgDim.getWidth();
		imgHeight = (int) imgDim.getHeight();

		// Apply scaling zoom from zoom button
		if (zoomScale)
			scalingZoom = (float) 2.;
		else
			scalingZoom = (float) 1.;

		// Use 1/1 mapping between image size and screen size
		if (imageScale)
			return scalingZoom;
		else {

			// Scale up or down image to fit screen
			widthRatio = (float) screenWidth / imgWidth;
			heightRatio = (float) screenHeight / imgHeight;
			aspectRatio = (float) screenWidth / screenHeight;
			if (aspectRatio > (float) imgWidth / imgHeight)
				screenScale = heightRatio * scalingZoom;
			else
				screenScale = widthRatio * scalingZoom;
		}
		return screenScale;
	} // end of computeScaleFactor

	// Turns buttons on or off and sets start up text labels
	private void enableButtons(boolean state) {

		if (state) {
			products.setEnabled(true);
			autoBrief.setEnabled(true);
			first.setEnabled(true);
			backward.setEnabled(true);
			forward.setEnabled(true);
			last.setEnabled(true);
			loop.setEnabled(true);
			dwell.setEnabled(true);
			clear.setEnabled(true);
			options.setSelected(false); 
			products.setSelected(false); 
			briefing.setText("Remote"); 
			autoBrief.setText("Start Procedure"); 

		} else {
			products.setEnabled(false);
			first.setEnabled(false);
			backward.setEnabled(false);
			forward.setEnabled(false);
			last.setEnabled(false);
			loop.setEnabled(false);
			dwell.setEnabled(false);
			clear.setEnabled(false);
			options.setSelected(false); 
			products.setSelected(false); 
			loop.setSelected(false); 
			dwell.setSelected(false); 
			autoBrief.setText("Start Procedure"); 
		}

	} // end of enabledButtons

	// Use URLs so images can be read from disk and net.
	public void getMapBackground() {
		// The map is loaded at most once; later calls return as soon as its size is known.
		if (mapDim != null)
			return;

		try {
			URL imagBase = new URL(imageDir + mapFilename + "A0.png");
			tracker = new MediaTracker(this);

			if (mapImage != null)
				mapImage.flush();

			mapImage = getImage(imagBase);
			tracker.addImage(mapImage, 10);
			showStatus("Loading map background");

			// Blocks the calling thread until image ID 10 finishes or fails.
			tracker.waitForID(10);

			if (tracker.isErrorID(10))
				showStatus("Error loading map background !!");
			else
				showStatus("Loading map background: done");
			mapDim = new Dimension(
					mapImage.getWidth(this),
					mapImage.getHeight(this));

		} catch (Exception e) {
			System.err.println("Error reading map: " + e);
		}
	} // end of getMapBackground

	private boolean getInventory() {
		InputStream in = null;
		BufferedReader dis = null;
		String lineIn;
		String s;
		int entryCount = 0;
		int foundChar;
		int previousChar = -1;

		// Return if inventory time has not changed
		try {

			in = (new URL(imageDir + nrtFilename + "Info.txt")).openStream();
			dis = new BufferedReader(new InputStreamReader(in));

			// Get time on inventory file and return if unchanged
			newInvTime = dis.readLine();
			// Unchanged first line (the inventory time) means the sets are unchanged, so nothing
			// is reparsed.
			if (newInvTime.equals(inventoryTime)) {
				return false;
			}

			//Initialize counters
			entryCount = 0;
			imageSets = 0;

			// Go through all available image files as listed in the inventory
			for (int i = 0; i < 100; i++) {

				lineIn = dis.readLine();
				s = nrtFilename
						+ alphabet.substring(imageSets, imageSets + 1)
						+ new Integer(entryCount).toString();

				if (lineIn == null) {

					if (entryCount > 0) {
						image_file[imageSets] = nrtFilename
								+ alphabet.substring(imageSets, imageSets + 1);
						image_loop[imageSets] = entryCount;
						imageSets = imageSets + 1;
						if (imageSets != previousImageSets)
							menuChanged = true;
					}
					break;

				}

				// Count the number of successive images in each set
				foundChar = lineIn.indexOf(s);

				if (foundChar > -1)
					entryCount = entryCount + 1;
				else {
					image_file[imageSets] = nrtFilename
							+ alphabet.substring(imageSets, imageSets + 1);
					image_loop[imageSets] = entryCount;
					entryCount = 0;
					imageSets = imageSets + 1;

					// Found signature of a new set
					foundChar = lineIn.indexOf(nrtFilename
							+ alphabet.substring(imageSets, imageSets + 1)
							+ "0");
					if (foundChar > -1)
						entryCount = entryCount + 1;
				}

				// Add product description to menu from the info file
				if (entryCount == 1) {
					foundChar = lineIn.indexOf(":");
					if (foundChar > 0) {
						String s2 = " " + lineIn.substring(lineIn.indexOf(":") + 1);
						if (prodList[imageSets] != null && !prodList[imageSets].equals(s2))
							menuChanged = true;
						// The leading space is what routes a menu selection to the product branch
						// of actionPerformed.
						prodList[imageSets] = " " + lineIn.substring(lineIn.indexOf(":") + 1);
					} else
						prodList[imageSets] = " Product " + (imageSets + 1);
				}

			} //end of for loop

		} catch (Exception e) {

			System.err.println("Remote inventory error: " + e);
		} finally {
			try {
				// Closing the reader also closes the stream; the stream is closed directly only
				// when the reader was never built.
				if (dis != null)
					dis.close();
				else if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}

		inventoryTime = newInvTime;
		return true;

	} // end of getInventory

	public void updateProductMenu() {
		System.err.println("Updating product menu");
		// Removes the items added on the previous rebuild (none while previousImageSets is -1),
		// including their listeners, before adding the current list.
		for (int i = 0; i < previousImageSets; i++) {
			prodSelect[i].removeActionListener(this);
			prodMenu.remove(prodSelect[i]);
		}

		for (int i = 0; i < imageSets; i++) {
			prodSelect[i] = new JMenuItem(prodList[i]);
			prodSelect[i].addActionListener(this);
			prodMenu.add(prodSelect[i]);
		}

		previousImageSets = imageSets;
		menuChanged = false;

	} // end of updateProductMenu

	public void run() {

		int prevImages = 0;
		int currImages = 0;
		int totImages = 0;
		int begLoop = 0;
		int endLoop = 0;
		int fileIdx = 0;

		// For inventory file stuff
		String imgExt = "jpg";
		String loopCmd = "stopLoop";
		boolean loadNewImages = true;
		String prevMode = " "; // initialize display variables
		String rtName = rtFilename; // kept while the map stands in for the briefing
		URL imagBase = null;

		Thread thisThread = Thread.currentThread(); // get ident of this thread
		try {
			imagBase = new URL(imageDir);
		} catch (Exception e) {
			System.err.println("URL error: " + e);
		}

		// Start without the real-time display if requested
		if (startMode.equals("clear"))
			mode = "clear";

		// Keep this thread running until the current user stops the applet or
		// reloads a new page.
		while (animatorThread == thisThread) {

			// If the mode has changed erase the display
			if (!mode.equals(prevMode)) {
				getGraphics().setColor(Color.BLACK);
				getGraphics().fillRect(0, 0, screenWidth, screenHeight);
				prevMode = mode;
			}

			// Show the map background and refresh the inventory every second
			if (mode.equals("clear")) {
				if (mapImage == null)
					getMapBackground();

				if (mapDim != null)
					scaleFactor = computeScaleFactor(mapDim);

				if (mapImage != null && mapDim != null) {
					getGraphics().drawImage(mapImage, x, y,
							(int) (scaleFactor * mapDim.width),
							(int) (scaleFactor * mapDim.height),
							this);
					getToolkit().sync();
					imagesRead = true;
				}
				briefing.setText("Remote"); 
				showStatus("Displaying frame 0");

				// Wait for a second before reading directory again
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}

				// Click the buttons as if the user did it if starting up in clear mode
				// this only happens the first time through
				if (startMode.equals("clear")) {
					// Runs once on a "clear" start. The first command matches no branch and only
					// refreshes the key state; "Local" then enables the buttons.
					cmd = "Keep Menu Visible";
					actionPerformed(null);
					cmd = "Local";
					actionPerformed(null);
					startMode = "done";
				}
				
				
				getInventory();
				if (menuChanged)
					updateProductMenu();
				
			} 
			else if (mode.equals("real-time")) {
				
				int infoLineCount = 2;
				String infoLine[] = new String[infoLineCount]; //input lines from disk
				String infoLinePrev[] = new String[infoLineCount]; //previous input lines from disk

				while (mode.equals("real-time") && animatorThread == thisThread) {
					
					briefing.setText("Local");
					InputStream in;
					try {

						in = (new URL(imageDir + rtName + "Info.txt")
								.openStream());
						BufferedReader dr = new BufferedReader(
								new InputStreamReader(in));

						for (int i = 0; i < infoLineCount; i++)
							infoLine[i] = dr.readLine();

												
						in.close();
						// Restores the real-time prefix after a previous pass fell back to the map
						// image.
						rtFilename = rtName;

						// Compare current and previous lines decode them
						if (!infoLine[0].equals(infoLinePrev[0])) {
							loadNewImages = true;
							// The first info line holds space-separated fields: last current
							// index, last total index, then extension, which needs a following
							// space. For example, "3 9 jpg x" gives currImages 4, totImages 10 and
							// extension "jpg".
							String s1 = infoLine[0].substring(0,
									infoLine[0].indexOf(" "));
							int i1 = infoLine[0].indexOf(" ", 0);
							int i2 = infoLine[0].indexOf(" ", i1 + 1);
							String s2 = infoLine[0].substring(i1 + 1, infoLine[0]
									.indexOf(" ", i1 + 1));
							imgExt = infoLine[0].substring(i2 + 1, infoLine[0]
									.indexOf(" ", i2 + 1));

							currImages = new Integer(s1).intValue() + 1;
							totImages = new Integer(s2).intValue() + 1;

							// Capped because the images array holds max_images entries in this
							// mode.
							if (currImages > max_images)
								currImages = max_images;

						} else
							loadNewImages = false;

						if (!infoLine[0].equals(infoLinePrev[0])
								|| !infoLine[1].equals(loopCmd)) {
							System.err.println(infoLine[0]);
							System.err.println(infoLine[1]);
						}

						infoLinePrev[0] = infoLine[0];
						loopCmd = infoLine[1];

					} catch (Exception e) {

						// On any read or parse failure, show the map's first image instead; rtName
						// is left unchanged, so the next pass retries the real-time info file.
						rtFilename = mapFilename + "A";
						imgExt = "png";
						currImages = 1;
						totImages = 1;
						infoLinePrev[0] = infoLine[0];

					}

					// Only load images that have changed
					if (loadNewImages) {
						setCursor(new Cursor(Cursor.WAIT_CURSOR));

						if (currImages > 0) {
							tracker = new MediaTracker(this);

							// Only frames from prevImages to currImages - 1 are requested, so
							// frames already loaded are not read again.
							for (int i = prevImages; i < currImages; i++) {
								if (images[i] != null)
									images[i].flush();

								images[i] = getImage(imagBase, rtFilename
										+ new Integer(i).toString()
										+ "." + imgExt);
								tracker.addImage(images[i], i);

						} // end i loop

						for (int i = prevImages; i < currImages; i++) {
							showStatus("Waiting for image: " + i); 
							try {
								tracker.waitForID(i);
							} catch (InterruptedException e) {
							}
							if (tracker.isErrorID(i)) {
								showStatus("Error loading image " + i
										+ "; quitting.");
								break;
							}
							
							// Use current images for scaling
						
							imagesDim[0] = new Dimension(
									images[i].getWidth(this),
									images[i].getHeight(this));
							
							
						} //end of i loop

						showStatus("Loading images: done");
						}
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				
						loadNewImages = false;
					} //end of load if statement

					// prevImages advances to the count already loaded and returns to 0 once the
					// full set is present. For example, with totImages 10, a first pass loads 0-3
					// (prevImages 4) and a later pass with currImages 10 loads 4-9, then
					// prevImages resets to 0.
					if (currImages > prevImages)
						prevImages = currImages; 
					if (currImages == totImages)
						prevImages = 0;

					
					/////////////////////////////////////////////////////////////////////
					// For repeated animation only
					/////////////////////////////////////////////////////////////////////

					if (currImages > 1) {
						if (loopCmd.startsWith("startLoop")) {
							begLoop = 0; // start at first frame
							endLoop = currImages - 1;
						} else if (loopCmd.startsWith("step ")) {
							begLoop = new Integer(loopCmd.substring(5,
									loopCmd.length())).intValue();
							endLoop = new Integer(loopCmd.substring(5,
									loopCmd.length())).intValue();
						} else if (loopCmd.equals("stopLoop")) {
							begLoop = 1;
							endLoop = 1;
						}
					} else if (currImages == 1) {
						begLoop = 0;
						endLoop = 0;
					} // possible error
					else if (currImages == 0) 
					{
						begLoop = 0;
						endLoop = -1;
					}
					
					else {
						begLoop = 1;
						endLoop = 0;
					} 

					// check for end of array condition
					if (endLoop >= currImages) {
						endLoop = currImages - 1;
						begLoop = endLoop;
					}

					// A range shorter than two steps is repeated four times, so each pass still
					// spends about 4 × 500 ms before rereading the info file.
					int numLoops = 0;
					if ((endLoop - begLoop) < 2)
						numLoops = 4;
					else
						numLoops = 1;

					briefing.setText("Local");
					// No frame size is known yet, so nothing can be scaled; wait and retry the
					// outer loop.
					if (imagesDim[0] == null) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						continue;
					}
					scaleFactor = computeScaleFactor(imagesDim[0]);
					for (int k = 0; k < numLoops; k++) {
						for (int i = begLoop; i <= endLoop; i++) {
							showStatus("Displaying frame " + i); 
							getGraphics().drawImage(images[i],
								x, y,
								(int) (scaleFactor * imagesDim[0].width),
								(int) (scaleFactor * imagesDim[0].height),
								this);
							// Redraws the status text on top of the frame just drawn.
							paint(getGraphics());			
							getToolkit().sync();

							// Wait for next image at end of loop
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
								}
						}
					}

				} //end of while (mode.equals("real-time"))
			}

			// Recorded display of the image sets from the inventory
			else if (mode.equals("recorded")) {

				
				if (getInventory()) {
					if (updateSet)
						imagesRead = false;
					if (menuChanged) {
						updateProductMenu();
						// A changed product list resets the display through Clear, which switches
						// to clear mode and ends this set loop.
						cmd = "Clear";
						actionPerformed(null);
					}
				}
				
				for (set = firstSet; set < lastSet; set++) {
					if (set < firstSet || mode.equals("clear"))
						break;
					
					
					// Number of images in this set
					totImages = image_loop[set];
					// Grows storage when a set has more frames than max_images or a set index
					// exceeds the dimension array.
					if (images.length < totImages)
						images = Arrays.copyOf(images, totImages);
					if (imagesDim.length <= set)
						imagesDim = Arrays.copyOf(imagesDim, set + 1);

					// Only read in images that are needed
					if (!imagesRead || fixedLoop == 0) {
						if (fixedLoop == 0) {
							beginFrame = 0;
							endFrame = totImages;
						}
						setCursor(new Cursor(Cursor.WAIT_CURSOR));

						if (totImages > 0) {

							for (int i = 0; i < totImages; i++) {
								if (images[i] != null)
									images[i].flush();
	
								}
						
							tracker = new MediaTracker(this);

							for (int i = 0; i < totImages; i++) {
								images[i] = getImage(imagBase,
										image_file[set]
												+ new Integer(i).toString()
												+ ".jpg");
								tracker.addImage(images[i], i);

							}

							for (int i = 0; i < totImages; i++) {
								showStatus("Waiting for image: " + i); 
								try {
									tracker.waitForID(i);
								} catch (InterruptedException e) {}
								if (tracker.isErrorID(i)) {
									showStatus("Error loading image " + i
											+ "; quitting.");
									break;
									}

								imagesDim[set] = new Dimension(
										images[i].getWidth(this),
										images[i].getHeight(this));

								// Now show current image since it has been
								// read
							     scaleFactor = computeScaleFactor(imagesDim[set]);
								 getGraphics().drawImage(images[i],x,y,(int)(scaleFactor*imagesDim[set].width),
								 (int)(scaleFactor*imagesDim[set].height),this);
								getToolkit().sync();

							} // end i loop

							showStatus("Loading images: done"); 

						} //end of (images > 0)

						imagesRead = true;
						setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

					} //end of !imageRead

					
					scaleFactor = computeScaleFactor(imagesDim[set]); 
					
					// Loop animation and keep checking for new images
					for (int k = 0; k < repeat; k++) {

						if (mode.equals("clear") || mode.equals("real-time"))
							break;

						// Show images until the end of the loop
						for (int i = beginFrame; i < endFrame; i++) {
							// Skip ahead if the start frame has moved
							if (i < beginFrame)
								i = beginFrame;

							getGraphics().drawImage(images[i],
									x, y,
									(int) (scaleFactor * imagesDim[set].width),
									(int) (scaleFactor * imagesDim[set].height),
									this);				
							getToolkit().sync();

							// Wait for next image at end of loop
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
							}

						}

						// Dwell adds one extra second after each full pass.
						if (dwell.isSelected()) {
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}

					} //end of k loop

				} //end of image loop

			} // end of !rt_mode loop

			else
				System.err.println("Invalid mode");

		} //end of while(animatorThread == thisThread)

	} //end or run

} // end of class Collaboration
