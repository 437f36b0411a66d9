package fsl.tools.glyph;

import java.awt.Color;
import java.util.HashMap;

/**
 * Implements an cold front glyph.
 *
 */
public class ColdFront extends Front {

    protected boolean aloft;

    /**
     * Creates an cold front object.
     *
     * @param attributes a map containing the attribute data for this cold front.
     */
    public ColdFront(HashMap<String, Object> attributes, HashMap<String, ConfigAction> actions) {
        super(attributes, actions, Color.blue);
        aloft = getAloft(attributes);
        createAdornments();
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o) && (o instanceof ColdFront);
    }

    protected double getIntervalWithinFromSize(Size size) {
        return 24.0 * size.getMultiplier();
    }

    protected double getIntervalBetweenFromSize(Size size) {
        return 12.0 * size.getMultiplier();
    }

    @Override
    protected void createAdornments() {
        super.createAdornments();
        addAdornment(new TriangleEdgeAdornment(this, Color.blue, rightSide, false, intervalBetween,
                intervalWithin, 0.0, !aloft));
    }
}
