package fsl.gui;

public interface DynamicChoice 
{
	/**
	 * Replaces the options offered by this component, registering them with the given ComponentManager.
	 */
	public void setChoiceOptions(String[] options, ComponentManager greatManager);
}
