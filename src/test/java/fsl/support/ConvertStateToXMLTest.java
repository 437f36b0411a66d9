/*
 * Each conversion test fills a StateHolder with values of several kinds and saves it as a state
 * file in a fresh home. It then runs a converter in its own JVM and reads the XML it wrote into a
 * new StateHolder, comparing value by value. run waits for an expected line and for the process to
 * finish, and ends the process in a finally block, so a failed wait leaves no converter running.
 * The last test checks the message for each wrong input and that nothing is written to the state
 * folder.
 */
package fsl.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.util.LatLong;
import fsl.util.StateHolder;
import java.awt.Color;
import java.awt.Point;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;

/**
 * ConvertStateToXML and ConvertColorTableToXML turn a state file written by
 * StateHolder into XML that StateHolder reads back.
 */
public class ConvertStateToXMLTest {
	/** Runs a converter in the home; waits for the text. */
	private static JavaProcess run(File home, String text, String mainClass, String... args) throws Exception {
		JavaProcess p = new JavaProcess(home, mainClass, new String[0], args);
		try {
			assertTrue(p.getOutput(), p.waitForOutput(text, 20000));
			// The converter must finish by itself within 20 s, so that the caller can read
			// exitValue afterward.
			assertTrue(p.closeInput(20000));
		} finally {
			p.end();
		}
		return p;
	}

	private static StateHolder fill(File file) {
		StateHolder state = new StateHolder(file);
		ArrayList<LatLong> record = new ArrayList<LatLong>();
		record.add(new LatLong(40.0f, -105.25f));
		HashMap<Long, Integer> thicknesses = new HashMap<Long, Integer>();
		thicknesses.put(Long.valueOf(1440), Integer.valueOf(3));
		// The key is given as a StringBuffer instance, while the get below uses
		// StringBuffer.class, so the assertion needs both forms to name the same entry.
		state.add(new StringBuffer(), "Main.location", new Point(10, 20));
		state.add(Color.class, "color", Color.ORANGE);
		state.add(String.class, "sameCode", new String[] { "008013", "008031" });
		state.add(ArrayList.class, "record", record);
		state.add(HashMap.class, "dgmMapThicknesses", thicknesses);
		state.save();
		return state;
	}

	private static void assertSameValues(StateHolder expected, StateHolder actual) {
		assertTrue(actual.foundValidStateFile());
		assertEquals(new Point(10, 20), actual.get(StringBuffer.class, "Main.location"));
		// Color, the list and the map compare by value, so assertEquals can compare them directly.
		for (Object[] k : new Object[][] { { Color.class, "color" }, { ArrayList.class, "record" },
				{ HashMap.class, "dgmMapThicknesses" } }) {
			assertEquals(expected.get(k[0], (String) k[1]), actual.get(k[0], (String) k[1]));
		}
		// Arrays need assertArrayEquals because an array's equals compares identity, not contents.
		assertArrayEquals((String[]) expected.get(String.class, "sameCode"),
				(String[]) actual.get(String.class, "sameCode"));
	}

	@Test(timeout = 60000)
	public void stateFileBecomesXML() throws Exception {
		File home = JavaProcess.makeHome();
		StateHolder state = fill(new File(home, "fsl/data/state/prefs.state"));
		// Only the file name is passed; the converter finds it under fsl/data/state in the home,
		// which is also where the XML is expected.
		run(home, "Wrote the state", "fsl.support.ConvertStateToXML", "prefs.state");
		assertSameValues(state, new StateHolder(new File(home, "fsl/data/state/prefs.xml")));
	}

	@Test(timeout = 60000)
	public void colorTableStateBecomesXML() throws Exception {
		File home = JavaProcess.makeHome();
		StateHolder state = fill(new File(home, "fsl/data/state/colorTables.state"));
		// With no argument, the color-table converter uses colorTables.state in the state folder
		// of the home.
		run(home, "Wrote the state", "fsl.support.ConvertColorTableToXML");
		assertSameValues(state, new StateHolder(new File(home, "fsl/data/state/colorTables.xml")));
	}

	@Test(timeout = 60000)
	public void wrongInputsGiveTheirOwnMessages() throws Exception {
		File home = JavaProcess.makeHome();
		// Without a file name the converter prints its message and exits with status 1.
		assertEquals(1, run(home, "No file name specified.", "fsl.support.ConvertStateToXML").exitValue());
		run(home, "No valid state file", "fsl.support.ConvertStateToXML", "absent.state");
		run(home, "No valid state file", "fsl.support.ConvertColorTableToXML");
		// None of the three runs may leave any file in the state folder.
		assertEquals(0, new File(home, "fsl/data/state").list().length);
	}
}
