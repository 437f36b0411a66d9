/*
 * Two tests on Baseline and MovablePoint inside a fresh home. The first round-trips each marker
 * through its file: it edits the marker, saves with the flag true, reloads it, then checks that
 * restoreFile brings back the earlier content. The second puts markers in a HashSet to show that
 * clones with moved nodes still match by name, while a different name or a different marker type
 * does not.
 */
package fsl.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import fsl.tools.baseline.Baseline;
import fsl.tools.glyph.Coordinate;
import fsl.tools.point.MovablePoint;
import fsl.tools.scribble.ScribbleCoordinate;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import org.junit.Test;

/**
 * The files of markers: what a marker writes for the product generators
 * reads back as the same marker, and the file it overwrote comes back;
 * markers are known by their name wherever they lie.
 */
public class MarkerFilesTest {

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void markerFilesReadBackAndAreRestored() throws Exception {
		String dir = JavaProcess.makeHome().getPath();
		File xsect = new File(dir, "baseline_K.xsect");
		// After the first node's lat is changed and saved, the file must still end with the "
		// 360.0" line.
		String former = "XSECT\n6\n#include \"crossSectionVC.txt\"\n40.5 -103.0\n40.0 -107.0 0.00\n40.5 -103.0 360.0\n";
		Files.write(xsect.toPath(), former.getBytes());
		Baseline baseline = new Baseline(xsect.getPath(), "K");
		assertEquals(xsect, baseline.getFile(dir));
		baseline.getPoints().get(0).setLat(41.25);
		// After a save with true, restoreFile returns true and brings back the former text byte
		// for byte.
		baseline.saveToFile(dir, true);
		Baseline again = new Baseline(xsect.getPath(), "K");
		Coordinate first = again.getPoints().get(0);
		Coordinate second = again.getPoints().get(1);
		assertEquals(41.25, first.getLat(), 0.001);
		assertEquals(-107.0, first.getLon(), 0.001);
		assertEquals(40.5, second.getLat(), 0.001);
		assertEquals(-103.0, second.getLon(), 0.001);
		assertTrue(read(xsect).endsWith(" 360.0\n"));
		assertTrue(baseline.restoreFile(dir));
		assertEquals(former, read(xsect));

		File pointFile = new File(dir, "movablePointK.txt");
		Files.write(pointFile.toPath(), "39.5 -104.75\n".getBytes());
		MovablePoint point = new MovablePoint(pointFile.getPath(), "K");
		assertEquals(pointFile, point.getFile(dir));
		// Returns false because nothing has been saved over this file yet.
		assertFalse(point.restoreFile(dir));
		// The constructor takes lon first, but the file is written lat first: "40.25 -105.5".
		point.setLocation(new ScribbleCoordinate(-105.5, 40.25));
		point.saveToFile(dir, true);
		assertEquals("40.25 -105.5\n", read(pointFile));
		MovablePoint copy = new MovablePoint(pointFile.getPath(), "K");
		// The file text stays the same, and the restore below still gives the first content, so a
		// save with false did not replace what restoreFile brings back.
		copy.saveToFile(dir, false);
		assertEquals("40.25 -105.5\n", read(pointFile));
		assertTrue(point.restoreFile(dir));
		assertEquals("39.5 -104.75\n", read(pointFile));
	}

	@Test
	public void markersAreKnownByName() throws Exception {
		String dir = JavaProcess.makeHome().getPath();
		Files.write(new File(dir, "p.txt").toPath(), "39.5 -104.75\n".getBytes());
		MovablePoint point = new MovablePoint(new File(dir, "p.txt").getPath(), "K");
		MovablePoint moved = (MovablePoint) point.clone();
		moved.setLocation(new ScribbleCoordinate(-100.0, 35.0));
		MovablePoint other = new MovablePoint(new File(dir, "p.txt").getPath(), "L");
		// none.xsect does not exist, yet a Baseline is still built from it.
		Baseline baseline = new Baseline(new File(dir, "none.xsect").getPath(), "K");
		Baseline movedBaseline = (Baseline) baseline.clone();
		movedBaseline.getPoints().add(new ScribbleCoordinate(-100.0, 35.0));
		HashSet<Marker> markers = new HashSet<Marker>();
		markers.add(point);
		markers.add(baseline);
		// Found despite the new location or the added node, so equal name and type are enough.
		assertTrue(markers.contains(moved));
		assertTrue(markers.contains(movedBaseline));
		assertFalse(markers.contains(other));
		assertNotEquals(point, baseline);
	}
}
