package fsl.tools.scribble;

import fsl.tools.glyph.CoordConverter;
import fsl.tools.glyph.Coordinate;
import fsl.util.DisplayCoordConverter;
import fsl.util.Logger;

import java.awt.Point;
import java.io.Serializable;

/**
 * Converts between coordinates in Scribble pixels and
 * coordinates of an image (often latitude-longitude).
 *
 */
public class ScribbleCoordConverter implements
        CoordConverter, Serializable, Cloneable {

    /** Converts between pixels and actual coordinates */
    private DisplayCoordConverter converter;


    /**
     * Constructor.
     */
    public ScribbleCoordConverter() {
        converter = new DisplayCoordConverter();
    }


    /**
     * Constructor.
     */
    public ScribbleCoordConverter(DisplayCoordConverter converter) {
        // Stores a clone rather than the argument itself, unlike getWrappedConverter(). A null
        // argument throws NullPointerException here.
        this.converter = (DisplayCoordConverter) converter.clone();
    }


    /**
     * Get the wrapped coordinate converter.
     *
     * @return The wrapped converter.
     */
    public DisplayCoordConverter getWrappedConverter() {
        // Returns the held instance, not a copy; changes to it affect this converter.
        return (converter);
    }


    /**
     * Get a deep-copied snapshot of the converter.
     *
     * @return A "deep snapshot" of the converter.
     */
    public Object clone() {
        ScribbleCoordConverter coordinateConverter = null;

        try {
            coordinateConverter = (ScribbleCoordConverter) super.clone();
            // super.clone() is shallow, so without this the copy would share the wrapped
            // converter.
            coordinateConverter.converter = (DisplayCoordConverter) converter.clone();
        } catch (Exception cnse) {
            // Exceptions are logged rather than rethrown, so callers may receive null.
            Logger.logBug("Clone error.", cnse);
            cnse.printStackTrace();
        }

        return (coordinateConverter);
    }


    /**
     * Convert the given coordinate into the appropriate pixel position.
     *
     * @param coordinate Coordinate whose pixel position is desired.
     */
    public Point convert(Coordinate coordinate) {
        // Only ScribbleCoordinate is accepted; any other Coordinate throws ClassCastException.
        return (converter.convert((ScribbleCoordinate) coordinate));
    }

    /**
     * Convert the given coordinate into the appropriate pixel position.
     *
     * @param coordinate  Coordinate whose pixel position is desired.
     * @param useSelf Flag passed on to the wrapped converter.
     */
    public Point convert(Coordinate coordinate, boolean useSelf) {
        return (converter.convert((ScribbleCoordinate) coordinate,
                useSelf));
    }


    /**
     * Convert the given pixel position to coordinates, such as
     * latitude-longitude.
     *
     * @param pos   Pixel position whose coordinate is desired.
     */
    public Coordinate convert(Point pos) {
        // Wrapped as a ScribbleCoordinate so results can be passed back to the convert methods
        // above.
        return (new ScribbleCoordinate(converter.convert(pos)));
    }
}
