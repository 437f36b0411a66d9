/*
 * Stand-in for the FXA/D-2D display, which starts FXC's FXA applications
 * (fsl.util.FXAApplication, e.g. fsl.depict.SnapshotServerImpl) as child
 * processes and talks to them through their standard input and output.
 * The real display can't be had.  This one runs the application given on its
 * command line; when the application prints "@@-Export PNG" it writes a PNG
 * snapshot of its display (a frame with the snapshot's number and time) into
 * its folder and answers "exported <path>".  Its own input lines (set_scale N,
 * load_mode N, visible) go on to the application; when its input ends, the
 * application's input is closed and the display ends with the application.
 *
 *     java fxa.D2DDisplay FOLDER command [arguments...]
 */
package fxa;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import javax.imageio.ImageIO;

public class D2DDisplay {
	private static final int SIZE = 512;

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("Usage: java fxa.D2DDisplay FOLDER command [arguments...]");
			System.exit(1);
		}
		final File folder = new File(args[0]).getAbsoluteFile();
		folder.mkdirs();
		ProcessBuilder builder = new ProcessBuilder(Arrays.asList(args).subList(1, args.length));
		builder.redirectError(ProcessBuilder.Redirect.INHERIT);
		final Process application = builder.start();
		final OutputStream toApplication = application.getOutputStream();

		// The application's output: export requests are answered, the rest is shown.
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(application.getInputStream()));
					String line;
					int snapshots = 0;
					while ((line = in.readLine()) != null) {
						if (line.trim().equals("@@-Export PNG")) {
							File file = new File(folder, "snapshot" + (++snapshots) + ".png");
							ImageIO.write(paintDisplay(snapshots), "png", file);
							System.out.println("D2D: exported " + file);
							send(toApplication, "exported " + file.getPath());
						} else {
							System.out.println(line);
						}
					}
				} catch (Exception ex) {
					System.err.println("D2D: " + ex);
				}
			}
		};
		reader.start();

		// Our input goes to the application until it ends.
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			send(toApplication, line);
		}
		toApplication.close();
		int status = application.waitFor();
		reader.join();
		System.exit(status);
	}

	private static synchronized void send(OutputStream out, String line) throws Exception {
		out.write((line + "\n").getBytes());
		out.flush();
	}

	private static BufferedImage paintDisplay(int number) {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, SIZE, SIZE);
		g.setColor(Color.YELLOW);
		g.drawRect(10, 10, SIZE - 21, SIZE - 21);
		g.drawString("D-2D snapshot " + number, 20, 30);
		g.drawString(new Date().toString(), 20, SIZE - 20);
		g.dispose();
		return image;
	}
}
