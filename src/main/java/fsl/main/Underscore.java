/*
 * A full-width, 8-pixel-high red bar with a black edge that the user moves vertically with the
 * left mouse button. handleInputEvent runs a pick-up and drop cycle: a press inside records
 * lastPoint, a release inside then sets moving, and later drag or move events shift the bar by the
 * vertical mouse change. The next release applies a last shift and drops it. Every shift is
 * clamped to stay within displayHeight. setDisplaySize and setVisible cancel any move in progress,
 * and while hidden the bar draws nothing, reports null bounds and consumes no events.
 */
package fsl.main;

import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

//------------
// Underscore
//------------
/** Horizontal bar decoration that can be dragged up and down.
*/

public class Underscore implements Decoration {

//private variables
	private boolean visible;
	/**
	 * The display size gives the clamping limits, and the width is copied to the bar width.
	 */
	private int displayWidth;
	private int displayHeight;
	/**
	 * Starts at the top of the display; only y is changed by the mouse.
	 */
	private Rectangle bounds;
	/**
	 * True from the release that picks the bar up until the release that drops it.
	 */
	private boolean moving;
	/**
	 * Set by a press inside the bar and then updated to the latest mouse position, so each shift
	 * is the change since the previous event.
	 */
	private Point lastPoint;

	public Underscore(int displayWidth, int displayHeight) {

		this.visible = false;
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		this.bounds = null;
		this.moving = false;
		this.lastPoint = null;

		bounds = new Rectangle(0, 0, displayWidth, 8);
	}

//-------
// paint
//-------

	public void paint(Graphics g, DisplayProperties displayProperties) {

		if (!visible) {
			return;
		}

		g.setColor(Color.black);
		g.fillRoundRect(bounds.x, bounds.y, bounds.width, bounds.height, 4, 4);
		g.setColor(Color.red);
		// Inset by one pixel, which leaves a one-pixel black border.
		g.fillRoundRect(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2, 3, 3);
	}

//-------
// getBoundingRect
//-------

	public Rectangle getBoundingRect(Graphics g) {

		if (!visible) {
			return null;
		}

		// A copy is returned, so callers cannot move the bar through it.
		return new Rectangle(bounds);
	}

//-------
// handleInputEvent
//-------

	public boolean handleInputEvent(InputEvent event, Graphics g) {

		// Returning false tells the caller the event was not consumed.
		if (!visible || !(event instanceof MouseEvent)) {
			return false;
		}

		MouseEvent e = (MouseEvent)event;
		int id = e.getID();
		Point p = e.getPoint();

		if (id == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton(e)) {

			// A press while moving returns false and neither cancels nor restarts the move.
			if (!moving && bounds.contains(p)) {
				lastPoint = p;
				return true;
			} else {
				return false;
			}
		}

		if (id == MouseEvent.MOUSE_RELEASED && SwingUtilities.isLeftMouseButton(e)) {

			if (moving) {
				int trans = p.y - lastPoint.y;
				bounds.translate(0, trans);

				// Clamp example: displayHeight 100, height 8 and y 97 give an overshoot of 5, so y
				// becomes 92.
				if (bounds.y < 0) {
					bounds.y = 0;
				} else if (bounds.y + bounds.height > displayHeight) {
					bounds.y = bounds.y - (bounds.y + bounds.height - displayHeight);
				}
				lastPoint = null;
				moving = false;
				return true;
			} else {

				// A release picks the bar up only after a press has recorded lastPoint and the
				// release is also inside the bar.
				if (lastPoint != null && bounds.contains(p)) {
					lastPoint = p;
					moving = true;
					return true;
				} else {
					return false;
				}
			}
		}

		//moving up-down
		if ((id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED) &&
		moving) {

			int trans = p.y - lastPoint.y;
			bounds.translate(0, trans);
			if (bounds.y < 0) {
				bounds.y = 0;
			} else if (bounds.y + bounds.height > displayHeight) {
				bounds.y = bounds.y - (bounds.y + bounds.height - displayHeight);
			}
			lastPoint = p;
			return true;
		}

		return false;
	}

//-----------------
// setDisplaySize
//-----------------

	public void setDisplaySize(int displayWidth, int displayHeight) {

		// Cancels any move in progress, since the old lastPoint may not fit the new size.
		lastPoint = null;
		moving = false;

		//set width to display width
		this.displayWidth = displayWidth;
		this.displayHeight = displayHeight;
		bounds.width = this.displayWidth;

		//if bottom is below bottom of display, shift up
		if (bounds.y + bounds.height > this.displayHeight) {
			bounds.y = bounds.y - (bounds.y + bounds.height - this.displayHeight);
		}

		//if top is above top of display, shift down
		if (bounds.y < 0) {
			bounds.y = 0;
		}
	}

//-----------
// getVisible
//-----------

	public boolean getVisible() { return visible; }

//-----------
// setVisible
//-----------

	public void setVisible(boolean visible) {

		// Showing or hiding the bar cancels any move in progress.
		lastPoint = null;
		moving = false;
		this.visible = visible;
	}
}
