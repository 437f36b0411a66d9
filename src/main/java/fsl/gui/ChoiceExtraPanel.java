package fsl.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class is a set of radio buttons, each with an optional
 * component next to it.  When a button is selected, the
 * corresponding components are enabled or disabled accordingly.
 * This is somewhat similar to the ChoiceDetailPanel, but
 * incorporates radio buttons instead of a combo box, and only
 * one can be selected.
 *
 */
public class ChoiceExtraPanel extends JPanel implements ParameterComponent, ActionListener
{
	//  The radio buttons.
	private JRadioButton[] radioButtons;

	//  The choices indicated by the radio buttons.
	private String[] choices;

	//  The set of extras panels to use.
	private ParameterComponent[] extrasPanels;

	/**
	 * Constructor.
	 */
	public ChoiceExtraPanel(ParameterUser newUser, String titleText, String labelText,
		String[] items, ParameterComponent[] newExtrasPanels, String defaultChoice)
	{
		//  Initialize.
		this.choices = items;
		this.extrasPanels = newExtrasPanels;

		//  Make sure the title and label texts are non-blank.
		if (titleText != null && titleText.equals(""))
			titleText = null;
		if (titleText != null)
			setBorder(BorderFactory.createTitledBorder(titleText));
		if (labelText != null && labelText.equals(""))
			labelText = null;

		//  Create a grid bag layout.
		GridBagLayout gridLayout = new GridBagLayout();
		GridBagConstraints gc = new GridBagConstraints();
		setLayout(gridLayout);
		gc.gridx = 0;

		//  Create empty components, including space between components and near the
		//  optional label.  Use the following preferred heights: 4 pixels at top
		//  if title text, else 0; 0 pixels below the label row if no label;
		//  0 pixels at the bottom if no title text; 10 pixels elsewhere.
		int numComps = items.length + 1;
		for (int i = 0; i < numComps * 2 + 1; i += 2)
		{
			//  Create the empty component.
			JPanel emptyPanel = new JPanel();
			emptyPanel.setPreferredSize(new Dimension(0, (i == 0 ? (titleText == null ? 0 : 4) :
				(i == 2 && labelText == null ? 0 : (i == numComps * 2 && titleText == null ? 0 : 10)))));
			gc.gridy = i;
			gridLayout.setConstraints(emptyPanel, gc);
			add(emptyPanel);
		}

		//  If a title text was specified, add empty columns on the left and right.
		if (titleText != null)
		{
			gc.gridy = 0;
			for (int i = 0; i < 4; i += 3)
			{
				JPanel emptyPanel = new JPanel();
				emptyPanel.setPreferredSize(new Dimension(10, 0));
				gc.gridx = i;
				gridLayout.setConstraints(emptyPanel, gc);
				add(emptyPanel);
			}

			//  Reset the x weight.
			gc.weightx = 0.0;
		}

		//  Set the dimension and position of the label, if defined.
		gc.anchor = GridBagConstraints.WEST;
		gc.gridx = 1;
		gc.gridy = 1;
		if (labelText != null)
		{
			JLabel label = new JLabel(labelText);
			gc.anchor = GridBagConstraints.WEST;
			gridLayout.setConstraints(label, gc);
			add(label);
		}

		//  Create all of the radio buttons and put in a button group.
		ButtonGroup buttonGroup = new ButtonGroup();
		radioButtons = new JRadioButton[items.length];
		for (int i = 0; i < items.length; i++)
		{
			//  Create the button, add a listener to it, and put it in the group.
			radioButtons[i] = new JRadioButton(items[i] + (extrasPanels[i] != null ? ": " :
				""), items[i].equals(defaultChoice));
			radioButtons[i].addActionListener(this);
			buttonGroup.add(radioButtons[i]);

			//  Put it in the grid bag layout.
			gc.gridx = 1;
			gc.gridy += 2;
			gc.weightx = 0;
			gc.fill = GridBagConstraints.NONE;
			gridLayout.setConstraints(radioButtons[i], gc);
			add(radioButtons[i]);

			//  Enable or disable the corresponding extras panel.
			if (extrasPanels[i] != null)
			{

				extrasPanels[i].enableOrDisable(radioButtons[i].isSelected());

				//  Put it in the third column of the layout.
				gc.gridx = 2;
				gc.weightx = 1;
				gc.fill = GridBagConstraints.HORIZONTAL;
				gridLayout.setConstraints((JComponent)extrasPanels[i], gc);
				add((JComponent)extrasPanels[i]);
			}
		}
	}

	/**
	 * Return the child parameter components.
	 */
	public HashSet<ParameterComponent> getChildParameterComponents()
	{
		//  Return the set of extrasPanels.
		HashSet<ParameterComponent> result = new HashSet<ParameterComponent>();
		for (ParameterComponent component : extrasPanels)
			result.add(component);
		return result;
	}

	/**
	 * Handle action performed events.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEv)
	{
		//  Enable or disable all of the corresponding extras panels.
		for (int i = 0; i < radioButtons.length; i++)
		if (extrasPanels[i] != null)
		{
			extrasPanels[i].enableOrDisable(radioButtons[i].isEnabled() &&
				radioButtons[i].isSelected());
		}
	}

	/**
	 * Add a user that will be notified of changes.  Not needed at this level.
	 */
	@Override
	public void addUser(ParameterUser user)
	{}

	/**
	 * Validate the parameters.  This is always true at this level.
	 */
	@Override
	public boolean hasValidParameters()
	{
		return true;
	}

	/**
	 * Enable or disable component.
	 */
	@Override
	public void enableOrDisable(boolean val)
	{
		//  Update all of the radio buttons and all of the corresponding extras panels.
		for (int i = 0; i < radioButtons.length; i++)
		{
			radioButtons[i].setEnabled(val);
			if (extrasPanels[i] != null)
			{
				extrasPanels[i].enableOrDisable(val && radioButtons[i].isSelected());
			}
		}
	}

	/**
	 * Return the width of the label.  Return 0 at this level.
	 */
	@Override
	public int getDescriptiveLabelWidth()
	{
		return 0;
	}

	/**
	 * Set the label dimension to the input value.  Not implemented at this level.
	 */
	@Override
	public void setDescriptiveLabelWidth(int newWidth)
	{}

	/**
	 * Return the selected choice.
	 */
	public String getChoice()
	{
		//  Loop through all of the buttons and return the selected value.
		for (int i = 0; i < radioButtons.length; i++)
		{
			if (radioButtons[i].isSelected())
				return choices[i];
		}
		return null;
	}
}
