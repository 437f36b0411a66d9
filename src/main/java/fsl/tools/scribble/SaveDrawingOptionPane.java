package fsl.tools.scribble;

import fsl.util.StateHolder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel seeking options for use in saving to files.
 *
 */
public class SaveDrawingOptionPane extends JPanel {

    /**
     * The state holder storing information about settings.
     */
    private StateHolder stateHolder;

    /*
     * Option controls.
     */
    private JCheckBox saveOneFrame;
    private JCheckBox saveAsDGM;

    /**
     * Constructor
     *
     * @param stateHolder The application state.
     */
    public SaveDrawingOptionPane(StateHolder stateHolder) {
        this.stateHolder = stateHolder;
        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gb);
        gbc.gridx = 0;

        JPanel space = new JPanel();
        space.setPreferredSize(new Dimension(0, 10));
        gbc.gridx = 0;
        gbc.gridy = 1;
        gb.setConstraints(space, gbc);
        this.add(space);

        gbc.gridy = 0;
        Boolean thisFrame = (Boolean) stateHolder.get(this, "thisFrame");
        boolean val = (thisFrame == null) ? false : thisFrame.booleanValue();
        saveOneFrame = new JCheckBox("<html>Save this<br>frame only</html>", val);
        gb.setConstraints(saveOneFrame, gbc);
        this.add(saveOneFrame);
        gbc.gridy = 2;

        Boolean asDGM = (Boolean) stateHolder.get(this, "saveAsDGM");
        val = (asDGM == null) ? false : asDGM.booleanValue();
        saveAsDGM = new JCheckBox("<html>Save DGM<br>copies as<br>well</html>", val);
        gb.setConstraints(saveAsDGM, gbc);
        this.add(saveAsDGM);
    }

    /**
     * Return the choice indicating whether to save the current frame (or
     * glyphs in the frame).
     *
     * @return True to save glyphs only in this frame, else false.
     */
    public boolean saveThisFrameOnly() {
        return (saveOneFrame.isSelected());
    }

    /**
     * Return the choice indicating whether to save the current drawing also
     * as a DGM.
     *
     * @return True to save DGM copies as well, else false.
     */
    public boolean saveAsDGM() {
        return (saveAsDGM.isSelected());
    }

    /**
     * Restore the on/off states of the widgets to what was stored earlier.
     */
    public void restoreState() {
        Boolean thisFrame = (Boolean) stateHolder.get(this, "thisFrame");
        saveOneFrame.setSelected((thisFrame == null) ? false
                : thisFrame.booleanValue());
        Boolean asDGM = (Boolean) stateHolder.get(this, "saveAsDGM");
        saveAsDGM.setSelected((asDGM == null) ? false : asDGM.booleanValue());
    }

    /**
     * Save the on/off states of the widgets for use next time.
     */
    public void saveState() {
        stateHolder.add(this, "thisFrame", new Boolean(saveOneFrame
                .isSelected()));
        stateHolder.add(this, "saveAsDGM", new Boolean(saveAsDGM.isSelected()));
        stateHolder.save();
    }
}
