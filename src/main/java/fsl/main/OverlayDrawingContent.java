/*
 * Lays out three rows of overlay settings: contour line color and thickness, contour label color
 * and point size, and annotation color and point size. Each setting is a label beside a combo box
 * preselected from the constructor arguments. The getters read the current selections back and
 * turn the size and thickness strings into ints. Spacer panels on even rows and columns set the
 * gaps, so labels and boxes sit only at odd grid positions.
 */
package fsl.main;

import fsl.gui.ColorComboBox;
import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class OverlayDrawingContent extends DialogContent
{
  // PRIVATE VARIABLES
  private ColorComboBox contourColor;
  /**
   * Holds strings one greater than the thickness value callers pass in and get back; the
   * constructor and getContourThickness apply and undo that shift.
   */
  private JComboBox contourThickness;
  private ColorComboBox contourLabelColor;
  private JComboBox contourLabelPointSize;
  private ColorComboBox annotationColor;
  private JComboBox annotationPointSize;
  
  // CONSTRUCTOR
  public OverlayDrawingContent(Color[] colors, String[] thicknesses, String[] labelPointSizes, String[] annotationPointSizes, Color contourColorChoice,
    String thickness, Color contourLabelColorChoice, String labelPointSize, Color annotationColorChoice, String annotationPointSizeChoice)
  {
    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    setLayout(gridBag);
    
    gbc.gridx = 0;
    // Column 0 gets spacers at rows 0, 2, 4 and 6. They are 1 pixel high above the first content
    // row and 10 pixels between the later rows.
    for (int i = 0; i < 7; i += 2)
    {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension(0, (i == 0 ? 1 : 10)));
      gbc.gridy = i;
      gridBag.setConstraints(spacer, gbc);
      add(spacer);
    }
    
    gbc.gridy = 0;
    // Row 0 gets spacers at columns 0, 2, 4, 6 and 8, with widths 10, 5, 20, 5 and 10. This gives
    // a narrow gap between each label and its box and a wider one between the two label-box pairs.
    for (int i = 0; i < 9; i += 2)
    {
      JPanel spacer = new JPanel();
      spacer.setPreferredSize(new Dimension((i == 2 || i == 6 ? 5 : (i == 4 ? 20 : 10)), 0));
      gbc.gridx = i;
      gridBag.setConstraints(spacer, gbc);
      add(spacer);
    }
    
    JLabel label = new JLabel("Contour line color:");
    gbc.gridx = 1;
    gbc.gridy = 1;
    // The west anchor is set once and stays in effect for every later component, because the same
    // gbc is reused throughout.
    gbc.anchor = GridBagConstraints.WEST;
    gridBag.setConstraints(label, gbc);
    add(label);
    
    contourColor = new ColorComboBox(colors);
    contourColor.setMaximumRowCount(24);
    contourColor.setSelectedItem(contourColorChoice);
    gbc.gridx = 3;
    // fill is switched to HORIZONTAL for each combo box and back to NONE for each label. Because
    // gbc is shared, dropping one of these resets would stretch or shrink the next component.
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(contourColor, gbc);
    add(contourColor);
    
    label = new JLabel("Contour line thickness:");
    gbc.gridx = 5;
    gbc.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(label, gbc);
    add(label);
    
    contourThickness = new JComboBox(thicknesses);
    contourThickness.setMaximumRowCount(24);
    try
    {
      // The box lists thickness shifted up by one, so a thickness of "2" selects "3". A
      // non-numeric thickness is logged and leaves the box's default selection.
      contourThickness.setSelectedItem(Integer.toString(Integer.parseInt(thickness) + 1));
    }
    catch (Exception e)
    {
      Logger.logBug("SHOULDN'T HAPPEN.", e);
    }
    gbc.gridx = 7;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(contourThickness, gbc);
    add(contourThickness);
    
    label = new JLabel("Contour label color:");
    gbc.gridx = 1;
    gbc.gridy = 3;
    gbc.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(label, gbc);
    add(label);
    
    contourLabelColor = new ColorComboBox(colors);
    contourLabelColor.setMaximumRowCount(24);
    contourLabelColor.setSelectedItem(contourLabelColorChoice);
    gbc.gridx = 3;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(contourLabelColor, gbc);
    add(contourLabelColor);
    
    label = new JLabel("Contour label point size:");
    gbc.gridx = 5;
    gbc.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(label, gbc);
    add(label);
    
    contourLabelPointSize = new JComboBox(labelPointSizes);
    contourLabelPointSize.setMaximumRowCount(24);
    contourLabelPointSize.setSelectedItem(labelPointSize);
    gbc.gridx = 7;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(contourLabelPointSize, gbc);
    add(contourLabelPointSize);
    
    label = new JLabel("Annotation color:");
    gbc.gridx = 1;
    gbc.gridy = 5;
    gbc.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(label, gbc);
    add(label);
    
    annotationColor = new ColorComboBox(colors);
    annotationColor.setMaximumRowCount(24);
    annotationColor.setSelectedItem(annotationColorChoice);
    gbc.gridx = 3;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(annotationColor, gbc);
    add(annotationColor);
    
    label = new JLabel("Annotation point size:");
    gbc.gridx = 5;
    gbc.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(label, gbc);
    add(label);
    
    annotationPointSize = new JComboBox(annotationPointSizes);
    annotationPointSize.setMaximumRowCount(24);
    annotationPointSize.setSelectedItem(annotationPointSizeChoice);
    gbc.gridx = 7;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(annotationPointSize, gbc);
    add(annotationPointSize);
  }
  
  // DIALOG CONTENT METHODS
  public boolean validateInput(ModalDialog dialog)
  {
    // Every value comes from a fixed list, so no check is made and true is returned for any
    // selection.
    return true;
  }
  
  // PUBLIC METHODS
  public Color getContourColor()
  {
    // The cast assumes the box items are the Color objects passed in the constructor's colors
    // array.
    return (Color)contourColor.getSelectedItem();
  }
  
  /**
   * Undoes the constructor's shift, so a selected "3" yields 2. If the item does not parse as an
   * int, the error is logged and 0 is returned.
   */
  public int getContourThickness()
  {
    try
    {
      return Integer.parseInt((String)contourThickness.getSelectedItem()) - 1;
    }
    catch (Exception e)
    {
      Logger.logBug("SHOULDN'T HAPPEN.", e);
      return 0;
    }
  }
  
  public Color getContourLabelColor()
  {
    return (Color)contourLabelColor.getSelectedItem();
  }
  
  public int getContourLabelPointSize()
  {
    try
    {
      // Point sizes are listed unshifted, so the selected string parses straight to the size. A
      // parse failure is logged and yields 0, as in getContourThickness.
      return Integer.parseInt((String)contourLabelPointSize.getSelectedItem());
    }
    catch (Exception e)
    {
      Logger.logBug("SHOULDN'T HAPPEN.", e);
      return 0;
    }
  }
  
  public Color getAnnotationColor()
  {
    return (Color)annotationColor.getSelectedItem();
  }
  
  public int getAnnotationPointSize()
  {
    try
    {
      return Integer.parseInt((String)annotationPointSize.getSelectedItem());
    }
    catch (Exception e)
    {
      Logger.logBug("SHOULDN'T HAPPEN.", e);
      return 0;
    }
  }
}
