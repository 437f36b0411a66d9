package fsl.gui;

import fsl.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 *  <P> ColorComboBox.java </P>
 *  <P> Combo box that allows you to select a color. Displays a short line of the selected color in each entry. </P>
 */
public class ColorComboBox extends JComboBox {
    
    /** The cell renderer used to display the colors **/

    protected class ColorCellRenderer extends JPanel implements ListCellRenderer {
        
        /** The parent combo box **/
        
        protected ColorComboBox comboBox = null;
        
        /** The color to paint **/
        
        protected Color fillColor = null;
        
        /** Constructor **/
        
        public ColorCellRenderer(ColorComboBox comboBox) {
            this.comboBox = comboBox;
            setOpaque(true);
            
            FontMetrics metrics = getFontMetrics(getFont());
            int height = metrics.getHeight();
            setPreferredSize(new Dimension(height, height));

        }
    
        /** Draws the background and the fill color **/
        
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            
            if (fillColor == null) {
                Logger.logBug("No fill color specified.", new Exception());
                return;
            }
            
            if (isEnabled()) {
                g.setColor(fillColor);
                g.fillRect(1, getHeight() / 2 - 2, getWidth() - 3, 5);
                g.setColor(Color.black);
            }
            else
                g.setColor(Color.gray);
            
            g.drawRect(1, getHeight() / 2 - 2, getWidth() - 3, 5);

        }
            
        /** Gets the component to paint the cell with **/
        
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected)
                setBackground(list.getSelectionBackground());
            else
                setBackground(list.getBackground());
            
            setEnabled(comboBox.isEnabled());
                
            if (value instanceof Color)
                fillColor = (Color) value;
            else
                Logger.logBug("Non-color specified as cell value.", new Exception());
                
            return this;
        }
    
    }


    /** Constructors **/
    
    public ColorComboBox() {
        super();
        initialize();
    }
    
    public ColorComboBox(ComboBoxModel model) {
        super(model);
        initialize();        
    }
    
    public ColorComboBox(Color[] items) {
        super(items);
        initialize();        
    }
    
    public ColorComboBox(Vector items) {
        super(items);
        initialize();        
    }
    
    /** Initialization **/
    
    protected void initialize() {
        setRenderer(new ColorCellRenderer(this));
    }

}
