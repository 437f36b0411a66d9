/*
 * Small AWT window with three export buttons and a Quit button. Each export button prints a marker
 * line to standard output and sets the status text. The code here writes no files itself; the /tmp
 * message shown depends on whatever reads that output. Quit exits with status 0.
 */
import java.awt.Button;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ExportFromD2D extends Frame{

   Label   title = new Label("FXC Utility"); 
   Label   label = new Label(" Select type of product to export:");
   /**
    * Status field, placed in the fourth grid row and overwritten by each export button.
    */
   TextField text = new TextField("                ");
   Button exportImage = new Button("Image");
   Button exportGraphic = new Button("Graphic");
   Button exportColor = new Button("Color Table");
   Button quit = new Button("Quit");

   Frame  frame = new Frame("D2D Application");

   Panel panel1 = new Panel();
   Panel panel2 = new Panel();
   Panel panel3 = new Panel();
   Panel     panel = new Panel();

   public ExportFromD2D () {

   // Set size and add panel
      frame.setSize(350,200);
      frame.setResizable(false);
      frame.add(panel);
      title.setForeground(Color.red);

   // Add panel1 and title
      panel.setLayout(new GridLayout(4,0,0,10));
      panel.add(panel1);
      // The title and the prompt each sit centered in their own row.
      panel1.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
      panel1.add(title);

//    Add panel2 and label
      panel.add(panel2);
      panel2.setLayout(new FlowLayout(FlowLayout.CENTER,10,10));
      panel2.add(label);

      panel.add(panel3);
      // One row of four equal cells, holding the buttons in the order they are added.
      panel3.setLayout(new GridLayout(0,4,10,10));
      panel3.add(exportImage);
      exportImage.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            // Marker numbers do not follow button order: Image prints 2, Graphic 1, Color Table 3.
            System.out.println("@@-Export 2");
            text.setText(" Exported IFF file(s)to /tmp directory");
         }
      });

      panel3.add(exportGraphic);
      exportGraphic.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            System.out.println("@@-Export 1");
            text.setText(" Exported DGM file(s) to /tmp directory");
         }
      });



      panel3.add(exportColor);
   // Add action listener here
      exportColor.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {
            System.out.println("@@-Export 3");
            text.setText(" Exported color file(s) to /tmp directory");
         }
      });

      panel3.add(quit);
      quit.setBackground(Color.red);
      quit.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent event) {  
            System.exit(0);
         }
      });

      // Added last, so it fills the bottom row of the four-row grid.
      panel.add(text);

      frame.setVisible(true);
   }

   public static void main( String[] args ) {
      // The window is shown from inside the constructor, so nothing else is needed here.
      ExportFromD2D in = new ExportFromD2D(); 
   }
}
