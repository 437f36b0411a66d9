/*
 * Chooses a color table file, preferring a file set explicitly over the table named by the
 * product's IFF visual info. getCopy duplicates that choice into a new instance.
 */
package fsl.util;

import fsl.depict.IFFVisualInfo;

import java.io.File;

/**
 * Color table choice, with an optional file overriding the product's default
 */
public class ImageColorBook {
	private File alternateFile = null;
	
	public synchronized ImageColorBook getCopy() {
		ImageColorBook pi = new ImageColorBook();
		pi.alternateFile = alternateFile;
		return pi;
	}
	
	public File getColorTableChoice(ProductInfo pi) {
		if (alternateFile != null)
			return alternateFile;
		
		return ColorTableInfo.getFullPath(((IFFVisualInfo) pi.getVisualInfo()).getColorTable());
	}
	
	public void setColorTableChoice(File f) {
		alternateFile = f;
	}
}
