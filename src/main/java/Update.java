/*
 * Adds a site to the menu file of the configuration named on the command line. The constructor
 * finds that configuration's line in WFOids.txt and takes a menu directory and a site name from
 * it. It then copies that directory's MenuAndToolBars.txt line by line into UpdatedMenu.txt,
 * adding the site before the server insertion marker. Finally it deletes the old menu and renames
 * the copy to its name.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class Update {
    public Update(String configName) {

        BufferedReader inFile = null;
        BufferedReader oldFile = null;
        String site = null;
        String dir = null;
        String cwd = new File("dummy").getAbsolutePath();

        // The home directory is the working directory up to the character before "FXC", e.g.
        // "/a/FXC/x/dummy" gives "/a".
        String homeDir = cwd.substring(0, cwd.indexOf("FXC") - 1);

        File idFile = new File(homeDir + "/FXC/fsl/data/config", "WFOids.txt");

        try {
            inFile = new BufferedReader(new FileReader(idFile));
            String line;

            if (inFile.ready()) {
                line = inFile.readLine();

                while (line != null) {
                    int wfoId = line.indexOf(configName);

                    // Only lines that start with the configuration name are parsed.
                    if (wfoId == 0) {
                        // Fields are bounded by the first "-" at or after columns 10 and 16 and by
                        // the next "-" after that; the +2, -3 and -1 offsets leave out one
                        // character on each side of each dash.
                        int sep1 = line.indexOf("-", 10) + 2;
                        int sep2 = line.indexOf("-", 16) + 2;
                        int sep3 = line.indexOf("-", sep2) - 1;

                        dir = line.substring(sep1, sep2 - 3); // MT menu dir
                        site = line.substring(sep2, sep3); // Main site
                    }

                    // Parsing stops at the first matching line.
                    if (site != null) {
                        break;
                    }

                    line = inFile.readLine();
                }
            }

            inFile.close();

            File oldMenu = new File(homeDir + "/FXC/fsl/data/config/" + dir
                    + "/" + "MenuAndToolBars.txt");
            BufferedWriter outFile = null;

            /*
             * Write updated output file
             */

            if (oldMenu.exists() == true) {
                oldFile = new BufferedReader(new FileReader(oldMenu));
                outFile = new BufferedWriter(new FileWriter(homeDir
                        + "/FXC/fsl/data/config/" + dir + "/"
                        + "UpdatedMenu.txt"));

                boolean foundSite = false;
                line = oldFile.readLine();

                while (line != null) {
                    // A line containing the site followed by `" \` means the site is already
                    // listed; this check runs before the marker test, so a listing on the marker
                    // line itself also counts.
                    int siteExists = line.indexOf(site + "\" \\");

                    if ((siteExists > 0)) { // Already installed
                        foundSite = true;
                    }

                    int serverStart = line.indexOf("Insert servers here");

                    // The new entry is written just before each marker line reached while the site
                    // has not yet been seen; a marker at column 0 is ignored.
                    if ((serverStart > 0) && (foundSite == false)) {
                        outFile.write("\"" + site + "\" \\");
                        outFile.newLine();
                    }

                    outFile.write(line);
                    outFile.newLine();

                    line = oldFile.readLine();
                }

                oldFile.close();
                oldMenu.delete();

                outFile.flush();
                outFile.close();

                File goodFile = new File(homeDir + "/FXC/fsl/data/config/"
                        + dir + "/" + "UpdatedMenu.txt");

                goodFile.renameTo(new File(homeDir + "/FXC/fsl/data/config/"
                        + dir + "/" + "MenuAndToolBars.txt"));
            } else {
                System.err
                        .println("ERROR: All localizations must use the same menu type ("
                                + dir + ")");
            }
        } catch (Exception e) {
            // Any failure, such as a missing WFOids.txt, prints the stack trace and exits with
            // status 0.
            e.printStackTrace();
            System.exit(0);
        }

    }

    public static void main(String[] argv) {
        new Update(argv[0]);
    }
}
