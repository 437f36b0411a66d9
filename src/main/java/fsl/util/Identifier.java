/*
 * Looks up an office's menu type and office name in WFOids.txt under fxc.home, through one shared
 * lazily created instance. Both lookups read lines from the same CharBuffer until one starts with
 * the id and a space. They then take the text between " - " separators. If a field is missing they
 * log a problem and return "Undefined".
 */
package fsl.util;

import java.io.File;

/**
 * 
 * Identifier returns the menu type and office name
 * for a given office ID from WFOids.txt.
 * 
 */

public class Identifier {
	private static Identifier identifier = null;
	
	public static synchronized Identifier getIdentifier() {
		if (identifier == null)
			identifier = new Identifier();
		
		return identifier;
	}
	
	private static void printErrorMessage(int lineIndex, String msg) {
		Logger.logProblem("line " + (lineIndex + 1) + ": " + msg);
	}
	
	private CharBuffer buff = null;
	private Identifier() {
		String root = System.getProperty("fxc.home", "../..");
		File filename = new File(root + "/fsl/data/config/WFOids.txt");
        buff = new CharBuffer(filename);
	}

    /*
     * Lines of WFOids.txt start with the office ID; fields are separated
     * by " - ". The menu type is read from the third field.
     */
	public String getMenuType (String id) {
		String lasString = " "; // last String
		String menuName = "undefined";
		// The trailing space keeps id "AB" from matching a line that starts "ABC".
		String target = id + " ";
		int i = 0;
		while (lasString != null) {
			i++;
			try {
				// Any exception from getLine ends the scan, which then reports the id as not
				// defined.
				lasString = buff.getLine();
			} catch (Exception e) {
				break;
			}
			// Lines no longer than the target cannot match, and skipping them keeps the substring
			// call in range.
			if (lasString.length() <= target.length())
				continue;
			if (lasString.substring(0, target.length()).equals(target)) {
				// For "XYZ - A - B - C" the separators sit at 3, 7 and 11, so substring(10, 11)
				// yields "B".
				int menuPos1 = lasString.indexOf(" - ");
				int menuPos2 = lasString.indexOf(" - ", menuPos1 + 1);
				int menuPos3 = lasString.indexOf(" - ", menuPos2 + 1);
				if (menuPos3 == -1) {
					printErrorMessage (i, "Menu type not found in column 3");
				} else 
					menuName = lasString.substring(menuPos2 + 3, menuPos3);
				// Clearing the line ends the loop after the first matching line, whether or not
				// its field was found.
				lasString = null;
			}
		}
		
		// The value is still the initial literal only when no line supplied a field.
		if (menuName == "undefined") {
			Logger.logProblem("No menu defined for " + target + " in WFOids.txt");
			menuName = "Undefined";
		}
		
		return menuName;
	}
    
	public String getOfficeName (String id){
		String lasString = " ";
		String officeName = "undefined";
		String target = id + " ";
		int menuPos1, menuPos2, menuPos3, menuPos4;
		int i = 0;
		while (lasString != null) {
			i++;
			try {
				lasString = buff.getLine();
			} catch (Exception e) {
				break;
			}
			if (lasString.length() <= target.length())
				continue;
			if (lasString.substring(0, target.length()).equals(target)) {
				menuPos1 = lasString.indexOf(" - ");
				menuPos2 = lasString.indexOf(" - ", menuPos1 + 1);
				menuPos3 = lasString.indexOf(" - ", menuPos2 + 1);
				// The office name lies between the third and fourth separators, so four separators
				// are required.
				menuPos4 = lasString.indexOf(" - ", menuPos3 + 1);
				if (menuPos4 == -1) {
					printErrorMessage (i, "Offcie name not found in column 4");					
				} else 
					officeName = lasString.substring(menuPos3 + 3, menuPos4);
				lasString = null;
			}
		}
		
		if (officeName == "undefined") {
			Logger.logProblem("Office name for " + target + " not defined in WFOids.txt");
			officeName = "Undefined";
		}
	
		return officeName;
	}
	
}
