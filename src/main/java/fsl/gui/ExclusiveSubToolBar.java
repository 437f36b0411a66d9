package fsl.gui;

import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JComponent;

/**
 * A sub-tool bar with which an "exclusive set" of panels and or menus can be
 * implemented.
 */
public class ExclusiveSubToolBar implements ExclusiveSetChoice {
    /**
     * The set identifier.
     */
    private String identifier = null;

    /**
     * The list of possible components in the set.
     */
    private ArrayList componentList = null;

    /**
     * The components of this set.
     */
    private JComponent[] components = null;

    /**
     * A tracker of component states.
     */
    private ComponentStateTracker componentTracker = null;

    /**
     * Constructor.
     *
     * @param identifier The set identifier.
     */
    public ExclusiveSubToolBar(String identifier) {
        this.identifier = identifier;
        componentList = new ArrayList();
        componentTracker = new ComponentStateTracker();
    }

    /**
     * Method to get the component identifier.
     *
     * @return The component identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Method to add a component to the the tool bar.
     *
     * @param component The component to add.
     */
    public void add(JComponent component) {
        componentList.add(component);
    }

    /**
     * Method to get the components of this exclusive tool bar.
     *
     * @return The components of this sub-tool bar.
     */
    public JComponent[] getComponents() {
        return this.components;
    }

    /**
     * Method to determine the set of identifiers associated with this
     * exclusive-set choice.  This, and other things, are done by analyzing the
     * contents of the choice (contents for which this is already responsible),
     * such as by calling each content component's
     * "recordAssociatedIdentifierAndState( ... )" method.
     *
     * @param exclusiveSetIdentifiers A reference to a set of identifiers to
     *                                which the contents of this choice should
     *                                be added.
     * @param uiManager               The user-interface manager.
     */
    public void determineIdentifiers(HashSet<String> exclusiveSetIdentifiers, ComponentManager uiManager) {
        // Make an array out of the components and menu components.
        components = new JComponent[componentList.size()];
        for (int i = 0; i < components.length; i++) {
            components[i] = (JComponent) componentList.get(i);
        }
        componentList = null;

        // Loop through all components of this tool bar looking for
        // relevant menu components, and record them as they are found.
        for (int i = 0; i < components.length; i++) {
            if (components[i] instanceof DynamicChoiceComboBox) {
                // Don't consider this component.
                continue;
            }

            // Record the state of the content.
            componentTracker.recordAssociatedIdentifierAndState(components[i], exclusiveSetIdentifiers, uiManager);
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
