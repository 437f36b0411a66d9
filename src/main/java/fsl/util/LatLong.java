package fsl.util;

import fsl.broadcast.BroadcastItem;

public class LatLong implements BroadcastItem {
	// a single latitude/longitude point

	public float lat;
	public float lon;

	public LatLong() {
		this(0.0f, 0.0f);
	}

	public LatLong(LatLong o) {
		this(o.lat, o.lon);
	}

	public LatLong(float latitude, float longitude) {
		lat = latitude;
		lon = longitude;
	}
	
	public Object clone() {
		LatLong ll = null;
		try {
			ll = (LatLong) super.clone();
		} catch (Exception e) {
			Logger.logBug("Clone error.", e);
		}
		
		return ll;
	}

	public boolean equals(Object o) {
		return o instanceof LatLong &&
			((LatLong) o).lat == lat && ((LatLong) o).lon == lon;
	}
	
	public int hashCode() {
		// sum of the float hash codes, reduced into the int range
		return (int) (((long) new Float(lat).hashCode() +
			new Float(lon).hashCode()) % Integer.MAX_VALUE);
	}
	
	public final BroadcastItem createModifiedCopy(BroadcastItem im, int pixelSize) {
		return null;  // modified copies are not supported
	}
	
	public BroadcastItem createShadowCopy() {
		return null;  // does not support shadow copy
	}

	public Object[] breakDownIntoComponents() {
		return null;
	}
	
	public String toString() {
		return "[lat=" + lat + ",lon=" + lon + "]";
	}
}
