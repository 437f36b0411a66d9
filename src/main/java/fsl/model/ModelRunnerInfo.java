package fsl.model;

import fsl.util.ConfigTable;
import fsl.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Set;

/**
 * This class provides global, static access to configuration information for model
 * runner identifiers, which is needed to instantiate the appropriate subclass of
 * <code>fsl.model.ModelParameterPanel</code> (and name it) for a given model
 * runner to the <code>fsl.model.ModelRunnerWindow</code> classes.
 */
public class ModelRunnerInfo {

  /**
   * Instance of the single <code>ModelRunnerInfo</code> object for the entire client.
   */
  private static ModelRunnerInfo modelRunnerInfo = null;

  /**
   * Gets the single instance of this class that exists for the entire client.
   *
   * @return the one-and-only <code>ModelRunnerInfo</code> instance
   */
  public static synchronized ModelRunnerInfo getModelRunnerInfo() {
    // Synchronizing keeps two threads from both building an instance, so the file is read only
    // once and later edits are not seen.
    if (modelRunnerInfo == null) {
      modelRunnerInfo = new ModelRunnerInfo();
    }
    return modelRunnerInfo;
  }

  /**
   * Maps model runner identifiers (strings) to user-readable titles (strings).
   */
  private HashMap<String, String> titles;

  /**
   * Maps model runner identifiers (strings) to their associated
   * <code>fsl.model.ModelParameterPanel</code> subclasses.
   */
  private HashMap<String, Class> classes;

  /**
   * Maps the model runner identifiers (strings) to Boolean values which indicate
   * if those models should be notified of changes to the map location.
   */
  private HashMap<String, Boolean> canRequestLocations;

  /**
   * Prints an error message for a given line index.
   *
   * @param lineIndex  index of line having a problem, <em>starting with 0</em>
   * @param message  The error message to print
   */
  private static void printErrorMessage(int lineIndex, String message) {
    Logger.logProblem("line " + (lineIndex + 1) + ": " + message);
  }

  /**
   * Creates a new instance of this class, reading the model runner
   * configuration file.
   */
  private ModelRunnerInfo() {
    this.titles = new HashMap<String, String>();
    this.classes = new HashMap<String, Class>();
    this.canRequestLocations = new HashMap<String, Boolean>();
    // Without fxc.home, this resolves to "../../fsl/data/config/ModelRunners.txt" relative to the
    // working directory.
    File configFile = new File(System.getProperty("fxc.home", "../..") +
                               "/fsl/data/config/ModelRunners.txt");
    ConfigTable configTable = new ConfigTable(configFile);
    int lineCount = configTable.getLineCount();
    for (int i = 0; i < lineCount; i++) {
      String[] row = configTable.getLine(i);
      if (row == null) {
        continue;
      } else if (row.length != 4) {
        printErrorMessage(i, "syntax error: should be " +
                          "\"identifier title paramPanelClass requestsLocation\".");
        continue;
      }
      Class panelClass = null;
      Boolean requestsLocation;
      if ((row[0] == null) || row[0].equals("")) {
        printErrorMessage(i, "identifier cannot be empty string.");
        continue;
      } else if (this.titles.get(row[0]) != null) {
        printErrorMessage(i, "identifier \"" + row[0] + "\" has already been used.");
        continue;
      }
      if ((row[1] == null) || row[1].equals("")) {
        printErrorMessage(i, "title cannot be empty string.");
        continue;
      }
      if ((row[2] == null) || row[2].equals("")) {
        printErrorMessage(i, "class cannot be empty string.");
        continue;
      }
      try {
        panelClass = Class.forName(row[2]);
      } catch (Exception e) {
        printErrorMessage(i, "class could not be resolved: " + e);
        continue;
      }
      if (ModelParameterPanel.class.isAssignableFrom(panelClass)) {
        if ((row[3] == null) || row[3].equals("")) {
          printErrorMessage(i, "requests location flag cannot be empty string.");
          continue;
        }
        // Only "y" in any case means true; anything else, such as "yes" or "n", means false.
        requestsLocation = row[3].toLowerCase().equals("y");
        // All three maps are written together only after every check passes, so they always share
        // the same keys.
        this.titles.put(row[0], row[1]);
        this.classes.put(row[0], panelClass);
        this.canRequestLocations.put(row[0], requestsLocation);
      } else {
        printErrorMessage(i, "class is not subclass of " +
                          "fsl.model.ModelParametersPanel.");
      }
    }
  }

  /**
   * Gets the possible identifiers for model runners.
   *
   * @return set of identifier strings
   */
  public Set<String> getIdentifiers() {
    // This is a view backed by titles, not a copy, so removing from it would leave classes and
    // canRequestLocations out of step.
    return this.titles.keySet();
  }

  /**
   * Gets the user-readable title of a model runner with the given identifier.
   *
   * @param identifier  the identifier of the model runner whose title will
   *                                be retrieved
   * @return title associated with identifier, null if no such identifier
   */
  public String getTitle(String identifier) {
    return this.titles.get(identifier);
  }

  /**
   * Gets the class of the <code>ModelParameterPanel</code> subclass that
   * corresponds to the model with the given identifier.
   *
   * @param identifier  the identifier of the model runner whose parameters
   *                                panel will be instantiated.
   * @return parameter panel class associated with identifier, null if no such
   *                                identifier
   */
  public Class getClass(String identifier) {
    return this.classes.get(identifier);
  }

  /**
   * Checks if a model associated with an identifier can request notification
   * when the map location changes.
   *
   * @param identifier  the identifier of the model runner to be checked
   * @return whether the model can be notified of map location changes
   */
  public boolean canRequestLocation(String identifier) {
    // The identifier must be one returned by getIdentifiers; for any other, get returns null and
    // unboxing it throws a NullPointerException.
    return this.canRequestLocations.get(identifier).booleanValue();
  }
}
