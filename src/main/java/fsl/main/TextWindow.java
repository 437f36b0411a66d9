/*
 * A Swing frame that shows text products fetched through the script server, or a text file, in a
 * text area under a one-line field. The constructor builds File and Edit menus, a Product menu
 * when the commands config lists entries, and the field. When a file is passed, the window becomes
 * a viewer: editing items are disabled, Save is omitted and the field searches the text.
 * requestProduct sends textdbRemote commands through the shared ScriptClientManager, and each
 * reply comes back through handleScriptOutputArrival, which is re-posted to the event thread
 * before it appends to the text area. defaultDirectory is shared by the open and save choosers.
 */
package fsl.main;

import fsl.gui.FileChooserFilters;
import fsl.gui.FrameWindow;
import fsl.script.ScriptClientManager;
import fsl.util.ConfigTable;
import fsl.util.Logger;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

//-----------------
// TextWindow
//-----------------
/** Window for user to enter and receive text.
*/

public class TextWindow extends FrameWindow implements ScriptClientManager.User {

//private variables
	private MainManager mainManager = null;
	/**
	 * Registered in the constructor, so script output and connection changes are delivered to this
	 * window.
	 */
	private ScriptClientManager scriptClientManager = null;
	/**
	 * Holds one item per config line whose first cell is non-null. It stays null when there are
	 * none, which enableProductMenuItems checks.
	 */
	private JMenuItem productNames[];
	private JTextField productNameField;
	private JTextArea textPane;
	/**
	 * Starts at data/logs/other under the fxc.home property and is replaced by the directory
	 * returned from each open or save chooser.
	 */
	private File defaultDirectory;
	/**
	 * The last file saved, or null before the first save; it is offered as the default in the save
	 * chooser only.
	 */
	private File defaultFile;

	/**
	 * Without a file the window is in editing mode, with an AFOS command field.
	 */
	public TextWindow(MainManager mainManager, StateHolder stateHolder) {

		this(mainManager, stateHolder, null);
	}

	/**
	 * A non-null file switches to viewer mode: New, Enter Text and Clear are disabled, Save is not
	 * added, the Product menu title is a single space and the field searches. The file is read
	 * after pack().
	 */
	public TextWindow(MainManager mainManager, StateHolder stateHolder, File file) {

		super("Text Window", stateHolder);
		defaultFile = null;
		// When fxc.home is unset, the path is relative to the working directory, "../..".
		defaultDirectory = new File(
			System.getProperty("fxc.home", "../..") + "/fsl/data/logs/other");
		this.mainManager = mainManager;

		scriptClientManager = mainManager.getScriptClientManager();
		scriptClientManager.register(this);

		//create action listener
		ActionListener listener = new ActionListener() {
			// Exceptions from handleCommand are logged here rather than propagated to the Swing
			// event thread.
			public void actionPerformed(ActionEvent ev) {
				try {
					handleCommand(ev);
				} catch (Exception e) {
					Logger.logBug("Bug during action performance.", e);
				}
			}
		};			

	//menus
		//create menu bar
		JMenuBar bar = new JMenuBar();
		setJMenuBar(bar);

		//create file menu and its menu items
		JMenu menu = new JMenu("File");
		menu.setMnemonic('f');
		JMenuItem item = new JMenuItem("New");
		if (file != null) {
			item.setEnabled(false);
		}
		item.setMnemonic('n');
		item.addActionListener(listener);
		menu.add(item);
		item = new JMenuItem("Open...");
		item.setMnemonic('o');
		item.addActionListener(listener);
		menu.add(item);
		if (file == null) {
			item = new JMenuItem("Save...");
			item.setMnemonic('s');
			item.addActionListener(listener);
			menu.add(item);
			menu.addSeparator();
		}
		item = new JMenuItem("Print...");
		item.setEnabled(false);
		item.setMnemonic('p');
		item.addActionListener(listener);
		menu.add(item);
		menu.addSeparator();
		item = new JMenuItem("Close");
		item.setMnemonic('c');
		item.addActionListener(listener);
		menu.add(item);
		bar.add(menu);

		//create edit menu and its menu items
		menu = new JMenu("Edit");
		menu.setMnemonic('e');
		item = new JMenuItem("Enter Text");
		if (file != null) {
			item.setEnabled(false);
		}
		item.setMnemonic('T');
		item.addActionListener(listener);
		menu.add(item);
		item = new JMenuItem("Undo");
		item.setEnabled(false);
		item.setMnemonic('u');
		item.addActionListener(listener);
		menu.add(item);
		item = new JMenuItem("Redo");
		item.setEnabled(false);
		item.setMnemonic('r');
		item.addActionListener(listener);
		menu.add(item);
		item = new JMenuItem("Clear");
		if (file != null) {
			item.setEnabled(false);
		}
		item.setMnemonic('c');
		item.addActionListener(listener);
		menu.add(item);
		bar.add(menu);

		//get num menu items
		File aFile = new File(
			System.getProperty("fxc.home", "../..") + "/fsl/data/config",
			"AFOSCommands.txt");
		// Lines are counted first so productNames can be sized exactly. Only lines with a non-null
		// first cell count.
		ConfigTable table = new ConfigTable(aFile);
		int numItems = 0;
		for (int i = 0; i < table.getLineCount(); i++) {
			if (table.getCell(i, 0) != null) {
				numItems++;
			}
		}

		//create product menu and its menu items
		if (numItems > 0) {
			menu = new JMenu("Product");
			if (file != null) {
				menu = new JMenu(" ");
			}
			menu.setMnemonic('p');
			productNames = new JMenuItem[numItems];

			//create listener for product menu items
			ActionListener productMenuItemListener = new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						// Choosing an item shows its command in the field and requests it, the
						// same as typing it and pressing Enter.
						productNameField.setText(ev.getActionCommand());
						requestProduct(ev.getActionCommand());
					} catch (Exception e) {
						Logger.logBug("Bug during action performance.", e);
					}
				}
			};
			
			//create the menu items
			int ii = 0;
			// The same non-null test as the counting loop, so ii ends exactly at numItems and
			// never overruns the array.
			for (int i = 0; i < table.getLineCount(); i++) {
				String afosCommand = table.getCell(i, 0);
				if (afosCommand != null) {
					productNames[ii] = new JMenuItem(afosCommand);
					// Items start disabled; handleConnection enables them once a server connection
					// exists.
					productNames[ii].setEnabled(false);
					productNames[ii].addActionListener(productMenuItemListener);
					menu.add(productNames[ii++]);
				}
			}
			bar.add(menu);
		}

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel panel = new JPanel(gbl);
		JLabel label = null;
		if (file == null) {
			label = new JLabel("   AFOS Command:  ");
		} else {
			label = new JLabel("   Search:  ");
		}
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbl.setConstraints(label, gbc);
		panel.add(label);
		productNameField = new JTextField(15);
		// Pinning minimum and maximum to the preferred size stops GridBagLayout from shrinking or
		// stretching the field.
		productNameField.setMinimumSize(productNameField.getPreferredSize());
		productNameField.setMaximumSize(productNameField.getPreferredSize());
		// In editing mode Enter requests the typed product. In viewer mode it searches instead,
		// ignoring an empty field because searchText needs non-empty text.
		if (file == null) {
			productNameField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						requestProduct(productNameField.getText());
					} catch (Exception e) {
						Logger.logBug("Bug during action performance.", e);
					}
				}
			});
		} else {
			productNameField.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					try {
						if (productNameField.getText().length() > 0) {
							searchText(productNameField.getText());
						}
					} catch (Exception e) {
						Logger.logBug("Bug during action performance.", e);
					}
				}
			});
		}
		gbc.gridx = 1;
		gbc.anchor = GridBagConstraints.WEST;
		gbl.setConstraints(productNameField, gbc);
		panel.add(productNameField);

	//text pane
		textPane = new JTextArea();
		textPane.setRows(20);
		textPane.setColumns(80);
		JScrollPane scrollPane = new JScrollPane(textPane);
		// The area starts read-only. The disabled text colour is set to black so text stays
		// readable, and the label background marks it as not editable.
		textPane.setEnabled(false);
		textPane.setBackground((Color)UIManager.get("Label.background"));
		textPane.setDisabledTextColor(Color.black);
		textPane.setForeground(Color.black);
		gbc.gridx = 0;
		gbc.gridy = 1;
		// The text area sits in the second row, spans both columns and takes all extra space when
		// the window is resized.
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbl.setConstraints(scrollPane, gbc);
		panel.add(scrollPane);
		setContentPane(panel);
		pack();

		//if a file was given, read it
		if (file != null) {
			getFromFile(file);
		}
	}

//-----------------------------
// handleScriptOutputArrival
//-----------------------------

	/**
	* From ScriptClientManager.User - used to get a text product.
	*/

	public void handleScriptOutputArrival(String command, int pid, boolean notAllowed,
	int exitStatus, String outputText) {

		// This callback may arrive off the event thread. The arguments are then copied into a
		// Runnable that calls this method again on that thread, and the return stops the body from
		// running here.
		if (!SwingUtilities.isEventDispatchThread()) {
			class HandleScriptOutputArrival implements Runnable {
				private String command;
				private int pid;
				private boolean notAllowed;
				private int exitStatus;
				private String outputText;
				public HandleScriptOutputArrival(String command, int pid, boolean notAllowed,
				int exitStatus, String outputText) {
					this.command = command;
					this.pid = pid;
					this.notAllowed = notAllowed;
					this.exitStatus = exitStatus;
					this.outputText = outputText;
				}
				public void run() {
					handleScriptOutputArrival(command, pid, notAllowed,
						exitStatus, outputText);
				}
			}
			SwingUtilities.invokeLater(new HandleScriptOutputArrival(command, pid,
				notAllowed, exitStatus, outputText));
			return;
		}

		// A denied command is only logged; the text area is left untouched.
		if (notAllowed) {
			Logger.logProblem("Command \"" + command + "\" denied " +
				"execution privileges by script server.");
		} else {

			//remove first line and everything from the last "EOF" on
			int index1 = outputText.indexOf("\n") + 1;
			int index2 = outputText.lastIndexOf("EOF");
			if (index2 == -1) {
				index2 = outputText.length();
			}
			// Appending, not replacing, lets the replies from several requests build up in arrival
			// order.
			textPane.append(outputText.substring(index1, index2));
		}
	}

//--------------------
// handleConnection
//--------------------

	/**
	* Implementation of method for ScriptClientManager.User.
	*/

	public void handleConnection(boolean connected) {

		// May be called from any thread; enableProductMenuItems moves the work to the event
		// thread.
		enableProductMenuItems(connected);
	}

//--------------------
// handleCommand
//--------------------
/**
* Calls method associated with this event.
*/

	private void handleCommand(ActionEvent ev) {

		// Dispatches on the menu item text, so renaming an item needs the matching string changed
		// here. Print, Undo and Redo have no branch and would reach the logged else case.
		String command = ev.getActionCommand();
		if (command.equals("New")) {
			textPane.setText(null);
			textPane.setEnabled(true);
			textPane.setBackground(Color.white);
			textPane.setForeground(Color.black);
			textPane.requestFocus();
			productNameField.setText(null);
		} else if (command.equals("Open...")) {
			productNameField.setText(null);
			// Passing null makes getFromFile prompt the user with a chooser.
			getFromFile(null);
		} else if (command.equals("Save...")) {
			saveToFile();
		} else if (command.equals("Close")) {
			dispose();
		} else if (command.equals("Enter Text")) {
			textPane.setEnabled(true);
			textPane.setBackground(Color.white);
			textPane.setForeground(Color.black);
			textPane.requestFocus();
		} else if (command.equals("Clear")) {
			textPane.setText(null);
			productNameField.setText(null);
		} else {
			Logger.logProblem(
				"Received unrecognized command " + 
				"\"" + command + "\"; " +
				"ignoring.");
		}
	}

//--------------------
// enableProductMenuItems
//--------------------

	private void enableProductMenuItems(boolean enable) {

		// Same event-thread re-posting as handleScriptOutputArrival.
		if (!SwingUtilities.isEventDispatchThread()) {
			class EnableProductMenuItems implements Runnable {
				private boolean enable;
				public EnableProductMenuItems(boolean enable) {
					this.enable = enable;
				}
				public void run() {
					enableProductMenuItems(enable);
				}
			}
			SwingUtilities.invokeLater(new EnableProductMenuItems(enable));
			return;
		}

		//no product menu when no AFOS commands are configured
		if (productNames == null) {
			return;
		}

		for (int i = 0; i < productNames.length; i++) {
			productNames[i].setEnabled(enable);
		}
	}

//--------------------
// saveToFile
//--------------------

	private void saveToFile() {

		//get file
		File[] answer = mainManager.getUserFile(this, 1,
			0, defaultDirectory, defaultFile,
			FileChooserFilters.getFileFilter(FileChooserFilters.TEXT_FILTER));
		// A null answer means the chooser was cancelled. Otherwise answer[0] is the file and
		// answer[1] its directory.
		if (answer == null) {
			return;
		}
		defaultFile = answer[0];
		defaultDirectory = answer[1];
		String path = defaultFile.getName();
		// Adds an extension only when the name has none: "notes" becomes "notes.txt" and "notes."
		// becomes "notes.txt", while "a.log" is kept.
		int k = path.lastIndexOf('.');
		if (k == -1 || k == path.length() -1) {
			defaultFile = new File(defaultFile.getParentFile(),
					path + (k == path.length() -1 ? "txt" : ".txt"));
		}

		if (defaultFile.exists()) {
			// A reply of 1 stops the save, leaving the existing file untouched.
			if (mainManager.getUserAnswer(this, "This file exists.  Overwrite it?",
				false) == 1) {
				return;
			}
		}

		//get bytes from text area
		byte[] b = textPane.getText().getBytes();

		//write bytes to file
		try {
			// Write failures are only logged; the user sees no message.
			FileOutputStream file = new FileOutputStream(defaultFile);
			file.write(b, 0, b.length);
			file.flush();
			file.close();
		} catch (Exception e) {
			Logger.logBug("File writing error.", e);
		}
	}

//--------------------
// getFromFile
//--------------------

	private void getFromFile(File file) {

		// A null file means the user picks one. The chooser's default file is then that null
		// value, not defaultFile.
		if (file == null) {			

			//get file
			File[] answer = mainManager.getUserFile(this, 0,
				0, defaultDirectory, file,
				FileChooserFilters.getFileFilter(FileChooserFilters.TEXT_FILTER));
			if (answer == null) {
				return;
			}
			file = answer[0];
			defaultDirectory = answer[1];
		}

		//read bytes from file
		byte[] b = new byte[(int)file.length()];
		try {
			FileInputStream fis = new FileInputStream(file);
			fis.read(b, 0, b.length);
			fis.close();
		} catch (Exception e) {
			// On a read failure the text area keeps its previous content.
			Logger.logBug("File reading error.", e);
			return;
		}

		//make text pane read-only
		textPane.setEnabled(false);
		textPane.setBackground((Color)UIManager.get("Label.background"));
		textPane.setDisabledTextColor(Color.black);

		//write bytes to text pane
		String s = new String(b);
		textPane.setText(s);
	}

//---------------------
// requestProduct
//---------------------

	private void requestProduct(String productName) {

		// The field can send requests even while product items are disabled, so the connection is
		// checked here. The message is parented to this window only when it is visible.
		if (!scriptClientManager.isConnected()) {
			if (isVisible()) {
				mainManager.showMessageDialog(this,
					"You must connect to a server before you can " +
					"retrieve a text product.", JOptionPane.INFORMATION_MESSAGE);
			} else {
				mainManager.showMessageDialog(
					"You must connect to a server before you can " +
					"retrieve a text product.", JOptionPane.INFORMATION_MESSAGE);
			}
			return;
		}

		//make text pane read-only and clear it
		textPane.setEnabled(false);
		textPane.setBackground((Color)UIManager.get("Label.background"));
		textPane.setDisabledTextColor(Color.black);
		textPane.setText(null);

		//request product; a 6-character name is requested with each suffix 0 to 9
		if (productName.length() == 6) {
			// Example: "ABCDEF" sends ten separate requests, ABCDEF0 to ABCDEF9, and each reply is
			// appended as it arrives.
			for (int i = 0; i < 10; i++) {
				scriptClientManager.requestScriptExecution(
					this, "textdbRemote -r " + productName + i);
			}
		} else {
			scriptClientManager.requestScriptExecution(
				this, "textdbRemote -r " + productName);
		}
	}

//---------------------
// searchText
//---------------------
/**
* Moves the caret to the first occurrence in textPane of given text and
* highlights all occurrences.
*/

	private void searchText(String text) {

		//match first occurrence
		String fullText = textPane.getText().toUpperCase();
		// Both texts are upper-cased, so matching ignores case. The caret moves only when a match
		// exists.
		int i = fullText.indexOf(text.toUpperCase());
		if (i > -1) {
			textPane.setCaretPosition(i);
		}

		//highlight all occurrences
		HilitePainter painter = new HilitePainter(Color.yellow);
		// Earlier search highlights are found by their HilitePainter type and removed, and other
		// highlights are kept. The loop reuses i.
		Highlighter hilite = textPane.getHighlighter();
		Highlighter.Highlight[] hilites = hilite.getHighlights();
		for (i = 0; i < hilites.length; i++) {
			if (hilites[i].getPainter() instanceof HilitePainter) {
				hilite.removeHighlight(hilites[i]);
			}
		}
		try {
			// Each search starts at the previous end, so matches never overlap: "AA" in "AAAA"
			// highlights 0–2 and 2–4. Text must be non-empty, or start would equal end on every
			// pass and the loop would not end.
			int end = 0;
			while (true) {
				int start = fullText.indexOf(text.toUpperCase(), end);
				if (start < 0) {
					break;
				}
				end = start + text.length();
				hilite.addHighlight(start, end, painter);
			}
		} catch (Exception e) {}
		
		// The field is cleared after each search, ready for the next term.
		productNameField.setText("");
	}

	/**
	 * A distinct type lets searchText tell its own highlights apart from all others.
	 */
	class HilitePainter extends DefaultHighlighter.DefaultHighlightPainter {
		public HilitePainter(Color c) {
			super(c);
		}
	}
}
