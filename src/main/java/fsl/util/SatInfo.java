package fsl.util;

import java.io.File;
import java.util.HashMap;

/**
 * The corners of the image of a polar-orbiter satellite sector (HRPT, DMSP,
 * FY1C).  The sectors are read once from fsl/data/config/SatSectors.txt, one a
 * line: "sector ULlat ULlon URlat URlon LLlat LLlon LRlat LRlon".
 */
public class SatInfo {

	private static HashMap<String, double[]> sectors = null;

	public double topleftLat, topleftLon;
	public double toprightLat, toprightLon;
	public double bottomleftLat, bottomleftLon;
	public double bottomrightLat, bottomrightLon;

	/**
	 * Creates an instance with all corners at 0.
	 */
	public SatInfo() {
	}

	/**
	 * Creates an instance holding the corners of the given sector of the
	 * product with the given key.
	 */
	public SatInfo(long key, String sector) {
		double[] corners = getSectors().get(sector);
		if (corners == null) {
			Logger.logProblem("No corners known for satellite sector " + sector +
							  " of key " + key + ".");
			return;
		}
		topleftLat = corners[0];
		topleftLon = corners[1];
		toprightLat = corners[2];
		toprightLon = corners[3];
		bottomleftLat = corners[4];
		bottomleftLon = corners[5];
		bottomrightLat = corners[6];
		bottomrightLon = corners[7];
	}

	private static synchronized HashMap<String, double[]> getSectors() {
		if (sectors == null) {
			sectors = new HashMap<String, double[]>();
			ConfigTable table = new ConfigTable(new File(System.getProperty("fxc.home", "../..") +
														 "/fsl/data/config/SatSectors.txt"));
			for (int i = 0; i < table.getLineCount(); i++) {
				String[] line = table.getLine(i);
				if (line == null)
					continue;
				try {
					if (line.length != 9)
						throw new Exception();
					double[] corners = new double[8];
					for (int j = 0; j < 8; j++)
						corners[j] = Double.parseDouble(line[j + 1]);
					sectors.put(line[0], corners);
				} catch (Exception e) {
					Logger.logProblem("Syntax error on line " + (i + 1) + " of SatSectors.txt: should be " +
									  "\"sector ULlat ULlon URlat URlon LLlat LLlon LRlat LRlon\".");
				}
			}
		}
		return sectors;
	}
}
