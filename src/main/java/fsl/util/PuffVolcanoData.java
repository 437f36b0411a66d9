/*
 * Holds one volcano's record, filled field by field through setters that take strings and read
 * back through getters, with defaults in place for any field never set.
 */
package fsl.util;

/**
 * A volcano of the PUFF volcano list (fsl/data/config/puffVolcanos.txt):
 * its name, region, latitude and longitude with their hemispheres and its
 * elevation in meters.
 */
public class PuffVolcanoData {

	private String _name;
	private String _region;
	/**
	 * Both stay 0 until setLat or setLon parses a number.
	 */
	private float _lat, _lon;
	private String _NorS, _EorW;
	private String _elevMtr;

	public PuffVolcanoData() {
		_name = "none";
		_region = "";
		_NorS = "N";
		_EorW = "W";
		_elevMtr = "-1";
	}

	public void setName(String name) {
		_name = name;
	}

	public void setRegion(String region) {
		_region = region;
	}

	public void setLat(String lat) {
		// A string that is not a number leaves the latitude as it was, 0 if never set; for
		// example, setLat("abc") changes nothing.
		try {
			_lat = Float.parseFloat(lat);
		} catch (NumberFormatException ex) { }
	}

	public void setLon(String lon) {
		try {
			_lon = Float.parseFloat(lon);
		} catch (NumberFormatException ex) { }
	}

	public void setNorS(String nors) {
		_NorS = nors;
	}

	public void setEorW(String eorw) {
		_EorW = eorw;
	}

	public void setElevationMtr(String elev) {
		_elevMtr = elev;
	}

	public String getName() {
		return _name;
	}

	public String getRegion() {
		return _region;
	}

	public float getLat() {
		return _lat;
	}

	public float getLon() {
		return _lon;
	}

	public String getNorS() {
		return _NorS;
	}

	public String getEorW() {
		return _EorW;
	}
}
