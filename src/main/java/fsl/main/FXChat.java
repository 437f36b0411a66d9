package fsl.main;

import fsl.util.Logger;
import fsl.util.SystemProperties;
import fsl.util.Version;

import java.io.File;

import javax.swing.UIManager;

/**
 * This is the main class used to start the FXChat client. The
 * minimal startup sequence sets some properties and initializers
 * and spawns off a <code>ChatManager</code> object to do the work.
 * System property values are read from
 * <code>FXCSystemProperties.txt</code>, which will be located
 * in <code>$FXC_HOME/fsl/data/config</code>.
 */

public class FXChat {

  /**
   * The configuration file name is fixed, and fxc.properties.file is not consulted. Arguments
   * other than -fxaApp are ignored.
   */
  public static void main(String[] args) throws ArrayIndexOutOfBoundsException {

    // Load the configuration file.
    SystemProperties.loadFromFile(new File(System.getProperty("fxc.home","../..") +
                                           "/fsl/data/config/" + "FXCSystemProperties.txt"));

    // Set up the logging mechanism.
    Logger.initialize("fxchat");

    System.setProperty("fxc.executable.type","client");

    // See if we are connected via fxaApp.
    boolean fxaApp = false;
    for (int ii = 0; ii < args.length; ii++)
      if (args[ii].equals("-fxaApp"))
        fxaApp = true;

    // Figure out the correct look and feel for this system/user.
    try {
      boolean lookAndFeelSet = false;
      String property = System.getProperty("fxc.lookandfeel","");
      String choice = property.toLowerCase().trim();
      // The trimmed name is matched case-insensitively against installed look-and-feel names.
      // Empty or unknown values fall back to the default below.
      if (!choice.equals("")) {
        UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
        int ii = 0;
        while (ii < looks.length &&
               !looks[ii].getName().toLowerCase().equals(choice))
          ii++;
        if (ii < looks.length) {
          Logger.logDebug("Using \"" + property + "\" look and feel.");
          UIManager.setLookAndFeel(looks[ii].getClassName());
          lookAndFeelSet = true;
        }
        else
          Logger.logDebug("Cannot use \"" + property + "\" look and feel " +
                          "because it is not available; using default look and feel instead.");
      }
      // Motif on HP-UX, the system look and feel elsewhere. Any failure is only logged.
      if (!lookAndFeelSet)
        if (System.getProperty("os.name").indexOf("HP-UX") != -1)
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
        else
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      Logger.logBug("Could not set the look and feel.",e);
    }

    Logger.logDebug("Starting FXChat (version " + Version.getVersion() + ").");

    // A failing ChatManager constructor is logged, and main then returns.
    try {
      new ChatManager(fxaApp);
    }
    catch (Exception e) {
      Logger.logBug("Error constructing chat manager.",e);
    }
  }
}
