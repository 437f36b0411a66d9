/*
 * Builds a dialog body that collects a display name and a text color for a collaboration user,
 * laid out on a grid. The constructor seeds the text field and the sample label's foreground from
 * the given defaults. The Change button calls chooseColor, which asks the shared UserCommunicator
 * for a color and writes it back onto the label. validateInput rejects a blank name through the
 * same communicator, and getName and getColor read the current field and label.
 */
package fsl.main;

import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.UserCommunicator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

//------------------------
// UserInformationContent
//------------------------
/** Content for "set user information" dialog for collaboration users.
*/

public class UserInformationContent extends DialogContent {

//private variables
	private UserCommunicator userCommunicator = null;
	private JTextField nameField;
	/**
	 * The label's foreground doubles as the stored user color, so getColor reads it back instead
	 * of keeping a separate field.
	 */
	private JLabel colorPanel;

	public UserInformationContent(String defaultName, Color defaultColor,
	UserCommunicator userCommunicator) {

		this.userCommunicator = userCommunicator;
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		setLayout(gbl);

		//create vertical space
		gbc.gridx = 0;
		// Spacer rows sit at indices 0, 2 and 4. Row 0 is 1 pixel high and the others are 10, so
		// the content rows 1 and 3 sit between them.
		for (int i = 0; i < 5; i += 2) {
			JPanel panel = new JPanel();
			panel.setPreferredSize(new Dimension(0, i == 0 ? 1 : 10));
			gbc.gridy = i;
			gbl.setConstraints(panel, gbc);
			add(panel);
		}

		//create horizontal space
		gbc.gridy = 0;
		// Spacer columns sit at 0, 2, 4 and 6, each 10 pixels wide, separating label column 1,
		// field column 3 and button column 5.
		for (int i = 0; i < 7; i += 2) {
			JPanel panel = new JPanel();
			panel.setPreferredSize(new Dimension(10, 0));
			gbc.gridx = i;
			gbl.setConstraints(panel, gbc);
			add(panel);
		}

		//user name
		gbc.gridx = 1;
		gbc.gridy = 1;
		gbc.anchor = GridBagConstraints.WEST;
		JLabel label = new JLabel("Name:");
		gbl.setConstraints(label, gbc);
		add(label);
		gbc.gridx = 3;
		// Spanning three columns lets the name field cover columns 3 to 5, lining up with the
		// sample label and the button below it.
		gbc.gridwidth = 3;
		gbc.anchor = GridBagConstraints.WEST;
		nameField = new JTextField(defaultName, 14);
		gbl.setConstraints(nameField, gbc);
		add(nameField);

		//user color
		gbc.gridx = 1;
		gbc.gridy = 3;
		// The constraints object is reused, so the width goes back to 1; otherwise the color label
		// would inherit the span of 3.
		gbc.gridwidth = 1;
		label = new JLabel("Color:");
		gbl.setConstraints(label, gbc);
		add(label);
		gbc.gridx = 3;
		colorPanel = new JLabel("  Sample Text  ");
		colorPanel.setForeground(defaultColor);
		colorPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		gbl.setConstraints(colorPanel, gbc);
		add(colorPanel);
		gbc.gridx = 5;
		JButton changeButton = new JButton("Change...");
		changeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				chooseColor();
			}
		});
		gbl.setConstraints(changeButton, gbc);
		add(changeButton);
	}

//-----------------
// validateInput
//-----------------
/**
* From DialogContent abstract class.
*/

	public boolean validateInput(ModalDialog dialog) {

		String name = nameField.getText();
		// A whitespace-only name counts as blank: "   " trims to "" and is refused.
		if (name == null || name.trim().equals("")) {
			userCommunicator.showMessageDialog(dialog,
				"A valid name must be entered.", JOptionPane.INFORMATION_MESSAGE);
			return false;
		}

		return true;
	}

//-----------------
// getName
//-----------------

	public String getName() {

		// Trimming means surrounding spaces, which validateInput ignored, never reach the caller.
		return nameField.getText() != null ? nameField.getText().trim() : null;
	}

//-----------------
// getColor
//-----------------

	public Color getColor() {
		return colorPanel.getForeground();
	}

//-----------------
// chooseColor
//-----------------

	private void chooseColor() {

		Color color = userCommunicator.getUserColor(this, colorPanel.getForeground());
		// A null result leaves the current color unchanged.
		if (color != null) {
			colorPanel.setForeground(color);
		}
	}
}
