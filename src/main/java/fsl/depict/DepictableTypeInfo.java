package fsl.depict;

import fsl.util.ConfigTable;
import fsl.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

/**
 * Provides information about a particular type of depictable
 * identified by a string.
 */
public class DepictableTypeInfo {

    /**
     * Singleton pattern: Stores information
     * once everything has been factored
     * into place.
     */
    private static DepictableTypeInfo depictTypeInfo = null;

    /**
     * Localized: Specifies different identifiers
     * uniquely identifying each type of depictable.
     * Maps identifier to depictable class.
     */
    private HashMap<String, Class<?>> depictableClasses = new HashMap<String, Class<?>>();

    /**
     * Localized: Specifies different identifiers
     * uniquely identifying each type of depictable.
     * Maps identifier to the class representing
     * the visual information for the data type.
     */
    private HashMap<String, Class<?>> visualInfoClasses = new HashMap<String, Class<?>>();

    /**
     * Localized: Specifies different identifiers
     * uniquely identifying each type of depictable.
     * Maps identifier to the class representing
     * the display properties for the data type.
     */
    private HashMap<String, Class<?>> displayPropertiesClasses = new HashMap<String, Class<?>>();

    /**
     * Localized: Specifies different identifiers
     * uniquely identifying each type of depictable.
     * Maps identifier to the name of a special
     * popup menu for the product window.
     */
    private HashMap<String, String> productPopupMenus = new HashMap<String, String>();

    /**
     * Localized: Specifies different identifiers
     * uniquely identifying each type of depictable.
     * Maps identifier to the name of a special
     * popup menu for the map window.
     */
    private HashMap<String, String> mapPopupMenus = new HashMap<String, String>();

    /**
     * Localized: Specifies different identifiers
     * uniquely identifying each type of depictable.
     * Maps identifier to the class needed to manage
     * additional fsl.tools behavior when a window
     * of that type is being edited.
     */
    private HashMap<String, Class<?>> managerClasses = new HashMap<String, Class<?>>();


    /**
     * Gets the global instance.
     *
     * @return the instance.
     */
    public static synchronized DepictableTypeInfo getDepictableTypeInfo() {
        if (depictTypeInfo == null) {
            depictTypeInfo = new DepictableTypeInfo();
        }
        return depictTypeInfo;
    }


    /**
     * Prints an error message related to the data
     * on a given line in the config file.
     *
     * @param lineNum Which line has the bug.
     * @param str Provides a description of the bug.
     */
    private static void printErrorMessage(int lineNum, String str) {
        Logger.logProblem("line " + (lineNum + 1) + ": " + str);
    }


    /**
     * Constructs the object so that it can provide
     * information about the various data types.
     */
    private DepictableTypeInfo() {
        // Get the config file resource.
        File c =
            new File(
                System.getProperty("fxc.home", "../..") +
                "/fsl/data/config/DepictTypes.txt");

        // initialize the config table
        ConfigTable table = new ConfigTable(c);
        int lines = table.getLineCount();

        // Make an entry for each depictable type.
        for (int i = 0; i < lines; i++) {

            // Extract required data from current line.
            String[] lineData = table.getLine(i);
            if (lineData == null) {
                continue;
            }
            if (lineData.length != 7) {
              printErrorMessage(
                  i,
                  "syntax error: should be \"identifier depictableClass visualInfoClass" +
                                 " displayPropertiesClass productPopupMenu mapPopupMenu inputHandlerClass\".");
                continue;
            }

            // Make sure have info needed to continue.
            Class<?> depictableClass = null;
            Class<?> visualInfoClass = null;
            Class<?> displayPropertiesClass = null;
            Class<?> managerClass = null;
            if (lineData[0] == null || lineData[0].equals("")) {
                printErrorMessage(
                    i,
                    "identifier cannot be empty string.");
                continue;
            }
            if (depictableClasses.get(lineData[0]) != null) {
                printErrorMessage(
                    i,
                    "identifier \"" + lineData[0] + "\" has already been used.");
                continue;
            }
            if (lineData[1] == null ||
                lineData[1].equals("")) {

                printErrorMessage(
                    i,
                    "depictable class cannot be empty string.");
                continue;
            } else {
                try {
                    depictableClass = Class.forName(lineData[1]);
                } catch (Exception e) {
                    printErrorMessage(
                        i,
                        "depictable class could not be resolved: " + e);
                    continue;
                }
                if (!(Depictable.class.isAssignableFrom(depictableClass))) {
                    printErrorMessage(
                        i,
                        "class is not subclass of fsl.depict.Depictable.");
                    continue;
                }
            }
            if (lineData[2] != null &&
                !lineData[2].equals("")) {
                try {
                    visualInfoClass = Class.forName(lineData[2]);
                } catch (Exception e) {
                    printErrorMessage(
                        i,
                        "visual info class could not be resolved: " + e);
                    continue;
                }
                if (!(ProductVisualInfo.class.isAssignableFrom(visualInfoClass))) {
                    printErrorMessage(
                        i,
                        "class is not subclass of fsl.depict.ProductVisualInfo.");
                    continue;
                }
            }
            if (lineData[3] != null &&
                !lineData[3].equals("")) {
                try {
                    displayPropertiesClass = Class.forName(lineData[3]);
                } catch (Exception e) {
                    printErrorMessage(
                        i,
                        "display properties class could not be resolved: " + e);
                    continue;
                }
                if (!(DepictableDisplayProperties.class.isAssignableFrom(
                    displayPropertiesClass))) {

                    printErrorMessage(
                        i,
                        "class is not subclass of fsl.depict.DepictableDisplayProperties.");
                    continue;
                }
            }
            if (lineData[6] != null &&
                !lineData[6].equals("")) {
                try {
                    managerClass = Class.forName(lineData[6]);
                } catch (Exception e) {
                    printErrorMessage(
                        i,
                        "manager class could not be resolved: " + e);
                    continue;
                }
                if (!(DepictableManager.class.isAssignableFrom(managerClass))) {
                    printErrorMessage(
                        i, "class is not subclass of fsl.depict.DepictableManager.");
                    continue;
                }
            }

            // Extract information from line
            // and save it in a data structure.
            depictableClasses.put(lineData[0], depictableClass);
            if (visualInfoClass != null) {
                visualInfoClasses.put(lineData[0], visualInfoClass);
            }
            if (displayPropertiesClass != null) {
                displayPropertiesClasses.put(lineData[0], displayPropertiesClass);
            }
            if (lineData[4] != null &&
                !lineData[4].trim().equals("")) {

                productPopupMenus.put(lineData[0], lineData[4].trim());
            }
            if (lineData[5] != null &&
                !lineData[5].trim().equals("")) {

                mapPopupMenus.put(lineData[0], lineData[5].trim());
            }
            if (managerClass != null) {
                managerClasses.put(lineData[0], managerClass);
            }
        }
    }


    /**
     * Gives the identifiers for the datatypes specified in
     * the configuration file.
     *
     * @return the set of identifiers.
     */
    public Set<String> getIdentifiers() {
        return depictableClasses.keySet();
    }


    /**
     * Gives the Class object for the depictable identified by
     * the given String. Returns null for an invalid input.
     *
     * @param dataIdentifier Identifies a data type
     * as defined in the config file.
     *
     * @return the Class for the identified depictable.
     */
    public Class<?> getDepictableClass(String dataIdentifier) {
        return depictableClasses.get(dataIdentifier);
    }


    /**
     * Gives the Class object for the visual info for the depictable identified by
     * the given String. Returns null if does not have an associated visual info
     * class or the input is invalid.
     *
     * @param dataIdentifier Identifies a data type
     * as defined in the config file.
     *
     * @return the Class for the identified visual info.
     */
    public Class<?> getVisualInfoClass(String dataIdentifier) {
        return visualInfoClasses.get(dataIdentifier);
    }


    /**
     * Gives the Class object for the display properties for the depictable identified by
     * the given String. Returns null if does not have an associated display properties
     * class or the input is invalid.
     *
     * @param dataIdentifier Identifies a data type
     * as defined in the config file.
     *
     * @return the Class for the identified display properties.
     */
    public Class<?> getDisplayPropertiesClass(String dataIdentifier) {
        return displayPropertiesClasses.get(dataIdentifier);
    }


    /**
     * Gives a popup menu for the depictable identified by
     * the given String to be added to the product window.
     * Returns null if does not have an associated popup
     * menu or the input is invalid.
     *
     * @param dataIdentifier Identifies a data type
     * as defined in the config file.
     *
     * @return the string representing the popup menu.
     */
    public String getProductPopupMenu(String dataIdentifier) {
        return productPopupMenus.get(dataIdentifier);
    }


    /**
     * Gives a popup menu for the depictable identified by
     * the given String to be added to the map window.
     * Returns null if does not have an associated popup
     * menu or the input is invalid.
     *
     * @param dataIdentifier Identifies a data type
     * as defined in the config file.
     *
     * @return the string representing the popup menu.
     */
    public String getMapPopupMenu(String dataIdentifier) {
        return mapPopupMenus.get(dataIdentifier);
    }


    /**
     * Gives the Class object for the manager needed to add additional
     * behavior to existing fsl.tools managers when the identified type
     * is used in the manager's window. Returns null if does not use
     * any particular manager to extend its behaviors or the input is invalid.
     *
     * @param dataIdentifier Identifies a data type
     * as defined in the config file.
     *
     * @return the Class for the identified manager.
     */
    public Class<?> getManagerClass(String dataIdentifier) {
        return managerClasses.get(dataIdentifier);
    }
}
