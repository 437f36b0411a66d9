package fsl.gui;

import javax.swing.JCheckBox;

/**
 * TogglePanel is a simple implementation of ParameterComponent that just
 * derives from a JCheckBox. The ParameterDisplay won't notify its user of any
 * problems, because there are none.
 */
public class TogglePanel extends JCheckBox implements ParameterComponent {

  /**
   * Constructs a default TogglePanel with the given text. If selected is true,
   * the TogglePanel will start checked.
   */
  public TogglePanel(ParameterUser user, String text, boolean selected) {
    super(text, selected);
  }

  /**
   * This method does nothing, because this component is always valid.
   */
  public void addUser(ParameterUser user) {}

  /**
   * Returns whether this component currently contains valid parameters, which
   * it does.
   */
  public boolean hasValidParameters() {
    return true;
  }

  /**
   * Depending on what setter is set to, either enables or disables the user's
   * ability to edit this panel.
   */
  public void enableOrDisable(boolean setter) {
    setEnabled(setter);
  }

  /**
   * Returns 0, since this component has no separate descriptive label.
   */
  public int getDescriptiveLabelWidth() {
    return 0;
  }

  /**
   * Does nothing, for the same reason as above.
   */
  public void setDescriptiveLabelWidth(int width) {}
  
  /**
   * Returns the current state of the TogglePanel.
   */
  public boolean getState() {
    return isSelected();
  }

  /**
   * Allows one to set the state of TogglePanel.
   */
  public void setState(boolean state) {
    setSelected(state);
  }
}
