package fsl.tools.glyph;

import java.io.Serializable;

/**
 * Contains a coordinate's (lat, lon) and optionally (x, y) and z.
 *
 */
public interface Coordinate extends Serializable {

    public Object clone();

    public double getLon();

    public double getLat();

    public double getX();

    public double getY();

    public double getZ();

    public void setLon(double val);

    public void setLat(double val);

    public void setX(double val);

    public void setY(double val);

    public void setZ(double val);

}
