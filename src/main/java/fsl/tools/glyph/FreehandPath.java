package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

/**
 * A path drawn freehand: from the event that starts it, every mouse movement
 * adds a point, until the button is released. The points may then be
 * smoothed.
 */
public class FreehandPath extends Path
{
	/**
	 * How the points of a freehand path are smoothed once it is drawn.
	 */
	public enum Smoothing
	{
		NONE ("None"),
		AVERAGE ("Average");

		private static final EnumSet<Smoothing> allSmoothings = EnumSet.allOf (Smoothing.class);

		private String identifier;

		public static Smoothing typeFor (String identifier)
		{
			for (Smoothing s: allSmoothings)
			{
				if (s.identifier.equals (identifier))
				{
					return (s);
				}
			}

			return (null);
		}

		private Smoothing (String identifier)
		{
			this.identifier = identifier;
		}

		public String getIdentifier ()
		{
			return (identifier);
		}
	}

	/**
	 * How the points are smoothed once the path is drawn.
	 */
	protected Smoothing smoothing;

	/**
	 * Create a freehand path.
	 * @param attributes As for Path.
	 * @param actions As for Path, and "smoothingType" (a Smoothing identifier;
	 * AVERAGE when absent).
	 */
	public FreehandPath (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		super (attributes, actions);

		ChoiceAction smoothingType = getChoiceAction ("smoothingType", actions);

		smoothing = (smoothingType == null ? null : Smoothing.typeFor (smoothingType.getValue ()));

		if (smoothing == null)
		{
			smoothing = Smoothing.AVERAGE;
		}
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && obj instanceof FreehandPath && smoothing == ((FreehandPath) obj).smoothing);
	}

	/**
	 * While the path is drawn, each event goes to processEventDuringCreation();
	 * when it says the path is done, the path is smoothed.
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.FINISH_CREATION)
		{
			if (processEventDuringCreation (e, g, coords))
			{
				return (true);
			}

			smooth (g, coords);
			finishEdit (e, g, coords);

			return (false);
		}

		return (super.edit (e, g, coords));
	}

	/**
	 * Take a mouse event while the path is drawn: the first event gives the first
	 * point, each movement adds a point, and a release adds the last one.
	 * @return False once the path is done.
	 */
	protected boolean processEventDuringCreation (MouseEvent e, Graphics g, CoordConverter coords)
	{
		boolean first = points.isEmpty ();

		if (first || e.getType () == MouseEvent.Type.MOVE || e.getType () == MouseEvent.Type.RELEASE)
		{
			addPointDuringCreation (new Point (e.getX (), e.getY ()), coords);
		}

		return (first || e.getType () != MouseEvent.Type.RELEASE);
	}

	/**
	 * Smooth the points: with AVERAGE, each point but the ends of an open path
	 * moves to the weighted average of itself (twice) and its two neighbours on
	 * the display.
	 */
	protected void smooth (Graphics g, CoordConverter coords)
	{
		int n = points.size ();

		if (smoothing == Smoothing.AVERAGE && n > 2)
		{
			flushDisplayCoordinates ();
			mapToDisplayCoordinates (g, coords);

			ArrayList<Coordinate> smoothed = new ArrayList<Coordinate> ();

			for (int i = 0; i < n; i++)
			{
				if (!closed && (i == 0 || i == n - 1))
				{
					smoothed.add (points.get (i));

					continue;
				}

				Point before = pixelPoints.get ((i + n - 1) % n);
				Point at = pixelPoints.get (i);
				Point after = pixelPoints.get ((i + 1) % n);
				Coordinate c = coords.convert (new Point ((int) Math.round ((before.x + 2 * at.x + after.x) / 4.0),
					(int) Math.round ((before.y + 2 * at.y + after.y) / 4.0)));

				smoothed.add (c == null ? points.get (i) : c);
			}

			points = smoothed;
		}

		flushDisplayCoordinates ();
	}
}
