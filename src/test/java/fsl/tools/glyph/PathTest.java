/*
 * Tests of multi-point glyphs on SymbolTest's map. Each test builds a path glyph from an
 * attributes map, holding a "points" list and a "closedShape" flag, and from an actions map. It
 * then checks geometry queries, mouse-driven edits or painted pixels. Queries are measured through
 * the one-pixel graphics G, while painting goes through SymbolTest.paint onto a fresh full-size
 * image. The node editing test installs the node editor's client and keystroke monitor with
 * GlyphNodeEditor.initialize before any node edit starts.
 */
package fsl.tools.glyph;

import static fsl.tools.glyph.SymbolTest.CONVERTER;
import static fsl.tools.glyph.SymbolTest.at;
import static fsl.tools.glyph.SymbolTest.choice;
import static fsl.tools.glyph.SymbolTest.count;
import static fsl.tools.glyph.SymbolTest.moved;
import static fsl.tools.glyph.SymbolTest.paint;
import static fsl.tools.glyph.SymbolTest.press;
import static fsl.tools.glyph.SymbolTest.release;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Glyphs of several points on the 400 by 400 pixel map of SymbolTest: where
 * a point lies along a line, node editing, the side of a front's decorations
 * and the place of a contour's label.
 */
public class PathTest {
	/**
	 * Nothing is read back from this image; it only supplies the Graphics2D that the length, hit
	 * and label-bounds queries take.
	 */
	static final Graphics2D G = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

	@BeforeClass
	public static void environment() {
		// JUnit runs only the @BeforeClass methods of the class under test, so SymbolTest's setup
		// is called here to install the application environment before any glyph is built.
		SymbolTest.environment();
	}

	/**
	 * Reads the arguments as x, y pixel pairs, so (100, 100, 300, 100) gives two coordinates. An
	 * odd count throws ArrayIndexOutOfBoundsException on the last x, and a pixel off the map gives
	 * a null entry because CONVERTER returns null there.
	 */
	static ArrayList<Coordinate> points(int... xy) {
		ArrayList<Coordinate> list = new ArrayList<Coordinate>();
		for (int i = 0; i < xy.length; i += 2)
			list.add(at(xy[i], xy[i + 1]));
		return list;
	}

	static HashMap<String, Object> attributes(boolean closed, int... xy) {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("points", points(xy));
		attributes.put("closedShape", closed);
		return attributes;
	}

	/**
	 * The value holds the red, green and blue components separated by spaces, the form every color
	 * choice in these tests uses.
	 */
	static HashMap<String, ConfigAction> color(String rgb) {
		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		actions.put("color", choice("color", rgb));
		return actions;
	}

	@Test(timeout = 20000)
	public void pointsAlongOpenAndClosedPaths() {
		// An L: 200 pixels east, then 200 south; the length is 400.
		Path open = new Path(attributes(false, 100, 100, 300, 100, 300, 300), color("255 255 255"));
		// The two legs of the L add up: 200 + 200 = 400.
		assertEquals(400, open.getLength(G, CONVERTER), 1e-9);
		// (200, 104) lies 4 pixels off the first segment and 100 pixels along it, so 100 / 400 =
		// 0.25. (305, 200) is 5 pixels off the second segment at 200 + 100 = 300 pixels, giving
		// 0.75.
		assertEquals(0.25, open.getFractionAtPointAlong(new Point(200, 104), G, CONVERTER), 1e-9);
		assertEquals(0.75, open.getFractionAtPointAlong(new Point(305, 200), G, CONVERTER), 1e-9);
		// (200, 200) is 100 pixels from either segment, and -1 reports that it is not along the
		// path.
		assertEquals(-1.0, open.getFractionAtPointAlong(new Point(200, 200), G, CONVERTER), 0);
		// Half of 400 is 200 pixels along, exactly the corner node.
		assertEquals(new Point(300, 100), open.getPointAtFractionAlong(0.5, G, CONVERTER));
		Point nearest = new Point();
		// (320, 250) is 20 pixels east of the second segment, which starts at node index 1, and
		// the point found on it is (300, 250).
		assertEquals(1, open.findNearestPoint(new Point(320, 250), nearest));
		assertEquals(new Point(300, 250), nearest);
		// With the extra arguments the same point yields -1, while (303, 296), 5 pixels from node
		// index 2 at (300, 300), yields 2; a null output point is accepted.
		assertEquals(-1, open.findNearestPoint(new Point(320, 250), 2, 10, nearest));
		assertEquals(2, open.findNearestPoint(new Point(303, 296), 0, 6, null));
		// From 150 to 250 pixels along: (250, 100) on the first segment, the corner passed at 200,
		// then (300, 150) on the second segment.
		assertArrayEquals(new Point[] {new Point(250, 100), new Point(300, 100), new Point(300, 150)},
			open.getSectionAtDistanceAlong(150, 250, G, CONVERTER));
		assertTrue(open.contains(new Point(300, 200), G, CONVERTER));
		assertFalse(open.contains(new Point(200, 200), G, CONVERTER));

		// The closed square's last segment runs back from (100, 300) to the start.
		Path closed = new Path(attributes(true, 100, 100, 300, 100, 300, 300, 100, 300), color("255 255 255"));
		// The closing segment counts toward the length, so four sides of 200 make 800.
		assertEquals(800, closed.getLength(G, CONVERTER), 1e-9);
		// (97, 200) is 3 pixels off the closing segment, 100 pixels up from (100, 300): (600 +
		// 100) / 800 = 0.875.
		assertEquals(0.875, closed.getFractionAtPointAlong(new Point(97, 200), G, CONVERTER), 1e-9);
		// The closing segment starts at node index 3, the last node.
		assertEquals(3, closed.findNearestPoint(new Point(90, 200), nearest));
		assertEquals(new Point(100, 200), nearest);
		// 0.9375 of 800 is 750, which is 150 pixels up the closing segment from (100, 300).
		assertEquals(new Point(100, 150), closed.getPointAtFractionAlong(0.9375, G, CONVERTER));
		// The section starts 700 pixels along, at (100, 200). The requested end of 850 exceeds the
		// 800 total, and the section ends at the first node, (100, 100).
		assertArrayEquals(new Point[] {new Point(100, 200), new Point(100, 100)},
			closed.getSectionAtDistanceAlong(700, 850, G, CONVERTER));
		// A filled closed path is touched inside, a hollow one only along its border.
		assertTrue(closed.contains(new Point(200, 200), G, CONVERTER));
		HashMap<String, ConfigAction> hollow = color("255 255 255");
		hollow.put("fillOpacity", choice("fillOpacity", "Hollow"));
		// (250, 150) lies inside this triangle, at least 50 pixels from each edge, so a hollow
		// fill does not count it.
		assertFalse(new Path(attributes(true, 100, 100, 300, 100, 300, 300), hollow).contains(new Point(250, 150), G, CONVERTER));
	}

	@Test(timeout = 20000)
	public void nodesAreInsertedMovedAndDeleted() {
		// Records each start and stop of keystroke monitoring in order, for the check after the
		// edits.
		final ArrayList<String> seen = new ArrayList<String>();
		// The client ignores both change notifications; only the keystroke monitor's calls are
		// observed.
		GlyphNodeEditor.initialize(new GlyphNodeEditor.Client() {
			public void handleKeystrokeNodeChangeOccurring(Glyph glyph) {}
			public void handleKeystrokeNodeChangeOccurred(Glyph glyph) {}
		}, new KeystrokeMonitor() {
			public void startKeystrokeMonitoring() { seen.add("keys on"); }
			public void stopKeystrokeMonitoring() { seen.add("keys off"); }
		});
		HashMap<String, ConfigAction> actions = color("255 0 0");
		actions.put("fillOpacity", choice("fillOpacity", "Hollow"));
		// Hollow, so the interior stays unpainted for the final pixel check.
		NodePath path = new NodePath(attributes(true, 100, 100, 300, 100, 300, 300, 100, 300), actions);

		// A click on an edge inserts a node there, which follows the mouse until released.
		assertTrue(path.startEdit(Glyph.EditingAction.INSERT_NODE, null, release(200, 103), G, CONVERTER));
		assertEquals(Glyph.EditType.CHANGE_NODES, path.getEdit());
		assertEquals(5, path.getNumPoints());
		// A move returns true while the edit goes on. The release returns false, and the node ends
		// at the release point (200, 150), not at the last move.
		assertTrue(path.edit(moved(200, 140), G, CONVERTER));
		assertFalse(path.edit(release(200, 150), G, CONVERTER));
		// The new node took index 1, between the two nodes of the clicked edge.
		assertEquals(points(100, 100, 200, 150, 300, 100, 300, 300, 100, 300), path.getPoints());

		// A node inserted on the closing segment goes at the end.
		assertTrue(path.startEdit(Glyph.EditingAction.INSERT_NODE, null, release(98, 200), G, CONVERTER));
		assertFalse(path.edit(release(80, 200), G, CONVERTER));
		// (98, 200) is on the segment from the last node back to the first, so the new node
		// becomes index 5, after the five already there.
		assertEquals(at(80, 200), path.getPoint(5));

		// A node near the mouse is moved.
		assertTrue(path.startEdit(Glyph.EditingAction.MOVE_NODE, null, release(302, 298), G, CONVERTER));
		assertFalse(path.edit(release(350, 350), G, CONVERTER));
		assertEquals(points(100, 100, 200, 150, 300, 100, 350, 350, 100, 300, 80, 200), path.getPoints());

		// The node near the mouse is deleted; away from a node nothing is.
		assertFalse(path.startEdit(Glyph.EditingAction.DELETE_NODE, null, release(201, 151), G, CONVERTER));
		assertFalse(path.startEdit(Glyph.EditingAction.DELETE_NODE, null, release(250, 250), G, CONVERTER));
		assertEquals(points(100, 100, 300, 100, 350, 350, 100, 300, 80, 200), path.getPoints());
		assertEquals(Glyph.EditType.NONE, path.getEdit());
		// Three on/off pairs, each start matched by a stop before the next start.
		assertEquals("[keys on, keys off, keys on, keys off, keys on, keys off]", seen.toString());

		// The painted outline runs through the moved node and closes on the first one.
		BufferedImage image = paint(path);
		// (325, 225) is the middle of the segment from (300, 100) to the moved node (350, 350).
		// (90, 150) is the middle of the closing segment from (80, 200) to (100, 100).
		assertEquals(Color.red.getRGB(), image.getRGB(325, 225));
		assertEquals(Color.red.getRGB(), image.getRGB(90, 150));
		// count compares exact ARGB values, so any opaque red pixel inside the square would reveal
		// a fill.
		assertEquals(0, count(image, 110, 110, 290, 290, Color.red));
	}

	@Test(timeout = 20000)
	public void frontDecorationsStandOnTheChosenSide() {
		// Drawn from west to east, its right is south (down on the display).
		HashMap<String, Object> attributes = attributes(false, 50, 200, 350, 200);
		// An empty actions map leaves the front its default values, whose decorations paint in
		// blue.
		ColdFront front = new ColdFront(attributes, new HashMap<String, ConfigAction>());
		// Every apex lies more than 10 pixels south of the line at y 200.
		for (Point apex : ((RootedEdgeAdornment) front.getAdornments()[0]).getProjectionApexes(G, CONVERTER))
			assertTrue(apex.toString(), apex.y > 210);
		BufferedImage image = paint(front);
		// More than 800 blue pixels fill the band just south of the line, and none appear in rows
		// 0 to 198.
		assertTrue(count(image, 50, 202, 350, 230, Color.blue) > 800);
		assertEquals(0, count(image, 0, 0, 400, 199, Color.blue));

		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		actions.put("decorationsSide", choice("decorationsSide", "Left"));
		actions.put("color", choice("color", "255 0 0"));
		// The same attributes map is changed and reused; the first front was built before this
		// change.
		attributes.put("aloft", true);
		ColdFront aloft = new ColdFront(attributes, actions);
		// With the side set to left, every apex lies more than 10 pixels north of the line.
		for (Point apex : ((RootedEdgeAdornment) aloft.getAdornments()[0]).getProjectionApexes(G, CONVERTER))
			assertTrue(apex.toString(), apex.y < 190);
		// Aloft, the triangles are hollow: only their outlines are painted.
		image = paint(aloft);
		// Only outlines remain: between 100 and 400 blue pixels north of the line, far fewer than
		// the 800 of the filled triangles, and none south of it.
		int outline = count(image, 50, 170, 350, 199, Color.blue);
		assertTrue("" + outline, outline > 100 && outline < 400);
		assertEquals(0, count(image, 0, 202, 400, 400, Color.blue));

		// Changing the side moves the decorations.
		assertFalse(aloft.startEdit(Glyph.EditingAction.DECORATIONS_SIDE, choice("decorationsSide", "Right"),
			release(0, 0), G, CONVERTER));
		assertEquals(EdgeAdornedPath.DecorationsSide.RIGHT, aloft.getDecorationsSide());
		assertEquals(0, count(paint(aloft), 0, 0, 400, 199, Color.blue));

		// A scalloped polygon drawn clockwise has its right inside: once drawn, the scallops are turned outside.
		HashMap<String, Object> polygon = new HashMap<String, Object>();
		polygon.put("closedShape", true);
		// Built with no points: FINISH_CREATION starts the outline at the press, and each move
		// adds to it.
		ScallopedPath scallops = new ScallopedPath(polygon, color("0 255 0"));
		assertTrue(scallops.startEdit(Glyph.EditingAction.FINISH_CREATION, null, press(100, 100), G, CONVERTER));
		// The corners run clockwise on the display (east, south, west, then back north) and stop
		// 10 pixels below the start.
		int[][] corners = {{300, 100}, {300, 300}, {100, 300}, {100, 110}};
		int[] from = {100, 100};
		for (int[] to : corners) {
			for (int i = 1; i <= 20; i++)
				assertTrue(scallops.edit(moved(from[0] + (to[0] - from[0]) * i / 20, from[1] + (to[1] - from[1]) * i / 20), G, CONVERTER));
			from = to;
		}
		assertFalse(scallops.edit(release(100, 110), G, CONVERTER));
		// Drawn clockwise, the right side is inside, so the finished path has switched to LEFT.
		assertEquals(EdgeAdornedPath.DecorationsSide.LEFT, scallops.getDecorationsSide());
		ArrayList<Point> apexes = ((RootedEdgeAdornment) scallops.getAdornments()[0]).getProjectionApexes(G, CONVERTER);
		assertTrue(apexes.size() > 20);
		// No apex may lie more than 5 pixels inside the square's edges.
		for (Point apex : apexes)
			assertFalse(apex.toString(), apex.x > 105 && apex.x < 295 && apex.y > 105 && apex.y < 295);
	}

	@Test(timeout = 20000)
	public void contourLabelsSitOnTheLineWhereTheyArePut() {
		HashMap<String, Object> attributes = attributes(false, 100, 200, 300, 200);
		// One label at half of the 200 pixel line, which is (200, 200).
		attributes.put("labelFractions", new double[] {0.5});
		attributes.put("text", "540");
		HashMap<String, ConfigAction> actions = color("255 255 255");
		actions.put("labelColor", choice("labelColor", "255 255 0"));
		actions.put("labelFontPointSize", choice("labelFontPointSize", "20"));
		Contour contour = new Contour(attributes, actions);

		// The label is centred on the middle of the line, which is left out under it.
		java.awt.Rectangle label = ((LabelAdornment) contour.getAdornments()[0]).getBoundingShape(G, CONVERTER).getBounds();
		// The label's centre must be within 1.5 pixels of (200, 200), the middle of the line.
		assertEquals(200, label.getCenterX(), 1.5);
		assertEquals(200, label.getCenterY(), 1.5);
		BufferedImage image = paint(contour);
		assertTrue(count(image, label.x, label.y, label.x + label.width, label.y + label.height, Color.yellow) > 30);
		// No white in the label's box, since the line is not drawn under the label; it is still
		// drawn at x 120 and x 280.
		assertEquals(0, count(image, label.x, label.y, label.x + label.width, label.y + label.height, Color.white));
		assertEquals(Color.white.getRGB(), image.getRGB(120, 200));
		assertEquals(Color.white.getRGB(), image.getRGB(280, 200));

		// A label is inserted where the user clicks on the line, and moved along it.
		assertFalse(contour.startEdit(Glyph.EditingAction.INSERT_LABEL, null, release(150, 203), G, CONVERTER));
		assertEquals(0.25, ((LabelAdornment) contour.getAdornments()[1]).getFraction(), 1e-9);
		// The press at (203, 198) falls on the label at fraction 0.5.
		assertTrue(contour.startEdit(Glyph.EditingAction.MOVE_LABEL, null, release(203, 198), G, CONVERTER));
		assertTrue(contour.edit(moved(230, 190), G, CONVERTER));
		// The label moves by the mouse's travel along the line. From x 203 to x 253 is 50 of 200
		// pixels, so 0.5 + 0.25 = 0.75. The vertical travel leaves the fraction alone, and the
		// moved label stays adornment 0.
		assertFalse(contour.edit(release(253, 210), G, CONVERTER));
		assertEquals(0.75, ((LabelAdornment) contour.getAdornments()[0]).getFraction(), 1e-9);
		image = paint(contour);
		// With no label in the middle any more, the line is painted through (200, 200) again.
		assertEquals(Color.white.getRGB(), image.getRGB(200, 200));
		assertTrue(count(image, 230, 185, 270, 215, Color.yellow) > 30);
		assertTrue(count(image, 130, 185, 170, 215, Color.yellow) > 30);
	}
}
