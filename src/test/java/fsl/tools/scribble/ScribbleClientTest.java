package fsl.tools.scribble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.util.DGMArray;
import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * The drawing tool with a ScribbleServer and a Dispatcher on 127.0.0.1: a
 * ScribbleClient driven by mouse, key and menu events as DisplayManager
 * drives it (ScribbleToolRun), and a second ScribbleClient that sees what
 * the first draws.  The popup menu and text editing (the text editor takes
 * the system clipboard) need a display (Xvfb in CI); the other tests run
 * headless too.
 */
public class ScribbleClientTest {
	/**
	 * Holds the processes in start order, so that end can stop them newest first: the clients,
	 * then the server, then the dispatcher.
	 */
	private final ArrayList<JavaProcess> processes = new ArrayList<JavaProcess>();
	/**
	 * The working home shared by all four processes; some tests write config files and input files
	 * into it after start returns.
	 */
	private File home;
	/**
	 * drawer listens on port+2 and viewer on port+3.
	 */
	private JavaProcess drawer, viewer;

	@After
	public void end() {
		for (int i = processes.size() - 1; i >= 0; i--)
			processes.get(i).end();
	}

	/**
	 * Starts the Dispatcher and the ScribbleServer on the first two ports,
	 * and the two clients on the next two.
	 */
	private void start(int port, String... properties) throws Exception {
		home = JavaProcess.makeHome();
		// REPLACE_EXISTING lets the copy succeed even if home already holds one of these files.
		for (String name : new String[] {"Localizations.txt", "WFODomains.txt"})
			Files.copy(new File("fsl/data/config", name).toPath(), new File(home, "fsl/data/config/" + name).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		processes.add(new JavaProcess(home, "fsl.net.Dispatcher",
			new String[] {"fxc.transceiver.receiverport=" + port}));
		JavaProcess.waitForPort(port, 20000);
		JavaProcess server = new JavaProcess(home, "fsl.tools.scribble.ScribbleServer",
			new String[] {"fxc.transceiver.receiverport=" + (port + 1)}, "raw://127.0.0.1:" + port);
		processes.add(server);
		// On a 20 s timeout, the assertion message is everything the server printed.
		assertTrue(server.getOutput(), server.waitForOutput("Scribble server ready", 20000));
		// The path is made absolute so that it names the same file whatever directory the client
		// runs in.
		String menu = new File("src/test/resources/fsl/tools/scribble/DrawingMenu.txt").getAbsolutePath();
		for (int i = 2; i < 4; i++) {
			// The receiver port comes first, followed by the caller's properties; start(15650,
			// "fxc.localization=BOU") gives the drawer ["fxc.transceiver.receiverport=15652",
			// "fxc.localization=BOU"].
			String[] props = new String[properties.length + 1];
			props[0] = "fxc.transceiver.receiverport=" + (port + i);
			System.arraycopy(properties, 0, props, 1, properties.length);
			JavaProcess client = new JavaProcess(home, "fsl.tools.scribble.ScribbleToolRun", props, menu,
				"raw://127.0.0.1:" + port);
			processes.add(client);
			// The leading newline requires CONNECTED to start a line of output.
			assertTrue(client.getOutput(), client.waitForOutput("\nCONNECTED", 30000));
			if (i == 2)
				drawer = client;
			else
				viewer = client;
		}
	}

	/**
	 * Sends lines to a client and returns what it answered to them, once the
	 * last is done.
	 */
	private static String ask(JavaProcess client, String... lines) throws Exception {
		// Output printed before these lines is skipped, both in the search and in the result.
		int from = client.getOutput().length();
		for (String line : lines)
			client.send(line);
		// Only the last line's DONE is awaited, so lines must not be empty; an empty call indexes
		// lines[-1] and throws.
		String done = "DONE " + lines[lines.length - 1] + "\n";
		long end = System.currentTimeMillis() + 20000;
		// The search starts at from, so a repeated command such as "list" does not match the DONE
		// of an earlier call.
		while (client.getOutput().indexOf(done, from) < 0) {
			assertTrue(client.getOutput().substring(from), System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The result can also hold output printed after the DONE line.
		return client.getOutput().substring(from);
	}

	/**
	 * Asks the viewer for its glyphs until the list holds the pattern.
	 */
	private String viewerSees(String pattern) throws Exception {
		// The deadline covers all rounds; a single ask inside a round can itself wait up to 20 s.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			String list = ask(viewer, "list");
			// find matches the pattern anywhere in the answer, not against the whole text.
			if (Pattern.compile(pattern).matcher(list).find())
				return list;
			assertTrue("viewer never saw " + pattern + " in\n" + list, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private static String find(String text, String pattern) {
		Matcher m = Pattern.compile(pattern).matcher(text);
		assertTrue("no " + pattern + " in\n" + text, m.find());
		// When the pattern has a group, the group is returned: "at=(\d+,\d+,\d+,\d+)" on
		// "at=90,90,120,70" gives "90,90,120,70".
		return m.group(m.groupCount() > 0 ? 1 : 0);
	}

	@Test(timeout = 180000)
	public void eachKindOfGlyphReachesTheSecondClient() throws Exception {
		// Skipped without a display, because this test types text.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Each test takes its own base port, ten apart, and uses four ports from it.
		start(15610);
		// The polygon's corners are (300,300), (400,300) and (400,400), and it is closed by the
		// double click at 400,400. Point 350,320 lies inside it: y=320 is between 300 and x=350.
		String list = ask(drawer,
			"choice drawing actionSelect|line", "release 100 100 1", "click 100 100 1 1", "move 150 120",
			"release 200 150 1",
			"choice drawing creation color|255 0 0", "choice drawing creation fillOpacity|Opaque",
			"choice drawing actionSelect|polygon", "release 300 300 1", "click 300 300 1 1", "release 400 300 1",
			"click 400 300 1 1", "release 400 400 1", "press 400 400 1", "release 400 400 1", "click 400 400 2 1",
			"choice drawing creation color|0 255 0", "choice drawing actionSelect|freehandPath",
			"release 50 400 1", "move 60 410", "move 70 420", "move 90 440", "release 100 450 1",
			"choice drawing actionSelect|contourPath", "release 100 250 1", "move 150 250", "move 200 255",
			"move 300 250", "release 350 250 1", "type 540", "key ENTER",
			"choice drawing actionSelect|groundColdFront", "release 450 100 1", "move 480 120", "move 510 140",
			"release 570 180 1",
			"choice drawing actionSelect|windBarb", "release 500 500 1", "move 520 450", "release 530 440 1",
			"choice drawing actionSelect|annotation", "release 200 500 1", "type Snow", "key ENTER", "type here",
			"press 50 50 1", "release 50 50 1", "choice drawing actionSelect|moveGlyph",
			"pixel 350 320", "list");
		// The polygon is filled with the fill style (opacity) asked for.
		assertTrue(list, list.contains("PIXEL 350 320 255 0 0"));
		// Seven glyphs: line, polygon, freehand path, contour, cold front, wind barb and
		// annotation.
		String seen = viewerSees("LIST 7\n");
		// The line keeps the white creation color because it is drawn before red is chosen;
		// frame=-1000 marks glyphs drawn without a loop.
		assertTrue(seen, seen.contains("ITEM Line frame=-1000 color=255,255,255 points=2 closed=false"));
		assertTrue(seen, seen.contains("ITEM Path frame=-1000 color=255,0,0 points=3 closed=true"));
		// Five points: the release at 50,400, three moves and the release at 100,450.
		assertTrue(seen, seen.contains("ITEM FreehandPath frame=-1000 color=0,255,0 points=5 closed=false"));
		// The contour's point count is not fixed by the test, but its label is the typed 540.
		assertTrue(seen, seen.matches("(?s).*ITEM Contour frame=-1000 color=0,255,0 points=\\d+ closed=false "
			+ "thickness=1 style=SOLID adornments=1 label=540 .*"));
		assertTrue(seen, seen.matches("(?s).*ITEM ColdFront frame=-1000 color=0,0,255 points=\\d+ closed=false "
			+ "thickness=1 style=SOLID adornments=1 .*"));
		assertTrue(seen, seen.contains("ITEM WindBarb frame=-1000 color=0,255,0 speed=25 "));
		// In the listing, the newline typed by ENTER is written as a backslash followed by n.
		assertTrue(seen, seen.contains("ITEM Annotation frame=-1000 color=0,255,0 text=Snow\\nhere "));
		// The second client paints them too.
		assertTrue(ask(viewer, "pixel 350 300").contains("PIXEL 350 300 255 0 0"));
	}

	@Test(timeout = 180000)
	public void popupActionsChangeAndTheMouseMovesAndErasesWithUndoAndRedo() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		start(15620);
		ask(drawer, "choice drawing actionSelect|line", "release 100 100 1", "move 150 125", "release 200 150 1",
			"choice drawing actionSelect|moveGlyph");
		// A button-3 release on the line's midpoint opens the popup. In the dump, brackets enclose
		// submenus, * marks the current choice and _ stands for a space.
		String popup = ask(drawer, "release 150 125 3", "popup Drawing");
		assertTrue(popup, popup.contains("POPUP [ Move Layer [ Move_Backward Move_Forward Send_to_Back "
			+ "Bring_to_Front ] Copy Copy_to_Frame [ Previous Next All Next_and_Advance All_and_Advance ] Delete - "
			+ "Color [ 255_255_255* 255_0_0 0_255_0 0_0_255 255_255_0 ] Line_Style [ Solid* Dashed ] "
			+ "Line_Thickness [ 1* 2 3 4 5 ] ]"));
		// Menu items are named by their path; the popup is opened again between the two choices.
		ask(drawer, "menu Color/255 0 0", "release 150 125 3", "menu Line Thickness/3");
		viewerSees("ITEM Line frame=-1000 color=255,0,0 points=2 closed=false thickness=3 .* at=90,90,120,70");
		// Dragging the line from 150,125 to 250,225 moves it by 100,100, so the box goes from
		// 90,90 to 190,190.
		ask(drawer, "release 150 125 1", "move 200 175", "release 250 225 1");
		viewerSees("ITEM Line .*thickness=3 .* at=190,190,120,70");
		// 250,225 is the moved line's midpoint.
		ask(drawer, "choice drawing actionSelect|eraseGlyph", "release 250 225 1");
		viewerSees("LIST 0\n");
		// The first undo brings back the erased line at its moved place; the second undoes the
		// move. The two redos move it and erase it again.
		ask(drawer, "command drawing undo");
		viewerSees("ITEM Line .*thickness=3 .* at=190,190,120,70");
		ask(drawer, "command drawing undo");
		viewerSees("ITEM Line .*thickness=3 .* at=90,90,120,70");
		ask(drawer, "command drawing redo", "command drawing redo");
		viewerSees("LIST 0\n");
	}

	@Test(timeout = 180000)
	public void textAndNodesAreEditedByKeysAndMouse() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		start(15630);
		ask(drawer, "choice drawing actionSelect|annotation", "release 200 500 1", "type Snow", "key ENTER",
			"type here", "press 50 50 1", "choice drawing actionSelect|moveGlyph");
		// In the regex, \\n matches the backslash-n of the listing.
		viewerSees("text=Snow\\\\nhere ");
		// Selected by a click that leaves it in place, then typed anew.
		ask(drawer, "release 205 505 1", "release 205 505 1", "command drawing changeSelected changeText",
			"key END", "key BACK_SPACE", "key BACK_SPACE", "key BACK_SPACE", "key BACK_SPACE", "type there!",
			"press 400 550 1", "release 400 550 1");
		viewerSees("ITEM Annotation .* text=Snow\\\\nthere! ");

		ask(drawer, "choice drawing actionSelect|nodePath", "release 100 300 1", "move 150 300",
			"release 200 300 1", "move 250 300", "release 300 300 1", "move 350 300", "release 400 300 1",
			"move 420 310", "release 420 310 3");
		viewerSees("ITEM NodePath .* points=4 .* at=\\d+,\\d+,\\d+,\\d+\n");
		// Keeps the path's box before the node is dragged.
		String before = find(ask(viewer, "list"), "ITEM NodePath .* at=(\\d+,\\d+,\\d+,\\d+)\n");
		// The node at 200,300 is dragged down to 200,360.
		ask(drawer, "choice drawing actionSelect|changePath", "release 200 300 1", "move 200 330",
			"release 200 360 1");
		String list = viewerSees("ITEM NodePath .* points=4 .* at=\\d+,\\d+,\\d+,(\\d+)\n");
		int height = Integer.parseInt(find(list, "ITEM NodePath .* at=\\d+,\\d+,\\d+,(\\d+)\n"));
		// Dragging one node from y=300 to y=360 grows the box height by 60, with 2 pixels allowed.
		assertEquals(Integer.parseInt(before.split(",")[3]) + 60, height, 2);
		// The node at 300,300 is taken and deleted with the Delete key.
		ask(drawer, "release 300 300 1", "key DELETE", "release 400 300 1");
		viewerSees("ITEM NodePath .* points=3 ");
	}

	@Test(timeout = 180000)
	public void aGlyphOnOneFrameShowsOnThatFrameOnly() throws Exception {
		// Runs headless as well, since no text is typed.
		start(15640);
		// Drawn before there is a loop, the polygon is on every frame.
		ask(drawer, "choice drawing creation color|255 0 0", "choice drawing actionSelect|polygon",
			"release 300 300 1", "release 400 300 1", "release 400 400 1", "click 400 400 2 1",
			"loop 3", "frame 1", "choice drawing creation color|0 0 255", "choice drawing actionSelect|line",
			"release 50 50 1", "move 100 50", "release 150 50 1");
		viewerSees("ITEM Line frame=1 color=0,0,255 ");
		viewerSees("ITEM Path frame=-1000 color=255,0,0 ");
		// The viewer gets its own "loop 3", so both clients are checked on three frames.
		for (JavaProcess client : new JavaProcess[] {drawer, viewer}) {
			ask(client, "loop 3");
			for (int frame = 0; frame < 3; frame++) {
				String pixels = ask(client, "frame " + frame, "pixel 100 50", "pixel 350 300");
				// The blue line shows only on frame 1 and is black elsewhere, while the red
				// polygon shows on every frame.
				assertTrue(pixels, pixels.contains(frame == 1 ? "PIXEL 100 50 0 0 255" : "PIXEL 100 50 0 0 0"));
				assertTrue(pixels, pixels.contains("PIXEL 350 300 255 0 0"));
			}
		}
		// Copied from frame 2 to all frames, the line shows on each.
		ask(drawer, "frame 1", "choice drawing actionSelect|moveGlyph", "release 100 50 1", "release 100 50 1",
			"command drawing changeSelected copyToAllFrames");
		// The copies appear as frames 0 and 2 on consecutive list lines, next to the original on
		// frame 1.
		viewerSees("ITEM Line frame=0 .*\nITEM Line frame=2 ");
		for (int frame = 0; frame < 3; frame++)
			assertTrue(ask(viewer, "frame " + frame, "pixel 100 50").contains("PIXEL 100 50 0 0 255"));
	}

	@Test(timeout = 180000)
	public void overlaysBecomeGlyphsOnTheirFrames() throws Exception {
		// Overlays are read only when requested, so the files copied after start are in place in
		// time.
		start(15660);
		// What DGMDepictable reads: the general settings and its stroke fonts.
		Files.copy(new File("fsl/data/config/GeneralConfig.txt.template").toPath(),
			new File(home, "fsl/data/config/GeneralConfig.txt.template").toPath());
		new File(home, "fsl/data/fonts").mkdirs();
		for (File font : new File("fsl/data/fonts").listFiles())
			Files.copy(font.toPath(), new File(home, "fsl/data/fonts/" + font.getName()).toPath());
		// A DGM overlay: a cyan line along 40N from 110W to 100W, and a text at Denver.
		DGMArray dgm = new DGMArray();
		dgm.setColorEx(Color.CYAN);
		dgm.addLinkedVectors((short) 2, new short[] {-6600, -6000}, new short[] {-2400, -2400});
		dgm.setColorEx(Color.MAGENTA);
		dgm.addText((short) -6300, (short) -2385, "DENVER");
		dgm.addNull();
		dgm.store(home.getAbsolutePath(), "front.dgm");
		String file = new File(home, "front.dgm").getAbsolutePath();
		// All frames (the second has no overlay), then the second frame alone.
		ask(drawer, "loop 3", "overlays " + file + "||" + file);
		String seen = viewerSees("LIST 4\n");
		for (int frame : new int[] {0, 2}) {
			assertTrue(seen, seen.contains("ITEM Contour frame=" + frame + " color=0,255,255 points=2 closed=false "
				+ "thickness=2 "));
			assertTrue(seen, seen.contains("ITEM Annotation frame=" + frame + " color=255,0,255 text=DENVER "));
		}
		ask(drawer, "overlay 1 " + file);
		// Overlaying frame 1 adds two items, listed after the first four.
		viewerSees("LIST 6\n(.*\n){4}ITEM Contour frame=1 .*\nITEM Annotation frame=1 color=255,0,255 text=DENVER ");
	}

	@Test(timeout = 180000)
	public void watchWarningPolygonAndAreasOfResponsibility() throws Exception {
		// The localization property reaches both clients.
		start(15650, "fxc.localization=BOU");
		// Five drawing colors, written before the aor requests that read them.
		FileWriter out = new FileWriter(new File(home, "fsl/data/config/DrawingColors.txt"));
		out.write("White w \"255 255 255\"\nRed r \"255 0 0\"\nGreen g \"0 255 0\"\nBlue b \"0 0 255\"\n"
			+ "Yellow y \"255 255 0\"\n");
		out.close();
		File warning = new File(home, "warning.txt");
		out = new FileWriter(warning);
		// The LAT...LON pairs continue on the next line, which makes the 4 points of the closed
		// path.
		out.write("TORNADO WARNING\nLAT...LON 4000 10500 4010 10490 3990 10480\n      4000 10470\nTIME...\n");
		out.close();
		// none.txt is never created, so the second watch answers with the dialog checked below
		// instead of a glyph.
		ask(drawer, "watch " + warning.getAbsolutePath(), "watch " + new File(home, "none.txt").getAbsolutePath());
		viewerSees("LIST 1\nITEM Path frame=-1000 color=255,255,255 points=4 closed=true ");
		assertTrue(drawer.getOutput().contains("USER showMessageDialog No watch/warning polygon was found in "));
		// The WFOs of the localization's domain take the drawing colors in order.
		String colors = ask(drawer, "aor GJT", "aor XYZ");
		assertTrue(colors, colors.contains("AOR GJT 0,255,0\n"));
		// A code that is not a WFO of the domain gets none.
		assertTrue(colors, colors.contains("AOR XYZ none\n"));
	}
}
