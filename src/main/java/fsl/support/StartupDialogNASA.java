/*
 * Shows the same kind of splash window with a drop-down of six three-letter codes, and records one
 * code in a file named fxcWfo in the working directory. Picking an entry writes that code and ends
 * the VM at once; if nothing is picked within 16 seconds, run hides the window and writes the
 * default KSC instead. The fxcWFO field is shared between the listener, which runs on the AWT
 * event thread, and run, which reads it for the default write.
 */
package fsl.support;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileWriter;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 **********************************************************************
 * A display of a startup message.
 **********************************************************************
 */

public class StartupDialogNASA extends Frame implements Runnable{
	JLabel title    = new JLabel(System.getProperty("fxc.titlebar","FX-Collaborate (FXC)"));
	JLabel blankLabel = new JLabel("      ");
	JLabel noticeLabel  = new JLabel("    (Default localization will be used after short delay)");
	JLabel image    = new JLabel(new ImageIcon(System.getProperty("fxc.home","../..")+"/fsl/data/config/buttons/FXCicon.png"));
	Frame frame     = new Frame(System.getProperty("fxc.titlebar","FXC"));
	JPanel panel    = new JPanel();
	JPanel titlePanel  = new JPanel();
	JPanel bottomPanel = new JPanel();
	JPanel unusedPanel = new JPanel();
	Choice wfo      = new Choice();
	String fxcWFO   = "KSC";
  
  public void run(){
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	// Half of the 350 by 340 window size is subtracted so the window sits centred on the screen.
	int x = (int) screenSize.getWidth()/2 - 175;
	int y = (int) screenSize.getHeight()/2 - 170;
	frame.setLocation(x, y);
	frame.setSize(350,340);
	frame.setResizable(false);
	frame.add(panel);
	title.setFont(new Font("Helvetica", Font.BOLD, 14));
	title.setForeground(Color.red);
	BorderLayout border = new BorderLayout();
	border.setVgap(1);
	panel.setLayout(border);
	titlePanel.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
	titlePanel.add(title);
	panel.add(titlePanel,"North");
	panel.add(image,"Center");
	noticeLabel.setFont(new Font("Helvetica", Font.PLAIN, 12));
	bottomPanel.setLayout(new BorderLayout());
	bottomPanel.add(blankLabel,"North");
	bottomPanel.add(noticeLabel,"Center");
	// Add one choice for each fxcWfo
	wfo = new Choice();
	wfo.add("KSC");
	wfo.add("EDW");
	wfo.add("JSC");
	wfo.add("MLB");
	wfo.add("NOR");
	wfo.add("TAL");
	bottomPanel.add(wfo,"South");
	/* add an item listener to the Choice */
	wfo.addItemListener(new ItemListener() {
		public void itemStateChanged(ItemEvent event){
			fxcWFO = wfo.getSelectedItem();
			try{
				BufferedWriter out = new BufferedWriter(new FileWriter("fxcWfo"));
				// Exactly three characters are written, which matches every listed code;
				// FileWriter replaces any earlier contents of the file.
				out.write(fxcWFO, 0, 3);
				out.flush();
			}catch(Exception e){
					System.err.println(e);
			}
			// Exiting here means run never reaches its default write, so the file keeps the picked
			// code.
			System.exit(0);
		}
	});
	panel.add(bottomPanel,"South");
	frame.setVisible(true);

	/* wait for a while: */
	try{
		Thread.sleep(16000);
	}catch(Exception e){
		System.err.println("Error executing sleep command");
	}

	/* continue on.... */
	frame.setVisible(false);
	frame.dispose();

	/* write default out */
	try{
		BufferedWriter out = new BufferedWriter(new FileWriter("fxcWfo"));
		out.write(fxcWFO, 0, 3);
		out.flush();
	}catch(Exception e){
			System.err.println(e);
	}
  }

  /**
  *  test method
  */
  static public void main(String argv[]){
  	// Running on the main thread keeps the VM alive for the full wait unless a selection exits it
  	// first.
  	StartupDialogNASA dialog = new StartupDialogNASA();
  	dialog.run();
  }
}
