/*
 * Carries a zoom factor, 1.0 by default, and an optional map position through the broadcast system
 * as a BroadcastItem. Two instances are equal when their zoom values match exactly and their
 * positions are both null or equal.
 */
package fsl.depict;

import fsl.broadcast.BroadcastItem;
import fsl.util.LatLong;
import fsl.util.Logger;

public class ZoomParameters implements BroadcastItem
{
  private float zoom = 1.0f;
  private LatLong zoomLatLong = null;

  public ZoomParameters() {}

  public ZoomParameters(float zoom, LatLong zoomLatLong)
  {
    this.zoom = zoom;
    this.zoomLatLong = zoomLatLong;
  }

  public boolean equals(Object obj)
  {
    return obj instanceof ZoomParameters && zoom == ((ZoomParameters)obj).zoom &&
      (zoomLatLong == null && ((ZoomParameters)obj).zoomLatLong == null ||
      zoomLatLong != null && ((ZoomParameters)obj).zoomLatLong != null &&
      zoomLatLong.equals(((ZoomParameters)obj).zoomLatLong));
  }

  /**
   * Adding in long space avoids int overflow before the modulo; for example, 2000000000 +
   * 2000000000 = 4000000000, and 4000000000 % 2147483647 = 1852516353.
   */
  public int hashCode()
  {
    return (int)((new Float(zoom).hashCode() + (zoomLatLong != null ?
      zoomLatLong.hashCode() : 0L)) % (Integer.MAX_VALUE));
  }

  /**
   * The copy is shallow, so it shares the same LatLong; if cloning fails, the error is logged and
   * null is returned.
   */
  public Object clone()
  {
    ZoomParameters item = null;

    try
    {
      item = (ZoomParameters)super.clone();
    }
    catch(Exception e)
    {
      Logger.logBug("Clone error.", e);
    }

    return item;
  }

  public BroadcastItem createShadowCopy()
  {
    return null;
  }

  public Object[] breakDownIntoComponents()
  {
    return null;
  }

  public float getZoom() { return zoom; }

  public LatLong getZoomLatLong() { return zoomLatLong; }

  public String toString()
  {
    return "Zoom " + zoom + " (" + zoomLatLong + ")";
  }

  public BroadcastItem createModifiedCopy(BroadcastItem proto, int version)
  {
    return null;
  }
}
