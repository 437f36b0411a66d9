/*
 * A popup menu whose exclusive-set methods all forward to an ExclusiveMenuSetTracker created by
 * each constructor. Its show override moves the popup so it fits on the screen holding the
 * requested point, before handing the adjusted point to the normal popup display.
 */
package fsl.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class PopupMenu extends JPopupMenu implements MenuAndToolBarFactory.Product, ExclusiveSetContainer
{
	private ExclusiveMenuSetTracker tracker = null;

	public PopupMenu()
	{
		super();
		tracker = new ExclusiveMenuSetTracker(this);
	}

	public PopupMenu(String s)
	{
		super(s);
		tracker = new ExclusiveMenuSetTracker(this);
	}

	public boolean addExclusiveSet(String exclusiveSet, ExclusiveSetChoice choice[], String defaultExclusiveSetChoice)
	{
		// The cast requires every choice to be an ExclusiveMenu; any other ExclusiveSetChoice
		// throws ClassCastException.
		return tracker.addExclusiveSet(exclusiveSet, (ExclusiveMenu[])choice, defaultExclusiveSetChoice);
	}

	public boolean hasSet(String exclusiveSet)
	{
		return tracker.hasSet(exclusiveSet);
	}

	public String getChoiceForSet(String exclusiveSet)
	{
		return tracker.getChoiceForSet(exclusiveSet);
	}

	public boolean useChoiceForSet(String exclusiveSet, String exclusiveSetChoice, ComponentManager dan)
	{
		return tracker.useChoiceForSet(exclusiveSet, exclusiveSetChoice, dan);
	}

	public void show(Component c, int x, int y)
	{
		Dimension popupSize = getPreferredSize();

		Point popupNePoint = new Point(x, y);
		SwingUtilities.convertPointToScreen(popupNePoint, c);
		Rectangle availableScreen = null;
		
		// Uses the first screen whose bounds contain the point; if none does, the loop leaves the
		// last screen's bounds in place.
		GraphicsDevice[] screens = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		for (GraphicsDevice screen : screens)
		{
			availableScreen = screen.getDefaultConfiguration().getBounds();
			if (availableScreen.contains(popupNePoint))
				break;
		}
		
		// Overflow past the right or bottom edge is subtracted: on a screen spanning x 0 to 1920,
		// a 200-wide popup at x 1800 overflows by 80 and moves to x 1720.
		if (popupNePoint.x + popupSize.width > availableScreen.x + availableScreen.width)
			popupNePoint.x -= popupNePoint.x + popupSize.width - (availableScreen.x + availableScreen.width);
		if (popupNePoint.y + popupSize.height > availableScreen.y + availableScreen.height)
			popupNePoint.y -= popupNePoint.y + popupSize.height - (availableScreen.y + availableScreen.height);

		// Clamping to the top-left runs after the shift, so a popup larger than the screen ends up
		// aligned to its left or top edge.
		if (popupNePoint.x < availableScreen.x)
			popupNePoint.x = availableScreen.x;
		if (popupNePoint.y < availableScreen.y)
			popupNePoint.y = availableScreen.y;

		// super.show expects coordinates relative to the invoker, so the screen point is converted
		// back.
		SwingUtilities.convertPointFromScreen(popupNePoint, c);
		super.show(c, popupNePoint.x, popupNePoint.y);
	}
}
