/*
 * Loads a list of named drawing colors, each with a one-character mnemonic, from a text config
 * table and serves them by index. getDrawingColorInfo reads the table on its first call, checks
 * each line's color through getColorFromString, drops duplicates, and caches the remaining entries
 * in one shared instance. getStringFromColor writes the same red-green-blue text format that
 * getColorFromString parses.
 */
package fsl.util;

import java.awt.Color;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class DrawingColorInfo implements Serializable, Cloneable {
	/**
	 * Built from the fxc.home system property, with the relative directory ../.. used when the
	 * property is unset.
	 */
	protected static final File DRAWING_COLOR_FILE =
		new File(System.getProperty("fxc.home", "../..")
			+ "/fsl/data/config", "DrawingColors.txt");

	protected static DrawingColorInfo drawingColorInfo = null;

	/**
	 * Returns a color specified as in the DrawingColors.txt file:
	 * 3 space delimited integers representing the red, green and
	 * blue values (0-255) of the color.
	 */
	public static Color getColorFromString(String info) {
		// Splits on whitespace, so "255 128 0" gives three tokens and Color(255,128,0), while "255
		// 128" or "1 2 3 4" fails the count check and returns null.
		StringTokenizer strTok = new StringTokenizer(info);
		Color color = null;
		if (strTok.countTokens() == 3) {
			int[] rgb = new int[3];
			int i;
			for (i = 0; strTok.hasMoreTokens(); i++) {
				try {
					rgb[i] = Integer.parseInt(strTok.nextToken());
				} catch (Exception ex) {
					return null;
				}
				// Any value outside 0-255, such as "256 0 0", rejects the whole string rather than
				// being clamped.
				if (rgb[i] < 0 || rgb[i] > 255) {
					return null;
				}
			}
			if (i == 3) {
				color = new Color(rgb[0], rgb[1], rgb[2]);
			}
		}
		return color;
	}

	/**
	 * Returns the String representation of the Color as 3 space
	 * delimited integers representing the red, green and blue
	 * values (0-255) of the color.
	 */
	public static String getStringFromColor(Color color) {
		return color.getRed() + " " + color.getGreen() + " " + color.getBlue();
	}

	public static DrawingColorInfo getDrawingColorInfo() {
		// Built lazily on the first call; every later call returns the cached instance without
		// rereading the file.
		if (drawingColorInfo == null) {
			ArrayList nameList = new ArrayList();
			ArrayList cmnList = new ArrayList();
			ArrayList colorList = new ArrayList();
			ConfigTable colorTab = new ConfigTable(DRAWING_COLOR_FILE);
			for (int i = 0; i < colorTab.getLineCount(); i++) {
				// A line must have exactly three columns (name, mnemonic, rgb text); logged line
				// numbers are i + 1, so they count from 1.
				int fieldCount = colorTab.getColumnCount(i);
				if (fieldCount == 0) { // Skip blank lines
					continue;
				} else if (fieldCount != 3) {
					Logger.logVerbose("Syntax error in DrawingColors.txt, " +
						"line " + (i + 1) + ": should be " +
						"\"colorName colorMnemonic rgbValues\".");
					continue;
				}
				// Make sure name not duplicated
				String name = colorTab.getCell(i, 0);
				if (nameList.contains(name)) {
					Logger.logProblem("Warning for DrawingColors.txt, line " +
						(i + 1) + ": color name has has already " +
						"been specified previously; this line " +
						"will be discarded.");
					continue;
				} else {
					// Also discard lines whose color value duplicates
					// an earlier one.
					String info = colorTab.getCell(i, 2);
					Color newColor = DrawingColorInfo.getColorFromString(info);
					if (newColor == null) {
						Logger.logProblem("Bad color specifier for " +
							"DrawingColors.txt, line " + (i + 1) +
							": should be \"redValue greenValue blueValue\"; " +
							"this line will be discarded.");
					} else if (colorList.contains(newColor)) {
						Logger.logProblem("Warning for DrawingColors.txt, " +
							"line " + (i + 1) + ": color values have already " +
							"been specified previously; this line " +
							"will be discarded.");
					} else {
						// The name is recorded only once the color is valid and unique, so a
						// rejected line leaves its name free for a later line.
						nameList.add(name);
						String mnemonic = colorTab.getCell(i, 1).toUpperCase();
						// The mnemonic is uppercased first and then cut to its first character, so
						// "red" becomes "R".
						if (mnemonic.length() > 1) {
							mnemonic = mnemonic.substring(0, 1);
							Logger.logProblem("Warning for DrawingColors.txt, " +
								"line " + (i + 1) + ": color mnemonic should be " +
								"only one character; truncating to \"" + mnemonic + "\".");
						}
						cmnList.add(mnemonic);
						colorList.add(newColor);
					}
				}
			}
			// Copies the three lists into arrays of equal length, so one index gives a color's
			// name, mnemonic and value together.
			String[] names = new String[nameList.size()];
			char[] mnemonics = new char[nameList.size()];
			Color[] colors = new Color[nameList.size()];
			for (int i = 0; i < nameList.size(); i++) {
				names[i] = (String) nameList.get(i);
				mnemonics[i] = ((String) cmnList.get(i)).charAt(0);
				colors[i] = (Color) colorList.get(i);
			}
			drawingColorInfo = new DrawingColorInfo(names, mnemonics, colors);
		}
		return drawingColorInfo;
	}

	/**
	 * Parallel arrays: index i in each one describes the same color.
	 */
	protected String[] names = null;
	protected char[] mnemonics = null;
	protected Color[] colors = null;

	private DrawingColorInfo(String[] names, char[] mnemonics, Color[] colors) {
		this.names = names;
		this.mnemonics = mnemonics;
		this.colors = colors;
	}

	/**
	 * Valid indices for the getters below run from 0 to getColorCount() - 1; other indices throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public int getColorCount() {
		return names.length;
	}

	public String getName(int index) {
		return names[index];
	}

	public char getMnemonic(int index) {
		return mnemonics[index];
	}

	public Color getColor(int index) {
		return colors[index];
	}
}
