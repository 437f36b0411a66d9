package fsl.gui;

import fsl.util.Logger;

import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JMenu;

/**
 * A conveneince class for tracking alternative menu choices.
 */
class ExclusiveMenuSetTracker {
    /**
     * The container of exclusive sets.
     */
    private JComponent container = null;

    /**
     * A hash map between set names and their indices.
     */
    private HashMap setIndices = null;

    /**
     * A hash map between set names and their menu choices.
     */
    private HashMap setChoices = null;

    /**
     * A hash map between set names and the names of their current menu choices.
     */
    private HashMap setCurrentChoices = null;

    /**
     * Constructor based on a container/parent component.
     *
     * @param container The container as container of alternative menu choices.
     */
    public ExclusiveMenuSetTracker(JComponent container) {
        this.container = container;
    }

    /**
     * Method to add an exclusive menu choice set.
     *
     * @param name          The identifier of this set to which the choices
     *                      belong.  An example could be "view" for selecting a
     *                      view, and another could be "annotation interaction"
     *                      for selecting a mode of annotation interaction.
     * @param choices       The menu choices in the set (note that they cannot
     *                      be reused for several possible sets).
     * @param currentChoice The identifier of the current choice of the set.
     * @return True if the set was successfully added and false otherwise.
     */
    public boolean addExclusiveSet(String name, ExclusiveMenu[] choices, String currentChoice) {
        // Verify the type of the menu choices.
        if (!(choices instanceof JMenu[])) {
            Logger.logBug("Error: choices must be menus.", null);
            return false;
        }
        JMenu[] menuChoices = (JMenu[]) choices;

        if (setIndices == null) {
            setIndices = new HashMap();
            setChoices = new HashMap();
            setCurrentChoices = new HashMap();
        }

        if (setChoices.get(name) != null) {
            Logger.logBug("Error: duplicate set name \"" + name + "\".", null);
            return false;
        }

        // Record the indices of the set (the index of the first menu item).
        if (!(container instanceof JMenu)) {
            setIndices.put(name, new Integer(container.getComponentCount()));
        }
        else {
            setIndices.put(name, new Integer(((JMenu) container).getItemCount()));
        }

        // Record the set choices and current choice, and add it to the container.
        setChoices.put(name, choices);
        setCurrentChoices.put(name, (currentChoice == null ? "" : currentChoice));

        if (currentChoice != null
                && !currentChoice.equals("")) {
            for (int i = 0; i < choices.length; i++) {
                if (choices[i].getIdentifier().equals(currentChoice)) {
                    if (!(container instanceof JMenu)) {
                        container.add(menuChoices[i]);
                        break;
                    }
                    else {
                        ((JMenu) container).add(menuChoices[i]);
                        break;
                    }
                }
            }
        }
        else {
            menuChoices[0].setEnabled(false);
            if (!(container instanceof JMenu)) {
                container.add(menuChoices[0]);
            }
            else {
                ((JMenu) container).add(menuChoices[0]);
            }
        }

        return true;
    }

    /**
     * Method to determine if the identified exclusive menu choice set exists.
     *
     * @param name The name of the set to query.
     * @return True if it exists, and false otherwise.
     */
    public boolean hasSet(String name) {
        return (setCurrentChoices == null ? false : setCurrentChoices.get(name) != null);
    }

    /**
     * A method to get the set identifiers.
     *
     * @return An array of identifiers of the exclusive menu choice sets.
     */
    public String[] getSets() {
        if (setChoices == null) {
            return null;
        }

        String[] keys = new String[setChoices.size()];
        Iterator keyIterator = setChoices.keySet().iterator();
        for (int i = 0; keyIterator.hasNext(); i++) {
            keys[i] = (String) keyIterator.next();
        }

        return keys;
    }

    /**
     * A method to determine what choice of an exclusive choice set is in use.
     *
     * @param setName The name of the exclusive set.
     * @return The identifier of the choice selected within the set.
     */
    public String getChoiceForSet(String setName) {
        return (setCurrentChoices == null ? null : (String) setCurrentChoices.get(setName));
    }

    /**
     * Method to set an exclusive menu choice to be used.
     *
     * @param name          The name of the exclusive set.
     * @param choiceName    The name of the selected choice.
     * @param uiManager     The user-interface manager.
     * @return True if the specified change was successful and false otherwise.
     */
    public boolean useChoiceForSet(String name, String choiceName, ComponentManager uiManager) {
        // Get the current choice for the set.
        String currentChoice = null;
        if (setCurrentChoices != null) {
            currentChoice = (String) setCurrentChoices.get(name);
        }
        if (currentChoice == null) {
            Logger.logBug("Error: unknown set \"" + name + "\".", null);
            return false;
        }

        // Obtain the possible menu choices.
        ExclusiveMenu[] choices = (ExclusiveMenu[]) setChoices.get(name);

        // Make sure the chosen choice is valid.
        if (choiceName == null) {
            choiceName = "";
        }

        // Determine the index of the chosen choice.
        int choiceIndex = -1;
        if (choiceName.equals("")) {
            choiceIndex = -1;
        }
        else {
            for (choiceIndex = 0; choiceIndex < choices.length && !choices[choiceIndex].getIdentifier().equals(choiceName); choiceIndex++) {
            }
            if (choiceIndex == choices.length) {
                Logger.logBug("Error: unknown choice \"" + choiceName + "\" for set \"" + name + "\".", null);
                return false;
            }
        }

        // Determine if the chosen choice is a change.
        if (!choiceName.equals(currentChoice)) {
            // Save the current state of the current choice, if the current choice
            // has content.
            if (!currentChoice.equals("")) {
                int currentChoiceIndex;
                for (currentChoiceIndex = 0; currentChoiceIndex < choices.length && !choices[currentChoiceIndex].getIdentifier().equals(currentChoice); currentChoiceIndex++) {
                }

                if (currentChoiceIndex < choices.length) {
                    choices[currentChoiceIndex].saveState(uiManager);
                }
            }

            // Restore the old state for the new choice.
            if (choiceIndex != -1) {
                choices[choiceIndex].restoreState(uiManager);
            }
        }

        // Replace the old choice in the container, or insert it for the first time.
        int position = ((Integer) setIndices.get(name)).intValue();
        JMenu choice = choices[(choiceIndex == -1 ? 0 : choiceIndex)];
        choice.setEnabled((choiceIndex != -1));
        if (!(container instanceof JMenu)) {
            container.remove(position);
            container.add(choice, position);
        }
        else {
            ((JMenu) container).remove(position);
            ((JMenu) container).add(choice, position);
        }

        // Record the new choice, and haven't bombed.
        setCurrentChoices.put(name, (choiceName == null ? "" : choiceName));
        return true;
    }
}
