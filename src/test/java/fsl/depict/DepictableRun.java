package fsl.depict;

import fsl.util.ColorTableFactory;
import fsl.util.DisplayPalette;
import fsl.util.DisplayProperties;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.MapInfo;
import fsl.util.ProductInfo;
import fsl.util.ProductModel;
import fsl.util.StateHolder;
import fsl.util.URLProductInfo;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import javax.imageio.ImageIO;

/**
 * Loads a depictable as DepictableProvider does (from a file, for a URL
 * product through URLGenerator, for a map of Maps.txt through MapGenerator)
 * and paints it as DisplayManager does, at BOU's Regional scale on a 400x400
 * black display, into a PNG; prints the legend.  The classes of each type and
 * their display properties come from DepictTypes.txt and the type's manager.
 * Run as a program for the tests:
 *
 *   fsl.depict.DepictableRun TYPE KEY FILE|url:URL OUT.png [EXTRA]
 *   fsl.depict.DepictableRun MAP KEY map: OUT.png
 *
 * EXTRA is the color table file (IFF) or the visual parameters (other types
 * that have visual info).
 */
public class DepictableRun {
	public static void main(String[] args) throws Exception {
		Logger.initialize("depictableRun");
		DepictableTypeInfo types = DepictableTypeInfo.getDepictableTypeInfo();
		String type = args[0];
		// The key must be a long; anything else throws before any work is done.
		long key = Long.parseLong(args[1]);
		// Used as given only for a plain file; the map and url branches replace it with the
		// generated export.
		File file = new File(args[2]);
		ProductVisualInfo visualInfo = null;
		ProductInfo info;
		if (args[2].startsWith("map:")) {
			MapInfo mapInfo = MapInfo.getMapInfo();
			// For a map, the type and visual info come from the map info by key, not from the
			// arguments.
			type = mapInfo.getDepictableType(key);
			visualInfo = mapInfo.getVisualInfo(key);
			MapGenerator generator = new MapGenerator();
			generator.setScale("Regional");
			file = generator.export(key, 0, type, 0, true);
			info = new ProductInfo(key, false, false, 0, 0, type, visualInfo, null);
		} else {
			if (types.getVisualInfoClass(type) != null) {
				visualInfo = ProductVisualInfo.createProductVisualInfo(types.getVisualInfoClass(type),
					type.equals("IFF") ? "T," + new File(args[4]).getName() : args[4]);
			}
			if (args[2].startsWith("url:")) {
				// Drops the four-character "url:" prefix.
				String[] urls = new String[] {args[2].substring(4)};
				info = new URLProductInfo(key, false, false, 0, 0, type, visualInfo,
					new ProductModel("Web", "Image", null, 1, null, urls), urls, true);
				URLGenerator generator = new URLGenerator();
				generator.load(new URLGenerator.URLLoadParameters((URLProductInfo) info));
				file = generator.export(key, 0, type, 0, false);
			} else {
				info = new ProductInfo(key, false, false, 0, 0, type, visualInfo, null);
			}
		}

		Depictable depictable;
		IndexColorModel colors = null;
		if (type.equals("IFF")) {
			depictable = new IFFDepictable(key, file, 0, info, new IFFDepictable.IFFColorLabelInfo(null, null));
			// The color model comes from the same table file that the visual info names.
			colors = ColorTableFactory.createColorTable(new File(args[4]), 255,
				((IFFVisualInfo) visualInfo).isTransparent());
		} else {
			depictable = Depictable.createDepictable(types.getDepictableClass(type), key, file, 0, info);
		}
		DepictableDisplayProperties displayProperties = null;
		if (types.getManagerClass(type) != null) {
			// createTempFile gives a unique name, and deleting the file lets the StateHolder start
			// without a state file.
			File stateFile = File.createTempFile("depictableRun", ".state");
			stateFile.delete();
			StateHolder state = new StateHolder(stateFile);
			displayProperties = DepictableManager.createDepictableManager(types.getManagerClass(type),
				null, null, null, state).createDisplayPropertiesTracker(info, false);
		}
		System.out.println("file " + file);
		System.out.println("legend " + depictable.getLegend());

		int size = 400;
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(Color.BLACK);
		g.fillRect(0, 0, size, size);
		LocalizationInfo localization = LocalizationInfo.getLocalizationInfo("BOU");
		// Size, localization, scale, zoom and display settings are set before painting, which
		// depends on them.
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
		// The body is painted first, then both annotation layers on the one shared grid, and the
		// legend last so it sits on top.
		depictable.paint(g, visualInfo, displayProperties, null, grid);
		depictable.paintPrimaryAnnotations(g, visualInfo, displayProperties, null, grid);
		depictable.paintOtherAnnotations(g, visualInfo, displayProperties, null, grid);
		depictable.paintLegend(g, Color.WHITE, 10);
		ImageIO.write(image, "png", new File(args[3]));
		System.out.println("painted " + args[3]);
	}
}
