/*
 * Defines input widgets that report validity changes to registered ParameterUser listeners and can
 * be enabled, disabled and given a common descriptive-label width. It also holds a red/green icon
 * label showing ready status, and a group that gives all its members the same label width.
 */
package fsl.gui;

import java.util.HashSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public interface ParameterComponent
{
	public void addUser(ParameterUser user);

	public boolean hasValidParameters();

	public void enableOrDisable(boolean enable);

	public int getDescriptiveLabelWidth();
	public void setDescriptiveLabelWidth(int width);

	public static class ReadyUnreadyLED extends JLabel
	{
		/**
		 * Icons are read from the fxc.home system property, or a relative path if it is unset,
		 * once, when the class loads.
		 */
		private final static String IMAGE_DIRECTORY = System.getProperty("fxc.home", "../..") + "/fsl/data/config/buttons/";
		private final static ImageIcon RED_LED = new ImageIcon(IMAGE_DIRECTORY + "redLED.png");
		private final static ImageIcon GREEN_LED = new ImageIcon(IMAGE_DIRECTORY + "greenLED.png");

		public ReadyUnreadyLED(boolean indicatingReady)
		{
			super(indicatingReady ? GREEN_LED : RED_LED);
		}

		public void setStatus(boolean indicatingReady)
		{
			setIcon(indicatingReady ? GREEN_LED : RED_LED);
		}
	}

	public static class LayoutGroup
	{
		private HashSet<ParameterComponent> components;

		public LayoutGroup()
		{
			components = new HashSet();
		}

		public void add(ParameterComponent component)
		{
			components.add(component);
		}

		/**
		 * Two passes: find the widest label, then apply that width to every member; widths 60, 85
		 * and 70 all become 85. An empty group does nothing.
		 */
		public void synchronizeComponentsVisually()
		{
			int maximumDescriptiveLabelWidth = 0;
			for (ParameterComponent pc : components)
			{
				int descriptiveLabelWidth = pc.getDescriptiveLabelWidth();
				if (descriptiveLabelWidth > maximumDescriptiveLabelWidth)
					maximumDescriptiveLabelWidth = descriptiveLabelWidth;
			}

			for (ParameterComponent pc : components)
			{
				pc.setDescriptiveLabelWidth(maximumDescriptiveLabelWidth);
			}
		}
	}
}
