package fsl.util;

import fsl.depict.DepictableTypeInfo;
import fsl.depict.ProductVisualInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * This class parses an information file about maps and where to find/how to
 * depict various products.  This requires being able to determine which scale
 * you are currently at (via your localization information), and where and how
 * you can depict the product.
 * 
 */
public class MapInfo
{

    // Constants:

    /**
     * A variety of special map keys for products that are not statically
     * loaded maps.
     */
    public static final long NULL_MAP_KEY           = 0;
    public static final long CROSS_SECTION_MAP_KEY  = -1;
    public static final long TIME_HEIGHT_MAP_KEY    = -2;
    public static final long TIME_SERIES_MAP_KEY    = -3;
    public static final long DATA_CENTERED_MAP_KEY  = -4;
    public static final long DYNAMIC_PROFILER_MAP_KEY  = -5;
    public static final long PROFILER_MAP_KEY       = 11000;
    public static final long SKEW_T_MAP_KEY         = -6;

    /**
     * A variety of special single-element long arrays, analogous to the
     * above constants, that indicate the default map for the various
     * product types.
     */
    public static final long[] NULL_MAP_ARRAY =
    {
        NULL_MAP_KEY
    };
    public static final long[] CROSS_SECTION_MAP_ARRAY =
    {
        CROSS_SECTION_MAP_KEY
    };
    public static final long[] TIME_HEIGHT_MAP_ARRAY =
    {
        TIME_HEIGHT_MAP_KEY
    };
    public static final long[] TIME_SERIES_MAP_ARRAY =
    {
        TIME_SERIES_MAP_KEY
    };
    public static final long[] DATA_CENTERED_MAP_ARRAY =
    {
        DATA_CENTERED_MAP_KEY
    };
    public static final long[] DYNAMIC_PROFILER_MAP_ARRAY =
    {
        DYNAMIC_PROFILER_MAP_KEY
    };
    public static final long[] PROFILER_MAP_ARRAY =
    {
        PROFILER_MAP_KEY
    };
    public static final long[] SKEW_T_MAP_ARRAY =
    {
        SKEW_T_MAP_KEY
    };

    // Static variables:

    /**
     * Instance of the singleton map information class.
     */
    private static MapInfo mapInfo = null;

    // Instance variables:

    /**
     * A hash table storing the mappings between the names of maps and their
     * integer-based enumerated keys (unique principal identifiers).
     */
    private HashMap<String, Long> keys;

    /**
     * A hash table storing the mappings between the keys and names, the
     * reverse of the hash from names to keys.
     */
    private HashMap<Long, String> names;

    /**
     * A hash table storing the mappings between the keys and depictable types
     * of the maps.
     */
    private HashMap<Long, String> types;

    /**
     * A hash table storing the mappings between keys and flags indicating
     * whether cache-building should be done automatically.
     */
    private HashMap<Long, Boolean> cacheableFlags;

    /**
     * A hash table storing the mappings between keys and visualization
     * information.
     */
    private HashMap<Long, ProductVisualInfo> visualInfos;

    /**
     * A hash table storing the mappings between the keys and the valid scales
     * for each map.
     */
    private HashMap<Long, NumberSet> valids;

    /**
     * A hash table storing the mappings between the keys and the default
     * scales for each map.
     */
    private HashMap<Long, NumberSet> defaults;

    /**
     * A hash table storing the mappings between the keys and the file from
     * which they are read.
     */
    private HashMap<Long, String> files;

    /**
     * The first index is canonical scale, and the last index iterates over
     * valid maps.
     */
    private long validMaps[][];

    /**
     * The first index is canonical scale, and the last index iterates over the
     * default maps.
     */
    private long defaultMaps[][];

    // Static methods:

    /**
     * Method getMapInfo() returns the instance of this singleton class.
     */
    public static synchronized MapInfo getMapInfo()
    {
        if (mapInfo == null)
        {
            mapInfo = new MapInfo();
        }
        return mapInfo;
    }

    /**
     * Method printErrorMessage() logs the given error message for the
     * specified line number.  The line number is input in terms of
     * entry-based counting, so that '0' indicates the first data-containing
     * line in the file.
     */
    private static void printErrorMessage(int entryBased, String errorMessage)
    {
        Logger.logProblem("line " + (entryBased + 1) + ": " + errorMessage);
    }

    // Private constructor:

    /**
     * Default constructor reads the information file for maps, initializing
     * each map's information.
     */
    private MapInfo()
    {
        keys = new HashMap<String, Long>();
        names = new HashMap<Long, String>();
        types = new HashMap<Long, String>();
        cacheableFlags = new HashMap<Long, Boolean>();
        visualInfos = new HashMap<Long, ProductVisualInfo>();
        valids = new HashMap<Long, NumberSet>();
        defaults = new HashMap<Long, NumberSet>();
        files = new HashMap<Long, String>();
        validMaps = null;
        defaultMaps = null;

        int scaleCount = LocalizationInfo.getTotalNumberOfCanonicalScales();
        int validsCounts[] = new int[scaleCount];
        int defaultsCounts[] = new int[scaleCount];
        // For each scale, firstDefaultKeys records the first map in the file
        // that is marked as default for that scale (or -1 if there is none);
        // that map is later moved to the front of the scale's default array.
        long firstDefaultKeys[] = new long[scaleCount];
        for (int i = 0; i < firstDefaultKeys.length; i++)
        {
            firstDefaultKeys[i] = -1;
        }
        DepictableTypeInfo depictableTypeInfo
            = DepictableTypeInfo.getDepictableTypeInfo();
        Set typeIdentifiers = depictableTypeInfo.getIdentifiers();
        String[] typeIdentifiersArray = new String[typeIdentifiers.size()];
        Iterator iter = typeIdentifiers.iterator();
        int counter = 0;
        while (iter.hasNext())
        {
            typeIdentifiersArray[counter] = (String) iter.next();
            counter++;
        }
        // Set up and parse the configuration file.
        File file = new File(System.getProperty("fxc.home", "../..")
                             + "/fsl/data/config/Maps.txt");
        ConfigTable configTable = new ConfigTable(file);
        int entryCount = configTable.getLineCount();
        for (int entry = 0; entry < entryCount; entry++)
        {
            String[] tokens = configTable.getLine(entry);
            if (tokens == null)
            {
                continue;
            }
            if (tokens.length != 8)
            {
                printErrorMessage(entry, "syntax error: should be \"name key "
                                         + "cacheFlag depictableType "
                                         + "visualParams validForScales "
                                         + "defaultForScales file\".");
                continue;
            }
            if (tokens[0] == null || tokens[0].equals(""))
            {
                printErrorMessage(entry, "name cannot be empty string.");
                continue;
            }
            // Make sure that the name is unique among maps already processed.
            if ((keys.get(tokens[0])) != null)
            {
                printErrorMessage(entry, "name \"" + tokens[0] + "\" has "
                                         + "already been used.");
                continue;
            }
            Long key = null;
            try
            {
                key = Long.valueOf(tokens[1]);
                if (key < 1)
                {
                    throw new Exception();
                }
            }
            catch (Exception e)
            {
                // They had entered a key that was not 1 or higher; the keys
                // negative, 0, etc. are reserved for products that aren't
                // statically loaded maps.
                printErrorMessage(entry, "\"" + tokens[1] + "\" is not a "
                                         + "valid depict key.");
                continue;
            }
            if (keys.containsValue(key))
            {
                // Keys must be unique.
                printErrorMessage(entry, "key \"" + tokens[1] + "\" has "
                                         + "already been used.");
                continue;
            }
            int typeIndex = 0;
            while (typeIndex < typeIdentifiersArray.length
                   && !typeIdentifiersArray[typeIndex].equals(tokens[3]))
            {
                typeIndex++;
            }
            if (typeIndex == typeIdentifiersArray.length)
            {
                printErrorMessage(entry, "Undefined depictable type specifier");
                continue;
            }
            Class visualInfoClass
                = depictableTypeInfo.getVisualInfoClass(tokens[3]);
            ProductVisualInfo visualInfo = null;
            if (visualInfoClass != null)
            {
                try
                {
                    visualInfo
                        = ProductVisualInfo.createProductVisualInfo(visualInfoClass,
                                                          tokens[4]);
                }
                catch (Exception e)
                {
                    printErrorMessage(entry, e.getMessage());
                    continue;
                }
            }
            NumberSet validFor = translateScaleBasedProperty(tokens[5],
                                                             entry, "valid");
            if (validFor == null)
            {
                continue;
            }
            NumberSet defaultFor
                = translateScaleBasedProperty(tokens[6], entry, "default");
            if (defaultFor == null)
            {
                continue;
            }
            // Verify that each scale that this map is default for it is valid
            // for that scale, too.  If not, then skip this map.
            int scaleNumber;
            for (scaleNumber = 0; scaleNumber < scaleCount; scaleNumber++)
            {
                if (defaultFor.isMember(scaleNumber)
                    && !validFor.isMember(scaleNumber))
                {
                    printErrorMessage(entry, "map marked as default but not "
                                             + "valid for scale "
                                             + scaleNumber + ".");
                    break;
                }
            }
            if (scaleNumber < scaleCount)
            {
                // This means that we broke out early.
                continue;
            }

            /*
             * The entry parsed correctly, but there is one more hurdle it
             * must clear: the configuration file must contain a non-empty
             * file name for the map.
             */

            if (tokens[7] == null || tokens[7].equals(""))
            {
                printErrorMessage(entry, "file name cannot be empty string.");
                continue;
            }
            
            // The map is acceptable; count it for its scales and record its
            // properties.
            for (int scale = 0; scale < scaleCount; scale++)
            {
                if (validFor.isMember(scale))
                {
                    validsCounts[scale]++;
                }
                if (defaultFor.isMember(scale))
                {
                    // Remember the first map marked as default for this
                    // scale.
                    defaultsCounts[scale]++;
                    if (firstDefaultKeys[scale] == -1)
                    {
                        firstDefaultKeys[scale] = key;
                    }
                }
            }
            keys.put(tokens[0], key);
            names.put(key, tokens[0]);
            cacheableFlags.put(key, tokens[2].toLowerCase().equals("y"));
            types.put(key, typeIdentifiersArray[typeIndex]);
            visualInfos.put(key, visualInfo);
            valids.put(key, validFor);
            defaults.put(key, defaultFor);
            files.put(key, tokens[7]);
        }
        if (keys.size() == 0)
        {
            Logger.logProblem("Major problem: map information file not found; "
                              + "locally-available maps will not be displayed.");
        }
        // We now know the valid map count, default map count for each scale.
        // Construct the appropriate 2D matrix for both maps.
        validMaps = new long[scaleCount][];
        defaultMaps = new long[scaleCount][];
        for (int scale = 0; scale < defaultMaps.length; scale++)
        {
            if (validsCounts[scale] > 0)
            {
                validMaps[scale] = new long[validsCounts[scale]];
            }
            else
            {
                Logger.logProblem("No map has been specified as valid for "
                                  + "scale " + scale + ", and thus FXC may "
                                  + "not work correctly at this scale.");
            }
            validsCounts[scale] = 0;
            if (defaultsCounts[scale] > 0)
            {
                defaultMaps[scale] = new long[defaultsCounts[scale]];
            }
            else
            {
                Logger.logProblem("No map has been specified as a default for "
                                  + "scale " + scale + ", and thus FXC may "
                                  + "not work correctly at this scale.");
            }
            defaultsCounts[scale] = 0;
        }
        // Fill the 2D array with valid and default key values for each scale.
        Object[] keysArray = valids.keySet().toArray();
        for (int key = 0; key < keysArray.length; key++)
        {
            NumberSet validForSpecified = valids.get((Long) keysArray[key]);
            for (int scaleNumber = 0; scaleNumber < validMaps.length; scaleNumber++)
            {
                if (validForSpecified.isMember(scaleNumber))
                {
                    validMaps[scaleNumber][validsCounts[scaleNumber]++]
                        = ((Long) keysArray[key]).longValue();
                }
            }
        }
        keysArray = defaults.keySet().toArray();
        for (int key = 0; key < keysArray.length; key++)
        {
            NumberSet defaultForSpecified = defaults.get((Long) keysArray[key]);
            for (int scaleNumber = 0; scaleNumber < defaultMaps.length; scaleNumber++)
            {
                if (defaultForSpecified.isMember(scaleNumber))
                {
                    defaultMaps[scaleNumber][defaultsCounts[scaleNumber]++]
                        = ((Long) keysArray[key]).longValue();
                }
            }
        }
        // Move each scale's first default map (as listed in the file) to the
        // front of that scale's default array, putting the entry previously
        // at the front into the slot the first default map occupied.
        for (int scaleNumber = 0; scaleNumber < defaultMaps.length; scaleNumber++)
        {
            if (defaultMaps[scaleNumber] == null)
            {
                continue;
            }
            for (int i = 0; i < defaultMaps[scaleNumber].length; i++)
            {
                if (defaultMaps[scaleNumber][i]
                    == firstDefaultKeys[scaleNumber])
                {
                    defaultMaps[scaleNumber][i] = defaultMaps[scaleNumber][0];
                    defaultMaps[scaleNumber][0] = firstDefaultKeys[scaleNumber];
                    break;
                }
            }
        }
    }

    /**
     * Method getValids() returns an array of all maps (specified by unique
     * principal key value) that are valid at the specified scale.  If the
     * specified scale does not exist, then an empty array is returned.
     */
    public long[] getValids(String localizationString, String scaleString)
    {
        LocalizationInfo localizationInfo
            = LocalizationInfo.getLocalizationInfo(localizationString);
        if (localizationInfo == null)
        {
            Logger.logBug("No localization \"" + localizationString
                          + "\" found.", new Exception());
            return new long[0];
        }
        ScaleInfo scaleInfo = localizationInfo.getScale(scaleString);
        if (scaleInfo == null)
        {
            return new long[0];
        }
        int canonicalScale = scaleInfo.getCanonicalNumber();
        if (canonicalScale < 0)
        {
            return new long[0];
        }
        return validMaps[canonicalScale];
    }

    /**
     * Method getDefaults() returns an array of all maps (specified by unique
     * principal key value) that are defaults at the specified scale.  If the
     * specified scale does not exist, then an empty array is returned.
     */
    public long[] getDefaults(String localizationString, String scaleString)
    {
        LocalizationInfo localizationInfo
            = LocalizationInfo.getLocalizationInfo(localizationString);
        if (localizationInfo == null)
        {
            Logger.logBug("No localization \"" + localizationString
                          + "\" found.", new Exception());
            return new long[0];
        }
        ScaleInfo scaleInfo = localizationInfo.getScale(scaleString);
        if (scaleInfo == null)
        {
            return new long[0];
        }
        int canonicalScale = scaleInfo.getCanonicalNumber();
        if (canonicalScale < 0)
        {
            return new long[0];
        }
        return defaultMaps[canonicalScale];
    }

    /**
     * Method getKey() returns the unique key of the map with the given name,
     * provided that the map is valid for the given scale of the given
     * localization.
     *
     * If no such map exists, then zero is returned.
     */
    public long getKey(String name, String localizationString, String scaleString)
    {
        LocalizationInfo localizationInfo
            = LocalizationInfo.getLocalizationInfo(localizationString);
        if (localizationInfo == null)
        {
            Logger.logBug("No localization \"" + localizationString
                          + "\" found.", new Exception());
            return 0;
        }
        ScaleInfo scaleInfo = localizationInfo.getScale(scaleString);
        if (scaleInfo == null)
        {
            return 0;
        }
        int canonicalScale = scaleInfo.getCanonicalNumber();
        if (canonicalScale < 0)
        {
            return 0;
        }
        Long potentialKey = keys.get(name);
        if (   potentialKey == null
            || !(valids.get(potentialKey)).isMember(canonicalScale))
        {
            return 0;
        }
        return potentialKey.longValue();
    }

    /**
     * Method getName() returns the name of the map, given the principal
     * integer key for the map.  If key is negative or zero, then null is
     * returned.  If there is no map corresponding to that key, then null is
     * returned.
     */
    public String getName(long key)
    {
        return names.get(Long.valueOf(key));
    }

    /**
     * Method isCacheWorthy() indicates whether cache-building for a specified
     * depictable with the specified key should be done automatically.  If the
     * provided key represents a product that is not associated with a map (for
     * example, a profiler product), false is returned.
     */
    public boolean isCacheWorthy(long key)
    {
        return cacheableFlags.get(Long.valueOf(key)) == null
                   ? false : (cacheableFlags.get(Long.valueOf(key))).booleanValue();
    }

    /**
     * Method getDepictableType() returns the depictable type of the data
     * in the specified map (referred to by its unique integer identifier).
     * If the identifier corresponds to some kind of system product instead of
     * to a specific map, then, by convention, the assumption will be made that
     * it is a DGM product.
     */
    public String getDepictableType(long key)
    {
        return types.get(Long.valueOf(key)) == null
            ? "DGM" : types.get(Long.valueOf(key));
    }

    /**
     * Method getVisualInfo() returns the visualization information specified
     * for the specified map.  This method will return null if the map has no
     * visualization information specified (or if there is no such map).
     */
    public ProductVisualInfo getVisualInfo(long key)
    {
        return visualInfos.get(Long.valueOf(key));
    }

    /**
     * Method isDefault() indicates whether a map with the specified principal
     * key is a default map for the specified scale.
     */
    public boolean isDefault(long key, String localizationString, String scaleString)
    {
        LocalizationInfo localizationInfo
            = LocalizationInfo.getLocalizationInfo(localizationString);
        if (localizationInfo == null)
        {
            Logger.logBug("No localization \"" + localizationString
                          + "\" found.", new Exception());
            return false;
        }
        ScaleInfo scaleInfo = localizationInfo.getScale(scaleString);
        if (scaleInfo == null)
        {
            return false;
        }
        int canonicalScale = scaleInfo.getCanonicalNumber();
        if (canonicalScale < 0)
        {
            return false;
        }
        NumberSet defaultFor = defaults.get(Long.valueOf(key));
        return defaultFor != null && defaultFor.isMember(canonicalScale);
    }

    /**
     * Method getFileName() returns the name of the file from which the
     * depictable with the specified key was loaded.  If there is no map with
     * that key, then null is returned.
     */
    public String getFileName(long key)
    {
        return files.get(Long.valueOf(key));
    }

    // Private methods:

    /**
     * Method translateScaleBasedProperty is used to translate scale-based
     * input properties based on a number set-compatible representation
     * (valid_for_scales and default_for_scales) into number sets.  If the
     * representation is malformed, an error is logged and null is returned.
     */
    private NumberSet translateScaleBasedProperty(String property, int lineNumber, String propertyPhrase)
    {

        // This parse may throw IllegalArgumentException exceptions if the
        // tokens are malformed.  This exception is caught for control flow.
        NumberSet numberSet = null;
        try
        {
            numberSet = new NumberSet(property);
        }
        catch (IllegalArgumentException exception)
        {
            // The scales specification was malformed.
            printErrorMessage(lineNumber, "Illegal specifier of "
                                          + propertyPhrase + " scales: "
                                          + "must be either \"-\" or else a "
                                          + "string of tokens separated by "
                                          + "commas, with each token "
                                          + "consisting of either a "
                                          + "nonnegative integer or else two "
                                          + "nonnegative integers separated "
                                          + "by a hyphen.");
            numberSet = null;
        }
        return numberSet;

    }

}
