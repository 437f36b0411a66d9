package fsl.main;

import fsl.gui.DatePanel;
import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.gui.ParameterComponent;
import fsl.gui.ParameterUser;
import fsl.gui.UserCommunicator;
import fsl.util.Logger;

import java.awt.Dimension;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JOptionPane;

//-----------
// SetTimeContent
//-----------
/** Content for the "set time" dialog.
*/

public class SetTimeContent extends DialogContent implements ParameterUser {

	//private variables
	private DatePanel datePanel;
	private UserCommunicator userCommunicator;

	public SetTimeContent(boolean defaultSystemTime, Date defaultTime, UserCommunicator userCommunicator) {

		this.userCommunicator = userCommunicator;
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		datePanel = new DatePanel(
			this,
			null,														//name
			true,														//editable
			new Date(0),												//start date
			new Date(),													//end date
			defaultTime,
			defaultSystemTime);
		add(datePanel);

		add(Box.createRigidArea(new Dimension(0, 10)));
	}

//---------------------
// validateInput
//---------------------
/**
* From DialogContent abstract class.
*/

	public boolean validateInput(ModalDialog dialog) {

		Date now = new Date();
		boolean valid = datePanel.getDate().compareTo(now) > 0 ? false : true;
		if (!valid) {
			userCommunicator.showMessageDialog(
				dialog,
				"A valid date and time from the past must be chosen.",
				JOptionPane.INFORMATION_MESSAGE);
		}
		return valid ? true : false;
	}

//-------------
// Callbacks from ParameterUser
//-------------

	public void parameterValidityChanged(ParameterComponent parameter, boolean valid) {
		Logger.logVerbose("Parameter validity has changed to " + valid + ".");
	}

	public void parameterComponentChanged() {
		Logger.logVerbose("Parameter component(s) changed.");
	}

//--------------
// getTime
//--------------

	public Date getTime() {

		/*If the current date is selected, return null.  Otherwise, return
		the selected time.
		*/

		if (datePanel.isDateSelectedCurrent()) {
			return null;
		} else {
			Date date = datePanel.getDate();
			//never return a time of exactly zero
			if (date.getTime() == 0) {
				date.setTime(1000L);
			}
			return date;
		}
	}
}
