package fsl.support;

import fsl.util.Logger;
import fsl.util.StateHolder;

import java.io.File;

/** This class will convert the current color table state from binary format to XML format.
 */
public class ConvertColorTableToXML {

  public static void main(final String[] args) {

    // Initialize the logging system.
    Logger.initialize("convertColorTableToXML", System.getProperty("fxc.home", "../..") + "/fsl/data/logs");

    // Read the color table state file and convert it to XML.
    new StateHolder(new File(System.getProperty("fxc.home", "../..") + "/fsl/data/state", "colorTables.state")).convertToXML();

  }

}
