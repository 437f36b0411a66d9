/*
 * A setup routine that runs entirely inside its constructor and drives a series of small AWT
 * prompts. It asks for a destination directory, but only when no fxcHome.bat exists yet in the
 * base directory. It then loops while the user picks localizations listed in fxclist.txt: each
 * one's archives are unzipped, and its entries are merged into Localizations.txt. It then asks for
 * a server IP, rewrites Hosts.txt, writes several batch and VBScript files plus fxcHome.bat, and
 * exits. The constructor waits for each answer by polling the shared lock flag, which the GUI
 * listeners clear on the event thread.
 */
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FXCsetup extends Frame {

    /**
     * Reused for two prompts: first the destination directory, later the server IP. A new field
     * and a new listener are created for the second prompt.
     */
    TextField text = null;

    /**
     * cDir is the base directory picked from the operating system name; on any other system it
     * stays null, and new File(null, name) then treats name as a plain path.
     */
    String origDir = null, destDir = null, cDir = null, fileName = null,
            cmd = null, ip = null, fxcWFO = null, fxcWFOdefault = null;

    String title = "FXC Installation Script";

    Label label = null;

    /**
     * lock is set to true before each prompt is shown and cleared by a listener; the constructor
     * sleeps in 100 ms steps until it turns false. firstPass makes logVerbose truncate the log
     * only on its first call.
     */
    boolean lock = false, firstPass = true;

    File file = null;

    /**
     * Filled from fxclist.txt only while fxcWFO is still null, that is, on the first pass of the
     * localization loop, so later passes do not add duplicate items.
     */
    Choice wfo = new Choice();

    BufferedWriter output = null;

    FileWriter put = null;

    /**
     * Holds the result of showConfirmDialog; YES_OPTION is 0, so the localization loop repeats
     * only while the user answers Yes (No gives 1, closing the dialog gives -1).
     */
    int answer = 0;

    public FXCsetup() {
        // Set the output log
        logVerbose("Obtaining FXC configuration");

        // Test current operating system
        String osName = System.getProperty("os.name");
        if (osName.startsWith("Windows")) {
            cDir = "c:";
            System.err.println("O/S: " + osName);
        } else if (osName.startsWith("Linux")) {
            cDir = "/awips/fxa";
            System.err.println("O/S: " + osName);
        } else {
            System.err.println("O/S: " + osName);
        }
        logVerbose("Defining default directory as " + cDir);

        // Configure basic frame/window layout
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Frame frame = new Frame(title);
        // Offsets the window from the screen centre by fixed amounts, for example a 1920x1080
        // screen gives x = 960 - 116 = 844 and y = 540 - 113 = 427.
        int screenWidth = (int) screenSize.getWidth() / 2 - 116;
        int screenHeight = (int) screenSize.getHeight() / 2 - 113;
        frame.setLocation(screenWidth, screenHeight);
        frame.setSize(700, 400);
        frame.setResizable(false);

        JPanel basePanel = new JPanel();
        basePanel.setLayout(new BorderLayout());
        frame.add(basePanel);

        JPanel northPanel = new JPanel();
        northPanel.setLayout(new BorderLayout());
        northPanel.add(new JLabel("FXCollaborate", JLabel.CENTER), "North");
        northPanel.add(new JLabel("ESRL/GSD/ISB", JLabel.CENTER), "Center");
        northPanel.add(new JLabel("Boulder, CO", JLabel.CENTER), "South");
        basePanel.add(northPanel, "North");

        JPanel centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        centerPanel.add(new JLabel(" "), "North");
        centerPanel.add(new JLabel(" "), "Center");
        centerPanel.add(new JLabel(" "), "South");
        basePanel.add(centerPanel, "Center");

        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        label = new Label("Enter destination directory for FXC:");
        southPanel.add(label, "Center");
        text = new TextField("c:\\");
        southPanel.add(text, "South");
        text.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent me) {
                destDir = text.getText();
                // Strips one trailing backslash, so "d:\apps\" becomes "d:\apps" before it is
                // joined with "\FXC" in the scripts below.
                if (destDir.substring(destDir.length() - 1).equals("\\")) {
                    destDir = destDir.substring(0, destDir.length() - 1);
                }
                logVerbose("Defining destination directory as " + destDir);
                if (!(new File(destDir).exists())) {
                    new File(destDir).mkdir();
                }
                // Releases the constructor's wait loop once the directory has been accepted.
                lock = false;
            }
        });
        // An existing fxcHome.bat marks a later run that adds a localization. In that case destDir
        // is taken from the working directory up to the character before "FXC":
        // "d:\apps\FXC\fsl\windows" gives indexOf 8 and destDir "d:\apps".
        if (new File(cDir, "fxcHome.bat").exists()) {
            logVerbose("Adding a localization");
            String userDir = System.getProperty("user.dir");
            destDir = userDir.substring(0, userDir.indexOf("FXC") - 1);
        } else {
            // This is the install module
            basePanel.add(southPanel, "South");
            frame.pack();
            frame.setVisible(true);

            lock = true;
            // Busy-wait until the destination listener clears lock; the program does not go on to
            // the localization step before then.
            while (lock) {
                try {
                    Thread.sleep(100);
                } catch (Exception ie) {
                }
            }
        }

        while (answer == 0) {
            // Each pass throws away the previous frame and builds a new one around the same
            // panels. The previous prompt's label and text field are removed from southPanel so
            // that only the new prompt shows.
            frame.dispose();
            frame = new Frame(title);
            frame.setLocation(screenWidth, screenHeight);
            frame.setSize(700, 400);
            frame.setResizable(false);
            frame.add(basePanel);
            basePanel.add(northPanel, "North");
            basePanel.add(centerPanel, "Center");
            southPanel.remove(label);
            southPanel.remove(text);

            // Get information about current FXC distribution
            logVerbose("Reading fxclist.txt from: " + cDir);

            // Read list file containing wfo info
            try {
                File fxcfile = new File(cDir, "fxclist.txt");
                BufferedReader input = new BufferedReader(new FileReader(
                        fxcfile));
                String line = null;

                String wfoName = null;
                if (input.ready()) {
                    line = input.readLine();
                    while (line != null) {
                        // Each list line must contain "fxcExport" followed by the localization id
                        // and a four-character extension: "e:\dist\fxcExportBOU.zip" gives the
                        // start index of "fxcExport" plus 9, and the id "BOU".
                        int i = line.indexOf("fxcExport") + 9;
                        wfoName = line.substring(i, line.length() - 4);
                        if (fxcWFO == null) {
                            wfo.add(wfoName);
                        }
                        logVerbose("Valid localization choice: " + wfoName);
                        line = input.readLine();
                    }
                }
            } catch (Exception e) {
                logVerbose("Error reading fxclist.txt. " + e);
                e.printStackTrace();
                System.exit(0);
            }

            // Query user as to which wfo localization to install
            label = new Label("Select FXC localization from menu:  ");
            southPanel.add(label, "Center");
            southPanel.add(wfo, "South");

            // A listener is added on every pass, so several may stack up; all of them do the same
            // thing, storing the selection and releasing the wait loop.
            wfo.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent me) {
                    fxcWFO = wfo.getSelectedItem();
                    lock = false;
                }
            });

            // A key press on the menu also counts as a choice, so the user can accept the current
            // item from the keyboard.
            wfo.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent ke) {
                    fxcWFO = wfo.getSelectedItem();
                    lock = false;
                }

                public void keyTyped(KeyEvent ke) {
                }

                public void keyReleased(KeyEvent ke) {
                }
            });

            basePanel.add(southPanel, "South");
            frame.pack();
            frame.setVisible(true);

            lock = true;
            while (lock) {
                try {
                    Thread.sleep(100);
                } catch (Exception ie) {
                }
            }

            // Reread the list to get the original directory from its first line
            File fxcfile = new File(cDir, "fxclist.txt");
            try {
                BufferedReader input = new BufferedReader(new FileReader(
                        fxcfile));
                String line;
                int i;
                if (input.ready()) {
                    line = input.readLine();
                    i = line.indexOf("fxcExport") - 1;
                    origDir = line.substring(0, i);
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(0);
            }
            logVerbose("Defining original directory as " + origDir);

            // Unzip FXC files into the existing installation or the default directory
            if (new File(cDir, "fxcHome.bat").exists()) {
                // The second call reads a maps archive that the first extraction is expected to
                // have placed in the same directory. The merge then reads the extracted
                // localization file, and both helper files are deleted afterwards.
                unzip(origDir + "\\fxcExport" + fxcWFO + ".zip", destDir);
                unzip(destDir + "\\maps" + fxcWFO + ".zip", destDir);
                addLocalizationInfo(fxcWFO, destDir);
                (new File(destDir + "\\localization" + fxcWFO)).delete();
                (new File(destDir + "\\maps" + fxcWFO + ".zip")).delete();
            } else {
                // Same sequence for a fresh install, but everything is placed under the base
                // directory, where the move script later picks up the FXC folder.
                unzip(origDir + "\\fxcExport" + fxcWFO + ".zip", cDir);
                unzip(cDir + "\\maps" + fxcWFO + ".zip", cDir);
                addLocalizationInfo(fxcWFO, cDir);
                // Remove extraneous files
                (new File(cDir + "\\localization" + fxcWFO)).delete();
                (new File(cDir + "\\maps" + fxcWFO + ".zip")).delete();
            }
            logVerbose("All localization data for " + fxcWFO
                    + " has been added");
            // The first localization chosen becomes the default; after the loop, fxcWFO is reset
            // to it, so Hosts.txt and the generated scripts use that one.
            if (fxcWFOdefault == null) {
                fxcWFOdefault = fxcWFO;
            }

            frame.setVisible(false);
            answer = JOptionPane.showConfirmDialog(FXCsetup.this,
                    "Do you want to add \n another localization?", title,
                    JOptionPane.YES_NO_OPTION);

        } // end while
        fxcWFO = fxcWFOdefault;

        // Now Get the Server IP address
        frame.dispose();
        // Hides the localization menu so it does not appear with the IP prompt, which is added to
        // the same southPanel.
        wfo.setVisible(false);
        frame = new Frame(title);
        frame.setLocation(screenWidth, screenHeight);
        frame.setSize(700, 400);
        frame.setResizable(false);
        frame.add(basePanel);
        basePanel.add(northPanel, "North");
        basePanel.add(centerPanel, "Center");
        southPanel.remove(label);
        southPanel.remove(text);

        label = new Label("Enter server ip (c/r for default)");
        southPanel.add(label, "Center");
        text = new TextField(" ");
        southPanel.add(text, "South");
        text.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent me) {
                ip = text.getText();
                // Any text without a dot, including the initial single space, becomes null.
                // updateHostsFile then tries to find the address in Hosts.txt instead.
                if (ip.indexOf(".") < 0) {
                    ip = null;
                }
                lock = false;
            }
        });

        basePanel.add(southPanel, "South");
        frame.pack();
        frame.setVisible(true);
        lock = true;
        while (lock) {
            try {
                Thread.sleep(100);
            } catch (Exception ie) {
            }
        }

        // Update the hosts file
        if (new File(cDir, "fxcHome.bat").exists()) {
            updateHostsFile(fxcWFO, ip, destDir);
        } else {
            updateHostsFile(fxcWFO, ip, cDir);
        }

        // Move FXC directory from current location to DESTINATION
        logVerbose("Creating script to move FXC directory to " + destDir);
        // FXCMOVE.bat is written in the base directory and carries the FXC folder from there to
        // destDir; this code only writes it and does not run it.
        file = new File(cDir, "FXCMOVE.bat");
        output = null;
        try {
            output = new BufferedWriter(new FileWriter(file));
            cmd = "REM This script moves the FXC directory to the specified location";
            output.write(cmd);
            output.newLine();
            cmd = "IF NOT EXIST " + destDir + "\\. (mkdir " + destDir + ".)";
            output.write(cmd);
            output.newLine();
            // Three cases. If the directories are equal, the move is written as a REM line. If the
            // first two characters match (the same drive, for example "c:" and "c:\apps"), a MOVE
            // is used. Otherwise the folder is copied and then removed: for "c:" and "d:\apps" the
            // lines are "XCOPY/Q/E c:\FXC d:\apps\FXC\" and "RMDIR/Q/S c:\FXC".
            if (cDir.equalsIgnoreCase(destDir)) {
                cmd = "REM MOVE " + cDir + "\\FXC " + destDir + "\\FXC"; // same
                // directory,
                // do
                // nothing
            } else if (cDir.substring(0, 2).equals(destDir.substring(0, 2))) {
                cmd = "MOVE " + cDir + "\\FXC " + destDir + "\\FXC"; // same
                // drive,
                // move
            } else {
                cmd = "XCOPY/Q/E " + cDir + "\\FXC " + destDir + "\\FXC\\"; // different
                // drives,
                // copy
                output.write(cmd);
                output.newLine();
                cmd = "RMDIR/Q/S " + cDir + "\\FXC";
            }
            // Writes the single command of the first two cases, or the RMDIR that follows the
            // XCOPY.
            output.write(cmd);
            output.newLine();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }

        // Create fxcenvirons.bat script file
        if (new File(cDir, "fxcHome.bat").exists()) {
            // is not the installer
            file = new File(destDir + "/FXC/fsl/windows", "fxcenvirons.bat");
        } else {
            // Written into the unpacked tree at its current location, but FXC_HOME and CLASSPATH
            // already point at destDir, where the tree ends up after the move.
            file = new File(cDir + "/FXC/fsl/windows", "fxcenvirons.bat");
        }
        output = null;
        try {
            output = new BufferedWriter(new FileWriter(file));
            cmd = "REM This file defines the FXC environment";
            output.write(cmd);
            output.newLine();
            cmd = "SET FXC_HOME=" + destDir + "\\FXC";
            output.write(cmd);
            output.newLine();
            cmd = "SET FXA_LOCAL_SITE=" + fxcWFO;
            output.write(cmd);
            output.newLine();
            cmd = "SET CLASSPATH=.;" + destDir + "\\FXC;" + destDir
                    + "\\FXC\\Netcdf2All.jar;" + destDir
                    + "\\FXC\\xstream-1.1.3.jar;" + destDir
                    + "\\FXC\\gif4j_light_1.0.jar;" + destDir + "\\FXC\\jdbf.jar";
            output.write(cmd);
            output.newLine();
            // fxc.javaPath is an optional system property; on Windows its forward slashes are
            // turned into backslashes, and it is placed ahead of the existing PATH.
            String s = System.getProperty("fxc.javaPath");
            if (s != null) {
                if (osName.startsWith("Windows")) {
                    s = s.replace("/", "\\");
                }
                cmd = "SET PATH=" + s + ";%PATH%";
                output.write(cmd);
                output.newLine();
            }
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }

        // Create FXCMENU.bat script file
        file = new File(cDir, "FXCMENU.bat");
        output = null;
        // The drive is the text up to and including the first colon: "d:\apps" gives "d:". Without
        // a colon, indexOf returns -1 and the drive line is empty.
        int bin = destDir.indexOf(":");
        String drive = destDir.substring(0, bin + 1);
        try {
            output = new BufferedWriter(new FileWriter(file));
            cmd = drive;
            output.write(cmd);
            output.newLine();
            cmd = "CD " + destDir + "\\FXC\\fsl\\support";
            output.write(cmd);
            output.newLine();
            cmd = "SET CLASSPATH=.;" + destDir + "\\FXC";
            output.write(cmd);
            output.newLine();
            // With the argument "add", the script skips the MenuMaker step and runs only the
            // Update class for the localization.
            cmd = "if \"%1\"==\"add\" goto next";
            output.write(cmd);
            output.newLine();
            cmd = "java fsl.support.MenuMaker " + fxcWFO + " u";
            output.write(cmd);
            output.newLine();
            cmd = ":next";
            output.write(cmd);
            output.newLine();
            cmd = "java -cp " + destDir + "\\FXC\\fsl\\windows\\ Update "
                    + fxcWFO;
            output.write(cmd);
            output.newLine();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        // Create FXCICON.vbs script file;
        file = new File(cDir, "FXCICON.vbs");
        output = null;
        try {
            // The VBScript uses the Windows Script Host shell object to create a desktop shortcut
            // that starts the client from destDir with its icon and working directory.
            output = new BufferedWriter(new FileWriter(file));
            cmd = "set WshShell = WScript.CreateObject(\"WScript.Shell\")";
            output.write(cmd);
            output.newLine();
            cmd = "strDesktop = WshShell.SpecialFolders(\"Desktop\")";
            output.write(cmd);
            output.newLine();
            cmd = "set oFXClink = WshShell.CreateShortcut(strDesktop & \"\\FXC Client.lnk\")";
            output.write(cmd);
            output.newLine();
            cmd = "oFXClink.TargetPath = \"" + destDir
                    + "\\FXC\\fsl\\windows\\run-FXCollaborate.bat\"";
            output.write(cmd);
            output.newLine();
            cmd = "oFXClink.WindowStyle = 1";
            output.write(cmd);
            output.newLine();
            cmd = "oFXClink.IconLocation = \"" + destDir
                    + "\\FXC\\fsl\\data\\config\\buttons\\FXCicon.ico, 0\"";
            output.write(cmd);
            output.newLine();
            cmd = "oFXClink.WorkingDirectory = \"" + destDir
                    + "\\FXC\\fsl\\windows\"";
            output.write(cmd);
            output.newLine();
            cmd = "oFXClink.Description = \"FXC Client\"";
            output.write(cmd);
            output.newLine();
            cmd = "oFXClink.Save";
            output.write(cmd);
            output.newLine();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }

        // Update fxcHome.bat in order to reflect new FXC home directory.
        file = new File(cDir, "fxcHome.bat");
        output = null;

        try {
            // fxcHome.bat is rewritten to change to destDir and switch to its drive. Its presence
            // is also what makes the next run take the add-localization path.
            output = new BufferedWriter(new FileWriter(file));
            cmd = "CD " + destDir + "\\";
            output.write(cmd);
            output.newLine();
            output.write(destDir.substring(0, destDir.indexOf(":") + 1));
            output.newLine();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
        logVerbose("FXC setup was completed");
        logVerbose("Finalizing configuration");
        // The process ends here even though the IP frame is still open, since nothing else stops
        // the AWT threads.
        System.exit(0);
    }

    // Unzip file and place output into the destination directory
    public void unzip(String zipFile, String destination) {
        // Size of both the read buffer and the output stream buffer, in bytes.
        int BUFFER = 2048;
        try {
            int count;
            BufferedOutputStream dest = null;
            FileInputStream fis = new FileInputStream(zipFile);
            ZipInputStream zis = new ZipInputStream(
                    new BufferedInputStream(fis));
            ZipEntry entry;
            File Fdestination, Fentry;

            // getNextEntry moves to the next entry, so the inner read loop below sees only the
            // current entry's bytes.
            while ((entry = zis.getNextEntry()) != null) {
                System.out.println("Extracting: " + entry);
                byte data[] = new byte[BUFFER];

                // output the file
                if (entry.isDirectory()) {
                    // create the directory
                    try {
                        // If building the path against destination throws, the entry name alone is
                        // used; the containment check then decides whether it is kept.
                        Fdestination = new File(destination, entry.getName());
                    } catch (Exception e) {
                        Fentry = new File(entry.getName());
                        Fdestination = Fentry;
                    }
                    // Entries whose names resolve outside destination, such as "../x", are logged
                    // and skipped instead of being created.
                    if (!isWithinDirectory(destination, Fdestination)) {
                        logVerbose("Skipping entry outside " + destination
                                + ": " + entry.getName());
                        continue;
                    }
                    Fdestination.mkdirs();
                    continue;
                }
                try {
                    Fdestination = new File(destination, entry.getName());
                } catch (Exception e) {
                    Fentry = new File(entry.getName());
                    Fdestination = Fentry;
                }
                if (!isWithinDirectory(destination, Fdestination)) {
                    logVerbose("Skipping entry outside " + destination
                            + ": " + entry.getName());
                    continue;
                }
                // Parent directories are created first, because an archive need not list directory
                // entries before the files inside them.
                File parentDir = Fdestination.getParentFile();
                if (parentDir != null) {
                    parentDir.mkdirs();
                }
                FileOutputStream fos = new FileOutputStream(Fdestination);
                dest = new BufferedOutputStream(fos, BUFFER);
                // read returns -1 at the end of the current entry, which ends the copy of that
                // file.
                while ((count = zis.read(data, 0, BUFFER)) != -1) {
                    dest.write(data, 0, count);
                }
                dest.flush();
                dest.close();
            }
            zis.close();
        } catch (Exception e) {
            // Any failure to open or read the archive ends the whole program.
            e.printStackTrace();
            System.exit(0);
        }
    }

    // Check that a target file resolves to a location inside the directory
    private boolean isWithinDirectory(String directory, File target)
            throws IOException {
        String basePath = new File(directory, ".").getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        return targetPath.startsWith(basePath)
                || (targetPath + File.separator).equals(basePath);
    }

    // Add wfo localization included in temporary localization file at the
    // specified ini location
    public void addLocalizationInfo(String localization, String outDir) {
        String[] temp = new String[500];
        int s = 0;
        BufferedReader input = null;
        BufferedWriter output = null;
        File file, file2;

        // Add information to the localization.txt file
        file = new File(outDir + "/FXC/fsl/data/config", "Localizations.txt");
        try {
            int len;
            input = new BufferedReader(new FileReader(file));
            // If the file is not ready, s stays 0, and the rewrite keeps none of the old lines,
            // only the new block.
            if (input.ready()) {
                temp[s] = input.readLine();
                while (temp[s] != null) {
                    s++;
                    temp[s] = input.readLine();
                } // while (temp[s] != null)
                System.err.println(s + " lines read from Localizations.txt");
            } // if (input.ready())

            input.close();

            output = new BufferedWriter(new FileWriter(file));
            for (int q = 0; q < s; q++) {
                len = temp[q].length();
                // Lines shorter than three characters are compared whole, which avoids substring
                // going past their end.
                if (len > 3) {
                    len = 3;
                }
                if (!temp[q].substring(0, len).equals(localization)) {
                    output.write(temp[q]);
                    output.newLine();
                } // if temp[q].substring(0,len).equals(localization)
            } // for int q
            // The per-localization file comes from the unzipped export archive in outDir.
            file2 = new File(outDir, "localization" + localization);
            input = new BufferedReader(new FileReader(file2));
            if (input.ready()) {
                String line = input.readLine();
                output.write("#");
                output.newLine();
                output.write("#");
                output.newLine();
                while (line != null) {
                    output.write(line);
                    output.newLine();
                    line = input.readLine();
                } // while (line != null)
            } // if (input.ready())

            input.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
    }

    // Update host file with new localiztion info
    public void updateHostsFile(String localization, String srvrIP,
            String outDir) {
        String temp[] = new String[100];
        BufferedReader input = null;
        BufferedWriter output = null;
        File file, file2;
        String answer = null, line = null;
        int i = 0, p = 0, z;

        // Look up the host name of the localization in the WFOids.txt file
        file2 = new File(outDir + "/FXC/fsl/data/config", "WFOids.txt");
        try {
            input = new BufferedReader(new FileReader(file2));
            if (input.ready()) {
                line = input.readLine();
                while (line != null) {
                    // Only a line that starts with the id is used. The host name starts two
                    // characters after the first "-" at or after index 16 and ends one character
                    // before the next "-". For "BOU" padded to index 16 followed by "- hostname -
                    // desc", z is 18 and the name is "hostname".
                    if (line.indexOf(localization) == 0) {
                        z = line.indexOf("-", 16) + 2;
                        answer = line.substring(z,
                                line.indexOf("-", z) - 1);
                        break;
                    }
                    line = input.readLine();
                } // while
            } // if
            input.close();

            file = new File(outDir + "/FXC/fsl/data/config", "Hosts.txt");
            input = new BufferedReader(new FileReader(file));
            temp[p] = input.readLine();
            while (temp[p] != null) { // Check for the IP if the user didn't
                // specify
                if (temp[p].indexOf(answer) > 0 && srvrIP == null) {
                    z = temp[p].indexOf(".", 5) - 3;
                    if (z > 0) {
                        srvrIP = temp[p].substring(z);
                    }
                }
                p++;
                // The line buffer doubles whenever it fills, so Hosts.txt can be longer than its
                // initial 100 lines.
                if (p == temp.length) {
                    temp = Arrays.copyOf(temp, p * 2);
                }
                temp[p] = input.readLine();
            }
            i = p;

            output = new BufferedWriter(new FileWriter(file));
            if (srvrIP == null) {
                // Without an IP, the host is written with an empty quoted address.
                output.write("\"" + answer + "\"        \"\"");
            } // if (srvrIP == null)
            else {
                output.write("\"" + answer + "\"        " + srvrIP);
            }
            output.newLine();
            for (int u = 0; u < i; u++) {
                // Old lines that mention the host are dropped, because the new line above replaces
                // them; lines that also contain "Backup" after the first character are kept.
                if (temp[u].indexOf(answer) < 0) {
                    output.write(temp[u]);
                    output.newLine();
                } else if (temp[u].indexOf("Backup") > 0) {
                    output.write(temp[u]);
                    output.newLine();
                } // if
            }
            input.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(0);
        }
    }

    /**
     * Opens the log under "c:" on every call: the first call overwrites it, and later calls
     * append. Each message is also printed to standard output; write errors are printed and do not
     * stop the setup.
     */
    private void logVerbose(String message) {
        try {
            if (firstPass) {
                put = new FileWriter(new File("c:", "fxcInstallLog.doc"));
                firstPass = false;
            } else {
                put = new FileWriter(new File("c:", "fxcInstallLog.doc"), true);
            }
            put.write(message + "\n");
            System.out.println(message);
            put.flush();
            put.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All work, including the final System.exit, happens inside the constructor.
     */
    public static void main(String args[]) {
        new FXCsetup();
    }
} // FXCsetup
