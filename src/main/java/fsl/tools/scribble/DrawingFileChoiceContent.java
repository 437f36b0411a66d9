/*
 * Builds a dialog panel with three mutually exclusive radio buttons and maps the selected one to a
 * drawing file. The constructor lays the buttons out in a row, and getChoice reads the selection
 * back by index into the file table.
 */
package fsl.tools.scribble;

import fsl.gui.DialogContent;
import fsl.gui.ModalDialog;

import java.awt.Dimension;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Content for choosing canned drawings
 *
 */
public class DrawingFileChoiceContent extends DialogContent {

    /**
     * NAMES, FILES and choices are matched by index, and the loops run to choices.length, so all
     * three arrays need the same length.
     */
    private static final String[] NAMES = {"Graphics A", "Graphics B",
            "Graphics C"};
    private static final String[] FILES = {"Graphic_A", "Graphic_B", "Graphic_C"};

    protected JRadioButton[] choices = new JRadioButton[3];

    /**
     * Constructor
     */
    public DrawingFileChoiceContent() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        JPanel choiceBox = new JPanel();
        choiceBox.setLayout(new BoxLayout(choiceBox, BoxLayout.X_AXIS));
        ButtonGroup group = new ButtonGroup();
        choiceBox.add(Box.createRigidArea(new Dimension(5, 0)));
        for (int i = 0; i < choices.length; i++) {
            // Selecting index 0 up front means the group starts with one button checked.
            choices[i] = new JRadioButton(NAMES[i], i == 0);
            group.add(choices[i]);
            choiceBox.add(choices[i]);
            choiceBox.add(Box.createRigidArea(new Dimension(5, 0)));
        }
        add(choiceBox);
        add(Box.createRigidArea(new Dimension(0, 10)));
    }

    /**
     * Get the user's choice
     */
    public File getChoice() {
        for (int i = 0; i < choices.length; i++) {
            if (choices[i].isSelected()) {
                // The base directory is the fxc.home system property, or "../.." if it is unset;
                // picking the second button yields .../fsl/data/depictables/dgm/Graphic_B.
                return (new File(System.getProperty("fxc.home", "../..")
                        + "/fsl/data/depictables/dgm", FILES[i]));
            }
        }
        // Reached only if no button is selected.
        return (null);
    }


    /**
     * We are always valid.
     *
     * @param dialog Our holding dialog.
     * @return The validity.
     */
    public boolean validateInput(ModalDialog dialog) {
        return (true);
    }

}
