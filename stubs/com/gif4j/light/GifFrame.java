/*
 * Stand-in for the frame class of the gif4j light library (not served by any
 * package registry): one image of a GIF with its delay and disposal method.
 */
package com.gif4j.light;

import java.awt.image.BufferedImage;

public class GifFrame {
	BufferedImage image;
	int delay = 0;
	int disposalMethod = 0;

	public GifFrame(BufferedImage image) {
		this.image = image;
	}

	/**
	 * Sets the delay after this frame, in hundredths of a second.
	 */
	public void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Sets the GIF disposal method (0 to 3) of this frame.
	 */
	public void setDisposalMethod(int disposalMethod) {
		this.disposalMethod = disposalMethod;
	}
}
