package fsl.main;

import fsl.support.StartupDialog;
import fsl.util.Logger;
import fsl.util.SystemProperties;
import fsl.util.Version;

import java.io.File;

import javax.swing.UIManager;

/**
 * This is the main class used to start the client. The
 * minimal startup sequence sets some properties and initializers
 * and spawns off a <code>MainManager</code> object to do the work.
 * If invoked this way, the client will assume a filename of
 * <code>FXCSystemProperties.txt</code>, which will be located
 * in <code>$FXC_HOME/fsl/data/config</code>. However, if the
 * <code>fxc.properties.file</code> system property is set,
 * the client will turn to that file to obtain system property values.
 */

public class FXC {

  /**
   * Startup order: splash screen, configuration, network timeouts, logging, look and feel, then
   * the main manager. Arguments other than -fxaApp are ignored.
   */
  public static void main(String[] args) throws ArrayIndexOutOfBoundsException {

    // Create a splash screen displayer.
    new Thread(new StartupDialog(),"FXC Splash Screen Displayer").start();

    // Load the configuration file (constant or personal).
    String filename = System.getProperty("fxc.properties.file","FXCSystemProperties.txt");
    // The file name is resolved under fsl/data/config in fxc.home, or under ../.. when that is
    // unset.
    SystemProperties.loadFromFile(new File(System.getProperty("fxc.home","../..") +
                                           "/fsl/data/config/" + filename));

    // Set up the depict generation timeout.
    int timeout = 3; // seconds
    // Above 9, the property is divided by 3 and used as seconds. Otherwise the 3 second default
    // stays, including for the fallback -1. Example: 30 gives 10 s, which is 10000 ms.
    int timeoutms = SystemProperties.getPropertyAsInteger("fxc.depictgen.timeout",-1);
    if (timeoutms > 9) {
      timeoutms /= 3;
      timeout = timeoutms;
    }
    timeout *= 1000;
    // These set the connect and read timeouts for JDK URL connections. A non-positive value comes
    // only from a very large setting that overflows the multiplication, and then the JDK defaults
    // stay.
    if (timeout > 0) {
      System.setProperty("sun.net.client.defaultConnectTimeout",Integer.toString(timeout));
      System.setProperty("sun.net.client.defaultReadTimeout",Integer.toString(timeout));
    }

    // Set up the logging mechanism.
    Logger.initialize("fxc");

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
      // The trimmed name is matched case-insensitively against installed look-and-feel names. An
      // empty value or no match falls back to the default below.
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
      // Motif on HP-UX, the system look and feel elsewhere. Any failure is only logged, and
      // startup continues.
      if (!lookAndFeelSet)
        if (System.getProperty("os.name").indexOf("HP-UX") != -1)
          UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
        else
          UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e) {
      Logger.logBug("Could not set the look and feel.",e);
    }

    Logger.logDebug("Starting FXC (version " + Version.getVersion() + ").");

    // A failing constructor is logged and not rethrown.
    try {
      new MainManager(fxaApp);
    }
    catch (Exception e) {
      Logger.logBug("Error constructing main manager.",e);
    }
  }
}
