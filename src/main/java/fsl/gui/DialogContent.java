package fsl.gui;

import javax.swing.JPanel;

public abstract class DialogContent extends JPanel
{
	/**
	 * Checks the input before the dialog holding this content may be closed.
	 *
	 * @param modalDialog - the dialog that holds this DialogContent
	 * @return boolean whether or not closing this modalDialog is allowed
	 */
	public abstract boolean validateInput(ModalDialog modalDialog);
	
}
