/*
 * Callback through which parameter components report validity and content changes.
 */
package fsl.gui;

public interface ParameterUser
{
	public void parameterValidityChanged(ParameterComponent parameterComponent, boolean parametersValid);
	public void parameterComponentChanged();
}
