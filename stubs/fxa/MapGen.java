/*
 * Stand-in for FXA's native map generator mapGen, which
 * fsl.support.MapProducer starts as ../support/mapGen (the launcher
 * stubs/mapGen, copied there) for fsl.support.CreateLocalMaps and drives
 * through its standard input and output.  The real program can't be had.
 * Like it, this one prints a line when it starts, then takes the commands
 * set_preferred_frame_count N, set_scale N, clear, load KEY ... and
 * export IFF|DGM, one a line.  An export writes a file into /tmp for each
 * map loaded since the last clear and answers with the file's path, then EOF.
 * Without the map data of FXA, each map is drawn from its scale: DGM is a
 * latitude/longitude grid (lines 10 degrees apart at scale 0, 5 at 1, 2 at 2,
 * then 1), IFF (topography) a 512x512 raster rising from value 1 on the top
 * row to 255 on the bottom one, after its width and height.
 *
 *     CLASSPATH=... ../support/mapGen
 */
package fxa;

import fsl.util.DGMArray;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MapGen {
	private static final int SIZE = 512;

	public static void main(String[] args) throws Exception {
		System.out.println("mapGen stand-in ready");
		int scale = 0;
		ArrayList<Long> loaded = new ArrayList<Long>();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("set_scale")) {
				scale = Integer.parseInt(words[1]);
			} else if (words[0].equals("clear")) {
				loaded.clear();
			} else if (words[0].equals("load")) {
				loaded.add(Long.valueOf(words[1]));
			} else if (words[0].equals("export")) {
				for (Long key : loaded) {
					File file = File.createTempFile("mapGen" + key + "_", "." + words[1].toLowerCase(), new File("/tmp"));
					if (words[1].equals("DGM")) {
						writeGrid(file, scale);
					} else if (words[1].equals("IFF")) {
						writeRaster(file);
					} else {
						System.err.println("mapGen: cannot export " + words[1]);
						file.delete();
						continue;
					}
					System.out.println(file.getPath());
				}
				System.out.println("EOF");
			} else if (!words[0].equals("set_preferred_frame_count")) {   // maps have one frame
				System.err.println("mapGen: unknown command " + line);
			}
		}
	}

	/** Lines of latitude and longitude, points each degree, in minutes (y south). */
	private static void writeGrid(File file, int scale) throws Exception {
		int spacing = Math.max(1, 10 >> scale);
		DGMArray dgm = new DGMArray();
		for (int lon = -180; lon < 180; lon += spacing) {
			short[] xs = new short[161];
			short[] ys = new short[161];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = (short) (lon * 60);
				ys[i] = (short) ((80 - i) * -60);
			}
			dgm.addLinkedVectors((short) xs.length, xs, ys);
		}
		for (int lat = -80; lat <= 80; lat += spacing) {
			short[] xs = new short[361];
			short[] ys = new short[361];
			for (int i = 0; i < xs.length; i++) {
				xs[i] = (short) ((i - 180) * 60);
				ys[i] = (short) (lat * -60);
			}
			dgm.addLinkedVectors((short) xs.length, xs, ys);
		}
		dgm.addNull();
		dgm.store(file.getParent(), file.getName());
	}

	/** Width and height as big-endian ints, a byte a pixel, a last (version) byte. */
	private static void writeRaster(File file) throws Exception {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
		out.writeInt(SIZE);
		out.writeInt(SIZE);
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				out.writeByte(1 + 254 * y / (SIZE - 1));
			}
		}
		out.writeByte(0);
		out.close();
	}
}
