package fsl.gui;

import fsl.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 *  <P> ColorTableCellRenderer.java </P>
 *  <P> Cell renderer that draws a box of the specified color. Allows for horizontal and vertical padding. </P>
 */
public class ColorTableCellRenderer extends JPanel implements TableCellRenderer{

    /** The horizontal and vertical padding **/
    
    protected int iPadX;
    protected int iPadY;
    
    /** The color to paint **/
    
    protected Color fillColor = null;
    
    /** Constructors **/
    
    public ColorTableCellRenderer(int iPadX, int iPadY) {
        this.iPadX = iPadX;
        this.iPadY = iPadY;
    }
    
    /** Gets the color from the appropriate cell and draws it, outlines it, etc. **/
    
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        
        if (fillColor == null) {
            Logger.logBug("No fill color specified.", new Exception());
            return;
        }
        
        g.setColor(fillColor);
        g.fillRect(iPadX, iPadY, getWidth() - iPadX * 2, getHeight() - iPadY * 2);
        g.setColor(Color.black);
        g.drawRect(iPadX, iPadY, getWidth() - iPadX * 2, getHeight() - iPadY * 2);
        
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected)
            setBackground(table.getSelectionBackground());
        else
            setBackground(table.getBackground());
            
        if (value instanceof Color)
            fillColor = (Color) value;
        else
            Logger.logBug("Non-color " + value + " specified as cell value.", new Exception());
            
        return this;
    }

}
