/*
 * Builds a home holding the two inputs FxcLocalization reads, maksuparg.tmp and scaleInfo.tmp,
 * under fsl/support, and runs the program there for BOU. It compares the BOU lines written to the
 * home's Localizations.txt with the BOU lines of the copy in the working folder. Runs of
 * whitespace are collapsed before the comparison, so column alignment does not matter. A second
 * run into the same home must stop, and an input without parameter blocks must be refused.
 */
package fsl.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * FxcLocalization makes the localization shipped in fsl/data/config from the
 * FXA map parameters of its two scales.
 */
public class FxcLocalizationTest {
	/**
	 * Two parameter blocks, one per scale, each a maksuparg line followed by l, x and o lines.
	 */
	private static final String MAKSUPARG = "maksuparg 1 90.00 -105.00 0.00\n"
			+ "     l 9.38 -150.00 9.38 30.00\n"
			+ "     l 9.38 120.00 9.38 -60.00\n"
			+ "     x 0.00 0.00 0.00 0.00\n"
			+ "     o 90.00 -105.00 0\n"
			+ "     o 90.00 -105.00 0\n"
			+ "maksuparg 3 25.00 -105.00 25.00\n"
			+ "     l 35.50 -113.50 44.50 -96.50\n"
			+ "     l 44.50 -113.50 35.50 -96.50\n"
			+ "     x 0.00 0.00 0.00 0.00\n"
			+ "     o 40.00 -105.00 0\n"
			+ "     o 25.00 -105.00 0\n";

	/** Runs FxcLocalization in fsl/support of the home; waits for the text. */
	private static JavaProcess run(File home, String text) throws Exception {
		// The program's working folder is fsl/support, where the .tmp files are, and fxc.home
		// points it at the home where its output is expected.
		JavaProcess p = new JavaProcess(new File(home, "fsl/support"), "fsl.support.FxcLocalization",
				new String[] { "fxc.home=" + home.getAbsolutePath() }, "BOU", "1");
		try {
			assertTrue(p.getOutput(), p.waitForOutput(text, 20000));
		} finally {
			p.end();
		}
		return p;
	}

	/** The lines of the localization, each as its whitespace-separated columns. */
	private static List<String> lines(File file, String localization) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(file.toPath())) {
			if (line.startsWith(localization)) {
				// Trims the line and joins its columns with single spaces, so "BOU   a  b" becomes
				// "BOU a b"; a line with leading spaces does not match the startsWith test.
				lines.add(String.join(" ", line.trim().split("\\s+")));
			}
		}
		return lines;
	}

	private static File makeHome(String maksuparg) throws Exception {
		File home = JavaProcess.makeHome();
		File support = new File(home, "fsl/support");
		support.mkdirs();
		Files.write(new File(support, "maksuparg.tmp").toPath(), maksuparg.getBytes());
		// Names two scales for BOU, matching the two blocks of MAKSUPARG.
		Files.write(new File(support, "scaleInfo.tmp").toPath(), "BOU  N.Hem     0\nBOU  Regional  1\n".getBytes());
		return home;
	}

	@Test(timeout = 60000)
	public void writesTheShippedLocalization() throws Exception {
		File home = makeHome(MAKSUPARG);
		JavaProcess p = run(home, "Localization for BOU completed");
		// Finding fewer scales gives a caution, but the run still completes.
		assertTrue(p.getOutput(), p.getOutput().contains("CAUTION: Only 2 scales were found"));
		List<String> made = lines(new File(home, "fsl/data/config/Localizations.txt"), "BOU");
		// The expected lines come from fsl/data/config in the working folder, not in the home.
		assertEquals(lines(new File("fsl/data/config/Localizations.txt"), "BOU"), made);
		assertEquals(2, made.size());

		// The BOU lines now exist, so a second run stops with this message.
		run(home, "Please delete existing BOU localization");
	}

	@Test(timeout = 60000)
	public void anInputWithoutParametersIsRefused() throws Exception {
		// The input contains no maksuparg line at all.
		run(makeHome("hello\n"), "Bad format, no maksupargs string found");
	}
}
