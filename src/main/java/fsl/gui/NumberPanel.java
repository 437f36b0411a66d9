package fsl.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/** A custom component for obtaining an integer or real-valued number parameter, in which there is a label, a number
	entry widget, and optionally a Ready-Unready LED.  Minimum, maximum, and stepSize parameters are required. */
public class NumberPanel extends JPanel implements ParameterComponent
{
	private JLabel descriptiveLabel;
	private JSpinner spinner;
		private SpinnerNumberModel spinnerModel;
	private ReadyUnreadyLED led;
	
	/** Typical constructor: does not include an LED, and uses default labeling for the JSpinner.
		@param user	  that will be notified if the validity (readiness) of the parameter changes
		@param title  used when drawing the border around the panel
		@param prompt  to identify this part of the interface
		*/
	public NumberPanel(ParameterUser user, String title, String prompt, int minimum, int maximum, int stepSize, int initialValue) { this(user, title, prompt, minimum, maximum, stepSize, initialValue, null, false); }
	public NumberPanel(ParameterUser user, String title, String prompt, double minimum, double maximum, double stepSize, double initialValue) { this(user, title, prompt, minimum, maximum, stepSize, initialValue, null, false); }
	
	/** Typical constructor: does not include an LED.
		@param user	  that will be notified if the validity (readiness) of the parameter changes
		@param title  used when drawing the border around the panel
		@param prompt  to identify this part of the interface
		@param numberFormat  used for the JSpinner.NumberEditor (null indicates the default will be used)
		*/
	public NumberPanel(ParameterUser user, String title, String prompt, int minimum, int maximum, int stepSize, int initialValue, String numberFormat) { this(user, title, prompt, minimum, maximum, stepSize, initialValue, numberFormat, false); }
	public NumberPanel(ParameterUser user, String title, String prompt, double minimum, double maximum, double stepSize, double initialValue, String numberFormat) { this(user, title, prompt, minimum, maximum, stepSize, initialValue, numberFormat, false); }
	
	/** @param drawLed  shows the LED if true */
	public NumberPanel(ParameterUser user, String title, String prompt, int minimum, int maximum, int stepSize, int initialValue, boolean drawLed) { this(user, title, prompt, minimum, maximum, stepSize, initialValue, null, drawLed); }
	public NumberPanel(ParameterUser user, String title, String prompt, double minimum, double maximum, double stepSize, double initialValue, boolean drawLed) { this(user, title, prompt, minimum, maximum, stepSize, initialValue, null, drawLed); }
	/** @param drawLed  shows the LED if true */
	public NumberPanel(ParameterUser user, String title, String prompt, int minimum, int maximum, int stepSize, int initialValue, String numberFormat, boolean drawLed)
		{	initialize(title, prompt, new SpinnerNumberModel(initialValue, minimum, maximum, stepSize), numberFormat, drawLed); }
	public NumberPanel(ParameterUser user, String title, String prompt, double minimum, double maximum, double stepSize, double initialValue, String numberFormat, boolean drawLed)
		{	initialize(title, prompt, new SpinnerNumberModel(initialValue, minimum, maximum, stepSize), numberFormat, drawLed); }
	
	////////  ParameterComponent interface methods  ///////
	
	public void addUser(ParameterUser user)	{}
	public boolean hasValidParameters()	{	return true;	}
	
	public void enableOrDisable(boolean enable)
	{
		spinner.setEnabled(enable);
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
	
	/** Returns this panel's current integer value. */
	public int getInteger()
	{
		return spinnerModel.getNumber().intValue();
	}
	
	/** Sets this panel's current integer value. */
	public void setInteger(int value)
	{
		spinnerModel.setValue(new Integer(value));
	}
	
	/** Returns this panel's current double value. */
	public double getDouble()
	{
		return spinnerModel.getNumber().doubleValue();
	}
	
	/** Sets this panel's current double value. */
	public void setDouble(double value)
	{
		spinnerModel.setValue(new Double(value));
	}
	
	
	private void initialize(String title, String prompt, SpinnerNumberModel spinnerModel, String numberFormat, boolean drawLed)
	{
		this.spinnerModel = spinnerModel;
		
		if (title != null && title.equals(""))
			title = null;
		if (title != null)
			setBorder(BorderFactory.createTitledBorder(title));
		
		if (prompt != null && prompt.equals(""))
			prompt = null;
		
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
				col == 2 ? 0 : (col == 4 ? (drawLed ? 5 : 0) : (title != null ? 10 : 0)),
				0));
			constraints.gridx = col;
			layout.setConstraints(spacer, constraints);
			add(spacer);
			}
		
		// Actual content of the panel
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.anchor = GridBagConstraints.WEST;
		
		if (prompt != null)
			{
			descriptiveLabel = new JLabel(prompt + " ");
			layout.setConstraints(descriptiveLabel, constraints);
			add(descriptiveLabel);
			}
		
		spinner = new JSpinner(spinnerModel);
		if (numberFormat != null) spinner.setEditor(new JSpinner.NumberEditor(spinner, numberFormat));
		constraints.gridx += 2;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.WEST;
		layout.setConstraints(spinner, constraints);
		add(spinner);
		
		// A number is always a valid parameter, so the LED starts out ready
		if (drawLed)
			{
			led = new ReadyUnreadyLED(true);
			constraints.gridx += 2;
			constraints.weightx = 0;
			layout.setConstraints(led, constraints);
			add(led);
			}
		}
	}
