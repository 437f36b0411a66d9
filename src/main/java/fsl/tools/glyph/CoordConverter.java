package fsl.tools.glyph;

import java.awt.Point;

/**
 * Interface for an object that converts between display and world coordinates.
 *
 */
public interface CoordConverter {

    /**
     * Converts a coord in display coordinates to a coord in world coordinates.
     *
     * @param p
     *        The point in display coords
     * @return A Coord in world coords for the given point.
     */
    public Coordinate convert(Point p);

    /**
     * Converts a coord in world coordinates to a point in display coordinates.
     *
     * @param c
     *        The coordinate in world coordinates.
     * @return A point in display coordinates for the given coordinate.
     */
    public Point convert(Coordinate c);

    /**
     * Converts a coord in world coordinates to a point in display coordinates.
     *
     * @param c
     *        The coordinate in world coordinates.
     * @param resetLastHRA
     *        If true, the last horizontal rotation angle computed by this conversion object is
     *        reset internally.
     * @return A point in display coordinates for the given coordinate.
     */
    public Point convert(Coordinate c, boolean resetLastHRA);
}
