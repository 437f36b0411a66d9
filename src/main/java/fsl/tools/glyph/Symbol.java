package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * A glyph placed at a single location, which may be turned to an orientation.
 * It handles the creation of the glyph where the user clicks, moving it, and
 * orienting it along the latitude lines of the map.
 */
public abstract class Symbol extends GlyphImpl
{
	/**
	 * The orientation of a symbol whose orientation has not been set.
	 */
	protected static final double NO_ORIENTATION = -10000;

	/**
	 * The editing actions of a symbol.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS = EnumSet.copyOf (GlyphImpl.ALLOWABLE_EDITS);

	static
	{
		ALLOWABLE_EDITS.add (EditingAction.ORIENTED_ALONG_LATITUDE);
	}

	/**
	 * The geographic location of the symbol (null until it is placed).
	 */
	protected Coordinate location = null;

	/**
	 * The orientation of the symbol in degrees counterclockwise, or
	 * NO_ORIENTATION when not set.
	 */
	protected double orientation = NO_ORIENTATION;

	/**
	 * When true, the orientation is measured from the local north of the map
	 * rather than from the top of the display.
	 */
	protected boolean orientedAlongLatitude = false;

	/**
	 * The display location of the symbol, or null when not yet computed.
	 */
	protected transient Point pixelLoc = null;

	/**
	 * Create a symbol.
	 * @param attributes The glyph's attributes; "location" (Coordinate) is read
	 * here, and may be absent for a symbol yet to be placed.
	 * @param actions The glyph's configuration actions; the toggle
	 * "orientedAlongLatitude" is read here.
	 */
	public Symbol (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		super (attributes, actions);

		Object loc = attributes.get (LOCATION);

		location = (loc instanceof Coordinate ? (Coordinate) ((Coordinate) loc).clone () : null);
		orientedAlongLatitude = getToggleState (ORIENTED_ALONG_LATITUDE, actions, false);
	}

	public boolean equals (Object obj)
	{
		if (!super.equals (obj) || !(obj instanceof Symbol))
		{
			return (false);
		}

		Symbol other = (Symbol) obj;

		return ((location == null ? other.location == null : location.equals (other.location)) &&
			orientation == other.orientation && orientedAlongLatitude == other.orientedAlongLatitude);
	}

	public int hashCode ()
	{
		return ((int) (((long) super.hashCode () + (location == null ? 0 : location.hashCode ()) +
			Double.valueOf (orientation).hashCode ()) % Integer.MAX_VALUE));
	}

	/**
	 * Create a copy of this symbol with its own location.
	 */
	public Object clone ()
	{
		Symbol symbol = null;

		try
		{
			symbol = (Symbol) super.clone ();
			symbol.location = (location == null ? null : (Coordinate) location.clone ());
			symbol.pixelLoc = null;
		}
		catch (Exception e)
		{
			ApplicationEnvironment.getApplicationEnvironment ().logBug ("Clone error.", e);
		}

		return (symbol);
	}

	/**
	 * Get the display location of the symbol.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @return The display point, or null when the symbol is not placed.
	 */
	public Point getLocation (CoordConverter coords)
	{
		return (location == null ? null : coords.convert (location));
	}

	/**
	 * Place the symbol at a location.
	 * @param newLocation The new location.
	 */
	public void setLocation (Coordinate newLocation)
	{
		location = (Coordinate) newLocation.clone ();
		flushDisplayCoordinates ();
	}

	public double getOrientation ()
	{
		return (orientation);
	}

	public void setOrientation (double newOrientation)
	{
		orientation = newOrientation;
		flushDisplayCoordinates ();
	}

	public void flushDisplayCoordinates ()
	{
		super.flushDisplayCoordinates ();
		pixelLoc = null;
	}

	/**
	 * Start an edit: FINISH_CREATION places the symbol at the mouse, MOVE starts
	 * moving it with the mouse, ORIENTED_ALONG_LATITUDE takes the toggle's state;
	 * other actions go to GlyphImpl.
	 */
	public boolean startEdit (EditingAction action, ConfigAction configAction, MouseEvent e, Graphics g,
		CoordConverter coords)
	{
		if (action == EditingAction.FINISH_CREATION)
		{
			flushDisplayCoordinates ();
			pixelLoc = new Point (e.getX (), e.getY ());

			Coordinate c = coords.convert (pixelLoc);

			if (c != null)
			{
				location = c;
			}

			return (false);
		}
		else if (action == EditingAction.MOVE)
		{
			mapToDisplayCoordinates (g, coords);

			if (pixelLoc == null)
			{
				return (false);
			}

			lastPoint = new Point (e.getX (), e.getY ());
			editType = EditType.MOVE;

			return (true);
		}
		else if (action == EditingAction.ORIENTED_ALONG_LATITUDE)
		{
			orientedAlongLatitude = (configAction instanceof ToggleAction ?
				((ToggleAction) configAction).getState () : !orientedAlongLatitude);
			flushDisplayCoordinates ();

			return (false);
		}

		return (super.startEdit (action, configAction, e, g, coords));
	}

	/**
	 * Continue a move: the symbol follows the mouse, and the release of the first
	 * button ends the move at the new location.
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.MOVE)
		{
			if (e.getType () == MouseEvent.Type.MOVE ||
				(e.getType () == MouseEvent.Type.RELEASE && e.getButton () == 1))
			{
				translateDisplayCoordinates (new Point (e.getX (), e.getY ()), coords);

				if (e.getType () == MouseEvent.Type.RELEASE)
				{
					mapToLatLongCoordinates (g, coords);
					finishEdit (e, g, coords);

					return (false);
				}
			}

			return (true);
		}

		return (super.edit (e, g, coords));
	}

	public void finishEdit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.MOVE)
		{
			editType = EditType.NONE;
			flushDisplayCoordinates ();
		}
		else
		{
			super.finishEdit (e, g, coords);
		}
	}

	protected Set<EditingAction> getValidEditingActions ()
	{
		return (ALLOWABLE_EDITS);
	}

	protected ConfigAction getConfiguredEditingAction (EditingAction action, ConfigAction baseAction, Point p,
		Graphics g, CoordConverter coords, boolean withoutPoint)
	{
		if (action == EditingAction.ORIENTED_ALONG_LATITUDE)
		{
			ToggleAction configured = (ToggleAction) baseAction.clone ();

			configured.setState (orientedAlongLatitude);

			return (configured);
		}

		return (super.getConfiguredEditingAction (action, baseAction, p, g, coords, withoutPoint));
	}

	/**
	 * Get the orientation to draw the symbol with, in degrees counterclockwise
	 * from the top of the display: 0 when not set, and turned with the local
	 * north of the map when the symbol is oriented along latitude.
	 */
	protected double getActualOrientation (CoordConverter coords)
	{
		double actual = (orientation == NO_ORIENTATION ? 0 : orientation);

		if (orientedAlongLatitude)
		{
			actual += getNorthDeviation (coords);
		}

		return (actual);
	}

	/**
	 * Set the orientation so that the top of the symbol points from its display
	 * location toward a point, then remap the symbol.
	 */
	protected void setOrientationUsingBearingAngle (Point p, Graphics g, CoordConverter coords)
	{
		mapToDisplayCoordinates (g, coords);

		if (pixelLoc == null || p.equals (pixelLoc))
		{
			return;
		}

		double angle = Math.toDegrees (Math.atan2 (pixelLoc.y - p.y, p.x - pixelLoc.x)) - 90;

		if (orientedAlongLatitude)
		{
			angle -= getNorthDeviation (coords);
		}

		setOrientation (((angle % 360) + 360) % 360);
		mapToDisplayCoordinates (g, coords);
	}

	/**
	 * Compute the display location from the geographic one, if not yet done.
	 */
	protected void mapToDisplayCoordinates (Graphics g, CoordConverter coords)
	{
		if (pixelLoc == null && location != null)
		{
			pixelLoc = coords.convert (location);
		}
	}

	/**
	 * Compute the geographic location from the display one.
	 */
	protected void mapToLatLongCoordinates (Graphics g, CoordConverter coords)
	{
		if (pixelLoc != null)
		{
			Coordinate c = coords.convert (pixelLoc);

			if (c != null)
			{
				location = c;
			}
		}
	}

	/**
	 * Move the display location by the distance the mouse moved since the last
	 * point, unless that would take the symbol off the map.
	 * @param p The new mouse point.
	 * @param coords The lat/lon to screen coordinates converter.
	 * @return True if the symbol was moved.
	 */
	protected boolean translateDisplayCoordinates (Point p, CoordConverter coords)
	{
		Point moved = new Point (pixelLoc.x + p.x - lastPoint.x, pixelLoc.y + p.y - lastPoint.y);

		if (coords.convert (moved) == null)
		{
			return (false);
		}

		pixelLoc = moved;
		lastPoint = p;
		cachedImageAndOffset = null;

		return (true);
	}

	/**
	 * Get the angle, in degrees counterclockwise, between the top of the display
	 * and the direction of north at the symbol's location.
	 */
	private double getNorthDeviation (CoordConverter coords)
	{
		if (location == null)
		{
			return (0);
		}

		Coordinate north = (Coordinate) location.clone ();
		double step = (location.getLat () > 89 ? -0.1 : 0.1);

		north.setLat (location.getLat () + step);

		Point from = coords.convert (location);
		Point to = coords.convert (north);

		if (from == null || to == null || from.equals (to))
		{
			return (0);
		}

		double angle = Math.toDegrees (Math.atan2 (step * (from.y - to.y), step * (to.x - from.x)));

		return (angle - 90);
	}
}
