/*
 * Extends ChoiceContent validation with a blacklist: after the parent accepts the input, a choice
 * equal to any disallowed entry is rejected with a message dialog.
 */
package fsl.gui;

/**
 *  <P> ConstrainedChoiceContent.java </P>
 *  <P> Choice content that ensures only certain values are chosen. </P>
 */
public class ConstrainedChoiceContent extends ChoiceContent {

    /** Instance varibales **/

    protected String[] disallowedChoices = null;
    protected String disallowedChoiceMessage = null;

    /** Constructor **/

    public ConstrainedChoiceContent(String[] allowedChoices, String[] disallowedChoices, String defaultChoice, boolean editable, String disallowedChoiceMessage) {
        super(allowedChoices, defaultChoice, editable);
        // Must be non-null before validateInput runs, because that method reads its length.
        this.disallowedChoices = disallowedChoices;
        this.disallowedChoiceMessage = disallowedChoiceMessage;
    }
    
    /** Validates the input **/
    
    public boolean validateInput(ModalDialog source) {
        // If the parent rejects the input, this returns false without showing this class's
        // message.
        if (super.validateInput(source)) {
            for (int i = 0; i < disallowedChoices.length; i++)
                if (choice.equals(disallowedChoices[i])) {
                    // Stops at the first match, so the dialog appears once.
                    OptionPane.showMessageDialog(source, disallowedChoiceMessage);
                    return false;
                }
            return true;
        }
        return false;
    }
    
}
