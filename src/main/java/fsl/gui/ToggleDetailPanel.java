package fsl.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashSet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * This class allows one to embed a JPanel within a TogglePanel such that
 * the containing JPanel is managed by ("deactivated or activated in
 * conjunction with) the TogglePanel. The user won't be notified of problems
 * within the contained JPanel validity.
 */
public class ToggleDetailPanel extends PanelTitledPanel
    implements ParameterComponent, ItemListener {

  private JCheckBox checkBox;
  private ParameterComponent detailPanel;

  /**
   * Constructs a JCheckBox with the given name, and whose use toggles the
   * managed state of the given JPanel, which we also give to the constructor.
   * Use "true" as the value for "vertical" to have the checkbox displayed above
   * the detail panel; use "false" to have the checkbox displayed to the left of
   * the panel. If selected is true, the JPanel will be enabled and the check
   * box checked; if selected is false, the JPanel will be disabled and the
   * check box unchecked.
   */
  public ToggleDetailPanel(ParameterUser user, String name, boolean vertical,
      ParameterComponent pane, boolean selected) {

    // Get the detail panel.
    detailPanel = pane;
    detailPanel.enableOrDisable(selected);

    // Build the checkbox.
    checkBox = new JCheckBox(name, selected);

    if (vertical) {
      // Checkbox as the header, panel below it.
      initialize(checkBox, 5, (JComponent) pane);
    } else {
      GridBagLayout grid = new GridBagLayout();
      GridBagConstraints gridc = new GridBagConstraints();

      setLayout(grid);

      // Put the checkbox in.
      gridc.gridx = 0;
      gridc.gridy = 0;
      gridc.anchor = GridBagConstraints.WEST;
      grid.setConstraints(checkBox, gridc);
      add(checkBox, gridc);

      // Put the panel in.
      gridc.gridx = 2;
      gridc.weightx = 1.0;
      gridc.fill = GridBagConstraints.HORIZONTAL;
      grid.setConstraints((JComponent) pane, gridc);
      add((JComponent) pane, gridc);
    }

    checkBox.addItemListener(this);
  }

  /**
   * Returns a reference to the set of ParameterComponents which are contained
   * by this ParameterComponent. The idea is that it may be necessary to do
   * checks from the ParameterDisplay's of these lingering ParameterComponents,
   * and we need a generic way to get to these.
   */
  public HashSet<ParameterComponent> getChildParameterComponents() {
    HashSet<ParameterComponent> set = new HashSet<ParameterComponent>();

    set.add(detailPanel);
    return set;
  }

  /**
   * Updates the detail panel when the user selects the check box.
   */
  public void itemStateChanged(ItemEvent e) {
    detailPanel.enableOrDisable(e.getStateChange() == ItemEvent.SELECTED);
  }

  /**
   * You can't add users to a ToggleDetailPanel.
   */
  public void addUser(ParameterUser user) {}

  /**
   * Returns that this component and contained components have valid
   * parameters, since we hide problems from the user.
   */
  public boolean hasValidParameters() {
    return true;
  }

  /**
   * Either enables or disables the user's ability to edit this panel, but
   * ensures that the state of the jpanel remains true to the current check
   * box selection.
   */
  public void enableOrDisable(boolean selected) {
    checkBox.setEnabled(selected);
    detailPanel.enableOrDisable(selected && checkBox.isSelected());
  }

  /**
   * Returns 0, since this method does not apply to this instance, and we don't
   * want to mess anybody else up when we desire another configuration.
   */
  public int getDescriptiveLabelWidth() {
    return 0;
  }

  /**
   * Does nothing, since this panel has no descriptive label.
   */
  public void setDescriptiveLabelWidth(int width) {}

  /**
   * Returns whether the check box is currently checked.
   */
  public boolean getState() {
    return checkBox.isSelected();
  }
}
