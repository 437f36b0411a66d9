package fsl.util;

import java.awt.Point;
import java.io.Serializable;

/**
 * Convert between lat/lon coordinates and pixels. It uses the specified CoordXfm
 * and takes into account the displayed window width, height, and zoom center
 * and zoom amount to calculate the appropriate pixel.
 */
public class DisplayCoordConverter implements CoordConverter, Serializable, Cloneable {

	protected int displayWidth;
	protected int displayHeight;
	protected double scaleWidth;
	protected double scaleHeight;
	protected double xZero;
	protected double yZero;
	protected double zoom;
	protected double xZoom;
	protected double yZoom;

	protected CoordXfm worldCoord = null;

	public Object clone() {
		DisplayCoordConverter ret = null;
		try {
			ret = (DisplayCoordConverter) super.clone();
			ret.displayWidth = displayWidth;
			ret.displayHeight = displayHeight;
			ret.scaleWidth = scaleWidth;
			ret.scaleHeight = scaleHeight;
			ret.xZero = xZero;
			ret.yZero = yZero;
			ret.zoom = zoom;
			ret.xZoom = xZoom;
			ret.yZoom = yZoom;
			ret.worldCoord = (CoordXfm) worldCoord.clone();
		} catch (Exception ex) {
			Logger.logBug("Clone error.", ex);
		}

		return ret;
	}

	public CoordXfm getWorldCoordTransformer() {
		return worldCoord;
	}

	public void setWorldCoordTransformer(CoordXfm worldCoord) {
		this.worldCoord = worldCoord;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public void setScaleWidth(double scaleWidth) {
		this.scaleWidth = scaleWidth;
	}

	public void setScaleHeight(double scaleHeight) {
		this.scaleHeight = scaleHeight;
	}

	public void setUpperLeftX(double xZero) {
		this.xZero = xZero;
	}

	public void setUpperLeftY(double yZero) {
		this.yZero = yZero;
	}

	public void setZoom(double zoom) {
		this.zoom = zoom;
	}

	public void setZoomX(double xZoom) {
		this.xZoom = xZoom;
	}

	public void setZoomY(double yZoom) {
		this.yZoom = yZoom;
	}

	/**
	 * Convert lat/lon to display pixel using own width and height values.
	 */
	public Point convert(LatLong ll) {
		return convert(ll, true);
	}

	/**
	 * Convert lat/long to display pixel using either own width/height values or 
	 * a fixed 1024-pixel display size.
	 *
	 * @param useSelf if true, use own height, width and zoom values, otherwise
	 *     use a fixed 1024-pixel display size without zoom
	 */
	public Point convert(LatLong ll, boolean useSelf) {
		Point ret = new Point();

		float[] cvt = worldCoord.latLonToXY(ll.lat, ll.lon);

		if (useSelf == false) {
			ret.x = (int) (((cvt[0] - xZero)
				* ((double) 1024 / scaleWidth)) + 0.5);
			ret.y = (int) (((cvt[1] - yZero)
				* ((double) 1024 / scaleHeight)) + 0.5);
			return ret;
		}

		int maxSize = displayWidth > displayHeight ? displayHeight :
			displayWidth;
		double xFactor = maxSize / scaleWidth;
		double yFactor = maxSize / scaleHeight;

		ret.x = (int)
			(((cvt[0] - xZero) * xFactor - xZoom) * zoom + 0.5);
		ret.y = (int)
			(((cvt[1] - yZero) * yFactor - yZoom) * zoom + 0.5);

		if (displayWidth > displayHeight) {
			ret.x += (displayWidth - displayHeight) / 2;
		} else if (displayHeight > displayWidth) {
			ret.y += (displayHeight - displayWidth) / 2;
		}

		return ret;
	}

	/**
	 * Convert a pixel value to lat/lon.
	 *
	 * @param pt pixel coordinate
	 */
	public LatLong convert(Point pt) {
		Point use = new Point(pt);
		LatLong ret = new LatLong();

		int maxSize = displayWidth;

		if (displayWidth > displayHeight) {
			maxSize = displayHeight;
			use.x -= (displayWidth - displayHeight) / 2;
		} else if (displayHeight > displayWidth) {
			use.y -= (displayHeight - displayWidth) / 2;
		}

		double xFactor = scaleWidth / maxSize;
		double yFactor = scaleHeight / maxSize;

		float[] cvt = worldCoord.xyToLatLon(
			(float)(((float)use.x / zoom + xZoom) * xFactor + xZero),
			(float)(((float)use.y / zoom + yZoom) * yFactor + yZero));

		ret.lat = cvt[0];
		ret.lon = cvt[1];

		return ret;
	}

	/**
	 * Converts a pixel value to lat/lon without taking any zoom or
	 * centering offsets into account; the pixel is scaled to world
	 * coordinates and then transformed to lat/lon.
	 *
	 * @param pt pixel coordinate (i.e. a pixel from the screen)
	 */
	public LatLong convertDirect(Point pt) {
		Point use = new Point(pt);
		LatLong ret = new LatLong();

		int maxSize = displayWidth;

		if (displayWidth > displayHeight) {
			maxSize = displayHeight;
		}

		double xFactor = scaleWidth / maxSize;
		double yFactor = scaleHeight / maxSize;

		float[] cvt = worldCoord.xyToLatLon(
			(float)(use.x * xFactor + xZero),
			(float)(use.y * yFactor + yZero));

		ret.lat = cvt[0];
		ret.lon = cvt[1];

		return ret;
	}

	/**
	 * Converts a lat/lon point to a pixel value without taking any zoom or
	 * centering offsets into account; the point is transformed to world
	 * coordinates and then scaled to pixels.
	 *
	 * @param ll Lat/lon coordinate
	 */
	public Point convertDirect(LatLong ll) {
		Point ret = new Point();

		int maxSize = displayWidth;

		if (displayWidth > displayHeight) {
			maxSize = displayHeight;
		}

		float[] cvt = worldCoord.latLonToXY(ll.lat, ll.lon);

		double xFactor = scaleWidth / maxSize;
		double yFactor = scaleHeight / maxSize;

		ret.x = (int) ((cvt[0] - xZero) / xFactor);
		ret.y = (int) ((cvt[1] - yZero) / yFactor);

		return ret;
	}
}
