/*
 * A square screen rectangle whose side is set once at construction, carrying an attached GISData
 * record.
 */
package fsl.util;

import java.awt.Rectangle;

public class HotSpot extends Rectangle {
	protected int _size;
	private GISData _data;

	public HotSpot() {
		// do nothing
	}

	public HotSpot(int sz) {
		_size = sz;
	}

	public void setBounds(int x, int y) {
		setBounds(x, y, _size, _size);
	}

	public void setGISData(GISData d) {
		_data = d;
	}

	public GISData getGISData() {
		return _data;
	}
}
