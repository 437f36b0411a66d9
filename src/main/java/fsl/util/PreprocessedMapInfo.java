package fsl.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * PreprocessedMapInfo provides access to the set of preprocessed map information for all maps that have that informaion.
 * This class is not instantiated directly - but rather returned by the URLocator class through the static 
 * getPreprocessedMapInfo() method.  
 */
public class PreprocessedMapInfo {

	/**
	 * Created lazily on the first call to getPreprocessedMapInfo and shared from then on.
	 */
	protected static PreprocessedMapInfo preprocessedMapInfo = null;

	/**
	 * keys fixes the order of the maps. The four maps are looked up by the same key values.
	 */
	protected ArrayList<Long> keys = new ArrayList<Long> ();
	protected HashMap<Long, String> commands = new HashMap<Long, String> ();
	protected HashMap<Long, String> inputFiles = new HashMap<Long, String> ();
	protected HashMap<Long, String> outputFiles = new HashMap<Long, String> ();
	protected HashMap<Long, String> formatFiles = new HashMap<Long, String> ();

	/**
	 * Method to return the only instance of this class that exists for the duration of the program.
	 * @return the only single instance of PreprocessedInfo for the program
	 */
	public static synchronized PreprocessedMapInfo getPreprocessedMapInfo () {
		// Synchronized so that URLocator is asked only once, even when several threads call this
		// first.
		if (preprocessedMapInfo == null) preprocessedMapInfo = URLocator.getPreprocessedMapInfo ();
		return preprocessedMapInfo;
	}

	/**
	 * Constructor called by the URLocator class.
	 */
	 PreprocessedMapInfo (ArrayList<Long> keys, HashMap<Long, String> commands, HashMap<Long, String> inputFiles, HashMap<Long, String> outputFiles,
		HashMap<Long, String> formatFiles) {

		// The given collections are stored by reference, replacing the empty defaults. Later
		// changes to them through the caller's references show up here.
		this.keys = keys;
		this.commands = commands;
		this.inputFiles = inputFiles;
		this.outputFiles = outputFiles;
		this.formatFiles = formatFiles;
	}

	/**
	 * Method to return the number of maps represented by this list of preprocessed info.
	 * @return the number of maps
	 */
	public int getNumMaps () {
		return keys.size ();
	}

	/**
	 * Method that, given the index of a single map in a list of maps, corresponds to the 'key' value for that map.  This map's
	 * data can then be located using one of the other methods in this class (like getCommand(), getInputFile(), etc.)
	 * @param index the index of the map
	 * @return the key of the map
	 */
	public long getKey (int index) {
		// An index outside 0 to getNumMaps()-1 throws IndexOutOfBoundsException.
		return (keys.get (index)).longValue ();
	}

	/**
	 * Method that, given a key for a map, returns the index of this map within the list of all included maps.
	 * @param key the key of the map
	 * @return the index
	 */
	public int getIndex (long key) {
		// Returns -1 when the key is not in the list.
		return keys.indexOf (Long.valueOf (key));
	}

	/**
	 * Method that, given the key for a map, returns the formatting/processing command that was used to preprocess this map.
	 * @param key the key of the map
	 * @return the command
	 */
	public String getCommand (long key) {
		// Returns null for an unknown key. Lookups match by Long equality.
		return commands.get (Long.valueOf (key));
	}

	/**
	 * Method that, given the key for a map, returns the 'input' file that was used to create this map.
	 * @param key the key of the map
	 * @return the name of the input file
	 */
	public String getInputFile (long key) {
		return inputFiles.get (Long.valueOf (key));
	}

	/**
	 * Method that, given the key for a map, returns the 'output' file, or null if none is recorded.
	 * @param key the key of the map
	 * @return the name of the output file
	 */
	public String getOutputFile (long key) {
		return outputFiles.get (Long.valueOf (key));
	}

	/**
	 * Method that, given the key for a map, returns the formatting file for the preprocessed map, or null if none is recorded.
	 * @param key the key of the map
	 * @return the name of the formatting file 
	 */
	public String getFormatFile (long key) {
		return formatFiles.get (Long.valueOf (key));
	}
}
