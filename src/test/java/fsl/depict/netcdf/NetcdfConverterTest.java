/*
 * Writes a two-station netCDF file with netCDF-Java, runs NetcdfConverter on it as a separate Java
 * program with a three-line rules file, and reads the DGM back as a flat list of reference points
 * and texts. One test also hands the DGM to DepictableRun, which paints it to a PNG, and checks
 * where the yellow pixels land. Other tests rename the coordinate variables or write a tiny
 * temperature. Another gives a rule whose placement the converter rejects and expects exit value 1
 * and no output file.
 */
package fsl.depict.netcdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFileWriteable;

/**
 * NetcdfConverter run as a program on a station file written here with
 * netCDF-Java: the DGM places each station and its values, formatted and
 * held to their ranges as the rules say.
 */
public class NetcdfConverterTest {

	/** Two stations; lat and lon the names of their variables, given in latLongVars unless the defaults. */
	private static File writeStations(File dir, String lat, String lon) throws Exception {
		File file = new File(dir, "in.nc");
		NetcdfFileWriteable nc = NetcdfFileWriteable.createNew(file.getPath(), false);
		Dimension rec = nc.addDimension("recNum", 2);
		Dimension len = nc.addDimension("nameLen", 6);
		// Only names other than the defaults are announced through the latLongVars attribute, so
		// the default case writes none.
		if (!lat.equals("staLat")) {
			nc.addGlobalAttribute("latLongVars", lat + "," + lon);
		}
		nc.addVariable(lat, DataType.FLOAT, new Dimension[] {rec});
		nc.addVariable(lon, DataType.FLOAT, new Dimension[] {rec});
		nc.addVariable("temperature", DataType.FLOAT, new Dimension[] {rec});
		nc.addVariable("visibility", DataType.INT, new Dimension[] {rec});
		nc.addVariable("stationName", DataType.CHAR, new Dimension[] {rec, len});
		// create ends define mode; the values can be written only after it.
		nc.create();
		nc.write(lat, Array.factory(new float[] {40.0f, 39.75f}));
		nc.write(lon, Array.factory(new float[] {-105.25f, -104.87f}));
		nc.write("temperature", Array.factory(new float[] {21.36f, -9.96f}));
		nc.write("visibility", Array.factory(new int[] {10, 99}));
		// Each name goes into its own row of the 2 by 6 char array; nameLen 6 is enough for the
		// four-letter names.
		ArrayChar names = new ArrayChar.D2(2, 6);
		names.setString(0, "KBOU");
		names.setString(1, "KDEN");
		nc.write("stationName", names);
		nc.close();
		return file;
	}

	/** The reference points (0x0D00) and texts (0x0300) of a DGM, in order. */
	private static List<String> placesAndTexts(byte[] dgm) {
		List<String> items = new ArrayList<String>();
		int i = 0;
		// Walks the DGM as big-endian 16-bit words: the high byte of each opcode decides how long
		// the record is, and only point and text records are kept.
		while (i < dgm.length) {
			int op = ((dgm[i] & 0xff) << 8) | (dgm[i + 1] & 0xff);
			switch (op & 0xff00) {
			case 0x0D00:
				// x and y are signed 16-bit values, and the short cast keeps them negative: bytes
				// 0xE7 0x56 are 59222 unsigned, which becomes -6314.
				items.add("at " + (short) (((dgm[i + 2] & 0xff) << 8) | (dgm[i + 3] & 0xff)) + ","
					+ (short) (((dgm[i + 4] & 0xff) << 8) | (dgm[i + 5] & 0xff)));
				i += 6;
				break;
			case 0x0300:
				// A text record holds its byte count in the second word, and its characters start
				// 8 bytes in, padded to an even length. So "KBOU" takes 8 + 4 = 12 bytes, while
				// "-10.0" takes 8 + 5 + 1 = 14.
				int n = ((dgm[i + 2] & 0xff) << 8) | (dgm[i + 3] & 0xff);
				items.add(new String(dgm, i + 8, n));
				i += 8 + n + n % 2;
				break;
			case 0x0100:
				// Records with high byte 0x01 are skipped using the count in their second word: 4
				// bytes plus 4 for each of count + 1 items, so a count of 2 skips 4 + 12 = 16
				// bytes.
				i += 4 + 4 * ((((dgm[i + 2] & 0xff) << 8) | (dgm[i + 3] & 0xff)) + 1);
				break;
			default:
				// Any other opcode is taken as a single word with no operands.
				i += 2;
			}
		}
		return items;
	}

	private static String convert(File nc) throws Exception {
		File home = nc.getParentFile();
		File rules = new File(home, "rules.txt");
		// Each rule names a variable, then a placement, a format and three numbers. The last two
		// hold the value to a range, which is why visibility 99 comes out as 50, and format 1F
		// gives one decimal, so 21.36 becomes 21.4.
		Files.write(rules.toPath(), ("temperature NW 1F 0 -60 60\n"
			+ "visibility  SE I  0 0 50\n"
			+ "stationName S  S  0 0 0\n").getBytes());
		File out = new File(home, "out.dgm");
		JavaProcess converter = new JavaProcess(home, "fsl.depict.netcdf.NetcdfConverter", new String[0],
			nc.getPath(), out.getPath(), rules.getPath());
		// The exit value is read only after closeInput reports success within 30 seconds; on
		// failure the converter's output becomes the assertion message.
		assertTrue(converter.closeInput(30000));
		assertEquals(converter.getOutput(), 0, converter.exitValue());
		return placesAndTexts(Files.readAllBytes(out.toPath())).toString();
	}

	/** Yellow pixels of the DGM painted by DGMDepictable at BOU's Regional scale (DepictableRun). */
	private static List<Point> painted(File dgm) throws Exception {
		File png = new File(dgm.getParentFile(), "painted.png");
		JavaProcess run = new JavaProcess(new File(".").getAbsoluteFile(), "fsl.depict.DepictableRun",
			new String[] {"java.awt.headless=true", "fxc.log.stderr=problem,bug"}, "DGM", "7", dgm.getPath(), png.getPath());
		assertTrue(run.closeInput(60000));
		assertTrue(run.getOutput(), run.getOutput().contains("painted "));
		BufferedImage image = ImageIO.read(png);
		List<Point> points = new ArrayList<Point>();
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Alpha is masked off, so only pixels whose RGB is pure yellow count.
				if ((image.getRGB(x, y) & 0xffffff) == 0xffff00) {
					points.add(new Point(x, y));
				}
			}
		}
		return points;
	}

	@Test(timeout = 60000)
	public void stationsAndFormattedValuesReachTheDGM() throws Exception {
		// 60ths of a degree (x east, y south), rounded as (int)(v + 0.5); -9.96 rounds to -10.0
		File home = JavaProcess.makeHome();
		// Trace of the first point: x = -105.25 × 60 = -6315, plus 0.5 gives -6314.5, truncated
		// toward zero to -6314; y = -40 × 60 = -2400 becomes -2399 the same way. Each station's
		// point comes before its temperature, visibility and name texts.
		assertEquals("[at -6314,-2399, 21.4, 10, KBOU, at -6291,-2384, -10.0, 50, KDEN]",
			convert(writeStations(home, "staLat", "staLon")));
		// DGMDepictable reads it back: stations and texts drawn around Denver, in the middle of the display
		List<Point> points = painted(new File(home, "out.dgm"));
		// More than 50 pixels shows that something was drawn, and the loop keeps all of it inside
		// the box around the middle.
		assertTrue(points.size() + " pixels", points.size() > 50);
		for (Point p : points) {
			assertTrue(p.toString(), p.x > 140 && p.x < 260 && p.y > 150 && p.y < 260);
		}
	}

	@Test(timeout = 60000)
	public void valuesJavaPrintsWithAnExponentAreWrittenPlain() throws Exception {
		File nc = writeStations(JavaProcess.makeHome(), "staLat", "staLon");
		NetcdfFileWriteable writer = NetcdfFileWriteable.openExisting(nc.getPath());
		// openExisting rewrites only the temperatures. In Java, 0.00023f prints as 2.3E-4, and the
		// converter is expected to write it as 0.0 at one decimal.
		writer.write("temperature", Array.factory(new float[] {0.00023f, -9.96f}));
		writer.close();
		assertEquals("[at -6314,-2399, 0.0, 10, KBOU, at -6291,-2384, -10.0, 50, KDEN]", convert(nc));
	}

	@Test(timeout = 60000)
	public void latLongVarsNamesTheCoordinates() throws Exception {
		// Here the converter finds "lat" and "lon" only through latLongVars, and the first station
		// still lands on the same point as with the default names.
		assertTrue(convert(writeStations(JavaProcess.makeHome(), "lat", "lon")).startsWith("[at -6314,-2399, 21.4,"));
	}

	@Test(timeout = 60000)
	public void aBadRuleStopsTheConversion() throws Exception {
		File home = JavaProcess.makeHome();
		File rules = new File(home, "rules.txt");
		// NNW is not a placement the converter accepts, so it must fail before it writes out.dgm.
		Files.write(rules.toPath(), "temperature NNW 1F 0 -60 60\n".getBytes());
		File out = new File(home, "out.dgm");
		JavaProcess converter = new JavaProcess(home, "fsl.depict.netcdf.NetcdfConverter", new String[0],
			writeStations(home, "staLat", "staLon").getPath(), out.getPath(), rules.getPath());
		assertTrue(converter.closeInput(30000));
		assertEquals(1, converter.exitValue());
		assertTrue(converter.getOutput(), converter.getOutput().contains("illegal placement string \"NNW\""));
		assertTrue(!out.exists());
	}
}
