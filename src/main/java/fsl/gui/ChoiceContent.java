package fsl.gui;

import fsl.util.Logger;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Class for providing a JList of possible choices.
 *
 */
public class ChoiceContent extends DialogContent
{
	//  Array for empty selection.
	static protected final int[] NO_SELECTION = new int[0];

	//  Current state of the choice and its components.
	protected boolean choiceChanging = false;
	protected String choice = null;
	protected String[] choices = null;
	protected JTextField editableChoice = null;
	protected JList choicesList = null;

	/**
	 * Constructor.
	 */
	public ChoiceContent(String[] choices, String choice, boolean editable)
	{
		//  Superclass constructor.
		super();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		//  Save the default choice and choices.
		this.choice = choice;
		this.choices = choices;

		//  Put the editable choice at the top.  Find the longest string and make the
		//  width the length of that plus two.  Set it to 10 if it's less than that.
		int width = 0;
		int defaultIndex = -1;
		for (int i = 0; i < choices.length; i++)
		{
			if (width < choices[i].length())
				width = choices[i].length();
			if (choice != null && choice.equals(choices[i]))
				defaultIndex = i;
		}
		if (defaultIndex == -1 && !editable)
			this.choice = null;
		width += 2;
		if (width < 10)
			width = 10;
		add(Box.createRigidArea(new Dimension(5, 0)));
		if (editable)
		{
			editableChoice = new JTextField(choice, width);
			editableChoice.selectAll();
			editableChoice.getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent docEvent)
				{
					try
					{ editableChoiceChanged(); }
					catch (Exception e)
					{
						Logger.logBug("Bug during document insert.", e);
					}
				}
				@Override
				public void removeUpdate(DocumentEvent docEvent)
				{
					try
					{ editableChoiceChanged(); }
					catch (Exception e)
					{
						Logger.logBug("Bug during document remove.", e);
					}
				}
				@Override
				public void changedUpdate(DocumentEvent docEvent)
				{
					try
					{ editableChoiceChanged(); }
					catch (Exception e)
					{
						Logger.logBug("Bug during document change.", e);
					}
				}
			});
			add(editableChoice);
		}

		//  Create the actual JList.
		choicesList = new JList<String>(choices);
		choicesList.setVisibleRowCount(6);
		choicesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (defaultIndex != -1)
		{ choicesList.setSelectedIndex(defaultIndex); }
		choicesList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent listEvent)
			{
				try {
					if (choiceChanging || listEvent.getValueIsAdjusting() ||
							listEvent.getFirstIndex() == -1)
					{ return; }
					choiceChanging = true;
					ChoiceContent.this.choice = (String)choicesList.getSelectedValue();
					if (editableChoice != null)
					{
						editableChoice.setText(ChoiceContent.this.choice);
						editableChoice.selectAll();
					}
					choiceChanging = false;
				}
				catch(Exception e)
				{
					Logger.logBug("Bug during list value change.", e);
				}
			}
		});
		choicesList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent mouseEvent)
			{
				try{
					if (SwingUtilities.isLeftMouseButton(mouseEvent) && mouseEvent.getClickCount() == 2)
					{
						//  Ensure that double-click is within the items.
						if (choicesList.locationToIndex(mouseEvent.getPoint()) == -1)
						{ return; }

						//  Invoke invokeOK() on the first parent container that provides it.
						Class[] argClasses = new Class[0];
						Object[] args = new Object[0];
						Container tempContainer = getParent();
						Method okMethod;
						while (tempContainer != null)
						try {
							okMethod = tempContainer.getClass().getMethod("invokeOK", argClasses);
							okMethod.invoke(tempContainer, args);
							break;
						} catch(Exception e) {
							tempContainer = tempContainer.getParent();
						}
					}
				}
				catch(Exception e)
				{
					Logger.logBug("Bug during mouse click event.", e);
				}
			}
		});
		JScrollPane choicesScroll = new JScrollPane(choicesList);

		//  Force the width of the scroll to be the width of the text field.
		boolean isEmptyTextField = false;
		if (editableChoice == null)
		{
			isEmptyTextField = true;
			editableChoice = new JTextField(choice, width);
		}
		choicesScroll.setPreferredSize(new Dimension(choicesScroll.getMinimumSize().width +
			editableChoice.getWidth(),
			choicesScroll.getPreferredSize().height));
		if (isEmptyTextField)
		{ editableChoice = null; }

		//  Put the scroll in the dialog.
		add(choicesScroll);
		add(Box.createRigidArea(new Dimension(0, 10)));
	}

	/**
	 * Return the current choice.
	 */
	public String getChoice()
	{ return choice; }

	/**
	 * Return the current choice index.
	 */
	public int getChoiceIndex()
	{ return choicesList.getSelectedIndex(); }

	/**
	 * Validate the state.  True if a real choice is made and, for an editable choice that
	 * matches an existing item, if the user confirms overwriting it.
	 */
	@Override
	public boolean validateInput(ModalDialog dialog)
	{
		//  A choice must be present.
		if (choice == null || choice.equals(""))
			return false;

		//  If the choice is editable and matches an existing item, confirm the overwrite.
		if (editableChoice != null)
		for (int i = 0; i < choices.length; i++)
		{
			if (choice.equals(choices[i]))
				return (OptionPane.showConfirmDialog(dialog, "Overwrite existing \"" + choice +
					"\"?", "FXC", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION);
		}
		return true;
	}

	/**
	 * Update the choice if the value is intended to be editable.
	 */
	protected void editableChoiceChanged()
	{
		if (choiceChanging)
			return;
		choiceChanging = true;
		choice = editableChoice.getText();
		choicesList.setSelectedIndices(NO_SELECTION);
		choiceChanging = false;
	}
}
