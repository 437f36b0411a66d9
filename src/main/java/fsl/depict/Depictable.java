/*
 * Base class for a displayable product: it holds the raw product bytes, a key, a compression code
 * and a legend string, and leaves the drawing to subclasses through three abstract paint methods.
 * The file constructor either downloads a WFS response and converts it with WFSData, or builds the
 * legend from the file name and rewrites it using the product model's plane and the projection.
 * The display setters store their values in transient fields and call the
 * flushDisplayDependentData hook only when a value actually changes. Two static factories create
 * subclasses through reflection, and AnnotationGrid splits the display into cells with a
 * one-bit-per-cell occupancy map.
 */
package fsl.depict;

import fsl.util.BufferManager;
import fsl.util.ByteBufferOutputStream;
import fsl.util.Configurator;
import fsl.util.CoordConverter;
import fsl.util.CoordXfm;
import fsl.util.DisplayPalette;
import fsl.util.DisplayProperties;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.ProductInfo;
import fsl.util.ScaleInfo;
import fsl.util.WFSData;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLConnection;

public abstract class Depictable implements Serializable, Cloneable
{
	/**
	 * Splits a display of the given size into roughly 25-pixel cells and records which cells are
	 * taken; cells are addressed as (col, row) in both the bounds array and the bitmap.
	 */
	public static class AnnotationGrid {
		protected static final int CELL_DIMENSION = 25 ;
		protected int numberOfCellsHoriz ;
		protected int numberOfCellsVert ;
		protected int cellWidth ;
		protected int cellHeight ;
		protected Rectangle[][] cellsBounds ;
		protected byte[] cellsUsed ;

		public AnnotationGrid (int width, int height) {
			double temp ;
			int row, col ;
			int x, y ;

			// The cell count is rounded down, and cellWidth is the floor of width divided by the
			// count; for example, width 110 gives 4 cells of width 27.
			numberOfCellsHoriz = width / CELL_DIMENSION ;
			temp = (double)width / (double)numberOfCellsHoriz ;
			if (temp != (double)CELL_DIMENSION)
				temp = Math.floor (temp) ;
			cellWidth = (int)temp ;

			numberOfCellsVert = height / CELL_DIMENSION ;
			temp = (double)height / (double)numberOfCellsVert ;
			if (temp != (double)CELL_DIMENSION)
				temp = Math.floor (temp) ;
			cellHeight = (int)temp ;

			// The last column and the last row absorb the leftover pixels so the cells cover the
			// whole area; for example, width 110 gives 27 + 110 - 108 = 29 for the right-edge
			// cell.
			int rightEdgeCellWidth = cellWidth + width - (cellWidth * numberOfCellsHoriz) ;
			int bottomEdgeCellHeight = cellHeight + height - (cellHeight * numberOfCellsVert) ;

			// The array is indexed [col][row], the reverse of the loop nesting, so getCellBounds
			// takes the column first.
			cellsBounds = new Rectangle[numberOfCellsHoriz][numberOfCellsVert] ;
			y = 0 ;
			for (row = 0 ; row < numberOfCellsVert ; row++) {
				x = 0 ;
				for (col = 0 ; col < numberOfCellsHoriz ; col++) {
					cellsBounds[col][row] = new Rectangle (x, y,
							(col == numberOfCellsHoriz - 1) ? rightEdgeCellWidth : cellWidth,
							(row == numberOfCellsVert - 1) ? bottomEdgeCellHeight : cellHeight) ;
					x += cellWidth ;
				}
				y += cellHeight ;
			}

			// Holds one bit per cell, rounded up to whole bytes; for example, 4 x 3 = 12 cells
			// gives (12 + 7) / 8 = 2 bytes.
			cellsUsed = new byte[(numberOfCellsHoriz * numberOfCellsVert + 7) / 8] ;
			return ;
		}

		public int getNumberOfCellsHorizontally () {
			return numberOfCellsHoriz ;
		}

		public int getNumberOfCellsVertically () {
			return numberOfCellsVert ;
		}

		public int getCellWidth () {
			return cellWidth ;
		}

		public int getCellHeight () {
			return cellHeight ;
		}

		public Rectangle getCellBounds (int col, int row) {
			return cellsBounds[col][row] ;
		}

		public boolean isCellOccupied (int col, int row) {
			// Cells are numbered row by row; with 4 columns, (col 2, row 1) is cell 6, which is
			// bit 6 of byte 0.
			int cell = (row * numberOfCellsHoriz) + col ;
			return ((cellsUsed[cell / 8] >> (cell % 8)) & 1) == 1 ;
		}

		public void setCellOccupied (int col, int row) {
			int cell = (row * numberOfCellsHoriz) + col ;
			cellsUsed[cell / 8] |= (1 << (cell % 8)) ;
		}
	}

	/**
	 * The configured value is multiplied by 1000 to get milliseconds, and it is applied to WFS
	 * reads only when it is zero or more.
	 */
	protected static final int WEBSERVICE_URLCONNECTION_READTIMEOUT =
		1000 * Configurator.getConfigurator().getAsInteger ("WEBSERVICEURLCONNECTIONREADTIMEOUT") ;
	/**
	 * data, key, compression and legend are the serialized state; every field marked transient
	 * below is display state that is rebuilt through the setters.
	 */
	protected byte[] data ;
	protected long key ;
	protected int compression ;
	protected String legend ;

	protected transient Color color ;
	protected transient DisplayPalette palette ;
	protected transient double magnification ;
	protected transient double density ;
	protected transient int width ;
	protected transient int height ;
	protected transient LocalizationInfo localization ;
	protected transient ScaleInfo scale ;
	protected transient CoordXfm coordXfm ;
	protected transient float zoom ;
	protected transient float zoomX ;
	protected transient float zoomY ;
	protected transient int aspectCorrectionX ;
	protected transient int aspectCorrectionY ;
	protected transient DisplayProperties properties ;

	public static Depictable createDepictable (Class<?> depictableClass) {
		try {
			// Needs a public no-argument constructor; any failure is logged and the method returns
			// null rather than throwing.
			Constructor<?> constructor = depictableClass.getConstructor ((Class<?>[])null) ;
			return (Depictable)constructor.newInstance ((Object[])null) ;
		} catch (Exception ex) {
			if (ex instanceof NoSuchMethodException)
				Logger.logProblem ("Class " + depictableClass + " specified as depictable " +
						"type does not have a public constructor taking " +
						"no arguments.") ;
			else
				Logger.logBug ("BUG", ex) ;

			return null ;
		}
	}

	public static Depictable createDepictable (Class<?> depictableClass, long key, File file,
			int compression, ProductInfo productInfo)
		throws InterruptedException {
		try {
			Class<?>[] argumentTypes = new Class<?>[4] ;
			argumentTypes[0] = Long.TYPE ;
			argumentTypes[1] = File.class ;
			argumentTypes[2] = Integer.TYPE ;
			argumentTypes[3] = ProductInfo.class ;

			// Needs a public (long, File, int, ProductInfo) constructor, matched through the
			// primitive types Long.TYPE and Integer.TYPE.
			Constructor<?> constructor = depictableClass.getConstructor (argumentTypes) ;
			Object[] arguments = new Object[4] ;
			arguments[0] = new Long (key) ;
			arguments[1] = file ;
			arguments[2] = new Integer (compression) ;
			arguments[3] = productInfo ;
			return (Depictable)constructor.newInstance ((Object[])arguments) ;
		} catch (Exception ex) {
			// Reflection wraps exceptions thrown by the constructor in InvocationTargetException,
			// so an interrupt is unwrapped and rethrown to let cancellation reach the caller;
			// every other failure is logged and returns null.
			if (ex instanceof InterruptedException)
				throw (InterruptedException)ex ;
			else if (ex instanceof InvocationTargetException && ex.getCause() instanceof InterruptedException)
				throw (InterruptedException)ex.getCause() ;
			else if (ex instanceof NoSuchMethodException)
				Logger.logProblem ("Class " + depictableClass + " specified as depictable " +
						"type does not have a public constructor taking " +
						"the arguments (long, File, int, ProductInfo).") ;
			else
				Logger.logBug ("BUG", ex) ;

			return null ;
		}
	}

	public Depictable () {
		data = null ;
		key = 0L ;
		compression = 0 ;
		legend = null ;
		color = null ;
		palette = null ;
		magnification = 1.0 ;
		density = 1.0 ;
		zoom = 1.0F ;
		properties = null ;
		return ;
	}

	/** Creates a depictable from a file, or from a Web Feature Service when the path is a WFS request. */
	public Depictable (long key, File file, int compression, ProductInfo productInfo)
		throws InterruptedException {
		int index ;

		data = null ;
		this.key = key ;
		this.compression = compression ;
		legend = null ;
		color = null ;
		palette = null ;
		magnification = 1.0 ;
		density = 1.0 ;
		zoom = 1.0F ;
		properties = null ;

		if (file != null) {
			// A path containing "service=wfs" in any letter case is treated as a WFS request, and
			// the legend rules below are skipped for it.
			if (file.getPath().toLowerCase().contains("service=wfs")) {
				// Wfs server
				Logger.logDebug ("Trying to process data from a Web Feature Service") ;
				DepictableWFS (key, file, compression, productInfo) ;

			} else { // We are not trying to read a WFS
				String name = file.getName() ;
				// Cuts the name at the last '.' or '_', whichever comes later; for example,
				// "Icing_Prob.gif" becomes "Icing Prob" and "Icing_Prob" becomes "Icing", and
				// after that '_' becomes a space and '-' becomes '/'.
				for (index = name.length() - 1 ; index >= 0 ; index--)  {
					if (name.charAt (index) == '.' || name.charAt (index) == '_') {
						legend = name.substring (0, index) ;
						legend = legend.replace ('_', ' ') ;
						legend = legend.replace ('-', '/') ;
						break ;
					}
				}

				if (legend == null) {
					legend = name.replace ('_', ' ') ;
					legend = legend.replace ('-', '/') ;
				}

				if (productInfo != null && productInfo.getProductModel() != null) {
					String pm = productInfo.getProductModel().getPlanes() ;
					if (pm != null) {
						String planeString = null ;
						String legendReplacementString = null ;

						// Applies when the last five characters of the plane start with "Line" and
						// the final character is not 'A'; for example, plane "LineC" replaces
						// "LineA" in the legend with "LineC".
						if (pm.length() >= 5 && pm.substring (pm.length() - 5).startsWith ("Line") && pm.charAt (pm.length() - 1) != 'A') {
							// pm is LineX where X is not A --> Line...(X)...<line>
							planeString = "LineA" ;
							legendReplacementString = "Line" + pm.charAt (pm.length() - 1) ;
						} else if (pm.startsWith ("point")) {
							// pm is pointX
							planeString = (pm.charAt (pm.length() - 2) == '-') ? "point/A" : "pointA" ;
							legendReplacementString = "point" + pm.charAt (pm.length() - 1) ;
						} else {
							// pm is not LineX or pointX. Is it an unusual custom product?
							index = 0 ;
							// Linear search for an exact match of the plane among the
							// cross-section names; if one matches, that name replaces "LineA" in
							// the legend.
							while (index < CROSS_SECTION_LAT_LONG_STRINGS.length &&
									!CROSS_SECTION_LAT_LONG_STRINGS[index].equals (pm))
								index++ ;

							if (index < CROSS_SECTION_LAT_LONG_STRINGS.length) {
								// pm is a special custom (lat/long)
								planeString = "LineA" ;
								legendReplacementString = CROSS_SECTION_LAT_LONG_STRINGS[index] ;
							}
						}

						// Strip the frontspace text from the legend string
						if ((productInfo.getProjection() == 4) ||
								(productInfo.getProjection() == 5)) {

							Logger.logDebug ("Current Legend: " + legend + " :::::::::::::") ;

							String lineString = "Tser" ;
							String tSectionString = "Tsect" ;
							String closeParen = ")" ;
							int lineAIndex = legend.indexOf (closeParen) ;
							if (lineAIndex > 0) {
								// Keep the legend up to and including the closing parenthesis
								legend = legend.substring (0, lineAIndex + 1) ;

							} else if (legend.indexOf (lineString) >= 0 || legend.indexOf (tSectionString) >= 0) {
								// Tser or Tsect found without a ( )
								legend = legend.substring (0, 5) ;

							}

							Logger.logDebug ("New Legend: " + legend + " :::::::::::::::::") ;
						}

						if (planeString != null) {
							index = legend.indexOf (planeString) ;
							// Only the first occurrence is replaced; for example, "Temp LineA 300"
							// with plane "LineC" becomes "Temp LineC 300".
							if (index != -1) {
								legend = legend.substring (0, index) + legendReplacementString +
									legend.substring (index + planeString.length()) ;
							}
						}
					}
				}

				index = 0 ;
				int legendSize = legend.length() ;
				// The first 18 characters, the length of "NCWF2 Surface Wind", are replaced by
				// "NCWF2 MOVEMENT", and the rest of the legend is kept.
				if ((index = legend.indexOf ("NCWF2 Surface Wind")) != -1) {
					// NCWF2
					legend = "NCWF2 MOVEMENT" + legend.substring (18) ;
				} else if (legend.indexOf ("TS PROB FCST") != -1) {
					// Probabilistic Tstorm
					legend = legend.substring (0, legendSize - 4) ;

					// Shorten the forecast period in the legend
					if (legend.indexOf ("30min") != -1) {
						// The characters at fixed positions 32 to 34 are replaced with the
						// upper-case period text, so this relies on the legend having a fixed
						// layout.
						legend = legend.substring (0, 32) + "30MIN" +
								legend.substring (35) ;

					} else if (legend.indexOf ("90min") != -1) {
						legend = legend.substring (0, 32) + "90MIN" +
								legend.substring (35) ;
					}
				}
			} //end of else non wfs
		}// end of if file not null
	}

	/**
	 * Fetches the WFS response into data and then replaces it with the converted form; the path
	 * has to carry the request URL and a legend joined by the marker string.
	 */
	private void DepictableWFS (long key, File file, int compression, ProductInfo productInfo)
		throws InterruptedException
	{
		// Grab data for the service
		this.key = key ;
		this.compression = compression ;

		if (file != null) {
			// Read the WFS data from the server and convert it to dgm
			// Parse URL and legend:
			String[] s = file.getPath().split ("7split4LegendHere7")	;
			String requestURL = s[0];
			// When called from the file constructor, legend has just been set to null, so the
			// legend that comes with the request is the one used there.
			if (legend == null) {
				// An already set legend takes precedence over the one supplied with the request
				legend = s[1] ;
			} 
			
			
			long timer0 = 0 ;
			URL url = null ;
			try {
				// Create URL String
				// Turn file separators back into URL slashes.
				String url_str =  requestURL.replace(File.separatorChar, '/') ;				// restore http:// if the path collapsed it to http:/
				if ( url_str.startsWith ("http://") == false) {
					url_str = url_str.replace ("http:/", "http://") ;
				}

				Logger.logDebug ("URL STRING: " + url_str) ;
				url = new URL(url_str );
				// get the actual data.
				URLConnection urlcon = url.openConnection() ;
				// The timeout is applied only when it is zero or more; URLConnection treats 0 as
				// no limit.
				if (WEBSERVICE_URLCONNECTION_READTIMEOUT >= 0)
					urlcon.setReadTimeout (WEBSERVICE_URLCONNECTION_READTIMEOUT) ;
				timer0 = System.currentTimeMillis(); 
				// setup I/O streams
				InputStream inStream = urlcon.getInputStream();				
				// extract string from stream.
				Logger.logDebug ("Starting to read from URL STRING") ;				
				ByteBufferOutputStream baos =
					new ByteBufferOutputStream (65536, BufferManager.getBufferManager()) ;
				byte[] bytes = new byte[16384] ;
				int nbr = 0 ;

				// Reads 16 KB chunks into a growable buffer until end of stream, and each chunk is
				// logged.
				while ((nbr = inStream.read (bytes)) != -1) {
					baos.write (bytes, 0, nbr) ;
					Logger.logVerbose ("Read " + nbr + (nbr == 1 ? " byte " : " bytes ") +
							"from URL (total so far is " + baos.size() + ").") ;
				}

				// Copies exactly the number of bytes written out of the backing buffer into a new
				// array of that size.
				this.data = new byte[baos.size()] ;
				baos.getBuffer().get (this.data) ;
				baos.close() ;
				inStream.close() ;
				long timer1 = System.currentTimeMillis(); 
				long totalTime = (timer1-timer0)  ;
				// The timing is logged as comma-separated fields: a tag, a stage name, a byte
				// count and the elapsed milliseconds.
				Logger.logDebug(",wfsTimeMetric,wfsFeatures Data Download," + Integer.toString(data.length) + "," + totalTime) ;


				Logger.logDebug ("Finished read of URL STRING") ;
			}	catch (InterruptedIOException ex) {
				Logger.logProblem ("Interrupted while reading data from " + url.toString() + ": " + ex) ;
				throw (new InterruptedException()) ;
			}	catch (Exception ex) {
				Logger.logProblem ("Error reading data from " + url.toString() + ": " + ex) ;
				Logger.logBug ("Error reading data from " + url.toString() + ".", ex) ;
			}
			
					
			//we now have data as an xml document in byte[] form so we need to read it create a doc object, parse the document
			// and translate it into dgm
			timer0 = System.currentTimeMillis() ;
			// Parses the downloaded XML bytes; translate_wfsxmltodgm returns the converted bytes,
			// which overwrite data, and the feature count is used only for the timing log.
			WFSData myDoc = new WFSData(this.data) ;
			
			this.data = myDoc.translate_wfsxmltodgm() ;  // this.data now contains the dgm string rep
			long timer1 = System.currentTimeMillis() ;
			long totalTime = (timer1-timer0)  ;
			int objects = myDoc.getNumberOfFeatures() ;
			Logger.logDebug(",wfsTimeMetric,Doc object, parse, xlate to dgm," + Integer.toString(objects) + "," + totalTime) ;
		}
	}

	/**
	 * Shallow copy: the clone shares the same data array, and super.clone already copies the
	 * transient display fields too. On failure the error is logged and null is returned.
	 */
	public Object clone()
	{
		Depictable retval ;

		retval = null ;
		try {
			retval = (Depictable)super.clone() ;
			retval.key = this.key ;
			retval.legend = this.legend ;
			retval.data = this.data ;
			retval.compression = this.compression ;
		} catch (Exception ex) {
			Logger.logBug ("Clone error.", ex) ;
		}

		return retval ;
	}

	public long getKey () {
		return key ;
	}

	public String getLegend ()
	{
		// Returns the placeholder text while no legend is set, which matches the text the legend
		// painters fall back to.
		return ((legend == null) ? "Product Not Loaded" : legend) ;
	}

	public boolean hasAnnotations () {
		return false ;
	}

	/** Override to provide descriptive text for annotations.  The default
	  implementation returns null. */
	public String getDescriptiveTextFor (Point point, CoordConverter converter) {
		return null ;
	}

	public void setDisplaySize (int width, int height)
	{
		int dim ;
		// Returns early when the size is unchanged so cached display data is not flushed
		// needlessly.
		if (width == this.width && height == this.height)
			return ;

		this.width = width ;
		this.height = height ;
		// The offsets center a square of side min(width, height); for example, 800 x 600 gives an
		// x offset of (800 - 600) / 2 = 100 and a y offset of 0.
		dim = (width > height ? height : width) ;
		if (width > dim) {
			aspectCorrectionX = (width - dim) / 2 ;
			aspectCorrectionY = 0 ;
		} else {
			aspectCorrectionX = 0 ;
			aspectCorrectionY = (height - dim) / 2 ;
		}
		flushDisplayDependentData() ;
		return ;
	}

	public void setLocalization (LocalizationInfo localization)
	{
		// Checks identity first and then equals, so passing null when a localization is set still
		// goes on and builds a CoordXfm from null.
		if (localization == this.localization)
			return ;
		else if (localization != null && localization.equals (this.localization))
			return ;

		this.localization = localization ;
		coordXfm = new CoordXfm (localization) ;
		flushDisplayDependentData() ;
		return ;
	}

	public void setScale (ScaleInfo scale)
	{
		// scale must not be null because equals is called on it; the transform is updated only if
		// a localization has already created one.
		if (scale.equals (this.scale))
			return ;

		this.scale = scale ;
		if (coordXfm != null)
			coordXfm.setScale (scale.getIdentifier()) ;
		flushDisplayDependentData() ;
		return ;
	}

	public void setZoom (float zoom, float zoomX, float zoomY)
	{
		// Exact float comparison: any change to any of the three values flushes the display data.
		if (zoom == this.zoom && zoomX == this.zoomX && zoomY == this.zoomY)
			return ;

		this.zoom = zoom ;
		this.zoomX = zoomX ;
		this.zoomY = zoomY ;
		flushDisplayDependentData() ;
		return ;
	}

	public void setDisplayProperties (DisplayProperties properties)
	{
		if (properties == this.properties)
			return ;
		else if (properties != null && properties.equals (this.properties))
			return ;

		this.properties = properties ;
		flushDisplayDependentData() ;
		return ;
	}

	public void setColor (Color color)
	{
		// color, palette, density and magnification are stored without calling
		// flushDisplayDependentData.
		this.color = color ;
		return ;
	}

	public void setPalette (DisplayPalette palette)
	{
		this.palette = palette ;
		return ;
	}

	public void setDensity (double density)
	{
		this.density = density ;
		return ;
	}

	public void setMagnification (double magnification)
	{
		this.magnification = magnification ;
		return ;
	}

	public boolean isEmpty () {
		return (data == null) ;
	}

	public void annotationSizesChanged ()
	{
		return ;
	}

	public String toString ()
	{
		// Produces, for example, "depictable (1 byte)", "depictable (2048 bytes)" or "depictable
		// (0 bytes)" when data is null.
		return (("depictable (" +
			((data == null) ? "0 bytes)" : (data.length +
				((data.length == 1) ? " byte)" : " bytes)"))))) ;
	}
	
	public Rectangle getLegendBounds (Graphics g, int baseOffset)
	{
		String legend ;
		int width ;
		int height ;
		int textX ;
		int textY ;
		
		// An empty legend means no legend is shown, so the method returns null; a null legend uses
		// the placeholder text.
		if (this.legend == null)
			legend = "Product Not Loaded" ;
		else if (this.legend.length() == 0)
			return null ;
		else
			legend = this.legend ;
	
		g.setFont (FONT) ;
		width = g.getFontMetrics().stringWidth (legend) ;
		height = g.getFontMetrics().getHeight() ;
		// Right-aligns the text 10 pixels from the right edge, and moves it to x = 10 if it would
		// start off-screen; for example, width 800 and a text width of 120 give x = 670.
		textX = (this.width - 10) - width ;
		if (textX < 0)
			textX = 10 ;
		// The top is the baseline minus the ascent, so this rectangle covers the text that
		// paintLegend draws with its baseline at height - baseOffset.
		textY = (this.height - baseOffset) - g.getFontMetrics().getAscent() ;
		return new Rectangle (textX, textY, width, height) ;
	}
	
	public void paintLegend (Graphics g, Color color, int baseOffset)
	{
		String legend ;
		int width ;
		int textX ;
		
		// Uses the same legend, font and x placement as getLegendBounds so the painted text and
		// the reported bounds stay in step.
		if (this.legend == null)
			legend = "Product Not Loaded" ;
		else if (this.legend.length() == 0)
			return ;
		else
			legend = this.legend ;

		g.setColor (color) ;
		g.setFont (FONT) ;
		width = g.getFontMetrics().stringWidth (legend) ;
		textX = (this.width - 10) - width ;
		if (textX < 0)
			textX = 10 ;
		g.drawString (legend, textX, this.height - baseOffset) ;
		return ;
	}
	
	/**
	 * Subclasses draw the product itself; the AnnotationGrid passed in can be shared across the
	 * annotation passes.
	 */
	public abstract Image paint (Graphics g, ProductVisualInfo info,
		DepictableDisplayProperties properties, ImageObserver observer,
		AnnotationGrid grid) ;

	public abstract Image paintPrimaryAnnotations (Graphics g, ProductVisualInfo info,
		DepictableDisplayProperties properties, ImageObserver observer,
		AnnotationGrid grid) ;

	public abstract Image paintOtherAnnotations (Graphics g, ProductVisualInfo info,
		DepictableDisplayProperties properties, ImageObserver observer,
		AnnotationGrid grid) ;

	protected byte[] readFileOrURL (File file)
		throws InterruptedException
	{
		int len ;
		String str ;
		URL url ;
		byte[] bytes ;
		InputStream in ;
		FileInputStream fin ;
		ByteBufferOutputStream baos ;

		bytes = null ;
		if (file != null)
		{
			str = file.getPath() ;
			// A path starting with "http:" is fetched over HTTP; any other path is read as a local
			// file.
			if (str.length() >= 5 && str.substring (0, 5).equals ("http:"))
			{
				// URL
				url = null ;
				str = str.replace (File.separatorChar, '/') ;
				if (str.startsWith ("http://") == false)
					str = "http://" + str.substring (str.indexOf ("http:/") + 6) ;
				try
				{
					// Unlike the WFS read, no read timeout is set on this connection.
					url = new URL (str) ;
					in = url.openConnection().getInputStream() ;
					Logger.logDebug ("Starting to read from " + url.toString() + "...") ;
					baos = new ByteBufferOutputStream (65536, BufferManager.getBufferManager()) ;
					bytes = new byte[16384] ;
					len = 0 ;
					while ((len = in.read (bytes)) != -1)
					{
						baos.write (bytes, 0, len) ;
						Logger.logVerbose ("Read " + len + (len == 1 ? " byte " : " bytes ") +
							"from URL (total so far is " + baos.size() + ").") ;
					}
					bytes = new byte[baos.size()] ;
					baos.getBuffer().get (bytes) ;
					baos.close() ;
					Logger.logDebug ("Finished read of " + url.toString() + ".") ;
					in.close() ;
				}
				catch (InterruptedIOException ex)
				{
					Logger.logProblem ("Interrupted while reading data from " + url.toString() + ": " + ex) ;
					// An interrupted read becomes an InterruptedException; other errors are logged
					// and give a null result.
					throw (new InterruptedException()) ;
				}
				catch (Exception ex)
				{
					Logger.logProblem ("Error reading data from " + url.toString() + ": " + ex) ;
					bytes = null ;
				}
			}
			else
			{
				// File
				try
				{
					// A file of length zero (or one that does not exist, which also reports 0)
					// gives null, and the contents are read with a single read call.
					len = (int)file.length() ;
					if (len > 0)
					{
						bytes = new byte[len] ;
						fin = new FileInputStream (file) ;
						fin.read (bytes) ;
						fin.close() ;
					}
				}
				catch (Exception ex)
				{
					Logger.logProblem ("Error reading data from " + str + ": " + ex) ;
					bytes = null ;
				}
			}
		}

		return bytes ;
	}

	/**
	 * Hook run by the display setters whenever the size, localization, scale, zoom or display
	 * properties change; it does nothing here.
	 */
	protected void flushDisplayDependentData ()
	{
		return ;
	}

	protected void setLegend (String legend)
	{
		this.legend = legend ;
		return ;
	}

	/**
	 * Shared by getLegendBounds and paintLegend so the measured size matches the drawn text.
	 */
	protected static final Font FONT = new Font ("Helvetica", Font.PLAIN, 12) ;

	/** Plane names of custom cross sections, matched against the planes of the product model
	 * and put into the legend in place of "LineA". **/
	protected static final String[] CROSS_SECTION_LAT_LONG_STRINGS = {
		"37.5N",
		"40.0N",
		"42.5N",
		"108.0W",
		"104.0W",
		"100.0W"
	} ;
}
