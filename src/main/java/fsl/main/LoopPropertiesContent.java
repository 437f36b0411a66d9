/*
 * Builds a vertical panel with four sliders: two speed sliders on a 0–10 scale and two dwell
 * sliders on a 0–25 scale whose tick labels read in tenths. Each slider starts at the value passed
 * in and is registered with the component manager under its own name. The panel keeps no reference
 * to any slider.
 */
package fsl.main;

import fsl.gui.ComponentManager;

import java.awt.Dimension;
import java.util.Hashtable;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * Panel holding the loop speed and frame dwell sliders.
 */
public class LoopPropertiesContent extends JPanel implements CommandUser
{
  public LoopPropertiesContent(int forwardSpeed, int backwardSpeed, int firstFrameDwell, int lastFrameDwell, ComponentManager compManager)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(Box.createRigidArea(new Dimension(0, 5)));
    
    JSlider slider;
    // Pass 0 builds the forward speed slider and pass 1 the backward one. The index picks the
    // label, the starting value and the registered name together.
    for (int i = 0; i < 2; i++)
    {
      add(new JLabel((i == 0 ? "Forward Speed:" : "Backward Speed")));
      slider = new JSlider(JSlider.HORIZONTAL, 0, 10, i == 0 ? forwardSpeed : backwardSpeed);
      slider.setMajorTickSpacing(5);
      slider.setMinorTickSpacing(1);
      slider.setPaintTicks(true);
      slider.setPaintLabels(true);
      slider.setSnapToTicks(true);
      compManager.registerChoiceComponent(slider, (i == 0 ? "loopForwardSpeed" : "loopBackwardSpeed"), null);
      add(slider);
      add(Box.createRigidArea(new Dimension(0, 15)));
    }
    
    // Create a label table for the dwell sliders.
    Hashtable labelTable = new Hashtable();
    // Keys 0, 5, ..., 25 match the major ticks of the 0–25 dwell sliders. Each label is the key
    // times 0.10f cut to three characters, so 15 gives "1.5" and 20 gives "2.0".
    for (int i = 0; i < 30; i += 5)
      labelTable.put(new Integer(i), new JLabel((Float.toString(i * 0.10f)).substring(0, 3)));
    
    for (int i = 0; i < 2; i++)
    {
      add(new JLabel((i == 0 ? "First Frame Dwell:" : "Last Frame Dwell:")));
      slider = new JSlider(JSlider.HORIZONTAL, 0, 25, (i == 0 ? firstFrameDwell : lastFrameDwell));
      // Both dwell sliders share this one label table instance.
      slider.setLabelTable(labelTable);
      slider.setMajorTickSpacing(5);
      slider.setMinorTickSpacing(1);
      slider.setPaintTicks(true);
      slider.setPaintLabels(true);
      slider.setSnapToTicks(true);
      compManager.registerChoiceComponent(slider, (i == 0 ? "loopFirstFrameDwell" : "loopLastFrameDwell"), null);
      add(slider);
      add(Box.createRigidArea(new Dimension(0, 15)));
    }
  }
}
