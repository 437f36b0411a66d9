package fsl.util;

import java.util.ArrayList;

/**
 * Splits a string into literal text and variable specifiers. A variable is
 * written <code>${name}</code>; everything else is literal text. A
 * <code>${</code> without a closing <code>}</code> is literal text. What a
 * variable name stands for is up to the caller (a system property for the
 * Configurator, a field of a shapefile record for ShapefileVisualInfo).
 * <p>
 * For example "<code>${fxc.home}/fsl/data</code>" gives the literals "" and
 * "/fsl/data" and the variable "fxc.home".
 */
public class VariableStringParser {
	private static final String START = "${";
	private static final String END = "}";

	/**
	 * Parses the specified string. Returns two arrays: the literals (one more
	 * than there are variables; the text before, between and after the
	 * variables, possibly empty) and the variable names, so that the string
	 * is literals[0] + variables[0] + literals[1] + ... + literals[n].
	 */
	public static String[][] parseStringWithVariableSpecifiers(String s) {
		ArrayList<String> literals = new ArrayList<String>();
		ArrayList<String> variables = new ArrayList<String>();
		StringBuffer literal = new StringBuffer();
		int pos = 0;
		while (true) {
			int start = s.indexOf(START, pos);
			int end = (start == -1 ? -1 : s.indexOf(END, start + START.length()));
			if (end == -1) {
				literal.append(s.substring(pos));
				break;
			}
			literal.append(s.substring(pos, start));
			literals.add(literal.toString());
			literal.setLength(0);
			variables.add(s.substring(start + START.length(), end));
			pos = end + END.length();
		}
		literals.add(literal.toString());
		return new String[][] { literals.toArray(new String[literals.size()]),
				variables.toArray(new String[variables.size()]) };
	}
}
