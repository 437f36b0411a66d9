/*
 * Runs each command-line tool of the default package in a separate JVM inside a fresh folder from
 * JavaProcess.makeHome, then checks the files it writes and the text it prints. Each test writes
 * its input with write and starts the tool through run, which fails unless the process ends within
 * 30 seconds of its input being closed. Results are read back with read or waitForOutput. The
 * class is also a main class: started as CommandLineProgramsTest, it sets GridKeyConversion's
 * static input file and then calls that program's main, so the grid-key tests can point it at a
 * file of their own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;

/**
 * The command-line programs of the default package, each started in its
 * own JVM in a folder made here, as a user starts it.
 */
public class CommandLineProgramsTest {

	/** GridKeyConversion with its input file pointed at args[0]. */
	public static void main(String[] args) {
		// Set before main is called, because main is handed only args[1] and args[2], which are
		// the site and the key range in the tests below.
		GridKeyConversion.file = new File(args[0]);
		GridKeyConversion.main(new String[] {args[1], args[2]});
	}

	/**
	 * Starts main in dir with no extra system properties, closes its input and waits up to 30
	 * seconds. A tool still running after that fails the test with its name. The process is
	 * returned so callers can read its output.
	 */
	private static JavaProcess run(File dir, String main, String... args) throws Exception {
		JavaProcess p = new JavaProcess(dir, main, new String[0], args);
		assertTrue(main + " did not end", p.closeInput(30000));
		return p;
	}

	/**
	 * Missing parent folders are made first, so paths such as FXC/fsl/data/config/WFOids.txt can
	 * be written into an empty home.
	 */
	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		// ISO-8859-1 maps each char below 256 to one byte, so \r, \n and the text reach the file
		// exactly as written, and read gives them back unchanged.
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	@Test(timeout = 60000)
	public void removeCRWritesTheFileWithLineFeedsOnly() throws Exception {
		File dir = JavaProcess.makeHome();
		// Four lines: two with text, an empty one between CR LF pairs, and a last one with no line
		// end, hence "Wrote 4 lines". The result goes to the input's name plus HP.
		write(new File(dir, "in.txt"), "line one\r\nline two\r\n\r\nlast");
		JavaProcess p = run(dir, "RemoveCR", "in.txt");
		assertTrue(p.getOutput(), p.waitForOutput("Wrote 4 lines", 5000));
		assertEquals("line one\nline two\n\nlast", read(new File(dir, "in.txtHP")));
		// A 300-character line must come through whole, with only its CR removed.
		write(new File(dir, "long.txt"), "x".repeat(300) + "\r\nend");
		run(dir, "RemoveCR", "long.txt");
		assertEquals("x".repeat(300) + "\nend", read(new File(dir, "long.txtHP")));
	}

	@Test(timeout = 60000)
	public void unZipExtractsUnderTheTargetFolder() throws Exception {
		File dir = JavaProcess.makeHome();
		// Holds an explicit folder entry d/, a file under it, a file at the top, and a file whose
		// folder e/ has no entry. UnZip must make the folders below out for all three files.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "ok.zip")));
		zip.putNextEntry(new ZipEntry("d/"));
		zip.putNextEntry(new ZipEntry("d/a.txt"));
		zip.write("hello".getBytes());
		zip.putNextEntry(new ZipEntry("t.txt"));
		zip.write("top".getBytes());
		// no entry of its own for the folder e/
		zip.putNextEntry(new ZipEntry("e/b.txt"));
		zip.write("deep".getBytes());
		zip.close();
		run(dir, "UnZip", "ok.zip", "out");
		assertEquals("hello", read(new File(dir, "out/d/a.txt")));
		assertEquals("top", read(new File(dir, "out/t.txt")));
		assertEquals("deep", read(new File(dir, "out/e/b.txt")));
	}

	@Test(timeout = 60000)
	public void countLinesPrintsTenLinesFromTheOneAsked() throws Exception {
		File dir = JavaProcess.makeHome();
		StringBuffer text = new StringBuffer();
		for (int i = 1; i <= 15; i++) {
			text.append("Line number " + i + (i == 3 ? "x".repeat(300) : "") + "\n");
		}
		write(new File(dir, "f.txt"), text.toString());
		JavaProcess p = run(dir, "CountLines", "f.txt", "1", "HP");
		assertTrue(p.getOutput(), p.waitForOutput("ine number 10", 5000));
		// "Line number 1" is 13 characters, so characters 2 to 61 give "ine number 1" (12
		// characters) plus 48 spaces, padding it to the 60 that each line prints.
		String out = p.getOutput();
		// characters 2 to 61 of each line, the first line padded like the others
		assertTrue(out, out.contains("\nine number 1" + " ".repeat(48) + "\n"));
		assertFalse(out, out.contains("ine number 11"));
	}

	@Test(timeout = 60000)
	public void countCodeCountsCodeCommentAndBlankLines() throws Exception {
		File dir = JavaProcess.makeHome();
		// Every folder in this list is made under root, the folder passed to CountCode, and each
		// stays empty except for the two files written below.
		String[] folders = {"ucar/multiarray", "ucar/netcdf", "fsl/broadcast", "fsl/chat", "fsl/dispatch",
			"fsl/gui", "fsl/main", "fsl/support", "fsl/util", "fsl/bundle", "fsl/depict", "fsl/fac",
			"fsl/tools/baseline", "fsl/tools/glyph", "fsl/tools/point", "fsl/tools/scribble", "fsl/tools/slide"};
		for (String folder : folders) {
			new File(dir, "root/" + folder).mkdirs();
		}
		write(new File(dir, "root/fsl/chat/A.java"), "// c1\n/* c2\n * c3 */\nint x;\n\n   y();\n");
		write(new File(dir, "root/fsl/util/notes.txt"), "not counted\n");
		JavaProcess p = run(dir, "CountCode", "root");
		assertTrue(p.getOutput(), p.waitForOutput("TOTAL FILES (1)", 5000));
		assertTrue(p.getOutput(), p.getOutput().contains("2\t3\t1\tA.java"));
	}

	@Test(timeout = 60000)
	public void gridKeyConversionKeepsTheKeysOfTheRangeAndSite() throws Exception {
		File dir = JavaProcess.makeHome();
		// Each line is a key, a description and one more field, split by |. Only AAAAAAAAAA and
		// CCCCCCCCCC are expected in the output: ZZZZZZZZZZ and DDDDDDDDDD lie outside the key
		// range, and all four keys starting BBBBBBBBB are dropped as well.
		write(new File(dir, "keys.txt"),
			"ZZZZZZZZZZ|BOU 500MB before the range (m)|x\n"
			+ "AAAAAAAAAA|BOU 500MB Height contours (m)|x\n"
			+ "BBBBBBBBB1|BOU 700MB Height contours (m)|x\n"
			+ "BBBBBBBBB2|BOU Sat Img IR (C)|x\n"
			+ "BBBBBBBBB3|DEN 500MB Height contours (m)|x\n"
			+ "BBBBBBBBB4|BOU _Sfc Temp (F)|x\n"
			+ "CCCCCCCCCC|BOU Sfc Wind point-A (kts)|x\n"
			+ "DDDDDDDDDD|BOU Sfc Temp (F)|x\n");
		// Runs this class's main, which feeds keys.txt to GridKeyConversion with site BOU and the
		// range AAAAAAAAAA-CCCCCCCCCC.
		JavaProcess p = run(dir, "CommandLineProgramsTest", "keys.txt", "BOU", "AAAAAAAAAA-CCCCCCCCCC");
		assertTrue(p.getOutput(), p.waitForOutput("lines read is: 7", 5000));
		// 2 lines written of 7 read is 200 / 7 = 28.57 percent, shown as 28.
		assertTrue(p.getOutput(), p.getOutput().contains("lines written is: 2 (28%)"));
		// Each written key keeps the text between the site and the unit, in quotes: "(m)" and
		// "(kts)" are cut, and point-A becomes pointA.
		assertEquals("AAAAAAAAAA   P     \"500MB Height contours\"\n"
			+ "CCCCCCCCCC   P     \"Sfc Wind pointA\"\n", read(new File(dir, "BOUdepictKeys.txt")));
	}

	@Test(timeout = 60000)
	public void raobKeyConversionWritesKeysAndMenuItemsWithTheStationName() throws Exception {
		File dir = JavaProcess.makeHome();
		// Each station line is padded to 60 columns before its name, and the first two lines are
		// headers. The station number becomes a key padded to 10 digits, as in 0000009123.
		write(new File(dir, "raob.txt"), "RAOB STATION LIST\r\nheader\r\n"
			+ String.format("%-60s", " 9123") + "DENVER (XX)\r\n"
			+ String.format("%-60s", " 9456") + "GRAND JUNCTION (XX)\r\n");
		// Only the menu line with 9456 starting after 17 spaces gets a COMMANDITEM, and it carries
		// the name as the station list spells it. The MENU line and the short line give nothing.
		write(new File(dir, "menu.txt"), "MENU \"Raobs\"\r\n"
			+ " ".repeat(17) + "9456 Grand Junction\r\nshort\r\n");
		run(dir, "RaobKeyConversion", "raob.txt", "menu.txt");
		// Outputs go to each input's name plus New. The key file ends its lines with \n, while the
		// menu file keeps \r\n.
		assertEquals("0000009123 V yyyyyy :DENVER\n0000009456 V yyyyyy :GRAND JUNCTION\n",
			read(new File(dir, "raob.txtNew")));
		assertEquals("\t\t\t\t\tCOMMANDITEM \"GRAND JUNCTION\" \"\" \"\" \"load GRAND JUNCTION\"\r\n",
			read(new File(dir, "menu.txtNew")));
	}

	@Test(timeout = 60000)
	public void updateAddsTheSiteServerToTheMenuOnce() throws Exception {
		File home = JavaProcess.makeHome();
		// Update is started in FXC/fsl/windows, and WFOids.txt and the OB menu file are written
		// under FXC/fsl/data/config of the same tree.
		File windows = new File(home, "FXC/fsl/windows");
		windows.mkdirs();
		// The BOU line names menu type OB, which matches the menu file's folder, and server
		// BOUSERVER, which is the server to add.
		write(new File(home, "FXC/fsl/data/config/WFOids.txt"), "BOU - 1234 - OB - BOUSERVER - Boulder CO\n");
		File menu = new File(home, "FXC/fsl/data/config/OB/MenuAndToolBars.txt");
		write(menu, "SERVERS \\\n\"OTHER\" \\\n  # Insert servers here\nEND\n");
		run(windows, "Update", "BOU");
		// The server is added as a quoted line ending in a backslash, just before the insertion
		// marker.
		String expected = "SERVERS \\\n\"OTHER\" \\\n\"BOUSERVER\" \\\n  # Insert servers here\nEND\n";
		assertEquals(expected, read(menu));
		// A second run must leave the menu unchanged, so the server appears only once.
		run(windows, "Update", "BOU");
		assertEquals(expected, read(menu));
	}

	@Test(timeout = 120000)
	public void wrongInputsGetTheirOwnMessages() throws Exception {
		File dir = JavaProcess.makeHome();
		write(new File(dir, "f.txt"), "one\n");
		// Each row holds the main class, the message it must print, and then its arguments. Rows
		// with no arguments test the usage messages.
		String[][] cases = {
			{"RemoveCR", "Usage: java RemoveCR 'filename'"},
			{"RemoveCR", "File exception: java.io.FileNotFoundException", "none.txt"},
			{"CountLines", "Specify: filename, desired line, HP or PC"},
			{"CountLines", "Please specify HP or PC", "f.txt", "1", "XX"},
			{"CountCode", "Specify: FXC root directory"},
			{"RaobKeyConversion", "Usage: java RaobKeyConversion filename [menuFile]"},
			{"CommandLineProgramsTest", "Range string is not valid", "f.txt", "BOU", "AAAA-CCCC"},
			{"CommandLineProgramsTest", "File Exception: java.io.FileNotFoundException", "none.txt", "BOU",
				"AAAAAAAAAA-CCCCCCCCCC"},
		};
		for (String[] c : cases) {
			// The arguments are the row from index 2 on, so a row of length 2 gives an empty
			// array.
			String[] args = new String[c.length - 2];
			System.arraycopy(c, 2, args, 0, args.length);
			JavaProcess p = run(dir, c[0], args);
			assertTrue(c[0] + ": " + p.getOutput(), p.waitForOutput(c[1], 5000));
		}

		// An entry named ../escape.txt would land in dir, beside out, so UnZip must refuse it and
		// leave no escape.txt there.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "bad.zip")));
		zip.putNextEntry(new ZipEntry("../escape.txt"));
		zip.close();
		JavaProcess p = run(dir, "UnZip", "bad.zip", "out");
		assertTrue(p.getOutput(), p.waitForOutput("Entry is outside the target directory", 5000));
		assertFalse(new File(dir, "escape.txt").exists());

		File windows = new File(dir, "FXC/fsl/windows");
		windows.mkdirs();
		write(new File(dir, "FXC/fsl/data/config/WFOids.txt"), "BOU - 1234 - OB - BOUSERVER - Boulder CO\n");
		// XXX is not in WFOids.txt, and the test expects the menu-type message in that case.
		p = run(windows, "Update", "XXX");
		assertTrue(p.getOutput(), p.waitForOutput("All localizations must use the same menu type", 5000));
	}
}
