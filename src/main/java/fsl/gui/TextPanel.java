package fsl.gui;

import fsl.util.Logger;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**
 * TextPanel is a JPanel which includes labeled JTextFields of different types.
 * Generally this is used as a ParameterComponent, but can also be used
 * independently. If implementing a Validator, note that a valid string cannot
 * be null. The interface could be changed such that null is interpreted by the
 * validator, but that would harm all other validators.
 */
public class TextPanel extends JPanel implements ClearableParameterComponent {

  /**
   * This interface defines a single method that tells whether a String value is
   * valid.
   */
  public interface Validator {
    public boolean isValid(String value);
  }

  /**
   * A valid string is one that is not null and for which value.trim().equals("")
   * returns false; i.e. not even whitespace is allowed.
   */
  private static final Validator NO_EMPTY_VALIDATOR = new Validator() {
    // Whitespace-only text such as "   " is invalid, and so is null.
    public boolean isValid(String value) {
      return value != null && !value.trim().equals("");
    }
  };

  private HashSet<ParameterUser> users = new HashSet<ParameterUser>();
  private Validator validator;
  private JLabel descriptiveLabel;
  private JTextComponent textComponent;
  private JComboBox comboBox = null;
  private ParameterComponent.ReadyUnreadyLED led;
  private boolean valid;

  /**
   * Constructs a JPanel which includes a labeled JTextField of the given
   * length. If allowEmpty is false, the empty string will not be a valid
   * choice. If the given label is null or the empty string, there will be no
   * title. Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textWidth, boolean allowEmpty, String defaultText) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, -1, textWidth,
        !allowEmpty ? NO_EMPTY_VALIDATOR : null, defaultText, false, null);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextField of the given
   * length. If allowEmpty is false, the empty string will not be a valid
   * choice. If the given label is null or the empty string, there will be no
   * title. Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text. This constructor
   * allows one to specify the addition of an LED (light-emitting diode)
   * indicator used to denote validity.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textWidth, boolean allowEmpty, String defaultText,
      boolean withLed) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, -1, textWidth,
        !allowEmpty ? NO_EMPTY_VALIDATOR : null, defaultText, withLed, null);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextField of the given
   * length. If the validator is null, all Strings are valid input.
   * If the given label is null or the empty string, there will be no title.
   * Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textWidth, Validator validator, String defaultText) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, -1, textWidth, validator, defaultText,
        false, null);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextField of the given
   * length. If the validator is null, all Strings are valid input.
   * If the given label is null or the empty string, there will be no title.
   * Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text. This constructor
   * allows one to specify the addition of an LED (light-emitting diode)
   * indicator used to denote validity.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textWidth, Validator validator, String defaultText, boolean withLed) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, -1, textWidth, validator, defaultText,
        withLed, null);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextField of the given
   * length. If the validator is null, all Strings are valid input.
   * If the given label is null or the empty string, there will be no title.
   * Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text. This constructor
   * allows one to add drop-down options in addition to the text box, with the
   * specification of the same validating criteria.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textWidth, Validator validator, String defaultText, boolean withLed,
      String[] options) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, -1, textWidth, validator, defaultText,
        withLed, options);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextArea of the given
   * dimensions. If allowEmpty is false, the empty string will not be a valid
   * choice. If the given label is null or the empty string, there will be no
   * title. Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textHeight, int textWidth, boolean allowEmpty,
      String defaultText) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, textHeight, textWidth,
        !allowEmpty ? NO_EMPTY_VALIDATOR : null, defaultText, false, null);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextArea of the given
   * dimensions. If allowEmpty is false, the empty string will not be a valid
   * choice. If the given label is null or the empty string, there will be no
   * title. Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text. This constructor
   * allows one to specify the addition of an LED (light-emitting diode)
   * indicator used to denote validity.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textHeight, int textWidth, boolean allowEmpty,
      String defaultText, boolean withLed) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, textHeight, textWidth,
        !allowEmpty ? NO_EMPTY_VALIDATOR : null, defaultText, withLed, null);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextArea of the given
   * dimensions. If the validator is null, all Strings are valid
   * input. If the given label is null or the empty string, there will be no
   * title. Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textHeight, int textWidth, Validator validator, String defaultText) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, textHeight, textWidth, validator, defaultText,
        false, null);
  }

  /**
   * Constructs a JPanel which includes a labeled JTextArea of the given
   * dimensions. If the validator is null, all Strings are valid
   * input. If the given label is null or the empty string, there will be no
   * title. Calls "user.parameterValidityChanged" when the validity of the
   * parameter changes. Use setText(String) to reset the text. This constructor
   * allows one to specify the addition of an LED (light-emitting diode)
   * indicator used to denote validity.
   */
  public TextPanel(ParameterUser user, String title, String label,
      int textHeight, int textWidth, Validator validator, String defaultText,
      boolean withLed) {

    // Construct using the explicitly-defined Validators.
    initialize(user, title, label, textHeight, textWidth, validator, defaultText,
        withLed, null);
  }

  /**
   * Resets the text in the panel to null.
   */
  public void clear() {
    // A null argument leaves the field empty.
    textComponent.setText(null);
  }

  /**
   * Adds a user to this component's list of callbacks. ParameterComponents that
   * contain this component will probably want to be added for callbacks when
   * the true validity of this component changes.
   */
  public void addUser(ParameterUser user) {
    if (user != null) users.add(user);
  }

  /**
   * Returns whether this JPanel has valid parameters, regardless of whether or
   * not it user is reading them.
   */
  public boolean hasValidParameters() {
    // A disabled field always counts as valid, whatever its text.
    return (!textComponent.isEnabled() || isTextValid());
  }

  /**
   * Either enables or disables the user's input of parameters corresponding to
   * this component, and updates all callbacks.
   */
  public void enableOrDisable(boolean setter) {
    // This local shadows the field. It records validity before the toggle, because enabling or
    // disabling alone can change the result of hasValidParameters.
    boolean valid = hasValidParameters();

    // Toggle the fields' enabled state.
    if (comboBox != null) comboBox.setEnabled(setter);
    else textComponent.setEnabled(setter);

    if (valid != hasValidParameters()) {
      // The new validity is the opposite of the captured one, so the LED and users receive !valid.
      if (led != null) led.setStatus(!valid);
      Iterator<ParameterUser> iter = users.iterator();
      ParameterUser user;

      while (iter.hasNext()) {
        user = iter.next();
        user.parameterValidityChanged(this, !valid);
      }
    }
  }

  /**
   * Gets the current width of the descriptive labels of this component.
   */
  public int getDescriptiveLabelWidth() {
    if (descriptiveLabel != null) return descriptiveLabel.getPreferredSize().width;
    return 0;
  }

  /**
   * Sets the preferred width for the descriptive labels of this panel. This
   * allows one to line up the JTextFields in a GUI if there are JTextField that
   * line up horizontally.
   */
  public void setDescriptiveLabelWidth(int width) {
    if (descriptiveLabel != null) {
      Dimension dim = descriptiveLabel.getPreferredSize();

      dim.width = width;
      descriptiveLabel.setPreferredSize(dim);
    }
  }

  /**
   * Returns the text of the parameter.
   */
  public String getText() {
    return textComponent.getText();
  }

  /**
   * Sets the text of the parameter.
   */
  public void setText(String text) {
    textComponent.setText(text);
  }

  /**
   * Sets whether the user can modify the text of the component, or whether it
   * is read-only.
   */
  public void setEditable(boolean note) {
    // Text can be made read-only only while it is valid. Otherwise the request is logged and
    // editability is left unchanged. With no validator, the field stays true from initialization.
    if (!note && !valid) {
      Logger.logProblem("Problem: Cannot make text read-only when it is not valid.");
    } else {
      if (comboBox != null) {
        comboBox.setEditable(note);
        comboBox.setFocusable(note);
      } else {
        textComponent.setEditable(note);
        textComponent.setFocusable(note);
      }
    }
  }

  // Initializes this panel.
  private void initialize(ParameterUser user, String title, String lab,
      int y, int textWidth, Validator val, String defaultText, boolean withLed,
      String[] options) {
    if (user != null) users.add(user);

    validator = val;

    if (title != null && title.equals("")) title = null;
    if (title != null) setBorder(BorderFactory.createTitledBorder(title));

    if (lab != null && lab.equals("")) lab = null;

    GridBagLayout grid = new GridBagLayout();
    GridBagConstraints gridc = new GridBagConstraints();

    setLayout(grid);

    // Add the border.
    if (title != null) {
      gridc.gridx = 0;
      // With a title, empty spacer rows go at gridy 0 (4 px) and gridy 2 (10 px) around the
      // content row 1.
      for (int i = 0; i < 4; i += 2) {
        JPanel panel = new JPanel();

        panel.setPreferredSize(new Dimension(0, (i == 0) ? 4 : 10));
        gridc.gridy = i;
        grid.setConstraints(panel, gridc);
        add(panel);
      }
    }

    // Add the invisible window-side border.
    gridc.gridy = 0;
    // Spacer columns go at gridx 0, 2, 4 and 6. Columns 0 and 6 get 10 px only with a title, and
    // column 4 gets 5 px only with an LED. This leaves the label in column 1, the field in column
    // 3 and the LED in column 5.
    for (int i = 0; i < 7; i += 2) {
      JPanel panel = new JPanel();

      panel.setPreferredSize(new Dimension((i == 2) ? 0 : (i == 4) ? ((withLed) ? 5 : 0) :
          (title != null) ? 10 : 0, 0));
      gridc.gridx = i;
      grid.setConstraints(panel, gridc);
      add(panel);
    }

    // Put the JLabel and JTextField(s) in.
    gridc.gridx = 1;
    gridc.gridy = 1;
    // Multi-row areas anchor to the top-left so the label lines up with the first text row.
    gridc.anchor = (y > 1) ? GridBagConstraints.NORTHWEST : GridBagConstraints.
        WEST;
    if (lab != null) {
      // The trailing space separates the label from the field.
      descriptiveLabel = new JLabel(lab + " ");
      grid.setConstraints(descriptiveLabel, gridc);
      add(descriptiveLabel);
    }

    JScrollPane sp = null;

    // Put in the text field.
    if (y < 2) {
      if (options != null) {
        comboBox = new JComboBox(options);
        comboBox.setEditable(true);
        // The combo box's editor component serves as the text component, so getText, setText,
        // validation and the caret all act on the combo's editable text.
        textComponent = (JTextComponent) comboBox.getEditor().getEditorComponent();
        if (defaultText != null) textComponent.setText(defaultText);
      } else textComponent = new JTextField(defaultText, textWidth);
    } else {
      textComponent = new JTextArea(defaultText, y, textWidth);
      ((JTextArea) textComponent).setLineWrap(true);
      ((JTextArea) textComponent).setWrapStyleWord(true);
      sp = new JScrollPane(textComponent);
      sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    }

    // Put in the validator.
    if (validator != null) {
      textComponent.getDocument().addDocumentListener(new DocumentListener() {
        public void insertUpdate(DocumentEvent e) {
          checkValidity();
        }

        public void removeUpdate(DocumentEvent e) {
          checkValidity();
        }

        public void changedUpdate(DocumentEvent e) {
          checkValidity();
        }

        // Performs the validity checks and update the parameter state.
        private void checkValidity() {
          if (valid != isTextValid()) {
            valid = !valid;

            // The field keeps tracking the text while disabled, but the LED and users are only
            // told while it is enabled.
            if (!textComponent.isEnabled()) return;
            if (led != null) led.setStatus(valid);

            Iterator<ParameterUser> iter = users.iterator();
            ParameterUser user;

            while (iter.hasNext()) {
              user = iter.next();
              user.parameterValidityChanged(TextPanel.this, valid);
            }
          }
        }
      });
    }

    // Select the editable text at the start.
    if (defaultText != null) {
      // This selects the whole default text, so the first keystroke replaces it.
      textComponent.setCaretPosition(0);
      textComponent.moveCaretPosition(defaultText.length());
    }

    gridc.gridx += 2;
    gridc.weightx = 1.0;
    // The combo box keeps its preferred width, while a plain field or area stretches horizontally.
    gridc.fill = (comboBox != null) ? GridBagConstraints.NONE :
        GridBagConstraints.HORIZONTAL;
    grid.setConstraints((y < 2) ? ((comboBox != null) ? comboBox : textComponent) : sp, gridc);
    add((y < 2) ? ((comboBox != null) ? comboBox : textComponent) : sp);

    // The initial validity is taken after the default text is in place. It sets the LED's starting
    // state and is the baseline that the listener compares against.
    valid = isTextValid();

    // Add the LED.
    if (withLed) {
      led = new ParameterComponent.ReadyUnreadyLED(valid);

      gridc.gridx += 2;
      gridc.weightx = 0.0;
      gridc.anchor = (y > 1) ? GridBagConstraints.NORTHWEST :
          GridBagConstraints.WEST;
      gridc.fill = GridBagConstraints.NONE;
      grid.setConstraints(led, gridc);
      add(led);
    }
  }

  // Returns whether the text in the text field is valid according to the given
  // validator.
  private boolean isTextValid() {
    if (validator != null) return validator.isValid(textComponent.getText());
    return true;
  }
}
