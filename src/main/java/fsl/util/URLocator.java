package fsl.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maintains a list of URIDs and their associated URLs.
 */
public class URLocator {

    /** The singleton object of this class. */
    private static URLocator urLocator = null;

    /** The singleton object of the PreprocessedMapInfo class. */
    private static PreprocessedMapInfo preprocessedMapInfo = null;

    private HashMap<Long, String[]> keysAndURLs = new HashMap<Long, String[]>();
    private HashMap<Long, String[]> keysAndProcessingCommands = new HashMap<Long, String[]>();
    private HashMap<Long, String[]> keysAndProcessedFiles = new HashMap<Long, String[]>();
    private HashMap<Long, String[]> keysAndFormattingFiles = new HashMap<Long, String[]>();

    /**
     * Get a reference to the one and only URLocator object.
     */
    public static synchronized URLocator getURLocator() {

        /* If the singleton reference is null, instantiate the only URLocator
         * object:
         */
        if(urLocator == null) initialize();

        /* Return the only URLocator object: */
        return urLocator;
    }

    /** Get a reference to the one and only PreprocessedMapInfo object. */
    public static synchronized PreprocessedMapInfo getPreprocessedMapInfo() {
 
        /* If the singleton reference is null, instantiate the only
         * PreprocessedMapInfo object:
         */
        if(preprocessedMapInfo == null) initialize();
 
        /* Return the only PreprocessedMapInfo object */
        return preprocessedMapInfo;
    }

    private static void printErrorMessage(int lineIndex, String message) {
        Logger.logProblem("line " + (lineIndex + 1) + ": " + message);
    }

    /** Initialize both the URLocator and PreprocessedMapInfo objects. */
    private static void initialize() {

        /* Name of the file containing the URL locators: */
        String urlFileName = "URLocators.txt";

        /* Use that file name to instantiate a File object: */
        String fxcHome = System.getProperty("fxc.home", "../..");
        File urlFile = new File(fxcHome + "/fsl/data/config", urlFileName);

        /* Read the contents of the file into a ConfigTable object: */
        ConfigTable configTable = new ConfigTable(urlFile);

        /* If no lines in the ConfigTable object, print an error message: */
        int lineIndex, lineCount = configTable.getLineCount();
        if(lineCount == 0) Logger.logProblem("No UR locator file found.");

	/* Create variables for processing the ConfigTable object: */
        Long depictKey = null;
        boolean depictIsMap = false;
        String[] urlsToProcess = null;
        String[] processing = null;
        String[] files = null;
        String[] formatting = null;
        int urlIndex;
        ArrayList<String> urls = new ArrayList<String>();
        ArrayList<String> processingCommands = new ArrayList<String>();
        ArrayList<String> processedFiles = new ArrayList<String>();
        ArrayList<String> formattingFiles = new ArrayList<String>();

        HashMap urlsByKey = new HashMap();
        HashMap processingCommandsByKey = new HashMap();
        HashMap processedFilesByKey = new HashMap();
        HashMap formattingFilesByKey = new HashMap();

        ArrayList mapKeys = new ArrayList();
        ArrayList keys = new ArrayList();
        HashMap processingCommandsForMaps = new HashMap();
        HashMap depictCommandsAndURLsForMaps = new HashMap();
        HashMap depictCommandsAndProcessingFilesForMaps = new HashMap();
        HashMap depictCommandsAndFormattingFilesForMaps = new HashMap();

        /* For each line of the file: */
        for(lineIndex = 0; lineIndex < lineCount; lineIndex++) {

            /* Obtain the line and make sure it is not null: */
            String[] line = configTable.getLine(lineIndex);
            if(line == null) continue;

            /* Flag a syntax error if the line does not contain either 1, 2,
             * or 4 words:
             */
            if(line.length != 1 && line.length != 2 && line.length != 4) {
                printErrorMessage(lineIndex, "syntax error: should be " +
		    (lineIndex == 0 ? "\":depictKey type\"" :
		    "either \":depictKey type\" or \"?processingCommand? url " +
		    "?processedFile formattingFile?\"") + ".");
                return;
            }

            /* If the first word begins with a colon, then this is a new key
             * section of the table:
             */
             if(line[0].substring(0, 1).equals(":")) {

                 /* If a key is already in progress, first store its URLs and
                  * files; this is the first line of a new key section (unless
                  * receiving the first line of the table):
                  */
                 if(depictKey != null) {

                     /* Complain about no URLs associated with that key if that is
                      * the case:
                      */
                     if(urls.size() == 0)
                     {
                         printErrorMessage(lineIndex,
                             "no URLs found for key \"" + depictKey + "\".");
                         return;
                     }

                     if(depictIsMap) {
                         if (urls.size() > 1) {
                             printErrorMessage(lineIndex, "too many URLs (more " +
                                 "than one) found for map key \"" + depictKey + "\".");
                             return;
                         }
                         mapKeys.add(depictKey);
                         processingCommandsForMaps.put(depictKey, processingCommands.get(0));
                         depictCommandsAndURLsForMaps.put(depictKey, urls.get(0));
                         depictCommandsAndProcessingFilesForMaps.put(depictKey, processedFiles.get(0));
                         depictCommandsAndFormattingFilesForMaps.put(depictKey, formattingFiles.get(0));

                     } else {

                         /* Transfer the local variables that record URLs associated
                          * with the current key to the HashMap object whose keys are
                          * integers and whose values are String arrays:
                          */
                         urlsToProcess = new String[urls.size()];
                         for(urlIndex = 0; urlIndex < urlsToProcess.length; urlIndex++)
                         {
                             urlsToProcess[urlIndex] = urls.get(urlIndex);
                         }
                         keys.add(depictKey);
                         urlsByKey.put(depictKey, urlsToProcess);
                         if (processedFiles.size() > 0) {

                           /* Save all the processing commands, processed files and
                            * formatting files too:
                            */
                           processing = new String[processingCommands.size()];
                           files = new String[processedFiles.size()];
                           formatting = new String[formattingFiles.size()];

                           for(urlIndex = 0; urlIndex < urlsToProcess.length; urlIndex++) {
                               processing[urlIndex] = processingCommands.get(urlIndex);
                               files[urlIndex] = processedFiles.get(urlIndex);
                               formatting[urlIndex] = formattingFiles.get(urlIndex);
                           }

                           processingCommandsByKey.put(depictKey, processing);
                           processedFilesByKey.put(depictKey, files);
                           formattingFilesByKey.put(depictKey, formatting);
                        }
                     }
                }

                /* Start the new key: */
                try{ depictKey = new Long(line[0].substring(1)); }
                catch(Exception e)
                { printErrorMessage(lineIndex,
                    "syntax error: depict key should be a positive integer.");
                      return; }

                /* Save the type flag ("m" marks a preprocessed map); then,
                 * reset the URLs and file names -- empty the ArrayLists:
                 */
                depictIsMap = line[1].trim().toLowerCase().equals("m");

                // if map data type...
                if(depictIsMap && (mapKeys.indexOf(depictKey) != -1)) {
                    printErrorMessage(lineIndex, "syntax error: duplicate " +
                        "depict key \"" + depictKey + "\" not allowed.");
                    return;

                // else if not map data...
                } else if(!depictIsMap && (keys.indexOf(depictKey) != -1)) {
                    printErrorMessage(lineIndex, "syntax error: duplicate " +
                        "depict key \"" + depictKey + "\" not allowed.");
                    return;
                }

                urls.clear();
                processingCommands.clear();
                processedFiles.clear();
                formattingFiles.clear();
                continue;
            }

            // else this is a URL line:
            else {

                /* Make sure this is not the first line in the file -- a key has
                 * not been established yet:
                 */
                if(depictKey == null) {
                     printErrorMessage(lineIndex, "no key specified for first URL.");
                     return;
                } else if (urls.size() > 0) {

                     /* Also check that remaining urls after the first one have a
                      * matching processing and formatting file, and vice versa:
                      */
                     if(line.length == 4 && processedFiles.size() == 0 ||
                         line.length == 1 && processedFiles.size() > 0) {

                         printErrorMessage(lineIndex, "processing and " +
                             "formatting files specified for only some of the " +
                             "URLs of key " + depictKey + ".");
                         return;
                     }
                /* Check for map cases where processing and formatting files not
                 * included:
                 */
                } else if(depictIsMap && (line.length != 4)) {

                     printErrorMessage(lineIndex,
                        "no processing and formatting files specified for " +
                        "preprocessed map of key " + depictKey +".");
                     return;
                }

                /* Add the url to the local variables; if there are four words,
                 * they are the processing command, the url, the processed file
                 * and the formatting file (in that order):
                 */
                if(line.length == 4) {
                     processingCommands.add(line[0]);
                     urls.add(line[1]);
                     processedFiles.add(line[2]);
                     formattingFiles.add(line[3]);
                } else {
                     urls.add(line[0]);
                }
            }
        }

	// wrap up the last depict case
        if(depictKey != null) {

            /* Complain about no URLs associated with that key if that is
             * the case:
             */
            if(urls.size() == 0) {
                printErrorMessage(lineIndex,
                       "no URLs found for key \"" + depictKey + "\".");
                return;
       }
            if(depictIsMap) {
                if (urls.size() > 1) {
                    printErrorMessage(lineIndex, "too many URLs (more " +
                        "than one) found for map key \"" + depictKey + "\".");
                    return;
                }
                mapKeys.add(depictKey);
                processingCommandsForMaps.put(depictKey, processingCommands.get(0));
                depictCommandsAndURLsForMaps.put(depictKey, urls.get(0));
                depictCommandsAndProcessingFilesForMaps.put(depictKey, processedFiles.get(0));
                depictCommandsAndFormattingFilesForMaps.put(depictKey, formattingFiles.get(0));

            } else {

                    /* Transfer the local variables that record URLs associated
                     * with the current key to the HashMap object whose keys are
                     * integers and whose values are String arrays:
                     */
                    urlsToProcess = new String[urls.size()];
                    for(urlIndex = 0; urlIndex < urlsToProcess.length; urlIndex++)
                    {
                        urlsToProcess[urlIndex] = urls.get(urlIndex);
                    }
                    keys.add(depictKey);
                    urlsByKey.put(depictKey, urlsToProcess);
                    if (processedFiles.size() > 0) {

                      /* Save all the processing commands, processed files and
                       * formatting files too:
                       */
                      processing = new String[processingCommands.size()];
                      files = new String[processedFiles.size()];
                      formatting = new String[formattingFiles.size()];

                      for(urlIndex = 0; urlIndex < urlsToProcess.length; urlIndex++) {
                          processing[urlIndex] = processingCommands.get(urlIndex);
                          files[urlIndex] = processedFiles.get(urlIndex);
                          formatting[urlIndex] = formattingFiles.get(urlIndex);
                      }

                      processingCommandsByKey.put(depictKey, processing);
                      processedFilesByKey.put(depictKey, files);
                      formattingFilesByKey.put(depictKey, formatting);
                    }
            }
           }

        /* Instantiate the only URLocator object, passing the HashMap objects: */
        urLocator = new URLocator(urlsByKey, processingCommandsByKey,
            processedFilesByKey, formattingFilesByKey);

        /* Instantiate the only PreprocessedMapInfo object, passing the HashMap
         * objects:
         */
        preprocessedMapInfo = new PreprocessedMapInfo(mapKeys,
           processingCommandsForMaps, depictCommandsAndURLsForMaps,
           depictCommandsAndProcessingFilesForMaps,
           depictCommandsAndFormattingFilesForMaps);
    }

    private URLocator(
        HashMap<Long, String[]> keysAndURLs, HashMap<Long, String[]> keysAndProcessingCommands,
        HashMap<Long, String[]> keysAndProcessedFiles,
        HashMap<Long, String[]> keysAndFormattingFiles)
    {
        this.keysAndURLs = keysAndURLs;
        this.keysAndProcessingCommands = keysAndProcessingCommands;
        this.keysAndProcessedFiles = keysAndProcessedFiles;
        this.keysAndFormattingFiles = keysAndFormattingFiles;
    }

    /**
     * Return the URLs string array for a given URIDs key.
     * @param key URIDs key
     * @return URLs
     */
    public String[] get(long key) {
        return keysAndURLs.get(key);
    }

    /**
     * Return the processing commands string array for a given URIDs key.
     * @param key URIDs key
     * @return processing commands
     */
    public String[] getProcessingCommands(long key) {
        return keysAndProcessingCommands.get(key);
    }

    /**
     * Return the processed files string array for a given URIDs key.
     * @param key URIDs key
     * @return processed files
     */
    public String[] getProcessed(long key) {
        return keysAndProcessedFiles.get(key);
    }

    /**
     * Return the formatting files string array for a given URIDs key.
     * @param key URIDs key
     * @return formatting files
     */
    public String[] getFormatting(long key) {
        return keysAndFormattingFiles.get(key);
    }

    /**
     * Return whether the first URL for a URIDs key is an HTTP URL or not.
     * @param key URIDs key
     * @return true if the first URL starts with "http://"; false otherwise
     */
    public boolean isFromURL(long key) {
        String[] urls = keysAndURLs.get(key);
        if(urls == null) return false;
        if(urls[0].length() < 7) return false;
        return urls[0].substring(0, 7).equals("http://");
    }
}
