/*
 * Two tests run drawing programs as separate JVMs in a fresh home and check the glyph files they
 * write, which are read back as a gzip-compressed, serialized ArrayList of Glyph. The first test
 * writes a polygon table and checks which areas of responsibility
 * CreateAreaOfResponsibilityPolygons keeps. The second writes five glyphs, converts them to XML
 * and back, and compares the results by equals and by the pixels they paint. CONVERTER and paint
 * give both sides the same map and canvas, so the painted pixel arrays can be compared element by
 * element.
 */
package fsl.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.tools.glyph.AreaOfResponsibilityPolygon;
import fsl.tools.glyph.Bitmap;
import fsl.tools.glyph.ChoiceAction;
import fsl.tools.glyph.ColdFront;
import fsl.tools.glyph.ConfigAction;
import fsl.tools.glyph.Contour;
import fsl.tools.glyph.CoordConverter;
import fsl.tools.glyph.Coordinate;
import fsl.tools.glyph.Glyph;
import fsl.tools.glyph.Line;
import fsl.tools.glyph.Path;
import fsl.tools.scribble.ScribbleCoordinate;
import fsl.util.DisplayProperties;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * The programs that write and convert drawing files, each started in its own
 * JVM on a file made here.
 */
public class DrawingProgramsTest {

	/** A map of Colorado at 100 pixels a degree, its corner at 110W 42N. */
	static final CoordConverter CONVERTER = new CoordConverter() {
		// Pixel to coordinate: x grows east from -110 and y grows south from 42, at 100 pixels a
		// degree, so (10, 20) gives lon -109.9, lat 41.8.
		public Coordinate convert(Point p) {
			return new ScribbleCoordinate(-110 + p.x / 100.0, 42 - p.y / 100.0);
		}

		public Point convert(Coordinate c) {
			// The inverse, rounded to whole pixels: lon -105.49, lat 40.5 gives x = round(4.51 ×
			// 100) = 451 and y = round(1.5 × 100) = 150.
			return new Point((int) Math.round((c.getLon() + 110) * 100), (int) Math.round((42 - c.getLat()) * 100));
		}

		// The flag is ignored, since this map keeps no state.
		public Point convert(Coordinate c, boolean resetLastHRA) {
			return convert(c);
		}
	};

	private static JavaProcess run(File home, String main, String... args) throws Exception {
		JavaProcess p = new JavaProcess(home, main, new String[0], args);
		// The program must finish within 30 s with status 0; otherwise its output is shown in the
		// failure message.
		assertTrue(main + " did not end", p.closeInput(30000));
		assertEquals(p.getOutput(), 0, p.exitValue());
		return p;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Glyph> read(File fxd) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(fxd)));
		try {
			// The file holds a single object, the whole list.
			return (ArrayList<Glyph>) in.readObject();
		} finally {
			in.close();
		}
	}

	private static ArrayList<Coordinate> points(double... lonLat) {
		ArrayList<Coordinate> list = new ArrayList<Coordinate>();
		// Reads the values in pairs, longitude first.
		for (int i = 0; i < lonLat.length; i += 2)
			list.add(new ScribbleCoordinate(lonLat[i], lonLat[i + 1]));
		return list;
	}

	private static ChoiceAction choice(String id, String value) {
		return new ChoiceAction(id, id, null, value);
	}

	private static int[] paint(Glyph glyph) {
		// 600 by 500 pixels spans 110W to 104W and 42N to 37N under CONVERTER, which takes in the
		// glyphs painted here.
		BufferedImage image = new BufferedImage(600, 500, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		glyph.paint(g, CONVERTER, DisplayProperties.DEFAULT, Glyph.EditVisualCues.NONE, null);
		g.dispose();
		// Returns the ARGB pixels row by row, 600 to a row.
		return image.getRGB(0, 0, 600, 500, null, 0, 600);
	}

	@Test(timeout = 60000)
	public void areasOfResponsibilityAreWrittenFromThePolygonTable() throws Exception {
		File home = JavaProcess.makeHome();
		File table = new File(home, "polygons.txt");
		// Each POLYGON gives its point count, its lon lat lines, then a count of attribute lines
		// and the attributes themselves; GJT lists its attributes in the other order.
		Files.write(table.toPath(), ("# Areas of responsibility\n"
			+ "POLYGON\n5\n-105.5 40.0\n-105.52 40.02\n-104.0 40.0\n-104.0 41.0\n-105.5 41.0\n"
			+ "2\nWFO: 'BOU'\nIncludeFlag: '1'\n"
			+ "POLYGON\n3\n-103.0 39.0\n-102.0 39.0\n-102.0 38.0\n2\nWFO: 'GLD'\nIncludeFlag: '0'\n"
			+ "POLYGON\n4\n-108.0 39.0\n-107.0 39.0\n-107.0 38.0\n-108.0 38.0\n2\nIncludeFlag: '1'\nWFO: 'GJT'\n"
			+ "POLYGON\n3\n-101.0 39.0\n-101.05 39.05\n-101.0 38.99\n2\nWFO: 'PUB'\nIncludeFlag: '1'\n").getBytes("ISO-8859-1"));
		File fxd = new File(home, "fsl/data/state/AreasOfResponsibility.fxd");

		JavaProcess p = run(home, "fsl.support.CreateAreaOfResponsibilityPolygons", table.getPath(), fxd.getPath());
		// BOU's second point lies 0.02 degree from its first in each direction and is the one
		// dropped.
		assertTrue(p.getOutput(), p.getOutput().contains("Adding polygon for BOU (4 out of 5 points kept)."));
		// PUB's three points all lie within 0.05 degree of one another.
		assertTrue(p.getOutput(), p.getOutput().contains("Skipping polygon for PUB because it has too few points."));

		// The polygon left out and the one of too few points are not there; points closer than 0.1 degree are dropped.
		ArrayList<Glyph> drawing = read(fxd);
		// Only BOU and GJT remain, in the order of the table.
		assertEquals(2, drawing.size());
		AreaOfResponsibilityPolygon bou = (AreaOfResponsibilityPolygon) drawing.get(0);
		AreaOfResponsibilityPolygon gjt = (AreaOfResponsibilityPolygon) drawing.get(1);
		assertEquals("BOU", bou.getIdentifier());
		assertEquals(points(-105.5, 40, -104, 40, -104, 41, -105.5, 41), bou.getPoints());
		assertEquals("GJT", gjt.getIdentifier());
		assertEquals(points(-108, 39, -107, 39, -107, 38, -108, 38), gjt.getPoints());
		assertTrue(bou.isClosed());
		assertEquals(Glyph.ALL_FRAMES, bou.getFrame());
		// The polygon covers its area on the map.
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		// Lon -105.49 is just inside BOU's west edge at -105.5, while -106 lies outside it.
		assertTrue(bou.contains(CONVERTER.convert(new ScribbleCoordinate(-105.49, 40.5)), g, CONVERTER));
		assertFalse(bou.contains(CONVERTER.convert(new ScribbleCoordinate(-106, 40.5)), g, CONVERTER));
	}

	@Test(timeout = 60000)
	public void drawingConvertedToXMLAndBackHoldsEqualGlyphs() throws Exception {
		// The same two maps are refilled for each glyph, so keys set earlier, such as frameIndex
		// 2, stay in them for later glyphs unless they are replaced.
		ArrayList<Glyph> drawing = new ArrayList<Glyph>();
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		HashMap<String, ConfigAction> actions = new HashMap<String, ConfigAction>();
		actions.put("color", choice("color", "255 255 0"));
		actions.put("lineStyle", choice("lineStyle", "Dashed"));
		actions.put("lineThickness", choice("lineThickness", "3"));
		attributes.put("frameIndex", 2);
		attributes.put("points", points(-108, 41, -106, 40));
		drawing.add(new Line(attributes, actions));
		// Clearing keeps one glyph's style choices out of the map used for the next glyph.
		actions.clear();
		actions.put("color", choice("color", "0 200 0"));
		actions.put("fillOpacity", choice("fillOpacity", "Faded"));
		actions.put("fillStyle", choice("fillStyle", "Sparse"));
		attributes.put("closedShape", true);
		attributes.put("points", points(-109, 39, -107, 39, -107, 38));
		drawing.add(new Path(attributes, actions));
		actions.clear();
		actions.put("labelColor", choice("labelColor", "255 0 0"));
		attributes.put("closedShape", false);
		attributes.put("text", "540");
		// The XML check below expects a LabelAdornment element.
		attributes.put("labelFractions", new double[] {0.3});
		attributes.put("points", points(-106, 41, -105, 41.5, -104, 41));
		drawing.add(new Contour(attributes, actions));
		actions.clear();
		attributes.put("aloft", true);
		attributes.put("points", points(-106, 38, -105, 39));
		drawing.add(new ColdFront(attributes, actions));
		BufferedImage image = new BufferedImage(8, 6, BufferedImage.TYPE_INT_ARGB);
		// A single marked pixel, which is checked directly after the round trip.
		image.setRGB(3, 2, 0xff123456);
		attributes.put("image", image);
		attributes.put("location", new ScribbleCoordinate(-104.5, 38.5));
		drawing.add(new Bitmap(attributes, actions));

		File home = JavaProcess.makeHome();
		File fxd = new File(home, "drawing.fxd");
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(new FileOutputStream(fxd)));
		out.writeObject(drawing);
		out.close();
		// The converters get the name without an extension and use drawing.fxd and drawing.xml
		// beside it.
		String name = new File(home, "drawing").getPath();

		run(home, "fsl.support.ConvertFXDtoXML", name);
		String xml = new String(Files.readAllBytes(new File(home, "drawing.xml").toPath()), "UTF-8");
		// Adornment classes, as well as glyph classes, must appear as elements named by their full
		// class names.
		for (String element : Arrays.asList("fsl.tools.glyph.Line", "fsl.tools.glyph.Path", "fsl.tools.glyph.Contour",
			"fsl.tools.glyph.LabelAdornment", "fsl.tools.glyph.ColdFront", "fsl.tools.glyph.TriangleEdgeAdornment"))
			assertTrue(element, xml.contains("<" + element + ">"));
		// Deleting the original ensures the fxd read next is the one ConvertXMLtoFXD writes.
		assertTrue(fxd.delete());

		run(home, "fsl.support.ConvertXMLtoFXD", name);
		ArrayList<Glyph> converted = read(fxd);
		// List equality calls each glyph's equals, in order.
		assertEquals(drawing, converted);
		// The Bitmap at index 4 is checked through this one pixel and is left out of the paint
		// comparison below.
		assertEquals(0xff123456, ((Bitmap) converted.get(4)).getImage().getRGB(3, 2));
		// The glyphs read back draw as the originals, adornments included.
		for (int i = 0; i < 4; i++)
			assertArrayEquals(converted.get(i).getClass().getName(), paint(drawing.get(i)), paint(converted.get(i)));
	}
}
