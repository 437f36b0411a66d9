package fsl.util;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Information about one scale of a localization, as given by one line of
 * Localizations.txt: the scale's name, its position among the scales of its
 * localization, its canonical number (the "NO." column, which names the same
 * scale in every localization, e.g. for map files), its projection and the
 * sixteen numbers that define the projection and the corners of the scale.
 */
public class ScaleInfo implements Serializable {
	/**
	 * Names of the projections, as given in Localizations.txt; the position
	 * of a name is the projection code used by CoordXfm.
	 */
	private static final String[] PROJECTION_NAMES = { "stereo", "lambert",
			"mercator", "cylindrical", "none" };

	/**
	 * Returns the projection code for the specified projection name (0
	 * stereographic, 1 Lambert conic, 2 Mercator, 3 cylindrical, 4 no
	 * projection), or -1 if the name is not a known projection.
	 */
	public static int getProjection(String name) {
		for (int i = 0; i < PROJECTION_NAMES.length; i++)
			if (PROJECTION_NAMES[i].equals(name))
				return i;
		return -1;
	}

	private String identifier;
	private int index;
	private int canonicalNumber;
	private int projection;
	private double[] parameters;

	/**
	 * Creates a scale. The parameters are, in order: lambda0, phi0, phi1,
	 * phi2, the origin (x, y), the distance (x, y), and the upper left, lower
	 * left, upper right and lower right corners (lat, lon).
	 */
	public ScaleInfo(String identifier, int index, int canonicalNumber,
			int projection, double[] parameters) {
		this.identifier = identifier;
		this.index = index;
		this.canonicalNumber = canonicalNumber;
		this.projection = projection;
		this.parameters = parameters;
	}

	/**
	 * Returns the name of the scale.
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Returns the position of the scale among the scales of its
	 * localization, starting at 0.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Returns the canonical number of the scale.
	 */
	public int getCanonicalNumber() {
		return canonicalNumber;
	}

	/**
	 * Returns the projection code of the scale.
	 */
	public int getProjection() {
		return projection;
	}

	/**
	 * Returns the sixteen projection and corner parameters of the scale.
	 */
	public double[] getParameters() {
		return parameters;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ScaleInfo))
			return false;
		ScaleInfo s = (ScaleInfo) o;
		return identifier.equals(s.identifier) && index == s.index
				&& canonicalNumber == s.canonicalNumber
				&& projection == s.projection
				&& Arrays.equals(parameters, s.parameters);
	}

	public int hashCode() {
		return identifier.hashCode() + 31 * canonicalNumber;
	}

	public String toString() {
		return identifier;
	}
}
