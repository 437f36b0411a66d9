package fsl.gui;

import javax.swing.JMenuBar;

/**
 * A named menu bar that may hold exclusive sets of menus, only the current
 * choice of each set being shown.
 */
public class MenuBar extends JMenuBar implements MenuAndToolBarFactory.Product, ExclusiveSetContainer
{
	private ExclusiveMenuSetTracker tracker = null;

	public MenuBar(String name)
	{
		super();
		setName(name);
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
