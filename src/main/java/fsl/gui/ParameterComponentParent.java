/*
 * Composite parameter component that exposes its child components as a set.
 */
package fsl.gui;

import java.util.HashSet;

/**
 * A composite ParameterComponent
 *
 */
public interface ParameterComponentParent extends ParameterComponent, ParameterUser {
	public HashSet<ParameterComponent> getChildParameterComponents();
}
