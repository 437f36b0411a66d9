package fsl.support;

import fsl.util.Logger;
import fsl.util.StateHolder;

import java.io.File;

/** This class will convert .state binary format to XML format.
 */
public class ConvertStateToXML {

  public static void main(final String[] args) {

    // Initialize the logging system.
    Logger.initialize("convertStateToXML", System.getProperty("fxc.home", "../..") + "/fsl/data/logs");

    // File name must be supplied.
    if (args.length < 1) {
      Logger.logProblem("No file name specified.");
      System.exit(1);
    }

    // Read the .state file and convert it to XML.
    File f = new File(System.getProperty("fxc.home", "../..") + "/fsl/data/state", args[0]);
    new StateHolder(f).convertToXML();

  }

}
