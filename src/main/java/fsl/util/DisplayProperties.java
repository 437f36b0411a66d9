package fsl.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.IndexColorModel;

/**
 * By dint of interface calls, implements a color transformer.
 */
public interface DisplayProperties {
	static final DisplayProperties DEFAULT = new Default();

	public Color transform(Color color);

	public IndexColorModel transform(IndexColorModel colorMap);

	public Image transform(Image image);

	static class Default implements DisplayProperties {
		public boolean equals(Object obj) {
			// Let's assume that an object of this type is the same as any
			// other of the same type...
			return (obj instanceof DisplayProperties.Default);
		}

		public Color transform(Color color) {
			return color;
		}

		public IndexColorModel transform(IndexColorModel colorMap) {
			return colorMap;
		}

		public Image transform(Image image) {
			return image;
		}
	}
}
