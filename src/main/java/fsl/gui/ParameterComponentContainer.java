/*
 * Lets a container report the set of parameter components it holds.
 */
package fsl.gui;

import java.util.HashSet;

public interface ParameterComponentContainer
{
	public HashSet<ParameterComponent> getChildParameterComponents();
}
