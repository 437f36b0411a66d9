/*
 * Feeds a StandardInputProcessor three lines through a replaced System.in. It expects
 * processMessage to get only the two non-empty lines, in order, and standardInputClosed to run
 * exactly once when the input ends.
 */
package fsl.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import org.junit.Test;

public class StandardInputProcessorTest {
	@Test(timeout = 10000)
	public void eachLineIsAMessageAndTheEndIsToldOnce() {
		final ArrayList<String> seen = new ArrayList<String>();
		final int[] closed = {0};
		InputStream in = System.in;
		System.setIn(new ByteArrayInputStream("allowAllClients\n\nvisible\n".getBytes()));
		try {
			new StandardInputProcessor(new StandardInputReceiver() {
				public void standardInputClosed() {
					closed[0]++;
				}
			}) {
				protected boolean processMessage(String message) {
					seen.add(message);
					return super.processMessage(message);
				}
			}.run();
		} finally {
			// This is restored in finally, so a failing run still leaves the real standard input
			// for later tests in the same JVM.
			System.setIn(in);
		}
		assertEquals("[allowAllClients, visible]", seen.toString());
		assertEquals(1, closed[0]);
	}
}
