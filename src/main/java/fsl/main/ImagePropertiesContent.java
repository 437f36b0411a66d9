/*
 * Builds a vertical column of image display controls: two opacity sliders running from 0 to 100, a
 * checkbox for combining the images and a checkbox for locking the sliders together. Each control
 * is registered with the ComponentManager under a string key, and the closing calls address
 * controls through those keys to gray out the second-image controls at start.
 */
package fsl.main;

import fsl.gui.ComponentManager;

import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;

/**
 * This panel holds the image display controls: opacity sliders
 * for the first and second images, and toggles for combining the
 * images and for locking the opacity sliders together.
 */

public class ImagePropertiesContent extends JPanel implements CommandUser {

  /**
   * option1 and sliderValue2 become the starting values of the first and second sliders, and each
   * must lie in 0 to 100, or the JSlider constructor throws IllegalArgumentException.
   */
  public ImagePropertiesContent(int option1,int sliderValue2,ComponentManager manager) {

    // Y_AXIS stacks children top to bottom in the order they are added, so the sequence of add
    // calls is the on-screen order.
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

    add(Box.createRigidArea(new Dimension(0,5)));

    add(new JLabel("Image Opacity:"));
    JSlider opacitySlider = new JSlider(JSlider.HORIZONTAL,0,100,option1);
    opacitySlider.setMajorTickSpacing(50);
    opacitySlider.setMinorTickSpacing(10);
    opacitySlider.setPaintTicks(true);
    opacitySlider.setPaintLabels(true);
    // With minor spacing 10, a released drag lands on a multiple of 10 (a drag to 37 becomes 40),
    // while labels appear only at the major ticks 0, 50 and 100.
    opacitySlider.setSnapToTicks(true);
    manager.registerChoiceComponent(opacitySlider,"firstImageOpacityChoice",null);
    add(opacitySlider);

    add(Box.createRigidArea(new Dimension(0,5)));

    JCheckBox combineCheckBox = new JCheckBox("Combine Images",false);
    manager.registerToggleComponent(combineCheckBox,"combineImagesToggle",null);
    add(combineCheckBox);

    add(Box.createRigidArea(new Dimension(0,5)));

    JLabel secondLabel = new JLabel("Second Image Opacity:");
    manager.registerBasicComponent(secondLabel,"secondImageOpacityLabel");
    add(secondLabel);
    // Set up the same way as the first slider, so both sliders share one scale.
    JSlider secondSlider = new JSlider(JSlider.HORIZONTAL,0,100,sliderValue2);
    secondSlider.setMajorTickSpacing(50);
    secondSlider.setMinorTickSpacing(10);
    secondSlider.setPaintTicks(true);
    secondSlider.setPaintLabels(true);
    secondSlider.setSnapToTicks(true);
    manager.registerChoiceComponent(secondSlider,"secondImageOpacityChoice",null);
    add(secondSlider);

    add(Box.createRigidArea(new Dimension(0,5)));

    JCheckBox lockCheckBox = new JCheckBox("Lock Image Opacity Sliders Together",false);
    manager.registerToggleComponent(lockCheckBox,"synchronizeImageOpacitiesToggle",null);
    add(lockCheckBox);

    // A larger 15-pixel gap follows the last control, against 5 pixels between the other rows.
    add(Box.createRigidArea(new Dimension(0,15)));

    // Disable (gray) the second image opacity label and slider, the lock
    // slider toggle, and the second color table.
    manager.setEnabled("secondImageOpacityLabel",false);
    manager.setEnabled("secondImageOpacityChoice",false);
    manager.setEnabled("synchronizeImageOpacitiesToggle",false);
    manager.setEnabled("secondColorTable",false);
  }
}
