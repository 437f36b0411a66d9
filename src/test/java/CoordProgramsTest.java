/*
 * Runs CoordConversion and CoordTest in separate JVMs against a home folder that holds copies of
 * Localizations.txt and GeneralConfig.txt.template from fsl/data/config, and checks each run by a
 * piece of its output. expect ends every process in a finally block, so a run that never prints
 * the text is still stopped before the next one starts.
 */
import static org.junit.Assert.assertTrue;

import fsl.JavaProcess;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CoordConversion and CoordTest run on the localization shipped in
 * fsl/data/config.
 */
public class CoordProgramsTest {
	/**
	 * Shared by all tests and set once, before any test runs.
	 */
	private static File home;

	@BeforeClass
	public static void makeHome() throws Exception {
		home = JavaProcess.makeHome();
		for (String name : new String[] { "Localizations.txt", "GeneralConfig.txt.template" }) {
			Files.copy(new File("fsl/data/config", name).toPath(), new File(home, "fsl/data/config/" + name).toPath());
		}
	}

	/** Runs a program and waits until its output holds the text. */
	private static void expect(String text, String mainClass, String... args) throws Exception {
		JavaProcess p = new JavaProcess(home, mainClass, new String[0], args);
		try {
			// 20 seconds per run, so the five runs of the first test fit within its 120 second
			// timeout.
			assertTrue(p.getOutput(), p.waitForOutput(text, 20000));
		} finally {
			p.end();
		}
	}

	@Test(timeout = 120000)
	public void coordConversionConvertsBothWaysAndMeasures() throws Exception {
		// ll turns latitude and longitude into x,y; xy turns them back, and 0, -0.9326 gives about
		// 40, -105 again.
		expect("Output: 0.0, -0.93261534", "CoordConversion", "BOU", "N.Hem", "40", "-105", "ll");
		expect("Output: 40.00072, -105.0", "CoordConversion", "BOU", "N.Hem", "0", "-0.9326", "xy");
		expect("Output: 0.0, 0.2649459", "CoordConversion", "BOU", "Regional", "40", "-105", "ll");
		// Four numbers and no type ask for the distance between two points.
		expect("is 29.910307 km", "CoordConversion", "BOU", "Regional", "40", "-105", "39.75", "-104.87");
		// Four zeros give the width of the scale instead of a distance.
		expect("Width of scale is 1544.5319 kilometers", "CoordConversion", "BOU", "Regional", "0", "0", "0", "0");
	}

	@Test(timeout = 120000)
	public void coordTestReportsTheRoundTrip() throws Exception {
		expect("Transformation test successfull", "CoordTest", "BOU", "Regional", "40", "-100", "deg");
		expect("Transformation test successfull", "CoordTest", "BOU", "N.Hem", "0.5", "-0.5", "xy");
		// a longitude on the other side of the earth comes back shifted by 360 degrees
		expect("Longitudes do not compare!", "CoordTest", "BOU", "Regional", "40", "100", "deg");
	}

	@Test(timeout = 120000)
	public void wrongInputsGiveTheirOwnMessages() throws Exception {
		expect("Valid data types ar 'xy' and 'll'", "CoordConversion", "BOU", "N.Hem", "40", "-105", "zz");
		expect("Localization \"XXX\" does not exist.", "CoordConversion", "XXX", "N.Hem", "40", "-105", "ll");
		expect("Localization \"XXX\" does not exist.", "CoordTest", "XXX", "N.Hem", "40", "-105", "deg");
	}
}
