package fsl.gui;

import java.util.HashSet;

import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

/**
 * A combo box whose options are set at run time through
 * {@link ComponentManager#setDynamicChoiceOptions}.  An empty option marks
 * the place of a separator.
 */
public class DynamicChoiceComboBox extends JComboBox implements DynamicChoice
{
	public DynamicChoiceComboBox()
	{
		super();
	}

	/**
	 * Replaces the options of this box; the selection is kept if it is still
	 * one of the options, and is cleared otherwise.
	 */
	public void setChoiceOptions(String[] options, ComponentManager greatManager)
	{
		Object selected = getSelectedItem();
		ListCellRenderer renderer = getRenderer();
		if (renderer instanceof SeparatorCapableListCellRenderer)
			renderer = ((SeparatorCapableListCellRenderer)renderer).getDelegate();

		removeAllItems();

		// empty options mark separators after the option before them
		HashSet<Integer> separators = new HashSet<Integer>();
		for (int i = 0; i < options.length; i++)
		{
			if (options[i] == null || options[i].length() == 0)
			{
				if (getItemCount() > 0)
					separators.add(getItemCount() - 1);
			}
			else
				addItem(options[i]);
		}
		setRenderer(separators.isEmpty() ? renderer : new SeparatorCapableListCellRenderer(renderer, separators));

		int index = -1;
		for (int i = 0; selected != null && i < getItemCount(); i++)
		{
			if (getItemAt(i).equals(selected))
				index = i;
		}
		setSelectedIndex(index);
	}
}
