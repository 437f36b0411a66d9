package fsl.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * This component is intended for choosing a range of numbers. It consists of lower and upper
 * <code>JSpinner</code>s and it has a some enhanced features:
 * <ul>
 * <li>Including or excluding the possibility of the at- the- range- boundaries values being the
 * same.</li>
 * <li>This component may have a descriptive label explaining what it is.</li>
 * <li>This component will maintain the validity of the range- value entries. It will require them
 * to be numeric just by the nature of the <code>JSpinner</code> that it is, and it will also
 * require the down- range value to be less than the up- range value, where whether having them be
 * equal is allowed depends on the value passed into the constructor at the time the instance is
 * created. Whenever there is a change in the validity of the values, this component will call the
 * <code>parameterValidityChanged</code> method of the <code>ParameterUser</code> (or
 * <code>ParameterUsers</code>) that it was instantiated with. If a reference to a user is
 * <code>null</code>, it is simply ignored.</li>
 * <li>It is also possible to add another user after this component was created.</li>
 * <li>The user can enable or disable this component. If it is disabled, the up- and down-range
 * value entries will not be able to be modified. When either enabled or disabled, it will call the
 * <code>parameterValidityChanged</code> method of the contained <code>ParameterUser</code>, but
 * only if it is a different validity state than the state that the component was prior to the
 * request to enable or disable it. When the component is disabled, it is as if there are no up-
 * and down-range values, which is like saying that it does not matter what the values are, so the
 * component then counts as valid.</li>
 * <li>Using the <code>hasValidParameters</code> method, it is possible to query this component's
 * validity state.</li>
 * <li>The user can set the width of a descriptive label, if there is one. That means that the user
 * can query what the width is, set it to that or some other value, and then use it during the
 * layout of the entire panel containing this component to keep the labels in a consistent
 * horizontal alignment. But if there is no descriptive label, then 0 is returned and no change is
 * made in any layout related to setting a new value.</li>
 * </ul>
 */
public class NumberRangePanel extends JPanel implements ParameterComponent {

  /**
   * Listen to the down- and up-range text entries. This is used for checking the validity of the
   * range while a value is being typed.
   */
  private class TextListener implements DocumentListener {
    private SpinnerNumberModel spinnerModel;
    private JFormattedTextField textField;

    /**
     * Instantiate the text listener
     *
     * @param spinnerModel The <code>SpinnerNumberModel</code> for the text entry
     * @param textField    The <code>JFormattedTextField</code>
     **/
    public TextListener(SpinnerNumberModel spinnerModel, JFormattedTextField textField) {
      this.spinnerModel = spinnerModel;
      this.textField = textField;
    }

    /**
     * Check the validity of a change to the text entry
     *
     * @param event The event
     **/
    public void insertUpdate(DocumentEvent event) {
      checkValidity();
    }

    /**
     * Check the validity of a change to the text entry
     *
     * @param event The event
     **/
    public void removeUpdate(DocumentEvent event) {
      checkValidity();
    }

    /**
     * Check the validity of a change to the text entry
     *
     * @param event The event
     **/
    public void changedUpdate(DocumentEvent event) {
      checkValidity();
    }

    /**
     * Check the validity of a change to the text entry
     **/
    private void checkValidity() {
      String text;
      Object value;
      double number;

      text = textField.getText();
      try {
        value = textField.getFormatter().stringToValue(text);
        number = ((Number) value).doubleValue();
        // Check and update the validity. The user need only be notified if the text entry is
        // enabled, and need be notified only if the new state is different from the old one.
        boolean valid = (spinnerModel == lowerSpinnerModel) ?
          areBoundsValid(number, upperSpinnerModel.getNumber().doubleValue()) :
          areBoundsValid(lowerSpinnerModel.getNumber().doubleValue(), number);
        if (valid == boundsValid) {
          return;
        }
        boundsValid = valid;
        if (lowerSpinner.isEnabled()) {
          if (led != null) {
            // Update the LED.
            led.setStatus(boundsValid);
          }
          // Notify each of the users.
          for (ParameterUser user : users) {
            user.parameterValidityChanged(NumberRangePanel.this, boundsValid);
          }
        }
      } catch (Exception exception) {
        // Ignore text that is not a valid number.
      }
    }
  }

  // Data members
  private HashSet<ParameterUser> users = new HashSet<ParameterUser>();

  private boolean boundsValid,       // Validity between down- and up-range values
                  boundsMayBeSame;   // Boundaries may be the same if true

  private JLabel descriptiveLabel;   // Label describing what this component is

  private JSpinner lowerSpinner,      // Down-range entry
                   upperSpinner;      // Up-range entry

  private SpinnerNumberModel lowerSpinnerModel, upperSpinnerModel;

  private ReadyUnreadyLED led;       // LED that lights up if the values are valid

  /**
   * Instantiate with text fields for integer numbers with a full- blown label.
   *
   * @param user                  The <code>ParameterUsers</code>, which may be <code>null</code>
   * @param label                 The label for the range
   * @param descriptiveLabel      A descriptive label may be <code>null</code>
   * @param separator             A separator may be either <code>null</code> or " - " if no valid
   *                              string was given
   * @param lowest                The lowest boundary for the values' range
   * @param highest               The highest boundary for the values' range
   * @param increment             The increment between range boundary values
   * @param boundsMayBeSame       <code>true</code>, if the at- the- range- boundaries values are
   *                              allowed to be the same; otherwise <code>false</code>
   * @param lower                 The initial lower- boundary value
   * @param upper                 The initial upper- boundary value
   **/
  public NumberRangePanel(ParameterUser user, String label, String descriptiveLabel,
                          String separator, int lowest, int highest, int increment,
                          boolean boundsMayBeSame, int lower, int upper) {
    this(user, label, descriptiveLabel, separator, lowest, highest, increment, boundsMayBeSame,
         lower, upper, null, false);
  }

  /**
   * Instantiate with text fields for integer numbers with a full- blown label.
   *
   * @param user                  The <code>ParameterUsers</code>, which may be <code>null</code>
   * @param label                 The label for the range
   * @param descriptiveLabel      A descriptive label may be <code>null</code>
   * @param separator             A separator may be either <code>null</code> or " - " if no valid
   *                              string was given
   * @param lowest                The lowest boundary for the values' range
   * @param highest               The highest boundary for the values' range
   * @param increment             The increment between range boundary values
   * @param boundsMayBeSame       <code>true</code>, if the at- the- range- boundaries values are
   *                              allowed to be the same; otherwise <code>false</code>
   * @param lower                 The initial lower- boundary value
   * @param upper                 The initial upper- boundary value
   * @param format                The format of any number entry fields
   **/
  public NumberRangePanel(ParameterUser user, String label, String descriptiveLabel,
                          String separator, int lowest, int highest, int increment,
                          boolean boundsMayBeSame, int lower, int upper, String format) {
    this(user, label, descriptiveLabel, separator, lowest, highest, increment, boundsMayBeSame,
         lower, upper, format, false);
  }

  /**
   * Instantiate with text fields for integer numbers with a full- blown label.
   *
   * @param user                  The <code>ParameterUsers</code>, which may be <code>null</code>
   * @param label                 The label for the range
   * @param descriptiveLabel      A descriptive label may be <code>null</code>
   * @param separator             A separator may be either <code>null</code> or " - " if no valid
   *                              string was given
   * @param lowest                The lowest boundary for the values' range
   * @param highest               The highest boundary for the values' range
   * @param increment             The increment between range boundary values
   * @param boundsMayBeSame       <code>true</code>, if the at- the- range- boundaries values are
   *                              allowed to be the same; otherwise <code>false</code>
   * @param lower                 The initial lower- boundary value
   * @param upper                 The initial upper- boundary value
   * @param format                The format of any number entry fields
   * @param showLed               This indicates whether or not to show a LED indicating whether or
   *                              not this component has valid values
   **/
  public NumberRangePanel(ParameterUser user, String label, String descriptiveLabel,
                          String separator, int lowest, int highest, int increment,
                          boolean boundsMayBeSame, int lower, int upper, String format,
                          boolean showLed) {
    if (user != null) {
      users.add(user);
    }
    this.boundsMayBeSame = boundsMayBeSame;
    initialize(label, descriptiveLabel, separator,
               new SpinnerNumberModel(lower, lowest, highest, increment),
               new SpinnerNumberModel(upper, lowest, highest, increment),
               format, showLed, true);
  }

  /**
   * Instantiate with text fields for double- precision numbers with a full- blown label
   *
   * @param user                  The <code>ParameterUsers</code>, which may be <code>null</code>
   * @param label                 The label for the range
   * @param descriptiveLabel      A descriptive label may be <code>null</code>
   * @param separator             A separator may be either <code>null</code> or " - " if no valid
   *                              string was given
   * @param lowest                The lowest boundary for the values' range
   * @param highest               The highest boundary for the values' range
   * @param increment             The increment between range boundary values
   * @param boundsMayBeSame       <code>true</code>, if the at- the- range- boundaries values are
   *                              allowed to be the same; otherwise <code>false</code>
   * @param lower                 The initial lower- boundary value
   * @param upper                 The initial upper- boundary value
   **/
  public NumberRangePanel(ParameterUser user, String label, String descriptiveLabel,
                          String separator, double lowest, double highest, double increment,
                          boolean boundsMayBeSame, double lower, double upper) {
    this(user, label, descriptiveLabel, separator, lowest, highest, increment, boundsMayBeSame,
         lower, upper, null, false);
  }

  /**
   * Instantiate with text fields for double- precision numbers with a full- blown label
   *
   * @param user                  The <code>ParameterUsers</code>, which may be <code>null</code>
   * @param label                 The label for the range
   * @param descriptiveLabel      A descriptive label may be <code>null</code>
   * @param separator             A separator may be either <code>null</code> or " - " if no valid
   *                              string was given
   * @param lowest                The lowest boundary for the values' range
   * @param highest               The highest boundary for the values' range
   * @param increment             The increment between range boundary values
   * @param boundsMayBeSame       <code>true</code>, if the at- the- range- boundaries values are
   *                              allowed to be the same; otherwise <code>false</code>
   * @param lower                 The initial lower- boundary value
   * @param upper                 The initial upper- boundary value
   * @param format                The format of any number entry fields
   **/
  public NumberRangePanel(ParameterUser user, String label, String descriptiveLabel,
                          String separator, double lowest, double highest, double increment,
                          boolean boundsMayBeSame, double lower, double upper, String format) {
    this(user, label, descriptiveLabel, separator, lowest, highest, increment, boundsMayBeSame,
         lower, upper, format, false);
  }

  /**
   * Instantiate with text fields for double- precision numbers with a full- blown label
   *
   * @param user                  The <code>ParameterUsers</code>, which may be <code>null</code>
   * @param label                 The label for the range
   * @param descriptiveLabel      A descriptive label may be <code>null</code>
   * @param separator             A separator may be either <code>null</code> or " - " if no valid
   *                              string was given
   * @param lowest                The lowest boundary for the values' range
   * @param highest               The highest boundary for the values' range
   * @param increment             The increment between range boundary values
   * @param boundsMayBeSame       <code>true</code>, if the at- the- range- boundaries values are
   *                              allowed to be the same; otherwise <code>false</code>
   * @param lower                 The initial lower- boundary value
   * @param upper                 The initial upper- boundary value
   * @param format                The format of any number entry fields
   * @param showLed               This indicates whether or not to show a LED indicating whether or
   *                              not this component has valid values
   **/
  public NumberRangePanel(ParameterUser user, String label, String descriptiveLabel,
                          String separator, double lowest, double highest, double increment,
                          boolean boundsMayBeSame, double lower, double upper, String format,
                          boolean showLed) {
    if (user != null) {
      users.add(user);
    }
    this.boundsMayBeSame = boundsMayBeSame;
    initialize(label, descriptiveLabel, separator,
               new SpinnerNumberModel(lower, lowest, highest, increment),
               new SpinnerNumberModel(upper, lowest, highest, increment),
               format, showLed, false);
  }

  /**
   * Add a parameter user to this component
   *
   * @param user The user to add. If it is <code>null</code>, then this method has
   *             no effect.
   **/
  public void addUser(ParameterUser user) {
    if (user != null) {
      users.add(user);
    }
  }

  /**
   * Does this component currently have valid parameters?
   *
   * @return <code>true</code>, if the contained fields have valid values; otherwise
   *         <code>false</code>
   **/
  public boolean hasValidParameters() {
    return !lowerSpinner.isEnabled() || boundsValid;
  }

  /**
   * Either enable or disable this component, whichever is requested
   *
   * @param enableMe <code>true</code>, if this component is to be enabled; otherwise
   *                 <code>false</code>
   **/
  public void enableOrDisable(boolean enableMe) {
    boolean hasValidParameters;

    hasValidParameters = hasValidParameters();
    lowerSpinner.setEnabled(enableMe);
    upperSpinner.setEnabled(enableMe);
    if (hasValidParameters != hasValidParameters()) {
      if (led != null) {
        // Update the LED.
        led.setStatus(!hasValidParameters);
      }
      // Notify each of the users.
      for (ParameterUser user : users) {
        user.parameterValidityChanged(this, !hasValidParameters);
      }
    }
  }

  /**
   * Get the width of the descriptive label
   *
   * @return The width of the label
   **/
  public int getDescriptiveLabelWidth() {
    return (descriptiveLabel != null) ? descriptiveLabel.getPreferredSize().width : 0;
  }

  /**
   * Set the width of the descriptive label
   *
   * @param width The new width of the label
   **/
  public void setDescriptiveLabelWidth(int width) {
    Dimension size;

    if (descriptiveLabel != null) {
      size = descriptiveLabel.getPreferredSize();
      size.width = width;
      descriptiveLabel.setPreferredSize(size);
    }
  }

  /**
   * Get the lower value of the range
   *
   * @return The lower value of the range
   **/
  public int getIntegerLower() {
    return lowerSpinnerModel.getNumber().intValue();
  }

  /**
   * Get the upper value of the range
   *
   * @return The upper value of the range
   **/
  public int getIntegerUpper() {
    return upperSpinnerModel.getNumber().intValue();
  }

  /**
   * Set the lower value of the range
   *
   * @param lower The lower value of the range
   **/
  public void setIntegerLower(int lower) {
    lowerSpinnerModel.setValue(new Integer(lower));
  }
  /**
   * Set the upper value of the range
   *
   * @param upper The upper value of the range
   **/
  public void setIntegerUpper(int upper) {
    upperSpinnerModel.setValue(new Integer(upper));
  }

  /**
   * Get the lower value of the range
   *
   * @return The lower value of the range
   **/
  public double getDoubleLower() {
    return lowerSpinnerModel.getNumber().doubleValue();
  }

  /**
   * Get the upper value of the range
   *
   * @return The upper value of the range
   **/
  public double getDoubleUpper() {
    return upperSpinnerModel.getNumber().doubleValue();
  }

  /**
   * Set the lower value of the range
   *
   * @param lower The lower value of the range
   **/
  public void setDoubleLower(double lower) {
    lowerSpinnerModel.setValue(new Double(lower));
  }

  /**
   * Set the upper value of the range
   *
   * @param upper The upper value of the range
   **/
  public void setDoubleUpper(double upper) {
    upperSpinnerModel.setValue(new Double(upper));
  }

  /**
   * Initialize the panel
   *
   * @param title            The title
   * @param descriptiveLabel The label for this component. It may be <code>null</code> or an empty
   *                         string if there is none.
   * @param separator        A separator may be either <code>null</code> or " - " if no valid
   *                         string was given
   * @param lowMod           The <code>SpinnerNumberModel</code> for the lower value
   * @param hiMod            The <code>SpinnerNumberModel</code> for the upper value
   * @param format           The format of any number entry fields
   * @param showLed          This indicates whether or not to show a LED indicating whether or not
   *                         this component has valid values
   * @param integerValues    <code>true</code> if the "spinner" is for integer values (as opposed to
   *                         floating point)
   **/
  private void initialize(String title, String descriptiveLabel, String separator,
                          SpinnerNumberModel lowMod,
                          SpinnerNumberModel hiMod, String format, boolean showLed,
                          boolean integerValues) {
    ChangeListener spinnerListener;
    JSpinner.NumberEditor editor;
    JFormattedTextField textField;
    JPanel spacer;
    JLabel sepLabel;
  GridBagLayout layout;
    GridBagConstraints constraints;

    lowerSpinnerModel = lowMod;
    upperSpinnerModel = hiMod;
    if ((title != null) && title.equals("")) {
      title = null;
    }
    if (title != null) {
      setBorder(BorderFactory.createTitledBorder(title));
    }
    if ((descriptiveLabel != null) && descriptiveLabel.equals("")) {
      descriptiveLabel = null;
    }
    layout = new GridBagLayout();
    constraints = new GridBagConstraints();
    setLayout(layout);

    // Space the labels out so they line up.
    if (title != null) {
      constraints.gridx = 0;
      for (int y=0; y<4; y+=2) {
        spacer = new JPanel();
        spacer.setPreferredSize(new Dimension(0, (y == 0) ? 4 : 10));
        constraints.gridy = y;
        layout.setConstraints(spacer, constraints);
        add(spacer);
      }
    }
    constraints.gridy = 0;
    for (int x=0; x<11; x+=2) {
      spacer = new JPanel();
      spacer.setPreferredSize(new Dimension(((x == 0) || (x == 10)) ? ((title != null) ? 10 : 0) :
                                            ((x == 8) && showLed) ? 5 : 0, 0));
      constraints.gridx = x;
      layout.setConstraints(spacer, constraints);
      add(spacer);
    }
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.WEST;
    if (descriptiveLabel != null) {
      this.descriptiveLabel = new JLabel(descriptiveLabel + " ");
      layout.setConstraints(this.descriptiveLabel, constraints);
      add(this.descriptiveLabel);
    }
    spinnerListener = new ChangeListener() {
      public void stateChanged(ChangeEvent event) {
        boolean valid;

        // Check and update the validity.
        valid = areBoundsValid(NumberRangePanel.this.lowerSpinnerModel.getNumber().doubleValue(),
                               NumberRangePanel.this.upperSpinnerModel.getNumber().doubleValue());
        if (valid != boundsValid) {
          boundsValid = valid;
          if (led != null) {
            // Update the LED.
            led.setStatus(boundsValid);
          }
          // Notify each of the users.
          for (ParameterUser user : users) {
            user.parameterValidityChanged(NumberRangePanel.this, boundsValid);
          }
        }
      }
    };

    // The spinner for the lower boundary of the range.
    lowerSpinner = new JSpinner(lowerSpinnerModel);
    if (format != null) {
      // Get a numeric format for the contents.
      editor = new JSpinner.NumberEditor(lowerSpinner, format);
      lowerSpinner.setEditor(editor);
    } else {
      editor = (JSpinner.NumberEditor)lowerSpinner.getEditor();
    }
    textField = editor.getTextField();
    textField.getDocument().addDocumentListener(new TextListener(lowerSpinnerModel, textField));
    constraints.gridx += 2;
    layout.setConstraints(lowerSpinner, constraints);
    add(lowerSpinner);

    // The separator.
    if ((separator != null) && !separator.equals("")) {
      separator = " " + separator + " ";
    } else {
      separator = " - ";
    }
    sepLabel = new JLabel(separator);
    constraints.gridx += 2;
    layout.setConstraints(sepLabel, constraints);
    add(sepLabel);

    // The spinner for the upper boundary of the range.
    upperSpinner = new JSpinner(upperSpinnerModel);
    if (format != null) {
      // Get a numeric format for the contents.
      editor = new JSpinner.NumberEditor(upperSpinner, format);
      upperSpinner.setEditor(editor);
    } else {
      editor = (JSpinner.NumberEditor)upperSpinner.getEditor();
    }
    textField = editor.getTextField();
    textField.getDocument().addDocumentListener(new TextListener(upperSpinnerModel, textField));
    constraints.gridx += 2;
    constraints.weightx = 1;
    layout.setConstraints(upperSpinner, constraints);
    add(upperSpinner);

    // When the lower and higher spinner value change, the validity of this range is checked.
    lowerSpinner.addChangeListener(spinnerListener);
    upperSpinner.addChangeListener(spinnerListener);

    // Determine the components validity so far.
    boundsValid = areBoundsValid(this.lowerSpinnerModel.getNumber().doubleValue(),
                                 this.upperSpinnerModel.getNumber().doubleValue());

    // Display a LED if requested.
    if (showLed) {
      led = new ReadyUnreadyLED(boundsValid);
      constraints.gridx += 2;
      constraints.weightx = 0;
      layout.setConstraints(led, constraints);
      add(led);
    }
  }

  /**
   * Determine if a given range is valid
   *
   * @param lower The lower bound of an interval
   * @param upper the upper bound of an interval
   *
   * @return Whether the interval is valid, which depends on whether boundaries being the
   * same was passed into the constructor at the time the instance was created.
   **/
  private boolean areBoundsValid(double lower, double upper) {
    return boundsMayBeSame ? (lower <= upper) : (lower < upper);
  }
}
