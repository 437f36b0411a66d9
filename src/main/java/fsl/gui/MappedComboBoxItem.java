package fsl.gui;

/**
 * An item of a combo box that shows one name and stands for another value,
 * the value being what the choice of the combo box is set to.
 */
public class MappedComboBoxItem
{
	private String displayName;
	private String value;

	public MappedComboBoxItem(String displayName, String value)
	{
		this.displayName = displayName;
		this.value = value;
	}

	/** Returns the value this item stands for. */
	public String getValue()
	{
		return value;
	}

	/** Returns the name shown for this item. */
	public String toString()
	{
		// The combo box shows an item by its toString(), so the display name is what users see;
		// getValue() is what the choice is set to.
		return displayName;
	}
}
