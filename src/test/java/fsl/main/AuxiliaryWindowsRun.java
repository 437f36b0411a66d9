package fsl.main;

import fsl.util.StateHolder;
import java.awt.Frame;
import java.io.File;
import java.lang.reflect.Field;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * For AuxiliaryWindowsTest: starts the client (MainManager) in this JVM and
 * opens one of its windows on it as the client's commands are to.  With
 * "puff": a PuffWindow; prints the volcano list, the chosen volcano's fields
 * and the plume fields in English units, after Preferences > Metric and after
 * Preferences > English.  With "text DISPATCHER PRODUCT": connects the
 * client's script client manager through the dispatcher, opens a TextWindow,
 * asks for the product as the AFOS command field does and prints the text
 * shown.
 */
public class AuxiliaryWindowsRun {
	/**
	 * This is the window opened last; field reads its private fields.
	 */
	private static Object window;

	/**
	 * getDeclaredField sees only fields declared by the window's own class.
	 */
	private static Object field(String name) throws Exception {
		Field f = window.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(window);
	}

	private static void printFields(String title) throws Exception {
		StringBuilder line = new StringBuilder(title);
		// These are printed in order: plume height and bottom, width and thickness, horizontal and
		// vertical diffusion.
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
		// Polls every 500 ms until the main window exists and its manager has a script client
		// manager, which the text path needs.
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
		final StateHolder state = new StateHolder(new File(System.getProperty("fxc.home"), "fsl/data/state/windows.state"));
		// The text path exits here and never opens the PUFF window.
		if (args[0].equals("text")) {
			text(client, state, args[1], args[2]);
			System.exit(0);
		}
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				PuffWindow puff = new PuffWindow(client, state);
				puff.setVisible(true);
				window = puff;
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
		// Each units button converts the fields already shown. Printing after each click shows
		// both the conversion and the way back.
		click("metricUnitsRBMI");
		printFields("METRIC");
		click("englishUnitsRBMI");
		printFields("ENGLISH AGAIN");
		System.exit(0);
	}

	private static void text(final MainManager client, final StateHolder state, String dispatcher, final String product)
		throws Exception {
		fsl.net.URL url = new fsl.net.URL(dispatcher, 1129);
		fsl.net.ClientTransceiver.registerForMessages(url);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				TextWindow text = new TextWindow(client, state);
				text.finishInitialization(true);
				window = text;
			}
		});
		System.out.println("CONNECTED " + client.getScriptClientManager().connect(new fsl.net.URL[] {url}));
		final JTextField field = (JTextField)field("productNameField");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(product);
				field.postActionEvent();
			}
		});
		JTextArea pane = (JTextArea)field("textPane");
		// Waits up to 100 times 200 ms, which is 20 seconds, for the first text. The extra second
		// lets the rest of the product arrive before it is printed.
		for (int i = 0; i < 100 && pane.getText().length() == 0; i++) {
			Thread.sleep(200);
		}
		Thread.sleep(1000);
		// The brackets let the test match both the start and the end of the text.
		System.out.println("TEXT[" + pane.getText() + "]");
	}
}
