/*
 * Holds the catalogue of colour lookup tables: standard tables read from ColorTables.txt and
 * user-defined tables kept in colorTables.xml through a StateHolder. getColorTableInfo builds one
 * shared instance on its first call. It restores any saved state, replaces the standard lists with
 * a fresh parse of the config file, keeps the restored user-defined lists and saves the result.
 * Names map to short file names that getFullPath turns into .lut paths in the color directory, and
 * the default table, which has a blank file, maps to a null File. add and delete change only the
 * user-defined lists and save the whole object each time.
 */
package fsl.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

// =====================================================================================
public class ColorTableInfo implements Serializable, Cloneable
    {
    // =================================================================================
    // Data members

    protected static final File STANDARD_FILE =
        new File(System.getProperty("fxc.home", "../..") + "/fsl/data/config", "ColorTables.txt");

    /**
     * Short file names stored in the lists are resolved against this directory.
     */
    protected static final String COLOR_TABLE_DIRECTORY =
        new String(System.getProperty("fxc.home", "../..") + "/fsl/data/color");

    protected static StateHolder stateHolder =
      new StateHolder(new File(System.getProperty("fxc.home", "../..")
      + "/fsl/data/state", "colorTables.xml"));
        // class-wide object for storing and reading from an XML
        // file, colorTables.xml

    // users cannot create ColorTableInfo objects explicitly; one is created implicitly
    // the first time the getColorTableInfo() method is called.

    protected static ColorTableInfo colorTableInfo = null;
        // the class-wide instance of ColorTableInfo, returned
        // by getColorTableInfo() method and used internally when saving
        // and restoring color table information

    protected ArrayList<String> standardNames;
    /**
     * Parallel lists: entry i of standardNames, standardFiles and standardIndices describe the
     * same table.
     */
    protected ArrayList<String> standardFiles;
    protected ArrayList<Integer> standardIndices;

    /**
     * Parallel lists of user-defined names and short file names, kept in step by add and delete.
     */
    protected ArrayList<String> userDefinedNames;
    protected ArrayList<String> userDefinedFiles;

    protected int defaultIndex;
        // holds the index of the entry in standardNames and standardFiles
        // corresponding to the default

    // =================================================================================
    // Static method to get the color table information

    public static ColorTableInfo getColorTableInfo()
        {
        // The first call does all the loading; later calls return the cached instance without
        // rereading either file.
        if (colorTableInfo == null)
            {
            // When nothing comes back, a new instance is built below. Otherwise the restored
            // object keeps its user-defined lists and only its standard lists and default are
            // replaced.
            colorTableInfo = (ColorTableInfo)stateHolder
                .get(ColorTableInfo.class, "info");

            ConfigTable configTable = new ConfigTable(STANDARD_FILE);
            int lineCount = configTable.getLineCount();

            ArrayList<String> standardNames = new ArrayList<String>();
            ArrayList<String> standardFiles = new ArrayList<String>();
            ArrayList<Integer> standardIndices = new ArrayList<Integer>();
            int defaultIndex = -1;

            int i = 0;
            for (i = 0; i < lineCount; ++i)
                {
                String[] tokens = configTable.getLine(i);
                if (tokens == null)
                    continue;

                // Every line needs three tokens, name, file and index; the default line must still
                // supply an index token, which is then ignored.
                if (tokens.length != 3)
                    {
                    printErrorMessage(i, "syntax error: should be \"name file index\".");
                    continue;
                    }

                // make sure name is not blank

                if ((tokens[0] == null) || tokens[0].equals(""))
                    {
                    printErrorMessage(i, "null name");
                    continue;
                    }

                // if file is blank, this is the default

                if ((tokens[1] == null) || tokens[1].equals(""))
                    {
                    // Only the first blank-file line is accepted as the default.
                    if (defaultIndex != -1)
                        {
                        printErrorMessage(i, "multiple defaults specified");
                        continue;
                        }
                    // defaultIndex takes the position this entry is about to occupy in the lists.
                    defaultIndex = standardNames.size();
                    }

                // make sure name and file not duplicates

                int j = 0;
                // Any clash leaves j below the list size, which the test after the loop uses to
                // skip the whole line. A blank file is never compared, so it can never clash as a
                // duplicate file.
                for (j = 0; j < standardNames.size(); ++j)
                    {
                    if (standardNames.get(j).equals(tokens[0]))
                        {
                        printErrorMessage(i, "duplicate name");
                        break; // outside for j
                        }
                    if ((tokens[1] != null) && !tokens[1].equals("")
                      && standardFiles.get(j).equals(tokens[1]))
                        {
                        printErrorMessage(i, "duplicate file");
                        break; // outside for j
                        }
                    }
                if (j < standardNames.size())
                    continue; // need to break outer loop, not inner, since it's a continue

                // parse index

                Integer indexInt = null;
                // Only non-default entries parse an index; a non-numeric index such as "x" drops
                // the line, and the default gets 0.
                if (tokens[1] != null && !tokens[1].equals(""))
                    {
                    try
                        { indexInt = Integer.valueOf(tokens[2]); }
                    catch (Exception x)
                        {
                        printErrorMessage(i, "bad integer value for index");
                        continue;
                        }
                    }
                else
                    indexInt = 0;

                // add to the arrays

                standardNames.add(tokens[0]);
                // A null file is stored as an empty string.
                standardFiles.add(tokens[1] == null? "" : tokens[1]);
                standardIndices.add(indexInt);
                }

            // need to make sure a default was specified

            if (defaultIndex == -1)
                {
                // i equals lineCount here, so the message names the line after the last. The
                // program then exits with status 0.
                printErrorMessage(i, "no default color table specified");
                System.exit(0);
                }

            // need to make sure at least one color table is specified

            if (standardNames.size() < 1)
                {
                // As above, the whole program exits rather than continue without any tables.
                printErrorMessage(i, "no color tables specified");
                System.exit(0);
                }

            if (colorTableInfo == null)
                {
                colorTableInfo = new ColorTableInfo(standardNames,
                  standardFiles, standardIndices, defaultIndex);
                }
            else
                {
                colorTableInfo.standardNames = standardNames;
                colorTableInfo.standardFiles = standardFiles;
                colorTableInfo.standardIndices = standardIndices;
                colorTableInfo.defaultIndex = defaultIndex;
                }

            // note that for a new instance the user-defined lists are
            // initialized in the constructor below

            stateHolder.add(ColorTableInfo.class, "info", colorTableInfo);
            // Saves at once so the stored state matches the config file just read.
            stateHolder.save();
            }

        return colorTableInfo;
        }

    // =================================================================================
    // Static utility methods

    public static File getFullPath(String shortFile)
        { return new File(COLOR_TABLE_DIRECTORY, shortFile + ".lut"); }

    public static String getFileName(File file)
        {
        String pathName = file.getName();
        // Cuts at the last ".lut", so "blue.lut" gives "blue". A name without ".lut" makes
        // lastIndexOf return -1, and substring then throws.
        return pathName.substring(0, pathName.lastIndexOf(".lut"));
        }

    public static String getDirectory()
        { return COLOR_TABLE_DIRECTORY; }

    // =================================================================================
    // Miscellaneous helper methods

    // Prints out an error message when reading a config table.

    protected static void printErrorMessage(int line, String message)
        { Logger.logProblem("line " + (line+1) + ": " + message); }

    // =================================================================================
    // Constructor

    protected ColorTableInfo(ArrayList<String> standardNames,
      ArrayList<String> standardFiles, ArrayList<Integer> standardIndices,
      int defaultIndex)
        {
        this.standardNames = standardNames;
        this.standardFiles = standardFiles;
        this.standardIndices = standardIndices;

        userDefinedNames = new ArrayList<String>();
        userDefinedFiles = new ArrayList<String>();
        this.defaultIndex = defaultIndex;
        }

    // =================================================================================
    // Supports Cloneable but not Comparable (since it's just used to store
    // information about color tables).

    public Object clone()
        {
        ColorTableInfo my = null;
        try { my = (ColorTableInfo)super.clone(); }
        catch (Exception x) { Logger.logBug("SHOULDN'T HAPPEN.", x); }
        // The lists are copied so the clone can be edited without changing this object; the
        // Strings and Integers inside are immutable and shared.
        my.standardNames = new ArrayList<String>(standardNames);
        my.standardFiles = new ArrayList<String>(standardFiles);
        my.standardIndices = new ArrayList<Integer>(standardIndices);
        my.userDefinedNames = new ArrayList<String>(userDefinedNames);
        my.userDefinedFiles = new ArrayList<String>(userDefinedFiles);
        my.defaultIndex = defaultIndex;
        return my;
        }

    public boolean equals(Object obj)
        {
        if (!(obj instanceof ColorTableInfo))
            return false;
        ColorTableInfo other = (ColorTableInfo)obj;

        return
          standardNames.equals(other.standardNames)
          && standardFiles.equals(other.standardFiles)
          && standardIndices.equals(other.standardIndices)
          && userDefinedNames.equals(other.userDefinedNames)
          && userDefinedFiles.equals(other.userDefinedFiles)
          && defaultIndex == other.defaultIndex;
        }

    public int hashCode()
        {
        // Sums in long to avoid int overflow, then brings the result into int range with the
        // remainder. Equal objects have equal list hashes, so this agrees with equals.
        return (int)((
          (long)standardNames.hashCode()
          + (long)standardFiles.hashCode()
          + (long)standardIndices.hashCode()
          + userDefinedNames.hashCode()
          + userDefinedFiles.hashCode()
          + (long)defaultIndex)
          % Integer.MAX_VALUE);
        }

    // =================================================================================
    // Public methods

    public ArrayList<String> getStandardNames()
        { return standardNames; }

    public ArrayList<String> getUserDefinedNames()
        { return userDefinedNames; }

    /**
     * Standard names come first, then user-defined names, each in list order.
     */
    public ArrayList<String> getAllNames()
        {
        ArrayList<String> result = new ArrayList<String>(standardNames);
        result.addAll(userDefinedNames);
        return result;
        }

    /**
     * getColorTableInfo exits rather than return an instance without a default, so the shared
     * instance has a valid defaultIndex here.
     */
    public String getDefaultName()
        { return standardNames.get(defaultIndex); }

    /**
     * An unknown name gives an indexOf of -1, which differs from any valid defaultIndex.
     */
    public boolean isDefault(String name)
        { return defaultIndex == standardNames.indexOf(name); }

    /** Returns the associated color file for a given name. Return null
     * value means it's the default, so no need to open a file. */

    public File getFileForName(String name)
        {
        // Standard names are checked before user-defined ones. The default returns null just as an
        // unknown name does, so null alone does not tell them apart.
        int i = standardNames.indexOf(name);
        if (i == defaultIndex)
            return null;
        else if (i != -1)
            return getFullPath(standardFiles.get(i));

        i = userDefinedNames.indexOf(name);
        if (i == -1)
            return null;
        else
            return getFullPath(userDefinedFiles.get(i));
        }

    /**
     * Returns -1 for both unknown names and the default, and never looks at user-defined tables.
     */
    public int getIndexForName(String name)
        {
        int i = standardNames.indexOf(name);
        if (i == -1 || i == defaultIndex)
            return -1;
        return standardIndices.get(i).intValue();
        }

    /**
     * Matches on the short file name, standard list first; a path ending in color/blue.lut looks
     * up "blue".
     */
    public String getNameForFile(File file)
        {
        String target = getFileName(file);
        int i = standardFiles.indexOf(target);
        if (i != -1)
            return standardNames.get(i);
        i = userDefinedFiles.indexOf(target);
        if (i == -1)
            return null;
        else
            return userDefinedNames.get(i);
        }

    /** Adds a user-defined color table. */

    public boolean add(String name, File file)
        {
        // Names must be unique across both lists, which keeps getFileForName unambiguous; files
        // are not checked for duplicates.
        if (standardNames.indexOf(name) != -1)
            {
            Logger.logProblem("PROBLEM: Cannot add color table "
              + "because name is duplicate of a standard "
              + "color table name.");
            return false;
            }
        if (userDefinedNames.indexOf(name) != -1)
            {
            Logger.logProblem("PROBLEM: Cannot add color table "
              + "because name is duplicate of an existing "
              + "user-defined color table name.");
            return false;
            }
        userDefinedNames.add(name);
        // Only the short name is kept, so getFullPath later rebuilds the path inside the color
        // directory.
        userDefinedFiles.add(getFileName(file));

        // Saves this object under the "info" key that getColorTableInfo restores from.
        stateHolder.add(ColorTableInfo.class, "info", this);
        stateHolder.save();
        return true;
        }

    /** Deletes a color table. */

    public boolean delete(String name)
        {
        // user-defined are listed only in the user-defined list

        int i = userDefinedNames.indexOf(name);
        // Standard tables never appear in userDefinedNames, so they cannot be deleted.
        if (i == -1)
            {
            Logger.logProblem("PROBLEM: Cannot delete color table "
                + "because it cannot be found.");
            return false;
            }

        // Removing the same index from both lists keeps names and files paired.
        userDefinedNames.remove(i);
        userDefinedFiles.remove(i);

        stateHolder.add(ColorTableInfo.class, "info", this);
        stateHolder.save();
        return true;
        }
    }
