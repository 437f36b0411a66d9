package fsl.main;

import static org.junit.Assert.assertEquals;

import fsl.util.StateHolder;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Assume;
import org.junit.Test;

/**
 * The PUFF window of a client made from this repository's settings: its
 * volcano list comes from puffVolcanos.txt with DEFAULTVOLCANO chosen and
 * its place shown, and the plume fields go to metric units and back.
 * Runs under a display (Xvfb in CI); skipped when headless.
 */
public class PuffWindowTest {
	private PuffWindow window;

	private Object field(String name) throws Exception {
		Field f = PuffWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(window);
	}

	private String text(String name) throws Exception {
		return ((JTextField)field(name)).getText();
	}

	private void click(String name) throws Exception {
		final AbstractButton button = (AbstractButton)field(name);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	@Test(timeout = 90000)
	public void volcanoListAndUnits() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		final File home = FXCTest.home();
		FXCTest.write(home, "USERNAME Ann\nDEFAULTVOLCANO Redoubt\n");
		System.setProperty("fxc.home", home.getPath());
		System.setProperty("fxc.transceiver.hostaddress", "127.0.0.1");
		System.setProperty("fxc.transceiver.receiverport", "16120");
		// the client reads its standard input to the end once it is up: keep one open
		System.setIn(new PipedInputStream(new PipedOutputStream()));
		Thread client = new Thread() {
			public void run() {
				try {
					new MainManager(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		client.setDaemon(true);
		client.start();
		MainManager found = null;
		while (found == null) {
			Thread.sleep(500);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof MainWindow) {
					Field f = MainWindow.class.getDeclaredField("mainManager");
					f.setAccessible(true);
					found = (MainManager)f.get(frame);
				}
			}
		}
		final MainManager manager = found;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window = new PuffWindow(manager, new StateHolder(new File(home, "fsl/data/state/puff.state")));
				window.setVisible(true);
			}
		});
		JList list = (JList)field("jList1");
		assertEquals(4, list.getModel().getSize());
		assertEquals("MOUNT ST. HELENS", list.getModel().getElementAt(1));
		assertEquals("REDOUBT", list.getSelectedValue());
		assertEquals("60.485 N", text("jTextField1"));
		assertEquals("152.742 W", text("jTextField3"));
		assertEquals("Alaska", text("jTextField17"));

		// plume height and bottom, width and thickness, diffusions
		String[] fields = {"jTextField8", "jTextField9", "jTextField12", "jTextField13", "jTextField14", "jTextField15"};
		String[] english = {"52493", "0", "0.00", "1.62", "215278", "108"};
		String[] metric = {"16000", "0", "0.00", "3.00", "20000", "10"};
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], english[i], text(fields[i]));
		}
		click("metricUnitsRBMI");
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], metric[i], text(fields[i]));
		}
		click("englishUnitsRBMI");
		for (int i = 0; i < fields.length; i++) {
			assertEquals(fields[i], english[i], text(fields[i]));
		}
	}
}
