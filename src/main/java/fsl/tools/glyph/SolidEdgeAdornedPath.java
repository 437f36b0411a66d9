package fsl.tools.glyph;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;

/**
 *  A group of symbols that are unfillable open lines/paths with a solid line
 *  that utilize edge adornments.
 *
 *  Relationships:
 *    - functionality inherited from EdgeAdornedPath
 *
 */
public abstract class SolidEdgeAdornedPath extends EdgeAdornedPath {

    // the allowable edits
    protected static final EnumSet<Glyph.EditingAction> ALLOWABLE_EDITS;
    
    // the allowable edits, minus LINE_STYLE
    static {
        ALLOWABLE_EDITS = EnumSet.copyOf(EdgeAdornedPath.ALLOWABLE_EDITS_OPEN);
        ALLOWABLE_EDITS.remove(Glyph.EditingAction.LINE_STYLE);
    }

    /**
     * Constructor...sets a solid line style and an open path.
     *
     * @param argMap    a list of named arguments to be used in creating the symbol
     * @param actionStateMap    a list of configuration action states
     */
    public SolidEdgeAdornedPath(HashMap<String, Object> argMap, HashMap<String, ConfigAction> actionStateMap) {
        // initialize the super class, then save the outline style and  set closed flag to false
        super(argMap, actionStateMap);
        style = LineStyle.SOLID;
        closed = false;
    }

    /**
     * Return the valid edit actions on the symbol.
     *
     * @return an editing action set
     */
    protected Set<Glyph.EditingAction> getValidEditingActions() {
        return ALLOWABLE_EDITS;
    }
}
