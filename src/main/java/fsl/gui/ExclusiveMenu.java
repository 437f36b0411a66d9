package fsl.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JComponent;
import javax.swing.JSeparator;

/**
 * A menu with which an "exclusive set" of choices can be implemented.
 */
public class ExclusiveMenu extends Menu implements ExclusiveSetChoice {
    /**
     * The choice identifier.
     */
    private String identifier = null;

    /**
     * A tracker of component states.
     */
    private ComponentStateTracker componentTracker = null;

    /**
     * Constructor.
     *
     * @param name       The label for the choice menu (it may contain
     *                   mnemonic-codes '&amp;', and also may already describe
     *                   the choice).
     * @param identifier The menu identifier for this menu.
     */
    public ExclusiveMenu(String name, String identifier) {
        super(name);
        this.identifier = identifier;
        componentTracker = new ComponentStateTracker();
    }

    /**
     * Method to get the choice identifier.
     *
     * @return The choice identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Method to determine the set of menu identifiers associated with this
     * exclusive-set choice.  This, and other things, are done by analyzing the
     * contents of the choice (contents for which this is already responsible),
     * such as by calling each content component's
     * "recordAssociatedIdentifierAndState( ... )" method.
     *
     * @param exclusiveSetMenuIdentifiers A reference to a set of identifiers to
     *                                    which the sub-menus of this choice
     *                                    should be added.
     * @param uiManager                   The user-interface manager.
     */
    public void determineIdentifiers(HashSet<String> exclusiveSetMenuIdentifiers, ComponentManager uiManager) {
        // Make a list of the menu components and sub-menus of this menu.
        ArrayList listOfConsiderations = new ArrayList();

        Component[] testMenuItems = this.getMenuComponents();
        for (int i = 0; i < testMenuItems.length; i++) {
            listOfConsiderations.add((JComponent) testMenuItems[i]);
        }

        // Loop through all components of this menu and sub-menus looking for
        // relevant menu components, and record them as they are found (having
        // to do some more checking for sub-menu components, and adding them to
        // the list of menu components to be considered).
        JComponent component = null;
        while (listOfConsiderations.size() > 0) {
            component = (JComponent) listOfConsiderations.remove(0);

            if (component instanceof ExclusiveMenu
                    || component instanceof DynamicChoiceMenu
                    || component instanceof JSeparator) {
                continue;
            }
            else if (component instanceof Menu) {
                testMenuItems = ((Menu) component).getMenuComponents();
                for (int i = 0; i < testMenuItems.length; i++) {
                    listOfConsiderations.add((JComponent) testMenuItems[i]);
                }
            }
            else {
                // Record the state of the content.
                componentTracker.recordAssociatedIdentifierAndState(component, exclusiveSetMenuIdentifiers, uiManager);
            }
        }

        // Analyze sub-menus of the menu for recording exclusive set menu states
        // within this menu.
        String[] setNames = tracker.getSets();
        if (setNames == null) {
            return;
        }

        for (int i = 0; i < setNames.length; i++) {
            componentTracker.recordExclusiveSetIdentifierAndState(setNames[i], tracker.getChoiceForSet(setNames[i]));
        }
    }

    /**
     * Method to save the state of this exclusive-set choice's content.
     *
     * @param uiManager The user-interface manager with the state for various
     *                  components.
     */
    public void saveState(ComponentManager uiManager) {
        componentTracker.saveState(uiManager);
    }

    /**
     * Method to restore the last recorded state of this exclusive-set content.
     *
     * @param uiManager The user-interface manager with the state for various
     *                  components.
     */
    public void restoreState(ComponentManager uiManager) {
        componentTracker.restoreState(uiManager);
    }
}
