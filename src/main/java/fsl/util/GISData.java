/*
 * Holds the descriptive fields of a named location, mostly as strings with placeholder defaults,
 * plus a latitude-longitude pair and a set of valid scales. Setters take raw text, and only
 * latitude, longitude and monitor status are converted from it.
 */
package fsl.util;

/**
 * GIS data describing a named location.
 */
public class GISData {

	private String _type;
	private String _id;
	private String _name;
	private LatLong _location = new LatLong();
	private String _elevFt, _elevMtr;
	private String _lastErupted;
	private boolean _monitored;
	private String _region;
	private NumberSet _validScales;

	public GISData() {
		_type = "";
		_name = "none";
		_id = "0";
		_lastErupted = "0000";
		// Both elevations default to "-1". They are set separately, and neither is ever computed
		// from the other.
		_elevFt = _elevMtr = "-1";
	}

	public void setID(String id) {
		_id = id;
	}

	public void setRegion(String region) {
		_region = region;
	}

	public void setLat(String lat) {
		// Text that cannot be parsed is ignored, so the previous latitude stays in place.
		try {
			_location.lat = Float.parseFloat(lat);
		} catch (NumberFormatException ex) { }
	}

	public void setLon(String lon) {
		try {
			_location.lon = Float.parseFloat(lon);
		} catch (NumberFormatException ex) { }
	}

	public void setName(String name) {
		_name = name;
	}

	public void setElevationFt(String elev) {
		_elevFt = elev;
	}

	public void setElevationMtr(String elev) {
		_elevMtr = elev;
	}

	public void setLastErupted(String last) {
		_lastErupted = last;
	}

	public void setMonitorStatus(String status) {
		// Only "true", in any letter case, marks the location monitored; any other text clears the
		// flag.
		if (status.equalsIgnoreCase("true")) {
			_monitored = true;
		} else {
			_monitored = false;
		}
	}

	public void setScales(NumberSet scales) {
		_validScales = scales;
	}

	public String getID() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	/**
	 * Returns the stored LatLong itself, so changing it also changes what getLat and getLon
	 * report.
	 */
	public LatLong getLocation() {
		return _location;
	}

	public String getLastEruption() {
		return _lastErupted;
	}

	public String getElevationFt() {
		return _elevFt;
	}

	public String getElevationMtr() {
		return _elevMtr;
	}

	public float getLat() {
		return _location.lat;
	}

	public float getLon() {
		return _location.lon;
	}

	public String isMonitored() {
		return (_monitored ? "MONITORED" : "NOT MONITORED");
	}

	public NumberSet getValidScales() {
		return _validScales;
	}
}
