package fsl.depict;

import fsl.util.Configurator;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.MapInfo;
import fsl.util.ScaleInfo;

import java.io.File;

/** MapGenerator is a {@linkplain Generator} which supplies the files of
 *  actual maps (backgrounds) and their color tables.
 */
public class MapGenerator implements Generator {
   /**
    * The configured identifier chooses which localization supplies the scales and the backgrounds
    * subdirectory searched by export and exportColorTable.
    */
   private LocalizationInfo localization =
    LocalizationInfo.getLocalizationInfo(Configurator.getConfigurator().get(
                                          "FXCLOCALIZATION"));
   /**
    * A DEFAULTSCALE index at or past the localization's scale count falls back to scale 0, so an
    * oversized setting still yields a usable scale.
    */
   private ScaleInfo scale =
    Configurator.getConfigurator().getAsInteger("DEFAULTSCALE") >=
                                       localization.getScaleCount() ?
                       /* use 0th scale of localization */
       localization.getScale(0) :
       localization.getScale(Configurator.getConfigurator().
                                             getAsInteger("DEFAULTSCALE"));
   private MapInfo mapInfo = MapInfo.getMapInfo();

   /** sets the WFO identifier for all maps; these changes take effect for
       any subsequent maps returned */
   public void setWFO(String wfoID) {
      // Only the localization and map info are replaced here; the current scale object is kept as
      // it was.
      localization = LocalizationInfo.getLocalizationInfo(wfoID);
      mapInfo = MapInfo.getMapInfo();
   }

   /** returns the WFO identifier for maps */
   public String getWFO() {
      return localization.getIdentifier();
   }

   /** ignored */
   public void clear() {
   }

   /** ignored */
   public void load(LoadParameters parameters) {
   }

   /** ignored */
   public void setPreferredFrameCount(int frameCount) {
   }

   /** sets the scale at which maps are to be returned; these changes take
       effect for any subsequent maps returned */
   public void setScale(String scale) {
      this.scale = localization.getScale(scale);
   }

   /** gets the scale at which maps will be returned */
   public String getScale() {
      return scale.getIdentifier();
   }

   /** ignored */
   public void setMagnification(float magnification)
    throws IllegalArgumentException {
   }

   /** ignored */
   public void setDensity(float density) throws IllegalArgumentException {
   }

   /** ignored */
   public void stepFrame(int direction) throws IllegalArgumentException {
   }

   /** returns file representing the map corresponding to the given
       product ID, or null if no such map is known */
   public File export(long mapProductID, int frame, String depictableType,
                       int packerCode, boolean isMap)
    throws InterruptedException {
      // An unknown product ID is logged and ends with null, without any file lookup.
      String filename = mapInfo.getFileName(mapProductID);
      if (filename == null) {
         Logger.logProblem("Map corresponding to key " + mapProductID +
                            " not found.");
      } else {
         /* try possible names of appropriate background file, returning
            the first one that exists */
         String[] filenames = getFileNames(filename, false);
         // The localization identifier is the subdirectory under backgrounds where map files are
         // looked up.
         String localizationPath = localization.getIdentifier();
         for (int i = 0; i < filenames.length; i++) {
            File file = null;
            try {
               // Without the fxc.home property, the path is resolved from "../.." relative to the
               // working directory.
               file = new File(System.getProperty("fxc.home", "../..") +
                "/fsl/data/depictables/backgrounds/" + localizationPath,
                filenames[i]);
               if (file.exists()) {
                  return(file);
               }
            } catch (Exception e) {  /* should not occur */
               // An interruption is rethrown rather than logged, so the caller still sees it; any
               // other failure is logged and the next candidate name is tried.
               if (e instanceof InterruptedException) {
                  throw (InterruptedException)e;
               }
               Logger.logProblem("Could not check for existence of file " +
                file + " for key " + mapProductID + ": " + e);
            }
         }
      }
      return(null);
   }

   /** returns file representing the color bar (legend) corresponding to the
       given product ID, or null if no such file is known */
   public File exportColorTable(long mapProductID, int frame)
    throws InterruptedException {
      // Same lookup as export, but the candidate names come from getFileNames with the color table
      // flag set.
      String filename = mapInfo.getFileName(mapProductID);
      if (filename == null) {
         Logger.logProblem("Map color table corresponding to key " +
                            mapProductID + " not found.");
      } else {
         /* try possible names of appropriate color table file, returning
            the first one that exists */
         String[] filenames = getFileNames(filename, true);
         String localizationPath = localization.getIdentifier();
         for (int i = 0; i < filenames.length; i++) {
            File file = null;
            try {
               file = new File(System.getProperty("fxc.home", "../..") +
                "/fsl/data/depictables/backgrounds/" + localizationPath,
                filenames[i]);
               if (file.exists()) {
                  return(file);
               }
            } catch (Exception e) {  /* should not occur */
               if (e instanceof InterruptedException) {
                  throw (InterruptedException)e;
               }
               Logger.logProblem("Could not check for existence of " +
                                  "color table file " + file + " for key " +
                                  mapProductID + ": " + e);
            }
         }
      }
      return(null);
   }

   /** ignored */
   public void loadComplete() {
   }

   /** ignored */
   public void unload(long productID, boolean onDemand) {
   }

   /** ignored */
   public void setLoadMode(String mode) {
   }

   /** ignored */
   public void finish() {
   }

   /** returns array of filenames for given map name that are referenced;
       first given in array is most specific (i.e., including scale number),
       second is the one valid for all scales */
   private String[] getFileNames(String mapname, boolean isColorTableFile) {
      // Order matters: callers return the first existing file, so the scale-specific name must
      // come before the ALL fallback.
      String[] filenames = new String[2];  /* scale-specific and "ALL" */
      String suffix = null;

      /* determine extension (suffix); always assumed to be the longest one
         (i.e., the one at the last '.' in the filename) */
      int dotPos = mapname.lastIndexOf(".");
      // A name with no dot gets an empty suffix and is used whole.
      if (dotPos == -1) {
         suffix = "";
      } else {
         suffix = mapname.substring(dotPos);
         mapname = mapname.substring(0, dotPos);
      }
      // Color table names drop the extension. For "coast.gif" at canonical scale number 3, this
      // gives "CT_coast.3" and "CT_coast.ALL".
      if (isColorTableFile == true) {
         mapname = "CT_" + mapname;
         suffix = "";
      }
      // For a map "coast.gif" at canonical scale number 3: "coast.3.gif", then "coast.ALL.gif".
      filenames[0] = mapname + "." + scale.getCanonicalNumber() + suffix;
      filenames[1] = mapname + ".ALL" + suffix;
      return(filenames);
   }
}
