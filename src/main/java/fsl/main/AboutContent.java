package fsl.main;

import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;
import fsl.util.Version;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Provides the content to fill an about dialog.  Displays basic information
 * about FXC such as the program icon, title, and version number.
 */
public class AboutContent extends DialogContent
{
	//	========================
	//	Constructor
	//	========================

	/**
	 * Creates a new AboutContent.
	 */
	public AboutContent()
	{
		GridBagLayout layout = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		JComponent stand;

		//Set the overall dialog layout
		setLayout ( layout );

		//Add spacer columns
		constraints.gridy = 0;
		for ( int col = 0; col < 6; col += 2 )
		{
			stand = new JPanel();
			stand.setPreferredSize ( new Dimension ( col == 2 ? 20 : 10, 0 ) );
			constraints.gridx = col;
			layout.setConstraints ( stand, constraints );
			this.add ( stand );
		}//end for col

		//Add spacer rows
		constraints.gridx = 0;
		for ( int row = 0; row < 8; row += 2 )
		{
			stand = new JPanel();
			stand.setPreferredSize ( new Dimension ( 0, row == 4 ? 5 : row == 2 ? 20 : 10 ) );
			constraints.gridy = row;
			layout.setConstraints ( stand, constraints );
			this.add ( stand );
		}//end for row

		//Add large program icon
		JLabel iconLabel = new JLabel ( new ImageIcon ( System.getProperty ( "fxc.home", "../.." ) +
														"/fsl/data/config/buttons/FXCicon.png" ) );
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.gridheight = 5;
		layout.setConstraints ( iconLabel, constraints );
		this.add ( iconLabel );

		//Add program title
		constraints.gridx = 3;
		constraints.gridheight = 1;
		constraints.anchor = GridBagConstraints.SOUTH;
		constraints.weighty = 1f;
		JLabel titleLabel = new JLabel ( "FXC" );
		layout.setConstraints ( titleLabel, constraints );
		this.add ( titleLabel );

		//Add "version" label
		constraints.gridy = 3;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.weighty = 0f;
		JLabel versionTitleLabel = new JLabel ( "Version" );
		layout.setConstraints ( versionTitleLabel, constraints );
		this.add ( versionTitleLabel );

		//Add version number
		constraints.gridy = 5;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.weighty = 1f;
		JLabel versionLabel = new JLabel ( Version.getVersion() );
		layout.setConstraints ( versionLabel, constraints );
		this.add ( versionLabel );

	}//end constructor

	//	========================
	//	Implementation of DialogContent
	//	========================

	/**
	 * Validates user-supplied values as being acceptable.
	 * This AboutContent has no input to validate.
	 * 
	 * @return  true
	 */
	@Override
	public boolean validateInput ( ModalDialog dialog )
	{
		return true;
	}//end validateInput

}//end AboutContent
