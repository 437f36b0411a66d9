package fsl.gui;

import java.awt.Component;

import javax.swing.JButton;

public interface DefaultButtonChanger
{

   /**
    * Returns the button that should become the default button for the given component,
    * or null if this changer has no preference.
    */
   public JButton getPreferredDefaultButton(Component component);

}
