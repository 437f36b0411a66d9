package fsl.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class provides a choice panel where the panel
 * that is displayed contains more information about the
 * underlying component (and might possibly be used to query for
 * additional parameters).  It is intended to have ParameterComponent
 * objects contained in it, but will function properly if not.
 *
 */
public class ChoiceDetailPanel extends PanelTitledPanel
	implements ParameterComponent, ActionListener
{
	//  The label for the choice.
	private JLabel descriptiveLabel = null;

	//  The choice combo box.
	private JComboBox comboBox;

	//  The set of panels to use for depending on the current selection.
	//  All are assumed to implement parameter component and will be
	//  disabled or enabled accordingly.
	private ParameterComponent[] detailsPanels;

	//  The panel that manages the component (via layout manager).
	private JPanel detailsPanel;

	//  The constraints used for the details panel.
	private GridBagConstraints gc;

	//  The grid bag layout manager of the details panel.
	private GridBagLayout gridLayout;

	//  The last selected index.
	private int lastSelectedIndex = -1;

	//  Set of users notified of changes.
	private HashSet<ParameterUser> users = new HashSet<ParameterUser>();

	/**
	 * Constructor where autocomplete is not invoked.
	 */
	public ChoiceDetailPanel(ParameterUser newUser, String labelText, String[] items,
		ParameterComponent[] newDetailsPanels, String defaultChoice)
	{
		//  Call full constructor.
		this(newUser, labelText, items, newDetailsPanels, defaultChoice, false);
	}

	/**
	 * Constructor with optional autocomplete.
	 */
	public ChoiceDetailPanel(ParameterUser newUser, String labelText, String[] items,
		ParameterComponent[] newDetailsPanels, String defaultChoice,
		boolean autoComplete)
	{
		//  Call 7-arg constructor, with "inline" true.
		this(newUser, labelText, items, newDetailsPanels, defaultChoice, autoComplete, true);
	}

	/**
	 * Full constructor.
	 */
	public ChoiceDetailPanel(ParameterUser newUser, String labelText, String[] items,
		ParameterComponent[] newDetailsPanels, String defaultChoice,
		boolean autoComplete, boolean inline)
	{
		//  Initialize.
		this.detailsPanels = newDetailsPanels;
		addUser(newUser);

		//  Create the details panel.
		detailsPanel = new JPanel();
		gridLayout = new GridBagLayout();
		gc = new GridBagConstraints();
		detailsPanel.setLayout(gridLayout);
		gc.anchor = GridBagConstraints.NORTHWEST;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.weightx = gc.weighty = 1.0;

		//  Loop through the items, finding the width of the widest one.
		Dimension maxDim = new Dimension();
		for (int i = 0; i < detailsPanels.length; i++)
		{
			//  Set the last selected index.
			if (items[i].equals(defaultChoice))
				lastSelectedIndex = i;

			//  Set the dimension.
			if (detailsPanels[i] != null)
			{
				//  Enable or disable.
				detailsPanels[i].enableOrDisable(lastSelectedIndex == i);

				//  Compute max dimension.
				Dimension tempDim = ((JComponent)detailsPanels[i]).getPreferredSize();
				if (maxDim.width < tempDim.width)
					maxDim.width = tempDim.width;
				if (maxDim.height < tempDim.height)
					maxDim.height = tempDim.height;
			}
		}
		detailsPanel.setMinimumSize(maxDim);
		detailsPanel.setPreferredSize(maxDim);

		//  Add the default panel if any.
		if (lastSelectedIndex != -1 && detailsPanels[lastSelectedIndex] != null)
		{
			gridLayout.setConstraints((JComponent)detailsPanels[lastSelectedIndex], gc);
			detailsPanel.add((JComponent)detailsPanels[lastSelectedIndex]);
		}

		//  Set the combo box.
		comboBox = (autoComplete ? new AutoCompleteComboBox(items) :
			new JComboBox(items));
		comboBox.setSelectedItem(defaultChoice);

		//  Put everything in the panel in whatever format corresponds to inlining.
		if (inline)
		{
			//  Create a panel into which port the choice combo box.
			JPanel tempPortPanel = new JPanel();
			tempPortPanel.setLayout(new BoxLayout(tempPortPanel, BoxLayout.X_AXIS));
			tempPortPanel.setOpaque(true);
			tempPortPanel.add(Box.createRigidArea(new Dimension(1, 0)));
			if (labelText != null)
			{
				tempPortPanel.add(new JLabel(labelText));
				tempPortPanel.add(Box.createRigidArea(new Dimension(3, 0)));
			}
			tempPortPanel.add(comboBox);
			tempPortPanel.add(Box.createRigidArea(new Dimension(1, 0)));

			//  Add these to the component.
			initialize(tempPortPanel, 5, detailsPanel);
		}
		else
		{
			//  Set ourself to a horizontal layout.
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

			//  Add the label text label, combo box, separator, and details panel.
			descriptiveLabel = new JLabel(labelText);
			add(descriptiveLabel);
			add(comboBox);
			add(Box.createRigidArea(new Dimension(5, 0)));
			add(detailsPanel);
		}

		//  Add ourself as a listener.
		comboBox.addActionListener(this);
	}

	/**
	 * Return the child parameter components.
	 */
	public HashSet<ParameterComponent> getChildParameterComponents()
	{
		//  Return the set of detailsPanels.
		HashSet<ParameterComponent> result = new HashSet<ParameterComponent>();
		for (ParameterComponent component : detailsPanels)
			result.add(component);
		return result;
	}

	/**
	 * Handle action performed events.
	 */
	@Override
	public void actionPerformed(ActionEvent actionEv)
	{
		//  Get the selected detail panel.
		detailsPanel.removeAll();
		lastSelectedIndex = comboBox.getSelectedIndex();
		if (detailsPanels[lastSelectedIndex] != null)
		{
			gridLayout.setConstraints((JComponent)detailsPanels[lastSelectedIndex], gc);
			detailsPanel.add((JComponent)detailsPanels[lastSelectedIndex]);
		}

		//  Enable or disable the current... this is like the enableOrDisable
		//  method, except that the index is always the last selected index.
		for (int i = 0; i < detailsPanels.length; i++)
		if (detailsPanels[i] != null)
		{
			//  Enable or disable: only valid if it is the last selected index.
			detailsPanels[i].enableOrDisable(i == lastSelectedIndex);
		}

		//  Revalidate the component.
		detailsPanel.revalidate();
		detailsPanel.repaint();

		//  Notify the users.
		for (ParameterUser user : users)
			user.parameterComponentChanged();
	}

	/**
	 * Add a user that will be notified of changes.
	 */
	@Override
	public void addUser(ParameterUser user)
	{
		if (user != null)
			users.add(user);
	}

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
		//  Update yourself, and enable only the selected details panel.
		comboBox.setEnabled(val);
		for (int i = 0; i < detailsPanels.length; i++)
		if (detailsPanels[i] != null)
		{
			detailsPanels[i].enableOrDisable(val && i == lastSelectedIndex);
		}
	}

	/**
	 * Return the width of the label.
	 */
	@Override
	public int getDescriptiveLabelWidth()
	{
		//  If there is no label, return 0.
		if (descriptiveLabel != null)
			return descriptiveLabel.getPreferredSize().width;
		else
			return 0;
	}

	/**
	 * Set the label dimension to the input value.
	 */
	@Override
	public void setDescriptiveLabelWidth(int newWidth)
	{
		//  Make sure the label is not null.
		if (descriptiveLabel != null)
		{
			Dimension temp = descriptiveLabel.getPreferredSize();
			temp.width = newWidth;
			descriptiveLabel.setPreferredSize(temp);
		}
	}

	/**
	 * Return the selected choice.
	 */
	public String getChoice()
	{
		return (String)comboBox.getSelectedItem();
	}

	/**
	 * Interface of a class that uses this component.
	 */
	public interface User
	{
		/**
		 * Notify the object that the choice has changed.
		 */
		public void choiceChanged(String oldChoice, ParameterComponent oldPanel,
			String newChoice, ParameterComponent newPanel);
	}
}
