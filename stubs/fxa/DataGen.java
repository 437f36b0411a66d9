/*
 * Stand-in for the AWIPS product generator dataGen, which
 * fsl.depict.DataGenerator starts as "dataGen OUTPUTFILE" and drives through
 * its standard input.  The real generator can't be had.  This one keeps what
 * it is told (scale, frame count, loaded product key, current frame) and
 * answers each export by making the file and writing its name into
 * OUTPUTFILE (written whole, as DataGenerator polls for the file to exist):
 * "export IFF" a byte-per-pixel IFF frame, "export ICT" its colour table,
 * the image types a square PNG showing the product key and frame, "export
 * MAP" (the product's background map) an empty, transparent PNG of the scale.
 * Other commands get no answer, as DataGenerator awaits none.
 * The launcher stubs/bin/dataGen runs it with the class path in CLASSPATH.
 *
 *     java fxa.DataGen OUTPUTFILE
 */
package fxa;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import javax.imageio.ImageIO;

public class DataGen {
	private static final int SIZE = 256;
	private static final Color[] COLORS = {Color.red, Color.orange, Color.green, Color.cyan, Color.blue, Color.magenta, Color.pink, Color.yellow};

	private final File output;
	private final File folder;
	private String key = "0";
	private int scale = 0;
	private int frames = 1;
	private int frame = 0;
	private int made = 0;

	DataGen(File output) {
		this.output = output;
		folder = new File(output.getPath() + ".files");
		folder.mkdirs();
	}

	public static void main(String[] args) throws Exception {
		DataGen gen = new DataGen(new File(args[0]));
		gen.reply("ready");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			gen.command(line.trim().split("\\s+"));
		}
	}

	void command(String[] c) throws Exception {
		if (c[0].equals("set_scale")) {
			scale = Integer.parseInt(c[1]);
		} else if (c[0].equals("set_preferred_frame_count")) {
			frames = Math.max(1, Integer.parseInt(c[1]));
		} else if (c[0].equals("load") || c[0].equals("thsload")) {
			key = c[1];
			frame = frames - 1;
		} else if (c[0].equals("clear")) {
			key = "0";
		} else if (c[0].equals("step_frame")) {
			if (c[1].equals("forward")) {
				frame = (frame + 1) % frames;
			} else if (c[1].equals("backward")) {
				frame = (frame + frames - 1) % frames;
			} else if (c[1].equals("first")) {
				frame = 0;
			} else if (c[1].equals("last")) {
				frame = frames - 1;
			}
		} else if (c[0].equals("export") && c.length > 1) {
			if (c[1].equals("IFF")) {
				reply(iff().getPath(), "EOF");
			} else if (c[1].equals("ICT")) {
				reply(ict().getPath(), "EOF");
			} else if (c[1].equals("MAP")) {
				reply(map().getPath(), "EOF");
			} else {
				reply("products " + key, png().getPath(), "EOF");
			}
		}
	}

	/** A PNG of the product: a coloured square for the frame, with key, frame and scale written on it. */
	File png() throws Exception {
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		g.setColor(COLORS[frame % COLORS.length]);
		g.fillRect(SIZE / 4 + frame * 8, SIZE / 4, SIZE / 3, SIZE / 3);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString("key " + key + " frame " + frame + " scale " + scale, 8, SIZE - 12);
		g.dispose();
		File file = new File(folder, "k" + key + "f" + frame + "n" + (made++) + ".png");
		ImageIO.write(image, "png", file);
		return file;
	}

	/** The background map of the scale: without map data, an empty, transparent PNG. */
	File map() throws Exception {
		File file = new File(folder, "map" + scale + "n" + (made++) + ".png");
		ImageIO.write(new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB), "png", file);
		return file;
	}

	/** An IFF frame: width, height (32-bit), a palette index per pixel, a trailing version byte. */
	File iff() throws Exception {
		File file = new File(folder, "k" + key + "f" + frame + "n" + (made++) + ".iff");
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		int size = 64;
		out.writeInt(size);
		out.writeInt(size);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				out.writeByte((x + y + frame * 16) % 256);
			}
		}
		out.writeByte(0);
		out.close();
		return file;
	}

	/** The colour table of the IFF frames: 256 lines "index index index label". */
	File ict() throws Exception {
		File file = new File(folder, "k" + key + "n" + (made++) + ".ict");
		FileWriter out = new FileWriter(file);
		for (int i = 0; i < 256; i++) {
			out.write(i + " " + i + " " + i + " " + i + "[K]\n");
		}
		out.close();
		return file;
	}

	/** Writes the reply whole, then moves it to the output file. */
	void reply(String... lines) throws Exception {
		File tmp = new File(output.getPath() + ".tmp");
		FileWriter out = new FileWriter(tmp);
		for (String line : lines) {
			out.write(line + "\n");
		}
		out.close();
		tmp.renameTo(output);
	}
}
