/*
 * Exercises StateHolder, which keeps values under a class and a key in a file below
 * JavaProcess.makeHome(). A lookup by an instance stands for the instance's class. XML state is
 * saved, read back and converted to a binary file. A file that cannot be read gives an empty
 * state, which can still be filled and saved.
 */
package fsl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.awt.Dimension;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class StateHolderTest {
	@Test
	public void anInstanceStandsForItsClass() throws Exception {
		StateHolder state = new StateHolder(new File(JavaProcess.makeHome(), "fsl/data/state/tools.state"));
		state.add(new StringBuffer("one"), "floaters.location", new Dimension(1, 2));
		assertEquals(new Dimension(1, 2), state.get(StringBuffer.class, "floaters.location"));
		// A different StringBuffer still finds the value because only the class counts, while
		// StringBuilder below is another class and finds nothing.
		assertEquals(new Dimension(1, 2), state.get(new StringBuffer("two"), "floaters.location"));
		assertNull(state.get(StringBuilder.class, "floaters.location"));
		state.remove(StringBuffer.class, "floaters.location");
		assertNull(state.get(new StringBuffer(), "floaters.location"));
	}

	@Test
	public void xmlStateIsSavedReadAndConvertedToBinary() throws Exception {
		File dir = new File(JavaProcess.makeHome(), "fsl/data/state");
		StateHolder state = new StateHolder(new File(dir, "cap.xml"));
		// The test expects no valid state for cap.xml before the first save.
		assertFalse(state.foundValidStateFile());
		state.add(StateHolderTest.class, "sameCode", new String[] { "008013" });
		state.save();
		assertTrue(new String(Files.readAllBytes(new File(dir, "cap.xml").toPath())).contains("<string>008013</string>"));

		state = new StateHolder(new File(dir, "cap.xml"));
		assertTrue(state.foundValidStateFile());
		state.convertToBinary();
		// The test expects convertToBinary to leave cap.state beside cap.xml, holding the same
		// values, which this new holder reads back.
		state = new StateHolder(new File(dir, "cap.state"));
		assertTrue(state.foundValidStateFile());
		assertEquals("008013", ((String[]) state.get(this, "sameCode"))[0]);
	}

	@Test
	public void anUnreadableFileGivesAnEmptyState() throws Exception {
		File file = new File(JavaProcess.makeHome(), "fsl/data/state/chatRecord.state");
		// Plain bytes that are not a serialized state must make the holder start empty instead of
		// throwing.
		Files.write(file.toPath(), "not serialized".getBytes());
		StateHolder state = new StateHolder(file);
		assertFalse(state.foundValidStateFile());
		assertNull(state.get(this, "conversationRecord"));
		state.add(this, "conversationRecord", "hello");
		state.save();
		assertEquals("hello", new StateHolder(file).get(this, "conversationRecord"));
	}
}
