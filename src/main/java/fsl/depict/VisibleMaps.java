/*
 * Wraps an array of visible map keys for broadcasting, given directly or taken from MapInfo
 * defaults for a product type and overlays; equality and hashing compare array contents.
 */
package fsl.depict;

import fsl.broadcast.BroadcastItem;
import fsl.util.Logger;
import fsl.util.MapInfo;

import java.util.Arrays;

public class VisibleMaps implements BroadcastItem {
	private long[] visible;

	public VisibleMaps(String productType, String overlays) {
		visible = MapInfo.getMapInfo().getDefaults(productType,overlays);
	}
	public VisibleMaps(long[] visible) {
		this.visible = visible;
	}

	public boolean equals(Object co) {
		if (co instanceof VisibleMaps) {
			VisibleMaps cmo = (VisibleMaps)co;
			// The same array reference, including both null, counts as equal; otherwise one null
			// side means unequal.
			if (cmo.visible==visible) {
				return true;
			} else {
				if ((cmo.visible==null) || (visible==null)) {
					return false;
				} else {
					if (visible.length!=cmo.visible.length) {
						return false;
					} else {
						for (int i=0;i<visible.length;i++) {
							if (visible[i]!=cmo.visible[i]) {
								return false;
							}
						}

						return true;
					}
				}
			}
		} else {
			return false;
		}
	}

	public int hashCode() {
		return Arrays.hashCode(visible);
	}

	public Object clone() {
		VisibleMaps cloned = null;
		try {
			// The copy shares the visible array; on failure the error is logged and null returned.
			cloned = (VisibleMaps)super.clone();
		} catch (Exception e) {
			Logger.logBug("Clone error.",e);
		}
		return cloned;
	}

	public BroadcastItem createShadowCopy() { return null; }

	public Object[] breakDownIntoComponents() {	return null; }

	public BroadcastItem createModifiedCopy(BroadcastItem item, int field) {
		return null;
	}

	/**
	 * Returns the internal array, so changing it changes this item's equality and hash.
	 */
	public long[] getVisible() { return visible; }

	/**
	 * Keys 3 and 7 give "visibleMaps(3, 7)"; a null array gives "visibleMaps()".
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer("visibleMaps(");
		if (visible!=null) {
			for (int i=0;i<visible.length;i++) {
				if (i>0) {
					sb.append(", ");
				}
				sb.append(visible[i]);
			}
		}
		sb.append(')');
		return sb.toString();
	}
}
