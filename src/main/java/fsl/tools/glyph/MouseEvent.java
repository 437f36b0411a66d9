package fsl.tools.glyph;

/**
 * A mouse event as glyphs see it: what happened, with which button, and
 * where on the display. Window toolkits wrap their own events in it (see
 * fsl.tools.scribble.ScribbleMouseEvent), so glyphs do not depend on them.
 */
public interface MouseEvent
{
	/**
	 * The kinds of mouse events a glyph is given.
	 */
	public enum Type
	{
		/**
		 * A button was pressed and released at one place.
		 */
		CLICK,

		/**
		 * A button was clicked twice in quick succession.
		 */
		DOUBLECLICK,

		/**
		 * The mouse moved, with or without a button held down.
		 */
		MOVE,

		/**
		 * A button was pressed.
		 */
		PRESS,

		/**
		 * A button was released.
		 */
		RELEASE
	}

	/**
	 * Get the kind of this event.
	 * @return The event type.
	 */
	public Type getType ();

	/**
	 * Get the button this event is about.
	 * @return 1, 2 or 3, or 0 when no button is involved.
	 */
	public int getButton ();

	/**
	 * Get the horizontal display position of the event.
	 * @return The x coordinate in pixels.
	 */
	public int getX ();

	/**
	 * Get the vertical display position of the event.
	 * @return The y coordinate in pixels.
	 */
	public int getY ();
}
