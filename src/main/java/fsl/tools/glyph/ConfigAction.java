package fsl.tools.glyph;

/**
 * Abstract class for items in a glyph configuration menu.
 *
 */
public abstract class ConfigAction implements Cloneable {

    private String identifier;
    private String label;

    /**
     * Creates a command or choice menu item.
     * 
     * @param identifier an identifier for this configuration action.
     * @param label the menu label for this configuration action.
     */
    protected ConfigAction(String identifier, String label) {
        this.identifier = identifier;
        this.label = label;
    }

    /**
     * Returns a clone of this menu item.
     *
     * @return a clone of this menu item.
     */
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (Exception e) {
            ApplicationEnvironment.getApplicationEnvironment()
                    .logBug("Could not clone object.", e);
        }
        return clone;
    }

    /**
     * The identifier for a configuration action allows code to identify which action has occurred
     * in response to a configuration menu item being chosen.
     *
     * @return a string that fully describes the desired action.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Returns the label of this configuration item.
     * 
     * @return the label of this configuration item.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Selects the intersection between this configuration action and action.
     *
     * This method does not do anything unless the configuration action is a choice action. For
     * a choice action, this method restricts the choices to be only those that are common to each
     * component of the configuration action.
     *
     * @param action the action to intersect with this action.
     */
    public void intersectWith(ConfigAction action) {
    }

}
