package fsl.gui;

import fsl.util.CoordConverter;
import fsl.util.LatLong;
import fsl.util.LocationConsumer;
import fsl.util.LocationProducer;
import fsl.util.Logger;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A custom component for obtaining a location parameter (latitude and longitude in degrees, and a height), in which
	there is a label, entry fields for the three numbers, a button that asks a LocationProducer for a location picked on
	the display, and optionally a Ready-Unready LED.  The location is valid when the latitude is within -90 to 90, the
	longitude within -180 to 180, and the height within the given minimum and maximum. */
public class LocationPanel extends JPanel implements ClearableParameterComponent, LocationConsumer
{
	private static final DecimalFormat LAT_LONG_FORMAT = new DecimalFormat("##0.0000");

	private HashSet<ParameterUser> users = new HashSet<ParameterUser>();
	private LocationProducer producer;
	private JLabel descriptiveLabel;
	private JTextField latField;
	private JTextField lonField;
	private JTextField heightField;
	private JButton pickButton;
	private ReadyUnreadyLED led;
	private String initialHeightText;
	private double minHeight;
	private double maxHeight;
	private boolean valid;

	/** @param user  that will be notified if the validity (readiness) of the parameter changes (may be null)
		@param producer  asked for a location when the user wants to pick one on the display (may be null)
		@param title  used when drawing the border around the panel (null for none)
		@param prompt  to identify this part of the interface
		@param initialHeightText  the text the height field starts with
		@param drawLed  shows the LED if true */
	public LocationPanel(ParameterUser user, LocationProducer producer, String title, String prompt, String initialHeightText,
		double minHeight, double maxHeight, boolean drawLed)
	{
		if (user != null)
			users.add(user);
		this.producer = producer;
		this.initialHeightText = initialHeightText;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;

		if (title != null && title.equals(""))
			title = null;
		if (title != null)
			setBorder(BorderFactory.createTitledBorder(title));
		if (prompt != null && prompt.equals(""))
			prompt = null;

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

		JPanel fields = new JPanel();
		latField = new JTextField(8);
		lonField = new JTextField(9);
		heightField = new JTextField(initialHeightText, 6);
		fields.add(new JLabel("Lat"));
		fields.add(latField);
		fields.add(new JLabel("Lon"));
		fields.add(lonField);
		fields.add(new JLabel("Height"));
		fields.add(heightField);
		pickButton = new JButton("Pick on Map");
		pickButton.setEnabled(producer != null);
		pickButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					try
					{
						LocationPanel.this.producer.locationNeeded(LocationPanel.this);
					}
					catch (Exception exception)
					{
						Logger.logBug("Bug while asking for a location.", exception);
					}
				}
			});
		fields.add(pickButton);
		constraints.gridx += 2;
		constraints.weightx = 1;
		layout.setConstraints(fields, constraints);
		add(fields);

		DocumentListener listener = new DocumentListener()
			{
				public void insertUpdate(DocumentEvent e) { checkValidity(); }
				public void removeUpdate(DocumentEvent e) { checkValidity(); }
				public void changedUpdate(DocumentEvent e) { checkValidity(); }
			};
		latField.getDocument().addDocumentListener(listener);
		lonField.getDocument().addDocumentListener(listener);
		heightField.getDocument().addDocumentListener(listener);
		valid = isLocationValid();

		if (drawLed)
		{
			led = new ReadyUnreadyLED(valid);
			constraints.gridx += 2;
			constraints.weightx = 0;
			layout.setConstraints(led, constraints);
			add(led);
		}
	}

	////////  ParameterComponent interface methods  ///////

	public void addUser(ParameterUser user)
	{
		if (user != null)
			users.add(user);
	}

	public boolean hasValidParameters()
	{
		return !latField.isEnabled() || isLocationValid();
	}

	public void enableOrDisable(boolean enable)
	{
		boolean wasValid = hasValidParameters();
		latField.setEnabled(enable);
		lonField.setEnabled(enable);
		heightField.setEnabled(enable);
		pickButton.setEnabled(enable && producer != null);
		if (wasValid != hasValidParameters())
			notifyUsers(!wasValid);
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

	/** Empties the latitude and longitude, and puts back the initial height. */
	public void clear()
	{
		latField.setText(null);
		lonField.setText(null);
		heightField.setText(initialHeightText);
	}

	////////  LocationConsumer interface methods  ///////

	/** Takes the location picked at the display point (x, y); a point of a display that is not a plan view gives no
		latitude and longitude. */
	public void locationProvided(LocationProducer producer, int x, int y, boolean planView, CoordConverter converter)
	{
		if (!planView || converter == null)
		{
			Logger.logProblem("No location can be taken from a display that is not a plan view.");
			return;
		}
		LatLong latLong = converter.convert(new Point(x, y));
		if (latLong == null)
		{
			Logger.logProblem("The point picked has no latitude and longitude.");
			return;
		}
		latField.setText(LAT_LONG_FORMAT.format(latLong.lat));
		lonField.setText(LAT_LONG_FORMAT.format(latLong.lon));
	}

	public void locationDenied(LocationProducer producer)
	{
		Logger.logVerbose("No location was picked.");
	}

	///////////////////////// State methods ///////////////////////////

	/** Returns the latitude and longitude entered, or null if they are not valid. */
	public LatLong getLatLong()
	{
		double lat = parse(latField, -90.0, 90.0);
		double lon = parse(lonField, -180.0, 180.0);
		if (Double.isNaN(lat) || Double.isNaN(lon))
			return null;
		return new LatLong((float)lat, (float)lon);
	}

	/** Returns the height entered, or NaN if it is not valid. */
	public double getHeightValue()
	{
		return parse(heightField, minHeight, maxHeight);
	}

	private boolean isLocationValid()
	{
		return getLatLong() != null && !Double.isNaN(getHeightValue());
	}

	// Returns the number in the field, or NaN if there is none within the range.
	private double parse(JTextField field, double minimum, double maximum)
	{
		try
		{
			double value = Double.parseDouble(field.getText().trim());
			if (value >= minimum && value <= maximum)
				return value;
		}
		catch (NumberFormatException e) {}
		return Double.NaN;
	}

	private void checkValidity()
	{
		if (valid != isLocationValid())
		{
			valid = !valid;
			if (latField.isEnabled())
				notifyUsers(valid);
		}
	}

	private void notifyUsers(boolean nowValid)
	{
		if (led != null)
			led.setStatus(nowValid);
		for (ParameterUser user : users)
			user.parameterValidityChanged(this, nowValid);
	}
}
