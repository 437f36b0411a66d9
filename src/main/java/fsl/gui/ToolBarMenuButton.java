package fsl.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.SwingConstants;

/**
 * Extends {@link MenuButton} to use within a {@link ToolBar}.  Has a fixed
 * size and no margin.
 */
public class ToolBarMenuButton extends MenuButton
{
	//	========================
	//	Immutables
	//	========================

	//ToolBarMenuButton constants
	private static final Dimension REQUIRED_SIZE = new Dimension ( 25, 25 );

	//	========================
	//	Constructors
	//	========================

	/**
	 * Creates a new ToolBarMenuButton.
	 */
	public ToolBarMenuButton()
	{
		super ( false );
		initForToolBar();
	}

	/**
	 * Creates a new ToolBarMenuButton using the specified icon.
	 * 
	 * @param icon  an image icon to use as the label instead of text
	 */
	public ToolBarMenuButton ( Icon icon )
	{
		super ( icon, false );
		initForToolBar();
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
	 */
	protected void initForToolBar()
	{
		setRequestFocusEnabled ( false );
		setMargin ( new Insets ( 0, 0, 0, 0 ) );
		setHorizontalAlignment ( SwingConstants.CENTER );
		setAlignmentY ( Component.CENTER_ALIGNMENT );
		setMinimumSize ( REQUIRED_SIZE );
		setPreferredSize ( REQUIRED_SIZE );
		setMaximumSize ( REQUIRED_SIZE );
		resetKeyboardActions();
		addMouseListener ( ToolBar.getRightClickListener() );
	}//end initForToolBar

}//end ToolBarMenuButton
