/*
 * A parameter component and user exposing its private parameter components.
 */
package fsl.gui;

import java.util.HashSet;

public interface PrivateParameterComponentContainer extends ParameterComponent, ParameterUser
{
	public HashSet<ParameterComponent> getPrivateParameterComponents();
}
