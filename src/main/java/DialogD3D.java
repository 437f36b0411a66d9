/*
 * Warning window saying two tools cannot run on one machine, with OK and Cancel. OK, by click or
 * by Enter/Space while it has focus, writes a single carriage-return byte to a state file under
 * ../data/state and then exits. Cancel exits without writing. The window built and shown is the
 * frame field, not this Frame subclass itself.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.FileWriter;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class DialogD3D extends Frame{

   Label   label1 = new Label("Briefing Tool  and  3D Lightning"); 
   Label   label2 = new Label("cannot be run on the same machine.");
   Label   label3 = new Label(" OK will terminate 3D Lightning and start"+
                              " Briefing Tool");
   Button    ack = new Button("OK");
   Button cancel = new Button("Cancel");

   Frame  frame = new Frame("Warning");
   JPanel panel = new JPanel();
   Panel panel1 = new Panel();
   Panel panel2 = new Panel();
   Panel panel3 = new Panel();
   Panel panel4 = new Panel();

   /**
    * Set by either OK handler just before the write.
    */
   FileWriter output = null;

   public DialogD3D() {

   // Position in middle of screen
      java.awt.Dimension screenSize = 
                             Toolkit.getDefaultToolkit().getScreenSize();
      // Offsets center the 350-pixel width; on a 1280x1024 screen the frame lands at (465, 342),
      // because the vertical offset is 170 rather than half the 200-pixel height.
      int xPos = (int)screenSize.getWidth()/2 - 175;
      int yPos = (int)screenSize.getHeight()/2 - 170;
      frame.setLocation(xPos, yPos);

   // Set size and add panel
      frame.setSize(350,200);
      frame.setResizable(false);
      panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
      frame.add(panel);

   // Add panel1 and label1
      panel.setLayout(new GridLayout(4,0,0,10));
      // Four rows with 10-pixel vertical gaps; the sub-panels fill them in the order they are
      // added below.
      panel.add(panel1);
      panel1.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
      label1.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 14));
      panel1.add(label1);

//    Add panel2 and label2
      panel.add(panel2);
      panel2.setLayout(new FlowLayout(FlowLayout.CENTER,0,0));
      label2.setFont(new Font("Serif", Font.BOLD | Font.ITALIC, 14));
      panel2.add(label2);

//    Add panel3 and label3
      panel.add(panel3);
      panel3.setLayout(new FlowLayout(FlowLayout.CENTER,1,1));
      label3.setFont(new Font("Helvetica", Font.PLAIN, 12));
      label3.setForeground(new Color(50,50,100));
      panel3.add(label3);

//    Add panel4 and button and key listeners
      panel.add(panel4);
      // Two equal columns, OK on the left and Cancel on the right.
      panel4.setLayout(new GridLayout(0,2,10,10));
      ack.setBackground(new Color(153,153,153));
      panel4.add(ack);
      cancel.setBackground(new Color(220,220,220));
      panel4.add(cancel);
      // Lets Enter or Space act like a click while OK has keyboard focus, taking the same
      // write-then-exit path.
      ack.addKeyListener(new KeyListener() {
         public void keyPressed(KeyEvent e) {
            if(e.getKeyCode() == KeyEvent.VK_ENTER|| 
                                 e.getKeyCode() == KeyEvent.VK_SPACE) {
               // The path is resolved against the working directory; any write failure is
               // swallowed, so the exit still happens.
               try { output = new FileWriter("../data/state/stopD3D.state");
                     output.write(0x0D);   // <CR> 
                     output.close(); }
               catch(Exception event) {}
               System.exit(0);
            }
         }
         public void keyTyped(KeyEvent e) {}
         public void keyReleased(KeyEvent e) {}
      });
      ack.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            try { output = new FileWriter("../data/state/stopD3D.state");
                  output.write(0x0D);
                  output.close(); } 
            catch(Exception e) {}
            System.exit(0);
         }
      });
      // Cancel exits with status 0 without touching the state file.
      cancel.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            System.exit(0);
         }
      });


      frame.setVisible(true);
   }

   public static void main(String[] args) { new DialogD3D(); }
}
