package fsl.depict;

import fsl.tools.glyph.CoordConverter;
import fsl.tools.glyph.Glyph;
import fsl.util.ProductInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.io.File;
import java.util.ArrayList;

/**
 * A depictable whose contents can be converted into drawing glyphs.
 */
public abstract class GlyphableDepictable extends Depictable
{
	public GlyphableDepictable () {
		super() ;
	}

	public GlyphableDepictable (long key, File file, int compression, ProductInfo productInfo)
		throws InterruptedException {
		super (key, file, compression, productInfo) ;
	}

	/** Converts the given frame into a list of glyphs, laid out for the given
	 * viewport and display properties with the given colors and fonts. */
	public abstract ArrayList<Glyph> convertToDrawing (int frameIndex, Graphics graphics,
		ProductVisualInfo viewport, DepictableDisplayProperties displayProperties,
		CoordConverter coordinateConverter, Color lineColor, int lineThickness,
		Color lineLabelColor, Font lineLabelFont, Color textColor, Font textFont) ;
}
