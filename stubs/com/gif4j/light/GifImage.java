/*
 * Stand-in for the image class of the gif4j light library (not served by any
 * package registry): the frames of an animated GIF and its loop count.
 */
package com.gif4j.light;

import java.util.ArrayList;

public class GifImage {
	ArrayList<GifFrame> frames = new ArrayList<GifFrame>();
	int loopNumber = 1;

	/**
	 * Sets how many times the animation plays; 0 loops forever.
	 */
	public void setLoopNumber(int loopNumber) {
		this.loopNumber = loopNumber;
	}

	public void addGifFrame(GifFrame frame) {
		frames.add(frame);
	}
}
