package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * A straight line between two points. It is drawn by clicking at one end and
 * then at the other; either end may be moved on its own.
 */
public class Line extends MultiPointGlyph implements Linear
{
	/**
	 * How near to an end, in pixels, the mouse must be to move that end.
	 */
	protected static final double NODE_DISTANCE = 6.0;

	/**
	 * The editing actions of a line.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS = EnumSet.copyOf (GlyphImpl.ALLOWABLE_EDITS);

	static
	{
		ALLOWABLE_EDITS.addAll (EnumSet.of (EditingAction.MOVE_NODE, EditingAction.LINE_STYLE,
			EditingAction.LINE_THICKNESS));
	}

	/**
	 * Create a line.
	 * @param attributes The attributes: "frameIndex" and "points" (the two ends;
	 * absent for a line yet to be drawn).
	 * @param actions The configuration actions: "color", "lineStyle" and
	 * "lineThickness".
	 */
	public Line (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		super (attributes, actions);

		ChoiceAction lineStyle = getChoiceAction ("lineStyle", actions);

		style = (lineStyle == null ? null : LineStyle.typeFor (lineStyle.getValue ()));

		if (style == null)
		{
			style = LineStyle.SOLID;
		}
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && obj instanceof Line);
	}

	/**
	 * Start an edit: MOVE_NODE starts moving the end near the mouse (false when
	 * neither end is near), FINISH_CREATION puts the first end where the user
	 * clicked and lets the second follow the mouse until the next click.
	 */
	public boolean startEdit (EditingAction action, ConfigAction configAction, MouseEvent e, Graphics g,
		CoordConverter coords)
	{
		if (action == EditingAction.MOVE_NODE)
		{
			mapToDisplayCoordinates (g, coords);

			int node = findNearestPoint (new Point (e.getX (), e.getY ()), 0, NODE_DISTANCE, null);

			if (node == -1)
			{
				return (false);
			}

			editType = (node == 0 ? EditType.MOVE_LOC_1 : EditType.MOVE_LOC_2);

			return (true);
		}
		else if (action == EditingAction.FINISH_CREATION)
		{
			Coordinate c = coords.convert (new Point (e.getX (), e.getY ()));

			if (c == null)
			{
				return (false);
			}

			points.clear ();
			points.add (c);
			points.add ((Coordinate) c.clone ());
			flushDisplayCoordinates ();
			mapToDisplayCoordinates (g, coords);
			editType = EditType.FINISH_CREATION;

			return (true);
		}

		return (super.startEdit (action, configAction, e, g, coords));
	}

	/**
	 * While an end is moved or the second end placed, the end follows the
	 * mouse; the release of the first button puts it down (when placing the
	 * second end, away from the first).
	 */
	public boolean edit (MouseEvent e, Graphics g, CoordConverter coords)
	{
		if (editType == EditType.MOVE_LOC_1 || editType == EditType.MOVE_LOC_2 ||
			editType == EditType.FINISH_CREATION)
		{
			boolean release = (e.getType () == MouseEvent.Type.RELEASE && e.getButton () == 1);
			Point p = new Point (e.getX (), e.getY ());

			if ((e.getType () != MouseEvent.Type.MOVE && !release) || coords.convert (p) == null)
			{
				return (true);
			}

			if (release && editType == EditType.FINISH_CREATION && p.distance (pixelPoints.get (0)) < 3)
			{
				return (true);
			}

			pixelPoints.set (editType == EditType.MOVE_LOC_1 ? 0 : 1, p);
			boundingRect = getRectangleOfPoints ();
			createPathShape ();
			createBoundingShape ();
			cachedImageAndOffset = null;

			for (Adornment a: adornments)
			{
				a.flushDisplayCoordinates ();
			}

			if (release)
			{
				mapToLatLongCoordinates (g, coords);
				finishEdit (e, g, coords);

				return (false);
			}

			return (true);
		}

		return (super.edit (e, g, coords));
	}

	protected Set<EditingAction> getValidEditingActions ()
	{
		return (ALLOWABLE_EDITS);
	}

	/**
	 * MOVE_NODE is offered only with the mouse near an end.
	 */
	protected ConfigAction getConfiguredEditingAction (EditingAction action, ConfigAction baseAction, Point p,
		Graphics g, CoordConverter coords, boolean withoutPoint)
	{
		if (action == EditingAction.MOVE_NODE)
		{
			if (withoutPoint || p == null)
			{
				return (null);
			}

			mapToDisplayCoordinates (g, coords);

			return (findNearestPoint (p, 0, NODE_DISTANCE, null) == -1 ? null : baseAction);
		}

		return (super.getConfiguredEditingAction (action, baseAction, p, g, coords, withoutPoint));
	}
}
