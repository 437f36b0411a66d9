package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.Point;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 * A symbol that has a set size.
 *
 */
public abstract class ScalableSymbol extends Symbol
{
    /** Allowable type of edits */
	protected static final EnumSet<EditingAction> ALLOWABLE_EDITS = EnumSet.copyOf(Symbol.ALLOWABLE_EDITS);
    
    /** The size of the symbol */
	protected double size;
	
	/** Initialize allowable edits */
	static
	{
		// Add the size editing action.
		ALLOWABLE_EDITS.add(EditingAction.SIZE);
	}
	
	/**
 	 * Create a new drawing object. 
 	 * 
 	 * @param vals Configured values (priority strings to objects)
 	 * @param symbolSet Symbols configured for this object (symbol name to Glyph).
 	 */
    public ScalableSymbol(HashMap<String, Object> vals, HashMap<String, ConfigAction> symbolSet)
    {
		super(vals, symbolSet);
		
		// Set size based on parameters
		size = getSize("size", symbolSet).getMultiplier();
	}

    /** Check if another glyph is equal to this one. */
    @Override
	public boolean equals(Object obj)
    {
    	return super.equals(obj) && obj instanceof ScalableSymbol &&
    		size == ((ScalableSymbol) obj).size;
    }
    
    /** Compute the hash code for this glyph (Guaranteed equal for equal glyphs) */
    @Override
	public int hashCode()
    {
    	return (int)(((long)super.hashCode() + new Double(size).hashCode())%Integer.MAX_VALUE);
    }
    
    /** Create a (deep) copy of this glyph */
    @Override
	public Object clone()
    {
    	ScalableSymbol result = null;
    	
		try
		{
			result = (ScalableSymbol)super.clone();
			result.size = size;
		}
		catch (Exception ex)
		{
			ApplicationEnvironment.getApplicationEnvironment().logBug("Clone error.", ex);
			ex.printStackTrace();
		}
    	
    	return result;
    }
 
    /**
     * Determine if and how the object is to be "acted on" by the mouse, when the mouse is
     * doing the action. A "right" shows a context menu (which provides an action that can be
     * used to select the desired action) that must be returned by the parent object.
     * 
     * @param editAction The editing action to perform.
     * @param action The desired action to perform (in the form of a configured action). This allows for defaults to be set
     * or newly created objects. NOTE: This action can be null (if no edit action is specified).
     * @param evt The originating mouse event.
     * @param graphics Paint graphics (not set to a specific component). This allows painting opertions in the RECT commands.
     * @param coordConverter Converter to go between mapped and painted coordinates.
     * @return True if the action was successful.
     */
    @Override
	public boolean startEdit(EditingAction editAction, ConfigAction action, MouseEvent evt,
    	Graphics graphics, CoordConverter coordConverter)
    {
    	if(editAction == EditingAction.SIZE)
    	{
    		setSize(Size.typeFor(((ChoiceAction)action).getValue()));
    		
    		return false;
    	}

    	// Default editing--e.g., move the object
    	return super.startEdit(editAction, action, evt, graphics, coordConverter);
    }
    
    /**
     * Gets the specific drawn size of the symbol (in case it varies from the actual).
     * 
     * @return The modified size of the symbol.
     */
    public Size getSize()
    {
    	return Size.typeFor(size);
    }
    
    /**
     * Sets the drawn size of the symbol (in case it varies from the actual).
     * 
     * @param size The new size of the symbol.
     */
    public void setSize(Size size)
    {
    	this.size = size.getMultiplier();
    	flushDisplayCoordinates();
    }
    
    /**
     * Gets the editor settings that are valid.
     * 
     * @return A set containing the editing actions valid for this object (e.g., must
     * be a subset of the actions provided to the constructor.
     */
    @Override
	protected Set<EditingAction> getValidEditingActions()
    {
    	return ScalableSymbol.ALLOWABLE_EDITS;
    }
	
	/**
	 * Gets a configured (context menu) action (for the specified action) that can be configured.
	 * 
	 * @param action An action to change the particular element of the object.
	 * @param defaultAction The configured actions for the object (where defaults can be obtained). This can't be null.
	 * @param objectLoc The position of the object (or where there is a context menu request).
	 * @param graphics Graphics for displaying or hiding the glyph.
	 * @param coordConverter Converter to go from actual coordinates to display coordinates.
	 * @param canApply If true, the action should be applicable to all items of the same type.
	 * @return The configured action for the edit on success, the defaultAction for actions that are not configurable, and null
	 * for actions that are not supported.
	 */
	@Override
	protected ConfigAction getConfiguredEditingAction(EditingAction action, ConfigAction defaultAction, Point objectLoc,
		Graphics graphics, CoordConverter coordConverter, boolean canApply)
	{
		if(action == EditingAction.SIZE)
		{
			// Create the new action that has the correct editor settings
			ChoiceAction newAction = (ChoiceAction)defaultAction.clone();
			newAction.setValue(Size.typeFor(size).getIdentifier());  
			return newAction;
		}
		
		// Default action--added for special actions
		return super.getConfiguredEditingAction(action, defaultAction, objectLoc,
			graphics, coordConverter, canApply);
	}
}
