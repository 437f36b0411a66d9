package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * A freehand path with decorations along one side of its line (triangles,
 * scallops, a zig-zag), whose size and side may be changed. Subclasses
 * create their adornment in createAdornments(), which they call once their
 * own values are set.
 */
public abstract class EdgeAdornedPath extends FreehandPath
{
	/**
	 * The side of the line the decorations stand on, looking from its first
	 * point toward its last.
	 */
	public enum DecorationsSide
	{
		LEFT ("Left"),
		RIGHT ("Right");

		private static final EnumSet<DecorationsSide> allSides = EnumSet.allOf (DecorationsSide.class);

		private String identifier;

		public static DecorationsSide typeFor (String identifier)
		{
			for (DecorationsSide s: allSides)
			{
				if (s.identifier.equals (identifier))
				{
					return (s);
				}
			}

			return (null);
		}

		private DecorationsSide (String identifier)
		{
			this.identifier = identifier;
		}

		public String getIdentifier ()
		{
			return (identifier);
		}
	}

	/**
	 * The editing actions of an open and of a closed edge-adorned path.
	 */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS_OPEN = EnumSet.copyOf (Path.ALLOWABLE_EDITS_OPEN);
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS_CLOSED = EnumSet.copyOf (Path.ALLOWABLE_EDITS_CLOSED);

	static
	{
		ALLOWABLE_EDITS_OPEN.addAll (EnumSet.of (EditingAction.DECORATIONS_SIDE, EditingAction.SIZE));
		ALLOWABLE_EDITS_CLOSED.addAll (EnumSet.of (EditingAction.DECORATIONS_SIDE, EditingAction.SIZE));
	}

	/**
	 * True when the decorations stand on the right of the line.
	 */
	protected boolean rightSide;

	/**
	 * The length of line each decoration stands on, and the length between
	 * decorations, in pixels; set from the size by createAdornments().
	 */
	protected double intervalWithin;
	protected double intervalBetween;

	/**
	 * The size of the decorations.
	 */
	protected Glyph.Size size;

	/**
	 * Create a path with decorations along an edge.
	 * @param attributes As for FreehandPath.
	 * @param actions As for FreehandPath, and "decorationsSide" (Left or Right;
	 * Right when absent) and "size" (M when absent).
	 */
	public EdgeAdornedPath (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions)
	{
		super (attributes, actions);

		ChoiceAction side = getChoiceAction ("decorationsSide", actions);

		rightSide = (side == null || DecorationsSide.typeFor (side.getValue ()) != DecorationsSide.LEFT);
		size = getSize ("size", actions);
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && obj instanceof EdgeAdornedPath && rightSide == ((EdgeAdornedPath) obj).rightSide &&
			size == ((EdgeAdornedPath) obj).size);
	}

	public DecorationsSide getDecorationsSide ()
	{
		return (rightSide ? DecorationsSide.RIGHT : DecorationsSide.LEFT);
	}

	/**
	 * Put the decorations on a side of the line.
	 */
	public void setDecorationsSide (DecorationsSide side)
	{
		rightSide = (side == DecorationsSide.RIGHT);
		createAdornments ();
		flushDisplayCoordinates ();
	}

	/**
	 * Start an edit: DECORATIONS_SIDE and SIZE take effect at once.
	 */
	public boolean startEdit (EditingAction action, ConfigAction configAction, MouseEvent e, Graphics g,
		CoordConverter coords)
	{
		if (action == EditingAction.DECORATIONS_SIDE)
		{
			DecorationsSide side = DecorationsSide.typeFor (((ChoiceAction) configAction).getValue ());

			if (side != null)
			{
				setDecorationsSide (side);
			}

			return (false);
		}
		else if (action == EditingAction.SIZE)
		{
			Glyph.Size newSize = Glyph.Size.typeFor (((ChoiceAction) configAction).getValue ());

			if (newSize != null)
			{
				size = newSize;
				createAdornments ();
				flushDisplayCoordinates ();
			}

			return (false);
		}

		return (super.startEdit (action, configAction, e, g, coords));
	}

	protected Set<EditingAction> getValidEditingActions ()
	{
		return (closed ? ALLOWABLE_EDITS_CLOSED : ALLOWABLE_EDITS_OPEN);
	}

	protected ConfigAction getConfiguredEditingAction (EditingAction action, ConfigAction baseAction, Point p,
		Graphics g, CoordConverter coords, boolean withoutPoint)
	{
		if (action == EditingAction.DECORATIONS_SIDE || action == EditingAction.SIZE)
		{
			ChoiceAction configured = (ChoiceAction) baseAction.clone ();

			configured.setValue (action == EditingAction.SIZE ? size.getIdentifier () :
				getDecorationsSide ().getIdentifier ());

			return (configured);
		}

		return (super.getConfiguredEditingAction (action, baseAction, p, g, coords, withoutPoint));
	}

	/**
	 * Remove the adornments and set the intervals for the size; subclasses then
	 * add their adornment.
	 */
	protected void createAdornments ()
	{
		removeAllAdornments ();
		intervalWithin = getIntervalWithinFromSize (size);
		intervalBetween = getIntervalBetweenFromSize (size);
	}

	/**
	 * Get the length of line a decoration stands on for a size.
	 */
	protected abstract double getIntervalWithinFromSize (Glyph.Size size);

	/**
	 * Get the length of line between decorations for a size.
	 */
	protected abstract double getIntervalBetweenFromSize (Glyph.Size size);
}
