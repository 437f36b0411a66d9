package fsl.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
* The ProductSources class manages the sources listed in a source menu configuration file
* (config/&lt;listName&gt;.menu), one a line: "sourceName ?identifier? ?validScales?".  The
* identifier is the one used in product models (the name when it is absent or ""); the valid
* scales are canonical scale numbers in NumberSet syntax (all scales when absent).
**/
public class ProductSources {

    private static HashMap<String, ProductSources> productSources = new HashMap<String, ProductSources>();

    /**
    * Creates a ProductSources instance if one is not already created and then returns it.
    *
    * @param listName the name of the menu configuration.
    * @return the ProductSources instance.
    **/
    public static synchronized ProductSources getSources(String listName) {
        ProductSources result = productSources.get(listName);
        if (result == null) {
            result = new ProductSources(listName);
            productSources.put(listName, result);
        }
        return result;
    }

    // list of source names
    private ArrayList<String> sourceList = new ArrayList<String>();
    // identifier of each source
    private HashMap<String, String> identifiers = new HashMap<String, String>();
    // canonical scales each source is valid for; null for all
    private HashMap<String, NumberSet> scales = new HashMap<String, NumberSet>();

    private ProductSources(String listName) {
        ConfigTable sourcesTable = new ConfigTable(new File(System.getProperty("fxc.home", "../..") + "/fsl/data/config/" + listName + ".menu"));

        for (int i = 0; i < sourcesTable.getLineCount(); i++) {
            int columns = sourcesTable.getColumnCount(i);
            if (columns == 0) {
                continue;
            }
            if (columns > 3) {
                Logger.logProblem("Syntax error on line " + i +
                    ": should be \"sourceName ?identifier? ?validScales?\".");
                continue;
            }
            String name = sourcesTable.getCell(i, 0);
            String identifier = (columns > 1 ? sourcesTable.getCell(i, 1) : "");
            NumberSet validScales = null;
            if (columns > 2) {
                try {
                    validScales = new NumberSet(sourcesTable.getCell(i, 2));
                } catch (IllegalArgumentException e) {
                    Logger.logProblem("Syntax error on line " + i + ": bad scales \"" +
                        sourcesTable.getCell(i, 2) + "\".");
                    continue;
                }
            }
            sourceList.add(name);
            identifiers.put(name, identifier.equals("") ? name : identifier);
            scales.put(name, validScales);
        }
    }

    /**
    * Obtains the set of source names.
    *
    * @return the list of source names.
    **/
    public String[] getSourceNames() {
        String[] result = new String[sourceList.size()];
        sourceList.toArray(result);
        return result;
    }

    /**
    * Gets the product identifier of a source.
    *
    * @param sourceName the source name.
    * @return the identifier, or null if the source is not listed.
    **/
    public String getIdentifier(String sourceName) {
        return identifiers.get(sourceName);
    }

    /**
    * Determines whether a source supplies data at a scale.
    *
    * @param sourceName the source name.
    * @param canonicalScale the canonical number of the scale.
    * @return whether the source is listed and valid for the scale.
    **/
    public boolean isValidForScale(String sourceName, int canonicalScale) {
        if (!identifiers.containsKey(sourceName)) {
            return false;
        }
        NumberSet validScales = scales.get(sourceName);
        return (validScales == null || validScales.isMember(canonicalScale));
    }
}
