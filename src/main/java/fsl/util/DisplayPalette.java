/*
 * Holds a display palette: background, lowlight and underlay colors plus fixed-size lists of named
 * map and overlay colors. getStandard builds the usual palette by cloning the built-in default,
 * overriding any entry whose configuration key holds a valid RGB triplet, then renaming duplicate
 * map color names. Cloning copies the name and color arrays, so setters on a copy never write into
 * the default's static arrays. equals and hashCode compare and combine every entry over the same
 * fixed counts.
 */
package fsl.util;

import java.awt.Color;
import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DisplayPalette implements Serializable, Cloneable {
	/**
	 * These counts drive the loops in getStandard, equals and hashCode, so they must match the
	 * lengths of the matching name and value arrays below.
	 */
	public static final int NUMBER_MAP_COLORS = 13;
	public static final int NUMBER_OVERLAY_COLORS = 6;

	public static final Color BACKGROUND_COLOR_VALUE = Color.black;
	public static final Color LOWLIGHT_COLOR_VALUE = new Color(100, 100, 100);
	public static final Color UNDERLAY_COLOR_VALUE = Color.white;
	public static final String[] MAP_COLOR_NAMES = new String[] {
		"Light Gray", "Green", "Peach", "Light Blue", "Tan",
		"Yellow", "Magenta", "Red", "Blue", "Brown", "White",
		"Purple", "Black"
	};
	public static final Color[] MAP_COLOR_VALUES = new Color[] {
		new Color(155, 155, 155), new Color(0, 255, 0),
		new Color(255, 142, 90), new Color(0, 255, 255), new Color(230, 200, 160),
		new Color(255, 255, 82), new Color(255, 153, 255),
		new Color(255, 50, 50), new Color(80, 80, 200),
		new Color(162, 96, 11), new Color(255, 255, 255),
		new Color(222, 46, 248), new Color(0, 0, 0)
	};
	public static final String[] OVERLAY_COLOR_NAMES = new String[] {
		"Green", "Red", "Blue", "Tan", "Yellow", "Magenta"
	};
	public static final Color[] OVERLAY_COLOR_VALUES = new Color[] {
		new Color(0, 255, 0), new Color(255, 142, 90),
		new Color(0, 255, 255), new Color(230, 200, 160),
		new Color(255, 255, 82), new Color(255, 153, 255)
	};

	/**
	 * The default palette holds the static arrays themselves rather than copies, which is why
	 * getStandard clones it before applying any setter.
	 */
	public static final DisplayPalette DEFAULT_PALETTE = new DisplayPalette(
		BACKGROUND_COLOR_VALUE, LOWLIGHT_COLOR_VALUE, UNDERLAY_COLOR_VALUE,
		MAP_COLOR_NAMES, MAP_COLOR_VALUES, OVERLAY_COLOR_NAMES,
		OVERLAY_COLOR_VALUES);

	/**
	 * Needs three digit runs and allows surrounding whitespace, e.g. " 255 128 0 " gives 255, 128,
	 * 0. Commas or any other separators make the match fail.
	 */
	protected static final Pattern rgbPattern =
		Pattern.compile("\\s*(\\d+)\\s*(\\d+)\\s*(\\d+)\\s*");

	public static DisplayPalette getStandard() {
		DisplayPalette retval = (DisplayPalette) DEFAULT_PALETTE.clone();

		// Each key overrides its entry only when it is present and parses. An invalid value is
		// logged by getColorValue, and the default is kept.
		Color color = getColorValue("BACKGROUNDCOLOR");
		if (color != null) {
			retval.setBackgroundColor(color);
		}
		color = getColorValue("LOWLIGHTCOLOR");
		if (color != null) {
			retval.setLowlightColor(color);
		}
		color = getColorValue("UNDERLAYCOLOR");
		if (color != null) {
			retval.setUnderlayColor(color);
		}
		// Keys are numbered from zero, e.g. MAPCOLORNAME0 and MAPCOLOR0 set entry 0 of the map
		// list.
		for (int i = 0; i < NUMBER_MAP_COLORS; i++) {
			String name = getColorName("MAPCOLORNAME" + i);
			if (name != null) {
				retval.setMapColorName(i, name);
			}
			color = getColorValue("MAPCOLOR" + i);
			if (color != null) {
				retval.setMapColor(i, color);
			}
		}
		for (int i = 0; i < NUMBER_OVERLAY_COLORS; i++) {
			String name = getColorName("OVERLAYCOLORNAME" + i);
			if (name != null) {
				retval.setOverlayColorName(i, name);
			}
			color = getColorValue("OVERLAYCOLOR" + i);
			if (color != null) {
				retval.setOverlayColor(i, color);
			}
		}
		// Sanity-check to ensure that map color names aren't duplicated
		for (int i = 0; i < NUMBER_MAP_COLORS; i++) {
			boolean found = false;
			String name = retval.getMapColorName(i);
			for (int j = i + 1; j < NUMBER_MAP_COLORS; j++) {
				if (name.equals(retval.getMapColorName(j))) {
					Logger.logProblem("Duplicate map color name \"" + name +
						"\" found; appending '*' to duplicate.");
					// A renamed entry can clash with a later name. For example "Red", "Red",
					// "Red*" becomes "Red", "Red*", "Red*" on the first pass, then "Red", "Red*",
					// "Red**" after the restart.
					retval.setMapColorName(j, name + "*");
					found = true;
				}
			}
			if (found) {
				// The loop's i++ brings this back to 0, so the whole list is rescanned after any
				// rename. Scanning ends only after a full pass finds no duplicates.
				i = -1; // Restart search if found a duplicate
			}
		}
		return retval;
	}

	/**
	 * Returns null when the key is absent, which getStandard reads as "keep the default name".
	 */
	protected static String getColorName(String keyName) {
		String retval = Configurator.getConfigurator().get(keyName);
		if (retval != null) {
			retval = retval.trim();
		}
		return retval;
	}

	protected static Color getColorValue(String keyName) {
		String value = Configurator.getConfigurator().get(keyName);
		if (value == null) {
			return null;
		}
		int[] rgb = new int[3];
		Matcher matcher = rgbPattern.matcher(value);
		// The group count is always 3 for this pattern. The real test is matches(), which requires
		// the whole string to fit the pattern.
		if (matcher.matches() && matcher.groupCount() == 3) {
			for (int i = 0; i < 3; i++) {
				try {
					// Can still throw on digit runs too long for an int, e.g. "99999999999". That
					// case is logged and treated as no override.
					rgb[i] = Integer.parseInt(matcher.group(i + 1));
				} catch (Exception ex) {
					Logger.logProblem("Configuration option palette entry \"" +
						keyName + "\" specifier \"" + value +
						"\" is not a valid RGB triplet.");
					return null;
				}
				// The range check is needed because the Color constructor throws
				// IllegalArgumentException for components outside 0-255.
				if (rgb[i] < 0 || rgb[i] > 255) {
					Logger.logProblem("Configuration option palette entry \"" +
						keyName + "\" specifier \"" + value +
						"\" is not a valid RGB triplet.");
					return null;
				}
			}
			return new Color(rgb[0], rgb[1], rgb[2]);
		} else {
			Logger.logProblem("Configuration option palette entry \"" +
				keyName + "\" specifier \"" + value +
				"\" is not a valid RGB triplet.");
			return null;
		}
	}

	protected Color backgroundValue;
	protected Color lowlightValue;
	protected Color underlayValue;
	protected String[] mapNames;
	protected Color[] mapValues;
	protected String[] overlayNames;
	protected Color[] overlayValues;

	/**
	 * Stores the given arrays without copying them, so the caller's arrays and this palette share
	 * the same storage.
	 */
	protected DisplayPalette(Color backgroundValue, Color lowlightValue, Color underlayValue,
					String[] mapNames, Color[] mapValues, String[] overlayNames,
					Color[] overlayValues) {
		this.backgroundValue = backgroundValue;
		this.lowlightValue = lowlightValue;
		this.underlayValue = underlayValue;
		this.mapNames = mapNames;
		this.mapValues = mapValues;
		this.overlayNames = overlayNames;
		this.overlayValues = overlayValues;
	}

	/**
	 * super.clone copies the fields shallowly. The four arrays are then cloned so that per-index
	 * setters on the copy leave the original untouched. Colors and strings stay shared.
	 */
	public Object clone() {
		DisplayPalette retval = null;
		try {
			retval = (DisplayPalette) super.clone();
		} catch (Exception ex) {
			Logger.logBug("SHOULDN'T HAPPEN.", ex);
		}
		retval.mapNames = (String[]) mapNames.clone();
		retval.mapValues = (Color[]) mapValues.clone();
		retval.overlayNames = (String[]) overlayNames.clone();
		retval.overlayValues = (Color[]) overlayValues.clone();
		return retval;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof DisplayPalette)) {
			return false;
		}
		DisplayPalette other = (DisplayPalette) obj;

		// Check everything from the first till the end, comparing all information
		// for equality.
		if (this.backgroundValue.equals(other.backgroundValue) == false
			|| this.lowlightValue.equals(other.lowlightValue) == false
			|| this.underlayValue.equals(other.underlayValue) == false) {
			return false;
		}

		// Compares exactly NUMBER_MAP_COLORS and NUMBER_OVERLAY_COLORS entries, the same ranges
		// hashCode sums over, which keeps equal palettes hashing alike.
		for (int i = 0; i < NUMBER_MAP_COLORS; i++) {
			if (!this.mapNames[i].equals(other.mapNames[i]) ||
				!this.mapValues[i].equals(other.mapValues[i])) {
				return false;
			}
		}
		for (int i = 0; i < NUMBER_OVERLAY_COLORS; i++) {
			if (!this.overlayNames[i].equals(other.overlayNames[i]) ||
				!this.overlayValues[i].equals(other.overlayValues[i])) {
				return false;
			}
		}
		return true;
	}

	public int hashCode() {
		// Summing in a long keeps the 22 additions from wrapping. The remainder by
		// Integer.MAX_VALUE then brings the total back into int range, and it keeps the sign of
		// the sum.
		long hash = (long) backgroundValue.hashCode()
			+ lowlightValue.hashCode() + underlayValue.hashCode();
		for (int i = 0; i < NUMBER_MAP_COLORS; i++) {
			hash += (long) mapNames[i].hashCode() + mapValues[i].hashCode();
		}
		for (int i = 0; i < NUMBER_OVERLAY_COLORS; i++) {
			hash += (long) overlayNames[i].hashCode() + overlayValues[i].hashCode();
		}
		return (int) (hash % Integer.MAX_VALUE);
	}

	public Color getBackgroundColor() {
		return backgroundValue;
	}

	public void setBackgroundColor(Color value) {
		backgroundValue = value;
	}

	public Color getLowlightColor() {
		return lowlightValue;
	}

	public void setLowlightColor(Color value) {
		lowlightValue = value;
	}

	public Color getUnderlayColor() {
		return underlayValue;
	}

	public void setUnderlayColor(Color value) {
		underlayValue = value;
	}

	/**
	 * The index must lie in 0 to NUMBER_MAP_COLORS - 1, or the array access throws
	 * ArrayIndexOutOfBoundsException. The same rule holds for the other indexed accessors.
	 */
	public String getMapColorName(int index) {
		return mapNames[index];
	}

	public void setMapColorName(int index, String value) {
		mapNames[index] = value;
	}

	public Color getMapColor(int index) {
		return mapValues[index];
	}

	public void setMapColor(int index, Color value) {
		mapValues[index] = value;
	}

	public String getOverlayColorName(int index) {
		return overlayNames[index];
	}

	public void setOverlayColorName(int index, String value) {
		overlayNames[index] = value;
	}

	public Color getOverlayColor(int index) {
		return overlayValues[index];
	}

	public void setOverlayColor(int index, Color value) {
		overlayValues[index] = value;
	}

	/**
	 * Returns the index of the color having the given name, or -1 if
	 * not found.
	 */
	public int getMapColorIndex(String name) {
		// Returns the first match. A null name never matches and yields -1.
		for (int i = 0; i < mapNames.length; i++) {
			if (mapNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the index of the color having the given name, or -1 if
	 * not found.
	 */
	public int getOverlayColorIndex(String name) {
		// Overlay names are not deduplicated by getStandard, so when two overlay entries share a
		// name, only the lower index is found.
		for (int i = 0; i < overlayNames.length; i++) {
			if (overlayNames[i].equals(name)) {
				return i;
			}
		}
		return -1;
	}
}
