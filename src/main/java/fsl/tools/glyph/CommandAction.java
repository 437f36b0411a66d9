package fsl.tools.glyph;

/**
 * Implements a configuration menu action that performs a single specific action when selected. This
 * is in contrast to a {@link ChoiceAction}, which many choices, each of which causes an action to
 * take place.
 *
 */
public class CommandAction extends ConfigAction {

    /**
     * Creates a command.
     *
     * @param identifier a string that uniquely identifies the action specified by this command.
     * @param label the label that will go in the menu label to describe this command.
     */
    public CommandAction(String identifier, String label) {
        super(identifier, label);
    }

}
