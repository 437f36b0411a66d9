/*
 * Builds the chat window and its shared state, loads or asks for the user name and color, then
 * hands control to an input processor that feeds commands back into this object. Command, toggle
 * and choice events are checked here for a few names and otherwise forwarded to the chat window.
 * Every InputHandler dialog method must run on the Swing event thread: called from another thread
 * it re-invokes itself there through a small local Runnable that holds the arguments and the
 * result. Server choices move the current server ID into the previous one, so connectOrDisconnect
 * can swap message registrations and connect.
 */
package fsl.main;

import fsl.chat.ChatCommandUser;
import fsl.chat.ChatWindow;
import fsl.chat.ChatWindowUser;
import fsl.gui.ComponentManager;
import fsl.gui.DialogContent;
import fsl.gui.InputHandler;
import fsl.gui.ModalDialog;
import fsl.gui.OptionPane;
import fsl.net.ClientInfo;
import fsl.net.ClientTransceiver;
import fsl.net.URL;
import fsl.util.Configurator;
import fsl.util.FXAAppInputProcessor;
import fsl.util.FXAApplication;
import fsl.util.HostFolder;
import fsl.util.Logger;
import fsl.util.StandardInputProcessor;
import fsl.util.StateHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * This class initiates the FXChat window and
 * communicates with the user.
 **/
public class ChatManager implements InputHandler, ChatWindowUser, ChatCommandUser, FXAApplication {
	/**
	 * Decides two things: whether a close or "exit" command only hides the window or ends the
	 * whole process, and which input processor the constructor runs.
	 */
	private boolean fxaApp;
	private ClientInfo clientInfo;
	private StateHolder stateHolder;
	private HostFolder hostFolder;
	/**
	 * Both start at the default host, which stands for "no server". handleChoiceEvent copies
	 * serverID into lastServerID before storing the new selection, so connectOrDisconnect can
	 * compare the two.
	 */
	private String serverID, lastServerID;
	private ChatWindow chatWindow;
	private ComponentManager componentManager;
	/**
	 * One chooser is reused by every getUserFile call, so that method resets its mode, directory,
	 * selection, filters and accessory each time to keep settings from leaking between calls.
	 */
	private JFileChooser fileChooser = new JFileChooser();

	/**
	 * Creates a new ChatManager object.
	 *
	 * @param fxaApp true if this FXChat instance is running
	 *   within the FXA application;
	 *   false if running in stand-alone mode.
	 **/
	public ChatManager(boolean fxaApp) {
		this.fxaApp = fxaApp;

		// The default host read here is the "not connected" entry that connectOrDisconnect
		// compares server IDs against.
		hostFolder = HostFolder.getHostFolder("Hosts.txt");
		serverID = lastServerID = hostFolder.getDefaultHost();
		// The state file sits under the fxc.home system property, or "../.." when it is unset. The
		// user name and color persist there between runs.
		stateHolder = new StateHolder(new File(System.getProperty("fxc.home", "../..") + "/fsl/data/state", "fxchat.state"));
		componentManager = new ComponentManager(this);
		chatWindow = new ChatWindow(this, componentManager, hostFolder, stateHolder);
		// Closing the window goes through the same "exit" command as the menu, so it hides or
		// exits according to fxaApp.
		chatWindow.addWindowListener(new WindowAdapter() {public void windowClosing(WindowEvent evt) {handleCommandEvent("exit", null);}});

		// Get user information.
		Color color = (Color)stateHolder.get(this, "usercolor");

		// A missing color is set to black and saved at once, because setUserName later reads the
		// color back from the state holder to build the ClientInfo.
		if (color == null) {
			color = Color.black;

			stateHolder.add(this, "usercolor", color);
			stateHolder.save();
		}

		String userName = (String)stateHolder.get(this, "username");

		if (userName == null) {
			// A name from the configurator is stored without asking. Otherwise the user is
			// prompted until setUserName gets a non-blank name, and each refusal shows a warning.
			if ((userName = Configurator.getConfigurator().get("USERNAME")) == null) {
				// setUserName also creates clientInfo, which is why the null check below keeps the
				// object it built.
				while (!setUserName())
					showMessageDialog(null, "The user name must be specified before FXChat completes its initialization.", JOptionPane.WARNING_MESSAGE);
			} else {
				stateHolder.add(this, "username", userName);
				stateHolder.save();
			}
		}

		// Finish initializing the chat window on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			// Runs on the event thread after the constructor has queued it. The flag passed is
			// true only in stand-alone mode.
			public void run() {
				chatWindow.finishInitialization(!fxaApp);
				Logger.logDebug("Initialization complete, enabling chat window.");
			}
		});

		// Still null only when the name came from saved state or the configurator; the prompt path
		// already built clientInfo in setUserName.
		if (clientInfo == null)
			clientInfo = new ClientInfo(userName, color);

		// Receive input either from the FXA application or from stdin.
		(fxaApp ? new FXAAppInputProcessor(this) : new StandardInputProcessor(this)).run();
	}

	/**
	 * In either mode, closing standard input disconnects and ends the process.
	 */
	public void standardInputClosed() { exit(); }
	public void scaleChanged(int size) {}
	public void loadModeChanged(int mode) {}

 	public void makeVisible() {
		// invokeAndWait makes the caller block until the window is shown; any failure is only
		// logged.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
 				SwingUtilities.invokeAndWait(new Runnable() {public void run() {makeVisible();}});
			} catch (Exception e) {
 				Logger.logBug("Error while showing FXChat.", e);
 			}
		} else {
			chatWindow.setVisible(true);
		}
	}

	public void dataExported(String fileName) {}

	/**
	 * Get the information about the client
	 * running this FXChat application.
	 *
	 * @return the client information
	 **/

	public ClientInfo getClientInfo() { return clientInfo; }

	/**
	 * Handle a command event.
	 *
	 * @param command the command
	 * @param arg supplementary command information
	 * @return true if handled; false if not
	 **/

	public boolean handleCommandEvent(String command, Object arg) {
		// The order matters: "setUserInfo" and "exit" are handled here before the chat window sees
		// a command. Any exception is logged and reported as unhandled (false).
		try {
			if (command.equals("setUserInfo")) {
				setUserInfo();
				return true;
			} else if (command.equals("exit")) {
				// Inside the FXA application the window is only disposed, so the host process
				// keeps running; stand-alone mode disconnects and exits.
				if (fxaApp)
					hide();
				else
					exit();

				return true;
			} else if (chatWindow.handleCommandEvent(command, arg)) {
				return true;
			} else {
				Logger.logProblem("Unrecognized command \"" + command + "\".");
				return false;
			}
		} catch (Exception e) {
			Logger.logBug("Error occurred during command handling.", e);
			return false;
		}
	}

	/**
	 * Handle a toggle event.
	 *
	 * @param toggle the toggle
	 * @param state the toggle state: true for on, false for off
	 * @param arg supplementary toggle information
	 * @return true if handled; false if not
	 **/

	public boolean handleToggleEvent(String toggle, boolean state, Object arg) {
		try {
			// No toggle is handled here; every one goes to the chat window, and exceptions are
			// logged and return false.
			if (chatWindow.handleToggleEvent(toggle, state, arg)) {
				return true;
			} else {
				Logger.logProblem("Unrecognized toggle \"" + toggle + "\".");
				return false;
			}
		} catch (Exception e) {
			Logger.logBug("Error occurred during toggle handling.", e);
			return false;
		}
	}

	/**
	 * Handle a choice event.
	 *
	 * @param choice the choice
	 * @param selection the selection
	 * @param arg supplementary choice information
	 * @return true if handled successfully; otherwise, false
	 **/

	public boolean handleChoiceEvent(String choice, String selection, Object arg) {
		try {
			// The "server" choice is consumed here: the old ID is kept as lastServerID, and then
			// the connection is switched.
			if (choice.equals("server")) {
				lastServerID = serverID;
				serverID = selection;
				connectOrDisconnect();

				return true;
			} else if (chatWindow.handleChoiceEvent(choice, selection, arg)) {
				return true;
			} else {
				Logger.logProblem("Unrecognized choice \"" + choice + "\".");
				return false;
			}
		} catch (Exception e) {
			Logger.logBug("Error occurred during choice handling.", e);
			return false;
		}
	}

	/**
	 * BEGIN InputHandler Support.
	 **/

	public void showMessageDialog(String message, int type) { showMessageDialog(chatWindow, message, type); }

	public void showMessageDialog(Component parentComponent, String message, int type) {
		// Off the event thread the dialog is queued with invokeLater, so the caller does not wait
		// for the user to dismiss it.
		if (!SwingUtilities.isEventDispatchThread()) {
			class ShowMessageDialog implements Runnable {
				private Component parentComponent;
				private String message;
				private int type;

				public ShowMessageDialog(Component parentComponent, String message, int type) {
					this.parentComponent = parentComponent;
					this.message = message;
					this.type = type;
				}

				public void run() { showMessageDialog(parentComponent, message, type); }
			}

			SwingUtilities.invokeLater(new ShowMessageDialog(parentComponent, message, type));
		} else {
			OptionPane.showMessageDialog(parentComponent, message, chatWindow.getTitle(), type);
		}
	}

	public int getUserAnswer(String message, boolean showCancel) { return getUserAnswer(chatWindow, message, showCancel); }

	public int getUserAnswer(Component parentComponent, String message, boolean showCancel) {
		// A result is needed, so invokeAndWait blocks the caller until the user answers. An
		// interrupted or failed call is logged and counted as CANCEL_OPTION.
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserAnswer implements Runnable {
				private Component parentComponent;
				private String message;
				private boolean showCancel;
				private int result;

				public GetUserAnswer(Component parentComponent, String message, boolean showCancel) {
					this.parentComponent = parentComponent;
					this.message = message;
					this.showCancel = showCancel;
				}

				public void run() { result = getUserAnswer(parentComponent, message, showCancel); }
				public int getResult() { return result; }
			}

			try {
				GetUserAnswer runnable = new GetUserAnswer(parentComponent, message, showCancel);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return JOptionPane.CANCEL_OPTION;
			}
		} else {
			// showCancel chooses between Yes/No/Cancel and plain Yes/No buttons.
			return OptionPane.showConfirmDialog(parentComponent, message, chatWindow.getTitle(), showCancel ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION);
		}
	}

	public String getUserString(String title, String message, String initSelValue) { return getUserString(chatWindow, title, message, initSelValue); }

	public String getUserString(Component parentComponent, String title, String message, String initSelValue) {
		// Returns the typed text, or null when the dialog is cancelled or the cross-thread call
		// fails.
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserString implements Runnable {
				private Component parentComponent;
				private String title, message, initSelValue;
				private String result;

				public GetUserString(Component parentComponent, String title, String message, String initSelValue) {
					this.parentComponent = parentComponent;
					this.title = title;
					this.message = message;
					this.initSelValue = initSelValue;
				}

				public void run() { result = getUserString(parentComponent, title, message, initSelValue); }
				public String getResult() { return result; }
			}

			try {
				GetUserString runnable = new GetUserString(parentComponent, title, message, initSelValue);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return null;
			}
		} else {
			return (String)OptionPane.showInputDialog(parentComponent, message, title, JOptionPane.PLAIN_MESSAGE, null, null, initSelValue);
		}
	}

	public File[] getUserFile(int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters) { return getUserFile(chatWindow, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, null); }
	public File[] getUserFile(Component parentComponent, int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters) { return getUserFile(parentComponent, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, null); }
	public File[] getUserFile(int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters, JComponent accessoryPanel) { return getUserFile(chatWindow, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, accessoryPanel); }

	public File[] getUserFile(Component parentComponent, int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters, JComponent accessoryPanel) {
		// Returns null on cancel or failure. On approval it returns a two-element array: the
		// chosen file and the chooser's current directory.
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserFile implements Runnable {
				private Component parentComponent;
				private int fileType, fileSelectionMode;
				private File startDir, startSelectedFile;
				private FileFilter[] fileFilters;
				private JComponent optionPane;
				private File[] result;

				public GetUserFile(Component parentComponent, int fileType, int fileSelectionMode, File startDir, File startSelectedFile, FileFilter[] fileFilters, JComponent optionPane) {
					this.parentComponent = parentComponent;
					this.fileType = fileType;
					this.fileSelectionMode = fileSelectionMode;
					this.startDir = startDir;
					this.startSelectedFile = startSelectedFile;
					this.fileFilters = fileFilters;
					this.optionPane = optionPane;
				}

				public void run() { result = getUserFile(parentComponent, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, optionPane); }
				public File[] getResult() { return result; }
			}

			try {
				GetUserFile runnable = new GetUserFile(parentComponent, fileType, fileSelectionMode, startDir, startSelectedFile, fileFilters, accessoryPanel);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return null;
			}
		} else {
			fileChooser.setFileSelectionMode(fileSelectionMode);
			fileChooser.setCurrentDirectory(startDir);
			fileChooser.setSelectedFile(startSelectedFile);
			fileChooser.resetChoosableFileFilters();
			fileChooser.setAccessory(accessoryPanel);

			// addChoosableFileFilter makes each added filter the active one, so adding from last
			// to first leaves fileFilters[0] selected.
			if (fileFilters != null)
				for (int i = fileFilters.length - 1; i >= 0; --i)
					fileChooser.addChoosableFileFilter(fileFilters[i]);

			// A file type of 0 opens a file; anything else saves one.
			if (((fileType == 0) ? fileChooser.showOpenDialog(parentComponent) : fileChooser.showSaveDialog(parentComponent)) == JFileChooser.APPROVE_OPTION) {
				File[] files = new File[2];

				files[0] = fileChooser.getSelectedFile();
				files[1] = fileChooser.getCurrentDirectory();

				return files;
			} else {
				return null;
			}
		}
	}

	public Color getUserColor(Color initColor) { return getUserColor(chatWindow, initColor); }

	public Color getUserColor(Component parentComponent, Color initColor) {
		// JColorChooser returns null when cancelled, and the cross-thread path returns null on
		// failure as well.
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserColor implements Runnable {
				private Component parentComponent;
				private Color initColor, result;

				public GetUserColor(Component parentComponent, Color initColor) {
					this.parentComponent = parentComponent;
					this.initColor = initColor;
				}

				public void run() { result = getUserColor(parentComponent, initColor); }
				public Color getResult() { return result; }
			}

			try {
				GetUserColor runnable = new GetUserColor(parentComponent, initColor);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return null;
			}
		} else {
			return JColorChooser.showDialog(parentComponent, "Choose Color", initColor);
		}
	}

	public boolean getUserInputViaDialog(String title, DialogContent content) { return getUserInputViaDialog(chatWindow, title, content, null); }
	public boolean getUserInputViaDialog(String title, DialogContent content, Point center) { return getUserInputViaDialog(chatWindow, title, content, center); }
	public boolean getUserInputViaDialog(Component parentComponent, String title, DialogContent content) { return getUserInputViaDialog(parentComponent, title, content, null); }

	public boolean getUserInputViaDialog(Component parentComponent, String title, DialogContent content, Point center) {
		if (!SwingUtilities.isEventDispatchThread()) {
			class GetUserInputViaDialog implements Runnable {
				private Component parentComponent;
				private String title;
				private DialogContent content;
				private Point center;
				private boolean result;

				public GetUserInputViaDialog(Component parentComponent, String title, DialogContent content, Point center) {
					this.parentComponent = parentComponent;
					this.title = title;
					this.content = content;
					this.center = center;
				}

				public void run() { result = getUserInputViaDialog(parentComponent, title, content, center); }
				public boolean getResult() { return result; }
			}

			try {
				GetUserInputViaDialog runnable = new GetUserInputViaDialog(parentComponent, title, content, center);

				SwingUtilities.invokeAndWait(runnable);

				return runnable.getResult();
			} catch (Exception e) {
				Logger.logBug("Error.", e);
				return false;
			}
		} else {
			// The parent must be a Frame or a Dialog, because anything that is not a Frame is cast
			// to Dialog.
			ModalDialog modalDialog = (parentComponent instanceof Frame) ? new ModalDialog((Frame)parentComponent, title, content, center) : new ModalDialog((Dialog)parentComponent, title, content, center);
			int answer = modalDialog.execute();

			// The user's input counts as accepted only when execute returns 0.
			return (answer == 0 || answer == 0);
		}
	}

	public void displayCursor(int cursor) {
		// Queued without waiting. The int must be one of the predefined java.awt.Cursor types,
		// such as WAIT_CURSOR.
		if (!SwingUtilities.isEventDispatchThread()) {
			class DisplayCursor implements Runnable {
				private int cursor;

				public DisplayCursor(int cursor) { this.cursor = cursor; }
				public void run() { displayCursor(cursor); }
			}

			SwingUtilities.invokeLater(new DisplayCursor(cursor));
		} else {
			Cursor jcursor = Cursor.getPredefinedCursor(cursor);

			chatWindow.setCursor(jcursor);
		}
	}

	public void displayStatusText(String text, int severity) {}

	public void multipleCommandsStarting() {}
	public void multipleCommandsFinished() {}

	/**
	 * END InputHandler Support.
	 **/

	public void hide() {
		// Blocks until the window is disposed on the event thread; errors are only logged.
		if (!SwingUtilities.isEventDispatchThread()) {
			try {
 				SwingUtilities.invokeAndWait(new Runnable() {public void run() {hide();}});
			} catch (Exception e) {
 				Logger.logBug("Error while hiding FXChat.", e);
 			}
		} else {
			chatWindow.dispose();
		}
	}

	private void exit() {
		// Disconnects from the chat server before the process ends with status 0.
		chatWindow.disconnect();
		System.exit(0);
	}

	/**
	 * Asks the user for a user name and saves changes.
	 **/

	private boolean setUserName() {
		// first is true only during construction, before clientInfo exists. Then the prompt has no
		// parent window and no initial value; later prompts show the current name.
		boolean first = (clientInfo == null);
		String userName = getUserString(first ? null : chatWindow, "FXChat User Name", first ? "Please specify a user name to be used:" : "New user name:", first ? null : clientInfo.getName());

		// A cancelled or blank entry returns false, which makes the constructor's loop prompt
		// again.
		if (userName == null || userName.trim().equals(""))
			return false;

		stateHolder.add(this, "username", userName);
		stateHolder.save();

		// Reads the color back from saved state, which the constructor stored before calling this.
		clientInfo = new ClientInfo(userName, (Color)stateHolder.get(this, "usercolor"));

		return true;
	}

	/**
	 * Asks the user for user information and saves changes.
	 **/

	private void setUserInfo() {
		// Cancelling the dialog returns early, so the saved state and clientInfo stay unchanged.
		UserInformationContent content = new UserInformationContent(clientInfo.getName(), clientInfo.getColor(), this);
		if (!getUserInputViaDialog("User Information", content))
			return;

		String name = content.getName();
		Color color = content.getColor();

		stateHolder.add(this, "username", name);
		stateHolder.add(this, "usercolor", color);
		stateHolder.save();

		// A new ClientInfo replaces the old one instead of changing it, so later getClientInfo
		// calls return the new name and color.
		clientInfo = new ClientInfo(name, color);
	}

	/**
	 * Disconnects from the old server and connects to the new one.
	 **/

	private void connectOrDisconnect() {
		// The old connection is always dropped first, even when the same server is chosen again.
		chatWindow.disconnect();

		// The default host maps to a null URL. Any other ID uses the first URL in its host list
		// only to decide registration.
		URL lastURL = lastServerID.equals(hostFolder.getDefaultHost()) ? null : hostFolder.getURLs(lastServerID)[0];
		URL url = serverID.equals(hostFolder.getDefaultHost()) ? null : hostFolder.getURLs(serverID)[0];

		// Unregister from receiving messages from the previous URL.
		if (lastURL != null && (url == null || !lastURL.equals(url)))
			ClientTransceiver.unregisterForMessages(lastURL);

		// Register for messages from the new URL.
		if (url != null && (lastURL == null || !lastURL.equals(url)))
			ClientTransceiver.registerForMessages(url);

		// connect receives every URL listed for the server, not just the first.
		if (serverID != null && !serverID.equals(hostFolder.getDefaultHost())) {
			displayCursor(Cursor.WAIT_CURSOR);

			URL[] urls = hostFolder.getURLs(serverID);

			// On failure the new URL is unregistered, both IDs fall back to the default host, and
			// the "server" choice shown to the user is reset to match.
			if (!chatWindow.connect(urls)) {
				ClientTransceiver.unregisterForMessages(url);
				serverID = lastServerID = hostFolder.getDefaultHost();
				componentManager.setChoice("server", serverID);
			} else {
				// While connected, user information can't be edited and the bell is available; the
				// title names the server.
				componentManager.setEnabled("setUserInfo", false);
				componentManager.setEnabled("ringBell", true);
				chatWindow.setTitle("FXChat (" + serverID + ")");
			}

			displayCursor(Cursor.DEFAULT_CURSOR);
		} else { // serverID is the default host.
			// When not connected the enabled states are reversed, and the plain title is restored.
			componentManager.setEnabled("setUserInfo", true);
			componentManager.setEnabled("ringBell", false);
			chatWindow.setTitle("FXChat");
		}
	}
}
