package fsl.util;

import java.io.Serializable;

/**
 * Projects lat/lon in degrees to x/y and back, using the projection code and parameters of the
 * selected scale. Until setScale succeeds, the scale-based methods log a bug and return null or 0;
 * computeDistanceBearing needs no scale.
 */
public class CoordXfm implements Serializable, Cloneable {
    private static final double TORADIANS = Math.PI / 180;
    private static final double TODEGREES = 180 / Math.PI;
    /**
     * Used only by both Mercator conversions; both must use the same value or Mercator round trips
     * drift.
     */
    private static final double ELLIPSE = 0.0822719;

    private LocalizationInfo localization = null;
    private ScaleInfo scale = null;

    /**
     * Filled by computeProjectionParameters; only the fields of the current projection are
     * refreshed, the others keep values from earlier scales.
     */
    private double lam0, lam1, phi0, phi1; // standard projection variables
    private double sinPhi0, cosPhi0; // precomputed sin(phi0) and cos(phi0)
    private double n, rho0, psi; // Lambert conical projection variables

    /**
     * Creates a new CoordXfm object for the specified localization. No projection
     * parameters are computed yet; this is not needed until a scale is actually
     * selected (using the setScale(String scaleName) method).
     */
    public CoordXfm(LocalizationInfo l) {
        localization = l;
    }

    /**
     * Shallow copy: the clone shares localization and scale and copies the cached projection
     * values. Because scale is a field of its own, setScale on the clone does not change this
     * object.
     */
    @Override
    public Object clone() {
        CoordXfm c = null;

        try {
            c = (CoordXfm) super.clone();

            // the clone shares the localization and scale objects
            c.localization = localization;
        } catch (Exception e) {
            Logger.logBug("Clone error.", e);
        }

        return c;
    }

    /**
     * Converts the specified lat/lon to a projected x/y coordinate defined in the
     * current scale.
     */
    public float[] latLonToXY(float lat, float lon) {
        // Callers must handle null whenever no scale has been selected.
        if (scale == null) {
            Logger.logBug("No scale found.", new Exception());
            return null;
        }

        // Codes 0 to 4 must match those in xyToLatLon and computeProjectionParameters.
        switch (scale.getProjection()) {
        case 0: // stereographic
            return latLonToXYStereo(lat, lon);
        case 1: // Lambert conical
            return latLonToXYLambert(lat, lon);
        case 2: // Mercator
            return latLonToXYMercator(lat, lon);
        case 3: // cylindrical
            return latLonToXYCylindrical(lat, lon);
        case 4: // no projection
            // With no projection every point maps to (0, 0).
            return new float[2];
        default:
            Logger.logBug("Projection for scale \"" + scale +
                    "\" of localization \"" + localization +
                    "\" not defined.", new Exception());
            return null;
        }
    }

    /**
     * Converts the specified projected x/y coordinate to a lat/lon defined in the
     * current scale.
     * @return a two-element array containing the {latitude} and {longitude} (in
     * that order).
     */
    public float[] xyToLatLon(float x, float y) {
        if (scale == null) {
            Logger.logBug("No scale found.", new Exception());
            return null;
        }

        switch (scale.getProjection()) {
        case 0: // stereographic
            return xyToLatLonStereo(x, y);
        case 1: // Lambert conical
            return xyToLatLonLambert(x, y);
        case 2: // Mercator
            return xyToLatLonMercator(x, y);
        case 3: // cylindrical
            return xyToLatLonCylindrical(x, y);
        case 4: // no projection
            // Every point maps back to latitude 0, longitude 0.
            return new float[2];
        default:
            Logger.logBug("Projection for scale \"" + scale +
                    "\" of localization \"" + localization +
                    "\" not defined.", new Exception());
            return null;
        }
    }

    /**
     * Returns the distance (in kilometers) between (lat1, lon1) and (lat2, lon2),
     * and the bearing (in degrees, with 0 pointing in the direction north) that
     * has to be followed to arrive at (lat2, lon2) from (lat1, lon1).
     */
    public float[] computeDistanceBearing(float lat1, float lon1, float lat2, float lon2) {
        // convert degrees to radians
        double lat1Rad = lat1 * TORADIANS;
        double lon1Rad = lon1 * TORADIANS;
        double lat2Rad = lat2 * TORADIANS;
        double lon2Rad = lon2 * TORADIANS;

        // Haversine formula: the central angle in radians, with pow(..., 0.5) as the square root.
        double angle = 2 * Math.asin(Math.pow(Math.pow(Math.sin((lat1Rad - lat2Rad) / 2), 2) + Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.pow(Math.sin((lon1Rad - lon2Rad) / 2), 2), 0.5));
        // Radians times nautical miles per radian, times 1.852 km per nautical mile. Example: 1
        // degree (0.017453 rad) gives 60 NM, about 111.1 km.
        double dist = angle * 3437.7467707849392526 * 1.852; // radians to km

        double y = 0, x = 0, bearing = 0;
        if (Math.cos(lat1Rad) < 0.0000001) {
            if (lat1 > 0)
                y = Math.PI;
            else
                y = 2 * Math.PI;
        }
        // Law of cosines for the bearing: cos(bearing) = y / x.
        y = (Math.sin(lat2Rad) - Math.sin(lat1Rad) * Math.cos(angle));
        x = (Math.sin(angle) * Math.cos(lat1Rad));
        // Nearly equal y and x means a ratio of about 1, so bearing 0. This also covers identical
        // points, where both are 0 and acos would get 0/0.
        if (Math.abs(y - x) < 0.00001)
            bearing = 0;
        else
            bearing = Math.acos(y/x);
        // acos only gives 0..pi, so westward targets are mirrored to 2*pi - bearing. Results run
        // 0..360 degrees, and a due-north target at equal longitude gives 360.
        if (Math.sin(lon2Rad - lon1Rad) > 0)
            bearing = bearing * TODEGREES;
        else
            bearing = (2 * Math.PI - bearing) * TODEGREES;

        // Result is {distance in km, bearing in degrees}.
        float[] ret = new float[2];
        ret[0] = (float) (dist);
        ret[1] = (float) bearing;

        return ret;
    }

    /**
     * Returns the total width of the current map (in kilometers), computed as the
     * distance between two corner points taken from the scale parameters.
     */
    public float computeTotalWidth() {
        if (scale == null) {
            Logger.logBug("No scale found.", new Exception());
            return 0;
        }

        // Entries 10,11 and 14,15 are passed as (lat, lon) of the two points. The result is a
        // great-circle distance, not a projected width.
        double [] p = scale.getParameters();
        float[] returnArray = computeDistanceBearing((float) p[10], (float) p[11],
                                                     (float) p[14], (float) p[15]);
        return returnArray[0];
    }

    /**
     * Returns twelve map base parameters taken from the parameters of the current
     * scale.
     */
    public float[] getParameters() {
        if (scale == null) {
            Logger.logBug("No scale found.", new Exception());
            return null;
        }

        // Output order is p[8..9], p[12..13], p[14..15], p[10..11], then p[4..7]. Callers rely on
        // this order, not on the storage order.
        float[] ret = new float[12];
        double[] p = scale.getParameters();

        ret[0] = (float)p[8];
        ret[1] = (float)p[9];
        ret[2] = (float)p[12];
        ret[3] = (float)p[13];
        ret[4] = (float)p[14];
        ret[5] = (float)p[15];
        ret[6] = (float)p[10];
        ret[7] = (float)p[11];
        ret[8] = (float)p[4];
        ret[9] = (float)p[5];
        ret[10] = (float)p[6];
        ret[11] = (float)p[7];

        return ret;
    }

    /**
     * Selects the specified scale for being the current scale.
     * This method will get the projection parameters from the
     * selected scale, and compute some additional data used
     * during projection conversions.
     * If no scale with the given name exists, a programming error will
     * be logged.
     */
    public void setScale(String scaleName) {
        if (localization == null) {
            Logger.logBug("No localization found.", new Exception());
            return;
        }

        // get specified scale
        scale = localization.getScale(scaleName);
        // On an unknown name scale is left null, so later conversions log and return null.
        if (scale == null) {
            Logger.logBug("Scale \"" + scaleName + "\" does not exist for " +
                          "localization \"" + localization + "\".",
                          new Exception());
            return;
        }
        // Must follow the assignment above, since it reads the parameters of scale.
        computeProjectionParameters(scale.getProjection());
    }

    /**
     * Use the parameters of the current scale to compute several intermediate
     * values. These values are used to speed up the actual projection between
     * (latitude, longitude) [radians] and (x, y).
     */
    private void computeProjectionParameters(int projection) {
        // fetch parameters
        double[] projParameters = scale.getParameters();

        switch (projection) {
        case 0: // stereographic
            // parameters
            lam0 = projParameters[0] * TORADIANS; // rad_map_reference_lon
            phi0 = projParameters[1] * TORADIANS; // rad_map_reference_lat

            // precomputed values used during projection
            sinPhi0 = Math.sin(phi0);
            cosPhi0 = Math.cos(phi0);

            break;
        case 1: // Lambert conical
            // parameters
            lam0 = projParameters[0] * TORADIANS; // rad_map_reference_lon
            double phiRef = projParameters[1] * TORADIANS; // rad_map_reference_lat
            double phiStd1 = projParameters[2] * TORADIANS; // rad_map_standard1_lat
            double phi2 = projParameters[3] * TORADIANS; // rad_map_standard2_lat

            // precomputed values used during projection
            double t0 = Math.tan(Math.PI / 4 + phiRef / 2);
            double t1 = Math.tan(Math.PI / 4 + phiStd1 / 2);
            double t2 = Math.tan(Math.PI / 4 + phi2 / 2);
            // With equal standard parallels the log ratio would be 0/0, so the single-parallel
            // cone value sin(phi1) is used.
            if (phiStd1 == phi2)
                n = Math.sin(phiStd1);

            else
                n = Math.log(Math.cos(phiStd1) / Math.cos(phi2)) / Math.log(t2 / t1);
            // psi is the cone constant for a unit sphere. rho0 is the radius at the reference
            // latitude, which sets y = 0 there.
            psi = Math.cos(phiStd1) * Math.pow(t1, n) / n;
            rho0 = psi / Math.pow(t0, n);

            break;
        case 2: // Mercator
            // parameters
            lam0 = projParameters[0] * TORADIANS; // rad_map_reference_lon

            break;
        case 3: // cylindrical
            // parameters
            lam0 = projParameters[0] * TORADIANS; // rad_map_reference_lon

            // no precomputed values used during projection
            break;
        case 4:
            // nothing to precompute
            break;
        default:
            Logger.logBug("Cannot compute projection parameters for scale \"" +
                          scale + "\" of localization \"" + localization +
                          "\".", new Exception());
        }
    }

    /**
     * Converts the specified lat/lon to a stereographic projected x/y
     * coordinate defined on the current scale.
     */
    private float[] latLonToXYStereo(float latDeg, float lonDeg) {
        // convert from degrees to radians
        double latRad = latDeg * TORADIANS;
        double lonRad = lonDeg * TORADIANS;

        // convert from radians to projected coordinates
        float[] xy = new float[2];
        // Unit-radius stereographic centered at (phi0, lam0). k is 1 at the center and grows
        // without bound toward the antipode, where the denominator is 0.
        double k = 2 / (1 + sinPhi0 * Math.sin(latRad) + cosPhi0 *
                        Math.cos(latRad) * Math.cos(lonRad - lam0));
        xy[0] = (float) (k * Math.cos(latRad) * Math.sin(lonRad - lam0));
        xy[1] = (float) (k * (cosPhi0 * Math.sin(latRad) - sinPhi0 *
                              Math.cos(latRad) * Math.cos(lonRad - lam0)));

        scale.getParameters();
        return xy;
    }

    /**
     * Converts the specified stereographic projected x/y coordinate to a lat/lon
     * defined on the current scale.
     * @return a two-element array containing {latitude, longitude} in degrees.
     */
    private float[] xyToLatLonStereo(float x, float y) {
        scale.getParameters();

        // convert from projected coordinates to radians
        double rho = Math.sqrt((double) x * (double) x + (double) y * (double) y);
        // At the center rho is 0 and the formulas below would divide by it, so the center is
        // returned directly.
        if (rho == 0)
            return new float[] {(float) (phi0 * TODEGREES), (float) (lam0 * TODEGREES)};
        // c is the angular distance from the center, the inverse of the k scaling.
        double c = 2 * Math.atan(rho / 2);
        double lat = Math.asin(Math.cos(c) * sinPhi0 + y * Math.sin(c) *
                               cosPhi0 / rho);
        double dn = rho * cosPhi0 * Math.cos(c) - y * sinPhi0 * Math.sin(c);
        double lon = lam0 + Math.atan(x * Math.sin(c) / dn);
        // atan only covers -pi/2..pi/2, so a negative denominator needs pi added to reach the
        // other half plane.
        if (dn < 0)
            lon += Math.PI; // so that there may be longitudes > 180 degrees

        // convert from radians to (lat, lon) degrees
        float[] latlon = new float[2];
        latlon[0] = (float) (lat * TODEGREES);
        latlon[1] = (float) (lon * TODEGREES);

        return latlon;
    }

    /**
     * Converts the specified lat/lon to a Lambert conical projected x/y
     * coordinate defined on the current scale.
     */
    private float[] latLonToXYLambert(float latDeg, float lonDeg) {
        float[] outArray = new float[2];

        // convert from degrees to radians
        double lon = (lonDeg * TORADIANS - lam0);
        // Wraps the offset from the reference longitude into -pi..pi so points across the 180
        // meridian stay beside the map. Example: lon 179 with lam0 at -179 gives 358 degrees,
        // wrapped to -2.
        if (lon > Math.PI)
            lon = lon - 2 * Math.PI;
        else {
            if (lon < -Math.PI)
                lon = lon + 2 * Math.PI;
        }
        double k = lon * n;
        // Same tan(pi/4 + lat/2) form as t0..t2, so psi / t^n is the radius for this latitude.
        double t = Math.tan(Math.PI / 4 + latDeg * TORADIANS / 2);
        double p = psi / Math.pow(t, n);

        // convert from radians to projected coordinates
        outArray[0] = (float) (p * Math.sin(k));
        outArray[1] = (float) (rho0 - p * Math.cos(k));

        return outArray;
    }

    /**
     * Converts the specified Lambert conical projected x/y coordinate to a
     * lat/lon defined on the current scale.
     */
    private float[] xyToLatLonLambert(float x, float y) {
        float[] outArray = new float[2];
        double rest = rho0 - y;
        double p, alpha;

        // p calculation
        p = (double) x * x + rest * rest;
        // rho takes the sign of n; for n < 0 psi is negative too, which keeps psi / p positive.
        if (n < 0)
            p = -Math.sqrt(p);
        else
            p = Math.sqrt(p);

        // alpha calculation
        if (n < 0)
            alpha = Math.atan(-x / (y - rho0));
        else
            alpha = Math.atan(x / (rho0 - y));

        // convert from projected coordinates to radians
        double t = Math.pow(psi / p, 1 / n);
        double lat = 2 * Math.atan(t) - Math.PI / 2;
        // Longitude is not wrapped here and may leave -180..180.
        double lon = alpha / n + lam0;

        // convert from radians to degrees
        outArray[0] = (float) (lat * TODEGREES);
        outArray[1] = (float) (lon * TODEGREES);

        return outArray;
    }

    /**
     * Converts the specified lat/lon to a cylindrical projected x/y coordinate
     * defined on the current scale.
     */
    private float[] latLonToXYCylindrical(float latDeg, float lonDeg) {
        float[] outArray = new float[2];
        double lon, lat, k;

        lon = lonDeg * TORADIANS;
        lat = latDeg * TORADIANS;

        k = (lon - lam0);
        if (k > Math.PI)
  // value of k is compared instead of lon since this decides if there is no -180 to +180 crossing
  // in the bit of the map these values come from, while lon could have already become projected on the other side
            lon = lon - 2 * Math.PI;
        else {
            if (k < -Math.PI)
                lon = lon + 2 * Math.PI;
        }

        // x is the wrapped longitude offset in radians. y is tan(lat), which grows without bound
        // near the poles.
        outArray[0] = (float) (lon - lam0);
        outArray[1] = (float) (Math.tan(lat));

        return outArray;
    }

    /**
     * Converts the specified cylindrical projected x/y coordinate to a
     * lat/lon defined on the current scale.
     */
    private float[] xyToLatLonCylindrical(float x, float y) {
        float[] outArray = new float[2];
        // atan undoes tan(lat); longitude is returned unwrapped.
        double a = Math.atan(y);

        // convert from projected coordinates to radians
        double lat = a;
        double lon = x + lam0;

        // convert from radians to degrees
        outArray[0] = (float) (lat * TODEGREES);
        outArray[1] = (float) (lon * TODEGREES);

        return outArray;
    }

    /**
     * Converts the specified lat/lon to a Mercator projected x/y coordinate
     * defined on the current scale.
     */
    private float[] latLonToXYMercator(float latDeg, float lonDeg) {
        double lon = lonDeg * TORADIANS;
        // Latitude is negated here and negated back in xyToLatLonMercator, so y grows southward.
        // Both directions must keep this.
        double lat = -latDeg * TORADIANS;

        float[] outArray = new float[2];

        // Unlike the Lambert and cylindrical forward conversions, this offset is not wrapped.
        outArray[0] = (float) (lon - lam0);
        // Flattening correction; with ELLIPSE at 0 the result is the spherical log(tan(pi/4 +
        // lat/2)).
        double s = (1 - ELLIPSE * Math.sin(lat)) / (1 + ELLIPSE * Math.sin(lat));
        double u = Math.pow(s, ELLIPSE / 2);
        double v = Math.tan(Math.PI / 4 + lat / 2);
        outArray[1] = (float) Math.log(u * v);

        return outArray;
    }

    /**
     * Converts the specified Mercator projected x/y coordinate to a
     * lat/lon defined on the current scale.
     */
    private float[] xyToLatLonMercator(float x, float y) {
        float[] outArray = new float[2];
        double lat = 0, a, b, c, u ;

        c = 0;

        // iteration starts here
        a = lat;
        b = lat;
        u = Math.exp(-y);
        // Starts from the spherical inverse as its first estimate.
        lat = Math.PI/2-2*Math.atan(u);

        // A fixed three refinements of the flattening correction, with no convergence check.
        for (int i=0;i<3;i++) {
            b = lat;
            lat = Math.PI/2-2*Math.atan(u*(Math.pow(((1-ELLIPSE*Math.sin(b))/(1+ELLIPSE*Math.sin(b))),(ELLIPSE/2))));
            b = lat;
        }
        b = x + lam0;

        // convert from radians to degrees
        outArray[0] = (float) - (lat * TODEGREES);
        outArray[1] = (float) (b * TODEGREES);

        return outArray;
    }

    /**
     * Converts the specified UTM projected x/y coordinate to a
     * lat/lon defined on the current scale.
     */
    private float[] xyToLatLonUTM(float x, float y) {
      return new float[2];
    }

	/**
	 * Transverse Mercator series; returns {easting, northing} in meters. It adds a 500000 m false
	 * easting and, south of the equator, a 10000000 m false northing. The zone comes from
	 * centralMeridian, not from lon.
	 */
	public float[] latLonToXYUTM(float lat, float lon, float centralMeridian) {
		float[] outArray = new float[2];

        double a = 6378137.0; // def in m for WGS 84
        double b = 6356752.0; // def in m for WGS 84
        double f = 0.0815;
        double e2 = 0.00669436; // eccentricity squared
        double e_prime2 = 0.0067395; // second eccentricity squared
        double k0 = 0.9996;// scale factor on central meridian


        double latradians = lat*TORADIANS;
        double longradians = lon*TORADIANS;
        double lonNormalized = lon + 180 - (int) (lon + 180) / 360 - 180;

        // zone number (1-60) and its central meridian
        int zone_number = (int)((centralMeridian + 180)/6);
        double centralmeridian = (zone_number-1)*6 - 180 + 3;
        if (Math.abs(centralMeridian-centralmeridian)>3.0){
            zone_number = zone_number+1;
            centralmeridian = (zone_number-1)*6 - 180 + 3;
        }

        //convert central meridian to radians
        double centralMeridianRad = centralmeridian*TORADIANS;
        //Find other constants for the formula
        double N = a/Math.pow(1-e2*Math.sin(latradians)*Math.sin(latradians),0.5);
        double T = Math.tan(latradians)*Math.tan(latradians);
        double C = e_prime2*Math.cos(latradians)*Math.cos(latradians);
        double A = Math.cos(latradians)*(longradians - centralMeridianRad);
        //find the northing and easting
        double M = a*(latradians*(1-e2/4-3*e2*e2/64-5*e2*e2*e2/256) - Math.sin(2*latradians)*(3*e2/8+3*e2*e2/32+45*e2*e2*e2/1024) + Math.sin(4*latradians)*(15*e2*e2/256+45*e2*e2*e2/1024) - Math.sin(6*latradians)*(35*e2*e2*e2/3072));
        // Truncated series; accuracy falls as the point moves away from the zone's central
        // meridian.
        double easting = k0*N*(A+(1-T+C)*A*A*A/6+(5-18*T+T*T+72*C-58*e_prime2)*A*A*A*A*A/120)+500000.0;
        double northing = k0*(M + N*Math.tan(latradians)*(A*A/2+ (5-T+9*C*C+4*C*C)*A*A*A*A/24 +(61-58*T+T*T+600*C-330*e_prime2)*A*A*A*A*A*A/720));
        if (latradians<0)
            northing = northing+10000000;

        outArray[0] = (float)easting;
        outArray[1] = (float)northing;
        Logger.logDebug("Zone="+Integer.toString(zone_number)+"  Easting="+Integer.toString((int)easting)+"  Northing="+Integer.toString((int)northing));
        return outArray;
    }
}
