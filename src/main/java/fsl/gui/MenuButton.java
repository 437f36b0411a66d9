package fsl.gui;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * A button linked to a popup menu. When the mouse button is clicked on the
 * button, the menu beneath the button is displayed.
 */
public class MenuButton extends JButton
{
	/**
	 * A listener interface for changing state when the menu is activated.
	 */
	public interface MenuActivationListener
	{
		/**
		 * Called when the menu is about to be displayed. The UI can determine
		 * which menu items are active and update their appearance.
		 */
		public void menuAboutToBeDisplayed(MenuButton button);
	} // end of interface MenuActivationListener
	
	static
	{
		UIManager.put("MenuButtonUI", "fsl.gui.MenuButtonUI");
	}
	
	/** Whether to show the arrow indicating that the button is a drop-down. */
	protected boolean visibleArrow = true;
	
	/** The menu displayed when the button is selected. */
	protected PopupMenu menu = null;
	
	/** The listener for menu activation events. */
	protected MenuActivationListener menuActivationListener = null;
	
	/**
	 * Creates a new menu button. It does not display text or an icon.
	 */
	public MenuButton()
	{
		super();
		
		initialize();
	} // end of MenuButton()
	
	/**
	 * Creates a new menu button. It does not display an icon.
	 *
	 * @param _visibleArrow  whether to show the arrow indicating
	 *                       that the button is a drop-down
	 */
	public MenuButton(boolean _visibleArrow)
	{
		super();
		
		visibleArrow = _visibleArrow;
		
		initialize();
	} // end of MenuButton(_visibleArrow)
	
	/**
	 * Creates a new menu button with an icon. It does not display text.
	 *
	 * @param icon  the button's icon
	 */
	public MenuButton(Icon icon)
	{
		super(icon);
		
		initialize();
	} // end of MenuButton(icon)
	
	/**
	 * Creates a new menu button with an icon. It does not display text.
	 *
	 * @param icon            the button's icon
	 * @param _visibleArrow   whether to show the arrow indicating that the
	 *                        button is a drop-down
	 */
	public MenuButton(Icon icon, boolean _visibleArrow)
	{
		super(icon);
		
		visibleArrow = _visibleArrow;
		
		initialize();
	} // end of MenuButton(icon,_visibleArrow)
	
	/**
	 * Creates a new menu button with text. It does not display an icon.
	 *
	 * @param text  the button's text
	 */
	public MenuButton(String text)
	{
		super(text);
		
		initialize();
	} // end of MenuButton(text)
	
	/**
	 * Creates a new menu button with text. It does not display an icon.
	 *
	 * @param text           the button's text
	 * @param _visibleArrow  whether to show the arrow indicating that the
	 *                       button is a drop-down
	 */
	public MenuButton(String text, boolean _visibleArrow)
	{
		super(text);
		
		visibleArrow = _visibleArrow;
		
		initialize();
	} // end of MenuButton(text,_visibleArrow)
	
	/**
	 * Creates a new menu button with text and an icon. Both are displayed.
	 *
	 * @param text  the button's text
	 * @param icon  the button's icon
	 */
	public MenuButton(String text, Icon icon)
	{
		super(text, icon);
		
		initialize();
	} // end of MenuButton(text,icon)
	
	/**
	 * Creates a new menu button with text and an icon. Both are displayed.
	 *
	 * @param text           the button's text
	 * @param icon           the button's icon
	 * @param _visibleArrow  whether to show the arrow indicating that the
	 *                       button is a drop-down
	 */
	public MenuButton(String text, Icon icon, boolean _visibleArrow)
	{
		super(text, icon);
		
		visibleArrow = _visibleArrow;
		
		initialize();
	} // end of MenuButton(text,icon,_visibleArrow)
	
	/**
	 * Sets the UI that renders the button.
	 *
	 * @param ui  the UI
	 */
	public void setUI(MenuButtonUI ui)
	{
		super.setUI(ui);
	} // end of setUI(ui)
	
	/**
	 * Returns the UI class identifier.
	 *
	 * @return  the class identifier
	 */
	public String getUIClassID()
	{
		return "MenuButtonUI";
	} // end of getUIClassID()
	
	/**
	 * Called after the UI manager has changed the look and feel of the UI in
	 * the component tree. Replaces the UI component in this tree.
	 */
	public void updateUI()
	{
		setUI((MenuButtonUI)UIManager.getUI(this));
		invalidate();
	} // end of updateUI()
	
	/**
	 * Gets whether the button displays an arrow indicating that it
	 * displays a popup menu.
	 *
	 * @return  true if the arrow is displayed, false otherwise
	 */
	public boolean isArrowVisible()
	{
		return visibleArrow;
	} // end of isArrowVisible()
	
	/**
	 * Sets whether the button displays an arrow indicating that it
	 * displays a popup menu.
	 *
	 * @param flag  whether the arrow is displayed
	 */
	public void setArrowVisible(boolean flag)
	{
		visibleArrow = flag;
	} // end of setArrowVisible(flag)
	
	/**
	 * Gets the menu associated with this button.
	 *
	 * @return  the menu
	 */
	public PopupMenu getMenu()
	{
		return menu;
	} // end of getMenu()
	
	/**
	 * Sets the menu associated with this button.
	 *
	 * @param m  the menu
	 */
	public void setMenu(PopupMenu m)
	{
		menu = m;
	} // end of setMenu(m)
	
	/**
	 * Gets the listener that determines when the menu is activated.
	 *
	 * @return  the listener
	 */
	public MenuActivationListener getMenuActivationListener()
	{
		return menuActivationListener;
	} // end of getMenuActivationListener()
	
	/**
	 * Sets the listener that determines when the menu is activated.
	 *
	 * @param l  the listener
	 */
	public void setMenuActivationListener(MenuActivationListener l)
	{
		menuActivationListener = l;
	} // end of setMenuActivationListener(l)
	
	/**
	 * Initializes the button.
	 */
	protected void initialize()
	{
		// Display a button's menu when the mouse dips down on it
		
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				if (SwingUtilities.isLeftMouseButton(e) && isEnabled())
					displayMenu();
			} // end of mousePressed(...)
		}); // end of addMouseListener(...)
		
		// Display a button's menu when the menu button is pressed via the
		// default button or keyboard shortcut
		
		addActionListener(new ActionListener () {
			public void actionPerformed(ActionEvent e)
			{
				displayMenu();
			} // end of actionPerformed(...)
		}); // end of addActionListener(...)
		
		// Hide the popup menu if this button is added to a new ancestor
		
		addAncestorListener(new AncestorListener() {
			public void ancestorAdded(AncestorEvent e)
			{
				// Hide menu if its current position is somehow wrong
				
				if (menu != null && menu.isVisible())
					menu.setVisible(false);
			} // end of ancestorAdded(...)
			
			public void ancestorMoved(AncestorEvent e) { }
			public void ancestorRemoved(AncestorEvent e) { }
		}); // end of addAncestorListener(...)
	} // end of initialize()
	
	/**
	 * Displays the menu at the proper location beneath the button.
	 */
	protected void displayMenu()
	{
		if (menu == null || menu.isVisible())
			return;
		
		if (menuActivationListener != null)
			menuActivationListener.menuAboutToBeDisplayed(this);
		
		// Display the popup menu on the invoker beneath the button
		
		Dimension size = getSize();
		menu.show(this, 0, size.height);
	} // end of displayMenu()
} // end of MenuButton
