package fsl.util;

import java.io.File;
import java.util.HashMap;

/**
 * Singleton class that provides access to key/value configuration pairs loaded
 * from the configuration files "GeneralConfig.txt.template" and
 * "GeneralConfig.txt" in the directory "&lt;fxc.home&gt;/fsl/data/config". Each
 * line of such a file holds a key and a value. Invoking the Configurator's
 * get(String key) method will return the configuration value, or null if no
 * value with that key is present. Keys are case-sensitive.
 * <p>
 * Values in the configuration file may reference system properties; such a
 * reference is replaced by the value returned by System.getProperty(). If there
 * is no property with the given name, an error is logged and the line is
 * skipped.
 */
public class Configurator {
    private static Configurator configurator = null;
    private HashMap<String, String> options = new HashMap<String, String>();

    public synchronized static Configurator getConfigurator() {
        if (configurator == null)
            configurator = new Configurator();
        return configurator;
    }

    private static void printErrorMessage(int line, String msg) {
        Logger.logProblem("line " + (line + 1) + ": " + msg);
    }

    private Configurator() {
        String fxcHome = System.getProperty("fxc.home", "../..");

        // try GeneralConfig.txt.template first, then GeneralConfig.txt
        for (int i = 0; i < 2; i++) {
            File f = new File(fxcHome + "/fsl/data/config",
                              i == 0 ? "GeneralConfig.txt.template"
                                     : "GeneralConfig.txt");
            ConfigTable table = new ConfigTable(f);

            int maxi = table.getLineCount();
            if (maxi == 0) {
                if (i == 0)
                    Logger.logProblem("Major problem: default configuration " +
                                      "file " + f + " not found; FXC may not " +
                                      "function correctly.");
                else
                    Logger.logProblem("No configuration file found, using " +
                                      "defaults.");
            }

            for (int j = 0; j < maxi; j++) {
                // we only test the number of strings being equal to 2 (if not,
                // tell user the line has a syntax error), but we do not test
                // correctedness of keys or values
                String[] s = table.getLine(j);
                if (s == null)
                    continue;
                if (s.length != 2) {
                    printErrorMessage(j, "syntax error: should be \"key " +
                                      "value\".");
                    continue;
                }

                // resolve variables in config value and put key/value in map
                String[][] parsed =
                        VariableStringParser.parseStringWithVariableSpecifiers(s[1]);
                String[] literals = parsed[0];
                String[] varSpecifiers = parsed[1];
                int k = 0;
                String value = "";
                for (; k < literals.length - 1; k++) {
                    String varValue = System.getProperty(varSpecifiers[k],
                                                         null);
                    if (varValue == null)
                        break;
                    value += literals[k] + varValue;
                }

                if (k < literals.length - 1) {
                    printErrorMessage(j, "semantic error: system property \"" +
                                      varSpecifiers[k] + "\" not found.");
                    continue;
                }

                value += literals[literals.length - 1];
                options.put(s[0], value);
            }
        }

        // add other options to options hashmap as well

        // FXCLOCALIZATION (the value of the fxc.localization system property)
        String value = System.getProperty("fxc.localization", null); // may be
                                                                     // null
        if (value != null) // if it is not null, it will override any
                           // FXCLOCALIZATION key found in the configuration
                           // file
            options.put("FXCLOCALIZATION", value);
    }

    /**
     * Returns the configuration value for the given key. Null is returned if no
     * value with that key exists.
     */
    public String get(String key) {
        return options.get(key);
    }

    public int getAsInteger(String key) {
        int num = -1;

        try {
            num = Integer.parseInt(options.get(key));
        } catch (Exception e) {
            Logger.logProblem("Could not resolve \"" + options.get(key) +
                              "\" as " + "an integer: " + e);
        }

        return num;
    }
}
