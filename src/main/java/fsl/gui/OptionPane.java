package fsl.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * A <code>JOptionPane</code> subclass whose <code>showXDialog()</code> methods create dialogs
 * that report a maximum character count per line of 80 and have a slightly enlarged preferred
 * size.
 */
public class OptionPane extends JOptionPane {

  /**
   * Show an input dialog
   *
   * @param message The message
   *
   * @return The input string or <code>null</code>
   **/
  public static String showInputDialog(Object message) {
    return showInputDialog(null, message);
  }

  /**
   * Show an input dialog
   *
   * @param parentComponent The parent component
   * @param message         The message
   *
   * @return The input string or <code>null</code>
   **/
  public static String showInputDialog(Component parentComponent, Object message) {
    return showInputDialog(parentComponent, message, "Input", QUESTION_MESSAGE);
  }

  /**
   * Show an input dialog
   *
   * @param parentComponent The parent component
   * @param message         The message
   * @param title           The title
   * @param messageType     The type of message
   *
   * @return The input string or <code>null</code>
   **/
  public static String showInputDialog(Component parentComponent, Object message,
                                       String title, int messageType) {
    return (String)
      showInputDialog(parentComponent, message, title, messageType, null, null, null);
  }

  /**
   * Show an input dialog
   *
   * @param parentComponent The parent component
   * @param message         The message
   * @param title           The title
   * @param messageType     The type of message
   * @param icon            The icon
   * @param selectionValues The selection values
   * @param initialSelectionValue The value that is initially selected
   *
   * @return The input selection string or <code>null</code>
   **/
  public static Object showInputDialog(Component parentComponent, Object message,
                                       String title, int messageType, Icon icon,
                                       Object[] selectionValues, Object initialSelectionValue) {
    JDialog dialog;
    OptionPane pane;
    Object result;

    pane = new OptionPane(message, messageType, OK_CANCEL_OPTION, icon, null, null);
    pane.setWantsInput(true);
    pane.setSelectionValues(selectionValues);
    pane.setInitialSelectionValue(initialSelectionValue);
    pane.adjustPreferredSize();
    dialog = pane.createDialog(parentComponent, title);
    pane.selectInitialValue();
    dialog.setVisible(true);
    result = pane.getInputValue();
    return (result == UNINITIALIZED_VALUE) ? null : result;
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   **/
  public static void showMessageDialog(Component parentComponent, Object message) {
    showMessageDialog(parentComponent, message, "Message", INFORMATION_MESSAGE);
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   * @param title           The title
   * @param messageType     The message type
   **/
  public static void showMessageDialog(Component parentComponent, Object message, String title,
                                       int messageType) {
    showMessageDialog(parentComponent, message, title, messageType, null);
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   * @param title           The title
   * @param messageType     The message type
   * @param icon            The icon
   **/
  public static void showMessageDialog(Component parentComponent, Object message, String title,
                                       int messageType, Icon icon) {
    showOptionDialog(parentComponent, message, title, DEFAULT_OPTION, messageType, icon,
                     null, null);
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   *
   * @return The selected option
   **/
  public static int showConfirmDialog(Component parentComponent, Object message) {
    return showConfirmDialog(parentComponent, message, "Select an Option", YES_NO_CANCEL_OPTION);
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   * @param title           The title
   * @param optionType      The option type
   *
   * @return The selected option
   **/
  public static int showConfirmDialog(Component parentComponent, Object message, String title,
                                      int optionType) {
    return showConfirmDialog(parentComponent, message, title, optionType, QUESTION_MESSAGE);
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   * @param title           The title
   * @param optionType      The option type
   * @param messageType     The message type
   *
   * @return The selected option
   **/
  public static int showConfirmDialog(Component parentComponent, Object message, String title,
                                      int optionType, int messageType) {
    return showConfirmDialog(parentComponent, message, title, optionType, messageType, null);
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   * @param title           The title
   * @param optionType      The option type
   * @param messageType     The message type
   * @param icon            The icon
   *
   * @return The selected option
   **/
  public static int showConfirmDialog(Component parentComponent, Object message,
                                      String title, int optionType, int messageType,
                                      Icon icon) {
    return showOptionDialog(parentComponent, message, title, optionType, messageType,
                            icon, null, null);
  }

  /**
   * Show the specified message
   *
   * @param parentComponent The parent
   * @param message         The message
   * @param title           The title
   * @param optionType      The option type
   * @param messageType     The message type
   * @param icon            The icon
   * @param options         The options
   * @param initialValue    The initial value
   *
   * @return The selected option
   **/
  public static int showOptionDialog(Component parentComponent, Object message, String title,
                                     int optionType, int messageType, Icon icon,
                                     Object[] options, Object initialValue) {
    JDialog dialog;
    OptionPane pane;
    Object result;
    int length;

    pane = new OptionPane(message, messageType, optionType, icon, options, initialValue);
    pane.adjustPreferredSize();
    pane.setInitialValue(initialValue);
    dialog = pane.createDialog(parentComponent, title);
    pane.selectInitialValue();
    dialog.setVisible(true);
    result = pane.getValue();
    if (result == null) {
      return JOptionPane.CLOSED_OPTION;
    }
    if (options == null) {
      return (result instanceof Integer) ? ((Integer)result).intValue() : JOptionPane.CLOSED_OPTION;
    }
    length = options.length;
    for (int i=0; i<length; i++) {
      if (options[i].equals(result)) {
        return i;
      }
    }
    return JOptionPane.CLOSED_OPTION;
  }

  /**
   * Get the desktop pane associated with the specified component
   *
   * @param component The component
   *
   * @return The desktop pane associated with the specified component
   **/
  public static JDesktopPane getDesktopPaneForComponent(Component component) {
    return (component == null) ? null :
		    (component instanceof JDesktopPane) ? (JDesktopPane)component :
		    getDesktopPaneForComponent(component.getParent());
  }

  /**
   * Instantiate a <code>OptionPane</code> instance 
   **/
  public OptionPane() {
    this("OptionPane message");
  }

  /**
   * Instantiate a <code>OptionPane</code> instance
   *
   * @param message The message used in the input dialog
   **/
  public OptionPane(Object message) {

    this(message, JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Instantiate a <code>OptionPane</code> instance
   *
   * @param message      The message used in the input dialog
   * @param messageType  The type of the input dialog
   **/
  public OptionPane(Object message, int messageType) {

    this(message, messageType, JOptionPane.DEFAULT_OPTION);
  }

  /**
   * Instantiate a <code>OptionPane</code> instance
   *
   * @param message      The message used in the input dialog
   * @param messageType  The type of the input dialog
   * @param optionType   The types of the dialog
   **/
  public OptionPane(Object message, int messageType, int optionType) {

    this(message, messageType, optionType, null);
  }

  /**
   * Instantiate a <code>OptionPane</code> instance
   *
   * @param message      The message used in the input dialog
   * @param messageType  The type of the input dialog
   * @param optionType   The types of the dialog
   * @param icon         The icon in the dialog
   **/
  public OptionPane(Object message, int messageType, int optionType, Icon icon) {
    this(message, messageType, optionType, icon, null);

  }

  /**
   * Instantiate a <code>OptionPane</code> instance
   *
   * @param message      The message used in the input dialog
   * @param messageType  The type of the input dialog
   * @param optionType   The types of the dialog
   * @param icon         The icon in the dialog
   * @param options      The possible options available in the dialog
   **/
  public OptionPane(Object message, int messageType, int optionType, Icon icon,
                    Object[] options) {
    this(message, messageType, optionType, icon, options, null);
  }

  /**
   * Instantiate a <code>OptionPane</code> instance
   *
   * @param message      The message used in the input dialog
   * @param messageType  The type of the input dialog
   * @param optionType   The types of the dialog
   * @param icon         The icon in the dialog
   * @param options      The possible options available in the dialog
   * @param initialValue The option that is initially selected
   **/
  public OptionPane(Object message, int messageType, int optionType, Icon icon,
                    Object[] options, Object initialValue) {
    super(message, messageType, optionType, icon, options, initialValue);

  }

  /**
   * The maximum number of characters on a line
   *
   * @return The maximum number of characters on a line
   **/
  public int getMaxCharactersPerLineCount() {

    return 80;
  }

  /**
   * Enlarge the preferred size slightly
   **/
  private void adjustPreferredSize() {
    Dimension size;

    size = getPreferredSize();
    size.width += 5;
    size.height += 2;
    setPreferredSize(size);
  }
}
