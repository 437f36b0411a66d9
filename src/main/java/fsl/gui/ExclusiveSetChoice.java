package fsl.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;

/**
 * An interface for panel/sub-tool bar inclusion within an exclusive panel
 * set and menu set.
 */
public interface ExclusiveSetChoice {
    /**
     * Method to get the identifier for this choice.
     *
     * @return The choice identifier.
     */
    public String getIdentifier();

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
    public abstract void determineIdentifiers(HashSet<String> exclusiveSetIdentifiers, ComponentManager uiManager);

    /**
     * Method to save the state of this exclusive-set choice's content.
     *
     * @param uiManager The user-interface manager with the state for various
     *                  components.
     */
    public void saveState(ComponentManager uiManager);

    /**
     * Method to restore the last recorded state of this exclusive-set content.
     *
     * @param uiManager The user-interface manager with the state for various
     *                  components.
     */
    public void restoreState(ComponentManager uiManager);

    /**
     * A tool for tracking states of UI component identifiers.
     */
    public static class ComponentStateTracker {
        /**
         * A set of toggle identifiers and their states (toggled, comparisons,
         * or not).
         */
        private HashMap toggles = new HashMap();

        /**
         * A set of choice identifiers and their choices.
         */
        private HashMap choices = new HashMap();

        /**
         * A set identifiers and the identifiers of the chosen choices within
         * those sets.
         */
        private HashMap sets = new HashMap();

        /**
         * Method to record identifier and state for the component, if one is
         * associated with the component and it has content or a toggle state.
         *
         * @param component The component to be saved
         * @param identifiers The recognized identifiers (which have keys).
         * @param uiManager The user-interface manager to acquire data about the
         *                  component if necessary.
         */
        public void recordAssociatedIdentifierAndState(JComponent component, HashSet<String> identifiers, ComponentManager uiManager) {
            // A component with no identifier, or whose identifier is not in the given set, is
            // skipped and leaves no entry behind.
            String identifier = uiManager.getIdentifier(component);
            if (identifier == null
                    || !identifiers.contains(identifier)) {
                return;
            }

            // Only TOGGLE and CHOICE types are recorded; any other type is ignored.
            int type = uiManager.getType(identifier);
            if (type == ComponentManager.TOGGLE) {
                // A toggle component.
                toggles.put(identifier, uiManager.getToggle(identifier));
            }
            else if (type == ComponentManager.CHOICE
                    && uiManager.getChoice(identifier) != null) {
                // A choice component.
                choices.put(identifier, uiManager.getChoice(identifier));
            }
        }

        /**
         * Method to record the identifier and current choice for a selected set
         * menu choice.
         *
         * @param identifier The identifier of the exclusive set.
         * @param choiceIdentifier The choice name within the selected exclusive
         *                         set.
         */
        public void recordExclusiveSetIdentifierAndState(String identifier, String choiceIdentifier) {
            // Recording the same set identifier again replaces the earlier choice.
            sets.put(identifier, choiceIdentifier);
        }

        /**
         * Method to save the states of all identified components.
         *
         * @param uiManager The user-interface manager.
         */
        public void saveState(ComponentManager uiManager) {
            String[] keys;
            Iterator keyIterator;

            Set panelsAndToolBarIndices = null;
            // Pass 0 covers toggles, pass 1 choices and pass 2 exclusive sets. restoreState uses
            // the same order.
            for (int i = 0; i < 3; i++) {
                // Record the state for each of the keys of the current set, in the
                // current set.
                panelsAndToolBarIndices = null;
                if (i == 0) {
                    panelsAndToolBarIndices = toggles.keySet();
                }
                else {
                    panelsAndToolBarIndices = (i == 1 ? choices.keySet() : sets.keySet());
                }
                keyIterator = panelsAndToolBarIndices.iterator();

                // The keys are copied into an array before the loop below stores new values, so
                // the map is never written while its key-set iterator is in use. Each store
                // replaces the value of an existing key, so no map gains or loses entries here.
                keys = new String[panelsAndToolBarIndices.size()];
                for (int j = 0; keyIterator.hasNext(); j++) {
                    keys[j] = (String) keyIterator.next();
                }

                // Only keys that were already recorded get fresh values. A component recorded by
                // neither recordAssociatedIdentifierAndState nor
                // recordExclusiveSetIdentifierAndState is never picked up here.
                for (int j = 0; j < keys.length; j++) {
                    if (i == 0) {
                        toggles.put(keys[j], uiManager.getToggle(keys[j]));
                    }
                    else if (i == 1) {
                        choices.put(keys[j], uiManager.getChoice(keys[j]));
                    }
                    else {
                        sets.put(keys[j], uiManager.getExclusiveSetChoice(keys[j]));
                    }
                }
            }
        }

        /**
         * Method to restore the states of all identified components to the most
         * recently saved states (called when there should be an update to the
         * user-interface).
         *
         * @param uiManager The user-interface manager.
         */
        public void restoreState(ComponentManager uiManager) {
            Set panelsAndToolBarIndices = null;
            for (int i = 0; i < 3; i++) {
                panelsAndToolBarIndices = null;
                if (i == 0) {
                    panelsAndToolBarIndices = toggles.keySet();
                }
                else {
                    panelsAndToolBarIndices = (i == 1 ? choices.keySet() : sets.keySet());
                }
                // Each map is read and not written during this pass, so iterating its key set
                // directly is enough here.
                for (Iterator keyIterator = panelsAndToolBarIndices.iterator(); keyIterator.hasNext(); ) {
                    String key = (String) keyIterator.next();
                    if (i == 0) {
                        // Toggles and choices are set through the "AndFireEvent" calls. Exclusive
                        // sets are set through setExclusiveSetChoice.
                        uiManager.setToggleAndFireEvent(key, ((Boolean) toggles.get(key)).booleanValue());
                    }
                    else if (i == 1) {
                        uiManager.setChoiceAndFireEvent(key, (String) choices.get(key));
                    }
                    else {
                        uiManager.setExclusiveSetChoice(key, (String) sets.get(key));
                    }
                }
            }
        }
    }
}
