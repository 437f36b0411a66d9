/*
 * Base panel for model parameter forms. It tracks the parameter components that subclasses
 * register and the ModelRunnerWindow that owns the panel. Validity changes are rechecked across
 * every registered component before readiness is reported to that window. Subclasses produce their
 * command lines through getStringsToExecute.
 */
package fsl.model;

import fsl.gui.ParameterComponent;
import fsl.gui.ParameterUser;
import fsl.net.ClientInfo;
import fsl.util.Logger;

import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JPanel;

public abstract class ModelParameterPanel
  extends JPanel
  implements ParameterUser
{

  private ModelRunnerWindow parent;
  /**
   * Only registered components count toward readiness and are affected by enableAllComponents.
   */
  private HashSet<ParameterComponent> parameterComponents;

  public ModelParameterPanel()
  {
    super();

    this.parent = null;
    this.parameterComponents = new HashSet<ParameterComponent>();
  }
  
  public abstract String[] getStringsToExecute();

  protected ModelRunnerWindow getModelRunnerParent()
  {
    return this.parent;
  }

  public void setModelRunnerParent(ModelRunnerWindow parent)
  {
    this.parent = parent;
  }

  /**
   * Does nothing until setModelRunnerParent has been called.
   */
  public void parameterValidityChanged(ParameterComponent component, boolean value)
  {
    if(this.parent == null)
      return;

    // A component reporting itself valid is not enough: readiness is reported as true only if
    // every registered component is valid. A false report is passed on without checking.
    if(value)
    {
      Iterator iter = this.parameterComponents.iterator();
      while(iter.hasNext())
        if(!((ParameterComponent)iter.next()).hasValidParameters())
        {
          value = false;
          break;
        }
    }

    this.parent.parametersReady(value);
  }

  public void parameterComponentChanged()
  {
    if(this.parent == null)
      return;

    Logger.logVerbose("Parameter component(s) changed.");
  }

  public void enableAllComponents(boolean value)
  {
    Iterator iter = this.parameterComponents.iterator();
    while(iter.hasNext())
      ((ParameterComponent)iter.next()).enableOrDisable(value);
  }

  protected void registerParameterComponent(ParameterComponent component)
  {
    this.parameterComponents.add(component);
  }

  /**
   * With no registered components this returns true.
   */
  protected boolean areParametersReady()
  {
    Iterator iter = this.parameterComponents.iterator();
    while(iter.hasNext())
      if(!((ParameterComponent)iter.next()).hasValidParameters())
        return false;
    return true;
  }

  /**
   * Supplies the client whose name DispersionModelPanel uses for both layout decisions and command
   * text.
   */
  public static interface InfoProvider
  {
    public ClientInfo getClientInfo();
    public String getScaleName();
  }

}
