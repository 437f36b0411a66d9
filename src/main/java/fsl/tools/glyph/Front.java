package fsl.tools.glyph;

import java.awt.Color;
import java.util.HashMap;

/**
 * A weather front: an open solid line with its symbols along one side, in a
 * color of its own unless one is configured. A front may lie on the ground or
 * aloft.
 */
public abstract class Front extends SolidEdgeAdornedPath
{
	/**
	 * Create a front.
	 * @param attributes As for EdgeAdornedPath; "aloft" is read by subclasses
	 * with getAloft().
	 * @param actions As for EdgeAdornedPath.
	 * @param defaultColor The color of the front when there is no "color"
	 * action.
	 */
	public Front (HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions, Color defaultColor)
	{
		super (attributes, actions);

		if (getChoiceAction ("color", actions) == null)
		{
			setColor (defaultColor);
		}
	}

	/**
	 * Find out whether a front lies aloft.
	 * @param attributes The attributes of the front.
	 * @return The Boolean attribute "aloft"; false when absent.
	 */
	protected static boolean getAloft (HashMap<String, Object> attributes)
	{
		return (Boolean.TRUE.equals (attributes.get (ALOFT)));
	}

	public boolean equals (Object obj)
	{
		return (super.equals (obj) && obj instanceof Front);
	}
}
