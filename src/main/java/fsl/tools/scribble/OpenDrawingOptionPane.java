package fsl.tools.scribble;

import fsl.util.StateHolder;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A panel for requesting options for opening a file.
 *
 */
public class OpenDrawingOptionPane extends JPanel {

    /**
     * The state holder storing information about settings.
     */
    private StateHolder stateHolder;

    /*
     * Option controls.
     */
    private JCheckBox loadInOneFrame;

    /**
     * Constructor
     */
    public OpenDrawingOptionPane(StateHolder stateHolder) {
        this.stateHolder = stateHolder;

        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gb);

        gbc.gridx = 0;
        gbc.gridy = 0;
        Boolean thisFrame = (Boolean) stateHolder.get(this, "thisFrame");
        boolean val = (thisFrame == null) ? false : thisFrame.booleanValue();
        loadInOneFrame = new JCheckBox(
                "<html>If new<br>glyphs<br>are all<br>from one<br>frame,<br>load in<br>current<br>frame</html>", val);
        gb.setConstraints(loadInOneFrame, gbc);
        this.add(loadInOneFrame);
    }

    /**
     * Return the choice indicating whether to load all glyphs into the
     * current frame.
     *
     * @return True to load all glyphs into current frame, else false.
     */
    public boolean loadInOneFrame() {
        return (loadInOneFrame.isSelected());
    }

    /**
     * Restore the on/off states of the widgets to what was stored earlier.
     */
    public void restoreState() {
        Boolean thisFrame = (Boolean) stateHolder.get(this, "thisFrame");
        loadInOneFrame.setSelected((thisFrame == null) ? false
                : thisFrame.booleanValue());
    }

    /**
     * Save the on/off states of the widgets for use next time.
     */
    public void saveState() {
        stateHolder.add(this, "thisFrame", new Boolean(loadInOneFrame
                .isSelected()));
        stateHolder.save();
    }
}
