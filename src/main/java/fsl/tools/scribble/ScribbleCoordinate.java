package fsl.tools.scribble;

import fsl.tools.glyph.Coordinate;
import fsl.util.LatLong;
import fsl.util.Logger;

/**
 * Represents a coordinate on Earth, based on a latitude-longitude frame
 * of reference.
 *
 */
public class ScribbleCoordinate extends LatLong implements Coordinate {

    /** Z-coordinate, if 3D is supported. */
    private double z = 0;

    /**
     * Constructor.
     */
    public ScribbleCoordinate() {
        super();
    }


    /**
     * Constructor.
     */
    public ScribbleCoordinate(LatLong latLong) {
        super(latLong);
    }


    /**
     * Copy Constructor.
     */
    public ScribbleCoordinate(Coordinate coordinate) {
        this(coordinate.getX(), coordinate.getY(), coordinate.getZ());
    }


    /**
     * Constructor.
     */
    public ScribbleCoordinate(double lon, double lat) {
        this(lon, lat, 0.0);
    }


    /**
     * Constructor.
     */
    public ScribbleCoordinate(double lon, double lat, double z) {
        super((float) lat, (float) lon);
        this.z = z;
    }


    /**
     * Clone this ScribbleCoordinate
     */
    public Object clone() {
        ScribbleCoordinate object = null;

        try {
            object = (ScribbleCoordinate) super.clone();
        } catch (Exception cnse) {
            Logger.logBug("Clone error.", cnse);
            cnse.printStackTrace();
        }

        return (object);
    }


    /**
     * Return the longitude.
     */
    public double getLon() {
        return ((double) lon);
    }


    /**
     * Return the latitude.
     */
    public double getLat() {
        return ((double) lat);
    }


    /**
     * Return the X-coordinate, or longitude.
     */
    public double getX() {
        return ((double) lon);
    }


    /**
     * Return the Y-coordinate, or latitude.
     */
    public double getY() {
        return ((double) lat);
    }


    /**
     * Return the Z-coordinate, if supported.
     */
    public double getZ() {
        return (z);
    }


    /**
     * Set the longitude.
     */
    public void setLon(double lon) {
        this.lon = (float) lon;
    }


    /**
     * Set the latitude.
     */
    public void setLat(double lat) {
        this.lat = (float) lat;
    }


    /**
     * Set the X-coordinate, or longitude.
     */
    public void setX(double x) {
        lon = (float) x;
    }


    /**
     * Set the Y-coordinate, or latitude.
     */
    public void setY(double y) {
        lat = (float) y;
    }


    /**
     * Set the z coordinate.
     */
    public void setZ(double z) {
       this.z = z;
    }
}
