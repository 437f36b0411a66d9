/*
 * Makes a text editor a case-insensitive, type-ahead prefix search over a list model kept sorted
 * by lowercase toString. On each insert, a binary search finds the first matching item and selects
 * it in the model. The editor text becomes that item's full string, and the untyped tail is
 * highlighted so further typing overwrites it. A key listener records backspace and delete before
 * the edit reaches remove, which treats the two differently. While the document sets the model's
 * selection, the selecting flag makes it ignore its own edits and itemSelected calls.
 */
package fsl.gui;

import fsl.util.Logger;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class SearchDocument extends PlainDocument
{
	/**
	 * Recomputed on every key press; backspaceOnSelection is only updated when backspace is
	 * pressed.
	 */
	protected boolean selecting = false, backspacePressed = false, backspaceOnSelection, deletePressed = false;
	protected SearchableItemListModel model;
	protected SearchableComponent component;
	protected JTextComponent editor;

	public SearchDocument(SearchableItemListModel model, SearchableComponent component, JTextComponent editor)
	{
		super();

		this.component = component;
		this.editor = editor;

		// Gaining focus highlights the whole text.
		editor.addFocusListener(new FocusAdapter()
		{
			public void focusGained(FocusEvent e)
			{
				if (SearchDocument.this.model == null)
					return;
				highlightText(0);
			}
		});

		editor.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (SearchDocument.this.model == null)
					return;
				SearchDocument.this.component.searchKeyPressed();
				// Key listeners run before the editor applies the key, so these flags already hold
				// when remove is called for the same key.
				backspacePressed = e.getKeyCode() == KeyEvent.VK_BACK_SPACE;
				if (backspacePressed)
					backspaceOnSelection = SearchDocument.this.editor.getSelectionStart() != SearchDocument.this.editor.getSelectionEnd();
				deletePressed = e.getKeyCode() == KeyEvent.VK_DELETE;
			}
		});

		setModel(model);
	}

	/**
	 * With a null model every edit is ignored, so clearing goes through super.remove to bypass the
	 * override.
	 */
	public void setModel(SearchableItemListModel model)
	{
		this.model = model;

		if (model == null)
			try
			{
				super.remove(0, getLength());
			}
			catch (Exception e)
			{
				Logger.logBug("SHOULDN'T HAPPEN.", e);
			}
		else
		{
			Object selected = model.getSelectedItem();
			if (selected != null)
			{
				setText(selected.toString());
				highlightText(0);
			}
		}
	}

	public void itemSelected()
	{
		if (model == null)
			return;

		// Skipped while this document is itself changing the model's selection.
		if (!selecting)
			highlightText(0);
	}

	public void insertString(int offset, String str, AttributeSet a) throws BadLocationException
	{
		if (selecting || model == null)
			return;

		super.insertString(offset, str, a);

		String sFind = getText(0, getLength());

		// Tries the current selection first, then a binary search.
		Object willBeSelected = findItemMatchingStart(sFind, false);
		if (willBeSelected != null)
		{
			selecting = true;
			model.setSelectedItem(willBeSelected);
			selecting = false;

			// Example with items apple, apricot and banana, after typing "ap": apple is chosen and
			// shares "ap" with apricot, so offset is 2 and "ple" is highlighted.
			offset = getMaximumMatchingOffset(sFind, willBeSelected);
		}
		else
		{
			// On no match the previous item's text is restored and highlighted from the insertion
			// point; with no selected item the typed text stays.
			willBeSelected = model.getSelectedItem();
			component.searchFailed();
		}

		if (willBeSelected != null)
			setText(willBeSelected.toString());
		highlightText(offset);
	}

	public void remove(int offset, int length) throws BadLocationException
	{
		if (selecting || model == null)
			return;

		// Backspace deletes nothing. On a selection the highlighted tail grows one character left;
		// otherwise highlighting starts at the removed character.
		if (backspacePressed)
		{
			if (offset > 0)
			{
				if (backspaceOnSelection)
					offset--;
			}
			else component.searchFailed();
			highlightText(offset);
		}
		else
		{
			super.remove(offset, length);

			// Delete re-searches, skipping the current-selection shortcut; landing on the same
			// item still counts as a failed search.
			if (deletePressed)
			{
				String sFind = getText(0, getLength());

				Object selected = model.getSelectedItem();
				Object willBeSelected = findItemMatchingStart(sFind, true);
				if (willBeSelected == null)
				{
					component.searchFailed();
					if (selected != null)
						setText(selected.toString());
					highlightText(offset);
					return;
				}

				selecting = true;
				model.setSelectedItem(willBeSelected);
				selecting = false;

				offset = getMaximumMatchingOffset(sFind, willBeSelected);

				setText(willBeSelected.toString());
				highlightText(offset);

				if (selected == willBeSelected)
					component.searchFailed();
			}
		}
	}

	protected Object findItemMatchingStart(String sFind, boolean knownLetterDeleted)
	{
		sFind = sFind.toLowerCase();

		Object willBeSelected = null;

		if (!knownLetterDeleted)
		{
			Object selected = model.getSelectedItem();
			if (selected != null && selected.toString().toLowerCase().startsWith(sFind))
				return selected;
		}

		// Assumes ascending order, because compareStart > 0 means the search text sorts after the
		// middle element.
		int middle = 0, first = 0, last = model.getSize() - 1;
		while (first <= last)
		{
			middle = (first + last) / 2;
			String mString = model.getElementAt(middle).toString().toLowerCase();
			int compareStart = compareStart(mString, sFind);
			if (compareStart == 0)
				break;
			if (compareStart > 0)
				first = middle + 1;
			else
				last = middle - 1;
		}

		if (first > last)
			return null;

		// this can be improved upon: use a modified binary search (middlemost of left binary search and original middle, and similarly on right)
		willBeSelected = model.getElementAt(middle);
		// Walks left to the earliest element sharing the prefix.
		for (int i = middle - 1; i >= first; i--)
		{
			Object obj = model.getElementAt(i);
			if (!obj.toString().toLowerCase().startsWith(sFind))
				break;
			willBeSelected = obj;
		}

		return willBeSelected;
	}

	/**
	 * Returns 0 when mString starts with sFind, and 1 when mString is a shorter prefix of it. For
	 * example, "ap" against "apple" gives 1.
	 */
	protected int compareStart(String mString, String sFind)
	{
		char mChars[] = mString.toCharArray();
		char fChars[] = sFind.toCharArray();
		int numComparisons = fChars.length < mChars.length ? fChars.length : mChars.length;
		for (int i = 0; i < numComparisons; i++)
		{
			int diff = fChars[i] - mChars[i];
			if (diff != 0)
				return diff;
		}
		if (mChars.length < fChars.length)
			return 1;
		return 0;
	}

	protected int getMaximumMatchingOffset(String sFind, Object willBeSelected)
	{
		sFind = sFind.toLowerCase();
		String selected = willBeSelected.toString().toLowerCase();

		// Scans outward from the chosen index while neighbours share sFind, keeping the shortest
		// common prefix. If getIndexOf returns -1, the whole item length is kept.
		int offset = selected.length(), index = model.getIndexOf(willBeSelected), incs[] = new int[] { -1, 1 };

		for (int inc : incs)
			for (int i = index; i >= 0 && i < model.getSize(); i += inc)
			{
				String indexedString = model.getElementAt(i).toString().toLowerCase();
				if (!indexedString.startsWith(sFind))
					break;

				int lengthOfMatchingStart = getLengthOfMatchingStart(selected, indexedString);
				if (lengthOfMatchingStart < offset)
					offset = lengthOfMatchingStart;
			}

		return offset;
	}

	protected int getLengthOfMatchingStart(String s1, String s2)
	{
		char c1[] = s1.toLowerCase().toCharArray();
		char c2[] = s2.toLowerCase().toCharArray();
		int numComparisons = c1.length > c2.length ? c2.length : c1.length;
		for (int i = 0; i < numComparisons; i++)
		{
			if (c1[i] != c2[i])
				return i;
		}
		return numComparisons;
	}

	protected void setText(String itemString)
	{
		try
		{
			// Uses the super methods so the search overrides do not react.
			super.remove(0, getLength());
			super.insertString(0, itemString, null);
		}
		catch (BadLocationException ble)
		{
			Logger.logBug("SHOULDN'T HAPPEN.", ble);
		}
	}

	protected void highlightText(int offset)
	{
		// Caret at the end then moved to offset selects [offset, length).
		editor.setCaretPosition(getLength());
		editor.moveCaretPosition(offset);
	}

	/**
	 * getElementAt must follow the ascending lowercase order the binary search relies on.
	 */
	public static interface SearchableItemListModel
	{
		public int getSize();
		public Object getElementAt(int i);
		public int getIndexOf(Object o);
		public Object getSelectedItem();
		public void setSelectedItem(Object o);
	}

	public static interface SearchableComponent
	{
		public void searchFailed();
		public void searchKeyPressed();
	}
}
