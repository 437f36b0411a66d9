package fsl.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** A custom component for obtaining multiple choices for parameters, in which there is a label, a select list, and a Ready-Unready LED. */
public class MultiChoicePanel extends JPanel implements ClearableParameterComponent
{
	private HashSet<ParameterUser> users;
		private int minChoices, maxChoices;
		private boolean valid;
	private JLabel descriptiveLabel;
	private JList choices;
		private DefaultListModel choicesModel;
	private ReadyUnreadyLED led;
	
	/** Typical constructor: does not include an LED.
		@param user	  that will be notified if the validity (readiness) of the parameter changes
		@param title  used when drawing the border around the panel
		@param label  to identify this part of the interface
		@param options  to include in the list
		@param minChoices  the minimum number of choices that can be selected
		@param maxChoices  the maximum number of choices that can be selected
		@param visibleRows  number of choices to show in the select list
		@param selectedChoices  indicating initially selected choices
		*/
	public MultiChoicePanel(ParameterUser user, String title, String label, int minChoices, int maxChoices, int visibleRows, Object[] options, Object[] selectedChoices)
	{
		this(user, title, label, minChoices, maxChoices, visibleRows, options, selectedChoices, false);
	}
	
	/** @param withLed  shows the LED if true */
	public MultiChoicePanel(ParameterUser user, String title, String label, int minChoices, int maxChoices, int visibleRows, Object[] options, Object[] selectedChoices, boolean withLed)
	{
		users = new HashSet<ParameterUser>();
		if (user != null)
			users.add(user);
		
		this.minChoices = minChoices;
		this.maxChoices = maxChoices;
		
		if (title != null && title.equals(""))
			title = null;
		if (title != null)
			setBorder(BorderFactory.createTitledBorder(title));
		
		if (label != null && label.equals(""))
			label = null;
		
		// Interface is laid out in a grid to maximize the allocation of extra space
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(layout);
		
		// Invisible spacer panels, which control the size of the border
		if (title != null)
		{
			constraints.gridx = 0;
			for (int row=0; row < 4; row += 2)
			{
				JPanel spacer = new JPanel();
				spacer.setPreferredSize(new Dimension(0, row==0 ? 4 : 10));
				constraints.gridy = row;
				layout.setConstraints(spacer, constraints);
				add(spacer);
			}
		}
		constraints.gridy = 0;
		for (int col=0; col < 7; col += 2)
		{
			JPanel spacer = new JPanel();
			spacer.setPreferredSize(new Dimension(
				col == 2 ? 0 : (col == 4 ? (withLed ? 5 : 0) : (title != null ? 10 : 0)),
				0));
			constraints.gridx = col;
			layout.setConstraints(spacer, constraints);
			add(spacer);
		}
		
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		
		if (label != null)
		{
			descriptiveLabel = new JLabel(label + " ");
			layout.setConstraints(descriptiveLabel, constraints);
			add(descriptiveLabel);
		}
		
		choicesModel = new DefaultListModel();
		choices = new JList(choicesModel);
		FontMetrics metrics = choices.getFontMetrics(choices.getFont());
		int maxWidth = 0;
		for (int i=0; i < options.length; i++)
		{
			choicesModel.addElement(options[i]);
			int width = options[i] instanceof String ? metrics.stringWidth((String)options[i]) : 100;
			if (width > maxWidth)
				maxWidth = width;
		}
		choices.setVisibleRowCount(visibleRows);
		choices.setSelectionMode(javax.swing.ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// Without initially selected choices, nothing is selected
		if (selectedChoices == null || selectedChoices.length == 0)
			choices.clearSelection();
		else
		{
			int indices[] = new int[selectedChoices.length];
			for (int i=0; i < selectedChoices.length; i++)
				indices[i] = choicesModel.indexOf(selectedChoices[i]);
			choices.setSelectedIndices(indices);
		}
		
		choices.addListSelectionListener(new ListSelectionListener()
		{	public void valueChanged(ListSelectionEvent ev)
			{
				if (valid != checkValidity())
				{
					valid = !valid;
					if (!choices.isEnabled())
						return;		// the LED is irrelevant while the component is disabled, so we don't actually change it
					
					if (led != null)
						led.setStatus(valid);
					
					for (Iterator iter = users.iterator(); iter.hasNext();)
					{
						ParameterUser user = (ParameterUser)iter.next();
						user.parameterValidityChanged(MultiChoicePanel.this, valid);
					}
				}
			}
		});
		
		// Choices are put together into a scroll pane
		JScrollPane pane = new JScrollPane(choices);
		pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		pane.setVerticalScrollBarPolicy(visibleRows >= choicesModel.size() ?
			JScrollPane.VERTICAL_SCROLLBAR_NEVER : JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		pane.setPreferredSize(new Dimension(pane.getMinimumSize().width + maxWidth + 6,
			pane.getPreferredSize().height));
		pane.setMinimumSize(pane.getPreferredSize());
		
		constraints.gridx += 2;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(pane, constraints);
		add(pane);
		
		// Now we know whether we have initially acceptable parameters, so we set the LED color if the LED exists
		valid = checkValidity();
		if (withLed)
		{
			led = new ReadyUnreadyLED(valid);
			constraints.gridx += 2;
			constraints.weightx = 0;
			constraints.fill = GridBagConstraints.NONE;
			layout.setConstraints(led, constraints);
			add(led);
		}
	}
	
	////////  ParameterComponent and ClearableParameterComponent interface methods  ///////
	
	/** Clears the selection. */
	public void clear()
	{
		if (choices.getSelectedIndex() != -1)
			choices.clearSelection();
	}
	
	public void addUser(ParameterUser user)
	{	if (user != null)
			users.add(user);
	}
	
	public boolean hasValidParameters()
	{	return !choices.isEnabled() || valid;
	}
	
	public void enableOrDisable(boolean enable)
	{
		boolean hasCurrentValidity = hasValidParameters();
		
		choices.setEnabled(enable);
		
		if (hasCurrentValidity != hasValidParameters())
		{
			if (led != null)
				led.setStatus(!hasCurrentValidity);
			
			for (ParameterUser user: users)
				user.parameterValidityChanged(this, !hasCurrentValidity);
		}
	}
	
	public int getDescriptiveLabelWidth()
	{
		if (descriptiveLabel != null)
			return descriptiveLabel.getPreferredSize().width;
		else
			return 0;
	}
	
	public void setDescriptiveLabelWidth(int width)
	{
		if (descriptiveLabel != null)
		{
			Dimension size = descriptiveLabel.getPreferredSize();
			size.width = width;
			descriptiveLabel.setPreferredSize(size);
		}
	}
	
	///////////////////////// State methods ///////////////////////////
	
	/** Returns an ordered array with the selected choices, or null if none is selected. */
	public Object[] getChoices()
	{
		int[] indices = choices.getSelectedIndices();
		if (indices == null || indices.length == 0)
			return null;
		
		Object[] result = new Object[indices.length];
		for (int i=0; i < indices.length; i++)
			result[i] = choicesModel.get(indices[i]);
		return result;
	}
	
	/** Changes the selection to the indicated values.  A null value will call clearSelection. */
	public void setChoices(Object[] selected)
	{
		if (selected == null || selected.length == 0)
		{
			choices.clearSelection();
			return;
		}
		
		int[] indices = new int[selected.length];
		for (int i=0; i < selected.length; i++)
			indices[i] = choicesModel.indexOf(selected[i]);
		
		choices.setSelectedIndices(indices);
	}
	
	/** Valid if the selection is between min and max (inclusive). */
	private boolean checkValidity()
	{
		int[] indices = choices.getSelectedIndices();
		return (indices == null ? 0 : indices.length) >= minChoices
			&& (indices == null ? 0 : indices.length) <= maxChoices;
	}
}
