package fsl.main;

import fsl.util.StateHolder;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * For PuffWindowTest: starts the client (MainManager) in this JVM, opens a
 * PuffWindow on it as the client's puffWindow command is to, and prints the
 * volcano list, the chosen volcano's fields and the plume fields in English
 * units, after Preferences > Metric and after Preferences > English.
 */
public class PuffWindowRun {
	private static PuffWindow window;

	private static Object field(String name) throws Exception {
		Field f = PuffWindow.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(window);
	}

	private static void printFields(String title) throws Exception {
		StringBuilder line = new StringBuilder(title);
		for (String name : new String[] {"jTextField8", "jTextField9", "jTextField12", "jTextField13", "jTextField14", "jTextField15"}) {
			line.append(" ").append(((JTextField)field(name)).getText());
		}
		System.out.println(line);
	}

	private static void click(String name) throws Exception {
		final AbstractButton button = (AbstractButton)field(name);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	public static void main(String[] args) throws Exception {
		// the client reads its input to the end once it is up
		new Thread() {
			public void run() {
				try {
					new MainManager(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
		MainManager manager = null;
		while (manager == null || manager.getScriptClientManager() == null) {
			Thread.sleep(500);
			for (Frame frame : Frame.getFrames()) {
				if (frame instanceof MainWindow) {
					Field f = MainWindow.class.getDeclaredField("mainManager");
					f.setAccessible(true);
					manager = (MainManager)f.get(frame);
				}
			}
		}
		final MainManager client = manager;
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				window = new PuffWindow(client, new StateHolder(new File(System.getProperty("fxc.home"), "fsl/data/state/puff.state")));
				window.setVisible(true);
			}
		});
		JList list = (JList)field("jList1");
		StringBuilder names = new StringBuilder("LIST");
		for (int i = 0; i < list.getModel().getSize(); i++) {
			names.append("|").append(list.getModel().getElementAt(i));
		}
		System.out.println(names);
		System.out.println("CHOSEN " + list.getSelectedValue() + "|" + ((JTextField)field("jTextField1")).getText()
			+ "|" + ((JTextField)field("jTextField3")).getText() + "|" + ((JTextField)field("jTextField17")).getText());
		printFields("ENGLISH");
		click("metricUnitsRBMI");
		printFields("METRIC");
		click("englishUnitsRBMI");
		printFields("ENGLISH AGAIN");
		System.exit(0);
	}
}
