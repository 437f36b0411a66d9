package fsl.gui;

import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.UIManager;

/**
 * Extends {@link DynamicChoiceComboBox} to use within a {@link ToolBar}.
 */
public class ToolBarDynamicChoiceComboBox extends DynamicChoiceComboBox
{
	//	========================
	//	Constructor
	//	========================

	/**
	 * Creates a new ToolBarDynamicChoiceComboBox.
	 */
	public ToolBarDynamicChoiceComboBox()
	{
		initForToolBar();
	}

	//	========================
	//	Overridden Methods
	//	========================

	/**
	 * Pads the preferred width under the Windows look and feel.
	 * 
	 * @return  padded preferred size
	 */
	@Override
	public Dimension getPreferredSize()
	{
		if ( UIManager.getLookAndFeel() instanceof WindowsLookAndFeel )
		{
			Dimension preferredSize = super.getPreferredSize();
			return new Dimension ( preferredSize.width + 5, preferredSize.height );
		}
		else
			return super.getPreferredSize();
	}

	/**
	 * Under the Windows look and feel, keeps the maximum width no smaller than
	 * the preferred width.
	 * 
	 * @return  maximum size widened to the preferred width if needed
	 */
	@Override
	public Dimension getMaximumSize()
	{
		if ( UIManager.getLookAndFeel() instanceof WindowsLookAndFeel )
		{
			Dimension preferredSize = super.getPreferredSize();
			Dimension maximumSize = super.getMaximumSize();
			return maximumSize.width < preferredSize.width ? new Dimension ( preferredSize.width, maximumSize.height ) : maximumSize;
		}
		else
			return super.getMaximumSize();
	}

	/**
	 * Indicate whether the focus is painted.
	 * In the context of a {@link ToolBar}, this box should never show focus.
	 * 
	 * @return  false
	 */
	public boolean isFocusPainted()
	{
		return false;
	}//end isFocusPainted

	/**
	 * Indicate whether this box is focusable.
	 * In the context of a {@link ToolBar}, this box should never be focusable.
	 * 
	 * @return  false
	 */
	@Override
	public boolean isFocusable()
	{
		return false;
	}

	//	========================
	//	Other Methods
	//	========================

	/**
	 * Initialize this box for use within a {@link ToolBar}.
	 */
	protected void initForToolBar()
	{
		setRequestFocusEnabled ( false );
		setAlignmentY ( Component.CENTER_ALIGNMENT );
		addMouseListener ( ToolBar.getRightClickListener() );
	}//end initForToolBar

}//end ToolBarDynamicChoiceComboBox
