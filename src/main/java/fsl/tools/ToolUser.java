package fsl.tools;

import fsl.gui.UserCommunicator;

/**
 * An object that uses some sort of information display tool of the type
 * implementing the Tool interface. It needs to be able to communicate
 * user-directed actions directly with the underlying code.
 * @see Tool
 */
public interface ToolUser extends UserCommunicator {

    /**
     * Indicate that descriptive text has changed for some part of the display
     * related to the tool.
     */
    public void descriptiveTextChanged();

}
