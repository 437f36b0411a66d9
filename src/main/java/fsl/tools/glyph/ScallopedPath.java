/*
 * Draws a path glyph whose edges carry one arc adornment, spaced 24 units per size multiplier with
 * no gap between arcs. The constructor lets the parent set up attributes, then adds the arc
 * adornment. When a creation edit finishes on a closed path, the arc apexes are tested against the
 * path shape. If most apexes lie inside, the decoration side is reversed and display coordinates
 * are flushed. Closed paths also drop the decorations-side edit action.
 */
package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

public class ScallopedPath extends EdgeAdornedPath
{
    /**
     * Copy of the parent's closed-path edit set without the decorations-side action; copying
     * leaves the parent set unchanged.
     */
    protected static final EnumSet<Glyph.EditingAction> ALLOWABLE_EDITS_CLOSED;
    
    static
    {
        ALLOWABLE_EDITS_CLOSED = EnumSet.copyOf(EdgeAdornedPath.ALLOWABLE_EDITS_CLOSED);
        
        ALLOWABLE_EDITS_CLOSED.remove(Glyph.EditingAction.DECORATIONS_SIDE);
    }
    
    
    public ScallopedPath(HashMap<String, Object> inAttributes, HashMap<String, ConfigAction> inConfigActions)
    {
        super(inAttributes, inConfigActions);
        
        createAdornments();
    }
    
    
    @Override
    public boolean equals(Object other)
    {
        return super.equals(other) && other instanceof ScallopedPath;
    }
	

    @Override
    public void finishEdit(MouseEvent mouseEvent, Graphics g, CoordConverter converter)
    {
        Glyph.EditType restoreType;
        
        
        // Captured before the parent call, so the check below uses the edit type in effect when
        // this edit began, whatever the parent leaves in editType.
        restoreType = editType;
        
        super.finishEdit(mouseEvent, g, converter);
        
        
        // If draw is complete, see if simple balance method is sufficient to fix direction of projections outward.
        if (restoreType == Glyph.EditType.FINISH_CREATION)
            if (flipDecorationsToOutsideEdge(g, converter) == true)
                flushDisplayCoordinates();
    }
    
    
    @Override
    protected Set<Glyph.EditingAction> getValidEditingActions()
    {
        return closed ? ALLOWABLE_EDITS_CLOSED : ALLOWABLE_EDITS_OPEN;
    }
    
    
    @Override
    protected double getIntervalWithinFromSize(Glyph.Size inSize)
    {
        return 24.0 * inSize.getMultiplier();
    }


    @Override
    protected double getIntervalBetweenFromSize(Glyph.Size inSize)
    {
        return 0.0;
    }


    /**
     * Each apex votes -1 if inside pathShape and +1 if outside. With 5 apexes and 3 inside, the
     * total is -1, so the side flips. A 2–2 tie gives 0 and keeps the side. Returns true only when
     * a flip happened; open paths never flip.
     */
    protected boolean flipDecorationsToOutsideEdge(Graphics g, CoordConverter converter)
    {
        int change;
        ArrayList<java.awt.Point> apexes;
        boolean flip;
        
        
        flip = false;
        
        // For a closed Scalloped path, determine whether projections are mostly outside of the shape.
        // If they are not, then reverse their direction side.
        if (isClosed() == true)
        {
            // Display mapping runs before the apex query and the containment test below.
            mapToDisplayCoordinates(g, converter);
            
            // The cast relies on the adornment at index 0 being an ArcEdgeAdornment.
            apexes = ((ArcEdgeAdornment)getAdornments()[0]).getProjectionApexes(g, converter);
            
            change = 0;
            
            for (int i = 0; i < apexes.size(); ++i)
                change += (pathShape.contains(apexes.get(i))) ? -1 : 1;

            if (change < 0.0)
            {
                setDecorationsSide((getDecorationsSide() == DecorationsSide.RIGHT) ? DecorationsSide.LEFT : DecorationsSide.RIGHT);
                
                flip = true;
            }
        }
        
        return flip;
    }
    

	@Override
	protected int getPaintingMode()
	{
		return 0;
	}


    @Override
    protected void createAdornments()
    {
        super.createAdornments();
        
        // The arc adornment is added after the parent's own adornments are created.
        addAdornment(new ArcEdgeAdornment(this, color, rightSide, true, 0.0, intervalWithin, 0.0, false));
    }
}
