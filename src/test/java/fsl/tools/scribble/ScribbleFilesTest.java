package fsl.tools.scribble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import fsl.JavaProcess;
import fsl.tools.glyph.AreaOfResponsibilityPolygon;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The drawing tool's files and exports, with a Dispatcher and a
 * ScribbleServer on 127.0.0.1: the tool (ScribbleToolRun) is driven as
 * DisplayManager drives it, and answers the file choosers and dialogs it
 * shows (under Xvfb in CI) as its user would.
 */
public class ScribbleFilesTest {
	/**
	 * Processes in start order, so end can stop them newest first.
	 */
	private final ArrayList<JavaProcess> processes = new ArrayList<JavaProcess>();
	/**
	 * Set only by the test that records HTTP posts; end stops it if it was created.
	 */
	private HttpServer http;
	private File home;
	private JavaProcess tool;
	/**
	 * The Dispatcher port of the current test.
	 */
	private int port;

	@Before
	public void display() {
		// Every test here shows file choosers or dialogs, so the whole class is skipped when
		// headless, before any process starts.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	@After
	public void end() {
		for (int i = processes.size() - 1; i >= 0; i--)
			processes.get(i).end();
		if (http != null)
			http.stop(0);
	}

	/**
	 * Makes fxc.home with the settings the tool reads.
	 */
	private void makeHome() throws Exception {
		home = JavaProcess.makeHome();
		for (String name : new String[] {"Localizations.txt", "WFODomains.txt", "USAFIPSCodes.txt",
			"buttons/redLED.png", "buttons/greenLED.png"}) {
			File file = new File(home, "fsl/data/config/" + name);
			// Some names sit in subdirectories such as buttons/, so the parent directory is
			// created first.
			file.getParentFile().mkdirs();
			Files.copy(new File("fsl/data/config", name).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The folder the web KMZ and the canned Graphic_B drawing are written to.
		new File(home, "fsl/data/depictables/dgm").mkdirs();
		// What DGMDepictable reads to turn a DGM into glyphs: the general settings and its stroke fonts.
		Files.copy(new File("fsl/data/config/GeneralConfig.txt.template").toPath(),
			new File(home, "fsl/data/config/GeneralConfig.txt.template").toPath());
		new File(home, "fsl/data/fonts").mkdirs();
		for (File font : new File("fsl/data/fonts").listFiles())
			Files.copy(font.toPath(), new File(home, "fsl/data/fonts/" + font.getName()).toPath());
	}

	/**
	 * Starts the Dispatcher and the ScribbleServer on the first two ports and
	 * the tool on the third, with the environment given.
	 */
	private void start(int port, Map<String, String> environment) throws Exception {
		this.port = port;
		// Keeps a home a test has already made and filled with its own files.
		if (home == null)
			makeHome();
		processes.add(new JavaProcess(home, "fsl.net.Dispatcher", new String[] {"fxc.transceiver.receiverport=" + port}));
		JavaProcess.waitForPort(port, 20000);
		JavaProcess server = new JavaProcess(home, "fsl.tools.scribble.ScribbleServer",
			new String[] {"fxc.transceiver.receiverport=" + (port + 1)}, "raw://127.0.0.1:" + port);
		processes.add(server);
		assertTrue(server.getOutput(), server.waitForOutput("Scribble server ready", 20000));
		// The environment map is handed to the tool process; the CAP test uses it to pass
		// CLASSPATH.
		tool = new JavaProcess(home, "fsl.tools.scribble.ScribbleToolRun",
			new String[] {"fxc.transceiver.receiverport=" + (port + 2)}, environment,
			new File("src/test/resources/fsl/tools/scribble/DrawingMenu.txt").getAbsolutePath(),
			"raw://127.0.0.1:" + port);
		processes.add(tool);
		assertTrue(tool.getOutput(), tool.waitForOutput("\nCONNECTED", 30000));
	}

	/**
	 * Sends lines to the tool and returns what it answered to them, once the
	 * last is done.
	 */
	private String ask(String... lines) throws Exception {
		// Output written before the lines were sent is ignored, so old DONE lines are not counted.
		int from = tool.getOutput().length();
		for (String line : lines)
			tool.send(line);
		// The last line may have been sent before too.
		String done = "DONE " + lines[lines.length - 1] + "\n";
		// Counts how often the last line appears among those sent; for the save step with
		// saveDrawing twice, times is 2, so the wait lasts until both saves have printed DONE.
		int times = 0;
		for (String line : lines)
			if (line.equals(lines[lines.length - 1]))
				times++;
		long end = System.currentTimeMillis() + 60000;
		// count also counts overlapping matches, but a DONE line ending in a newline cannot
		// overlap with itself.
		while (count(tool.getOutput().substring(from), done) < times) {
			assertTrue(tool.getOutput().substring(from), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		return tool.getOutput().substring(from);
	}

	/** The glyphs the tool lists, without the rest of its answer. */
	private String list() throws Exception {
		// Keeps only the LIST and ITEM lines, so two lists taken at different times compare equal
		// with assertEquals.
		StringBuffer list = new StringBuffer();
		for (String line : ask("list").split("\n"))
			if (line.startsWith("LIST ") || line.startsWith("ITEM "))
				list.append(line).append('\n');
		return list.toString();
	}

	private static String find(String text, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(text);
		assertTrue("no " + pattern + " in\n" + text, m.find());
		// Returns group 1 when the pattern has a group and the whole match otherwise.
		return m.group(m.groupCount() > 0 ? 1 : 0);
	}

	private static int count(String text, String part) {
		int n = 0;
		// Restarts the search one character past each hit, so count("aaa", "aa") is 2.
		for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1))
			n++;
		return n;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Draws a closed polygon with corners 250,250, 350,250 and 350,350, ended by a double click,
	 * and leaves the move tool selected.
	 */
	private static final String[] POLYGON = {"choice drawing actionSelect|polygon", "release 250 250 1",
		"click 250 250 1 1", "release 350 250 1", "click 350 250 1 1", "release 350 350 1", "press 350 350 1",
		"release 350 350 1", "click 350 350 2 1", "choice drawing actionSelect|moveGlyph"};

	@Test(timeout = 240000)
	public void drawingsSavedAsFXDAndXMLOpenWithTheSameGlyphs() throws Exception {
		makeHome();
		// A 20 by 20 image of one colour, which the pixel check later reads back where the image
		// glyph was placed.
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				image.setRGB(x, y, 0xff0000);
		ImageIO.write(image, "png", new File(home, "red.png"));
		start(15800, new HashMap<String, String>());
		ask("choice drawing actionSelect|line", "release 100 100 1", "click 100 100 1 1", "release 200 150 1",
			"choice drawing creation color|0 255 0", POLYGON[0], POLYGON[1], POLYGON[2], POLYGON[3], POLYGON[4],
			POLYGON[5], POLYGON[6], POLYGON[7], POLYGON[8],
			"choice drawing actionSelect|windBarb", "release 500 500 1", "move 520 450", "release 530 440 1",
			"choice drawing actionSelect|annotation", "release 200 500 1", "type Snow", "press 50 50 1",
			"release 50 50 1",
			"answer file " + new File(home, "red.png"), "choice drawing actionSelect|image", "release 500 100 1",
			"choice drawing actionSelect|moveGlyph");
		String drawing = list();
		// The line comes first and keeps the default white, since the green colour was chosen
		// after it was drawn.
		assertTrue(drawing, drawing.startsWith("LIST 5\nITEM Line frame=-1000 color=255,255,255 points=2"));
		assertTrue(drawing, drawing.contains("ITEM Path frame=-1000 color=0,255,0 points=3 closed=true"));
		assertTrue(drawing, drawing.contains("ITEM WindBarb frame=-1000 color=0,255,0 speed="));
		assertTrue(drawing, drawing.contains("ITEM Annotation frame=-1000 color=0,255,0 text=Snow "));
		assertTrue(drawing, drawing.contains("ITEM Bitmap frame=-1000 "));

		// Saved as .fxd (the extension added) with its DGM copy, and as .xml.
		String saved = ask("answer file " + new File(home, "storm") + "|DGM copies", "command drawing saveDrawing",
			"answer file " + new File(home, "storm.xml"), "command drawing saveDrawing");
		assertTrue(saved, saved.contains("OPTION Save DGM copies as well=true"));
		assertTrue(new File(home, "storm.fxd").isFile());
		// The image glyph's picture is saved as a separate PNG next to the drawing.
		assertTrue(new File(home, "storm-image1.png").isFile());
		assertTrue(read(new File(home, "storm.xml")).contains("<fsl.tools.glyph.WindBarb>"));

		// Each opens into an empty drawing with the same glyphs, the image included.
		for (String name : new String[] {"storm.fxd", "storm.xml"}) {
			// newDrawing must empty the drawing, so the glyphs listed afterwards can only come
			// from the opened file.
			String erased = ask("command drawing newDrawing", "list");
			assertTrue(erased, erased.contains("LIST 0\n"));
			ask("answer file " + new File(home, name), "command drawing openDrawing");
			assertEquals(name, drawing, list());
			// 500,100 is where the image was put, so this pixel shows the image was loaded back as
			// well.
			assertTrue(name, ask("pixel 500 100").contains("PIXEL 500 100 255 0 0"));
		}

		// The XML ConvertFXDtoXML writes opens as well.
		Files.copy(new File(home, "storm.fxd").toPath(), new File(home, "converted.fxd").toPath());
		// The converter gets the base name without an extension and writes converted.xml next to
		// converted.fxd.
		JavaProcess converter = new JavaProcess(home, "fsl.support.ConvertFXDtoXML", new String[0],
			new File(home, "converted").getPath());
		processes.add(converter);
		// closeInput must return true within 30 seconds, or the conversion step fails.
		assertTrue(converter.closeInput(30000));
		ask("command drawing newDrawing", "answer file " + new File(home, "converted.xml"),
			"command drawing openDrawing");
		assertEquals(drawing, list());

		// The DGM copy holds the lines and texts, where they were drawn.
		ask("command drawing newDrawing", "overlay 0 " + new File(home, "storm_1.dgm"));
		String dgm = list();
		// In the DGM copy, the line becomes a contour of thickness 2 with an empty label.
		assertTrue(dgm, dgm.contains("color=255,255,255 points=2 closed=false thickness=2 style=SOLID adornments=0 "
			+ "label= at=91,91,118,68"));
		assertTrue(dgm, dgm.contains("ITEM Annotation frame=0 color=0,255,0 text=Snow "));
	}

	@Test(timeout = 180000)
	public void oneFrameIsSavedAndOpenedIntoTheCurrentFrame() throws Exception {
		start(15805, new HashMap<String, String>());
		// Line one is on frame 0 and line two on frame 1, and the save runs while frame 1 is
		// showing with "this frame only".
		ask("loop 3", "frame 0", "choice drawing actionSelect|line", "release 100 100 1", "click 100 100 1 1",
			"release 200 150 1", "frame 1", "release 300 300 1", "click 300 300 1 1", "release 400 350 1",
			"answer file " + new File(home, "frame.fxd") + "|this frame only", "command drawing saveDrawing");
		// Opening with "load in current frame" while on frame 2 gives the saved glyph frame 2.
		ask("command drawing newDrawing", "frame 2", "answer file " + new File(home, "frame.fxd")
			+ "|load in current frame", "command drawing openDrawing");
		// Only the second line (300,300 to 400,350) was saved, so it is the only glyph.
		assertEquals("LIST 1\nITEM Line frame=2 color=255,255,255 points=2 closed=false thickness=1 style=SOLID "
			+ "adornments=0 at=291,291,118,68\n", list());
	}

	@Test(timeout = 180000)
	public void theKMZHoldsAPlacemarkForEachGlyphOnEachFrame() throws Exception {
		start(15810, new HashMap<String, String>());
		// The first line is drawn before the loop and belongs to every frame; each of the three
		// frames then gets one glyph of its own.
		ask("choice drawing actionSelect|line", "release 100 100 1", "click 100 100 1 1", "release 200 150 1",
			"loop 3", "frame 0", "release 100 300 1", "click 100 300 1 1", "release 200 300 1", "frame 1",
			POLYGON[0], POLYGON[1], POLYGON[2], POLYGON[3], POLYGON[4], POLYGON[5], POLYGON[6], POLYGON[7], POLYGON[8],
			"frame 2", "choice drawing actionSelect|line", "release 300 400 1", "click 300 400 1 1",
			"release 400 450 1", "answer file " + new File(home, "drawing"), "command drawing saveDrawingAsKMZ");
		// The KML is expected as the archive's first entry.
		ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(home, "drawing.kmz")));
		ZipEntry entry = zip.getNextEntry();
		assertTrue(entry.getName(), entry.getName().endsWith(".kml"));
		String kml = new String(zip.readAllBytes(), "UTF-8");
		zip.close();
		// Splitting on <Folder> gives the text before the first folder followed by one part per
		// frame, four parts in total.
		String[] folders = kml.split("<Folder>");
		assertEquals(kml, 4, folders.length);
		for (int frame = 1; frame <= 3; frame++) {
			assertTrue(kml, folders[frame].contains("<name>Frame " + frame + "</name>"));
			// Each frame folder holds two placemarks: the shared line and that frame's own glyph.
			assertEquals(folders[frame], 2, count(folders[frame], "<Placemark>"));
			// The glyph on all frames is in each.
			assertTrue(folders[frame], folders[frame].contains("-110.65088653564453,44.26519775390625,0 "));
		}
		// The polygon was drawn on frame 1, whose folder is named Frame 2.
		assertEquals(kml, 1, count(folders[2], "<Polygon>"));
	}

	@Test(timeout = 180000)
	public void theWebKMZIsSavedWhenAClientAsks() throws Exception {
		start(15815, new HashMap<String, String>());
		// A second client on port 15818 (the Dispatcher port plus 3) that asks the tool to save
		// its web KMZ.
		JavaProcess peer = new JavaProcess(home, "fsl.tools.scribble.ScribblePeerRun",
			new String[] {"fxc.transceiver.receiverport=15818"}, "peer", "raw://127.0.0.1:15815");
		processes.add(peer);
		assertTrue(peer.getOutput(), peer.waitForOutput("\nCONNECTED", 30000));
		File kmz = new File(home, "fsl/data/depictables/dgm/GraphiCast.kmz");
		ask("choice drawing actionSelect|line", "release 100 100 1", "click 100 100 1 1", "release 200 150 1");
		// Only once the drawing is published on the web.
		peer.send("savekmz");
		// Three seconds gives the request time to arrive, and the file must still be missing
		// afterwards, since the drawing is not yet on the web.
		Thread.sleep(3000);
		assertFalse(kmz.exists());
		// After web, the same request must write the KMZ.
		ask("web");
		peer.send("savekmz");
		long end = System.currentTimeMillis() + 20000;
		while (!kmz.exists()) {
			assertTrue(tool.getOutput(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		// The KML written next to the KMZ holds the drawn line as a LineString.
		assertTrue(read(new File(home, "fsl/data/depictables/dgm/GraphiCast.kml")).contains("<LineString>"));
	}

	@Test(timeout = 240000)
	public void polygonsAreWrittenAsCAPENSCOAndReverse911() throws Exception {
		makeHome();
		final List<String> posted = new ArrayList<String>();
		// Records the body of each request and answers with code 200 and a result element, the
		// answer the tool accepts as a successful post.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 15829), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				posted.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
				byte[] answer = "<INS-NOAA><RESULT CODE=\"200\">accepted</RESULT></INS-NOAA>".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		http.start();
		// Points the notification list at the recording server, so the post from
		// saveAndNotifyR911Vendors ends up in posted.
		Files.write(new File(home, "fsl/data/config/Reverse911Databases.txt").toPath(),
			"http://127.0.0.1:15829/r911 CU0001 FXC\n".getBytes("UTF-8"));
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("CLASSPATH", System.getProperty("java.class.path"));
		start(15820, environment);
		ask(POLYGON);

		// The dialog answer fills in the named fields, then switches to the Area tab and adds two
		// counties, one at a time.
		String cap = ask("answer dialog Sender:=w-bou|Event:=Flood|Instructions:=Move to higher ground"
			+ "|Headline:=Flood warning|Description:=Flooding on Boulder Creek"
			+ "|Area Description:=Boulder and Jefferson counties|Categories:=Met"
			+ "|tab Area|pick Boulder|click Add|pick Jefferson|click Add", "command drawing savePolygonsAsCAP");
		assertTrue(cap, cap.contains("DIALOG OK"));
		// The CAP file name is not fixed, so exactly one file beginning with CAP_ must be in the
		// logs.
		File[] caps = new File(home, "fsl/data/logs").listFiles((dir, name) -> name.startsWith("CAP_"));
		assertEquals(1, caps.length);
		String xml = read(caps[0]);
		assertTrue(xml, xml.contains("<alert xmlns=\"urn:oasis:names:tc:emergency:cap:1.2\">"));
		assertTrue(xml, xml.contains("<areaDesc>Boulder and Jefferson counties</areaDesc>"));
		// The two counties by their SAME codes, and the polygon closed.
		assertTrue(xml, xml.contains("<geocode>\n        <valueName>SAME</valueName>\n        <value>008013</value>"));
		assertTrue(xml, xml.contains("<geocode>\n        <valueName>SAME</valueName>\n        <value>008059</value>"));
		String polygon = find(xml, "<polygon>([^<]*)</polygon>");
		String[] points = polygon.split(" ");
		assertEquals(polygon, 4, points.length);
		// A triangle written as a closed ring: four points, the last the same as the first.
		assertEquals(points[0], points[3]);

		// The string answer names the file, and the XML is written to fsl/data/logs/polygons.xml.
		ask("answer string polygons", "command drawing savePolygonsAsXML");
		String ensco = read(new File(home, "fsl/data/logs/polygons.xml"));
		assertTrue(ensco, ensco.contains("<RING PRIORITY=\"WHITE\" PRIORITY_POINT=\"NONE\" RING_COUNT=\"1\">"));
		// Four POINT elements, the ring again closed.
		assertEquals(ensco, 4, count(ensco, "<POINT "));

		// An empty dialog answer accepts the dialog as shown.
		String r911 = ask("answer dialog ", "command drawing saveAndNotifyR911Vendors");
		assertTrue(r911, r911.contains("DIALOG OK"));
		assertEquals(1, posted.size());
		// The plan ID is CU followed by 14 digits, and the same ID must be stored in the state
		// file with a trailing newline.
		String planID = find(posted.get(0), "<PLANID>(CU\\d{14})</PLANID>");
		assertTrue(posted.get(0), posted.get(0).contains("PRIORITY_POINT=\"Center\""));
		assertEquals(posted.get(0), 4, count(posted.get(0), "<POINT "));
		assertEquals(planID + "\n", read(new File(home, "fsl/data/state/Reverse911PlanID.txt")));
	}

	@Test(timeout = 180000)
	public void theScriptServerSendsToTheFAAAndNotifies() throws Exception {
		makeHome();
		File bin = new File(home, "bin");
		bin.mkdirs();
		File sent = new File(home, "sent.txt");
		File notify = new File(bin, "notify");
		// The notify script appends its arguments to sent.txt, so the test can see what it was
		// called with.
		Files.write(notify.toPath(), ("#!/bin/sh\necho notify \"$@\" >> " + sent + "\n").getBytes("UTF-8"));
		notify.setExecutable(true);
		// The programs shipped (sendToFAA with its stand-in) and the site's own notice.
		Files.write(new File(home, "fsl/data/config/ScriptServerCommands.txt").toPath(), (read(new File(
			"fsl/data/config/ScriptServerCommands.txt")) + notify + "\n").getBytes("UTF-8"));
		start(15830, new HashMap<String, String>());
		Map<String, String> path = new HashMap<String, String>();
		// bin and stubs/bin come before the inherited PATH, so the script server finds notify and
		// sendToFAA there first.
		path.put("PATH", bin + File.pathSeparator + new File("stubs/bin").getAbsolutePath() + File.pathSeparator
			+ System.getenv("PATH"));
		JavaProcess scripts = new JavaProcess(home, "fsl.script.ScriptServer",
			new String[] {"fxc.transceiver.receiverport=15833"}, path, "raw://127.0.0.1:15830");
		processes.add(scripts);
		assertTrue(scripts.getOutput(), scripts.waitForOutput("Script server ready", 20000));
		// The tool must report that it is connected to the script server before the commands run.
		assertTrue(ask("scripts").contains("SCRIPTS CONNECTED"));
		ask("choice drawing actionSelect|line", "release 100 100 1", "click 100 100 1 1", "release 200 150 1");

		File kmz = new File(home, "fsl/data/depictables/dgm/GraphiCast.kmz");
		File canned = new File(home, "fsl/data/depictables/dgm/Graphic_B.fxd");
		// Each saveAndNotify is preceded by a dialog answer that picks Graphics B, which saves the
		// drawing as Graphic_B.fxd.
		ask("command drawing sendToFAA", "answer dialog click Graphics B",
			"command drawing saveAndNotify " + new File(bin, "notify"), "answer dialog click Graphics B",
			"command drawing saveAndNotify rm");
		long end = System.currentTimeMillis() + 20000;
		// The refusal of rm comes from the last command, so once its message appears the two
		// earlier requests have been answered too.
		while (!tool.getOutput().contains("The notice of Graphic_B.fxd failed")) {
			assertTrue(tool.getOutput(), System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
		assertTrue(tool.getOutput(), tool.getOutput().contains("The sending of the drawing to the FAA is done."));
		String faa = read(new File(home, "fsl/data/faa/sendToFAA.log"));
		// The sendToFAA program is run with the web KMZ's absolute path.
		assertTrue(faa, faa.contains("sendToFAA " + kmz.getAbsolutePath() + "\n"));
		String lines = read(sent);
		assertTrue(lines, lines.contains("notify " + canned.getAbsolutePath() + "\n"));
		// The program not allowed is refused, and the canned drawing stays.
		assertTrue(kmz.isFile() && canned.isFile());
		ask("command drawing newDrawing", "answer file " + canned, "command drawing openDrawing");
		// The canned drawing saved for the notice holds the one line drawn.
		assertTrue(list().startsWith("LIST 1\nITEM Line "));
	}

	@Test(timeout = 180000)
	public void areasOfResponsibilityAndApproachLinesHaveTheirOwnDrawings() throws Exception {
		makeHome();
		File table = new File(home, "aor.txt");
		// The input table for CreateAreaOfResponsibilityPolygons: a four-vertex polygon, then two
		// attribute lines for WFO BOU.
		Files.write(table.toPath(), ("POLYGON\n4\n-106.0 41.0\n-104.0 41.0\n-104.0 39.5\n-106.0 39.5\n2\n"
			+ "WFO: 'BOU'\nIncludeFlag: '1'\n").getBytes("UTF-8"));
		File aor = new File(home, "fsl/data/state/AreasOfResponsibility.fxd");
		JavaProcess maker = new JavaProcess(home, "fsl.support.CreateAreaOfResponsibilityPolygons", new String[0],
			table.getPath(), aor.getPath());
		processes.add(maker);
		assertTrue(maker.closeInput(30000));
		start(15840, new HashMap<String, String>());
		ask("command drawing openAORDrawing", "choice drawing actionSelect|line", "release 100 100 1",
			"click 100 100 1 1", "release 200 150 1");
		String drawing = list();
		assertTrue(drawing, drawing.startsWith("LIST 2\nITEM AreaOfResponsibilityPolygon frame=-1000 "));
		// The file is deleted so that whatever is read afterwards was written by saveAORDrawing.
		assertTrue(aor.delete());
		String saved = ask("command drawing saveAORDrawing", "command drawing saveApproaches");
		// With no approach lines in the drawing, saveApproaches shows a message and writes no
		// file.
		assertTrue(saved, saved.contains("The drawing holds no approach lines to save."));
		assertFalse(new File(home, "fsl/data/state/ApproachLines.fxd").exists());
		// Only the areas of responsibility are in their drawing.
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(aor)));
		ArrayList<?> glyphs = (ArrayList<?>) in.readObject();
		in.close();
		assertEquals(1, glyphs.size());
		assertEquals("BOU", ((AreaOfResponsibilityPolygon) glyphs.get(0)).getIdentifier());
	}
}
