/*
 * Parses Localizations.txt once into a static map from localization identifier to
 * LocalizationInfo, each holding named ScaleInfo entries with their projection parameters. The
 * synchronized static accessors call ensureInitialized first, so the table is built lazily on
 * first use and only under the class lock. A malformed line logs the problem and ends the process.
 * After parsing, each localization's scalesOrder array is filled so that index-based lookups
 * follow the order in which scales appeared in the file.
 */
package fsl.util;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 
 * Localization information. Note that localization requires that the scales get
 * sorted in a specific order after the initial reading. Thus, there are two
 * extra things to be kept track of.
 */
public class LocalizationInfo implements Serializable, Cloneable {
	private static HashMap<String, LocalizationInfo> localizations = null;
	/**
	 * One more than the highest scale code seen across all localizations; for example, codes 0, 3
	 * and 1 give 4.
	 */
	private static int canonicalScales = 0;

	public static synchronized LocalizationInfo getLocalizationInfo(
			String localizationName) {
		ensureInitialized();

		LocalizationInfo li = localizations.get(localizationName);
		if (li == null)
			Logger.logProblem("Localization \"" + localizationName
					+ "\" does not exist.");

		return li;
	}

	public static synchronized void setLocalizationInfo(LocalizationInfo li) {
		ensureInitialized();

		localizations.put(li.getIdentifier(), li);
	}

	public static synchronized int getTotalNumberOfCanonicalScales() {
		ensureInitialized();

		return canonicalScales;
	}

	private static void printErrorAndExit(int lineIndex, String msg) {
		Logger.logProblem("line " + (lineIndex + 1) + ": " + msg);
		Logger
				.logProblem("FXC cannot continue.  Please fix the localization specification problem and restart FXC.");
		System.exit(1);
	}

	/**
	 * Not synchronized itself; it relies on the synchronized public accessors for mutual
	 * exclusion.
	 */
	private static void ensureInitialized() {
		if (localizations == null) {
			LocalizationInfo li = null;
			localizations = new HashMap<String, LocalizationInfo>();

			ConfigTable tab = new ConfigTable(new File(System.getProperty(
					"fxc.home", "../..")
					+ "/fsl/data/config", "Localizations.txt"));

			String s2[] = new String[2];
			for (int i = 0; i < tab.getLineCount(); i++) {
				String s[] = tab.getLine(i);
				if (s == null)
					continue;

				// Lines with no cells are skipped above. Otherwise, 14 cells are required:
				// identifier, scale name, code, projection, four numbers and six comma pairs.
				if (s.length != 14) {
					printErrorAndExit(i,
									"localization syntax error: should be "
											+ "\"identifier scale code projection lambda0 phi0 phi1 phi2 centerX,centerY distanceX,distanceY upperLeftCornerX,upperLeftCornerY lowerLeftCornerX,lowerLeftCornerY upperRightCornerX,upperRightCornerY lowerRightCornerX,lowerRightCornerY\".");
				} else if ((li = localizations.get(s[0])) == null) {
					// The first line for an identifier creates the localization, and later lines
					// add scales to it. A repeated scale name within one localization is fatal.
					li = new LocalizationInfo(s[0]);
					localizations.put(s[0], li);
				} else if (li.scales.get(s[1]) != null) {
					printErrorAndExit(i, "duplicate specification for scale \""
									+ s[1] + "\".");
				}

				// add scale

				int t = -1;
				try {
					t = Integer.parseInt(s[2]);
				} catch (Exception e) {
					// an unparsable code stays -1 and is reported below
				}
				if (t < 0)
					printErrorAndExit(i, "scale code must be a nonnegative integer.");
				else if (t >= canonicalScales)
					canonicalScales = t + 1;

				int projection = ScaleInfo.getProjection(s[3]);
				if (projection == -1)
					printErrorAndExit(i, "illegal projection specifier \""
									+ s[3] + "\".");

				// Cells 4 to 7 fill param[0..3], and each pair cell fills two slots after them, so
				// all 16 entries are used.
				double[] param = new double[16];
				int index;
				for (index = 4; index < 8; index++) {
					try {
						param[index - 4] = Double.parseDouble(s[index]);
					} catch (Exception e) {
						printErrorAndExit(i,
										"parameter "
												+ index
												+ " must be a "
												+ "floating point value.");
					}
				}

				// Continues from index 8. A cell such as "1.5,2" at index 9 sets param[6]=1.5 and
				// param[7]=2, and index 13 fills param[14] and param[15].
				for (; index < 14; index++) {
					int j = s[index].indexOf(',');
					try {
						if (j == -1)
							throw new Exception();

						s2[0] = s[index].substring(0, j);
						s2[1] = s[index].substring(j + 1);

						for (int k = 0; k < 2; k++) {
							param[(index - 8) * 2 + 4 + k] = Double
									.parseDouble(s2[k]);
						}
					} catch (Exception e) {
						printErrorAndExit(i,
										"parameter "
												+ index
												+ " must be a "
												+ "pair of floating point values separated "
												+ " by a comma.");
					}
				}

				// The index given is the map size before this put, so scales are numbered 0, 1, 2
				// in file order.
				li.scales.put(s[1], new ScaleInfo(s[1], li.scales.size(), t,
						projection, param));
			}

			// establish order of scales

			Iterator iter = localizations.keySet().iterator();
			while (iter.hasNext()) {
				li = localizations.get(iter.next());

				li.scalesOrder = new String[li.scales.size()];
				for (Iterator scaleIter = li.scales.keySet().iterator(); scaleIter
						.hasNext();) {
					String scaleName = (String) scaleIter.next();
					// Each scale's index is distinct and below the map size, so every slot of
					// scalesOrder is filled exactly once.
					li.scalesOrder[((ScaleInfo) li.scales.get(scaleName))
							.getIndex()] = scaleName;
				}
			}
		}
	}

	private String identifier;
	private HashMap<String, ScaleInfo> scales = new HashMap<String, ScaleInfo>();
	private String[] scalesOrder = null;

	private LocalizationInfo(String identifier) {
		this.identifier = identifier;
	}

	public Object clone() {
		LocalizationInfo li = new LocalizationInfo(identifier);
		// The map copy is shallow, so the ScaleInfo objects are shared with the original.
		li.scales = (HashMap<String, ScaleInfo>) scales.clone();
		
		// shallow copy OK because array immutable
		li.scalesOrder = (String[]) scalesOrder.clone();
		
		return li;
	}

	public String toString() {
		return identifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	public int getScaleCount() {
		return scalesOrder.length;
	}

	public ScaleInfo getScale(String name) {
		return scales.get(name);
	}

	public ScaleInfo getScale(int index) {
		// Out-of-range indexes return null instead of throwing.
		if (index < 0 || index >= scalesOrder.length)
			return null;

		return scales.get(scalesOrder[index]);
	}

	public ScaleInfo getDefaultScale() {
		// falls back to the last scale when the configured index is too large
		int dfltScale = Configurator.getConfigurator().getAsInteger(
				"DEFAULTSCALE");
		// With 3 scales, a DEFAULTSCALE of 5 selects index 2, while 1 selects index 1.
		return scales.get(scalesOrder[(scalesOrder.length > dfltScale)
				? dfltScale
				: scalesOrder.length - 1]);
	}

	/**
	 * getMaxScaleForDataScale returns a fixed maximum scale index
	 */
	public int getMaxScaleForDataScale() {
		return 2;
	}
}
