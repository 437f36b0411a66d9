package fsl.util;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static descriptor of all load modes. This information is read from an
 * installation specific config file and cached after the first read.
 */
public class LoadModeInfo implements Serializable, Cloneable {
	protected static final File LOAD_MODE_FILE = new File(System.getProperty(
			"fxc.home", "../..") + "/fsl/data/config", "LoadMode.txt");
	
	protected static LoadModeInfo loadModeInfo = null;
	
	public static LoadModeInfo getLoadModeInfo() {
		if (loadModeInfo == null) {
			/*
			 * initialize default loading modes from LoadMode.txt
			 */
			HashMap<String, String> idsForNames = new HashMap<String, String>();
			HashMap<String, String> namesForIDs = new HashMap<String, String>();
			ArrayList<String> names = new ArrayList<String>();

			ConfigTable tab = new ConfigTable(LOAD_MODE_FILE);
			for (int i = 0; i < tab.getLineCount(); i++) {
				int cellCount = tab.getColumnCount(i);
				if (cellCount == 0)
					continue;
				else if (cellCount == 2) {
					idsForNames.put(tab.getCell(i, 0), tab.getCell(i, 1));
					namesForIDs.put(tab.getCell(i, 1), tab.getCell(i, 0));
					names.add(tab.getCell(i, 0));
				} else {
					Logger
							.logVerbose("Syntax error in LoadMode.txt, line "
									+ (i + 1) + ": should be "
									+ "\"loadModeString igcLoadModeString\".");
				}
			}

			loadModeInfo = new LoadModeInfo(idsForNames, namesForIDs, names);
		}

		return loadModeInfo;
	}
	
	
	protected HashMap<String, String> idsForNames = null;
	protected HashMap<String, String> namesForIDs = null;
	protected ArrayList<String> names = null;
	
	private LoadModeInfo(HashMap<String, String> idsForNames,
			HashMap<String, String> namesForIDs, ArrayList<String> names) {
		this.idsForNames = idsForNames;
		this.namesForIDs = namesForIDs;
		this.names = names;
	}
	
	public String getID(String name) {
		return idsForNames.get(name);
	}
	
	public String getName(String id) {
		return namesForIDs.get(id);
	}
	
	/**
	 * getNames returns all defined loading modes, as defined in LoadMode.txt
	 * 
	 * @return an ArrayList containing all defined loading modes.
	 */
	public ArrayList<String> getNames() {
		return names;
	}
}
