package fsl.gui;

import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

/** A cell editor which never selects the cell being edited, so that the selection doesn't change as a
	result of editing. */
public class NonSelectingCellEditor extends DefaultCellEditor
{
	public NonSelectingCellEditor(JCheckBox checkBox)
	{	super(checkBox);
		}
	public NonSelectingCellEditor(JComboBox comboBox)
	{	super(comboBox);
		}
	public NonSelectingCellEditor(JTextField textField)
	{	super(textField);
		}

	/** Never selects the cell that is being edited. */
	public boolean shouldSelectCell(EventObject eo)
	{	return false;
		}
}
