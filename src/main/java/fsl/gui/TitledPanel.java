package fsl.gui;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * TitledPanel is a class that represents a controlled detail panel.
 * This allows one to add a header and a body, so that the header can
 * describe the content in the body, as shown below.
 * +---------------+   <br>
 * | Header        |   <br>
 * |---------------|   <br>
 * | Body          |   <br>
 * |               |   <br>
 * |               |   <br>
 * +---------------+   <br>
 */
public class TitledPanel extends PanelTitledPanel {

  /**
   * Constructs a TitledPanel with the given name, mnemonic character,
   * title-describing JComponent, header position, and child panel.
   */
  public TitledPanel(String name, char mnemonic, JComponent compLabel,
      int labelPos, JPanel child) {

    // Construct the primary label.
    JLabel label = new JLabel(name);

    // Label it with a JComponent.
    if (compLabel != null) {
      label.setDisplayedMnemonic(mnemonic);
      label.setLabelFor(compLabel);
    }
    label.setOpaque(true);
    label.setHorizontalAlignment(JLabel.CENTER);

    // Expand the width to show a frame around the text.
    Dimension dim = label.getPreferredSize();
    dim.width += 4;
    label.setPreferredSize(dim);

    // Initialize.
    initialize(label, labelPos, child);
  }
}
