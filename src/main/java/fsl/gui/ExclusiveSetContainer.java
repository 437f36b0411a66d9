package fsl.gui;

/**
 * An interface for components that contain exclusive sets of panels/sub-tool
 * bars and menus.
 *
 */
public interface ExclusiveSetContainer {
    /**
     * Method to add an exclusive choice set.
     *
     * @param name The identifier of this set to which the choices should belong.
     *             An example could be "view" for selecting a view, and another
     *             could be "annotation interaction" for selecting a mode of
     *             annotation interaction.
     * @param choices The exclusive set choices to be contained in the set.
     * @param currentChoice The initial/current choice for the set.
     * @return True if the set was successfully added and false otherwise.
     */
    public boolean addExclusiveSet(String name, ExclusiveSetChoice[] choices, String currentChoice);

    /**
     * Method to determine if the identified exclusive choice set exists.
     *
     * @param name The name of the set to query.
     * @return True if it exists, and false otherwise.
     */
    public boolean hasSet(String name);

    /**
     * A method to determine what choice of an exclusive choice set is in use.
     *
     * @param setName The name of the exclusive set.
     * @return The identifier of the choice selected within the set.
     */
    public String getChoiceForSet(String setName);

    /**
     * Method to set an exclusive choice to be used.
     *
     * @param name          The name of the exclusive set.
     * @param choiceName    The name of the selected choice.
     * @param uiManager     The user-interface manager.
     * @return True if the specified change was successful and false otherwise.
     */
    public boolean useChoiceForSet(String name, String choiceName, ComponentManager uiManager);
}
