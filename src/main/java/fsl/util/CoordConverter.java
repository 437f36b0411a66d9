package fsl.util;

import java.awt.Point;

/**
 * Interface that defines methods which convert between map coordinate systems
 * (presentation space, world space as used by the presentation, different types
 * of world coordinates, etc.).
 */
public interface CoordConverter {
    /**
     * Returns the transformer used to project lat/lon for this converter.
     */
    public CoordXfm getWorldCoordTransformer();
    public Point convert(LatLong latLon);
    public Point convert(LatLong latLon, boolean useSelf);
    /**
     * Inverse of convert(LatLong): maps a point back to latitude/longitude.
     */
    public LatLong convert(Point point);
}
