package fsl.tools.glyph;

import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A rect
 *
 */
public class Rect extends ShapeSymbol
{

    /** Opposite corner */
    protected Coordinate location2 = null;

    /** Display coordinates for the opposite corner */
    protected transient Point pixelLoc2 = null;

    /** Where the mouse was most recently (graphics coordinates) */
    protected transient Point mousePoint = null;
    
    /**
 	 * Create a new drawing object. 
 	 * 
 	 * @param vals Configured values (priority strings to objects)
 	 * @param symbolSet Symbols configured for this object (symbol name to Glyph).
 	 */
    public Rect(HashMap<String, Object> vals, HashMap<String, ConfigAction> symbolSet) {
		super(vals, symbolSet);
	}
    
    /** Check if another glyph is equal to this one. */
    @Override
	public boolean equals(Object obj)
    {
    	return super.equals(obj) && obj instanceof Rect &&
    		(location2 == ((Rect) obj).location2 || (location2 != null && location2.equals(((Rect)obj).location2)));
    }
    
    /** Compute the hash code for this glyph (Guaranteed equal for equal glyphs) */
    @Override
	public int hashCode()
    {
    	return (int)((super.hashCode() + (location2 == null? 0L : location2.hashCode()))%Integer.MAX_VALUE);
    }
    
    /** Create a (deep) copy of this glyph */
    @Override
	public Object clone()
    {
    	Rect result = null;
    	
		try
		{
			result = (Rect)super.clone();
			result.location2 = (Coordinate)location2.clone();
			result.pixelLoc2 = null;
		}
		catch (Exception ex)
		{
			ApplicationEnvironment.getApplicationEnvironment().logBug("Clone error.", ex);
		}
    	
    	return result;
    }
    
    /** Paint the rect (requires display coordinates). */
    @Override
    public void paint(Graphics g, CoordConverter coordConverter, DisplayProperties displayProperties, EditVisualCues editCues, Color itemColor)
    {
    	super.paint(g, coordConverter, displayProperties, editCues, itemColor);
    	
    	if(itemColor != null)
    		return;
    	
    	if(editType == EditType.NONE && editCues == EditVisualCues.NODE_EDIT)
        {
    		if(pixelLoc2 != null)
    		{
	    		// Create visual cues
	    		if(visualCues == null)
	    		{
	    			visualCues = new ArrayList<VisualCue>();
	    			
	        		Point prevCue = new Point(pixelLoc.x, pixelLoc2.y);
	        		Point nextCue = null;
	        		
	        		for(int cornerNum=0; cornerNum < 4; cornerNum++)
	        		{
	            		nextCue = new Point(cornerNum%3 == 0? pixelLoc.x : pixelLoc2.x, cornerNum < 2? pixelLoc.y : pixelLoc2.y);
	            		createVisualCueCircle(nextCue.getX(), nextCue.getY(), VISUAL_CUE_PRIMARY_COLOR,
	            			VISUAL_CUE_STRONG_HAZE_COLOR, VISUAL_CUE_MEDIUM_HAZE_COLOR, 5, false, visualCues);
	            		createVisualCueCircle((nextCue.getX() + prevCue.getX())/2, (nextCue.getY() + prevCue.getY())/2, VISUAL_CUE_SECONDARY_COLOR,
	                			VISUAL_CUE_MEDIUM_HAZE_COLOR, VISUAL_CUE_LIGHT_HAZE_COLOR, 5, false, visualCues);
	            		prevCue = nextCue;
	        		}
	    		}
	
	    		// Create visual representation
	        	for(VisualCue curCue: visualCues)
	        	{
	        		g.setColor(curCue.color);
					((Graphics2D)g).draw(curCue.shape);
					if(curCue.fill)
						((Graphics2D)g).fill(curCue.shape);
	        	}
    		}
    	}
    	
    	// Paint the current location of point corner's movement.
    	if(editType == EditType.MOVE_LOC_1 || editType == EditType.MOVE_LOC_2 ||
    		editType == EditType.MOVE_HORIZONTAL || editType == EditType.MOVE_VERTICAL)
    		drawActiveEditingPoint(g, mousePoint.x, mousePoint.y);
    }
    
    /**
     * Determine if and how the object is to be edited. It is assumed that this
     * function begins operations on the button up event.
    */
    @Override
	public boolean startEdit(EditingAction editType, ConfigAction action, MouseEvent evt, Graphics g, CoordConverter coordConverter)
    {
    	// Only initiate on mouse-up event.
    	if(!(evt.getType() == MouseEvent.Type.RELEASE && evt.getButton() == 1))
    		return false;
    	
    	// Get the position on the beginning of the event. Other versions of the function (e.g., point drawing),
    	// may modify the pixel location.
    	Point clickPoint = new Point(evt.getX(), evt.getY());
    	
    	if(editType == EditingAction.FINISH_CREATION)
    		super.startEdit(editType, action, evt, g, coordConverter);

    	// Convert the coordinates
		mapToDisplayCoordinates(g, coordConverter);
		
		// Check the point clicked
    	this.editType = EditType.NONE;
    	if(editType == EditingAction.FINISH_CREATION)
    		this.editType = EditType.MOVE_LOC_2;
    	else if(editType == EditingAction.RESIZE)
    	{
    		// If we are near either end point, try to move it.
    		if(Math.abs(clickPoint.x - pixelLoc.x) < 6 &&
    			Math.abs(clickPoint.y - pixelLoc.y) < 6)
    			this.editType = EditType.MOVE_LOC_1;
    		else if(Math.abs(clickPoint.x - pixelLoc.x) < 6 &&
        			Math.abs(clickPoint.y - pixelLoc2.y) < 6)
    		{
    			// Flip y values.
    			int flip = pixelLoc2.y;
    			pixelLoc2.y = pixelLoc.y;
    			pixelLoc.y = flip;
    			mapToLatLongCoordinates(g, coordConverter);
    			this.editType = EditType.MOVE_LOC_1;
    		}
    		else if(Math.abs(clickPoint.x - pixelLoc2.x) < 6 &&
        			Math.abs(clickPoint.y - pixelLoc.y) < 6)
    		{
    			// Flip y values.
    			int flip = pixelLoc2.y;
    			pixelLoc2.y = pixelLoc.y;
    			pixelLoc.y = flip;
    			mapToLatLongCoordinates(g, coordConverter);
    			this.editType = EditType.MOVE_LOC_2;
    		}
    		else if(Math.abs(clickPoint.x - pixelLoc2.x) < 6 &&
				Math.abs(clickPoint.y - pixelLoc2.y) < 6)
    		{
    			this.editType = EditType.MOVE_LOC_2;
    		}
    		
    		// Try to do a more specific edit if one didn't match above.
    		if(this.editType == EditType.NONE)
    		{
	    		// Flip coordinates as above to allow movement, if necessary
    			if((pixelLoc.x < clickPoint.x && clickPoint.x < pixelLoc2.x)
    				|| (pixelLoc2.x < clickPoint.x && clickPoint.x < pixelLoc.x))
	    		{
    				if(Math.abs(clickPoint.y - pixelLoc.y) < 6)
    				{
    					this.editType = EditType.MOVE_VERTICAL;
    				}
    				else if(Math.abs(clickPoint.y - pixelLoc2.y) < 6)
            		{
    					int flip = pixelLoc2.y;
    	    			pixelLoc2.y = pixelLoc.y;
    	    			pixelLoc.y = flip;
            			mapToLatLongCoordinates(g, coordConverter);
            			this.editType = EditType.MOVE_VERTICAL;
            		}
	    		}
    			if(this.editType == EditType.NONE && ((pixelLoc.y < clickPoint.y && clickPoint.y < pixelLoc2.y)
    				|| (pixelLoc2.y < clickPoint.y && clickPoint.y < pixelLoc.y)))
	    		{
    				if(Math.abs(clickPoint.x - pixelLoc.x) < 6)
    				{
    					this.editType = EditType.MOVE_HORIZONTAL;
    				}
    				else if(Math.abs(clickPoint.x - pixelLoc2.x) < 6)
            		{
    					int flip = pixelLoc2.x;
    	    			pixelLoc2.x = pixelLoc.x;
    	    			pixelLoc.x = flip;    	    					
            			mapToLatLongCoordinates(g, coordConverter);
            			this.editType = EditType.MOVE_HORIZONTAL;
            		}
	    		}
    			
    		}
    	}
    	
    	// Edit location
    	if(this.editType == EditType.MOVE_LOC_1 || this.editType == EditType.MOVE_LOC_2 ||
    		this.editType == EditType.MOVE_VERTICAL || this.editType == EditType.MOVE_HORIZONTAL)
    	{
    		if(this.editType == EditType.MOVE_LOC_1)
        		pixelLoc = clickPoint;
    		else if(this.editType == EditType.MOVE_LOC_2)
        		pixelLoc2 = clickPoint;
    		else if(this.editType == EditType.MOVE_VERTICAL)
        		pixelLoc.y = clickPoint.y;
        	else
        		pixelLoc.x = clickPoint.x;        		
    		createShapes(g, coordConverter);
    		mousePoint = clickPoint;
    		mapToLatLongCoordinates(g, coordConverter);
    		return true;
    	}

    	// Default editing
    	return super.startEdit(editType, action, evt, g, coordConverter);
    }

    /** Edit how the object is to be edited. */
    @Override
	public boolean edit(MouseEvent evt, Graphics g, CoordConverter coordConverter)
    {
    	// Edit location
    	if(this.editType == EditType.MOVE_LOC_1 || this.editType == EditType.MOVE_LOC_2 ||
        		this.editType == EditType.MOVE_VERTICAL || this.editType == EditType.MOVE_HORIZONTAL)
        {
    		if((evt.getType() != MouseEvent.Type.MOVE) && (evt.getType() != MouseEvent.Type.RELEASE || evt.getButton() != 1))
    			return true;
    		
    		Point clickPoint = new Point(evt.getX(), evt.getY());
    		if(this.editType == EditType.MOVE_LOC_1)
        		pixelLoc = clickPoint;
    		else if(this.editType == EditType.MOVE_LOC_2)
        		pixelLoc2 = clickPoint;
    		else if(this.editType == EditType.MOVE_VERTICAL)
        		pixelLoc.y = clickPoint.y;
        	else
        		pixelLoc.x = clickPoint.x;        		
        	createShapes(g, coordConverter);
        	mousePoint = clickPoint;
        	mapToLatLongCoordinates(g, coordConverter);
        	if(evt.getType() == MouseEvent.Type.RELEASE)
        	{
        		finishEdit(evt, g, coordConverter);
        		return false;
        	}
        	
        	return true;
        }

    	// Default editing
    	return super.edit(evt, g, coordConverter);
    }

    /** Finish editing the rect. */
    @Override
	public void finishEdit(MouseEvent evt, Graphics g, CoordConverter coordConverter)
    {
    	// Edit location
    	if(this.editType == EditType.MOVE_LOC_1 || this.editType == EditType.MOVE_LOC_2 ||
    		this.editType == EditType.MOVE_VERTICAL || this.editType == EditType.MOVE_HORIZONTAL)
        {
    		this.editType = EditType.NONE;
    		flushDisplayCoordinates();
        }
    	else
    		super.finishEdit(evt, g, coordConverter);
    }

    /** Get the cursor for the current editing action */
    @Override
	public int getCursorForCurrentEdit()
    {
    	if(editType == EditType.MOVE_LOC_1 || editType == EditType.MOVE_LOC_2)
    		return Cursor.CROSSHAIR_CURSOR;
    	else if(editType == EditType.MOVE_HORIZONTAL)
    		return Cursor.W_RESIZE_CURSOR;
    	else if(editType == EditType.MOVE_VERTICAL)
    		return Cursor.N_RESIZE_CURSOR;
    	else
    		return super.getCursorForCurrentEdit();
    }
    
    /** Flush display coordinates (object has been moved, resized, etc.). */
    @Override
	public void flushDisplayCoordinates()
    {
    	super.flushDisplayCoordinates();
    	pixelLoc2 = null;
    }
    
    /**
     * Based on the map coordinates for the object, update display coordinates for the border
     * points.
     */
    @Override
	protected void mapBorderToDisplayCoordinates(Graphics g, CoordConverter coordConverter)
    {
    	if(pixelLoc2 == null && location2 != null)
    		pixelLoc2 = coordConverter.convert(location2);
    }
    
    /**
     * Based on the display coordinates for the object, update map coordinates for the border
     * points.
     */
    @Override
	protected void mapBorderToLatLongCoordinates(Graphics g, CoordConverter coordConverter)
    {
    	if(pixelLoc2 != null)
    		location2 = coordConverter.convert(pixelLoc2);
    }

    /**
     * Testing fuction that determines whether or not display coordinates can be translated without crashing
     * off the map.
     *     
     * @param xAmt Horizontal amount to translate.
     * @param yAmt Vertical amount to translate.
     * @param coordConverter Converter to convert display to lat/long coordinates.
     * @return True if the points would still be on the ma
     */
    @Override
	protected boolean canTranslateBorderDisplayCoordinates(int xAmt, int yAmt,
			CoordConverter coordConverter)
    {
    	// Make sure we won't go off the lat/long map.
    	if(pixelLoc2 != null)
    		return coordConverter.convert(new Point(pixelLoc2.x + xAmt, pixelLoc2.y + yAmt)) != null;
    	
    	return true;
    }
    
    /**
     * Translates pixel coordinates by the specified amounts. It is assumed that the translation
     * is valid.
     * 
     * @param xAmt Horizontal amount to translate.
     * @param yAmt Vertical amount to translate.
     * @param coordConverter Converter to convert display to lat/long coordinates.
     * @return True if the translation was successful.
     */
    @Override
	protected boolean translateBorderDisplayCoordinates(int xAmt, int yAmt,
			CoordConverter coordConverter)
    {
    	if(pixelLoc2 != null)
    	{
    		if(coordConverter.convert(new Point(pixelLoc2.x + xAmt, pixelLoc2.y + yAmt)) == null)
    			return false;
    		
    		pixelLoc2.translate(xAmt, yAmt);
    	}
    	
    	return true;
    }

	/**
	 * @param g Graphics for drawing the shape (if necessary.
	 * @param coordConverter Converter to convert display to lat/long coordinates.
	 * @return The basic underlying symbol shape
	 */
	@Override
	protected Shape createBasicShape(Graphics g, CoordConverter coordConverter)
	{
		return pixelLoc2 == null? null : new java.awt.Rectangle(Math.min(pixelLoc.x, pixelLoc2.x), Math.min(pixelLoc.y, pixelLoc2.y),
				Math.abs(pixelLoc.x - pixelLoc2.x), Math.abs(pixelLoc.y - pixelLoc2.y));
	}

	/**
	 * @param g Graphics for drawing the shape (if necessary.
	 * @param coordConverter Converter to convert display to lat/long coordinates.
	 * @return The shape establishing the area for the symbol that includes the
	 * underlying shape and the shape necessary to grab the object
	 */
	@Override
	protected Shape createBoundaryShape(Graphics g, CoordConverter coordConverter)
	{
		if(pixelLoc2 == null)
			return null;
		
		java.awt.Rectangle rect = new java.awt.Rectangle(Math.min(pixelLoc.x, pixelLoc2.x), Math.min(pixelLoc.y, pixelLoc2.y),
				Math.abs(pixelLoc.x - pixelLoc2.x) + 1, Math.abs(pixelLoc.y - pixelLoc2.y) + 1);
		rect.grow(3 + thickness/2, 3 + thickness/2);
		return rect;
	}
}
