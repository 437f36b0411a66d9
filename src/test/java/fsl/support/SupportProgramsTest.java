/*
 * Tests the fsl.support utility programs, each run in a separate JVM from a working folder laid
 * out under a fresh home from JavaProcess.makeHome, then checked through the files it writes and
 * the messages it prints. `run` starts a program through JavaProcess. `runWith` builds the java
 * command itself when a test needs extra environment variables, an extra class-path folder first,
 * or a different time limit. Files are written and read as ISO-8859-1, so each byte maps to one
 * character. The sound test registers the nested TestMixers provider only in the child JVM,
 * through a services file on that prepended folder.
 */
package fsl.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.sound.sampled.spi.MixerProvider;
import org.junit.Test;

/**
 * The fsl.support programs, each started in its own JVM from the folder
 * it expects (FXC/fsl/support), on files made here.
 */
public class SupportProgramsTest {

	private static JavaProcess run(File dir, String main, String... args) throws Exception {
		JavaProcess p = new JavaProcess(dir, main, new String[0], args);
		// The message names the main class when closeInput does not report true within 30 s.
		assertTrue(main + " did not end", p.closeInput(30000));
		return p;
	}

	/**
	 * Runs a main class with extra environment ("NAME=value") and a class
	 * path folder put first; returns its output once it ended.
	 */
	private static String runWith(File dir, String[] env, File classes, String main, long millis, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		// With no folder given, the prefix is empty and the child gets exactly the test's own
		// class path.
		command.add((classes == null ? "" : classes.getPath() + File.pathSeparator)
			+ System.getProperty("java.class.path"));
		command.add(main);
		command.addAll(Arrays.asList(args));
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.directory(dir);
		builder.redirectErrorStream(true);
		for (String e : env) {
			// Each entry is split at its first '=', so a value may itself contain '='; an entry
			// without '=' makes substring throw.
			builder.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
		}
		Process process = builder.start();
		try {
			// The output is read to its end before waiting, so the child cannot stall on a full
			// pipe; the time limit then applies to waitFor.
			byte[] out = process.getInputStream().readAllBytes();
			assertTrue(main + " did not end", process.waitFor(millis, TimeUnit.MILLISECONDS));
			return new String(out);
		} finally {
			// Forcibly ends a child still running after a failed wait or an exception.
			process.destroyForcibly();
		}
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("ISO-8859-1"));
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
	}

	/** An FXC tree with the menu files MenuMaker reads; returns fsl/support. */
	private static File menuTree() throws Exception {
		File home = JavaProcess.makeHome();
		File config = new File(home, "fsl/data/config");
		// BOU has a radar (KFTG) in radarInfoMaster.txt but DEN has none, which gives the "No
		// radar found" case in wrongInputsGetTheirOwnMessages.
		write(new File(config, "WFOids.txt"), "BOU - 1234 - OB - BOUSERVER - Boulder CO\n"
			+ "DEN - 5678 - OB - DENSERVER - Denver CO\n");
		write(new File(config, "radarInfoMaster.txt"), "KFTG BOU Denver radar\n");
		write(new File(config, "GeneralConfig.txt.template"), "TITLE FXC\nMENUOPTION CORE\n");
		write(new File(config, "extra.txt"), "\t  COMMANDITEM \"Extra\" \"\" \"\" \"load extra\"\n");
		// Tag A stands for OB and tag B for CORE; a line prefixed :A or :AB belongs to an OB site.
		// BOU's OB entry keeps the :A and :AB lines and drops "Core only".
		write(new File(config, "MasterMenu.txt"), ":A=OB\n:B=CORE\nMENUBAR \"Main %%%\"\n"
			+ ":A\t  COMMANDITEM \"Radar %%%\" \"\" \"\" \"load %%%\"\n"
			+ ":B\t  COMMANDITEM \"Core only\" \"\" \"\" \"load core\"\n"
			+ ":AB\t INCLUDE extra.txt\nEND\n");
		File support = new File(home, "fsl/support");
		support.mkdirs();
		return support;
	}

	@Test(timeout = 60000)
	public void menuMakerWritesTheMenuOfTheSiteWithItsRadar() throws Exception {
		File support = menuTree();
		JavaProcess p = run(support, "fsl.support.MenuMaker", "BOU", "u");
		assertTrue(p.getOutput(), p.waitForOutput("Exiting, completed menu creation", 20000));
		// MenuMaker ends with exit value 1 even after completing the menu.
		assertEquals(1, p.exitValue());
		// The menu goes to a folder named by the site's OB field, reached from fsl/support through
		// "..".
		String menu = read(new File(support, "../data/config/OB/MenuAndToolBars.txt"));
		// Here %%% in the labels becomes KFTG while the command's "load %%%" stays as it is, and
		// each line ends in CR LF.
		assertTrue(menu, menu.startsWith("MENUBAR \"Main KFTG\"\r\n"
			+ "\t  COMMANDITEM \"Radar KFTG\" \"\" \"\" \"load %%%\"\r\n"
			+ "\t  COMMANDITEM \"Extra\" \"\" \"\" \"load extra\"\r\n"));
		assertTrue(menu, menu.contains("END\r\n"));
		assertFalse(menu, menu.contains("Core only"));
		String general = read(new File(support, "../data/config/GeneralConfig.txt"));
		// The template's MENUOPTION value is replaced by the site's OB, padded as shown.
		assertTrue(general, general.startsWith("TITLE FXC\r\nMENUOPTION           OB\r\n"));
	}

	@Test(timeout = 60000)
	public void drawingsConvertFromCaveToFxcAndBack() throws Exception {
		File home = JavaProcess.makeHome();
		// One path with a point and a coordinate, each with x, y and z. For example, x -105.25 and
		// y 40.0 must come out as <lat>40.0</lat><lon>-105.25</lon>.
		String cave = "<list><gov.noaa.gsd.tools.glyph.NodePath><points>"
			+ "<gov.noaa.gsd.viz.common.AnnoCoordinate><x>-105.25</x><y>40.0</y><z>0.0</z>"
			+ "</gov.noaa.gsd.viz.common.AnnoCoordinate></points>"
			+ "<coord class=\"gov.noaa.gsd.viz.common.AnnoCoordinate\"><x>-100.0</x><y>35.0</y><z>1.0</z></coord>"
			+ "</gov.noaa.gsd.tools.glyph.NodePath></list>";
		File xml = new File(home, "d.xml");
		write(xml, cave);
		run(home, "fsl.support.ConvertXMLfromCAVEtoFXC", "d");
		// Whitespace between tags is removed so only structure and values are compared.
		String fxc = read(xml).replaceAll(">\\s+<", "><");
		assertTrue(fxc, fxc.contains("<fsl.tools.glyph.NodePath><points><fsl.tools.scribble.ScribbleCoordinate>"
			+ "<lat>40.0</lat><lon>-105.25</lon><z>0.0</z>"));
		assertTrue(fxc, fxc.contains("<coord class=\"fsl.tools.scribble.ScribbleCoordinate\">"
			+ "<lat>35.0</lat><lon>-100.0</lon><z>1.0</z></coord>"));
		assertFalse(fxc, fxc.contains("gov.noaa"));
		run(home, "fsl.support.ConvertXMLfromFXCtoCAVE", "d");
		// Dropping the XML declaration and collapsing whitespace leaves a text that must equal the
		// input exactly after the round trip.
		String back = read(xml).replaceAll(">\\s+<", "><").replaceFirst("<\\?xml[^>]*\\?>", "").trim();
		assertEquals(cave, back);
	}

	/** All maps of BOU, drawn by the stand-in mapGen (stubs/mapGen) that CreateLocalMaps starts from fsl/support. */
	@Test(timeout = 90000)
	public void createLocalMapsWritesTheMapsOfEachScaleThroughMapGen() throws Exception {
		File home = JavaProcess.makeHome();
		for (String dir : new String[] {"config", "fonts"}) {
			new File(home, "fsl/data/" + dir).mkdirs();
			// These folders are read relative to the test's own working directory, and the tree
			// under home gets copies of them.
			for (File setting : new File("fsl/data/" + dir).listFiles()) {
				Files.copy(setting.toPath(), new File(home, "fsl/data/" + dir + "/" + setting.getName()).toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Appends two map entries, numbered 1440 and 1500, to the copied Maps.txt; 1500 is the map
		// painted at the end of this test.
		Files.write(new File(home, "fsl/data/config/Maps.txt").toPath(),
			("Topo  1440 n IFF T,CT_Hi_Res_Topo 0-1 - Hi_Res_Topo.iff\n"
			+ "Grid  1500 n DGM \"\"               0-1 - latlon_grid.dgm\n").getBytes(), StandardOpenOption.APPEND);
		File common = new File(home, "fsl/data/depictables/backgrounds/FSL");
		write(new File(common, "CT_Hi_Res_Topo.0"), "topo colors");
		write(new File(common, "SkewT_Background.ALL.dgm"), "skewT");
		write(new File(common, "Profiler_Background.ALL.dgm"), "profiler");
		File support = new File(home, "fsl/support");
		support.mkdirs();
		// COPY_ATTRIBUTES carries over the file's permissions where the file system supports them,
		// so the copy stays runnable.
		Files.copy(new File("stubs/mapGen").toPath(), new File(support, "mapGen").toPath(), StandardCopyOption.COPY_ATTRIBUTES);

		// CreateLocalMaps gets the class path and Java home through its environment.
		String out = runWith(support, new String[] {"CLASSPATH=" + System.getProperty("java.class.path"),
			"JAVA_HOME=" + System.getProperty("java.home")}, null,
			"fsl.support.CreateLocalMaps", 60000, "BOU");
		File bou = new File(home, "fsl/data/depictables/backgrounds/BOU");
		for (int scale = 0; scale < 2; scale++) {
			// the 512 rows of the topography squeezed into 460, its last row kept
			ByteBuffer iff = ByteBuffer.wrap(Files.readAllBytes(new File(bou, "Hi_Res_Topo." + scale + ".iff").toPath()));
			// The file starts with two ints, 512 then 460, followed by pixel bytes row by row. The
			// last row's first byte is at 8 + 459 * 512 = 235016.
			assertEquals(out, 512, iff.getInt(0));
			assertEquals(460, iff.getInt(4));
			assertEquals(255, iff.get(8 + 459 * 512) & 0xff);
			assertEquals("topo colors", read(new File(bou, "CT_Hi_Res_Topo." + scale)));
		}
		assertEquals("skewT", read(new File(bou, "SkewT_Background.ALL.dgm")));
		assertEquals("profiler", read(new File(bou, "Profiler_Background.ALL.dgm")));
		// Each "Deleting:" line names a file that must no longer exist; four are expected over the
		// two scales.
		Matcher deleted = Pattern.compile("Deleting: (\\S+)").matcher(out);
		int exports = 0;
		for (; deleted.find(); exports++) {
			assertFalse(deleted.group(1), new File(deleted.group(1)).exists());
		}
		assertEquals(out, 4, exports);

		// a map that can't be written (XYZ has no folder of backgrounds) ends the program
		out = runWith(support, new String[] {"CLASSPATH=" + System.getProperty("java.class.path"),
			"JAVA_HOME=" + System.getProperty("java.home")}, null, "fsl.support.CreateLocalMaps", 60000,
			"XYZ", "0", "1440", "CT_Topo");
		assertTrue(out, out.contains("Can't write map file"));
		// The program stops at the failing map, before any deletion is reported.
		assertFalse(out, out.contains("Deleting:"));

		// the grid of the Regional scale painted through MapGenerator
		File painted = new File(home, "grid.png");
		// Paints map 1500 into a PNG file without a display.
		JavaProcess paint = new JavaProcess(home, "fsl.depict.DepictableRun", new String[] {"java.awt.headless=true"},
			"MAP", "1500", "map:", painted.getPath());
		assertTrue(paint.closeInput(30000));
		assertTrue(paint.getOutput(), paint.getOutput().contains("backgrounds/BOU/latlon_grid.1.dgm"));
		BufferedImage image = ImageIO.read(painted);
		int yellow = 0;
		// Counts pure-yellow pixels in the top-left 400 by 380 area; more than 1000 is taken as a
		// drawn grid.
		for (int y = 0; y < 380; y++) {
			for (int x = 0; x < 400; x++) {
				yellow += ((image.getRGB(x, y) & 0xffffff) == 0xffff00 ? 1 : 0);
			}
		}
		assertTrue("grid of " + yellow + " pixels", yellow > 1000);
	}

	/** The one mixer the test provider below gives. */
	private static final Mixer.Info INFO = new Mixer.Info("Test Mixer", "FXC test", "A mixer of the test", "1.0") {
	};

	/** A mixer provider for SoundInfo to list, registered only in SoundInfo's own JVM. */
	public static class TestMixers extends MixerProvider {
		/**
		 * The class is public and static with an implicit no-argument constructor, so the service
		 * loader of SoundInfo's JVM can create it.
		 */
		public Mixer.Info[] getMixerInfo() {
			return new Mixer.Info[] {INFO};
		}

		public Mixer getMixer(Mixer.Info info) {
			// Compares by identity, so only the INFO instance above is accepted.
			if (info != INFO) {
				throw new IllegalArgumentException("not this provider's mixer");
			}
			// 8000 Hz, 8-bit, mono, signed, big-endian.
			final AudioFormat format = new AudioFormat(8000.0f, 8, 1, true, true);
			final Line.Info[] sources = {new DataLine.Info(SourceDataLine.class, format)};
			final Line.Info[] targets = {new DataLine.Info(TargetDataLine.class, format)};
			// A dynamic proxy implements Mixer, and the handler answers only the methods the
			// listing needs.
			return (Mixer) Proxy.newProxyInstance(Mixer.class.getClassLoader(), new Class<?>[] {Mixer.class},
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						String name = method.getName();
						if (name.equals("getMixerInfo")) {
							return INFO;
						} else if (name.equals("getSourceLineInfo") && args == null) {
							return sources;
						} else if (name.equals("getTargetLineInfo") && args == null) {
							return targets;
						} else if (name.equals("isLineSupported")) {
							// The line is supported when it matches either the source or the
							// target info.
							return targets[0].matches((Line.Info) args[0]) || sources[0].matches((Line.Info) args[0]);
						} else if (name.equals("equals")) {
							// equals and hashCode are by identity, consistent with each other.
							return proxy == args[0];
						} else if (name.equals("hashCode")) {
							return System.identityHashCode(proxy);
						} else if (name.equals("toString")) {
							return "Test mixer";
						} else if (method.getReturnType() == boolean.class) {
							return false;
						} else if (method.getReturnType() == int.class) {
							return 0;
						}
						return null;
					}
				});
		}
	}

	@Test(timeout = 60000)
	public void soundInfoListsTheMixersWithTheirLines() throws Exception {
		File home = JavaProcess.makeHome();
		File classes = new File(home, "provider");
		// The services file names TestMixers; runWith puts this folder first on the child's class
		// path so the file is found there.
		write(new File(classes, "META-INF/services/javax.sound.sampled.spi.MixerProvider"),
			TestMixers.class.getName() + "\n");
		String out = runWith(home, new String[0], classes, "fsl.support.SoundInfo", 30000);
		assertTrue(out, out.contains("Mixer Test Mixer, version 1.0:\nVendor Name: FXC test\n"
			+ "Description: A mixer of the test\nRequested line is supported\n  Source lines:\n"
			+ "    interface SourceDataLine supporting format PCM_SIGNED 8000.0 Hz"));
		assertTrue(out, out.contains("  Target lines:\n    interface TargetDataLine supporting format"));
	}

	/** The backgrounds of three sites, BOU and DEN with enough maps to be offered. */
	private static File dialogTree() throws Exception {
		File home = JavaProcess.makeHome();
		for (String site : new String[] {"BOU", "DEN"}) {
			// BOU and DEN get 21 empty map files each, XX only one.
			for (int i = 0; i < 21; i++) {
				write(new File(home, "fsl/data/depictables/backgrounds/" + site + "/map" + i), "");
			}
		}
		write(new File(home, "fsl/data/depictables/backgrounds/XX/map0"), "");
		// StartupDialogChoice writes fxcWfo into this folder.
		new File(home, "fsl/linux").mkdirs();
		File support = new File(home, "fsl/support");
		support.mkdirs();
		return support;
	}

	@Test(timeout = 60000)
	public void startupDialogChoiceWritesTheDefaultSiteAfterItsWait() throws Exception {
		File support = dialogTree();
		long start = System.currentTimeMillis();
		runWith(support, new String[] {"FXA_LOCAL_SITE=BOU"}, null, "fsl.support.StartupDialogChoice", 30000);
		// The program must have taken at least 5 s before it ended.
		assertTrue(System.currentTimeMillis() - start >= 5000);
		assertEquals("BOU", read(new File(support, "../linux/fxcWfo")));
	}

	@Test(timeout = 60000)
	public void startupDialogNasaWritesKennedyAfterItsWait() throws Exception {
		File support = dialogTree();
		runWith(support, new String[0], null, "fsl.support.StartupDialogNASA", 40000);
		// Without the site variable, the result file is written into fsl/support itself rather
		// than into fsl/linux.
		assertEquals("KSC", read(new File(support, "fxcWfo")));
	}

	@Test(timeout = 120000)
	public void wrongInputsGetTheirOwnMessages() throws Exception {
		File support = menuTree();
		// Each row gives the main class, the message expected in its output, then the arguments;
		// for example, the first row runs MenuMaker with no arguments.
		String[][] cases = {
			{"fsl.support.MenuMaker", "Please specify localization"},
			{"fsl.support.MenuMaker", "No menu found for localization XXX", "XXX", "u"},
			{"fsl.support.MenuMaker", "No radar found for localization DEN", "DEN"},
			{"fsl.support.ConvertXMLfromCAVEtoFXC", "No file name specified."},
			{"fsl.support.ConvertXMLfromFXCtoCAVE", "Error while reading in XML file as text", "none"},
			{"fsl.support.ConvertXMLfromCAVEtoFXC", "coordinates node does not include", "bad"},
			{"fsl.support.CreateLocalMaps", "Can't start mapGen process", "BOU", "0", "1440", "CT_Topo"},
		};
		// A coordinate node with x and z but no y, used by the "bad" case.
		write(new File(support, "bad.xml"), "<a><c><x>1</x><z>0</z></c></a>");
		for (String[] c : cases) {
			String[] args = new String[c.length - 2];
			System.arraycopy(c, 2, args, 0, args.length);
			JavaProcess p = run(support, c[0], args);
			assertTrue(c[0] + ": " + p.getOutput(), p.waitForOutput(c[1], 20000));
		}
		// None of the failing MenuMaker runs got as far as writing GeneralConfig.txt.
		assertFalse(new File(support, "../data/config/GeneralConfig.txt").exists());
	}
}
