package fsl.support;

import fsl.util.CharBuffer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MenuMaker {

    private String menu = " ";
    private String radar = " ";
    private String line = " ";
    private String verbose = " ";
    private String localization = " ";

    private int ix = -1;

    private byte LF = 0xA;
    private byte CR = 0xD;

    private int lineCount = 0;

    public
    MenuMaker(String localization, String updateDefault) {
	this.localization = localization;

	//  Get the menu associated with this localization and
	//  display it

	menu = getMenu(localization);

	if(menu.equals("undefined")) {

	    //  Unable to find this site in the WFOids file
	    //  therefore quit

	    System.err.println("  No menu found for localization " + localization);
	    System.exit(0);

        } else
	    System.err.println("  Localization " + localization + " uses menu " + menu);

	//  Get the radar associated with this localization

	radar = getRadar(localization);

	if(radar == null) {

	    //  Unable to find a radar for this menu type
	    //  if this is the CORE menu then don't worry about it 
	    //  otherwise quit

	    if(menu.equals("CORE"))
		System.err.println("  No radar for CORE menu");
	    else {
		System.err.println("  No radar found for localization " + localization);
		System.exit(0);
	    }

        } else
	    System.err.println("  Associated radar is " + radar.toLowerCase());

	//  When requested, update the general configuration
	//  file also

	if(updateDefault.equals("u"))
	    updateDefault(menu);

	//  Menu type based directory to be used

	File f = new File("../data/config/", menu);

	if(f.mkdir())
	    System.err.println("  Created directory " + f);

	//  The menu and toolbar file

	File mtFile =  new File(f, "MenuAndToolBars.txt");

	//  The master menu file

	File masterFile = new File("../data/config/", "MasterMenu.txt");
	
	//  The file buffer

	CharBuffer cb = new CharBuffer(masterFile);

	String key = null;

	String skipKeys = "^";
	String addKeys = "^";

	//  The menu and toolbar file

	FileOutputStream fos = null;

	try {
	    fos = new FileOutputStream(mtFile.getPath());

	} catch (Exception e) {
	    System.err.println("Encounted error in creating " + mtFile);
	}

	//  Loop through the master file (one line at a time)

	while(line != null) {

	    line = cb.getLine();

       	    lineCount++;

	    //  Exit if this is the last line

	    if(line == null) {
       	        System.err.println("Exiting, completed menu creation");
	        try {
	            fos.flush();
	            fos.close();  
	        } catch (Exception e) {
	        }

    	        System.exit(1);
		continue;
            }

	    //  When a line begins with a ":" determine which
	    //  menu key is to be used by the various types of menus

	    if(line.startsWith(":") & (line.indexOf("=") > 0)) {

		//  If this is the right menu type then ...

		if(line.indexOf(menu) > 0) {

		    //  Get the key for this menu

		    int kix = line.indexOf("[");

                    if(kix > 0) {
                        key = line.substring(kix + 1, kix + 2); 

                        int six = line.indexOf("-");
                        int aix = line.indexOf("+");

                        if(six > 0)
                            skipKeys = line.substring(six+ 1, six + 2);
                        if(aix > 0)
                            addKeys = line.substring(aix + 1, aix + 2);

    	                System.err.println("  Uses menu:" + key + " adds:" + addKeys + " skips:" + skipKeys);

                    } else {
                        key = line.substring(1, 2);
                        System.err.println("  Key for menu type " + menu + " is " + key);
                    }
                }
	    }

	    //  When a line begins with a ":" check the key

	    else if(line.startsWith(":")){
		String fileKey = null;

		//  Get the keys in front of the first tab or space and check

		ix = line.indexOf("\t");

		if(ix < 0)
		    ix = line.indexOf(" ");

		if(ix < 0)
		    fileKey = " ";
	 	 else 
		    fileKey = line.substring(0, ix);

	    	if(  ( (fileKey.indexOf(key) >= 0) | (fileKey.indexOf(addKeys) >= 0)) & ((fileKey.indexOf(skipKeys) < 0))) {

                    //  Process include files -- when a line contains the
                    //  word INCLUDE then the rest of the line names the
                    //  file
                    //
                    //  We only know how to handle pre-defined
                    //  files from within the data directory - no
                    //  fully qualified filenames here!

		    if(line.toUpperCase().indexOf("INCLUDE") > 0) {
			int lix = line.lastIndexOf(" ");
			if(lix != line.length() - 1) {
			    includeItemsFromFile(line.substring(lix + 1), fos);
			} else
			    System.err.println("Unable to extract include file name");

			continue;
		    }

		    //  Replace the %%% marker with the radar site

		    try {
			String str = replaceRadar();

			fos.write(str.getBytes());
			fos.write(CR);
			fos.write(LF);

			if(!verbose.equals(" "))
			    System.err.println("..." + str);
				
		    } catch (Exception e) {
			System.err.println("Line " + lineCount + ": " + e);;
		    } 
		}
	    }

	    //  This must be a menu bar line  -- don't compare the key

	    else {
		ix = 0;

		String str =  replaceRadar();
		byte[] b = str.getBytes();

		try {
		    fos.write(b);
		    fos.write(CR);
		    fos.write(LF);

		    if(!verbose.equals(" "))
			System.err.println(str);

		} catch (Exception e) {
		}
	    }
	}
    }

    private String
    getMenu(String loc) {

        //  Get the type of menu that this localization uses ...

        File wfoids = new File("../data/config/", "WFOids.txt");

        CharBuffer cb = new CharBuffer(wfoids);

        String line = " ";
        String theMenu = "undefined";
        String lookFor = loc + " ";

        try {
            new FileInputStream(wfoids.getPath());
        } catch (Exception e) {
            System.err.println("Encounted error in opening " + wfoids);
        }

        while(line != null) {
            line = cb.getLine();

            //  Reached the end of the WFOids file

            if(line == null)
                break;

            //  Found one

            else if(line.indexOf(lookFor) >= 0) {

                //  The menu is the field between the second and
                //  third " - " separators

                int ix = line.indexOf(" - ", line.indexOf(" - ") + 1);

                theMenu = line.substring(ix + 3, line.indexOf(" - ", ix + 1));

                if(line.substring(0, lookFor.length()).equals(lookFor))
                    line = null;

            }
        }

        return theMenu;
    }

    private String
    getRadar(String loc) {

        //  Get the radar that this localization uses ...

        File radar = new File("../data/config/", "radarInfoMaster.txt");

        CharBuffer cb = new CharBuffer(radar);

        String line = " ";
        String theRadar = null;
        String lookFor = loc + " ";

        try {
            new FileInputStream(radar.getPath());
        } catch (Exception e) {
            System.err.println("Encounted error in opening " + radar);
        }

        while(line != null) {
            line = cb.getLine();

            //  Reached the end of the radar info file

            if(line == null)
                break;

            //  Found one

            else if(line.indexOf(lookFor) >= 0) {
                theRadar = line.substring(0, 4);
                line = null;
            }
        }

        return theRadar;
    }

    private String
    replaceRadar() {
	String nl = line.substring(ix);
	int rix = -1;

	//  Find the radar identifier 

	rix = nl.indexOf("%%%");

	//  If this line doesn't contain one then return it 
	//  as is

	if(rix < 0) 
	    return nl;

    	if(menu.equals("CORE")) 
    	    return "";

	//  It does, replace the radar site in UC if this is NOT
	//  one of the menu bar lines ...

	String subS = null;

	if( (nl.indexOf("%%%") > 0) &
	    (nl.indexOf("MENU") > 0 | nl.indexOf("primary") > 0)) 
	    subS = nl.substring(0, rix) + radar.toLowerCase() + nl.substring(rix + 3);
	else
	    subS = nl.substring(0, rix) + radar.toUpperCase() + nl.substring(rix + 3);
	
	return subS;
    }

    private 	
    void updateDefault(String theMenu) {

	//  Whenever the menu is changed to match the localization
	//  also change the GeneralConfig.txt file -- local site
	//  file if present otherwise checkout the template

	File generalFile = new File("../data/config/", "GeneralConfig.txt");

	if(!generalFile.exists()) {
	    generalFile = new File("../data/config/", "GeneralConfig.txt.template");
	}

	CharBuffer cbg = new CharBuffer(generalFile);

	//  Name of the generalfile again

	File fGI =  new File("../data/config/", "GeneralConfig.txt");

	String line = " ";

	try {
            FileOutputStream fosGI = new FileOutputStream(fGI.getPath());

	    while(line != null) {

		line = cbg.getLine();
		
		if(line == null)
		    break;

		if(line.indexOf("MENUOPTION") >= 0)
		    line = "MENUOPTION           " + theMenu;

		fosGI.write(line.getBytes());
		fosGI.write(CR);
		fosGI.write(LF);
	    }
        } catch (Exception e) {
	    System.err.println("Encounted error in opening " + generalFile);
        }

	cbg.closeFile();
    }

    private	
    void
    includeItemsFromFile(String fileName, FileOutputStream fos) {

	if(fileName.indexOf("%/") >= 0) {
	    fileName = fileName.replaceAll("%/", localization + "/");
	}

	File f = new File("../data/config/", fileName);
	System.err.println("  The include file is " + f);

	if(f.exists()) {
	    CharBuffer cbi = new CharBuffer(f);

	    String line = cbi.getLine();

	    try {
		while(line != null) {
		    fos.write(line.getBytes());
		    fos.write(CR);
		    fos.write(LF);

		    if(!verbose.equals(" "))
			System.err.println("..." + line);

		    line = cbi.getLine();

		}
	    } catch (Exception e) {
		System.err.println("Line " + lineCount + ": " + e);;
	    } 

	    cbi.closeFile();
	}
    }

    public static
    void main(String[] args) {

	try {
	    if(args.length == 0) {
		System.err.println("\n  Please specify localization: e.g. FSL");
		System.err.println("  and (optional) configuration update [u]");
		    
	    } else if(args.length == 1)
		new MenuMaker(args[0], " ");
	    else
		new MenuMaker(args[0], args[1]);

	} catch (Exception e) {
		if(e instanceof NullPointerException)
			System.err.println(e);
	}
    }
}
