package fsl.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.text.JTextComponent;

/**
 * Self-contained drop-in replacement for JComboBox that autocompletes the editor text.  To use,
 * just instantiate this instead of the real JComboBox.  No other setup is necessary.
 *
 */
public class AutoCompleteComboBox extends JComboBox implements SearchDocument.SearchableComponent
{
	//  Document.
	protected SearchDocument document;

	/**
	 * Specifically searchable model and search document.
	 */
	protected static class SearchableComboBoxModel extends DefaultComboBoxModel implements
		SearchDocument.SearchableItemListModel
	{
		public SearchableComboBoxModel(Object[] items)
		{ super(items); }
	}

	/**
	 * Constructor.
	 */
	public AutoCompleteComboBox(Object[] items)
	{
		//  Superclass constructor.
		super(new SearchableComboBoxModel(items));

		//  Initialize the document.
		setEditable(true);
		JTextComponent editor = (JTextComponent)getEditor().getEditorComponent();
		document = new SearchDocument((SearchableComboBoxModel)getModel(), this, editor);
		editor.setDocument(document);

		//  Notify the document whenever an item is selected.
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event)
			{ document.itemSelected(); }
		});
	}

	/**
	 * Beep when no items found to match the text.
	 */
	@Override
	public void searchFailed()
	{ getToolkit().beep(); }

	/**
	 * Make the combo box a popup if text has been typed.
	 */
	@Override
	public void searchKeyPressed()
	{
		if (isDisplayable())
			setPopupVisible(true);
	}
}
