/*
 * Adapts a color combo box for toolbar use: it never takes focus, is centered vertically, and
 * forwards mouse releases to the enclosing ToolBarContainer through the shared ToolBar listener,
 * with every constructor running initForToolBar.
 */
package fsl.gui;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.UIManager;

public class ToolBarColorComboBox extends ColorComboBox
{
   public ToolBarColorComboBox(){initForToolBar();}
   public ToolBarColorComboBox(ComboBoxModel m)
   {
      super(m);
      initForToolBar();
   }
   public ToolBarColorComboBox(final Color[] items)
   {
      super(items);
      initForToolBar();
   }
   public ToolBarColorComboBox(Vector items)
   {
      super(items);
      initForToolBar();
   }
   /**
    * Under the Windows look and feel a preferred width of 60 becomes 65, while the height is
    * unchanged.
    */
   public Dimension getPreferredSize()
   {
      //slightly wider under the Windows look and feel
      if (UIManager.getLookAndFeel() instanceof WindowsLookAndFeel)
      {
         Dimension d = super.getPreferredSize();
         return new Dimension(d.width + 5, d.height);
      }
      return super.getPreferredSize();
   }
   public Dimension getMaximumSize()
   {
      //under the Windows look and feel the maximum width is at least the preferred width
      if (UIManager.getLookAndFeel() instanceof WindowsLookAndFeel)
      {
         // Compares against the superclass preferred width, not the widened one from
         // getPreferredSize, so a maximum width of 50 with a preferred width of 60 becomes 60.
         Dimension preferred = super.getPreferredSize();
         Dimension maximum = super.getMaximumSize();
         return (maximum.width < preferred.width ? new Dimension(preferred.width, maximum.height) : maximum);
      }
      return super.getMaximumSize();
   }
   public boolean isFocusPainted(){return false;}
   public boolean isFocusable(){return false;}
   protected void initForToolBar()
   {
      setRequestFocusEnabled(false);
      setAlignmentY(.5f);
      addMouseListener(ToolBar.getRightClickListener());
   }
}
