/*
 * Stand-in for the encoder of the gif4j light library (not served by any
 * package registry).  It writes real GIF files through the GIF writer of
 * javax.imageio, with each frame's delay and disposal and the loop count.
 */
package com.gif4j.light;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public class GifEncoder {
	private static final String[] DISPOSAL_METHODS = {
		"none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious"};

	/**
	 * Writes one image as a GIF file.
	 */
	public static void encode(BufferedImage image, File file) throws IOException {
		GifImage gif = new GifImage();
		gif.addGifFrame(new GifFrame(image));
		encode(gif, file);
	}

	/**
	 * Writes the frames of an image as an animated GIF file.
	 */
	public static void encode(GifImage gif, File file) throws IOException {
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		file.delete();
		ImageOutputStream out = ImageIO.createImageOutputStream(file);
		try {
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for (int i = 0; i < gif.frames.size(); i++) {
				GifFrame frame = gif.frames.get(i);
				BufferedImage image = toIndexable(frame.image);
				IIOMetadata metadata = writer.getDefaultImageMetadata(
					new ImageTypeSpecifier(image), null);
				String format = metadata.getNativeMetadataFormatName();
				IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
				IIOMetadataNode control = child(root, "GraphicControlExtension");
				control.setAttribute("disposalMethod",
					DISPOSAL_METHODS[Math.max(0, Math.min(3, frame.disposalMethod))]);
				control.setAttribute("userInputFlag", "FALSE");
				control.setAttribute("transparentColorFlag", "FALSE");
				control.setAttribute("delayTime", Integer.toString(frame.delay));
				control.setAttribute("transparentColorIndex", "0");
				if (i == 0 && gif.frames.size() > 1) {
					IIOMetadataNode application = new IIOMetadataNode("ApplicationExtension");
					application.setAttribute("applicationID", "NETSCAPE");
					application.setAttribute("authenticationCode", "2.0");
					application.setUserObject(new byte[] {1,
						(byte) (gif.loopNumber & 0xff), (byte) ((gif.loopNumber >> 8) & 0xff)});
					child(root, "ApplicationExtensions").appendChild(application);
				}
				metadata.setFromTree(format, root);
				writer.writeToSequence(new IIOImage(image, null, metadata), null);
			}
			writer.endWriteSequence();
		} finally {
			out.close();
			writer.dispose();
		}
	}

	private static IIOMetadataNode child(IIOMetadataNode root, String name) {
		for (int i = 0; i < root.getLength(); i++) {
			if (root.item(i).getNodeName().equals(name)) {
				return (IIOMetadataNode) root.item(i);
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(name);
		root.appendChild(node);
		return node;
	}

	private static BufferedImage toIndexable(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(),
			BufferedImage.TYPE_INT_RGB);
		rgb.getGraphics().drawImage(image, 0, 0, null);
		return rgb;
	}
}
