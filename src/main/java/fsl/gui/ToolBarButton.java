/*
 * Shows a compact toolbar button fixed at 25 by 25 pixels that never takes keyboard focus, paints
 * no focus ring and has its keyboard actions cleared. initForToolBar, run by both constructors,
 * applies these settings and attaches the shared listener that forwards mouse releases to the
 * enclosing ToolBarContainer.
 */
package fsl.gui;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

public class ToolBarButton extends JButton
{
   private static final Dimension REQUIRED_SIZE = new Dimension(25, 25);

   public ToolBarButton(){initForToolBar();}
   public ToolBarButton(Icon icon)
   {
      super(icon);
      initForToolBar();
   }
   public boolean isFocusPainted(){return false;}
   public boolean isFocusable(){return false;}
   protected void initForToolBar()
   {
      setRequestFocusEnabled(false);
      setMargin(new Insets(0,0,0,0));
      setHorizontalAlignment(SwingConstants.CENTER);
      //center vertically in the toolbar
      setAlignmentY(.5f);
      setMinimumSize(REQUIRED_SIZE);
      setPreferredSize(REQUIRED_SIZE);
      setMaximumSize(REQUIRED_SIZE);
      //remove keyboard bindings
      resetKeyboardActions();
      addMouseListener(ToolBar.getRightClickListener());
   }
}
