package fsl.gui;

import javax.swing.JMenu;

/**
 * A menu that may hold exclusive sets of sub-menus, only the current choice of
 * each set being shown.
 */
public class Menu extends JMenu implements ExclusiveSetContainer
{
	protected ExclusiveMenuSetTracker tracker = null;

	public Menu(String s)
	{
		super(s);
		tracker = new ExclusiveMenuSetTracker(this);
	}

	public boolean addExclusiveSet(String exclusiveSet, ExclusiveSetChoice choice[], String defaultExclusiveSetChoice)
	{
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
}
