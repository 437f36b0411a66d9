/*
 * Contract for a drawable display element that paints with display properties, reports its bounds,
 * may consume input events, and tracks its size and visibility.
 */
package fsl.main;

import fsl.util.DisplayProperties;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;

public interface Decoration
{
	void paint(Graphics g, DisplayProperties displayProperties);

	Rectangle getBoundingRect(Graphics g);

	boolean handleInputEvent(InputEvent e, Graphics g);

	void setDisplaySize(int width, int height);

	boolean getVisible();

	void setVisible(boolean visible);

}
