package fsl.depict;

import fsl.util.LoadModeInfo;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.Packer;

import java.io.BufferedReader;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
  A \code{Generator} implemented by talking to whatever application instance
  the FXC itself was started with. This application is the one that gets
  forwarded text command-line commands.
  <p>
  Valid untimed load parameters with this class are instances of
  \code{AppLoadParameters}.
*/

public class AppGenerator implements Generator {

  /** Parameters to a load operation, with this generator. */
  public static class AppLoadParameters implements Generator.LoadParameters {

    /** Key of the product to be loaded. */
    private long depictKey;

    /** Whether to use the data scale or the application scale. */
    private boolean useDataScale;

    /** Whether to reload the key if loop count decreases. */
    private boolean reloadOnLoopDecrease;

    /**
      Creates new parameters.
      @param depictKey key to request be loaded.
      @param useDataScale whether to use the data scale or application scale
      (where extant) for the load.
      @param reloadOnLoopDecrease whether depiction units should need to be
      reloaded if the user decreases the loop count.
    */

    public AppLoadParameters(long depictKey, boolean useDataScale,
      boolean reloadOnLoopDecrease) {
      this.depictKey = depictKey;
      this.useDataScale = useDataScale;
      this.reloadOnLoopDecrease = reloadOnLoopDecrease;
    }

    /** Returns the key of the product to be loaded. */
    public long getDepictKey() {
      return depictKey;
    }

    /** Whether to use the data scale or the application scale. */
    public boolean useDataScale() {
      return useDataScale;
    }

    /** Whether to reload the key if loop count decreases. */
    public boolean reloadOnLoopDecrease() {
      return reloadOnLoopDecrease;
    }
  }

  /** Keys of the tool products; negated while a tool is loaded. */
  private long toolKey[] = new long[]{12002L, 12003L};

  /** Number of tools loaded. */
  private int tools = 0;

  /** Step forward constant. */
  static int STEP_FORWARD = 0;

  /** Step backward constant. */
  static int STEP_BACKWARD = 1;

  /** Step first constant. */
  static int STEP_FIRST = 2;

  /** Step last constant. */
  static int STEP_LAST = 3;

  /** Export IST index. */
  private static int IST = 0;

  /** Export DGM index. */
  private static int DGM = 1;

  /** Export IFF index. */
  private static int IFF = 2;

  /** Load mode index. **/
  private int loadIndex = 1;

  /** Preferred frame count. **/
  private int frameCount = 4;

  /** Flag designating adjustable frame count. **/
  private boolean adjust = false;

  /** Flag designating empty screen. **/
  private boolean emptyScreen = true;

  /** Load mode information. **/
  private LoadModeInfo loadModeInfo = LoadModeInfo.getLoadModeInfo();

  /** Data exported in this depiction unit. */
  private String exportedData = null;

  /** Object used to synchronize export operations. */
  private Object exportLock = new Object();

  /** Products already exported. */
  private HashMap<String, Boolean> exportedProducts = new HashMap<String, Boolean>();

  /** Keys mapping to matching lists of exported products. */
  private HashMap<Long, ArrayList<String>> exportedKeys =
    new HashMap<Long, ArrayList<String>>();

  /** Keys to unload after a loop count decrease. */
  private ArrayList<Long> keysToUnloadForLoopDecrease = new ArrayList<Long>();

  /** Flag designating the most recent load of a scribble product. */
  private boolean scribbleProductLoaded = false;

  /** Localization information. **/
  private LocalizationInfo localization = null;

  /** Subprocess performing local work. */
  private Process dataGenProcess;

  /** Reader for the stdout of the local dataGen subprocess. */
  private BufferedReader dataGenReader;

  public void clear() {
    exportedProducts.clear();
    exportedKeys.clear();
    keysToUnloadForLoopDecrease.clear();
    sendStdOut("@@-Clear", 0);
    emptyScreen = true;
    for (int i=0; i<toolKey.length; i++) {
      if (toolKey[i] < 0) {
        toolKey[i] = -toolKey[i];
      }
      tools = 0;
    }
  }

  public void load(Generator.LoadParameters loadParameters) {

    // Get the load parameters as AppLoadParameters.
    AppLoadParameters appLoadParameters = (AppLoadParameters)loadParameters;

    // Unload the analysis text layer if a scribble product is loaded.
    if (scribbleProductLoaded) {
      sendStdOut("@@-Unload 55002", 0);
    }

    // Create a slot mapped to the depict key to use unloading associated
    // products during a loop decrease.
    Long longObj = new Long(appLoadParameters.getDepictKey());
    exportedKeys.put(longObj, new ArrayList<String>());
    if (appLoadParameters.reloadOnLoopDecrease()) {
      keysToUnloadForLoopDecrease.add(longObj);
    }

    // Flag all of the already exported products to prevent duplicate exports.
    for (String key : exportedProducts.keySet()) {
      Logger.logDebug("File \"" +key.toString()
        +"\" cannot be exported until next clear.");
      exportedProducts.put(key, true);
    }

    sendStdOut("@@-LoadMode " +loadIndex, 0);
    sendStdOut("@@-Load " +appLoadParameters.getDepictKey(), 0);
    for (int i=0; i<toolKey.length; i++) {
      if (appLoadParameters.getDepictKey() == toolKey[i]) {
        toolKey[i] = -toolKey[i];
        tools++;
      }
    }
    emptyScreen = false;
  }

  public void setPreferredFrameCount(int frameCount) {

    // If the frame count grows, start over; otherwise forget the exports of
    // keys that are reloaded on a loop decrease.
    if (frameCount > this.frameCount) {
      exportedProducts.clear();
      exportedKeys.clear();
      clear();
    } else {
      for (int i=0; i<keysToUnloadForLoopDecrease.size(); i++) {
        Long longObj = keysToUnloadForLoopDecrease.get(i);
        ArrayList list = exportedKeys.remove(longObj);
        if (list != null) {
          for (int j=0; j<list.size(); j++) {
            exportedProducts.remove(list.get(j));
          }
        }
      }
    }
    this.frameCount = frameCount;
  }

  public void setScale(String name) {
    sendStdOut("@@-SetScale " +localization.getScale(name).getIndex(), 0);
  }

  public void setMagnification(float magnifica) {
    return;
  }

  public void setDensity(float density) {
    return;
  }

  public void stepFrame(int frameStep) throws IllegalArgumentException {
    if (frameStep < 0 || frameStep > 3)
      throw new IllegalArgumentException ("frame step isn't valid");
    switch (frameStep) {
      case 0:
        sendStdOut("@@-Step forward", 0);
        break;
      case 1:
        sendStdOut("@@-Step backward", 0);
        break;
      case 2:
        sendStdOut("@@-Step last", 0);
        for (int i=frameCount-1; i>0; i--) {
          sendStdOut("@@-Step backward", 0);
        }
        break;
      case 3:
      sendStdOut("@@-Step last", 0);
      break;
    }
  }

  public File export(long depictKey, int frame, String dgmOrIFF, int packerCode,
    boolean deleteAfterExport) throws InterruptedException {
    int exportType = 0;
    int count0 = 0;
    File file = null;
    int index = 0;
    String str = null;
    String strings[] = new String[16];
    if (dgmOrIFF.equals("DGM")) {
      exportType = DGM;
    } else {
      exportType = IFF;
    }
    synchronized (exportLock) {
      exportedData = null;
    }
    sendStdOut("@@-Export " +exportType, 0);
    synchronized (exportLock) {

      // Wait till the exported method is executed.
      if (exportedData == null) exportLock.wait();
      str = exportedData;
    }

    // Parse the space-separated list of exported files.
    index = str.indexOf(" ", 9);
    if (str.length() == 0) return null;
    boolean forward = true;
    boolean first = true;
    while (forward) {
      index = str.indexOf(" ", 0);

      if (index < 0) {
        if (deleteAfterExport || !first || exportType != DGM) {
          forward = false;
          strings[count0] = str;
          file = new File(strings[Math.max(count0 - tools, 0)]);
        }
        break;
      } else {
        if (!deleteAfterExport) {
          if (!first) {
            strings[count0] = str.substring(0, str.indexOf(" "));
            count0++;
          } else {
            first = false;
          }
          str = str.substring(index + 1);
        } else {
          strings[count0] = str.substring(0, str.indexOf(" "));
          file = new File(strings[count0]);
          break;
        }
      }
    }
    if (file != null) {

      // Strip off extension if there is one.
      String path = file.toString();
      int dot = path.lastIndexOf('.');
      if (dot != -1) path = path.substring(0, dot);

      // Do the checking for stale export, if necessary.
      if (!deleteAfterExport) {
        Logger.logDebug("Checking to see if \"" +path+"\" has already been exported.");
      }
      if (deleteAfterExport || !exportedProducts.containsKey(path) ||
        !exportedProducts.get(path).booleanValue()) {
        if (!deleteAfterExport && !exportedProducts.containsKey(path)) {
          exportedProducts.put(path, false);
          exportedKeys.get(new Long(depictKey)).add(path);
        }
        Logger.logDebug ("File is \"" +file +"\".");
        Packer.getPacker(packerCode).encodeData(file);
        Logger.logDebug ("Performed data encoding of type " +packerCode
          +".");
      } else {
        Logger.logDebug("Returning null because chosen file has already been exported before.");
        file = null;
      }
    }
    return file;
  }

  public File exportColorTable(long depictKey, int frame)
    throws InterruptedException {

    // implementation of this method has yet to be designed
    Logger.logBug("NOT IMPLEMENTED.", new Exception());
    return null;
  }

  /**
    This method is used when an exported file message is received from the
    external program.
    @param str file path of the exported file.
  */

  public void exported(String str) {
    synchronized (exportLock) {
      exportedData = str;
      exportLock.notify();
    }
  }

  public void loadComplete() {

    // Load the analysis text layer for any scribble or analysis product.
    if (scribbleProductLoaded) {
      if (emptyScreen) {
        sendStdOut("@@-LoadMode 3", 0);
      } else {
        sendStdOut("@@-LoadMode 9", 0);
      }
      sendStdOut("@@-Load 55002", 0);
    }
  }

  /**
    Unloads a product.
    @param depictKey key to unload.
    @param reload whether or not the product is about to be reloaded.
  */
    
  public void unload(long depictKey, boolean reload) {

    // Set the scribbleProductLoaded variable to false only if the product about
    // to be unloaded is a scribble or analysis product.
    if (depictKey == 55002L) {
      scribbleProductLoaded = false;
    }
    sendStdOut("@@-Unload " +depictKey,0);

    // Remove the key from the exportedKeys table and update values in the
    // exportedProducts table.
    ArrayList list = exportedKeys.remove(new Long(depictKey));
    keysToUnloadForLoopDecrease.remove(new Long(depictKey));
    if (list != null) {
      for (int i=0; i<list.size(); i++) {
        exportedProducts.remove(list.get(i));
      }
    }

    // If the product is to be reloaded, set scribbleProductLoaded to true if
    // the product is a scribble or analysis product.
    if (reload) {
      if (depictKey == 55002L) {
        scribbleProductLoaded = true;
      }
      for (int i=0; i<toolKey.length; i++) {
        if (depictKey == toolKey[i]) {
          toolKey[i] = -toolKey[i];
          tools++;
        }
      }
      if (emptyScreen) {
        sendStdOut("@@-LoadMode 3", 0);
      } else {
        sendStdOut("@@-LoadMode 9", 0);
      }
      sendStdOut("@@-Load " +depictKey, 0);
    }
  }

  public void setLoadMode(String loadMode) {
    ArrayList loadModes = loadModeInfo.getNames();
    int i = 0;
    while (i < loadModes.size() && !((String)loadModes.get(i)).equals(loadMode)) i++;
    if (i == loadModes.size()) {
      Logger.logProblem("Bad load mode " +loadMode +" provided; ignoring.");
      return;
    }
    loadIndex = i;
    sendStdOut("@@-LoadMode " +loadIndex, 0);
  }

  public void setWFO(String wfoCode) {
    localization = LocalizationInfo.getLocalizationInfo(wfoCode);
  }

  public void finish() {
    return;
  }

  /**
    Sends a command to the external application as text over its standard input.
    @param cmd command string to send.
    @param sleepTime time to sleep in milliseconds before sending the command.
  */

  void sendStdOut (String cmd, int sleepTime){

    // Send commands out on the standard output stream.
    try{Thread.sleep(sleepTime);}
    catch(Exception e){Logger.logBug("Output error.",e);}
    Logger.logDebug("Sending command \"" +cmd +"\".");
    System.out.println(cmd);
    System.out.flush();
  }
}
