/*
 * Tests single-location glyphs and holds the helpers that PathTest imports: a fixed
 * pixel-to-coordinate converter, synthetic mouse events, and painting into a transparent 400 by
 * 400 image whose pixels are counted by exact color. environment() must run before any glyph is
 * built. Its bug and problem loggers throw AssertionError, so any reported fault fails the test.
 * Each glyph is built from an attributes map and an actions map, then driven by startEdit followed
 * by edit calls until edit returns false. It is judged by its painted pixels, its location or its
 * values.
 */
package fsl.tools.glyph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fsl.tools.scribble.ScribbleCoordinate;
import fsl.tools.scribble.ScribbleMouseEvent;
import fsl.util.DisplayProperties;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Single-location glyphs made, painted, moved, edited and stored as the
 * drawing tools do it, on a 400 by 400 pixel map of 100 pixels a degree.
 */
public class SymbolTest {
	/**
	 * Width and height in pixels of both the painted images and the map that CONVERTER covers.
	 */
	static final int SIZE = 400;

	/**
	 * At 100 pixels a degree, pixel (x, y) is longitude -110 + x / 100 and latitude 45 - y / 100.
	 * For example, (100, 300) is longitude -109, latitude 42, and the map spans longitudes -110 to
	 * -106 and latitudes 45 to 41.
	 */
	static final CoordConverter CONVERTER = new CoordConverter() {
		public Coordinate convert(Point p) {
			// Pixels off the map have no coordinate; at() then returns null.
			if (p.x < 0 || p.y < 0 || p.x >= SIZE || p.y >= SIZE)
				return null;
			return new ScribbleCoordinate(-110 + p.x / 100.0, 45 - p.y / 100.0);
		}

		public Point convert(Coordinate c) {
			// The inverse, rounded to the nearest pixel, so a pixel converted to a coordinate and
			// back returns itself.
			return new Point((int) Math.round((c.getLon() + 110) * 100), (int) Math.round((45 - c.getLat()) * 100));
		}

		// The flag is ignored, since this converter keeps no state.
		public Point convert(Coordinate c, boolean resetLastHRA) {
			return convert(c);
		}
	};

	/**
	 * An AWT event requires a non-null source component; this canvas is never shown.
	 */
	static final Canvas SOURCE = new Canvas();

	@BeforeClass
	public static void environment() {
		// Installed through a static setter, so it serves all glyph code. The timer provider does
		// nothing, so no refresh timer runs, and every font family is reported as present.
		ApplicationEnvironment.setApplicationEnvironment(new ApplicationEnvironment() {
			public String getDataRootPath() { return "fsl/data"; }
			public String getIconsPath() { return "fsl/data/icons"; }
			public Color getSelectedBackgroundColor() { return Color.blue; }
			public Color getSelectedForegroundColor() { return Color.white; }
			public TimerRefreshableGlyph.TriggerProvider getTimerTriggerProvider() {
				return new TimerRefreshableGlyph.TriggerProvider() {
					public void startRefreshTimer(TimerRefreshableGlyph glyph, int timeout) {}
					public void stopRefreshTimer(TimerRefreshableGlyph glyph) {}
				};
			}
			public String getAreaOfResponsibilityIdentifierForColor(Color clr) { return null; }
			public Color getAreaOfResponsibilityColorForIdentifier(String id) { return null; }
			public boolean doesFontFamilyExist(String fontFamily) { return true; }
			public void logBug(String msg, Exception exc) { throw new AssertionError(msg, exc); }
			public void logDebug(String msg) {}
			public void logProblem(String msg) { throw new AssertionError(msg); }
			public void logVerbose(String msg) {}
			public void logEvent(String msg) {}
		});
	}

	static MouseEvent mouse(int id, int x, int y) {
		// Sets time and modifiers to 0, one click and no popup trigger. Moves carry no button,
		// while presses and releases carry button 1, and the result is wrapped in the scribble
		// event type.
		return new ScribbleMouseEvent(new java.awt.event.MouseEvent(SOURCE, id, 0, 0, x, y, 1, false,
			id == java.awt.event.MouseEvent.MOUSE_MOVED ? java.awt.event.MouseEvent.NOBUTTON : java.awt.event.MouseEvent.BUTTON1));
	}

	static MouseEvent release(int x, int y) {
		return mouse(java.awt.event.MouseEvent.MOUSE_RELEASED, x, y);
	}

	static MouseEvent moved(int x, int y) {
		return mouse(java.awt.event.MouseEvent.MOUSE_MOVED, x, y);
	}

	static MouseEvent press(int x, int y) {
		return mouse(java.awt.event.MouseEvent.MOUSE_PRESSED, x, y);
	}

	/**
	 * Map coordinate of a pixel, or null when the pixel is off the map.
	 */
	static Coordinate at(int x, int y) {
		return CONVERTER.convert(new Point(x, y));
	}

	/**
	 * The identifier fills both of the first two arguments. The value is a string such as "255 0
	 * 0" for a color or "25 knots" for a speed.
	 */
	static ChoiceAction choice(String id, String value) {
		return new ChoiceAction(id, id, null, value);
	}

	static BufferedImage paint(Glyph glyph) {
		// A new ARGB image starts fully transparent, so every pixel the glyph leaves alone reads 0
		// and matches no opaque color.
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		glyph.paint(g, CONVERTER, DisplayProperties.DEFAULT, Glyph.EditVisualCues.NONE, null);
		g.dispose();
		return image;
	}

	/** Counts the pixels of a color in a rectangle of an image. */
	static int count(BufferedImage image, int x0, int y0, int x1, int y1, Color c) {
		int n = 0;
		// Bounds are clamped to the image, and x1 and y1 are exclusive: (0, 0, SIZE, 25) covers
		// rows 0 to 24. Only pixels whose full ARGB value equals the color's are counted, so
		// anti-aliased pixels blended with transparency are not.
		for (int x = Math.max(0, x0); x < Math.min(SIZE, x1); x++)
			for (int y = Math.max(0, y0); y < Math.min(SIZE, y1); y++)
				if (image.getRGB(x, y) == c.getRGB())
					n++;
		return n;
	}

	/**
	 * Creates a rectangle as the drawing tool does. FINISH_CREATION starts it at the first corner,
	 * a move to the midpoint keeps the edit open, and a release at the opposite corner ends it.
	 * Each step is asserted, so a failed creation fails here.
	 */
	static Rect rect(HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions, int x1, int y1, int x2, int y2) {
		Rect rect = new Rect(attributes, actions);
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		assertTrue(rect.startEdit(Glyph.EditingAction.FINISH_CREATION, null, release(x1, y1), g, CONVERTER));
		assertTrue(rect.edit(moved((x1 + x2) / 2, (y1 + y2) / 2), g, CONVERTER));
		assertFalse(rect.edit(release(x2, y2), g, CONVERTER));
		return rect;
	}

	@Test(timeout = 20000)
	public void glyphsMadeFromMapsPaintAtTheirPlace() {
		// One pair of maps serves every glyph, as when a DGM is converted to a drawing.
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

		// fillOpacity Opaque stays in the map for the circle built next, so both glyphs are
		// filled.
		actions.put("color", choice("color", "255 0 0"));
		actions.put("fillOpacity", choice("fillOpacity", "Opaque"));
		Rect rect = rect(attributes, actions, 20, 30, 80, 90);

		actions.put("color", choice("color", "0 0 255"));
		Circle circle = new Circle(attributes, actions);
		// The first release places the centre at (200, 200). The second release, 30 pixels east,
		// ends creation, and the asserts below expect blue out to about that distance.
		assertTrue(circle.startEdit(Glyph.EditingAction.FINISH_CREATION, null, release(200, 200), g, CONVERTER));
		assertFalse(circle.edit(release(230, 200), g, CONVERTER));

		// Cleared, so the barb receives none of the earlier fill entries.
		actions.clear();
		actions.put("color", choice("color", "0 255 0"));
		actions.put("speed", choice("speed", "25 knots"));
		attributes.put("location", at(100, 300));
		WindBarb barb = new WindBarb(attributes, actions);
		// Orientation 0 puts the staff east of the location, as the painted pixels below show.
		barb.setOrientation(0);

		actions.clear();
		actions.put("color", choice("color", "255 255 255"));
		actions.put("fontPointSize", choice("fontPointSize", "20"));
		actions.put("horizontalAlignment", choice("horizontalAlignment", "Right"));
		attributes.put("location", at(300, 100));
		attributes.put("text", "Hi");
		Annotation annotation = new Annotation(attributes, actions);
		// Changing the shared maps after construction must not reach the annotation: its text
		// stays "Hi".
		attributes.put("text", "changed afterwards");
		actions.put("color", choice("color", "9 9 9"));

		// The cursor takes maps of narrower value types than the other glyphs, and its location
		// comes from a setter.
		HashMap<String, Cursor.Type> cursorAttributes = new HashMap<String, Cursor.Type>();
		HashMap<String, ChoiceAction> cursorActions = new HashMap<String, ChoiceAction>();
		cursorAttributes.put("cursorType", Cursor.Type.ARROW);
		cursorActions.put("color", choice("color", "255 255 0"));
		cursorActions.put("size", choice("size", "1.0"));
		Cursor cursor = new Cursor(cursorAttributes, cursorActions);
		cursor.setLocation(at(300, 300));

		BufferedImage image = paint(rect);
		assertEquals(Color.red.getRGB(), image.getRGB(50, 60));
		// Red appears only from row 25 down and left of column 85, a few pixels of margin around
		// the corners (20, 30) and (80, 90).
		assertEquals(0, count(image, 0, 0, SIZE, 25, Color.red) + count(image, 85, 0, SIZE, SIZE, Color.red));

		image = paint(circle);
		assertEquals(Color.blue.getRGB(), image.getRGB(200, 200));
		// (200, 226) is 26 pixels below the centre, inside the 30 pixel radius; there is no blue
		// at x 234 or more, nor above row 166.
		assertEquals(Color.blue.getRGB(), image.getRGB(200, 226));
		assertEquals(0, count(image, 234, 0, SIZE, SIZE, Color.blue) + count(image, 0, 0, SIZE, 166, Color.blue));

		// The staff points east from the location, the feathers stand on one side of it.
		image = paint(barb);
		assertEquals(Color.green.getRGB(), image.getRGB(120, 300));
		// No green more than 2 pixels west of the location at x 100.
		assertEquals(0, count(image, 0, 0, 98, SIZE, Color.green));
		assertTrue(count(image, 100, 280, 150, 299, Color.green) + count(image, 100, 301, 150, 330, Color.green) > 10);

		// Right-aligned text hangs from its location to the left.
		image = paint(annotation);
		assertEquals("Hi", annotation.getText());
		assertEquals(new Point(300, 100), annotation.getLocation(CONVERTER));
		// White lies between x 260 and x 299 below the location, with none right of x 301 or above
		// row 98.
		assertTrue(count(image, 260, 100, 300, 125, Color.white) > 20);
		assertEquals(0, count(image, 302, 0, SIZE, SIZE, Color.white) + count(image, 0, 0, SIZE, 98, Color.white));

		// The cursor's tip is at its location.
		image = paint(cursor);
		// (303, 308) is an arrow pixel just below and right of the tip at (300, 300); nothing lies
		// left of column 299 or above row 299.
		assertEquals(Color.yellow.getRGB(), image.getRGB(303, 308));
		assertEquals(0, count(image, 0, 0, 299, SIZE, Color.yellow) + count(image, 0, 0, SIZE, 299, Color.yellow));

		// An empty actions map gives every value its default.
		attributes.put("location", at(50, 50));
		WindBarb calm = new WindBarb(attributes, new HashMap<String, ConfigAction>());
		// Around (50, 50) the default values paint white pixels.
		assertTrue(count(paint(calm), 30, 30, 70, 70, Color.white) > 10);
	}

	@Test(timeout = 20000)
	public void moveByMouseEventsMovesTheSymbolAndItsLocation() {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		actions.put("color", choice("color", "0 255 0"));
		actions.put("speed", choice("speed", "10"));
		attributes.put("location", at(100, 100));
		WindBarb barb = new WindBarb(attributes, actions);
		barb.setOrientation(0);
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

		// (110, 100) is 10 pixels along the eastward staff.
		assertTrue(barb.contains(new Point(110, 100), g, CONVERTER));
		assertTrue(barb.startEdit(Glyph.EditingAction.MOVE, null, release(110, 100), g, CONVERTER));
		assertEquals(Glyph.EditType.MOVE, barb.getEdit());
		assertEquals(java.awt.Cursor.HAND_CURSOR, barb.getCursorForCurrentEdit());
		assertTrue(barb.edit(moved(130, 120), g, CONVERTER));
		// A move that would take it off the map leaves it where it was.
		assertTrue(barb.edit(moved(-300, 120), g, CONVERTER));
		assertTrue(barb.edit(moved(150, 140), g, CONVERTER));
		assertFalse(barb.edit(release(160, 150), g, CONVERTER));

		assertEquals(Glyph.EditType.NONE, barb.getEdit());
		// The barb moves by the mouse's total travel, from (110, 100) to the final release (160,
		// 150). That is (50, 50), taking it from (100, 100) to (150, 150); the off-map move to x
		// -300 added nothing.
		assertEquals(new Point(150, 150), barb.getLocation(CONVERTER));
		barb.flushDisplayCoordinates();
		BufferedImage image = paint(barb);
		assertEquals(Color.green.getRGB(), image.getRGB(170, 150));
		// No green in rows 0 to 144, above the new location.
		assertEquals(0, count(image, 0, 0, SIZE, 145, Color.green));
	}

	@Test(timeout = 20000)
	public void glyphsSurviveSerializationAndCloneWithEqualValue() throws Exception {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		actions.put("color", choice("color", "200 100 50"));
		actions.put("fillOpacity", choice("fillOpacity", "Faded"));
		actions.put("fillStyle", choice("fillStyle", "Sparse"));
		// Every glyph below is built with frame 3 and must still report it after reading back.
		attributes.put("frameIndex", 3);
		ArrayList<Glyph> drawing = new ArrayList<Glyph>();
		drawing.add(rect(attributes, actions, 40, 40, 120, 90));
		// Entries accumulate: the barb also receives the fill entries, and the annotation receives
		// the speed as well.
		actions.put("speed", choice("speed", "65"));
		attributes.put("location", at(200, 200));
		drawing.add(new WindBarb(attributes, actions));
		attributes.put("text", "two\nlines");
		actions.put("fontBold", new ToggleAction("fontBold", "Bold", true));
		drawing.add(new Annotation(attributes, actions));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The whole list goes through Java serialization into memory and is read back as new
		// objects.
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(drawing);
		out.close();
		@SuppressWarnings("unchecked")
		ArrayList<Glyph> read = (ArrayList<Glyph>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

		// List equality compares element by element through the glyphs' own equals.
		assertEquals(drawing, read);
		for (int i = 0; i < drawing.size(); i++) {
			Symbol original = (Symbol) drawing.get(i);
			Symbol copy = (Symbol) read.get(i);
			Symbol clone = (Symbol) original.clone();
			assertEquals(original, clone);
			// Equal objects must share a hash code, as the equals and hashCode contract requires.
			assertEquals(original.hashCode(), clone.hashCode());
			assertEquals(3, copy.getFrame());
			assertEquals(Glyph.EditType.NONE, copy.getEdit());
			int[] painted = pixels(paint(original));
			// Identical pixels show that the read and cloned glyphs kept every displayed value.
			assertArrayEquals(painted, pixels(paint(copy)));
			assertArrayEquals(painted, pixels(paint(clone)));

			// A read or cloned glyph is a glyph of its own that can be edited.
			Point from = original.getLocation(CONVERTER);
			// The clone is moved by (10, 5). The original stays where it was and no longer equals
			// the clone, so equals compares location.
			assertTrue(clone.startEdit(Glyph.EditingAction.MOVE, null, release(from.x, from.y), g, CONVERTER));
			assertFalse(clone.edit(release(from.x + 10, from.y + 5), g, CONVERTER));
			assertEquals(new Point(from.x + 10, from.y + 5), clone.getLocation(CONVERTER));
			assertEquals(from, original.getLocation(CONVERTER));
			assertFalse(original.equals(clone));
			assertTrue(copy.startEdit(Glyph.EditingAction.MOVE, null, release(from.x, from.y), g, CONVERTER));
			assertFalse(copy.edit(release(from.x + 10, from.y + 5), g, CONVERTER));
			// The copy, moved the same way, equals the moved clone.
			assertEquals(clone, copy);
		}
	}

	static int[] pixels(BufferedImage image) {
		// The whole image as ARGB ints, row by row with SIZE values per row, for array comparison.
		return image.getRGB(0, 0, SIZE, SIZE, null, 0, SIZE);
	}

	@Test(timeout = 20000)
	public void textIsTypedClickedAndFinished() {
		// Records keystroke monitoring starts, stops and finished text edits, in order.
		final ArrayList<String> seen = new ArrayList<String>();
		// The clipboard stub copies nothing and pastes null; all three collaborators are installed
		// before any text edit starts.
		GlyphTextEditor.initialize(new GlyphTextEditor.Client() {
			public void handleTextEditChangeOccurring(Glyph glyph) {}
			public void handleTextEditChangeOccurred(Glyph glyph) {}
			public void handleTextEditFinished(Glyph glyph) { seen.add("finished"); }
		}, new KeystrokeMonitor() {
			public void startKeystrokeMonitoring() { seen.add("keys on"); }
			public void stopKeystrokeMonitoring() { seen.add("keys off"); }
		}, new ClipboardManager() {
			public void start() {}
			public void stop() {}
			public void copy(String data) {}
			public String paste() { return null; }
		});
		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		actions.put("color", choice("color", "255 255 255"));
		actions.put("fontPointSize", choice("fontPointSize", "20"));
		// No attributes: location and text come from the creation click and the typing.
		Annotation annotation = new Annotation(new HashMap<String, Object>(), actions);
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		GlyphTextEditor editor = GlyphTextEditor.getGlyphTextEditor();

		// A new text glyph is placed where the user clicks and takes what is typed there.
		assertTrue(annotation.startEdit(Glyph.EditingAction.FINISH_CREATION, null, release(100, 100), g, CONVERTER));
		assertEquals(Glyph.EditType.CHANGE_TEXT, annotation.getEdit());
		for (String key : new String[] {"A", "C", "Enter", "x"})
			editor.performCommand(key);
		assertEquals("AC\nx", annotation.getText());
		// Painting lays out the text, which fills the edit data read next.
		annotation.paint(g, CONVERTER, DisplayProperties.DEFAULT, Glyph.EditVisualCues.NONE, null);
		TextEditableGlyph.TextEdit edit = annotation.getTextEditData();
		assertEquals(2, edit.textLayout.length);
		// The second line starts at offset 3, after "AC" and the line break.
		assertEquals(3, edit.lineOffsets[1]);

		// A click between the two letters of the first line puts the caret there.
		int between = 100 + Math.round(edit.textLayout[0].getAdvance() / 2);
		assertTrue(annotation.edit(press(between, 105), g, CONVERTER));
		assertTrue(annotation.edit(release(between, 105), g, CONVERTER));
		editor.performCommand("B");
		assertEquals("ABC\nx", annotation.getText());
		// Moving down from the end of the first line reaches the second line.
		editor.performCommand("MoveEndLine");
		editor.performCommand("MoveDown");
		editor.performCommand("y");
		assertEquals("ABC\nxy", annotation.getText());

		// A press outside the text ends the edit and keeps the text.
		assertFalse(annotation.edit(press(350, 350), g, CONVERTER));
		assertEquals(Glyph.EditType.NONE, annotation.getEdit());
		assertEquals("ABC\nxy", annotation.getText());
		// The whole edit produces one start and one stop of keystroke monitoring.
		assertEquals("[keys on, keys off]", seen.toString());
		// After the edit the layout is dropped, but bounds and hit testing still work from the
		// kept text.
		assertNull(annotation.getTextEditData().textLayout);
		assertNotNull(annotation.getBoundingRect(g, CONVERTER));
		assertTrue(annotation.contains(new Point(110, 110), g, CONVERTER));
	}

	@Test(timeout = 20000)
	public void editingActionsShowTheGlyphsValuesAndChangeThem() {
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		attributes.put("location", at(100, 100));
		attributes.put("text", "Hi");
		actions.put("color", choice("color", "255 255 255"));
		actions.put("fontPointSize", choice("fontPointSize", "20"));
		actions.put("fontBold", new ToggleAction("fontBold", "Bold", true));
		Annotation annotation = new Annotation(attributes, actions);
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();

		// The possible actions of a menu, with values that are not the glyph's.
		HashMap<String, ConfigAction> possible = new HashMap<String, ConfigAction>();
		possible.put("color", choice("color", "0 0 0"));
		possible.put("fontPointSize", choice("fontPointSize", "8"));
		possible.put("fontBold", new ToggleAction("fontBold", "Bold", false));
		possible.put("lineStyle", choice("lineStyle", "Solid"));
		possible.put("textMenu", new MenuAction("textMenu", "Text"));
		possible.put("changeText", new CommandAction("changeText", "Change Text"));
		possible.put("delete", new CommandAction("delete", "Delete"));

		// With a point and menus allowed, the result holds every possible action the annotation
		// supports, each carrying the glyph's own value rather than the possible one; lineStyle is
		// left out.
		java.util.Map<String, ConfigAction> menu = annotation.getValidEditingActions(possible, new Point(105, 105), g, CONVERTER, true);
		assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("color", "fontPointSize", "fontBold", "textMenu",
			"changeText", "delete")), new java.util.TreeSet<String>(menu.keySet()));
		assertEquals("255 255 255", ((ChoiceAction) menu.get("color")).getValue());
		assertEquals("20", ((ChoiceAction) menu.get("fontPointSize")).getValue());
		assertTrue(((ToggleAction) menu.get("fontBold")).getState());
		// The returned actions are new objects, and the possible map keeps its own values.
		assertNotSame(possible.get("color"), menu.get("color"));
		assertEquals("0 0 0", ((ChoiceAction) possible.get("color")).getValue());

		// Without menus (a change to all selected glyphs) no menu opener nor text edit is offered.
		java.util.Map<String, ConfigAction> all = annotation.getValidEditingActions(possible, null, g, CONVERTER, false);
		assertEquals(new java.util.TreeSet<String>(java.util.Arrays.asList("color", "fontPointSize", "fontBold", "delete")),
			new java.util.TreeSet<String>(all.keySet()));

		// The chosen value is applied at once.
		ChoiceAction color = (ChoiceAction) menu.get("color");
		// COLOR takes its value from the action passed in and is applied within startEdit, which
		// returns false.
		color.setValue("255 0 0");
		assertFalse(annotation.startEdit(Glyph.EditingAction.COLOR, color, release(105, 105), g, CONVERTER));
		assertEquals(Color.red, annotation.getColor());
		assertTrue(count(paint(annotation), 95, 95, 140, 130, Color.red) > 20);
	}

	@Test
	public void fillOpacityIsTheNearestLevelForEveryAlpha() {
		// typeFor gives a level for every 8-bit alpha, and each level's own alpha maps back to
		// that level.
		for (int alpha = 0; alpha < 256; alpha++)
			assertNotNull(Fillable.FillOpacity.typeFor(alpha));
		for (Fillable.FillOpacity opacity : Fillable.FillOpacity.values())
			assertEquals(opacity, Fillable.FillOpacity.typeFor(opacity.getAlpha()));
		// The samples put 40 in HOLLOW, 64, 100 and 190 in FADED, and 192 and 254 in OPAQUE, so
		// the boundary between FADED and OPAQUE lies at 191 or 192.
		assertEquals(Fillable.FillOpacity.HOLLOW, Fillable.FillOpacity.typeFor(40));
		assertEquals(Fillable.FillOpacity.FADED, Fillable.FillOpacity.typeFor(64));
		assertEquals(Fillable.FillOpacity.FADED, Fillable.FillOpacity.typeFor(100));
		assertEquals(Fillable.FillOpacity.FADED, Fillable.FillOpacity.typeFor(190));
		assertEquals(Fillable.FillOpacity.OPAQUE, Fillable.FillOpacity.typeFor(192));
		assertEquals(Fillable.FillOpacity.OPAQUE, Fillable.FillOpacity.typeFor(254));
		// The border styles read the line styles' identifiers.
		assertEquals(Fillable.BorderStyle.DASHED, Fillable.BorderStyle.typeFor(Linear.LineStyle.DASHED.getIdentifier()));
	}
}
