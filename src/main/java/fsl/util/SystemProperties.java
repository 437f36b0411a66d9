package fsl.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * SystemProperties utility class.
 * <p>Central place for some static methods of getting and setting the System
 *    properties used by the program.
 */
public class SystemProperties {

    /** Name of the system property indicating the type of executable running. */
    public static final String EXECUTABLE_PROPERTY = "fxc.executable.type";

    /** Name of the executable type for the client. */
    public static final String CLIENT = "client";

    /** Name of the executable type for the repeater. */
    public static final String REPEATER = "repeater";

    /** Name of the executable type for the server. */
    public static final String SERVER = "server";

    /**
     * Get an interger system property value.
     * <p>If the property is null or not parsable as an integer, the default
     *    value is returned. If the property is not null yet not an integer an
     *    error also will be logged.
     * @param property name of the system property
     * @param defaultValue default value to use for the integer
     * @return the integer system property if possible; the default otherwise
     */
    public static int getPropertyAsInteger(String property, int defaultValue) {
        // A missing property returns the default without logging. Only a present but unparsable
        // value is reported.
        String str = System.getProperty(property);
        if (str == null) {
            return defaultValue;
        }
        int val = defaultValue;
        try {
            // On a parse failure val keeps the default, so the logged value and the returned one
            // match.
            val = Integer.parseInt(str);
        } catch (Exception e) {
            Logger.logProblem("System property " + property + " is not an " +
                "integer; " + "using " + defaultValue + " instead.");
        }
        return val;
    }

    /**
     * Load System properties from a file.
     * <p>The only argument is the File object from which the properties will
     *   be read. For each nonempty line in the file, the first column must be
     *   the property key and the second must be the property value to set.
     *   A value starting with a dollar sign names an environment variable
     *   whose value is used instead. An error will be printed if the syntax
     *   is not as expected. If a file with the name that was passed does not
     *   exist, it will be skipped without error.
     * @param file file of property definitions to load into the System
     */
    public static void loadFromFile(File file) {
        // A missing file, or one whose existence cannot be checked, is skipped silently.
        try {
            if(!file.exists())
                return;
        } catch(Exception e) {
            return;
        }
        
        ConfigTable configTable = new ConfigTable(file);

        // For each line:
        for(int line = 0; line < configTable.getLineCount(); line++) {

            // Skip blank lines:
            if(configTable.getColumnCount(line) == 0)
                continue;

            // If not 2 columns, report a syntax error:
            if(configTable.getColumnCount(line) != 2) {
                // Lines are counted from zero, so one is added to give the line number as a reader
                // counts it.
                System.err.println("Syntax error on line " + (line + 1) +
                    " of system properties file " + file + ": must " +
                    "be \"property value\".");
                continue;
            }

            // If the value begins with a dollar sign, it needs to be
            // taken from an environment variable:
            String value = configTable.getCell(line, 1);
            // An environment variable that is not found leaves the property as it was, because
            // setProperty rejects a null value.
            if(value.startsWith("$")) {
                value = getEnvVar(value);
                if(value != null)
                    System.setProperty(configTable.getCell(line, 0), value);
            } else {
                System.setProperty(configTable.getCell(line, 0), configTable.getCell(line, 1));
            }
        }
    }

    // Return the value for an environment string; envVar must start with '$':
    public static String getEnvVar(String envVar) {

        // Establish local variables and get OS's environment variables:
        String var = null, value = null;
        String line = null;
        Process process = null;
        BufferedReader in = null;
        Runtime runtime = Runtime.getRuntime();
        // Any os.name containing "windows" uses the cmd.exe listing. Every other system is assumed
        // to provide env.
        String osName = System.getProperty("os.name").toLowerCase();

        // Any failure starting the command or reading its output ends the search and yields null.
        try {

            // Retrieve all environment variables:

            // If on Windows:
            if(osName.indexOf("windows") > -1) {
                process = runtime.exec("cmd.exe /c set");
            } else {
                // Default to UNIX:
                process = runtime.exec("env");
            }

            // Open the input stream from the process running the
            // command to get the environment variables:
            in = new BufferedReader(new InputStreamReader(
                process.getInputStream()));

            // Process each successive line that was returned:
            while((line = in.readLine()) != null) {

                // Assume each line is of form "variable=value", so find equals:
                int equalSpot = line.indexOf('=');
                // The leading '$' is dropped before comparing, so "$HOME" matches "HOME=...".
                // Matching is case-sensitive and the first match wins.
                var = line.substring(0, equalSpot);
                value = line.substring(equalSpot + 1);

                // Return the value as soon as the variable is found:
                if(var.equals(envVar.substring(1))) return value;
            }

        } catch(Exception e) {
            // fall through and report the variable as not found
        }

        // We only get here if the variable was not found or the inquiry failed:
        return null;
    }
}
