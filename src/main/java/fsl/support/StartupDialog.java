/*
 * Shows a splash window with a red title, an icon and an initializing message, keeps it up for 16
 * seconds and then hides and disposes it. All widgets are built when the object is constructed,
 * and run lays them out and blocks its calling thread for the whole wait. The title text and the
 * image folder come from the fxc.titlebar and fxc.home system properties, with defaults when they
 * are unset.
 */
package fsl.support;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 **********************************************************************
 * A display of a startup message.
 **********************************************************************
 */

public class StartupDialog extends Frame implements Runnable{
	JLabel title    = new JLabel(System.getProperty("fxc.titlebar","FX-Collaborate (FXC)"));
	JLabel label    = new JLabel(" Initializing menus and display");
	JLabel image    = new JLabel(new ImageIcon(System.getProperty("fxc.home","../..")+"/fsl/data/config/buttons/FXCicon.png"));
	Frame frame     = new Frame(System.getProperty("fxc.titlebar","FXC"));
	JPanel panel    = new JPanel();
	JPanel titlePanel  = new JPanel();
	JPanel bottomPanel = new JPanel();
	JPanel unusedPanel = new JPanel();
  
  public void run(){
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Subtracting half of the 400 by 340 window size centres it; on a 1920 by 1080 screen this
	// gives x 760 and y 370.
	int x = (int) screenSize.getWidth()/2 - 200;
	int y = (int) screenSize.getHeight()/2 - 170;
	frame.setLocation(x, y);
	frame.setSize(400, 340);
	frame.setResizable(false);
	frame.add(panel);
	title.setFont(new Font("Helvetica", Font.BOLD, 14));
	title.setForeground(Color.red);
	panel.setLayout(new BorderLayout());
	titlePanel.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
	titlePanel.add(title);
	panel.add(titlePanel,"North");
	panel.add(image,"Center");
	label.setFont(new Font("Helvetica", Font.PLAIN, 14));
	bottomPanel.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
	bottomPanel.add(label);
	panel.add(bottomPanel,"South");
	frame.setVisible(true);

	/* wait for a while: */
	try{
		// If the sleep is interrupted, the window closes early.
		Thread.sleep(16000);
	}catch(Exception e){
		System.err.println("Error executing sleep command");
	}

	/* hide and release the dialog */
	frame.setVisible(false);
	frame.dispose();
  }
}
