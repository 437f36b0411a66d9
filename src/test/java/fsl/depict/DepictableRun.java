package fsl.depict;

import fsl.depict.shapefile.ShapefileDepictable;
import fsl.depict.shapefile.ShapefileDisplayProperties;
import fsl.depict.shapefile.ShapefileVisualInfo;
import fsl.util.ColorTableFactory;
import fsl.util.DisplayPalette;
import fsl.util.DisplayProperties;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.ProductInfo;
import fsl.util.ProductModel;
import fsl.util.URLProductInfo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Loads a depictable as DepictableProvider does (from a file, or for a URL
 * through URLGenerator) and paints it as DisplayManager does, at BOU's
 * Regional scale on a 400x400 black display, into a PNG; prints the legend.
 * Run as a program for the tests:
 *
 *   fsl.depict.DepictableRun TYPE KEY FILE|url:URL OUT.png [EXTRA]
 *
 * TYPE is a type of DepictTypes.txt; EXTRA is the color table (IFF) or the
 * visual parameters (GIS).
 */
public class DepictableRun {
	public static void main(String[] args) throws Exception {
		Logger.initialize("depictableRun");
		String type = args[0];
		long key = Long.parseLong(args[1]);
		File file = new File(args[2]);
		ProductInfo info = null;
		if (args[2].startsWith("url:")) {
			String[] urls = new String[] {args[2].substring(4)};
			info = new URLProductInfo(key, false, false, 0, 0, type, null,
				new ProductModel("Web", "Image", null, 1, null, urls), urls, true);
			URLGenerator generator = new URLGenerator();
			generator.load(new URLGenerator.URLLoadParameters((URLProductInfo) info));
			file = generator.export(key, 0, type, 0, false);
		}

		Depictable depictable;
		IndexColorModel colors = null;
		ProductVisualInfo visualInfo = null;
		DepictableDisplayProperties displayProperties = null;
		if (type.equals("IFF")) {
			depictable = new IFFDepictable(key, file, 0, info, new IFFDepictable.IFFColorLabelInfo(null, null));
			colors = ColorTableFactory.createColorTable(new File(args[4]), 255, true);
		} else {
			Class<?> depictableClass = type.equals("M_IMAGE") ? MappedImageDepictable.class
				: type.equals("U_IMAGE") ? UnmappedRasterDepictable.class
				: type.equals("GIS") ? ShapefileDepictable.class : Class.forName("fsl.depict.DGMDepictable");
			depictable = Depictable.createDepictable(depictableClass, key, file, 0, info);
			if (type.equals("GIS")) {
				visualInfo = new ShapefileVisualInfo(args[4]);
				displayProperties = new ShapefileDisplayProperties();
			} else if (type.equals("DGM")) {
				displayProperties = new DGMDisplayProperties(1);   // as DGMManager makes them
			}
		}
		System.out.println("legend " + depictable.getLegend());

		int size = 400;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, size, size);
		LocalizationInfo localization = LocalizationInfo.getLocalizationInfo("BOU");
		depictable.setDisplaySize(size, size);
		depictable.setLocalization(localization);
		depictable.setScale(localization.getScale("Regional"));
		depictable.setZoom(1.0f, 0.0f, 0.0f);
		depictable.setDisplayProperties(DisplayProperties.DEFAULT);
		depictable.setColor(Color.YELLOW);
		depictable.setPalette(DisplayPalette.DEFAULT_PALETTE);
		if (colors != null) {
			((IFFDepictable) depictable).setColorModel(colors);
		}
		Depictable.AnnotationGrid grid = new Depictable.AnnotationGrid(size, size);
		depictable.paint(g, visualInfo, displayProperties, null, grid);
		depictable.paintPrimaryAnnotations(g, visualInfo, displayProperties, null, grid);
		depictable.paintOtherAnnotations(g, visualInfo, displayProperties, null, grid);
		depictable.paintLegend(g, Color.WHITE, 10);
		ImageIO.write(image, "png", new File(args[3]));
		System.out.println("painted " + args[3]);
	}
}
