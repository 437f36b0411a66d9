/*
 * Installs the GTAS localization of FXC on a Windows drive, then writes the batch and VBScript
 * files that move, configure and launch it. The constructor runs the whole job. It reads
 * fxclist.txt to get the site list and the source directory, then calls unzip to extract the
 * export and map archives. Next, addLocalizationInfo and updateHostsFile merge the site into the
 * extracted config files, and FXCMOVE.bat, fxcenvirons.bat, FXCMENU.bat, FXCICON.vbs and
 * fxcHome.bat are written before the process exits. Each step logs through logVerbose, and a read
 * or write failure prints the stack trace and ends the process with System.exit(0).
 */
import java.awt.Choice;
import java.awt.Label;
import java.awt.TextField;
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
import java.net.InetAddress;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FXCsetup_GTAS {

	TextField text = null;

	String origDir, destDir, cDir, fileName, cmd, ip, fxcWFO, fxcWFOdefault;

	String title;

	Label label = null;

	/**
	 * firstPass stays true until logVerbose's first write, which decides whether the log file is
	 * truncated or appended.
	 */
	boolean lock, firstPass;

	File file;

	Choice wfo;

	/**
	 * One writer is reused for each script in turn; every block reassigns it and closes it before
	 * the next block starts.
	 */
	BufferedWriter output;

	FileWriter put;

	int answer;

	/*******************************************************************************************
	 * Constructor --- Runs the FXC installation and writes the setup scripts
	 ******************************************************************************************/

	public FXCsetup_GTAS() {
		wfo = null;
		output = null;
		put = null;
		cDir = origDir = destDir = fileName = cmd = ip = null;
		title = "FXC Installation Script";
		label = null;
		lock = false;
		firstPass = true;
		file = null;
		wfo = new Choice();
		output = null;
		put = null;
		answer = 0;

		logVerbose("Obtaining FXC configuration");

		// Default directory is "c:" (c:)
		cDir = "c:";
		logVerbose("Defining default directory as " + cDir);

		destDir = "c:";

		// obtain list of CWAs that have been installed on this system
		int count = 0;
		String status1 = null;
		logVerbose("Reading fxclist.txt from: " + cDir);
		try {
			File file = new File(cDir, "fxclist.txt");
			BufferedReader get = new BufferedReader(new FileReader(file));
			if (get.ready()) {
				status1 = get.readLine();
				while (status1 != null) {
					// Each fxclist.txt line names a zip, and the site is the text between
					// "fxcExport" and the four-character extension, so
					// "d:\\setup\\fxcExportGTAS.zip" yields "GTAS".
					status1 = status1.substring(status1.indexOf("fxcExport") + 9,
							status1.length() - 4);
					if (status1 != null) {
						if (status1.equals("GTAS")) {
							count = 1;
						}
					}
					logVerbose("Valid localization choice: " + status1);
					status1 = get.readLine();
				}
			}
		} catch (Exception e) {
			logVerbose("Error reading fxclist.txt. " + e);
			e.printStackTrace();

			System.exit(0);
		}
		// count is 1 only if some line yielded GTAS; when none did, the run logs that and carries
		// on with GTAS anyway.
		if (count == 0) {
			logVerbose("GTAS localization data could not be found");
		}

		fxcWFO = "GTAS";

		// obtain the installation source directory
		file = new File(cDir, "fxclist.txt");

		try {
			BufferedReader get = new BufferedReader(new FileReader(file));
			if (get.ready()) {
				status1 = get.readLine();
				// The source directory is everything before the character preceding "fxcExport" on
				// the first line, so the example above gives "d:\\setup"; a first line without
				// "fxcExport" makes substring throw, and the run exits.
				origDir = status1.substring(0, status1.indexOf("fxcExport") - 1);
			}
		} catch (Exception e) {
			e.printStackTrace();

			System.exit(0);
		}

		logVerbose("Defining original directory as " + origDir);

		// Get the files we need

		// Extract into destDir if fxcHome.bat already exists, otherwise into cDir
		if (new File(cDir, "fxcHome.bat").exists() == true) {
			// The maps archive comes out of the export archive, so it must be unzipped second; the
			// localization file is deleted only after addLocalizationInfo has merged it.
			unzip(origDir + "\\fxcExport" + fxcWFO + ".zip", destDir);
			unzip(destDir + "\\maps" + fxcWFO + ".zip", destDir);
			addLocalizationInfo(fxcWFO, destDir);
			new File(destDir + "\\localization" + fxcWFO).delete();
			new File(destDir + "\\maps" + fxcWFO + ".zip").delete();
		} else {
			unzip(origDir + "\\fxcExport" + fxcWFO + ".zip", cDir);
			unzip(cDir + "\\maps" + fxcWFO + ".zip", cDir);
			addLocalizationInfo(fxcWFO, cDir);
			new File(cDir + "\\localization" + fxcWFO).delete();
			new File(cDir + "\\maps" + fxcWFO + ".zip").delete();
		}

		logVerbose("All localization data for " + fxcWFO + " has been added");

		if (fxcWFOdefault == null) {
			fxcWFOdefault = fxcWFO;
		}

		// Look for and extract ip address string
		ip = null;
		if (new File(cDir, "fxcHome.bat").exists() == true) {
			// ip is null here, so updateHostsFile takes the address from a matching Hosts.txt line
			// when one exists.
			updateHostsFile(fxcWFO, ip, destDir);
		} else {
			updateHostsFile(fxcWFO, ip, cDir);
		}

		// Create a script to move FXC to the destination directory
		logVerbose("Creating script to move FXC directory to " + destDir);

		InetAddress ia = null;
		try {
			ia = InetAddress.getLocalHost();
		} catch (Exception ee) {
			logVerbose("Unable to obtain this host's ip address");
		}

		// Remove AddressAliases file unless the host address contains the known prefix
		if (ia == null || ia.toString().indexOf("203.0.113") < 0) {
			new File(cDir + "\\FXC\\fsl\\data\\config\\AddressAliases.txt").delete();
			logVerbose("Deleting AddressAliases.txt for" + ia);
		} else {
			logVerbose("Keeping AddressAliases.txt for" + ia.toString());
		}

		// Create move script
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
			// With cDir and destDir both "c:" as set above, the first branch applies and the MOVE
			// line is written commented out; a different path on the same drive gets MOVE, and
			// another drive gets a copy followed by a delete.
			if (cDir.equalsIgnoreCase(destDir)) {
				cmd = "REM MOVE " + cDir + "\\FXC " + destDir + "\\FXC";
			} else if (cDir.substring(0, 2).equals(destDir.substring(0, 2))) {
				cmd = "MOVE " + cDir + "\\FXC " + destDir + "\\FXC";
			} else {
				cmd = "XCOPY/Q/E " + cDir + "\\FXC " + destDir + "\\FXC\\";
				output.write(cmd);
				output.newLine();
				cmd = "RMDIR/Q/S " + cDir + "\\FXC";
			}
			output.write(cmd);
			output.newLine();

			output.flush();
			output.close();
		} catch (Exception ee) {
			ee.printStackTrace();
			System.exit(0);
		}

		// Create fxcenvirons.bat file
		if (new File(cDir, "fxcHome.bat").exists() == true) {
			// The same fxcHome.bat test used during extraction picks the tree, so the windows
			// directory already exists when the file is created.
			file = new File(destDir + "/FXC/fsl/windows", "fxcenvirons.bat");
		} else {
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
			cmd = "SET CLASSPATH=.;" + destDir + "\\FXC;"
					+ destDir
					+ "\\FXC\\Netcdf2All.jar;"
					+ destDir
					+ "\\FXC\\xstream-1.1.3.jar;"
					+ destDir + "\\FXC\\gif4j_light_1.0.jar";
			output.write(cmd);
			output.newLine();

			// Get java path
			String s = System.getProperty("fxc.javaPath");
			String javaPath = null;
			if (s != null) {
				javaPath = s.replace('/', '\\');

				// write path to fxcenvirons.bat
				cmd = "SET PATH=" + javaPath + ";%PATH%";
				output.write(cmd);
				output.newLine();
			}
			output.flush();
			output.close();

		} catch (Exception ee) {
			ee.printStackTrace();
			System.exit(0);
		}

		// Create FXCmenu.bat file
		file = new File(cDir, "FXCMENU.bat");
		output = null;

		// The drive is destDir up to and including the colon, so "c:" gives "c:"; it is written
		// first so the script changes drive before its CD.
		int i1 = destDir.indexOf(":");
		String drive = destDir.substring(0, i1 + 1);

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
			// Calling FXCMENU.bat with the argument add jumps to :next, which skips MenuMaker and
			// runs only Update.
			cmd = "if \"%1\"==\"add\" goto next";
			output.write(cmd);
			output.newLine();
			cmd = "java fsl.support.MenuMaker " + fxcWFO + " u";
			output.write(cmd);
			output.newLine();
			cmd = ":next";
			output.write(cmd);
			output.newLine();
			cmd = "java -cp " + destDir + "\\FXC\\fsl\\windows\\ Update " + fxcWFO;
			output.write(cmd);
			output.newLine();

			output.flush();
			output.close();
		} catch (Exception ee) {
			ee.printStackTrace();
			System.exit(0);
		}

		// Add FXC icon
		file = new File(cDir, "FXCICON.vbs");
		output = null;
		try {
			output = new BufferedWriter(new FileWriter(file));
			// The script creates a desktop shortcut named FXC Client that points at
			// run-FXCollaborate.bat and uses the FXC icon; it is only written here, not run.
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
			cmd = "oFXClink.WorkingDirectory = \"" + destDir + "\\FXC\\fsl\\windows\"";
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
		} catch (Exception ee) {
			ee.printStackTrace();
			System.exit(0);
		}

		// Generate new FXChome.bat
		file = new File(cDir, "fxcHome.bat");
		output = null;
		try {
			output = new BufferedWriter(new FileWriter(file));
			cmd = "CD " + destDir + "\\";
			output.write(cmd);
			output.newLine();
			output.write(destDir.substring(0, destDir.indexOf(":") + 1));
			output.newLine();

			output.flush();
			output.close();
		} catch (Exception ee) {
			ee.printStackTrace();
			System.exit(0);
		}

		// Verify success
		logVerbose("FXC setup was completed");

		logVerbose("Finalizing configuration");
		// The process ends here, so the constructor call in main never returns normally.
		System.exit(0);

	} // FXCsetup

	/*******************************************************************************************
	 * unzip(String src, String path): Unzips file "src" and writes its entries
	 * into directory "path".
	 ******************************************************************************************/

	public void unzip(String src, String path) {
		int BUFFER = 2048;
		try {
			BufferedOutputStream dest = null;
			FileInputStream fis = new FileInputStream(src);
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			File base;
			try {
				base = new File(path, ".");
			} catch (Exception ex) {
				base = new File(".");
			}
			// Each entry is resolved against path and checked against base, the destination
			// itself, before anything is created; an entry that would land elsewhere is reported
			// and skipped.
			while ((entry = zis.getNextEntry()) != null) {
				System.out.println("Extracting: " + entry);
				int count;
				byte data[] = new byte[BUFFER];
				if (entry.isDirectory()) {
					File dir;
					try {
						dir = new File(path, entry.getName());
					} catch (Exception ex) {
						dir = new File(entry.getName());
					}
					if (!isWithin(base, dir)) {
						System.err.println("Skipping entry outside destination: " + entry);
						continue;
					}
					dir.mkdirs();
				} else {
					File fl;
					try {
						fl = new File(path, entry.getName());
					} catch (Exception ex) {
						fl = new File(entry.getName());
					}
					if (!isWithin(base, fl)) {
						System.err.println("Skipping entry outside destination: " + entry);
						continue;
					}
					// Parent directories are created because a file entry can come before its
					// directory entry, or without one.
					File parentDir = fl.getParentFile();
					if (parentDir != null) {
						parentDir.mkdirs();
					}

					FileOutputStream fos = new FileOutputStream(fl);
					dest = new BufferedOutputStream(fos, BUFFER);
					// read returns -1 at the end of the current entry, so each file receives only
					// its own bytes, copied in 2048-byte chunks.
					while ((count = zis.read(data, 0, BUFFER)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				}
			}
			zis.close();
		} catch (Exception e) {
			e.printStackTrace();

			// Any failure, a missing archive included, ends the whole install.
			System.exit(0);
		}
	}

	/*******************************************************************************************
	 * addLocalizationInfo(String fxcWFO, String filePath): Writes site
	 * information from file "localization" + fxcWFO in directory "filePath"
	 * to Localizations.txt.
	 ******************************************************************************************/

	public void addLocalizationInfo(String fxcWFO, String filePath) {
		String[] arrayLocal;
		arrayLocal = new String[500];
		int readCount, lineCount, i, j;
		readCount = lineCount = i = j = 0;

		BufferedReader get;
		BufferedWriter output;
		File file;
		String status2 = null;
		get = null;
		output = null;
		i = j = 0;

		// Localizations.txt must already exist in the extracted tree; if it is missing, FileReader
		// throws and the process exits.
		file = new File(filePath + "/FXC/fsl/data/config", "Localizations.txt");

		try {
			// retrieve previous contents of Localizations.txt
			get = new BufferedReader(new FileReader(file));
			// The old lines are buffered before the writer below truncates the file, since opening
			// the FileWriter empties it.
			readCount = 0;
			if (get.ready()) {
				arrayLocal[readCount] = get.readLine();
				while (arrayLocal[readCount] != null) {
					readCount++;
					arrayLocal[readCount] = get.readLine();
				}
				// lineCount stays 0 when ready() is false, and then no old lines are copied back.
				lineCount = readCount;

				System.err.println(readCount + " lines read from Localizations.txt");
			}
			get.close();

			// overwrite contents of Localizations.txt
			output = new BufferedWriter(new FileWriter(file));

			// copy previous contents back, skip if equal to WFO
			j = 0;
			// A line is dropped when it starts with the site name, comparing at most the name's
			// length: "GTAS 123" is dropped, while "GT" (compared as "GT" against "GTAS") and an
			// empty line are kept. This removes the site's old entries, so a rerun does not add
			// them twice.
			for (i = 0; i < lineCount; i++) {
				j = arrayLocal[i].length();
				if (j > fxcWFO.length())
					j = fxcWFO.length();
				if (!arrayLocal[i].substring(0, j).equals(fxcWFO)) {
					output.write(arrayLocal[i]);
					output.newLine();
				}
			}

			// write updated additions
			// Read input from localization.fxcWFO

			file = new File(filePath, "localization" + fxcWFO);
			get = new BufferedReader(new FileReader(file));

			// copy line for line
			status2 = null;
			// The two "#" lines precede the site's lines and are written only when the
			// localization file has content ready.
			if (get.ready()) {
				status2 = get.readLine();
				output.write("#");
				output.newLine();
				output.write("#");
				output.newLine();
				while (status2 != null) {
					output.write(status2);
					output.newLine();
					status2 = get.readLine();
				}
			}
			get.close();

			output.flush();
			output.close();

		} catch (Exception e) {
			e.printStackTrace();

			System.exit(0);
		}

	} // addLocalizationInfo(String)

	/*******************************************************************************************
	 * updateHostsFile(String fxcWFO, String ip, String filePath): Creates site
	 * entry in Hosts.txt.
	 ******************************************************************************************/

	public void updateHostsFile(String fxcWFO, String ip, String filePath) {
		String[] arrayBuf;
		arrayBuf = new String[100];
		int count = 0;
		int i = 0;

		BufferedReader read;
		BufferedWriter output;
		String saveLine = null;
		File file;
		read = null;
		output = null;
		int j = 0;

		// WFOids.txt is searched first for the line that begins with the site name, to learn the
		// name used in Hosts.txt.
		file = new File(filePath + "/FXC/fsl/data/config", "WFOids.txt");

		try {

			// Find the site name for fxcWFO in WFOids.txt
			read = new BufferedReader(new FileReader(file));

			String line;
			if (read.ready()) {
				line = read.readLine();
				while (line != null) {
					if (line.indexOf(fxcWFO) == 0) {
						// The name starts two characters past the first hyphen at or after index
						// 16 and ends one character before the next hyphen; with hyphens at 20 and
						// 35 it is characters 22 to 33.
						j = line.indexOf("-", 16) + 2;
						saveLine = line.substring(j, line.indexOf("-", j) - 1);
					}
					// The search stops at the first matching line.
					if (saveLine != null) {
						break;
					}
					line = read.readLine();
				}
			}
			read.close();

			// Search into Hosts.txt
			file = new File(filePath + "/FXC/fsl/data/config", "Hosts.txt");
			read = new BufferedReader(new FileReader(file));

			// Read in contents of file
			arrayBuf[count] = read.readLine();
			while (arrayBuf[count] != null) {
				// Only a match past position 0 counts, and the first such line supplies the
				// address: from three characters before the first dot at or after index 5 to the
				// end of the line, so a dot at 30 gives the text from index 27. If no WFOids.txt
				// line matched, saveLine is null, indexOf throws and the run exits.
				if (arrayBuf[count].indexOf(saveLine) > 0)
					if (ip == null) {
						j = arrayBuf[count].indexOf(".", 5) - 3;
						if (j > 0) {
							ip = arrayBuf[count].substring(j);
						}
					}
				count++;
				// The buffer doubles when full, from 100 to 200 and so on, so the next readLine
				// always has a slot.
				if (count == arrayBuf.length) {
					arrayBuf = Arrays.copyOf(arrayBuf, count * 2);
				}
				arrayBuf[count] = read.readLine();
			}

			// Overwrite current hosts.txt
			output = new BufferedWriter(new FileWriter(file));

			// Create site entry
			if (ip == null) {
				// The new site entry goes first, holding either the found address or an empty
				// quoted pair.
				output.write("\"" + saveLine + "\"        " + "\"\"");
			} else {
				output.write("\"" + saveLine + "\"        " + ip);
			}
			output.newLine();

			// Write out contents except for existing site entry, keeping backup entries
			for (i = 0; i < count; i++) {
				// Old lines naming the site are dropped unless they contain "Backup" past position
				// 0, so backup entries survive while the main entry is replaced.
				if (arrayBuf[i].indexOf(saveLine) < 0) {
					output.write(arrayBuf[i]);
					output.newLine();
				} else if (arrayBuf[i].indexOf("Backup") > 0) {
					output.write(arrayBuf[i]);
					output.newLine();
				}
			}

			read.close();
			output.flush();
			output.close();

		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}

	}

	public static void main(String[] args) {
		new FXCsetup_GTAS();
	}

	/**
	 * Canonical paths resolve "." and "..", so the comparison uses real locations. The separator
	 * is appended so that base "c:\\FXC" rejects "c:\\FXCold" but accepts "c:\\FXC\\fsl"; the base
	 * itself also passes.
	 */
	private static boolean isWithin(File base, File target) throws IOException {
		String b = base.getCanonicalPath();
		String t = target.getCanonicalPath();
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return t.equals(b) || t.startsWith(prefix);
	}

	/**
	 * Each call reopens and closes the log, so every message is on disk before any System.exit;
	 * the first call truncates c:\\fxcInstallLog.doc and later calls append. Errors are printed
	 * and ignored, so logging never stops the install.
	 */
	private void logVerbose(String message) {
		try {
			if (firstPass == true) {
				// overwrite original file
				put = new FileWriter(new File("c:", "fxcInstallLog" + ".doc"));
				firstPass = false;
			} else {
				put = new FileWriter(new File("c:", "fxcInstallLog" + ".doc"), true);
			}
			put.write(message + "\n");
			System.out.println(message);
			put.flush();
			put.close();
		} catch (Exception ee) {
			ee.printStackTrace();
		}
	}
}
