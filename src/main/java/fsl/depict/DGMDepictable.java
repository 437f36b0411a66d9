package fsl.depict;

import fsl.gui.GraphicsUtilities;
import fsl.tools.glyph.Annotation;
import fsl.tools.glyph.ApproachLine;
import fsl.tools.glyph.ChoiceAction;
import fsl.tools.glyph.ConfigAction;
import fsl.tools.glyph.Contour;
import fsl.tools.glyph.CoordConverter;
import fsl.tools.glyph.Coordinate;
import fsl.tools.glyph.Fillable;
import fsl.tools.glyph.FreehandPath;
import fsl.tools.glyph.Glyph;
import fsl.tools.glyph.Line;
import fsl.tools.glyph.Linear;
import fsl.tools.glyph.ToggleAction;
import fsl.tools.scribble.ScribbleCoordinate;
import fsl.util.ConfigTable;
import fsl.util.ConvertType;
import fsl.util.DGMConstants;
import fsl.util.Logger;
import fsl.util.Packer;
import fsl.util.ProductInfo;
import fsl.util.SymbolStructure;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.image.ImageObserver;
import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * The {@code DGMDepictable} class provides rendering of vector graphics in
 * DigitalGraphicMessage (DGM) format, and conversion of such graphics into
 * drawing glyphs.
 */

public class DGMDepictable extends GlyphableDepictable implements DGMConstants
{
	/*
	 * DGM mode code values.
	 */
	
	protected static final int BACKGROUND_COLOR = 0;
	protected static final int MAP_COLOR = 1;
	
	/*
	 * Mapping of DGM color codes to DGM mode code values.  This is
	 * used because the DGM color value does not always correspond
	 * to the mode code.
	 */
	
	protected static final int[] DGM_COLOR_CODES =
			new int[] {0, 1, 47, 81, 119, 143, 173};
	/**
	 * This array must have the same length as DGM_COLOR_CODES, matched index by index. Only the
	 * first code maps to the background.
	 */
	protected static final int[] DGM_COLORS =
			new int[] {0, 1, 1, 1, 1, 1, 1};
	
	/*
	 * A transparent color.
	 */
	
	protected static final Color TRANSPARENT_COLOR = new Color(0, 0, 0, 0);
	
	/*
	 * Solid stroke values for various line thicknesses.
	 */
	
	protected static final BasicStroke[] SOLID_STROKE = {
		new BasicStroke(0.0f), new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_BEVEL), new BasicStroke(3.0f, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_BEVEL), new BasicStroke(4.0f, BasicStroke.CAP_BUTT,
		BasicStroke.JOIN_BEVEL)
	};
	
	protected static SymbolStructure symbolStructure =
			SymbolStructure.getSymbolStructure();
	
	// Map of requested fonts.
	
	protected static HashMap<String, Font> fonts = new HashMap<String, Font>();
	
	// Whether the DGM rendered has editable sections.
	
	protected boolean editableSections = false;
	
	// The number of pixels per 100 km for the current display zoom level.
	
	protected transient int pixelsPer100km = 50;
	
	// Localized DGM file.
	
	protected transient String localization = null;
	
	// Label manager for overlapping DGM labels.
	
	protected transient LabelManager labelManager = null;
	
	/**
	 * Constructor.
	 */
	
	public DGMDepictable()
	{
		labelManager = new LabelManager(this);
	}
	
	/**
	 * Constructor from a disk file.
	 *
	 * @exception	InterruptedException	The thread reading the file was
	 * 										interrupted.
	 */
	
	public DGMDepictable(long key, File source, int compression,
			ProductInfo productInfo) throws InterruptedException
	{
		super(key, source, compression, productInfo);
		// The file is read only when the superclass constructor left data null.
		if (data == null) data = readFileOrURL(source); // WFS data arrive translated
		labelManager = new LabelManager(this);
	}
	
	/**
	 * Component clone.  The scale, localization and coordinate transform
	 * are not copied.
	 *
	 * @return			Cloned copy.
	 */
	
	@Override
	public Object clone()
	{
		DGMDepictable depictClone = null;
		
		try
		{
			depictClone = (DGMDepictable)(super.clone());	
			// Both paint and convertToDrawing dereference coordXfm, so it must be assigned on the
			// clone before either is called. If cloning fails, the error is logged and null is
			// returned.
			depictClone.scale = null;
			depictClone.localization = null;
			depictClone.coordXfm = null;
		}
		catch (Exception e)
		{
			Logger.logBug("Clone error.", e);
		}
		return depictClone;
	}
	
	/**
	 * Reports whether the {@code Depictable} object has annotations.
	 *
	 * @return			True if the frame has annotations, false otherwise.
	 */
	
	@Override
	public boolean hasAnnotations()
	{
		return true;
	}
	
	/**
	 * Reports whether the {@code DGMDepictable} object has editable sections.
	 *
	 * @return			True if the DGM rendered has editable sections, false
	 * 					otherwise.
	 */
	
	public boolean hasEditableSections()
	{
		return editableSections;
	}
	
	/**
	 * Paints the this {@code DGMDepictable} object using a graphics object.
	 *
	 * @param				graphics			The graphics object.
	 * @param				viewport			Viewporting dimensions, scaling
	 * 											factors, and visibility clipping.
	 * @param				displayProperties	Display properties.
	 * @param				observer			Image observer, used for rendering
	 * 											an image.
	 * @param				annotationGrid		Annotation grid, used for rendering
	 * 											annotations.
	 * @return									Unused image component.
	 */
	
	@Override
	public Image paint(Graphics graphics, ProductVisualInfo viewport,
			DepictableDisplayProperties displayProperties, ImageObserver observer,
			Depictable.AnnotationGrid annotationGrid)
	{
		// labelManager is transient, so it is null after deserialization and is rebuilt here.
		if (labelManager == null)
			labelManager = new LabelManager(this);
		
		// A display line thickness of 1 to 4 maps to SOLID_STROKE indexes 0 to 3. Any other value
		// throws below, before the loop's exception handler. The same value sets the
		// point-thinning tolerance.
		int lineThickness = ((DGMDisplayProperties)displayProperties).getLineThickness() - 1;
		
		if (data == null) return null;
		byte[] rawBytes;
		
		/*
		 * If the file was not compressed, i.e., compression is zero,
		 * use the file bytes directly.  Otherwise, uncompress it.
		 */
		
		if (compression != 0)
		{
			Packer packer = Packer.getPacker(compression);
			rawBytes = packer.decodeData(data);
		}
		else rawBytes = data;
		
		// coordXfm must be set before painting. A clone has it cleared, and a null here throws
		// outside the try. With zoom 1, density 1, a shorter side of 800 and a total width of
		// 4000, pixelsPer100km is 20.
		int minimumSize = width > height ? height : width;
		
		// Compute the number of pixels per 100 km at the current zoom level.
		
		pixelsPer100km = (int)(zoom * density * 100.0 *
				(minimumSize / coordXfm.computeTotalWidth()));
		
		// Initialize colors.
		
		graphics.setColor(properties.transform(color));
		
		// Set stroke to solid.
		
		Graphics2D graphics2D = ((Graphics2D)graphics);
		// Index 0 is a zero-width stroke, the thinnest line the device can draw; indexes 1 to 3
		// are widths 2 to 4.
		graphics2D.setStroke(SOLID_STROKE[lineThickness]);
		
		// Index colors.
		
		HashMap<String, Color> colors = indexColor();
		
		/*
		 * Initialize values.
		 */
		
		boolean latLon = false;
		boolean relative = false;
		boolean invisible = false;
		
		short colorCode;
		
		short displayClass = 0;
		
		short characterSet = 0;
		int characterPointSize = 1024;
		short justification = 0;
		short characterMagnificationX10 = 0;
		short angle = 0;
		
		int dataIndex = 0;
		
		/*
		 * Define scaling factors and translations.
		 */
		
		float unitScale = 1.0f;
		float sx = 0;
		float sy = 0;
		
		float unitScale2 = 1.0f;
		float csx = 0;
		float csy = 0;
		
		float siLatx = 0;
		float siLaty = 0;
		
		float scLatx = 0;
		float scLaty = 0;
		
		/*
		 * Initialize coordinate variables.
		 */
		
		Point currentPoint = new Point();
		Point endPoint = new Point();
		Point base = null;
		
		Color seriesColor = null;
		try
		{
		while (dataIndex < rawBytes.length)
		{
			int instructionIndex = dataIndex;
			
			/*
			 * Get the opcode and divide it into most significant
			 * and least significant portions.
			 */
			
			short opcode = convertBytesToShort(rawBytes, dataIndex);
			// The high byte selects the instruction and the low byte carries its argument, so
			// opcode 0x1234 gives 0x1200 and 0x34. Because of the cast back to short, a high byte
			// of 0x80 or more yields a negative value.
			short limitedOpcode = (short)(opcode & 0x0000ff00);
			short subordinateCode = (short)(opcode & 0x000000ff);
			
			switch (limitedOpcode)
			{
				/*
				 * End of data.
				 */
				
				case 0x0000:
				{
					dataIndex = rawBytes.length;
					break;
				}
				
				/*
				 * Open polyline.
				 */
				
				case DRAW_LINKED_VECTORS:
				{
					// The count field holds the number of points minus one. A count of 3 means 4
					// points of 4 bytes each after a 4-byte header, a footprint of 4 + 16 = 20.
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2) + 1;

					if (pointsAllocated > 1 &&
							isDisplayClassAcceptable(displayClass) && !invisible)
					{
						GeneralPath path = new GeneralPath(
								GeneralPath.WIND_NON_ZERO, pointsAllocated);
						getDisplayCoordinates(rawBytes, dataIndex + 4, base,
								latLon, relative, false, unitScale, sx, sy, unitScale2,
								csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						float linkPointXShort = 0, linkPointXShort2;
						float linkPointYShort = 0, linkPointYShort2;
						
						/*
						 * If the byte array is large and this point is off
						 * screen, start the path at the second point instead
						 * of the first.
						 */
						
						if (rawBytes.length > 5000 && (currentPoint.x < 0 ||
								currentPoint.y < 0 || currentPoint.x > width ||
								currentPoint.y > height))
						{
							// This applies only to streams over 5000 bytes. The loop below still
							// starts at index 1, so the second point is added again as the first
							// lineTo and gives a zero-length first segment.
							getDisplayCoordinates(rawBytes, dataIndex + 8, base,
									latLon, relative, false, unitScale, sx, sy, unitScale2,
									csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						}
						
						/*
						 * Add the previously computed point to the path.
						 */
						
						linkPointXShort = currentPoint.x;
						linkPointYShort = currentPoint.y;
						path.moveTo(currentPoint.x, currentPoint.y);
						
						/*
						 * Compute and add the remaining points to the path.
						 */
						
						for (int index2 = 1; index2 < pointsAllocated; index2++)
						{
							currentPoint = getDisplayCoordinates(rawBytes,
								dataIndex + 4 + index2 * 4, base,
								latLon, relative, false, unitScale, sx, sy,
								unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
								currentPoint);
							
							/*
							 * Skip points that lie within twice the line
							 * thickness of the last point added, but always
							 * keep the last point.
							 */
							
							if (lineThickness == 0 ||
									Math.abs(currentPoint.x - linkPointXShort) > lineThickness * 2
							|| Math.abs(currentPoint.y - linkPointYShort) > lineThickness * 2
									|| index2 == pointsAllocated - 1)
							{
								// With lineThickness 2 (display thickness 3), a point is dropped
								// only when both |dx| and |dy| from the last kept point are 4 or
								// less. Thickness 0 keeps every point.
								linkPointXShort2 = currentPoint.x;
								linkPointYShort2 = currentPoint.y;
								linkPointXShort = linkPointXShort2;
								linkPointYShort = linkPointYShort2;
								
								/*
								 * Add the current point to the path.
								 */
								
								path.lineTo(currentPoint.x, currentPoint.y);
							}
						}
						
						/*
						 * Draw the path.
						 */
						
						graphics2D.draw(path);
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + pointsAllocated * 4 + 4;
					break;
				}
					
				/*
				 * Multiple lines.
				 */
				
				case DRAW_UNLINKED_VECTORS:
				{
					
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					// Here the count is the number of separate segments, each two 4-byte points. A
					// count of 3 has a footprint of 3 * 8 + 4 = 28 bytes.
					if (pointsAllocated > 0 && isDisplayClassAcceptable(displayClass)
							&& !invisible)
					{
						for (int index2 = 0; index2 < pointsAllocated; index2++)
						{
							getDisplayCoordinates(rawBytes, dataIndex + 4 + index2 * 8,
									base, latLon, relative, false, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									currentPoint);
							getDisplayCoordinates(rawBytes, dataIndex + 8 + index2 * 8,
									base, latLon, relative, false, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									endPoint);
							Line2D.Float line = new Line2D.Float(currentPoint, endPoint);
							
							/*
							 * Draw zero-length lines as a single pixel.
							 */
							
							if (currentPoint.equals(endPoint))
								graphics2D.fillRect(currentPoint.x, currentPoint.y, 1, 1);
							else graphics2D.draw(line);
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + pointsAllocated * 8 + 4;
					break;
				}
					
				/*
				 * Text string.
				 */
				
				case DRAW_TEXT:
				{
					// Get the number of characters in the string.
					
					int characterCount = convertBytesToShort(rawBytes,dataIndex + 2);
					// Layout: opcode, count, one 4-byte point at +4, then the text at +8. For
					// character sets 16 and up the footprint is 8 + 2 * count. Otherwise the count
					// is rounded up to even, so 5 characters take 8 + 6 = 14 bytes. Text ignores
					// the invisible flag, which affects only lines and polygons.
					if (characterCount > 0 &&
							isDisplayClassAcceptable(displayClass))
					{
						// Get the coordinate pairs.
						
						getDisplayCoordinates(rawBytes, dataIndex + 4, base,
								latLon, relative, false, unitScale, sx, sy, unitScale2,
								csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						
						// Create the string.
						
						String characterString = new String(rawBytes,
								dataIndex + 8, characterCount);
						
						/*
						 * Character sets from 16 upward are Java fonts;
						 * lower ones are built-in fonts.
						 */
						
						if (characterSet >= 16)
						{
							// FONT_NAMES and CHARACTER_SETS are indexed from set 16, so set 16
							// uses entry 0.
							labelManager.setFont(
									FONT_NAMES[characterSet - 16], 0, 0);
							String label = null;
							
							try
							{
								label = new String(rawBytes, dataIndex + 8,
										characterCount,
										CHARACTER_SETS[characterSet - 16]);
							}
							catch (Exception e)
							{
								Logger.logBug("Character string encoding \"" +
										CHARACTER_SETS[characterSet - 16] +
										"\" not supported.", e);
							}
							
							// The high nibble of justification gives the horizontal alignment:
							// 0x00 left, 0x10 middle, 0x20 right. The low nibble gives the
							// vertical: 0 top, 1 middle, 2 bottom. Any other value is logged, and
							// labelManager keeps the alignment of the previous label.
							switch (justification & 0xf0)
							{
								case 0x00:
								{
									labelManager.setHorizontalAlignment(LabelManager.HORIZONTAL_LEFT);
									break;
								}
									
								case 0x10:
								{
									labelManager.setHorizontalAlignment(LabelManager.HORIZONTAL_MIDDLE);
									break;
								}
									
								case 0x20:
								{
									labelManager.setHorizontalAlignment(LabelManager.HORIZONTAL_RIGHT);
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal horizontal text alignment identifier " +
											(justification & 0xf0), new Exception());
								}
							}
							
							switch (justification & 0xf)
							{
								case 0:
								{
									labelManager.setVerticalAlignment(LabelManager.VERTICAL_TOP);
									break;
								}
									
								case 1:
								{
									labelManager.setVerticalAlignment(LabelManager.VERTICAL_MIDDLE);
									break;
								}
									
								case 2:
								{
									labelManager.setVerticalAlignment(LabelManager.VERTICAL_BOTTOM);
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal vertical text alignment identifier " +
											(justification & 0xf), new Exception());
								}
							}
							
							labelManager.newLabel(graphics, label, currentPoint);
						}
						else
						{
							// Only sets 0 to 4 are accepted. SET_FONT has already turned set 3
							// into 0.
							switch (characterSet)
							{
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								{
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal font identifier " +
											characterSet, new Exception());
								}
							}
							
							/*
							 * Set the rotation angle.
							 */
							
							switch (angle & 0xf0)
							{
								// Only the high nibble of the angle counts: 0x10 gives 270, 0x20
								// gives 180, 0x30 gives 90. Any other value leaves the angle of
								// the previous label in place.
								case 0x00:
								{
									labelManager.setAngle(0);
									break;
								}
									
								case 0x10:
								{
									labelManager.setAngle(270);
									break;
								}
									
								case 0x20:
								{
									labelManager.setAngle(180);
									break;
								}
									
								case 0x30:
								{
									labelManager.setAngle(90);
									break;
								}
							}
							
							// Account for horizontal justification.
							
							switch (justification & 0xf0)
							{
								case 0x00:
								{
									labelManager.setHorizontalAlignment(LabelManager.HORIZONTAL_LEFT);
									break;
								}
									
								case 0x10:
								{
									labelManager.setHorizontalAlignment(LabelManager.HORIZONTAL_MIDDLE);
									break;
								}
									
								case 0x20:
								{
									labelManager.setHorizontalAlignment(LabelManager.HORIZONTAL_RIGHT);
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal horizontal text alignment identifier " +
											(justification & 0xf0), new Exception());
								}
							}
							
							// Account for vertical justification.
							
							switch (justification & 0xf)
							{
								case 0:
								{
									labelManager.setVerticalAlignment(LabelManager.VERTICAL_TOP);
									break;
								}
									
								case 1:
								{
									labelManager.setVerticalAlignment(LabelManager.VERTICAL_MIDDLE);
									break;
								}
									
								case 2:
								{
									labelManager.setVerticalAlignment(LabelManager.VERTICAL_BOTTOM);
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal vertical text alignment identifier " +
											(justification & 0xf), new Exception());
								}
							}
							
							labelManager.newLabel(graphics, characterString, currentPoint);
						}
					}
						
					// Move over the buffer footprint for the string length.
					
					if (characterSet >= 16)
						dataIndex = dataIndex + 8 + characterCount * 2;
					else dataIndex = dataIndex + 8 + characterCount + characterCount % 2;
					break;
				}
					
				/*
				 * Display class.
				 */
				
				case SET_DISPLAY_CLASS:
				{
					// The display class applies to every later drawing instruction until the next
					// SET_DISPLAY_CLASS.
					displayClass = convertBytesToShort(rawBytes,dataIndex + 2);
					
					if (displayClass < 0)
						displayClass += (short)(65536 + displayClass);
					dataIndex = dataIndex + 4;
					break;
				}
					
				/*
				 * Color code.
				 */
				
				case SET_DRAWING_COLOR:
				{
					colorCode = convertBytesToShort(rawBytes,dataIndex + 2);
					
					/*
					 * Check if predetermined or internal color.
					 */
					
					int colorIndex = 0;
					// DGM_COLOR_CODES and DGM_COLORS are parallel arrays. A listed code chooses
					// the background color when its entry is BACKGROUND_COLOR, and map color 0
					// otherwise.
					while (colorIndex < DGM_COLOR_CODES.length &&
							colorCode != DGM_COLOR_CODES[colorIndex])
						colorIndex++;
					
					if (colorIndex < DGM_COLOR_CODES.length)
					{
						/*
						 * Set the color to the predetermined color reference
						 * index to color mapping.
						 */
						
						graphics.setColor(properties.transform(
							DGM_COLORS[colorIndex] == BACKGROUND_COLOR ?
							palette.getBackgroundColor() :
							palette.getMapColor(0)));
					}
					else
					{
						short internColor = colorCode;
						int mod2 = internColor % 2;
						// Bit 0 is dropped and the remaining 15 bits are made unsigned below. Code
						// 2050 gives 1025 and key "25". Code -2 shifts to -1, which becomes 32767
						// and key "767".
						int internalColor = internColor >> 1;
						
						/*
						 * Treat the shifted value as unsigned.
						 */
						
						if (internalColor < 0)
							internalColor = 32767 + internalColor + 1;
						
						/*
						 * Only the value modulo 1000 selects the color.
						 */
						
						int index = internalColor / 1000;
						// The key is plain decimal with no leading zeros, so the color table must
						// list its indexes the same way to match. An unknown key leaves the
						// current color unchanged.
						String nonThousandsPart = "" +
								(internalColor % 1000);
						
						/*
						 * Set the color to the proper mapping.
						 */
						
						Color lineColor2 = colors.get(nonThousandsPart);
						if (lineColor2 != null)
							graphics.setColor(properties.transform(lineColor2));
					}
					dataIndex = dataIndex + 4;
					break;
				}
					
				/*
				 * Line texture.
				 */
					
				case SET_LINE_TEXTURE:
				{
					/*
					 * Reset dash duty cycle.
					 */
					
					invisible = false;
					// The pattern bits are read from bit 0 upward, and textureLength says how many
					// of them are used. A length over 16 is logged and leaves the stroke
					// unchanged, although invisible has already been cleared.
					short textureBits = convertBytesToShort(rawBytes,dataIndex + 2);
					short textureLength = convertBytesToShort(rawBytes,dataIndex + 4);
					
					/*
					 * Check for level of texture.
					 */
					
					if (textureLength > 16)
					{
						Logger.logBug("Illegal line texture length " +
								textureLength + ".",
								new Exception());
					}
					else if (textureLength < 2)
						graphics2D.setStroke(SOLID_STROKE[lineThickness]);
					else if (textureBits == 3 || textureBits == 0xfff ||
							(textureBits == 1 && textureLength == 3))
					{
						/*
						 * Solid, but lines are not drawn.
						 */
						
						graphics2D.setStroke(SOLID_STROKE[lineThickness]);
						// These patterns suppress line and polygon drawing until the next
						// SET_LINE_TEXTURE.
						invisible = true;
					}
					else
					{
						/*
						 * Count the transitions in the texture bits.
						 */
						
						boolean dashes = false;
						// Each bit is compared with the first bit of the current run. The count of
						// transitions plus one is the number of runs, so bits 0011 with length 4
						// give one transition and two runs.
						int switchPoint = 0;
						int lineLength = 0;
						for (int index2 = 1; index2 < textureLength; index2++)
						{
							if (((textureBits >> index2) & 1) !=
								((textureBits >> switchPoint) & 1))
							{
								switchPoint = index2;
								dashes = true;
								lineLength++;
							}
						}
						
						if (!dashes) graphics2D.setStroke(SOLID_STROKE[lineThickness]);
						else
						{
							lineLength++;
							
							/*
							 * Pull out the dash pattern.
							 */
							
							float[] pattern = new float[lineLength % 2 == 1 ?
								lineLength + 1 : lineLength];
							// Entries are run lengths in pixels, alternating dash and gap,
							// starting from bit 0 whether that bit is set or clear. Bits 0011 with
							// length 4 give {2, 2}. An odd number of runs is padded with a
							// zero-length gap to make the array even: bits 101 with length 3 give
							// {1, 1, 1, 0}.
							pattern[0] = 1.0f;
							switchPoint = 0;
							int patternIndex = 0;
							for (int index2 = 1; index2 < textureLength; index2++)
							{
								if (((textureBits >> index2) & 1) !=
									((textureBits >> switchPoint) & 1))
								{
									switchPoint = index2;
									patternIndex++;
								}
								pattern[patternIndex]++;
							}
							if (patternIndex == pattern.length - 2)
								pattern[patternIndex + 1] = 0;
							
							/*
							 * Set the dash pattern to this.
							 */
							
							float magnificationFactor =
									1.0f;
							for (int index2 = 1; index2 < pattern.length; index2 = index2 + 2)
								pattern[index2] = pattern[index2] * magnificationFactor;
							// Dashed strokes have width lineThickness + 1. At index 0 this gives
							// width 1, while the solid stroke there is width 0.
							graphics2D.setStroke(new BasicStroke(lineThickness + 1.0f,
									BasicStroke.CAP_BUTT,
									BasicStroke.JOIN_BEVEL, 1, pattern, 0));
						}
					}
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Skipped instruction.
				 */
				
				case SET_CHARACTER_STYLE:
				{
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Justification.
				 */
				
				case SET_TEXT_ALIGNMENT:
				{
					justification = subordinateCode;
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Angle.
				 */
				
				case SET_TEXT_ORIENTATION:
				{
					angle = subordinateCode;
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Set character set.
				 */
				
				case SET_FONT:
				{
					// Set 3 is handled as set 0 by every instruction that follows.
					characterSet = subordinateCode;
					if (characterSet == 3) characterSet = 0;
					
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Skipped instruction.
				 */
				
				case SET_CHARACTER_SPACING:
				{
					dataIndex = dataIndex + 4;
					break;
				}
					
				/*
				 * Relative coordinates.
				 */
				
				case SET_ABSOLUTE_ADDRESSING:
				{
					// Clearing base means later coordinates are scaled again rather than treated
					// as offsets. A nonzero argument byte selects the relative, unzoomed scaling.
					relative = (subordinateCode & 0xff) != 0;
					
					// Absolute frame origin.
					
					base = null;
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Reference point.
				 */
				
				case SET_RELATIVE_ADDRESSING:
				{
					relative = (subordinateCode & 0xff) != 0;
					// The reference point itself is scaled like any coordinate, since base is null
					// here. Later coordinates become raw offsets added to it without scaling,
					// until SET_ABSOLUTE_ADDRESSING. The footprint is 2 + 4 = 6.
					base = new Point();
					getDisplayCoordinates(rawBytes, dataIndex + 2, null,
						latLon, relative, false, unitScale, sx, sy, unitScale2, csx,
						csy, siLatx, siLaty, scLatx, scLaty, base);
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Magnify symbols.
				 */
				
				case SET_CHARACTER_MAGNIFICATION:
				{
					// A nonzero value replaces zoom in the text scale factor. With value 2 and
					// magnification 1.5 the factor is 3.0, which gives 36-point Java-font text. A
					// value of 0 uses zoom * magnification.
					characterMagnificationX10 = subordinateCode;
					
					// Values above 5 fall back to the default magnification.
					
					if (characterMagnificationX10 > 5)
					{
						Logger.logBug("Character magnification values greater than " +
								"5 are not yet implemented; default" +
								" magnification will be used instead.", new Exception());
						characterMagnificationX10 = 0;
					}
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Set coordinate system.
				 */
				
				case SET_FRAME_SIZE:
				{
					// Set range unit.
					
					int unitPower = subordinateCode & 0xf;
					
					// The low nibble is a power of two, so 10 gives 1024. Because rangeUnit is a
					// short, a power of 15 wraps to -32768.
					short rangeUnit = 1;
					
					while (unitPower-- > 0) rangeUnit *= 2;
					
					// Bit 0x20 ends interpretation of the whole rest of the stream, not just this
					// instruction.
					if ((subordinateCode & 0x20) == 0x20)
					{
						Logger.logBug("Interpretation of coordinates as " +
							"displacements in seconds is not yet implemented.", new Exception());
						dataIndex = rawBytes.length;
						break;
					}
					
					if ((subordinateCode & 0x10) == 0x10)
					{
						/*
						 * Coordinates are latitude/longitude.
						 */
						
						latLon = true;
						// Projected positions are shifted by parameters 8 and 9 and then
						// multiplied by rangeUnit / parameters 10 and 11, which puts them in frame
						// units.
						float[] coordinateParameters = coordXfm.getParameters();
						siLatx = coordinateParameters[8];
						siLaty = coordinateParameters[9];
						scLatx = rangeUnit / coordinateParameters[10];
						scLaty = rangeUnit / coordinateParameters[11];
					}
					else latLon = false;
					
					// Transform to view window coordinates.
					
					minimumSize = width > height ? height : width;
					
					// unitScale2 is pixels per frame unit and csx/csy are its inverse. A shorter
					// side of 800 with rangeUnit 4096 gives 0.1953125 and 5.12. With zoom 2,
					// unitScale is 0.390625, so x = 2048 at sx 0 lands at pixel 800 before aspect
					// correction.
					unitScale2 = (float)minimumSize / rangeUnit;
					csx = (float)rangeUnit / minimumSize;
					csy = (float)rangeUnit / minimumSize;
					
					unitScale = zoom * unitScale2;
					sx = zoomX * csx;
					sy = zoomY * csy;
					
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * RGBA color.
				 */
				
				case SET_COLOR_EX:
				{
					graphics.setColor(properties.transform(new Color(
							convertByteToInt(rawBytes, dataIndex + 2),
							convertByteToInt(rawBytes, dataIndex + 3),
							convertByteToInt(rawBytes, dataIndex + 4),
							convertByteToInt(rawBytes, dataIndex + 5))));
					
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Fill color.
				 */
				
				case SET_FILL_COLOR_EX:
				{
					// This fill color applies to every later polygon in the stream. Nothing in the
					// loop resets it.
					seriesColor = new Color(
							convertByteToInt(rawBytes, dataIndex + 2),
							convertByteToInt(rawBytes, dataIndex + 3),
							convertByteToInt(rawBytes, dataIndex + 4),
							convertByteToInt(rawBytes, dataIndex + 5));
					
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Filled polygon.
				 */
				
				case DRAW_POLYGON_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					// As with linked vectors, the count is the number of points minus one, and the
					// path is closed back to the first point. The footprint is (count + 1) * 4 +
					// 4.
					if (pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) &&
							!invisible)
					{
						GeneralPath path = new GeneralPath(
								GeneralPath.WIND_NON_ZERO,
								pointsAllocated + 1);
						getDisplayCoordinates(rawBytes,
								dataIndex + 4, base, latLon, relative, false,
								unitScale, sx, sy, unitScale2, csx, csy, siLatx,
								siLaty, scLatx, scLaty, currentPoint);
						float linkPointXShort = 0, linkPointXShort2;
						float linkPointYShort = 0, linkPointYShort2;
						
						/*
						 * Set the working coordinates to the pen coordinates.
						 */
						
						linkPointXShort = currentPoint.x;
						linkPointYShort = currentPoint.y;
						
						/*
						 * Add the previously computed point to the path.
						 */
						
						path.moveTo(currentPoint.x, currentPoint.y);
						for (int index2 = 1; index2 < pointsAllocated + 1; index2++)
						{
							getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 4, base, latLon,
									relative, false, unitScale, sx, sy, unitScale2, csx,
									csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
							
							/*
							 * Skip points that lie within twice the line
							 * thickness of the last point added, but always
							 * keep the last point.
							 */
							
							if (lineThickness == 0 ||
									Math.abs(currentPoint.x - linkPointXShort)
							> lineThickness * 2
							|| Math.abs(currentPoint.y - linkPointYShort)
							> lineThickness * 2 || index2 == pointsAllocated)
							{
								linkPointXShort2 = currentPoint.x;
								linkPointYShort2 = currentPoint.y;
								linkPointXShort = linkPointXShort2;
								linkPointYShort = linkPointYShort2;
								
								/*
								 * Add the current point to the path.
								 */
								
								path.lineTo(currentPoint.x, currentPoint.y);
							}
						}
						
						/*
						 * Close and draw the path.
						 */
						
						path.closePath();
						
						/*
						 * Fill if the color is known.
						 */
						
						if (seriesColor != null)
						{
							// The foreground is restored so the outline below uses the drawing
							// color, not the fill color.
							Color foreground = graphics.getColor();
							
							graphics.setColor(properties.transform(seriesColor));
							graphics2D.fill(path);
							graphics.setColor(foreground);
						}
						graphics2D.draw(path);
					}
					
					/*
					 * Move over the buffer footprint for the vector length.
					 */
					
					dataIndex = dataIndex + (pointsAllocated + 1) * 4 + 4;
					break;
				}
					
				/*
				 * Editable section; skipped when painting.
				 */
				
				case EDITABLE_SECTION_EX:
				{
					// Only paint sets this flag, so hasEditableSections reports false until the
					// DGM has been painted once. The footprint is the 4-byte length plus 6.
					editableSections = true;
					dataIndex = dataIndex + convertBytesToInteger(rawBytes, dataIndex + 2) + 6;
					break;
				}
					
				/*
				 * Skipped text instruction.
				 */
				
				case DRAW_ICON_EX:
				{
					// The data is skipped using the DRAW_TEXT footprint rule and the character set
					// currently in effect.
					short numberOfPoints = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					dataIndex = dataIndex + 8 + (characterSet >= 16 ? numberOfPoints * 2 :
						numberOfPoints + numberOfPoints % 2);
					break;
				}
					
				/*
				 * Reference point with four-byte coordinates.
				 */
				
				case SET_HIGH_RES_RELATIVE_ADDRESSING_EX:
				{
					relative = (subordinateCode & 0xff) != 0;
					base = new Point();
					// This is a four-byte-per-axis reference point, with a footprint of 2 + 8 =
					// 10.
					getDisplayCoordinates(rawBytes, dataIndex + 2, null,
						latLon, relative, true, unitScale, sx, sy, unitScale2, csx,
						csy, siLatx, siLaty, scLatx, scLaty, base);
					dataIndex = dataIndex + 10;
					break;
				}
					
				/*
				 * Open polyline with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_LINKED_VECTORS_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					// The count is again the number of points minus one, at 8 bytes per point. A
					// count of 3 means 4 points and 4 + 32 = 36 bytes.
					if (pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) &&
							!invisible)
					{
						GeneralPath path = new GeneralPath(
								GeneralPath.WIND_NON_ZERO,
								pointsAllocated + 1);
						getDisplayCoordinates(rawBytes,
								dataIndex + 4, base, latLon, relative, true,
								unitScale, sx, sy, unitScale2, csx, csy, siLatx,
								siLaty, scLatx, scLaty, currentPoint);
						float linkPointXShort = 0, linkPointXShort2;
						float linkPointYShort = 0, linkPointYShort2;
						
						/*
						 * If the byte array is large and this point is off
						 * screen, start the path at the second point instead
						 * of the first.
						 */
						
						if (rawBytes.length > 5000 && (currentPoint.x < 0 ||
								currentPoint.y < 0 || currentPoint.x > width ||
								currentPoint.y > height))
						{
							// The second point sits at +12 because each point takes 8 bytes here.
							getDisplayCoordinates(rawBytes, dataIndex + 12, base,
									latLon, relative, true, unitScale, sx, sy, unitScale2, csx,
									csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						}
						
						/*
						 * Set the working coordinates to the pen coordinates.
						 */
						
						linkPointXShort = currentPoint.x;
						linkPointYShort = currentPoint.y;
						
						/*
						 * Move to the first point.
						 */
						
						path.moveTo(currentPoint.x, currentPoint.y);
						
						/*
						 * Add the others.
						 */
						
						for (int index2 = 1; index2 < pointsAllocated + 1; index2++)
						{
							getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 8, base, latLon,
									relative, true, unitScale, sx, sy, unitScale2, csx,
									csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
							
							/*
							 * Skip points that lie within twice the line
							 * thickness of the last point added, but always
							 * keep the last point.
							 */
							
							if (lineThickness == 0 ||
									Math.abs(currentPoint.x - linkPointXShort) >
							lineThickness * 2
							|| Math.abs(currentPoint.y - linkPointYShort)
							> lineThickness * 2 || index2 == pointsAllocated)
							{
								linkPointXShort2 = currentPoint.x;
								linkPointYShort2 = currentPoint.y;
								linkPointXShort = linkPointXShort2;
								linkPointYShort = linkPointYShort2;
								
								/*
								 * Add the current point to the path.
								 */
								
								path.lineTo(currentPoint.x, currentPoint.y);
							}
						}
						
						/*
						 * Draw the path.
						 */
						
						graphics2D.draw(path);
					}
					
					/*
					 * Move over the buffer footprint for the vector length.
					 */
					
					dataIndex = dataIndex + (pointsAllocated + 1) * 8 + 4;
					break;
				}
					
				/*
				 * Multiple lines with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_UNLINKED_VECTORS_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					if (pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) &&
							!invisible)
					{
						// Each segment is two 8-byte points, so the footprint is count * 16 + 4.
						for (int index2 = 0; index2 < pointsAllocated; index2++)
						{
							getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 16, base,
									latLon, relative, true, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									currentPoint);
							getDisplayCoordinates(rawBytes,
									dataIndex + 12 + index2 * 16, base,
									latLon, relative, true, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									endPoint);
							Line2D.Float line = new Line2D.Float(currentPoint, endPoint);
							
							/*
							 * Draw zero-length lines as a single pixel.
							 */
							
							if (currentPoint.equals(endPoint))
								graphics2D.fillRect(currentPoint.x, currentPoint.y, 1, 1);
							else graphics2D.draw(line);
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + pointsAllocated * 16 + 4;
					break;
				}
					
				/*
				 * Text string with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_TEXT_EX:
				{
					// Get the number of characters in the string.
					
					int characterCount = convertBytesToShort(rawBytes,
							dataIndex + 2);
					if (characterCount > 0 &&
							isDisplayClassAcceptable(displayClass))
					{
						// Get the coordinate pairs.
						
						getDisplayCoordinates(rawBytes, dataIndex + 4, base,
								latLon, relative, true, unitScale, sx, sy, unitScale2,
								csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						
						double magnificationFactor =
								characterMagnificationX10 == 0 ?
									zoom * magnification :
									characterMagnificationX10 * magnification;
						
						if (characterSet >= 16)
						{
							// A factor of 1.0 gives 12 points and a factor of 1.5 gives 18. The
							// cache key joins the name and the size, as in "Name 18".
							int pointSize = (int)(12.0 * magnificationFactor + 0.5);
							
							// Combine font name and size as a key.
							
							String fontName = FONT_NAMES[characterSet - 16] + " " + pointSize;
							Font scaledFont;
							String characterString;
							
							/*
							 * Fonts are cached; creation is synchronized on
							 * the cache.
							 */
							
							synchronized (fonts)
							{
								// The font map is static and shared by all instances. Every access
								// to it in this class holds its lock.
								scaledFont = fonts.get(fontName);
								if (scaledFont == null)
								{
									scaledFont = new Font(FONT_NAMES[characterSet - 16],
											Font.PLAIN, pointSize);
									fonts.put(fontName, scaledFont);
								}
								characterString = null;
							}
							
							try
							{
								// High-resolution text starts at +12: opcode, count, then two
								// 4-byte coordinates.
								characterString = new String(rawBytes, dataIndex + 12,
										characterCount,
										CHARACTER_SETS[characterSet - 16]);
							}
							catch (Exception e)
							{
								Logger.logBug("Character string encoding \"" +
										CHARACTER_SETS[characterSet - 16] +
										"\" not supported.", e);
							}
							
							/*
							 * Get the text size.
							 */
							
							Rectangle textSize = GraphicsUtilities.getBoundingRect(
									graphics, scaledFont,
									characterString, null);
							
							/*
							 * Account for horizontal justification.
							 */
							
							switch (justification & 0xf0)
							{
								case 0x00:
								{
									break;
								}
									
								case 0x10:
								{
									currentPoint.x = currentPoint.x - textSize.width / 2;
									break;
								}
									
								case 0x20:
								{
									currentPoint.x = currentPoint.x - textSize.width;
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal horizontal text alignment identifier " +
										(justification & 0xf0), new Exception());
								}
							}
							
							/*
							 * Account for vertical justification.
							 */
							
							switch (justification & 0xf)
							{
								case 0:
								{
									break;
								}
									
								case 1:
								{
									currentPoint.y = currentPoint.y - textSize.height / 2;
									break;
								}
									
								case 2:
								{
									currentPoint.y = currentPoint.y - textSize.height;
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal vertical text alignment identifier " +
										(justification & 0xf), new Exception());
								}
							}
							
							// Nothing is drawn when the string could not be decoded.
							if (characterString != null)
							{
								Font oldFont = graphics.getFont();
								
								graphics.setFont(scaledFont);
								// drawString takes a baseline, so adding the ascent makes the
								// aligned currentPoint the top of the text.
								graphics.drawString(characterString, currentPoint.x,
										currentPoint.y + graphics.getFontMetrics().getAscent());
								graphics.setFont(oldFont);
							}
						}
						else
						{
							/*
							 * Built-in fonts are drawn as symbols.
							 */
							
							switch (characterSet)
							{
								case 0:
								{
									// Each built-in set has its own anchor offset, scaled and then
									// rounded. For set 0 at factor 2.0, the text moves up 18
									// pixels.
									currentPoint.y = currentPoint.y - (int)(9.0 *
											magnificationFactor + 0.5);
									break;
								}
									
								case 1:
								{
									currentPoint.x = currentPoint.x - (int)(2.0 *
											magnificationFactor + 0.5);
									currentPoint.y = currentPoint.y - (int)(11.0 *
											magnificationFactor + 0.5);
									break;
								}
									
								case 2:
								{
									currentPoint.x = currentPoint.x + (int)(
											magnificationFactor + 0.5);
									currentPoint.y = currentPoint.y - (int)(8.0 *
											magnificationFactor + 0.5);
									break;
								}
									
								case 3:
								{
									currentPoint.x = currentPoint.x - (int)(2.0 *
											magnificationFactor + 0.5);
									currentPoint.y = currentPoint.y - (int)(11.0 *
											magnificationFactor + 0.5);
									break;
								}
									
								case 4:
								{
									currentPoint.x = currentPoint.x - (int)(2.0 *
											magnificationFactor + 0.5);
									currentPoint.y = currentPoint.y - (int)(11.0 *
											magnificationFactor + 0.5);
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal font identifier " +
										characterSet, new Exception());
								}
							}
							
							/*
							 * Account for horizontal justification.
							 */
							
							switch (justification & 0xf0)
							{
								case 0x00:
								{
									break;
								}
									
								case 0x10:
								{
									// The string width is cwidth times the character count times
									// the factor. With cwidth 8, 5 characters and factor 1.0,
									// right alignment moves the anchor left 40 pixels and middle
									// alignment 20.
									currentPoint.x = currentPoint.x -
									(int)(symbolStructure.cwidth[characterSet] *
									characterCount * magnificationFactor / 2.0 +
									0.5);
									break;
								}
									
								case 0x20:
								{
									currentPoint.x = currentPoint.x -
									(int)(symbolStructure.cwidth[characterSet] *
									characterCount * magnificationFactor +
									0.5);
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal horizontal text alignment identifier " +
										(justification & 0xf0), new Exception());
								}
							}
							
							/*
							 * Account for vertical justification.
							 */
							
							switch (justification & 0xf)
							{
								case 0:
								{
									// Top alignment moves the anchor down a full character height,
									// middle alignment half a height, and bottom alignment not at
									// all.
									currentPoint.y = currentPoint.y +
										(int)(symbolStructure.cheight[characterSet] *
										magnificationFactor + 0.5);
									break;
								}
									
								case 1:
								{
									currentPoint.y = currentPoint.y +
										(int)(symbolStructure.cheight[characterSet] *
										magnificationFactor / 2.0 + 0.5);
									break;
								}
									
								case 2:
								{
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal vertical text alignment identifier " +
											(justification & 0xf), new Exception());
								}
							}
							
							/*
							 * Draw the built-in font.
							 */
							
							Stroke oldStroke = graphics2D.getStroke();
							
							// Symbols are always stroked at width 0, whatever the line thickness.
							// The previous stroke, which may be dashed, is restored afterwards.
							graphics2D.setStroke(SOLID_STROKE[0]);
							symbolStructure.drawSymbol(graphics, characterSet,
								rawBytes, dataIndex + 12, characterCount,
								magnificationFactor, currentPoint);
							graphics2D.setStroke(oldStroke);
						}
					}
						
					// Move over the buffer footprint for the string length.
					
					if (characterSet >= 16)
						dataIndex = dataIndex + 12 + characterCount * 2;
					else dataIndex = dataIndex + 12 + characterCount + characterCount % 2;
					break;
				}
					
				/*
				 * Filled polygon with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_POLYGON_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					if (pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) &&
							!invisible)
					{
						GeneralPath path = new GeneralPath(
								GeneralPath.WIND_NON_ZERO,
								pointsAllocated + 1);
						getDisplayCoordinates(rawBytes,
								dataIndex + 4, base, latLon, relative, true,
								unitScale, sx, sy, unitScale2, csx, csy, siLatx,
								siLaty, scLatx, scLaty, currentPoint);
						float linkPointXShort = 0, linkPointXShort2;
						float linkPointYShort = 0, linkPointYShort2;
						
						/*
						 * Add the first point of polygon to path.
						 */
						
						linkPointXShort = currentPoint.x;
						linkPointYShort = currentPoint.y;
						path.moveTo(currentPoint.x, currentPoint.y);
						
						for (int index2 = 1; index2 < pointsAllocated + 1; index2++)
						{
							getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 8, base, latLon,
									relative, true, unitScale, sx, sy, unitScale2, csx,
									csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
							
							/*
							 * Skip points that lie within twice the line
							 * thickness of the last point added, but always
							 * keep the last point.
							 */
							
							if (lineThickness == 0 ||
									Math.abs(currentPoint.x - linkPointXShort) >
							lineThickness * 2
							|| Math.abs(currentPoint.y - linkPointYShort)
							> lineThickness * 2 || index2 == pointsAllocated)
							{
								linkPointXShort2 = currentPoint.x;
								linkPointYShort2 = currentPoint.y;
								linkPointXShort = linkPointXShort2;
								linkPointYShort = linkPointYShort2;
								
								/*
								 * Add the current point to the path.
								 */
								
								path.lineTo(currentPoint.x, currentPoint.y);
							}
						}
						
						/*
						 * Close the path.
						 */
						
						path.closePath();
						
						/*
						 * Fill if the color is known.
						 */
						
						if (seriesColor != null)
						{
							Color foreground = graphics.getColor();
							
							graphics.setColor(properties.transform(seriesColor));
							graphics2D.fill(path);
							graphics.setColor(foreground);
						}
					
						/*
						 * Draw the path.
						 */
						
						graphics2D.draw(path);
					}
					
					/*
					 * Move over the buffer footprint for the vector length.
					 */
					
					dataIndex = dataIndex + (pointsAllocated + 1) * 8 + 4;
					break;
				}
					
				default:
				{
					// An unknown opcode is treated as a bare 2-byte instruction, and
					// interpretation continues after it.
					Logger.logBug("Illegal DGM opcode " + limitedOpcode +
							" at index " + dataIndex + ".", null);
					
					/*
					 * Advance beyond the bad opcode to avoid a perpetual
					 * loop.
					 */
					
					dataIndex = dataIndex + 2;	
				}
			}
			
			// Every instruction must advance through the data.
			
			if (dataIndex <= instructionIndex)
			{
				// Counts and lengths are read as signed values, so a footprint can land on or
				// behind the start of its instruction. Stopping here prevents an endless or
				// backward walk through the data.
				Logger.logBug("Invalid DGM instruction length at index " +
						instructionIndex + ".", null);
				dataIndex = rawBytes.length;
			}
		}
		}
		catch (IndexOutOfBoundsException e)
		{
			// Any read past the end of the data stops interpretation here, and everything already
			// drawn stays drawn. An index beyond FONT_NAMES or CHARACTER_SETS also lands here,
			// because ArrayIndexOutOfBoundsException is an IndexOutOfBoundsException.
			Logger.logBug("DGM instruction extends beyond the end of the data.", e);
		}
		
		// Restore the original stroke.
		
		graphics2D.setStroke(SOLID_STROKE[0]);
		
		// All done.
		
		return null;
	}
	
	/**
	 * Paints primary annotations, if any, for this {@code DGMDepictable}
	 * object.
	 *
	 * @param				graphics			Graphics.
	 * @param				viewport			Viewport.
	 * @param				displayProperties	Display properties.
	 * @param				observer			Image observer, used for drawing an
	 * 											image.
	 * @param				annotationGrid		Annotation grid.
	 * @return									Always null here.
	 */
	
	@Override
	public Image paintPrimaryAnnotations(Graphics graphics,
			ProductVisualInfo viewport,	DepictableDisplayProperties displayProperties,
			ImageObserver observer, Depictable.AnnotationGrid annotationGrid)
	{
		// Paint labels, if present.
		
		if (labelManager.hasLabels()) labelManager.paintLabels();
		
		return null;
	}

	/**
	 * Paints secondary annotations, if any, for this {@code DGMDepictable}
	 * object.
	 *
	 * @param				graphics			Graphics.
	 * @param				viewport			Viewport.
	 * @param				displayProperties	Display properties.
	 * @param				observer			Image observer, used for drawing an
	 * 											image.
	 * @param				annotationGrid		Annotation grid.
	 * @return									Always null here.
	 */
	
	@Override
	public Image paintOtherAnnotations(Graphics graphics, ProductVisualInfo viewport,
			DepictableDisplayProperties displayProperties, ImageObserver observer,
			Depictable.AnnotationGrid annotationGrid)
	{
		// Paint labels, if present.
		
		if (labelManager.hasLabels()) labelManager.paintLabels();
		
		return null;
		
	}
	
	/**
	 * Converts this DGMDepictable to a drawing consisting of various glyphs.
	 * If the DGM contains editable sections, only the approach lines they
	 * describe are returned.
	 *
	 * @param frameIndex Frame index.
	 * @param graphics For calculating things like string width.
	 * @param viewport Viewport.
	 * @param displayProperties Display properties.
	 * @param coordinateConverter Converter from display points to coordinates.
	 * @param lineColor Default line color.
	 * @param lineThickness Line thickness for contours.
	 * @param lineLabelColor Color for labels on contours.
	 * @param lineLabelFont Font of contour labels.
	 * @param textColor Default text color.
	 * @param textFont Font of text annotations.
	 * @return Unsorted list of drawable items.
	 */
	
	@Override
	public ArrayList<Glyph> convertToDrawing(
			int frameIndex,
			Graphics graphics,
			ProductVisualInfo viewport,
			DepictableDisplayProperties displayProperties,
			CoordConverter coordinateConverter,
			Color lineColor,
			int lineThickness,
			Color lineLabelColor,
			Font lineLabelFont,
			Color textColor,
			Font textFont)
	{
		// drawing holds only FreehandPath and Contour glyphs, which the casts in the label pass
		// rely on. Lines and annotations are kept in separate lists and appended at the end.
		ArrayList<Glyph> drawing = new ArrayList<Glyph>();
		ArrayList<Glyph> lines = new ArrayList<Glyph>();
		ArrayList<Glyph> annotations = new ArrayList<Glyph>();
		ArrayList<Glyph> approachLines = new ArrayList<Glyph>();
		
		if (data == null) return drawing;
		
		// A null current color marks background-colored items, which are not converted.
		Color currentLineColor = lineColor;
		Color currentTextColor = textColor;
		Color overrideColor = null;
		Color fillColor = null;
		Linear.LineStyle currentLineStyle = Linear.LineStyle.SOLID;
		
		byte[] rawBytes;
		
		/*
		 * If the file was not compressed, i.e., compression is zero,
		 * use the file bytes directly.  Otherwise, uncompress it.
		 */
		
		if (compression != 0)
		{
			Packer packer = Packer.getPacker(compression);
			rawBytes = packer.decodeData(data);
		}
		else rawBytes = data;
		
		// This value gates every drawing instruction through isDisplayClassAcceptable, exactly as
		// in paint.
		int minimumSize = width > height ? height : width;
		
		// Compute the number of pixels per 100 km at the current zoom level.
		
		pixelsPer100km = (int)(zoom * density * 100.0 *
				(minimumSize / coordXfm.computeTotalWidth()));
		
		/*
		 * Initialize values.
		 */
		
		boolean latLon = false;
		boolean relative = false;
		boolean invisible = false;
		
		short colorCode;
		
		short displayClass = 0;
		
		short characterSet = 0;
		int characterPointSize = 1024;
		short justification = 0;
		short characterMagnificationX10 = 0;
		
		int dataIndex = 0;
		
		/*
		 * Define scaling factors and translations.
		 */
		
		float unitScale = 1.0f;
		float sx = 0;
		float sy = 0;
		
		float unitScale2 = 1.0f;
		float csx = 0;
		float csy = 0;
		
		float siLatx = 0;
		float siLaty = 0;
		
		float scLatx = 0;
		float scLaty = 0;
		
		/*
		 * Initialize coordinate variables.
		 */
		
		Point currentPoint = new Point();
		Point endPoint = new Point();
		Point base = null;
		
		boolean inEditableSection = false;
		// The same two maps are passed to every glyph created in this method and overwritten for
		// each one. Keys set earlier, such as the editable-section times or labelFractions, are
		// therefore still present when later glyphs are created.
		HashMap<String,Object> props = new HashMap<String,Object>();
		HashMap<String,ConfigAction> actions = new HashMap<String,ConfigAction>();
		try
		{
		while (dataIndex < rawBytes.length)
		{
			int instructionIndex = dataIndex;
			
			/*
			 * Get the opcode and divide it into most significant
			 * and least significant portions.
			 */
			
			short opcode = convertBytesToShort(rawBytes, dataIndex);
			short limitedOpcode = (short)(opcode & 0x0000ff00);
			short subordinateCode = (short)(opcode & 0x000000ff);
			
			switch (limitedOpcode)
			{
				/*
				 * End of data.
				 */
				
				case 0x0000:
				{
					dataIndex = rawBytes.length;
					break;
				}
				
				/*
				 * Open polyline.
				 */
				
				case DRAW_LINKED_VECTORS:
				{
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2) + 1;

					// Once an editable section has been seen, no further drawing instruction is
					// converted.
					if (!inEditableSection && pointsAllocated > 1 &&
							isDisplayClassAcceptable(displayClass) && !invisible
							&& currentLineColor != null)
					{
						getDisplayCoordinates(rawBytes, dataIndex + 4, base,
								latLon, relative, false, unitScale, sx, sy, unitScale2,
								csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						
						// Starting the loop at 2 keeps the second point from being added twice
						// after it has replaced the first.
						int firstSecondPoint = 1;
						
						/*
						 * If the byte array is large and this point is off
						 * screen, start at the second point instead of the
						 * first.
						 */
						
						if (rawBytes.length > 5000 && (currentPoint.x < 0 ||
								currentPoint.y < 0 || currentPoint.x > width ||
								currentPoint.y > height))
						{
							firstSecondPoint = 2;
							getDisplayCoordinates(rawBytes, dataIndex + 8, base,
									latLon, relative, false, unitScale, sx, sy, unitScale2,
									csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						}
						
						/*
						 * Collect the points.
						 */
						
						ArrayList<Coordinate> points = new ArrayList<Coordinate>();
						points.add(coordinateConverter.convert(currentPoint));
						
						Point firstPoint = new Point(currentPoint);
						boolean firstPointRepeated = false;
						
						/*
						 * Compute and add the remaining points; a last point
						 * equal to the first closes the shape instead.
						 */
						
						for (int index2 = firstSecondPoint; index2 < pointsAllocated; index2++)
						{
							currentPoint = getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 4, base,
									latLon, relative, false, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									currentPoint);
							
							// The comparison uses display pixels, before conversion. A last point
							// equal to the first is dropped and marks the shape as closed.
							if (index2 == pointsAllocated - 1
									&& firstPoint.x == currentPoint.x
									&& firstPoint.y == currentPoint.y)
							{
								firstPointRepeated = true;
							} else {
								points.add(coordinateConverter.convert(currentPoint));
							}
						}
						
						/*
						 * Add the points to a path or contour.
						 */
						
						if (points.size() > 1) {
							// Colors are compared by reference. Only a color set by
							// SET_DRAWING_COLOR (Color.white) differs from lineColor, and those
							// items become freehand paths of thickness 0. Default-colored or
							// RGBA-overridden items become contours, which can take labels later.
							if (overrideColor == null && currentLineColor != lineColor) {
								drawing.add(createFreehandPath(
									frameIndex,
									currentLineColor,
									firstPointRepeated,	
									currentLineStyle,
									0,
									Fillable.FillType.SOLID,
									Fillable.FillOpacity.HOLLOW,
									FreehandPath.Smoothing.AVERAGE,
									points,
									props,
									actions));
							} else {
								drawing.add(createContour(
									frameIndex,
									overrideColor == null ? currentLineColor : overrideColor,
									firstPointRepeated,	
									currentLineStyle,
									lineThickness,
									FreehandPath.Smoothing.AVERAGE,
									points,
									lineLabelColor,
									lineLabelFont.getSize(),
									null,
									null,
									props,
									actions));
							}
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + pointsAllocated * 4 + 4;
					break;
				}
				
				/*
				 * Multiple lines.
				 */
				
				case DRAW_UNLINKED_VECTORS:
				{
					
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					if (!inEditableSection && pointsAllocated > 0 && isDisplayClassAcceptable(displayClass)
							&& !invisible && currentLineColor != null)
					{
						for (int index2 = 0; index2 < pointsAllocated; index2++)
						{
							ArrayList<Coordinate> points = new ArrayList<Coordinate>();
							getDisplayCoordinates(rawBytes, dataIndex + 4 + index2 * 8,
									base, latLon, relative, false, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									currentPoint);
							
							points.add(coordinateConverter.convert(currentPoint));
							
							getDisplayCoordinates(rawBytes, dataIndex + 8 + index2 * 8,
									base, latLon, relative, false, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx,
									scLaty, endPoint);
							
							points.add(coordinateConverter.convert(endPoint));
							
							lines.add(createLine(
								frameIndex,
								overrideColor == null ? currentLineColor : overrideColor,
								currentLineStyle,
								0,
								points,
								props,
								actions));
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + pointsAllocated * 8 + 4;
					break;
				}
					
				/*
				 * Text string.
				 */
				
				case DRAW_TEXT:
				{
					// Get the number of characters in the string.
					
					int characterCount = convertBytesToShort(rawBytes,dataIndex + 2);
					if (!inEditableSection && characterCount > 0 &&
							isDisplayClassAcceptable(displayClass) && currentTextColor != null)
					{
						// Get the coordinate pairs.
						
						getDisplayCoordinates(rawBytes, dataIndex + 4, base,
								latLon, relative, false, unitScale, sx, sy, unitScale2,
								csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						
						// Scale the font.
						
						double magnificationFactor =
								characterMagnificationX10 == 0 ?
									zoom * magnification :
									characterMagnificationX10 * magnification;
						
						// Get the font and text string.
						
						Font scaledFont = null;
						
						String text = null;
						
						if (characterSet >= 16)
						{
							int pointSize = (int)(12.0 * magnificationFactor + 0.5);
							String fontName = FONT_NAMES[characterSet - 16] + " " + pointSize;
							
							/*
							 * Fonts are cached; creation is synchronized on
							 * the cache.
							 */
							
							synchronized (fonts)
							{
								scaledFont = fonts.get(fontName);
								if (scaledFont == null)
								{
									scaledFont = new Font(FONT_NAMES[characterSet - 16],
											Font.PLAIN, pointSize);
									fonts.put(fontName, scaledFont);
								}
							}
							
							/*
							 * Create the string, if possible.
							 */
							
							try
							{
								text = new String(rawBytes, dataIndex + 8,
										characterCount,
										CHARACTER_SETS[characterSet - 16]);
							}
							catch (Exception e)
							{
								Logger.logBug("Character string encoding \"" +
										CHARACTER_SETS[characterSet - 16] +
										"\" not supported.", e);
							}
						}
						else
						{
							/*
							 * Obtain the particular font.
							 */
							
							String fontFamily = null;
							int pointSize = 0;
							
							// Sets 0 and 3 use SansSerif at 10 and 14 points times the factor.
							// Sets 1, 2 and 4 leave pointSize at 0, so no font is chosen and their
							// text is not converted.
							switch (characterSet)
							{
								case 0:
								{
									fontFamily = "SansSerif";
									pointSize = (int)(10.0 * magnificationFactor + 0.5);
									break;
								}
									
								case 1:
								{
									Logger.logVerbose("Not converting 11x11 AFOS " +
											"font text string.");
									pointSize = 0;
									break;
								}
									
								case 2:
								{
									Logger.logVerbose("Not converting 7x9 FSL " +
										"font text string.");
									pointSize = 0;
									break;
								}
									
								case 3:
								{
									fontFamily = "SansSerif";
									pointSize = (int)(14.0 * magnificationFactor + 0.5);
									break;
								}
									
								case 4:
								{
									Logger.logVerbose("Not converting 16x20 FSL " +
											"font text string.");
									pointSize = 0;
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal font identifier " +
										characterSet, new Exception());
								}
							}
							
							/*
							 * Get the actual font.
							 */
							
							String fontName = fontFamily + " " + pointSize;
							if (pointSize != 0)
							{
								synchronized (fonts)
								{
									scaledFont = fonts.get(fontName);
									if (scaledFont == null)
									{
										scaledFont = new Font(fontFamily,
												Font.PLAIN, pointSize);
										fonts.put(fontName, scaledFont);
									}
								}
							}
							
							/*
							 * Create the string, if possible.
							 */
							
							try
							{
								text = new String(rawBytes, dataIndex + 8,
										characterCount, "US-ASCII");
							}
							catch (Exception e)
							{
								Logger.logBug("Character string encoding \"US-ASCII\" not supported.", e);
							}
						}
						
						// Check for valid alignment.
						
						boolean fill = true;
						
						Annotation.HorizontalAlignment horizJust =
								Annotation.HorizontalAlignment.LEFT;
						
						switch (justification & 0xf0)
						{
							case 0x00:
							{
								horizJust = Annotation.HorizontalAlignment.LEFT;
								break;
							}
								
							case 0x10:
							{
								horizJust = Annotation.HorizontalAlignment.CENTER;
								break;
							}
								
							case 0x20:
							{
								horizJust = Annotation.HorizontalAlignment.RIGHT;
								break;
							}
								
							default:
							{
								Logger.logBug("Illegal horizontal text alignment identifier " +
										(justification & 0xf0), new Exception());
								fill = false;
							}
						}
						
						// scaledFont only decides whether the text is converted. The annotation
						// itself is built with the caller's textFont.
						if (fill && scaledFont != null && text != null)
						{
							annotations.add(createAnnotation(
								frameIndex,
								overrideColor == null ? currentTextColor : overrideColor,	
								textFont,
								horizJust,
								coordinateConverter.convert(currentPoint),
								text,
								props,
								actions));
						}
					}
						
					dataIndex = dataIndex + 8 + (characterSet >= 16 ?
						characterCount * 2 :
						characterCount + characterCount % 2);
					break;
				}
					
				/*
				 * Display class.
				 */
				
				case SET_DISPLAY_CLASS:
				{
					displayClass = convertBytesToShort(rawBytes,dataIndex + 2);
					
					if (displayClass < 0)
						displayClass += (short)(65536 + displayClass);
					
					dataIndex = dataIndex + 4;
					break;
				}
					
				/*
				 * Color code.
				 */
				
				case SET_DRAWING_COLOR:
				{
					colorCode = convertBytesToShort(rawBytes,dataIndex + 2);
					
					int colorIndex = 0;
					while (colorIndex < DGM_COLOR_CODES.length &&
							colorCode != DGM_COLOR_CODES[colorIndex])
						colorIndex++;
					
					// Background entries give null, which suppresses lines and text. Every other
					// listed code converts as white. An unlisted code returns to the caller's
					// default colors rather than using the color table.
					if (colorIndex < DGM_COLOR_CODES.length)
					{
						/*
						 * Background-colored items are not converted;
						 * others are white, for both lines and text.
						 */
						
						currentLineColor = currentTextColor = DGM_COLORS[colorIndex] ==
								BACKGROUND_COLOR ?
								null :
								Color.white;
					}
					else
					{
						/*
						 * Other color codes revert to the default colors.
						 */
						
						currentLineColor = lineColor;
						currentTextColor = textColor;
					}
					
					// SET_DRAWING_COLOR cancels any SET_COLOR_EX override. Until then the override
					// replaces both line and text colors, and only its RGB reaches the color
					// actions.
					overrideColor = null;	
					dataIndex = dataIndex + 4;
					break;
				}
					
				/*
				 * Line texture.
				 */
				
				case SET_LINE_TEXTURE:
				{
					/*
					 * Reset dash duty cycle.
					 */
					
					invisible = false;
					short textureBits = convertBytesToShort(rawBytes,dataIndex + 2);
					short textureLength = convertBytesToShort(rawBytes,dataIndex + 4);
					
					/*
					 * Check for level of texture.
					 */
					
					if (textureLength > 16)
					{
						Logger.logBug("Illegal line texture length " +
								textureLength + ".",
								new Exception());
					}
					else if (textureLength < 2)
						currentLineStyle = Linear.LineStyle.SOLID;
					else if (textureBits == 3 || textureBits == 0xfff ||
							(textureBits == 1 && textureLength == 3))
					{
						/*
						 * Solid, but lines are not converted.
						 */
						
						currentLineStyle = Linear.LineStyle.SOLID;
						invisible = true;
					}
					else
					{
						/*
						 * Dashed if the texture bits change anywhere.
						 */
						
						boolean dashes = false;
						int switchPoint = 0;
						for (int index2 = 1; index2 < textureLength; index2++)
						{
							if (((textureBits >> index2) & 1) !=
								((textureBits >> switchPoint) & 1))
							{
								switchPoint = index2;
								dashes = true;
							}
						}
						
						// Conversion keeps only the solid or dashed style, not the run lengths.
						if (dashes)
							currentLineStyle = Linear.LineStyle.DASHED;
						else currentLineStyle = Linear.LineStyle.SOLID;
					}
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Skipped instruction.
				 */
				
				case SET_CHARACTER_STYLE:
				{
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Justification.
				 */
				
				case SET_TEXT_ALIGNMENT:
				{
					justification = subordinateCode;
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Angle; ignored when converting.
				 */
				
				case SET_TEXT_ORIENTATION:
				{
					// The footprint is still 2 bytes, so the stream stays aligned.
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Set character set.
				 */
				
				case SET_FONT:
				{
					characterSet = subordinateCode;
					if (characterSet == 3) characterSet = 0;
					
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Skipped instruction.
				 */
				
				case SET_CHARACTER_SPACING:
				{
					dataIndex = dataIndex + 4;
					break;
				}
					
				/*
				 * Relative coordinates.
				 */
				
				case SET_ABSOLUTE_ADDRESSING:
				{
					relative = (subordinateCode & 0xff) != 0;
					
					// Absolute frame origin.
					
					base = null;
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Reference point.
				 */
				
				case SET_RELATIVE_ADDRESSING:
				{
					relative = (subordinateCode & 0xff) != 0;
					base = new Point();
					getDisplayCoordinates(rawBytes, dataIndex + 2, null,
						latLon, relative, false, unitScale, sx, sy, unitScale2, csx,
						csy, siLatx, siLaty, scLatx, scLaty, base);
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Magnify symbols.
				 */
				
				case SET_CHARACTER_MAGNIFICATION:
				{
					characterMagnificationX10 = subordinateCode;
					
					// Values above 5 fall back to the default magnification.
					
					if (characterMagnificationX10 > 5)
					{
						Logger.logBug("Character magnification values greater than " +
								"5 are not yet implemented; default" +
								" magnification will be used instead.",
								new Exception());
						characterMagnificationX10 = 0;
					}
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * Set coordinate system.
				 */
				
				case SET_FRAME_SIZE:
				{
					// Set range unit.
					
					int unitPower = subordinateCode & 0xf;
					
					short rangeUnit = 1;
					
					while (unitPower-- > 0) rangeUnit *= 2;
					
					if ((subordinateCode & 0x20) == 0x20)
					{
						Logger.logBug("Interpretation of coordinates as " +
							"displacements in seconds is not yet implemented.",
							new Exception());
						dataIndex = rawBytes.length;
						break;
					}
					
					if ((subordinateCode & 0x10) == 0x10)
					{
						/*
						 * Coordinates are latitude/longitude.
						 */
						
						latLon = true;
						float[] coordinateParameters = coordXfm.getParameters();
						siLatx = coordinateParameters[8];
						siLaty = coordinateParameters[9];
						scLatx = rangeUnit / coordinateParameters[10];
						scLaty = rangeUnit / coordinateParameters[11];
					}
					else latLon = false;
					
					// Transform to view window coordinates.
					
					minimumSize = width > height ? height : width;
					
					unitScale2 = (float)minimumSize / rangeUnit;
					csx = (float)rangeUnit / minimumSize;
					csy = (float)rangeUnit / minimumSize;
					
					unitScale = zoom * unitScale2;
					sx = zoomX * csx;
					sy = zoomY * csy;
					
					dataIndex = dataIndex + 2;
					break;
				}
					
				/*
				 * RGBA color.
				 */
				
				case SET_COLOR_EX:
				{
					// Overrides the line and text colors.
					
					overrideColor = new Color(
							convertByteToInt(rawBytes, dataIndex + 2),
							convertByteToInt(rawBytes, dataIndex + 3),
							convertByteToInt(rawBytes, dataIndex + 4),
							convertByteToInt(rawBytes, dataIndex + 5));
					
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Fill color.
				 */
				
				case SET_FILL_COLOR_EX:
				{
					// The fill color persists for every later polygon. Only its alpha decides
					// whether a polygon becomes a filled path.
					fillColor = new Color(
							convertByteToInt(rawBytes, dataIndex + 2),
							convertByteToInt(rawBytes, dataIndex + 3),
							convertByteToInt(rawBytes, dataIndex + 4),
							convertByteToInt(rawBytes, dataIndex + 5));
					
					dataIndex = dataIndex + 6;
					break;
				}
					
				/*
				 * Filled polygon.
				 */
				
				case DRAW_POLYGON_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					if (!inEditableSection && pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) &&
							!invisible && currentLineColor != null)
					{
						getDisplayCoordinates(rawBytes,
								dataIndex + 4, base, latLon, relative, false,
								unitScale, sx, sy, unitScale2, csx, csy, siLatx,
								siLaty, scLatx, scLaty, currentPoint);
						
						/*
						 * Collect the points.
						 */
						
						ArrayList<Coordinate> points = new ArrayList<Coordinate>();
						points.add(coordinateConverter.convert(currentPoint));

						// Polygons skip the repeated-first-point check and are always passed on as
						// closed.
						for (int index2 = 1; index2 < pointsAllocated + 1; index2++)
						{
							currentPoint = getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 4, base,
									latLon, relative, false, unitScale, sx, sy,
								unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
								currentPoint);
							
							points.add(coordinateConverter.convert(currentPoint));
						}
						
						/*
						 * Filled path if there is a visible fill color or a
						 * non-default line color, otherwise a contour.
						 */
						
						if (points.size() > 1) {
							// && binds before ||. A fill with nonzero alpha, or a color set by
							// SET_DRAWING_COLOR, gives a freehand path, whose opacity is HOLLOW
							// when there is no fill color. Otherwise the polygon becomes a closed
							// contour.
							if (fillColor != null && fillColor.getAlpha() != 0
									|| overrideColor == null && currentLineColor != lineColor)
							{
								Fillable.FillOpacity overrideFillOpacity =
									getFillOpacityFromColor(fillColor);
								drawing.add(createFreehandPath(
									frameIndex,
									overrideColor == null ? currentLineColor : overrideColor,
									true,	
									currentLineStyle,
									0,
									Fillable.FillType.SOLID,
									overrideFillOpacity,
									FreehandPath.Smoothing.AVERAGE,
									points,
									props,
									actions));
							} else {
								drawing.add(createContour(
									frameIndex,
									overrideColor == null ? currentLineColor : overrideColor,
									true,	
									currentLineStyle,
									lineThickness,
									FreehandPath.Smoothing.AVERAGE,
									points,
									lineLabelColor,
									lineLabelFont.getSize(),
									null,
									null,
									props,
									actions));
							}
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + (pointsAllocated + 1) * 4 + 4;
					break;
				}
					
				/*
				 * Editable section.  Everything converted so far is
				 * discarded, and only the approach lines described by the
				 * section text are kept.
				 */
				
				case EDITABLE_SECTION_EX:
				{
					// Layout: opcode, a 4-byte text length at +2, then the text at +6. The
					// footprint is length + 6.
					int sectionTextBytesLength = convertBytesToInteger(rawBytes,dataIndex + 2);
					// A section discards everything converted before it, and inEditableSection
					// blocks all later drawing. The result is therefore only the approach lines,
					// or empty if none parse.
					drawing.clear();
					lines.clear();
					annotations.clear();
					approachLines.clear();
					inEditableSection = true;
					
					if (sectionTextBytesLength > 0)
					{
						boolean timePartParsed = false;
						String sectionText = null;
						
						try
						{
							// The final byte of the section is left out of the text, so a length
							// of 1 yields an empty string.
							sectionText = new String(rawBytes, dataIndex + 6, sectionTextBytesLength - 1, "US-ASCII");
						}
						catch (Exception e)
						{
							Logger.logBug(
								"Text extraction from binary not supported.", e);
						}
						// The default tokenizer splits on whitespace, so each token is treated as
						// one line. A field containing a space would split that line in two.
						StringTokenizer stMulti = sectionText == null ? null :
							new StringTokenizer(sectionText);
						boolean parseFailed = false;
						Date[] times = new Date[3];
						
						while (stMulti != null && stMulti.hasMoreTokens()) {
							String multiLine = stMulti.nextToken();
							
							StringTokenizer stMulti1 = new StringTokenizer(multiLine, ",\r\n");
							
							// The time line has 3 dates and the number of
							// frames; segment lines have 11 fields.
							
							String[] stArray = new String[timePartParsed ? 11 : 4];
							// Tokens beyond the array size are counted but not stored, so an extra
							// field fails the length check below.
							int numberOfTokens = 0;
							while (stMulti1.hasMoreTokens())
							{
								String stMultiToken = stMulti1.nextToken();
								if (stMultiToken != null && !stMultiToken.equals("")) {
									if (numberOfTokens < stArray.length)
									{
										stArray[numberOfTokens] = stMultiToken;
									}
									
									numberOfTokens++;
								}
							}			
							// Empty lines are skipped.
							if (numberOfTokens == 0) {
								continue;
							}
							// A malformed line ends parsing, and approach lines already built are
							// kept.
							if (numberOfTokens != stArray.length) {
								Logger.logBug(
										(timePartParsed ? "Segment" : "Time") + " line not formatted correctly; entire " +
										"editable section instruction will be " +
										"discarded.", new Exception());
								break;
							}
							
							if (!timePartParsed) {
								timePartParsed = true;
								for (int i = 0; i < 3; i++) {
									// The times are frame, start and end, in GMT. Parsing with a
									// ParsePosition returns null instead of throwing, ignores any
									// characters after the pattern, and is lenient by default.
									SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
									simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
									times[i] = simpleDateFormat.parse(stArray[i], new ParsePosition(0));
									
									if (times[i] == null) {
										Logger.logBug(
												"Time line " + 
												(i == 0 ? "frame" :
													(i == 1 ? "start" : "end")) +
													" date not formatted correctly; " +
													"entire editable section " +
											" instruction will be discarded.", new Exception());
										parseFailed = true;
										break;
									}
								}
								
								if (parseFailed) {
									break;
								}
								
								// Last token is the number of frames.
								
								int numberOfFrames;
								try
								{
									numberOfFrames = Integer.parseInt(stArray[3]);
								}
								catch (Exception e)
								{
									Logger.logBug(
											"Unable to parse number of frames; entire editable section " +
									"instruction will be discarded.", e);
									break;
								}
								// These keys remain in props for every glyph created after this
								// point.
								props.put("frameIndex", frameIndex);
								props.put("frameTime", times[0]);
								props.put("startTime", times[1]);
								props.put("endTime", times[2]);
								props.put("numFrames", numberOfFrames);
								
								actions.put("lineStyle", new ChoiceAction("lineStyle", "Line Style", null,
										Linear.LineStyle.SOLID.getIdentifier()));
								actions.put("lineThickness", new ChoiceAction("lineThickness", "Line Thickness", null, "3"));
								actions.put("duration", new ChoiceAction("duration", "Duration", null, "0"));
								continue;
							}
							
							// Only segment lines whose type field is "1" become approach lines.
							// Fields 6 to 10 are read but not used.
							if (!stArray[0].equals("1")) {
								continue;
							}
							
							// Segment line: type, RGB hex color, then two
							// latitude/longitude pairs.
							
							if (stArray[1].length() != 6) {
								Logger.logBug(
										"Unable to parse RGB value; entire editable section " +
									"instruction will be discarded.", new Exception());
							}
							
							int rgb = -1;
							try
							{
								// Six hex digits form 0xRRGGBB, so "FF8000" is 255, 128, 0.
								rgb = Integer.parseInt(stArray[1], 16);
							}
							catch (Exception e)
							{
								Logger.logBug(
										"Unable to parse RGB value; entire editable section " +
								"instruction will be discarded.", e);
								break;
							}
							
							float[] linePoints = new float[4];
							
							for (int m = 0; m < 4; m++) {
								try
								{
									linePoints[m] = Float.parseFloat(stArray[m + 2]);
								}
								catch (Exception e)
								{
									Logger.logBug(
											"Unable to parse lat-long value; entire editable section " +
									"instruction will be discarded.", e);
									parseFailed = true;
									break;
								}
							}
							if (parseFailed) {
								break;
							}
							
							ArrayList<Coordinate> points = new ArrayList<Coordinate>();
							// Each pair goes to ScribbleCoordinate second field first: fields 2
							// and 3 become (field 3, field 2).
							points.add(new ScribbleCoordinate(linePoints[1], linePoints[0]));
							points.add(new ScribbleCoordinate(linePoints[3], linePoints[2]));
							
							// The points key is overwritten for each segment line.
							props.put("points", points);
							
							// Keep the original text.
							
							props.put("textDescription", multiLine);
							Color answer = new Color(rgb);
							String currentLineColorString = answer.getRed()
								+ " "
								+ answer.getGreen()
								+ " "
								+ answer.getBlue();
							
							actions.put("color", new ChoiceAction("color", "Color", null, currentLineColorString));
							approachLines.add(new ApproachLine(props, actions));
						}
					}
					
					dataIndex = dataIndex + sectionTextBytesLength + 6;
					break;
				}
					
				/*
				 * Skipped text instruction.
				 */
				
				case DRAW_ICON_EX:
				{
					short numberOfPoints = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					dataIndex = dataIndex + 8 + (characterSet >= 16 ?
						numberOfPoints * 2 :
						numberOfPoints + numberOfPoints % 2);
					break;
				}
					
				/*
				 * Reference point with four-byte coordinates.
				 */
				
				case SET_HIGH_RES_RELATIVE_ADDRESSING_EX:
				{
					relative = (subordinateCode & 0xff) != 0;
					base = new Point();
					getDisplayCoordinates(rawBytes, dataIndex + 2, null,
						latLon, relative, true, unitScale, sx, sy, unitScale2, csx,
						csy, siLatx, siLaty, scLatx, scLaty, base);
					dataIndex = dataIndex + 10;
					break;
				}
					
				/*
				 * Open polyline with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_LINKED_VECTORS_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					if (!inEditableSection && pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) 
							&& !invisible && currentLineColor != null)
					{
						getDisplayCoordinates(rawBytes,
								dataIndex + 4, base, latLon, relative, true,
								unitScale, sx, sy, unitScale2, csx, csy, siLatx,
								siLaty, scLatx, scLaty, currentPoint);
						
						int firstSecondPoint = 1;
						
						/*
						 * If the byte array is large and this point is off
						 * screen, start at the second point instead of the
						 * first.
						 */
						
						if (rawBytes.length > 5000 && (currentPoint.x < 0 ||
								currentPoint.y < 0 || currentPoint.x > width ||
								currentPoint.y > height))
						{
							firstSecondPoint = 2;
							getDisplayCoordinates(rawBytes, dataIndex + 12, base,
									latLon, relative, true, unitScale, sx, sy, unitScale2, csx,
									csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						}
						
						/*
						 * Collect the points.
						 */
						
						ArrayList<Coordinate> segmentPoints = new ArrayList<Coordinate>();
						segmentPoints.add(coordinateConverter.convert(currentPoint));
						
						Point firstPoint = new Point(currentPoint);
						boolean firstPointRepeated = false;
						
						for (int index2 = firstSecondPoint; index2 < pointsAllocated + 1; index2++)
						{
							currentPoint = getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 8, base, latLon,
									relative, true, unitScale, sx, sy, unitScale2, csx,
									csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
							
							if (index2 == pointsAllocated
									&& firstPoint.x == currentPoint.x
									&& firstPoint.y == currentPoint.y)
							{
								firstPointRepeated = true;
							} else {
								segmentPoints.add(coordinateConverter.convert(currentPoint));
							}
						}
						
						/*
						 * Add the points to a path or contour.
						 */
						
						if (segmentPoints.size() > 1) {
							if (overrideColor == null && currentLineColor != lineColor) {
								drawing.add(createFreehandPath(
									frameIndex,
									currentLineColor,
									firstPointRepeated,
									currentLineStyle,
									0,
									Fillable.FillType.SOLID,
									Fillable.FillOpacity.HOLLOW,
									FreehandPath.Smoothing.AVERAGE,
									segmentPoints,
									props,
									actions));
							} else {
								drawing.add(createContour(
									frameIndex,
									overrideColor == null ? currentLineColor : overrideColor,
									firstPointRepeated,	
									currentLineStyle,
									lineThickness,
									FreehandPath.Smoothing.AVERAGE,
									segmentPoints,
									lineLabelColor,
									lineLabelFont.getSize(),
									null,
									null,
									props,
									actions));
							}
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + (pointsAllocated + 1) * 8 + 4;
					break;
				}
					
				/*
				 * Multiple lines with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_UNLINKED_VECTORS_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					if (!inEditableSection && pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) &&
							!invisible && currentLineColor != null)
					{
						for (int index2 = 0; index2 < pointsAllocated; index2++)
						{
							ArrayList<Coordinate> points = new ArrayList<Coordinate>();
							getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 16, base,
									latLon, relative, true, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									currentPoint);
							
							points.add(coordinateConverter.convert(currentPoint));
							
							getDisplayCoordinates(rawBytes,
									dataIndex + 12 + index2 * 16, base,
									latLon, relative, true, unitScale, sx, sy,
									unitScale2, csx, csy, siLatx, siLaty, scLatx, scLaty,
									endPoint);
							
							points.add(coordinateConverter.convert(endPoint));
							
							lines.add(createLine(
								frameIndex,
								overrideColor == null ? currentLineColor : overrideColor,
								currentLineStyle,
								0,
								points,
								props,
								actions));
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + pointsAllocated * 16 + 4;
					break;
				}
					
				/*
				 * Text string with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_TEXT_EX:
				{
					// Get the number of characters in the string.
					
					int characterCount = convertBytesToShort(rawBytes,
							dataIndex + 2);
					if (!inEditableSection && characterCount > 0 &&
							isDisplayClassAcceptable(displayClass) && currentTextColor != null)
					{
						// Get the coordinate pairs.
						
						getDisplayCoordinates(rawBytes, dataIndex + 4, base,
								latLon, relative, true, unitScale, sx, sy, unitScale2,
								csx, csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
						
						// Scale the font.
						
						double magnificationFactor =
								characterMagnificationX10 == 0 ?
									zoom * magnification :
									characterMagnificationX10 * magnification;
						
						// Get the font and text string.
						
						Font scaledFont = null;
						
						String characterString = null;
						
						if (characterSet >= 16)
						{
							int pointSize = (int)(12.0 * magnificationFactor + 0.5);
							String fontName = FONT_NAMES[characterSet - 16] + " " + pointSize;
							
							/*
							 * Fonts are cached; creation is synchronized on
							 * the cache.
							 */
							
							synchronized (fonts)
							{
								scaledFont = fonts.get(fontName);
								if (scaledFont == null)
								{
									scaledFont = new Font(FONT_NAMES[characterSet - 16],
											Font.PLAIN, pointSize);
									fonts.put(fontName, scaledFont);
								}
							}
							
							/*
							 * Create the string, if possible.
							 */
							
							try
							{
								characterString = new String(rawBytes, dataIndex + 12,
										characterCount,
										CHARACTER_SETS[characterSet - 16]);
							}
							catch (Exception e)
							{
								Logger.logBug("Character string encoding \"" +
										CHARACTER_SETS[characterSet - 16] +
										"\" not supported.", e);
							}
						}
						else
						{
							/*
							 * Obtain the particular font.
							 */
							
							String fontFamily = null;
							int pointSize = 0;
							
							switch (characterSet)
							{
								case 0:
								{
									fontFamily = "SansSerif";
									pointSize = (int)(10.0 * magnificationFactor + 0.5);
									break;
								}
									
								case 1:
								{
									Logger.logVerbose("Not converting 11x11 AFOS " +
											"font text string.");
									pointSize = 0;
									break;
								}
									
								case 2:
								{
									Logger.logVerbose("Not converting 7x9 FSL " +
										"font text string.");
									pointSize = 0;
									break;
								}
									
								case 3:
								{
									fontFamily = "SansSerif";
									pointSize = (int)(14.0 * magnificationFactor + 0.5);
									break;
								}
									
								case 4:
								{
									Logger.logVerbose("Not converting 16x20 FSL " +
											"font text string.");
									pointSize = 0;
									break;
								}
									
								default:
								{
									Logger.logBug("Illegal font identifier " +
										characterSet, new Exception());
								}
							}
							
							/*
							 * Get the actual font.
							 */
							
							String fontName = fontFamily + " " + pointSize;
							if (pointSize != 0)
							{
								synchronized (fonts)
								{
									scaledFont = fonts.get(fontName);
									if (scaledFont == null)
									{
										scaledFont = new Font(fontFamily,
												Font.PLAIN, pointSize);
										fonts.put(fontName, scaledFont);
									}
								}
							}
							
							/*
							 * Create the string, if possible.
							 */
							
							try
							{
								characterString = new String(rawBytes, dataIndex + 12,
										characterCount, "US-ASCII");
							}
							catch (Exception e)
							{
								Logger.logBug("Character string encoding \"US-ASCII\" not supported.", e);
							}
						}
						
						// Check for valid alignment.
						
						boolean fill = true;
						
						Annotation.HorizontalAlignment horizJust =
								Annotation.HorizontalAlignment.LEFT;
						
						switch (justification & 0xf0)
						{
							case 0x00:
							{
								horizJust = Annotation.HorizontalAlignment.LEFT;
								break;
							}
								
							case 0x10:
							{
								horizJust = Annotation.HorizontalAlignment.CENTER;
								break;
							}
								
							case 0x20:
							{
								horizJust = Annotation.HorizontalAlignment.RIGHT;
								break;
							}
								
							default:
							{
								Logger.logBug("Illegal horizontal text alignment identifier " +
									(justification & 0xf0), new Exception());
								fill = false;
							}
						}
						
						if (fill && scaledFont != null && characterString != null)
						{
							annotations.add(createAnnotation(
									frameIndex,
									overrideColor == null ? currentTextColor : overrideColor,
									textFont,
									horizJust,
									coordinateConverter.convert(currentPoint),
									characterString,
									props,
									actions));
						}
					}
					
					// Move over the buffer footprint for the string length.
					
					dataIndex = dataIndex + 12 + (characterSet >= 16 ?
						characterCount * 2 :
						characterCount + characterCount % 2);
					break;
				}
					
				/*
				 * Filled polygon with four-byte coordinates.
				 */
				
				case DRAW_HIGH_RES_POLYGON_EX:
				{
					// Get the number of coordinate pairs.
					
					int pointsAllocated = convertBytesToShort(rawBytes,
							dataIndex + 2);
					
					if (!inEditableSection && pointsAllocated > 0 && isDisplayClassAcceptable(displayClass) && 
							!invisible && currentLineColor != null)
					{
						getDisplayCoordinates(rawBytes,
								dataIndex + 4, base, latLon, relative, true,
								unitScale, sx, sy, unitScale2, csx, csy, siLatx,
								siLaty, scLatx, scLaty, currentPoint);
						
						/*
						 * Collect the points.
						 */
						
						ArrayList<Coordinate> segmentPoints = new ArrayList<Coordinate>();
						segmentPoints.add(coordinateConverter.convert(currentPoint));
						
						for (int index2 = 1; index2 < pointsAllocated + 1; index2++)
						{
							currentPoint = getDisplayCoordinates(rawBytes,
									dataIndex + 4 + index2 * 8, base, latLon,
									relative, true, unitScale, sx, sy, unitScale2, csx,
									csy, siLatx, siLaty, scLatx, scLaty, currentPoint);
							
							segmentPoints.add(coordinateConverter.convert(currentPoint));
						}
						
						/*
						 * Filled path if there is a visible fill color or a
						 * non-default line color, otherwise a contour.
						 */
						
						if (segmentPoints.size() > 1) {
							if (fillColor != null && fillColor.getAlpha() != 0
									|| overrideColor == null && currentLineColor != lineColor) {
								Fillable.FillOpacity overrideFillOpacity =
									getFillOpacityFromColor(fillColor);
								drawing.add(createFreehandPath(								
									frameIndex,
									overrideColor == null ? currentLineColor : overrideColor,
									true,
									currentLineStyle,
									0,
									Fillable.FillType.SOLID,
									overrideFillOpacity,
									FreehandPath.Smoothing.AVERAGE,
									segmentPoints,
									props,
									actions));
							} else {
								drawing.add(createContour(
									frameIndex,
									overrideColor == null ? currentLineColor : overrideColor,
									true,	
									currentLineStyle,
									lineThickness,
									FreehandPath.Smoothing.AVERAGE,
									segmentPoints,
									lineLabelColor,
									lineLabelFont.getSize(),
									null,
									null,
									props,
									actions));
							}
						}
					}
					
					// Move over the buffer footprint for the vector length.
					
					dataIndex = dataIndex + (pointsAllocated + 1) * 8 + 4;
					break;
				}
					
				default:
				{
					Logger.logBug("Illegal DGM opcode " + limitedOpcode +
							" at index " + dataIndex + ".", null);
					
					/*
					 * Advance beyond the bad opcode to avoid a perpetual
					 * loop.
					 */
					
					dataIndex = dataIndex + 2;	
				}
			}
			
			// Every instruction must advance through the data.
			
			if (dataIndex <= instructionIndex)
			{
				Logger.logBug("Invalid DGM instruction length at index " +
						instructionIndex + ".", null);
				dataIndex = rawBytes.length;
			}
		}
		}
		catch (IndexOutOfBoundsException e)
		{
			// Glyphs collected before the failing instruction are still labelled and returned
			// below.
			Logger.logBug("DGM instruction extends beyond the end of the data.", e);
		}
		
		/*
		 * Numeric annotations that lie on a contour become labels of that
		 * contour.
		 */
		
		HashMap<Contour, String> contourTexts = new HashMap<Contour, String>();
		HashMap<Contour, ArrayList<Point>> contoursLabels = new HashMap<Contour, ArrayList<Point>>();
		for (int i = 0; i < annotations.size(); i++) {
			Annotation stringIcon = (Annotation)annotations.get(i);
			// Only all-digit text can become a contour label. Text such as "-5" or "1.5" stays an
			// annotation.
			if (stringIcon.getText().matches("^[0-9]+$")) {
				Point labelPoint = stringIcon.getLocation(coordinateConverter);
				
				for (int j = 0; j < drawing.size(); j++) {
					FreehandPath freehandPath = (FreehandPath)drawing.get(j);
					if (freehandPath instanceof Contour &&
							freehandPath.contains(labelPoint, graphics, coordinateConverter)) {
						// Removing an entry shifts later ones down, so i is stepped back. The
						// first contour that contains the point takes the label.
						annotations.remove(i);
						i--;
						Contour contour = (Contour)freehandPath;
						ArrayList<Point> labelPoints = contoursLabels.get(contour);
						if (labelPoints == null) {
							labelPoints = new ArrayList<Point>();
							contoursLabels.put(contour, labelPoints);
						}
						labelPoints.add(labelPoint);
						
						// When several labels fall on one contour, every position is kept, but the
						// text of the last one is used for all of them.
						contourTexts.put(contour, stringIcon.getText());
						break;
					}
				}
			}
		}
		
		/*
		 * Recreate labeled contours with their label positions.
		 */
		
		for (int h = 0; h < drawing.size(); h++) {
			FreehandPath freehandPath = (FreehandPath)drawing.get(h);
			ArrayList<Point> labelPoints = contoursLabels.get(freehandPath);
			if (labelPoints != null) {
				double[] labelPositionFractions = new double[labelPoints.size()];
				
				for (int j = 0; j < labelPoints.size(); j++) {
					labelPositionFractions[j] = freehandPath.getFractionAtPointAlong(
						labelPoints.get(j),
						graphics,
						coordinateConverter);
				}
				// The contour is rebuilt from its own color, closure, style, thickness and points,
				// so only the label positions and text change.
				drawing.set(h, createContour(frameIndex,
					freehandPath.getColor(),
					freehandPath.isClosed(),
					freehandPath.getLineStyle(),
					freehandPath.getThickness(),
					FreehandPath.Smoothing.AVERAGE,
					freehandPath.getPoints(),
					lineLabelColor,
					lineLabelFont.getSize(),
					labelPositionFractions,
					contourTexts.get(freehandPath),
					props,
					actions));
			}
		}
		
		// Approach lines, when present, replace everything else in the result.
		if (approachLines.size() > 0) {
			return approachLines;
		}
		
		// The result lists paths and contours first, then lines, then annotations.
		drawing.addAll(lines);
		drawing.addAll(annotations);
		
		return drawing;
	}
	
	/**
	 * Gets the fill opacity corresponding to the alpha of a color.
	 *
	 * @param displayColor Color, or null.
	 * @return Hollow for a null color, otherwise the opacity for its alpha.
	 */
	protected Fillable.FillOpacity getFillOpacityFromColor(Color displayColor)
	{
		Fillable.FillOpacity overrideFillOpacity;
		if (displayColor == null)
		{
			overrideFillOpacity = Fillable.FillOpacity.HOLLOW;
		}
		else
		{
			// The opacity is chosen from alpha 0 to 255.
			overrideFillOpacity = Fillable.FillOpacity.typeFor(displayColor.getAlpha());
		}
		return overrideFillOpacity;
	}
	
	/**
	 * Builds a text glyph from the shared maps. Only the font's bold, italic and point size are
	 * recorded, not its family.
	 */
	protected Annotation createAnnotation(int frameIndex, Color maskDisplayColor,
			Font font, Annotation.HorizontalAlignment horizontalAlignment,
			Coordinate baseCoordinate, String characterString,
			HashMap<String, Object> itemProps, HashMap<String, ConfigAction> actions)
	{
		itemProps.put("frameIndex", frameIndex);
		itemProps.put("location", baseCoordinate);
		itemProps.put("text", characterString);
		
		// The color must not be null. Callers skip text whenever currentTextColor is null.
		actions.put("color", new ChoiceAction("color", "Color", null,
			maskDisplayColor.getRed() + " " + maskDisplayColor.getGreen() + " " + maskDisplayColor.getBlue()));
		
		actions.put("orientedAlongLatitude", new ToggleAction("orientedAlongLatitude", "Oriented Along Latitude",
			true));
		
		actions.put("fontBold", new ToggleAction("fontBold", "Bold", font.isBold()));
		actions.put("fontItalic", new ToggleAction("fontItalic", "Italic", font.isItalic()));
		
		actions.put("fontPointSize", new ChoiceAction("fontPointSize", "Point Size", null,
			Integer.toString(font.getSize())));
		
		actions.put("horizontalAlignment", new ChoiceAction("horizontalAlignment", "Horizontal Alignment", null,
			horizontalAlignment.getIdentifier()));
		
		Annotation annotation = new Annotation(itemProps, actions);
		return annotation;
	}
	
	/**
	 * Lines are always open, so they get a lineStyle action rather than a borderStyle.
	 */
	protected Line createLine(int frameIndex, Color displayColor,
			Linear.LineStyle lineStyle,
			int lineThickness,
			ArrayList<Coordinate> contourPoints,
			HashMap<String, Object> itemProps,
			HashMap<String, ConfigAction> actions)
	{
		setMultiPointGlyphProperties(frameIndex, displayColor, false, lineStyle, lineThickness, contourPoints,
			itemProps, actions);
		Line line = new Line(itemProps, actions);
		return line;
	}
	
	protected FreehandPath createFreehandPath(int frameIndex,
		Color displayColor,
		boolean closedShape,
		Linear.LineStyle lineStyle,
		int lineThickness,
		Fillable.FillType fillType,
		Fillable.FillOpacity fillOpacity,
		FreehandPath.Smoothing smoothing,
		ArrayList<Coordinate> contourPoints,
		HashMap<String, Object> itemProps,
		HashMap<String, ConfigAction> actions)
	{
		setPathProperties(frameIndex, displayColor, closedShape, lineStyle, lineThickness, fillType, fillOpacity,
			smoothing, contourPoints, itemProps, actions);
		
		FreehandPath freehandPath = new FreehandPath(itemProps, actions);
		return freehandPath;
	}
	
	/**
	 * Builds a hollow path glyph that can carry labels.
	 */
	protected Contour createContour(int frameIndex,
			Color displayColor,
			boolean closedShape,
			Linear.LineStyle lineStyle,
			int lineThickness,
			FreehandPath.Smoothing smoothing,
			ArrayList<Coordinate> contourPoints,
			Color fontDisplayColor,
			int fontSize,
			double[] labelPositionFractions,
			String labelText,
			HashMap<String, Object> itemProps,
			HashMap<String, ConfigAction> actions)
	{
		setPathProperties(frameIndex, displayColor, closedShape, lineStyle, lineThickness, Fillable.FillType.SOLID,
			Fillable.FillOpacity.HOLLOW, smoothing, contourPoints, itemProps, actions);

		// A null array leaves in place any labelFractions entry a previous contour put into the
		// shared map.
		if (labelPositionFractions != null) {
			itemProps.put("labelFractions", labelPositionFractions);
		}
		
		itemProps.put("text", labelText);
		
		ChoiceAction colorAction = new ChoiceAction("labelColor", "Color", null,
			fontDisplayColor.getRed() + " " + fontDisplayColor.getGreen() + " " + fontDisplayColor.getBlue());
		actions.put("labelColor", colorAction);

		ChoiceAction fontSizeAction = new ChoiceAction("labelFontPointSize", "Point Size", null,
				Integer.toString(fontSize));

		actions.put("labelFontPointSize", fontSizeAction);
		Contour contour = new Contour(itemProps, actions);
		return contour;
	}
	
	protected void setMultiPointGlyphProperties(int frameIndex, Color displayColor,
			boolean closedShape,
			Linear.LineStyle lineStyle,
			int lineThickness,
			ArrayList<Coordinate> contourPoints,
			HashMap<String, Object> itemProps,
			HashMap<String, ConfigAction> actions)
	{
		itemProps.put("frameIndex", frameIndex);
		itemProps.put("points", contourPoints);
		// Colors are stored as decimal "R G B" with alpha dropped, so (255, 128, 0) becomes "255
		// 128 0".
		ChoiceAction colorAction = new ChoiceAction("color", "Color", null,
			displayColor.getRed() + " " + displayColor.getGreen() + " " + displayColor.getBlue());
		actions.put("color", colorAction);
		ChoiceAction thicknessAction = new ChoiceAction("lineThickness", "Line Thickness", null,
			Integer.toString(lineThickness));
		actions.put("lineThickness", thicknessAction);
		
		// Closed shapes get a border style, open ones a line style.
		
		if (closedShape) {
			// Only SOLID maps to a solid border; every other line style becomes a dashed border.
			Fillable.BorderStyle borderStyle = lineStyle == Linear.LineStyle.SOLID ? Fillable.BorderStyle.SOLID
					: Fillable.BorderStyle.DASHED;
			ChoiceAction borderStyleAction = new ChoiceAction("borderStyle", "Border Style", null, borderStyle.getIdentifier());
			actions.put("borderStyle", borderStyleAction);
		}
		else {
			ChoiceAction lineStyleAction = new ChoiceAction("lineStyle", "Line Style", null, lineStyle.getIdentifier());
			actions.put("lineStyle", lineStyleAction);
		}
	}
	
	protected void setPathProperties(int frameIndex, Color displayColor,
			boolean closedShape,
			Linear.LineStyle lineStyle,
			int lineThickness,
			Fillable.FillType fillType,
			Fillable.FillOpacity fillOpacity,
			FreehandPath.Smoothing smoothing,
			ArrayList<Coordinate> contourPoints,
			HashMap<String, Object> itemProps,
			HashMap<String, ConfigAction> actions)
	{
		setMultiPointGlyphProperties(frameIndex, displayColor, closedShape, lineStyle, lineThickness, contourPoints,
			itemProps, actions);
		itemProps.put("closedShape", closedShape);

		// Fill actions exist only for closed shapes.
		if (closedShape) {
			ChoiceAction fillStyleAction = new ChoiceAction("fillStyle", "Fill Style", null, fillType.getIdentifier());
			actions.put("fillStyle", fillStyleAction);
			ChoiceAction fillOpacityAction = new ChoiceAction("fillOpacity", "Fill Opacity", null, fillOpacity.getIdentifier());
			actions.put("fillOpacity", fillOpacityAction);
		}
		
		String smoothingKey = smoothing.getIdentifier();
		ChoiceAction smoothingAction = new ChoiceAction("smoothingType", "Smoothing", null, smoothingKey);
		actions.put("smoothingType", smoothingAction);
	}
	
	/**
	 * Reads a big-endian two-byte value.
	 */
	
	protected short convertBytesToShort(byte[] bytes, int index)
	{
		// Big-endian signed 16-bit read: the high byte keeps its sign and the low byte is made
		// unsigned. Bytes 0x01, 0xFF give 256 + 255 = 511, and 0xFF, 0x00 give -256. Any count
		// read this way is negative from 0x8000 upward, and the "> 0" tests in the drawing cases
		// then skip the drawing.
		return (short)(bytes[index] * 256 +
				(bytes[index + 1] < 0 ? bytes[index + 1] + 256 : (int)bytes[index + 1]));
	}
	
	/**
	 * Reads one byte as an unsigned value.
	 */
	
	protected int convertByteToInt(byte[] bytes, int index)
	{
		// Returns 0 to 255, so byte -1 (0xFF) gives 255; this keeps each RGBA component a valid
		// Color argument.
		return bytes[index] + (bytes[index] < 0 ? 256 : 0);
	}
	
	/**
	 * Reads a big-endian four-byte value.
	 */
	
	protected int convertBytesToInteger(byte[] bytes, int index)
	{
		// Big-endian signed 32-bit read where only the top byte keeps its sign. Bytes 0x00 0x00
		// 0x01 0x02 give 258, and a top byte of 0x80 or more gives a negative result.
		return (bytes[index + 3] < 0 ? bytes[index + 3] + 256 : (int)bytes[index + 3])
				+ (bytes[index + 2] < 0 ? bytes[index + 2] + 256 : (int)bytes[index + 2]) * 256
				+ (bytes[index + 1] < 0 ? bytes[index + 1] + 256 : (int)bytes[index + 1]) * 65536
				+ bytes[index] * 16777216;
	}
	
	/**
	 * Reads the indexed color table, mapping each index to its color.
	 *
	 * @return			Map of color index strings to colors.
	 */
	
	protected HashMap<String, Color> indexColor()
	{
		ConvertType converter = new ConvertType();
		// The table is read on every call, and paint calls this each time. Its location comes from
		// fxc.home, or "../.." when that property is unset.
		File file = new File(System.getProperty("fxc.home", "../..") +
				"/fsl/data/config/fxc-rgb.txt");
		ConfigTable table = new ConfigTable(file);
		HashMap<String, Color> colors = new HashMap<String, Color>();
		int lineCount = table.getLineCount();
		for (int index = 0; index < lineCount; index++)
		{
			String[] line = table.getLine(index);
			if (line != null)
			{
				// Five fields are required even though the fifth is not used. Short lines are
				// reported on standard output and skipped.
				if (line.length < 5)
				{
					System.out.println("line " + (index + 1) +
							": bad color specifier: " +
							"should be \"index redValue greenValue blueValue " +
							"description\".");
				}
				else
				{
					String colorIndex = line[0];
					int red = converter.StrToint(line[1]);
					int green = converter.StrToint(line[2]);
					int blue = converter.StrToint(line[3]);
					// When an index appears twice, the later line wins.
					colors.put(colorIndex, new Color(red, green, blue));
				}
			}
		}
		return colors;
	}
	
	/**
	 * Reports whether items of a display class are shown at the current
	 * zoom level.
	 */
	
	protected boolean isDisplayClassAcceptable(short displayClass)
	{
		// Higher display classes need more pixels per 100 km, so they appear only as the view
		// zooms in. With pixelsPer100km at 20, class 15 is shown and class 30 is not. The field
		// stays at 50 until the first paint or conversion sets it.
		return displayClass <= pixelsPer100km;
	}
	
	/**
	 * Converts a coordinate pair in the byte array to display coordinates.
	 *
	 * @param	rawBytes			Byte array.
	 * @param	index				Index of the coordinate pair.
	 * @param	base				Base point for offsets, or null.
	 * @param	latLon				Whether coordinates are latitude/longitude.
	 * @param	relative			Whether relative scaling applies.
	 * @param	longCoordinates		Whether coordinates are four bytes each.
	 * @param	result				Point to receive the result, or null.
	 * @return						The display point.
	 */
	
	protected Point getDisplayCoordinates(byte[] rawBytes, int index, Point base,
			boolean latLon, boolean relative, boolean longCoordinates, float unitScale,
			float sx, float sy, float unitScale2, float csx, float csy, float siLatx,
			float siLaty, float scLatx, float scLaty, Point result)
	{
		if (result == null)
		{
			result = new Point();
		}
		int x = longCoordinates ? convertBytesToInteger(rawBytes, index) :
			(int)convertBytesToShort(rawBytes, index);
		int y = longCoordinates ? convertBytesToInteger(rawBytes, index + 4) :
			(int)convertBytesToShort(rawBytes, index + 2);
		// With a reference point, the values are pixel offsets added without scaling, and both
		// latLon and relative are ignored.
		if (base != null)
		{
			result.x = x + base.x;
			result.y = y + base.y;
		}
		else
		{
			float worldX;
			float worldY;
			if (!relative && latLon)
			{
				// Short values are divided by 60 and long ones by 3,600,000. The y value is
				// negated and passed first, x second. Short y = -2400 and x = 6000 give 40.0 and
				// 100.0.
				float[] xy = coordXfm.latLonToXY(y / (longCoordinates ? -3.6E06f : -60.0f),
						x / (longCoordinates ? 3.6E06f : 60.0f));
				worldX = (xy[0] - siLatx) * scLatx;
				worldY = (xy[1] - siLaty) * scLaty;
			}
			else
			{
				worldX = x;
				worldY = y;
			}
			// Relative coordinates use the unzoomed scale, so zoom, zoomX and zoomY do not move
			// them.
			if (relative)
			{
				result.x = (int)((worldX - csx) * unitScale2 + aspectCorrectionX);
				result.y = (int)((worldY - csy) * unitScale2 + aspectCorrectionY);
			}
			else
			{
				result.x = (int)((worldX - sx) * unitScale + aspectCorrectionX);
				result.y = (int)((worldY - sy) * unitScale + aspectCorrectionY);
			}
		}
		// The passed point is changed in place and returned, so callers can reuse one Point.
		return result;
	}
}
