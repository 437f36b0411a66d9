/*
 * Drives the installers FXCsetup and FXCsetup_GTAS on the current system, each in its own JVM
 * through JavaProcess. distribution builds a home folder holding fxclist.txt, which names the
 * distribution zip, and the zip itself, with a localization file, a nested maps zip and the config
 * files Localizations.txt, WFOids.txt and Hosts.txt. The interactive FXCsetup is started through
 * this class's main, where a daemon thread waits for each dialog component in turn and answers it.
 * The tests then compare the installed config files and the written batch and script files with
 * exact expected text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.JButton;
import org.junit.After;
import org.junit.Test;

/**
 * The Windows installers on this system: a folder named "c:" in the
 * current directory stands in for drive C, and the distribution zip is a
 * file named "D:\fxcExport<WFO>.zip".
 */
public class InstallersTest {
	/**
	 * The process of the current test; end() stops it after each test, also when an assertion
	 * failed.
	 */
	private JavaProcess program;

	@After
	public void end() {
		if (program != null) {
			program.end();
		}
	}

	/**
	 * Starts FXCsetup as on Windows (os.name is set once AWT has started)
	 * and answers its questions through its components: destination E:\apps, the
	 * first localization, no other, server address 198.51.100.7.
	 */
	public static void main(String[] args) throws Exception {
		// Done first, so AWT has started before os.name is changed on the next line.
		new Frame().getFontMetrics(new Font("Dialog", Font.PLAIN, 12));
		System.setProperty("os.name", "Windows XP");
		// The answers come from a second thread, started before FXCsetup.main, because find loops
		// until each component shows.
		Thread user = new Thread() {
			public void run() {
				try {
					// The destination field is found by its initial text; an ActionEvent then acts
					// like pressing Enter in the field.
					TextField destination = (TextField) find(TextField.class, "c:\\");
					destination.setText("E:\\apps");
					destination.dispatchEvent(new ActionEvent(destination, ActionEvent.ACTION_PERFORMED, ""));
					// The site Choice is left on its first item, and the Enter key event accepts
					// that item.
					Choice site = (Choice) find(Choice.class, null);
					site.dispatchEvent(new KeyEvent(site, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
						0, KeyEvent.VK_ENTER, '\n'));
					final JButton no = (JButton) find(JButton.class, "No");
					// doClick is run on the event dispatch thread, where Swing components are
					// meant to be used.
					EventQueue.invokeLater(new Runnable() {
						public void run() {
							no.doClick();
						}
					});
					// The server address field starts out holding a single space.
					TextField address = (TextField) find(TextField.class, " ");
					address.setText("198.51.100.7");
					address.dispatchEvent(new ActionEvent(address, ActionEvent.ACTION_PERFORMED, ""));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		// A daemon thread, so the JVM can exit when setup ends even if this thread is still
		// waiting in find.
		user.setDaemon(true);
		user.start();
		FXCsetup.main(args);
	}

	/** Waits for a showing component of the class (and text, if given). */
	private static Component find(Class<?> type, String text) throws Exception {
		while (true) {
			for (Window window : Window.getWindows()) {
				Component c = find(window, type, text);
				if (c != null) {
					// Pauses half a second after the component shows, before it is used.
					Thread.sleep(500);
					return c;
				}
			}
			// There is no deadline: if a component never shows, the wait lasts until the process
			// is ended.
			Thread.sleep(100);
		}
	}

	private static Component find(Component c, Class<?> type, String text) {
		if (c.isShowing() && type.isInstance(c) && (text == null
				|| text.equals(c instanceof TextField ? ((TextField) c).getText() : ((JButton) c).getText()))) {
			return c;
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				Component found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		// Uses the platform default charset, as read does.
		Files.write(file.toPath(), text.getBytes());
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws Exception {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
	}

	/** The distribution of one site as the installers find it. */
	private static File distribution(String wfo) throws Exception {
		File home = JavaProcess.makeHome();
		// The zip's file name in home holds the backslash and colon literally, exactly as
		// fxclist.txt lists it.
		write(new File(home, "c:/fxclist.txt"), "D:\\fxcExport" + wfo + ".zip\n");
		ByteArrayOutputStream maps = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(maps);
		// The maps zip is built in memory with the background folder and one map file, then stored
		// inside the distribution zip as maps followed by the site.
		entry(zip, "FXC/fsl/data/depictables/backgrounds/" + wfo + "/", new byte[0]);
		entry(zip, "FXC/fsl/data/depictables/backgrounds/" + wfo + "/map.dgm", "map".getBytes());
		zip.close();
		zip = new ZipOutputStream(new FileOutputStream(new File(home, "D:\\fxcExport" + wfo + ".zip")));
		// The new localization lines for the site; the expected Localizations.txt shows them
		// replacing the site's stale line.
		entry(zip, "localization" + wfo, (wfo + "  N.Hem  0  stereo new\n" + wfo + "  Regional  1  lambert new\n").getBytes());
		entry(zip, "maps" + wfo + ".zip", maps.toByteArray());
		for (String folder : new String[] {"FXC/", "FXC/fsl/", "FXC/fsl/data/", "FXC/fsl/data/config/", "FXC/fsl/windows/"}) {
			entry(zip, folder, new byte[0]);
		}
		entry(zip, "FXC/fsl/data/config/Localizations.txt",
			("# header\nDEN  N.Hem  0  stereo old\n" + wfo + "  N.Hem  0  stereo stale\n").getBytes());
		entry(zip, "FXC/fsl/data/config/WFOids.txt",
			("DEN - 5678 - OB - DENSERVER - Denver CO\n" + wfo + " - 1234 - OB - " + wfo + "SERVER - Test site\n").getBytes());
		// The expected Hosts.txt keeps the addresses of DENSERVER and of the Backup line; FXCsetup
		// replaces only the address of the site's main server line.
		entry(zip, "FXC/fsl/data/config/Hosts.txt", ("\"" + wfo + "SERVER\"        198.51.100.30\n"
			+ "\"DENSERVER\"        198.51.100.40\n\"" + wfo + "SERVER Backup\"        198.51.100.31\n").getBytes());
		zip.close();
		// c:\maps<WFO>.zip, the name the installers give the maps on Windows
		Files.createSymbolicLink(new File(home, "c:\\maps" + wfo + ".zip").toPath(), new File("c:/maps" + wfo + ".zip").toPath());
		return home;
	}

	@Test(timeout = 120000)
	public void fxcSetupInstallsTheChosenLocalizationAndWritesTheScripts() throws Exception {
		File home = distribution("BOU");
		// The 90 second wait covers the installation and the answering thread's pauses.
		program = new JavaProcess(home, "InstallersTest", new String[0]);
		assertTrue(program.getOutput(), program.closeInput(90000));
		assertTrue(program.getOutput(), program.waitForOutput("FXC setup was completed", 5000));
		File c = new File(home, "c:");
		// The stale BOU line is gone, and two # lines separate the kept lines from the new ones.
		assertEquals("# header\nDEN  N.Hem  0  stereo old\n#\n#\nBOU  N.Hem  0  stereo new\nBOU  Regional  1  lambert new\n",
			read(new File(c, "FXC/fsl/data/config/Localizations.txt")));
		// Only the main server line takes the typed address.
		assertEquals("\"BOUSERVER\"        198.51.100.7\n\"DENSERVER\"        198.51.100.40\n"
			+ "\"BOUSERVER Backup\"        198.51.100.31\n", read(new File(c, "FXC/fsl/data/config/Hosts.txt")));
		assertEquals("map", read(new File(c, "FXC/fsl/data/depictables/backgrounds/BOU/map.dgm")));
		// FXCMOVE.bat copies c:\FXC to the chosen destination and then removes the source.
		assertEquals("REM This script moves the FXC directory to the specified location\n"
			+ "IF NOT EXIST E:\\apps\\. (mkdir E:\\apps.)\nXCOPY/Q/E c:\\FXC E:\\apps\\FXC\\\nRMDIR/Q/S c:\\FXC\n",
			read(new File(c, "FXCMOVE.bat")));
		String environs = read(new File(c, "FXC/fsl/windows/fxcenvirons.bat"));
		assertTrue(environs, environs.contains("SET FXC_HOME=E:\\apps\\FXC\nSET FXA_LOCAL_SITE=BOU\n"));
		assertTrue(environs, environs.contains("E:\\apps\\FXC\\gif4j_light_1.0.jar;E:\\apps\\FXC\\jdbf.jar\n"));
		String menu = read(new File(c, "FXCMENU.bat"));
		assertTrue(menu, menu.startsWith("E:\nCD E:\\apps\\FXC\\fsl\\support\n"));
		assertTrue(menu, menu.contains("java fsl.support.MenuMaker BOU u\n:next\njava -cp E:\\apps\\FXC\\fsl\\windows\\ Update BOU\n"));
		assertTrue(read(new File(c, "FXCICON.vbs")).contains("oFXClink.TargetPath = \"E:\\apps\\FXC\\fsl\\windows\\run-FXCollaborate.bat\""));
		assertEquals("CD E:\\apps\\\nE:\n", read(new File(c, "fxcHome.bat")));
		assertTrue(read(new File(c, "fxcInstallLog.doc")).contains("Defining destination directory as E:\\apps\n"));
	}

	@Test(timeout = 60000)
	public void fxcSetupGtasInstallsWithoutQuestions() throws Exception {
		File home = distribution("GTAS");
		// The GTAS setup must remove this file, which exists before setup starts.
		File aliases = new File(home, "c:\\FXC\\fsl\\data\\config\\AddressAliases.txt");
		write(aliases, "alias\n");
		program = new JavaProcess(home, "FXCsetup_GTAS", new String[0]);
		assertTrue(program.getOutput(), program.closeInput(30000));
		assertTrue(program.getOutput(), program.waitForOutput("FXC setup was completed", 5000));
		File c = new File(home, "c:");
		assertEquals("# header\nDEN  N.Hem  0  stereo old\n#\n#\nGTAS  N.Hem  0  stereo new\nGTAS  Regional  1  lambert new\n",
			read(new File(c, "FXC/fsl/data/config/Localizations.txt")));
		assertEquals("\"GTASSERVER\"        198.51.100.30\n\"DENSERVER\"        198.51.100.40\n"
			+ "\"GTASSERVER Backup\"        198.51.100.31\n", read(new File(c, "FXC/fsl/data/config/Hosts.txt")));
		// With no destination asked, the target stays c:\ and the move line is only a REM.
		assertEquals("REM This script moves the FXC directory to the specified location\n"
			+ "IF NOT EXIST c:\\. (mkdir c:.)\nREM MOVE c:\\FXC c:\\FXC\n", read(new File(c, "FXCMOVE.bat")));
		String environs = read(new File(c, "FXC/fsl/windows/fxcenvirons.bat"));
		assertTrue(environs, environs.contains("SET FXC_HOME=c:\\FXC\nSET FXA_LOCAL_SITE=GTAS\n"));
		// The GTAS class path has no jdbf jar.
		assertFalse(environs, environs.contains("jdbf"));
		assertFalse(aliases.exists());
		assertEquals("CD c:\\\nc:\n", read(new File(c, "fxcHome.bat")));
	}

	@Test(timeout = 60000)
	public void fxcSetupGtasStopsWithoutTheListOfLocalizations() throws Exception {
		File home = JavaProcess.makeHome();
		// The c: folder has no fxclist.txt, so setup must stop before writing any script.
		new File(home, "c:").mkdirs();
		program = new JavaProcess(home, "FXCsetup_GTAS", new String[0]);
		assertTrue(program.closeInput(30000));
		assertTrue(program.getOutput(), program.waitForOutput("Error reading fxclist.txt. java.io.FileNotFoundException", 5000));
		assertFalse(new File(home, "c:/FXCMOVE.bat").exists());
	}
}
