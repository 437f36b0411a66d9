package fsl.gui;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;

/**
 * The user interface for a menu button. When the mouse button is clicked on
 * the menu button, the menu beneath the button is displayed.
 */
public class MenuButtonUI extends BasicButtonUI
{
	/** The unique instance of this singleton UI. */
	private static final MenuButtonUI BUTTON_UI = new MenuButtonUI();
	
	/** The encompassing rectangular area of the button. */
	private static Rectangle menuButtonViewRect = new Rectangle();
	
	/** The text label's area inside the button. */
	private static Rectangle menuButtonTextRect = new Rectangle();
	
	/** The button's icon area inside the button. */
	private static Rectangle menuButtonIconRect = new Rectangle();
	
	/**
	 * Returns the reference to this UI component.
	 *
	 * @param c  the component for which this UI object is created
	 *
	 * @return  the UI object
	 */
	public static ComponentUI createUI(JComponent c)
	{
		return BUTTON_UI;
	} // end of createUI(c)
	
	/**
	 * Paints the component into the graphic context. Attempts to paint the
	 * component as much like BasicButtonUI as it can. At the end, it paints
	 * a drop down arrow on the right side of the button.
	 *
	 * @param g  the graphic context used for painting
	 * @param c  the component being painted
	 */
	public void paint(Graphics g, JComponent c)
	{
		MenuButton button = (MenuButton)c;
		ButtonModel model = button.getModel();
		FontMetrics metrics = g.getFontMetrics();
		Insets insets = c.getInsets();
		
		menuButtonViewRect.x = insets.left;
		menuButtonViewRect.y = insets.top;
		menuButtonViewRect.width = button.getWidth() - 
			(insets.right + menuButtonViewRect.x +
			(button.isArrowVisible() ? 10 : 0));
		menuButtonViewRect.height = button.getHeight() -
			(insets.bottom + menuButtonViewRect.y);
		
		menuButtonTextRect.x = menuButtonTextRect.y = menuButtonTextRect.width =
			menuButtonTextRect.height = 0;
		menuButtonIconRect.x = menuButtonIconRect.y = menuButtonIconRect.width =
			menuButtonIconRect.height = 0;
		
		g.setFont(c.getFont());
		String text = SwingUtilities.layoutCompoundLabel(c, metrics,
			button.getText(), button.getIcon(), button.getVerticalAlignment(),
			button.getHorizontalAlignment(), button.getVerticalTextPosition(),
			button.getHorizontalTextPosition(), menuButtonViewRect,
			menuButtonIconRect, menuButtonTextRect,
			button.getText() == null ? 0 : defaultTextIconGap);
		
		if (button.isArrowVisible())
			menuButtonViewRect.width += 10;
		
		clearTextShiftOffset();
		
		if (model.isArmed() && model.isPressed())
			paintButtonPressed(g, button);
		
		// Render the button
		
		if (button.getIcon() != null)
			paintIcon(g, c, menuButtonIconRect);
		
		if ((text != null) && !text.equals(""))
		{
			paintText(g, c, menuButtonTextRect, text);
		}
		
		// Render the drop down arrow
		
		if (button.isArrowVisible())
		{
			paintTriangle(g, menuButtonViewRect.x + menuButtonViewRect.width -
				5, (button.getSize().height - 4) / 2, 5, button.isEnabled());
		}
		
		if (button.isFocusPainted() && button.hasFocus())
			paintFocus(g, button, menuButtonViewRect, menuButtonTextRect,
				menuButtonIconRect);
	} // end of paint(g,c)
	
	/**
	 * Gets the size of the component from the button's content via
	 * BasicGraphicsUtils.getPreferredButtonSize(...).
	 *
	 * @param c  the component for which preferred size is being computed
	 */
	public Dimension getPreferredSize(JComponent c)
	{
		MenuButton button = (MenuButton)c;
		Dimension d = BasicGraphicsUtils.getPreferredButtonSize(button,
			defaultTextIconGap);
		if (button.isArrowVisible())
			d.width += 10;
		return d;
	} // end of getPreferredSize(c)
	
	/**
	 * Paints a dashed rectangle if the button has the input focus. If the
	 * current look and feel is not the Windows one, this method does nothing.
	 *
	 * @param g        graphic context
	 * @param b        button whose icon is being rendered
	 * @param viewRect diminsions of the button
	 * @param textRect dimensions of the button's text
	 * @param iconRect dimensions of the button's icon
	 */
	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
		Rectangle textRect, Rectangle iconRect)
	{
		// Only show the focus border if we have a Windows UI
		
		if (UIManager.getLookAndFeel() instanceof WindowsLookAndFeel)
		{
			BasicGraphicsUtils.drawDashedRect(g,
				UIManager.getInt("Button.dashedRectGapX"),
				UIManager.getInt("Button.dashedRectGapY"),
				b.getSize().width -
					UIManager.getInt("Button.dashedRectGapWidth"),
				b.getSize().height -
					UIManager.getInt("Button.dashedRectGapHeight"));
		} // end of if ( ... )
	} // end of paintFocus(g,b,viewRect,textRect,iconRect)
	
	/**
	 * Paints the arrow in the display area of this buttton.
	 *
	 * @param g        graphic context
	 * @param x        x-coordinate of the upper-left corner of arrow
	 * @param y        y-coordinate of the upper-left corner of arrow
	 * @param size     the size of the triangular-figured indicator
	 * @param isEnabled whether this button is enabled. Disabled buttons get
	 *        painted differently
	 */
	protected void paintTriangle(Graphics g, int x, int y, int size,
		boolean isEnabled)
	{
		g.getColor();
		int mid, i, j;
		
		size = Math.max(size, 2);
		mid = (size / 2);
		
		g.translate(x, y);
		
		if (isEnabled)
		{
			g.setColor(UIManager.getColor("controlDkShadow"));
		}
		else
		{
			g.translate(1, 1);
			g.setColor(UIManager.getColor("controlLtHighlight"));
			
			for (i = (size - 1), j = 0; i >= 0; i--, j++)
			{
				g.drawLine(mid - i, j, mid + i, j);
			}
			
			g.translate(-1, -1);
			g.setColor(UIManager.getColor("controlShadow"));
		}
		
		for (i = (size - 1), j = 0; i >= 0; i--, j++)
		{
			g.drawLine(mid - i, j, mid + i, j);
		}
		
		g.translate(-x, -y);
	} // end of paintTriangle(g,x,y,size,isEnabled)
} // end of MenuButtonUI
