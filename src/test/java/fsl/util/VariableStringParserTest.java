/*
 * Checks that parseStringWithVariableSpecifiers puts the literals in parsed[0] and the ${...}
 * names in parsed[1]. There is always one more literal than names, and the outer literals are
 * empty where a name opens or closes the text.
 */
package fsl.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class VariableStringParserTest {
	private static String parse(String s) {
		String[][] parsed = VariableStringParser.parseStringWithVariableSpecifiers(s);
		return Arrays.toString(parsed[0]) + Arrays.toString(parsed[1]);
	}

	@Test
	public void literalsSurroundTheVariables() {
		assertEquals("[, /fsl/data/, ][fxc.home, user.name]", parse("${fxc.home}/fsl/data/${user.name}"));
		assertEquals("[NAME: , ][STATE_NAME]", parse("NAME: ${STATE_NAME}"));
		assertEquals("[BOU][]", parse("BOU"));
		// An unclosed ${c is kept as plain literal text.
		assertEquals("[a , b ${c][x]", parse("a ${x}b ${c"));
	}
}
