package fsl.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.io.File;

import javax.swing.JComponent;
import javax.swing.filechooser.FileFilter;

/**
 * Defines an interface that can gather user input and render feedback.  Allows
 * one to interact with the user through popup dialogs, file choosers, notices
 * on a status line, and other methods.
 */
public interface UserCommunicator
{
	//	========================
	//	System Communication Methods
	//	========================

	/**
	 * Display the cursor image as specified.
	 * 
	 * @param cursorType  a Cursor constant indicating the type of cursor
	 * 						image to display
	 */
	public abstract void displayCursor ( int cursorType );

	/**
	 * User communication method: display the supplied text on a status line.
	 * 
	 * @param text		the text to display
	 * @param category	a handler constant
	 */
	public abstract void displayStatusText ( String text, int category );

	//	========================
	//	Pass To Dialog Script
	//	========================

	/**
	 * Shows a modal dialog with some message and an OK button.
	 * 
	 * @param message	message to show
	 * @param type		message type (as in JOptionPane)
	 */
	public abstract void showMessageDialog ( String message, int type );

	/**
	 * Shows a modal dialog with some message and an OK button.
	 * 
	 * @param message	message to show
	 * @param type		message type (as in JOptionPane)
	 */
	public abstract void showMessageDialog ( Component parent, String message, int type );

	/**
	 * Shows a dialog with a YES button, NO button, and optional CANCEL button.
	 * 
	 * @param message		message to show
	 * @param cancelAllowed	true = a CANCEL button will be made available
	 */
	public abstract int getUserAnswer ( String message, boolean cancelAllowed );

	/**
	 * Shows a dialog with a YES button, NO button, and optional CANCEL button.
	 * 
	 * @param message		message to show
	 * @param cancelAllowed	true = a CANCEL button will be made available
	 */
	public abstract int getUserAnswer ( Component parent, String message, boolean cancelAllowed );

	/**
	 * Creates a modal dialog to prompt the user for textual input.
	 * 
	 * @param message		message to get asked by
	 * @param type			type of entity (i.e., metabolites)
	 * @param defaultInput	initial input string
	 * 
	 * @return user-supplied input string
	 */
	public abstract String getUserString ( String message, String type, String defaultInput );

	/**
	 * Creates a modal dialog to prompt the user for textual input.
	 * 
	 * @param message		message to get asked by
	 * @param type			type of entity (i.e., metabolites)
	 * @param defaultInput	initial input string
	 * 
	 * @return user-supplied input string
	 */
	public abstract String getUserString ( Component parent, String message, String type, String defaultInput );

	/**
	 * Fires a modal dialog to show and retrieve file names using a file chooser.
	 * 
	 * @param fileCount		number of file names to retrieve
	 * @param mode			type of file chooser
	 * @param file			default file
	 * @param directory		directory in which to start file choosing
	 * @param fileTypes		filters to include in the UI
	 * 
	 * @return array of returned files
	 */
	public abstract File[] getUserFile ( int fileCount, int mode,
										File file, File directory, FileFilter[] fileTypes );

	/**
	 * Fires a modal dialog to show and retrieve file names using a file chooser.
	 * 
	 * @param fileCount		number of file names to retrieve
	 * @param mode			type of file chooser
	 * @param file			default file
	 * @param directory		directory in which to start file choosing
	 * @param fileTypes		filters to include in the UI
	 * 
	 * @return array of returned files
	 */
	public abstract File[] getUserFile ( Component parent, int fileCount, int mode,
										File file, File directory, FileFilter[] fileTypes );

	/**
	 * Fires a modal dialog to show and retrieve file names using a file chooser.
	 * 
	 * @param fileCount		number of file names to retrieve
	 * @param mode			type of file chooser
	 * @param file			default file
	 * @param directory		directory in which to start file choosing
	 * @param fileTypes		filters to include in the UI
	 * 
	 * @return array of returned files
	 */
	public abstract File[] getUserFile ( int fileCount, int mode,
										File file, File directory, FileFilter[] fileTypes,
										JComponent accessoryPanel );

	/**
	 * Fires a modal dialog to show and retrieve file names using a file chooser.
	 * 
	 * @param fileCount		number of file names to retrieve
	 * @param mode			type of file chooser
	 * @param file			default file
	 * @param directory		directory in which to start file choosing
	 * @param fileTypes		filters to include in the UI
	 * 
	 * @return array of returned files
	 */
	public abstract File[] getUserFile ( Component parent, int fileCount, int mode,
										File file, File directory, FileFilter[] fileTypes,
										JComponent accessoryPanel );

	/**
	 * Fires a modal dialog to show and retrieve a color using a color chooser.
	 * 
	 * @param defaultColor	default color selected
	 * 
	 * @return selected color
	 */
	public abstract Color getUserColor ( Color defaultColor );

	/**
	 * Fires a modal dialog to show and retrieve a color using a color chooser.
	 * 
	 * @param defaultColor	default color selected
	 * 
	 * @return selected color
	 */
	public abstract Color getUserColor ( Component parent, Color defaultColor );

	/**
	 * Gathers user input via a dialog showing the given content.
	 * 
	 * @param title		dialog title
	 * @param content	content to show in the dialog
	 */
	public abstract boolean getUserInputViaDialog ( String title, DialogContent content );

	/**
	 * Gathers user input via a dialog showing the given content.
	 * 
	 * @param title		dialog title
	 * @param content	content to show in the dialog
	 */
	public abstract boolean getUserInputViaDialog ( Component parent, String title, DialogContent content );

	/**
	 * Gathers user input via a dialog showing the given content.
	 * 
	 * @param title		dialog title
	 * @param content	content to show in the dialog
	 * @param location	dialog location
	 */
	public abstract boolean getUserInputViaDialog ( String title, DialogContent content, Point location );

	/**
	 * Gathers user input via a dialog showing the given content.
	 * 
	 * @param title		dialog title
	 * @param content	content to show in the dialog
	 * @param location	dialog location
	 */
	public abstract boolean getUserInputViaDialog ( Component parent, String title, DialogContent content, Point location );

}//end interface UserCommunicator
