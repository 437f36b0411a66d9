package fsl.tools.glyph;

import java.util.HashMap;

/**
 * A line glyph adorned with a zig-zag edge.
 *
 */
public class RidgeLine extends EdgeAdornedPath
{
	/**
	 * Create a new ridge line. 
	 * 
	 * @param vals Configured values (priority strings to objects)
	 * @param symbolSet Symbols configured for this object (symbol name to Glyph).
	 */
    public RidgeLine(HashMap<String, Object> vals, HashMap<String, ConfigAction> symbolSet)
    {
		super(vals, symbolSet);
		createAdornments();
	}
    
    /** Check if another glyph is equal to this one. */
    @Override
	public boolean equals(Object obj)
    {
    	return super.equals(obj) && obj instanceof RidgeLine;
    }

	/**
 	 * Gets the edge interval (i.e., interval from the edge of the line) for a symbol with a particular size
 	 * to leave within the object.
 	 * 
	 * @param size Size of the symbol.
	 * @return The standard length to leave from within the object (before the symbol is placed) for a symbol of the
	 * specified size.
	 */
	@Override
	protected double getIntervalWithinFromSize(Size size)
	{
    	return 24*size.getMultiplier();
	}

	/**
	 * The interval between that is the default.
	 * 
	 * @param size Size of the symbol.
	 * @return The standard length between decrations for a symbol of the specified size.
	 */
	@Override
	protected double getIntervalBetweenFromSize(Size size)
	{
		return 0;
	}

	/**
	 * @return The painting mode for the line. 
	 */
	@Override
	protected int getPaintingMode()
	{
		return 0;
	}

	/**Generate the edge adornment. */
	@Override
	protected void createAdornments()
	{
		super.createAdornments();
		addAdornment(new ZigZagEdgeAdornment(this, color, rightSide, intervalWithin));
	}
}
