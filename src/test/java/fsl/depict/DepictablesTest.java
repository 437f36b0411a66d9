/*
 * Builds one input file per depictable type in code (an IFF grid with its color table, PNG images,
 * a zipped shapefile with its DBF, a DGM file, a WFS response and a served PNG). Each input is
 * painted through fsl.depict.DepictableRun in a separate headless JVM, and the test checks chosen
 * pixels, or counts of pixels of one color, in the PNG it writes. Every test goes through paint,
 * which builds DepictableRun's arguments, stores the run's output in the static field output for
 * later assertions, and checks the "painted" and legend lines. settingsHome gives a run its own
 * home when a test needs its own backgrounds or a missing font. The two URL tests serve their data
 * from a local HttpServer that is stopped in finally.
 */
package fsl.depict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import fsl.JavaProcess;
import fsl.util.DGMArray;
import fsl.util.DGMConstants;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.Test;

/**
 * Each depictable type loads from a file made here and paints headless at
 * BOU's Regional scale (DepictableRun, in its own JVM, with the settings of
 * this repository): IFF with its color table, mapped and unmapped images,
 * a zipped shapefile with its DBF, and an image product fetched through
 * URLGenerator.
 */
public class DepictablesTest {
	/**
	 * The working folder, used as fxc.home when a test needs no home of its own. settingsHome
	 * copies its fsl/data/config and fsl/data/fonts.
	 */
	private static final File HOME = new File(".").getAbsoluteFile();

	/**
	 * Output of the last paint call. It is set before paint's own assertions, so tests can still
	 * check it after paint returns.
	 */
	private static String output;

	/**
	 * Both short overloads paint in HOME, and this one passes the file's path as the source.
	 */
	private static BufferedImage paint(String type, File file, String... extra) throws Exception {
		return paint(HOME, type, file.getPath(), extra);
	}

	private static BufferedImage paint(String type, String source, String... extra) throws Exception {
		return paint(HOME, type, source, extra);
	}

	/** Paints with DepictableRun with fxc.home at home; its output is kept in output. */
	private static BufferedImage paint(File home, String type, String source, String... extra) throws Exception {
		// DepictableRun writes the painted image to this file, which is read back at the end.
		File out = File.createTempFile("painted", ".png");
		// The arguments are the type, a map background index, the source, the output file, and
		// then the type's extra arguments, such as a color table or a ${NAME} label.
		String[] args = new String[4 + extra.length];
		args[0] = type;
		args[1] = source.equals("map:") ? "1" : "7";   // the map Background of Maps.txt
		args[2] = source;
		args[3] = out.getPath();
		System.arraycopy(extra, 0, args, 4, extra.length);
		JavaProcess run = new JavaProcess(home, "fsl.depict.DepictableRun",
			new String[] {"java.awt.headless=true", "fxc.log.stderr=problem,bug"}, args);
		// Fails unless the run ends within 60 seconds of its input being closed.
		assertTrue(run.closeInput(60000));
		output = run.getOutput();
		assertTrue(output, output.contains("painted "));
		// The expected legend is the source's file name up to its first dot, with _ turned into
		// spaces: a URL ending in sat_image.png gives "legend sat image". The map source and
		// sources with the 7split4LegendHere7 marker are checked by their own tests instead.
		if (!source.equals("map:") && !source.contains("7split4LegendHere7")) {
			String legend = new File(source).getName().replaceAll("\\..*", "").replace('_', ' ');
			assertTrue(output, output.contains("legend " + legend));
		}
		return ImageIO.read(out);
	}

	/** A home holding this repository's configuration and fonts but the one file left out. */
	private static File settingsHome(String leftOut) throws Exception {
		// Copies from HOME file by file and skips leftOut by name, so a test can run with one
		// setting or font missing.
		File home = JavaProcess.makeHome();
		new File(home, "fsl/data/fonts").mkdirs();
		for (String dir : new String[] {"config", "fonts"}) {
			for (File setting : new File(HOME, "fsl/data/" + dir).listFiles()) {
				if (!setting.getName().equals(leftOut))
					Files.copy(setting.toPath(), new File(home, "fsl/data/" + dir + "/" + setting.getName()).toPath());
			}
		}
		return home;
	}

	private static File temp(String name) throws Exception {
		// Each call makes a new temporary folder, so two files with one name, such as the two
		// background.png files below, never overwrite each other.
		File dir = Files.createTempDirectory("depictables").toFile();
		return new File(dir, name);
	}

	/**
	 * The top half gets one color and the bottom half the other. Filling height - height / 2 rows
	 * covers the last row when height is odd.
	 */
	private static File png(String name, int width, int height, Color top, Color bottom) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(top);
		g.fillRect(0, 0, width, height / 2);
		g.setColor(bottom);
		g.fillRect(0, height / 2, width, height - height / 2);
		File file = temp(name);
		ImageIO.write(image, "png", file);
		return file;
	}

	private static void assertColor(BufferedImage image, int x, int y, int rgb) {
		// Alpha is masked off and both values are compared as hex strings, so a failure shows, for
		// example, c80037 against the color found.
		assertEquals("pixel " + x + "," + y, Integer.toHexString(rgb), Integer.toHexString(image.getRGB(x, y) & 0xffffff));
	}

	@Test(timeout = 60000)
	public void iffPaintsThroughItsColorTable() throws Exception {
		// 100x100 pixels: value 0 (transparent) in the first 10 columns, 200 up to column 50, then 100
		ByteBuffer iff = ByteBuffer.allocate(8 + 100 * 100 + 1);
		// An 8-byte header of width and height, big-endian as ByteBuffer writes by default,
		// followed by one byte per pixel, row by row.
		iff.putInt(100).putInt(100);
		for (int y = 0; y < 100; y++) {
			for (int x = 0; x < 100; x++) {
				iff.put((byte) (x < 10 ? 0 : x < 50 ? 200 : 100));
			}
		}
		File file = temp("radar_frame.iff");
		Files.write(file.toPath(), iff.array());
		byte[] lut = new byte[768];   // red ramp, no green, blue falling
		for (int i = 0; i < 256; i++) {
			// Entry i holds red at i and blue at 512 + i, with green (256 + i) left zero. Value
			// 200 gives c8 00 37 (255 - 200 = 55 = 0x37), and value 100 gives 64 00 9b.
			lut[i] = (byte) i;
			lut[512 + i] = (byte) (255 - i);
		}
		File table = temp("ramp.lut");
		Files.write(table.toPath(), lut);
		BufferedImage image = paint("IFF", file, table.getPath());
		// With the 100 columns spread over 400 pixels, x / 4 gives columns 5, 25 and 75, which
		// fall in the bands of value 0, 200 and 100. Value 0 leaves the black background showing.
		assertColor(image, 20, 200, 0x000000);
		assertColor(image, 100, 200, 0xc80037);
		assertColor(image, 300, 200, 0x64009b);
	}

	@Test(timeout = 60000)
	public void mappedImageFillsTheDisplay() throws Exception {
		// A 64 by 64 image, red over blue. Rows 100 and 300 lie in the upper and lower halves of
		// the display it fills.
		BufferedImage image = paint("M_IMAGE", png("sat_image.png", 64, 64, Color.RED, Color.BLUE));
		assertColor(image, 200, 100, 0xff0000);
		assertColor(image, 200, 300, 0x0000ff);
	}

	@Test(timeout = 60000)
	public void unmappedImageKeepsItsAspect() throws Exception {
		// An 80 by 40 image in a single green. Kept at 2:1 across the width, it leaves black bands
		// above and below, so rows 50 and 350 are black and row 200 is green.
		BufferedImage image = paint("U_IMAGE", png("wide_chart.png", 80, 40, Color.GREEN, Color.GREEN));
		assertColor(image, 200, 50, 0x000000);
		assertColor(image, 200, 200, 0x00ff00);
		assertColor(image, 200, 350, 0x000000);
	}

	@Test(timeout = 60000)
	public void shapefilePaintsItsPolygonAndLabel() throws Exception {
		// A closed ring of five points, the last repeating the first, spanning 106W to 103W and
		// 38.5N to 41N.
		double[][] ring = {{-106, 41}, {-103, 41}, {-103, 38.5}, {-106, 38.5}, {-106, 41}};
		// Polygon record content: shape type, a bounding box of four doubles, part and point
		// counts, one part start index, and 16 bytes per point, giving 4 + 32 + 8 + 4 + 80 = 128
		// bytes.
		ByteBuffer content = ByteBuffer.allocate(4 + 32 + 8 + 4 + ring.length * 16).order(ByteOrder.LITTLE_ENDIAN);
		content.putInt(5).putDouble(-106).putDouble(38.5).putDouble(-103).putDouble(41).putInt(1).putInt(ring.length).putInt(0);
		for (double[] point : ring) {
			content.putDouble(point[0]).putDouble(point[1]);
		}
		// A 100-byte file header plus an 8-byte record header makes 236 bytes. The shapefile
		// format gives lengths in 16-bit words, so 118 is written here and 64 for the record's 128
		// bytes.
		int length = 100 + 8 + content.capacity();
		ByteBuffer shp = ByteBuffer.allocate(length);
		shp.putInt(9994).put(new byte[20]).putInt(length / 2);
		// Version 1000, shape type 5 and the 64 zero bytes of the bounding box are written
		// little-endian. The record header then switches back to big-endian.
		shp.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5).put(new byte[64]);
		shp.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(content.capacity() / 2).put(content.array());

		// dBase III: fields NAME (C 10) and POP (N 8), one record
		ByteBuffer dbf = ByteBuffer.allocate(32 + 64 + 1 + 19 + 1).order(ByteOrder.LITTLE_ENDIAN);
		// Header: version 3, three date bytes, and 1 record. The header length is 97 = 32 + two
		// 32-byte field descriptors + the 13 terminator, and the record length is 19 = deletion
		// flag + 10 + 8.
		dbf.put((byte) 3).put(new byte[] {126, 1, 1}).putInt(1).putShort((short) 97).putShort((short) 19).put(new byte[20]);
		// Each descriptor holds an 11-byte name padded with zeros, the type, 4 reserved bytes, the
		// length, and then 15 bytes for the decimal count and reserved space.
		dbf.put("NAME".getBytes()).put(new byte[7]).put((byte) 'C').put(new byte[4]).put((byte) 10).put(new byte[15]);
		dbf.put("POP".getBytes()).put(new byte[8]).put((byte) 'N').put(new byte[4]).put((byte) 8).put(new byte[15]);
		// The record is a blank deletion flag, Denver padded to 10 characters and 600000
		// right-aligned in 8, followed by the end-of-file byte 0x1a.
		dbf.put((byte) 13).put(" Denver      600000".getBytes()).put((byte) 0x1a);

		// deflated, as zip tools write them, so that no entry's header holds its size
		File zip = temp("counties.zip");
		ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()));
		String[] names = {"area.shp", "area.dbf"};
		byte[][] entries = {shp.array(), dbf.array()};
		for (int i = 0; i < 2; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			out.write(entries[i]);
		}
		out.close();

		// ${NAME} names the DBF field whose value, Denver, is expected to be drawn as white label
		// text.
		BufferedImage image = paint("GIS", zip, "${NAME}");
		int yellow = 0, white = 0;
		// Only the top 380 rows are scanned. The outline must give more than 200 yellow pixels and
		// the label more than 20 white ones.
		for (int y = 0; y < 380; y++) {
			for (int x = 0; x < 400; x++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				yellow += (rgb == 0xffff00 ? 1 : 0);
				white += (rgb == 0xffffff ? 1 : 0);
			}
		}
		assertTrue("outline of " + yellow + " pixels", yellow > 200);
		assertTrue("label of " + white + " pixels", white > 20);
		// The point (200, 50) must stay black, outside the outline and the label.
		assertColor(image, 200, 50, 0x000000);
	}

	@Test(timeout = 60000)
	public void mapOfMapsTxtComesThroughMapGenerator() throws Exception {
		// the blank background this repository ships, valid for all scales
		BufferedImage image = paint(HOME, "MAP", "map:");
		// The output names the background file chosen, and the one shipped is the file for all
		// scales.
		assertTrue(output, output.contains("/fsl/data/depictables/backgrounds/BOU/background.ALL.png"));
		assertColor(image, 200, 200, 0x000000);

		// a file for the canonical scale of Regional (1) comes before the one for all scales
		File home = settingsHome("");
		File backgrounds = new File(home, "fsl/data/depictables/backgrounds/BOU");
		backgrounds.mkdirs();
		// Orange is the Regional scale's file and grey is the all-scales file. Orange at the
		// center shows that the scale's file won.
		Files.copy(png("background.png", 64, 64, Color.ORANGE, Color.ORANGE).toPath(), new File(backgrounds, "background.1.png").toPath());
		Files.copy(png("background.png", 64, 64, Color.GRAY, Color.GRAY).toPath(), new File(backgrounds, "background.ALL.png").toPath());
		image = paint(home, "MAP", "map:");
		assertTrue(output, output.contains("background.1.png"));
		assertColor(image, 200, 200, Color.ORANGE.getRGB() & 0xffffff);
	}

	@Test(timeout = 60000)
	public void dgmPaintsItsLinesAndText() throws Exception {
		// a cyan line along 40N from 110W to 100W, and a text at Denver (coordinates in 60ths of a degree, y south)
		DGMArray dgm = new DGMArray();
		dgm.setColorEx(Color.CYAN);
		// Two points at x -6600 and -6000 (-6600 / 60 = -110 and -6000 / 60 = -100 degrees), both
		// at y -2400, which is 40 degrees north.
		dgm.addLinkedVectors((short) 2, new short[] {-6600, -6000}, new short[] {-2400, -2400});
		dgm.setColorEx(Color.MAGENTA);
		dgm.setTextAlignment(DGMConstants.TEXT_ALIGNMENT_HORIZONTAL_MIDDLE, DGMConstants.TEXT_ALIGNMENT_VERTICAL_MIDDLE);
		// -6300 / 60 = -105 and -2385 / 60 = -39.75, in the same units as the line.
		dgm.addText((short) -6300, (short) -2385, "DENVER");
		// a yellow square from 37N to 39N and 103W to 101W, in 3600000ths of a degree
		dgm.setColorEx(Color.YELLOW);
		// For x, -370800000 / 3600000 = -103 and -363600000 / 3600000 = -101. For y, the values
		// run from -133200000 (37) to -140400000 (39).
		dgm.addHighResPolygonEx((short) 4, new int[] {-370800000, -363600000, -363600000, -370800000},
			new int[] {-133200000, -133200000, -140400000, -140400000});
		dgm.addNull();
		File file = temp("front_analysis.dgm");
		// Stored in its temporary folder as front_analysis.dgm, so paint expects the legend "front
		// analysis".
		dgm.store(file.getParent(), file.getName());
		// a symbol font that can't be read is skipped
		BufferedImage image = paint(settingsHome("largefont.bin"), "DGM", file.getPath());
		// Cyan pixels are counted per row. The line must reach more than 150 in one row yet cover
		// fewer than 20 rows, so it lies flat.
		int cyanRows = 0, cyanInRow = 0, magenta = 0, yellow = 0;
		for (int y = 0; y < 380; y++) {
			int cyan = 0;
			for (int x = 0; x < 400; x++) {
				int rgb = image.getRGB(x, y) & 0xffffff;
				cyan += (rgb == 0x00ffff ? 1 : 0);
				magenta += (rgb == 0xff00ff ? 1 : 0);
				yellow += (rgb == 0xffff00 ? 1 : 0);
			}
			cyanRows += (cyan > 0 ? 1 : 0);
			cyanInRow = Math.max(cyanInRow, cyan);
		}
		assertTrue("line of " + cyanInRow + " pixels a row", cyanInRow > 150);
		assertTrue("line over " + cyanRows + " rows", cyanRows < 20);
		assertTrue("text of " + magenta + " pixels", magenta > 20);
		assertTrue("square of " + yellow + " pixels", yellow > 200);
	}

	@Test(timeout = 60000)
	public void wfsFeaturesArePaintedAsDGM() throws Exception {
		// a GetFeature response (GML 2) with a road along 40N from 110W to 100W and a town at Denver
		final byte[] body = ("<wfs:FeatureCollection xmlns:wfs='http://www.opengis.net/wfs'"
			+ " xmlns:gml='http://www.opengis.net/gml' xmlns:f='urn:features'>"
			+ "<gml:featureMember><f:road><f:geom><gml:LineString>"
			+ "<gml:coordinates>-110.0,40.0 -100.0,40.0</gml:coordinates></gml:LineString></f:geom></f:road></gml:featureMember>"
			+ "<gml:featureMember><f:town><f:geom><gml:Point>"
			+ "<gml:coordinates>-105.0,39.75</gml:coordinates></gml:Point></f:geom></f:town></gml:featureMember>"
			+ "</wfs:FeatureCollection>").getBytes();
		final List<String> queries = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 15421), 0);
		server.createContext("/wfs", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		try {
			// The text after 7split4LegendHere7 must become the legend Roads, and only the part
			// before it may be sent as typeName, as the recorded query shows.
			BufferedImage image = paint("DGM",
				"url:http://127.0.0.1:15421/wfs?service=WFS&request=GetFeature&typeName=roads7split4LegendHere7Roads");
			assertTrue(output, output.contains("legend Roads"));
			assertEquals("[service=WFS&request=GetFeature&typeName=roads]", queries.toString());
			int yellowRows = 0, yellowInRow = 0;
			for (int y = 0; y < 380; y++) {
				int yellow = 0;
				for (int x = 0; x < 400; x++) {
					yellow += ((image.getRGB(x, y) & 0xffffff) == 0xffff00 ? 1 : 0);
				}
				yellowRows += (yellow > 0 ? 1 : 0);
				yellowInRow = Math.max(yellowInRow, yellow);
			}
			assertTrue("road of " + yellowInRow + " pixels a row", yellowInRow > 150);
			// The road gives one wide row, and the yellow must span more than 2 rows but fewer
			// than 20.
			assertTrue("road and town over " + yellowRows + " rows", yellowRows > 2 && yellowRows < 20);
		} finally {
			// Stopped in finally, so the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	@Test(timeout = 60000)
	public void urlProductIsFetchedThroughURLGenerator() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		BufferedImage source = ImageIO.read(png("sat_image.png", 64, 64, Color.RED, Color.BLUE));
		ImageIO.write(source, "png", bytes);
		final byte[] body = bytes.toByteArray();
		// A one-element array lets the handler lambda count the requests.
		final int[] requests = new int[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 15420), 0);
		server.createContext("/products/sat_image.png", exchange -> {
			requests[0]++;
			exchange.sendResponseHeaders(200, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		server.start();
		try {
			BufferedImage image = paint("M_IMAGE", "url:http://127.0.0.1:15420/products/sat_image.png");
			assertColor(image, 200, 100, 0xff0000);
			assertColor(image, 200, 300, 0x0000ff);
			// The image must be fetched with exactly one request for the paint.
			assertEquals(1, requests[0]);
		} finally {
			server.stop(0);
		}
	}
}
