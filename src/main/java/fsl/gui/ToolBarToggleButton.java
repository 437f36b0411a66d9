package fsl.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Extends {@link JToggleButton} to use a grayed disabled icon and remove margin.
 */
public class ToolBarToggleButton extends JToggleButton
{
	//	========================
	//	Immutables
	//	========================

	//ToolBarToggleButton constants
	private static final Dimension REQUIRED_SIZE = new Dimension ( 25, 25 );

	//	========================
	//	Constructors
	//	========================

	/**
	 * Creates an initially unselected toggle button
	 * with no set text or icon.
	 */
	public ToolBarToggleButton()
	{
		initForToolBar ( null );
	}

	/**
	 * Creates an unselected toggle button with the
	 * specified image but no text.
	 * 
	 * @param icon  the image that the button should display
	 */
	public ToolBarToggleButton ( Icon icon )
	{
		super ( icon );
		initForToolBar ( icon );
	}

	/**
	 * Creates a toggle button with the specified
	 * image and selection state, but without any text.
	 * 
	 * @param icon  the image that the button should display
	 * @param selected  if true, the button is initially selected;
	 *                  otherwise, the button is initially unselected
	 */
	public ToolBarToggleButton ( Icon icon, boolean selected )
	{
		super ( icon, selected );
		initForToolBar ( icon );
	}

	//	========================
	//	Supplemental Methods
	//	========================

	/**
	 * Indicate whether the focus is painted.
	 * In the context of a {@link ToolBar}, this button should never show focus.
	 * 
	 * @return  false
	 */
	@Override
	public boolean isFocusPainted()
	{
		return false;
	}//end isFocusPainted

	/**
	 * Indicate whether this button is focusable.
	 * In the context of a {@link ToolBar}, this button should never be focusable.
	 * 
	 * @return  false
	 */
	@Override
	public boolean isFocusable()
	{
		return false;
	}//end isFocusable

	//	========================
	//	Other Methods
	//	========================

	/**
	 * Initialize this button for use within a {@link ToolBar}.
	 * 
	 * @param enabledIcon  an image icon to use as button icon.  A grayed copy
	 * 				       of its image is used as the disabled icon.
	 */
	protected void initForToolBar ( Icon enabledIcon )
	{
		setRequestFocusEnabled ( false );
		setMargin ( new Insets ( 0, 0, 0, 0 ) );
		setHorizontalAlignment ( SwingConstants.CENTER );
		setAlignmentY ( Component.CENTER_ALIGNMENT );
		setMinimumSize ( REQUIRED_SIZE );
		setPreferredSize ( REQUIRED_SIZE );
		setMaximumSize ( REQUIRED_SIZE );
		resetKeyboardActions();
		if ( enabledIcon != null )
			setDisabledIcon ( new ImageIcon ( GrayFilter.createDisabledImage ( ( ( ImageIcon )enabledIcon ).getImage() ) ) );
		addMouseListener ( ToolBar.getRightClickListener() );
	}//end initForToolBar

}//end ToolBarToggleButton
