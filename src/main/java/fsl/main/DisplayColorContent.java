package fsl.main;

import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.UserCommunicator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Handles the display of properties related to a single display color.
 */
public class DisplayColorContent extends DialogContent
{
  //----------
  //
  // Private instance variables
  //

  /**
   * User communicator owned by the application.  Needed for reporting
   * problems.
   */
  private UserCommunicator userCommunicator;

  /**
   * List of names that this one must not acquire, since they are
   * already in use.
   */
  private String[] forbiddenNames;

  /**
   * Component used for entry of the name.  If the color is uneditable,
   * then a label is used instead of a text field.
   */
  private JComponent nameComponent;

  /**
   * Lets the user pick the color.
   */
  private JColorChooser colorChooser;


  //----------
  //
  // Constructor
  //

  /**
   * Sets up the component for the display of the indicated color.
   *
   * @param name name of the color.
   * @param editable whether or not the name is editable.
   * @param color color whose properties are to be displayed.
   * @param forbiddenNames list of names that this one must not
   *        use in a valid entry.  May be null if none are desired.
   * @param userCommunicator user communicator used to report problems.
   */
  public DisplayColorContent(String name, boolean editable, Color color,
    String[] forbiddenNames, UserCommunicator userCommunicator)
  {
    super();

    //
    // Store important properties.
    //
    this.userCommunicator = userCommunicator;
    this.forbiddenNames = forbiddenNames;

    //
    // Lay out the content with a grid bag.
    //
    final GridBagLayout layout = new GridBagLayout();
    final GridBagConstraints constraints = new GridBagConstraints();
    setLayout(layout);

    //
    // Add blanks around the border, and in between the items.
    //
    constraints.gridx = 0;
    for (int row = 0; row < 5; row += 2)
    {
      final JPanel blankPanel = new JPanel();
      blankPanel.setPreferredSize(new Dimension(0, 10));
      constraints.gridy = row;
      layout.setConstraints(blankPanel, constraints);
      add(blankPanel);
    }
    constraints.gridy = 0;
    for (int column = 0; column < 5; column += 2)
    {
      final JPanel blankPanel = new JPanel();
      blankPanel.setPreferredSize(new Dimension(10, 0));
      constraints.gridx = column;
      layout.setConstraints(blankPanel, constraints);
      add(blankPanel);
    }

    //
    // The next thing is the name title and the name itself.
    //
    constraints.gridx = 1;
    constraints.gridy = 1;
    constraints.anchor = GridBagConstraints.WEST;
    final JLabel nameTitle = new JLabel("Color Name:");
    layout.setConstraints(nameTitle, constraints);
    add(nameTitle);

    constraints.gridx = 3;
    constraints.anchor = GridBagConstraints.WEST;
    if (editable)
    { nameComponent = new JTextField(name, 14); }
    else
    { nameComponent = new JLabel(" " + name + " ");
      nameComponent.setBorder(BorderFactory.createLoweredBevelBorder()); }
    layout.setConstraints(nameComponent, constraints);
    add(nameComponent);

    //
    // The color chooser goes below, spanning the width.
    //
    constraints.gridx = 1;
    constraints.gridy = 3;
    constraints.gridwidth = 3;
    colorChooser = new JColorChooser(color);
    layout.setConstraints(colorChooser, constraints);
    add(colorChooser);
  }


  //----------
  //
  // Public methods
  //

  /**
   * Determines whether the information entered by the user is valid.
   * If it isn't then a problem is reported.
   *
   * @param parentDialog dialog over which problems are reported.
   *
   * @return true if the name is not blank and not one of the
   *         forbidden names.
   */
  public boolean validateInput(ModalDialog parentDialog)
  {
    String trimmedName = null;
    String name = null;

    if (nameComponent instanceof JLabel)
    { name = ((JLabel)nameComponent).getText(); }
    else
    { name = ((JTextField)nameComponent).getText(); }

    if (name != null && name.trim().equals("") == false)
    {
      trimmedName = name.trim();
    }
    else
    {
      userCommunicator.showMessageDialog(parentDialog,
        "A valid name must be entered.", JOptionPane.INFORMATION_MESSAGE);
      return false;
    }

    //
    // If we have forbidden names, check for the same thing
    // before we return.
    //
    if (forbiddenNames != null)
    {
      for (int i = 0; i < forbiddenNames.length; i++)
      {
        if (trimmedName.equals(forbiddenNames[i]))
        {
          userCommunicator.showMessageDialog(parentDialog,
            "This name is already in use.  Please choose another one.",
            JOptionPane.INFORMATION_MESSAGE);
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Getter for the name.
   *
   * @return current name, trimmed.
   */
  public String getName()
  {
    String name = null;
    if (nameComponent instanceof JLabel)
    { name = ((JLabel)nameComponent).getText(); }
    else
    { name = ((JTextField)nameComponent).getText(); }

    return name == null ? null : name.trim();
  }

  /**
   * Getter for the selected color.
   *
   * @return selected color.
   */
  public Color getColor()
  {
    return colorChooser.getColor();
  }
}
