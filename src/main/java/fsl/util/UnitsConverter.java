package fsl.util;

/**
 * Converts values given as strings between English and metric units:
 * feet and meters, nautical miles and kilometers, square feet and square
 * meters.  The unit named is the one of the value; the result is in the
 * other unit of the pair.  A value that is not a number is returned as is.
 */
public class UnitsConverter {

	private static final double METERS_PER_FOOT = 0.3048;
	private static final double KILOMETERS_PER_NAUTICAL_MILE = 1.852;

	public UnitsConverter() {
	}

	/**
	 * Returns the value converted from the given unit, rounded to a whole number.
	 */
	public String getConvertedValueIntString(String value, String unit) {
		try {
			return String.valueOf(Math.round(convert(Double.parseDouble(value.trim()), unit)));
		} catch (NumberFormatException ex) {
			Logger.logProblem("UnitsConverter: not a number: " + value);
			return value;
		}
	}

	/**
	 * Returns the value converted from the given unit, with two decimals.
	 */
	public String getConvertedValueFloatString(String value, String unit) {
		try {
			return String.format("%.2f", convert(Double.parseDouble(value.trim()), unit));
		} catch (NumberFormatException ex) {
			Logger.logProblem("UnitsConverter: not a number: " + value);
			return value;
		}
	}

	private double convert(double value, String unit) {
		if (unit.equals("feet")) {
			return value * METERS_PER_FOOT;
		} else if (unit.equals("meters")) {
			return value / METERS_PER_FOOT;
		} else if (unit.equals("nauticalmiles")) {
			return value * KILOMETERS_PER_NAUTICAL_MILE;
		} else if (unit.equals("kilometers")) {
			return value / KILOMETERS_PER_NAUTICAL_MILE;
		} else if (unit.equals("squarefeet")) {
			return value * METERS_PER_FOOT * METERS_PER_FOOT;
		} else if (unit.equals("squaremeters")) {
			return value / (METERS_PER_FOOT * METERS_PER_FOOT);
		}
		Logger.logProblem("UnitsConverter: unknown unit " + unit);
		return value;
	}
}
