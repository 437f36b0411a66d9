package fsl.depict;

import fsl.util.CoordConverter;
import fsl.util.CoordXfm;
import fsl.util.DisplayCoordConverter;
import fsl.util.LatLong;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.Packer;
import fsl.util.ProductInfo;
import fsl.util.SatInfo;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;

public class IFFDepictable extends MappedRasterDepictable
{


  /**
   * Color label information (IFF subtype).
   */
  public static class IFFColorLabelInfo extends ColorLabelInfo
  {

    /**
     * Create a new color label information instance.
     *
     * @param captionLabel
     *   Caption label text.
     *
     * @param colorLabelFile
     *   Color table label file. This is allowed to be <code>null</code>, in
     *   which case no color labels are available.
     */
    public IFFColorLabelInfo(String captionLabel, File colorLabelFile) {

      this.captionLabel = captionLabel;
      if (colorLabelFile == null)
        return;

      String fileString = null;
      try {
        // The file length is cast to int and the whole file is read in a single call.
        int fileLength = (int)colorLabelFile.length();
        if (fileLength > 0) {
          FileInputStream is = new FileInputStream(colorLabelFile);
          byte[] b = new byte[fileLength];
          is.read(b);
          is.close();
          fileString = new String(b);
        }
      } catch (Exception e) {
        Logger.logProblem("Cannot read in ICT file: " + e);
      }
      if (fileString == null)
        return;

      // StringTokenizer drops empty tokens, so blank lines between CR/LF never reach the loop. A
      // whitespace-only line trims to empty and still uses up a color slot.
      StringTokenizer st = new StringTokenizer(fileString, "\r\n");
      labels = new String[256];
      longLabels = new String[256];
      int i;
      // Line n describes color n, up to 256 lines.
      for (i = 0; i < 256 && st.hasMoreTokens(); i++) {
        String line = st.nextToken().trim();
        if (line.length() == 0)
          continue;

        // Skip past the first three tokens on the line. If the line contains
        // less than three tokens, don't bother to parse it.

        int spaceCount = 0;
        int lastTokLoc = 0;
        // Each single space counts, so two spaces in a row count as two token breaks.
        while (spaceCount < 3) {
          lastTokLoc = line.indexOf(' ', lastTokLoc);
          if (lastTokLoc == -1)
            break;
          spaceCount++;
          lastTokLoc++;
        }
        // A line with fewer than three spaces ends parsing, leaving i below 256.
        if (spaceCount < 3)
          break;

        // What follows the first three tokens is the color value label. The
        // label may contain spaces, so we definitely want "the rest of the
        // line" in this case.

        String label = line.substring(lastTokLoc).trim();

        // The units (such as "mb") are just tacked on to the end of the label.
        // To get the units, find the last digit in the string; whatever follows
        // it is the units field.

        int dashPos = label.length() - 1;
        // dashPos ends on the last digit, or -1 if there is none. For "10 mb" it is 1: the long
        // label is "10" and the units are " mb", leading space included.
        while (dashPos >= 0 && !Character.isDigit(label.charAt(dashPos)))
          dashPos--;

        // Take the units from the first label after color #0 that has any.

        if (units == null && i > 0 && dashPos > -1 && dashPos < label.length() - 1)
          units = label.substring(dashPos+1);

        // The long label is for the color bar, and can, and will, contain
        // characters that the number parsing will get irritated by. The short
        // label is the leading numeric part of the label.

        longLabels[i] = label.substring(0, dashPos+1).trim();
        int decimalPoint = 0;
        int noMinuses = 0;
        int j;
        // The short label keeps only a leading '<' or '>', a '-' at the start or right after that
        // sign, one '.', and digits up to one place after the point. '.' sets decimalPoint to 1
        // and each later digit raises it, so "12.345 mb" gives "12.3" and "<-5.25" gives "<-5.2".
        for (j = 0; j < label.length(); j++) {
          char c = label.charAt(j);
          if (!(Character.isDigit(c) && decimalPoint <= 1) &&
              !(c == '>' && j <= 0) &&
              !(c == '<' && j <= 0) &&
              !(c == '-' && (j == 0 || (j == 1 && noMinuses != 0))) &&
              !(c == '.' && decimalPoint <= 0))
            break;

          if (decimalPoint > 0)
            decimalPoint++;
          else if (c == '.')
            decimalPoint = 1;
          if (c == '>' || c == '<')
            noMinuses = 1;
        }
        labels[i] = label.substring(0, j);
        // longestLabel only considers colors 1..254.
        if (i > 0 && i < 255)
          if (longestLabel == -1 || labels[i].length() > labels[longestLabel].length())
            longestLabel = i;
      }
      // Fewer than 256 lines drops the short labels; longLabels is kept.
      if (i < 256) {
        Logger.logVerbose("Bad color table label file: only " + i + " valid labels found.");
        labels = null;
      }
      // The end colors borrow their neighbor's long label with "<" or ">" in front.
      if (longLabels[0] == null || longLabels[0].length() == 0)
        longLabels[0] = "<" + longLabels[1];
      if (longLabels[255] == null || longLabels[255].length() == 0)
        longLabels[255] = ">" + longLabels[254];
    }

  }



  private SatInfo satInfo = null;
  private static boolean AVA_SAT = false;


  /**
   * Color model for the image.
   */
  private transient IndexColorModel colorModel = null;

  /**
   * Image data (i.e., pixel values) for the image.
   */
  private transient byte[] imageData = null;

  /**
   * Image data (i.e., pixel values) for the color bar image.
   */
  private transient byte[] colorBarImageData = null;

  /**
   * Reusable CoordXfm implementation.
   */
  private transient CoordXfm coordXfm = null;

  /** object for AVA's special display */
  private DisplayCoordConverter converter = null;

  /** color values are set in color model,  used to determine
        if a pixel is blank */
  private int [] colorValues = new int[256];

  /**
   * Construct an instance of this class for the keyed product.
   *
   * @param key
   *   Product key.
   *
   * @param data
   *   Image data file.
   *
   * @param compression
   *   Packer compression.
   *
   * @param product
   *   Product information.
   *
   * @param colorLabelInfo
   *   Color label information.
   *
   * @exception InterruptedException
   *   Thrown when the thread running this constructor is interrupted.
   */
  public IFFDepictable
    (long key, File data, int compression, ProductInfo product,
     ColorLabelInfo colorLabelInfo)
    throws InterruptedException
  {
    super(key, data, compression, product, colorLabelInfo);
  }

  public IFFDepictable() {
        super();
  }

  /**
   * Cached pixel data and color model are cleared so the clone rebuilds them. colorValues is
   * copied so getRGBs on the clone cannot write into this array. coordXfm and converter stay
   * shared with the original.
   */
  public Object clone() {
    IFFDepictable c = null;
    try {
      c = (IFFDepictable) super.clone();
      c.colorModel = null;
      c.imageData = null;
      c.colorBarImageData = null;

      // Create a copy of the array containing the color model's color
      // values.
      c.colorValues = colorValues.clone();
    } catch (Exception e) {
      Logger.logBug("Clone error.", e);
    }
    return c;
  }

  /**
   * Set a color model to use for the image data. The method flushes
   * the image data for future use only if the new color model is
   * different from this object's current color model. Changing the
   * color model will in general require regenerating the pixel data
   * for the image.
   *
   * @param iCM
   *   Color model to use.
   */
  public void setColorModel(IndexColorModel iCM)	{
    // The same instance needs no work.
    if (iCM == colorModel) return;
    int mapSize;

    // Is the new color model actually different than the
    // current one?

    if (iCM == null || colorModel == null ||
        iCM.getMapSize() != colorModel.getMapSize()) {
      // They're different maps sizes, take the plunge.
    } else {
      // See if the actual RGB values are different
      for (mapSize = 0; mapSize < iCM.getMapSize(); ++mapSize) {
        if (iCM.getRGB(mapSize) != colorModel.getRGB(mapSize)) {
          // They're not the same colors
          break;
        }
      }
      if (mapSize == iCM.getMapSize()) {
        // The two maps are considered to be identical. Don't do anything.
        return;
      }
    }

    // Determine if just flushing the image or the image and its
    // underlying data (color model has a different transparent pixel
    // element).

    boolean justFlushImage = false;
    // If both models share the transparent pixel index, only the AWT images are dropped and
    // imageData is kept. A null on either side, or a different index, rebuilds the pixel data too.
    if (iCM != null && colorModel != null &&
        iCM.getTransparentPixel() == colorModel.getTransparentPixel()) {
      justFlushImage = true;
    }

    // Set the new color model.

    colorModel = iCM;

    // Invalidate the image

    Logger.logVerbose("Flushing " +
                              ((justFlushImage) ?
                                     "just the image."
                                   :
                                     "the image and its underlying " + "data."));
    if (justFlushImage) {
      image = null;
      colorBarImage = null;
    } else {
      flushDisplayDependentData();
    }
  }

  /**
   * Return descriptive text for the point at mouse location (x, y).
   * The descriptive text is the color label for the raw pixel value.
   *
   * @param p
   *   Mouse location. If the location does not intersect a pixel, then
   *   <code>null</code> is returned.
   *
   * @param converter
   *   Coordinate converter (not used).
   *
   * @return
   *   A label string consisting of the descriptive text for the pixel,
   *   followed by a space, followed by the units. For example, <code>"10
   *   mb"</code>.  A value of <code>null</code> is returned if no text is
   *   available.
   *
   */
  public String getDescriptiveTextFor(Point p, CoordConverter converter) {
    // Returns before any array access when there is no data or the point lies outside width x
    // height.
    if ( colorLabelInfo == null || colorLabelInfo.isEmpty() || 
         imageData == null || legend == null ||
         p.x < 0 || p.y < 0 || p.x >= width || p.y >= height ) 
    {
      return null;
    }
    int i = p.y * width + p.x;
    // Bytes are signed; adding 256 maps -128..-1 to 128..255 for the label lookup.
    int pixel = imageData[i];
    if (pixel < 0) {
      pixel += 256;
    }

    String colorLabel = colorLabelInfo.getColorLabel(pixel);
    // A missing label shows as "0". A space goes before the units only if the label does not
    // already end with one.
    if (colorLabel == null)
      colorLabel = "0";
    String unitsLabel = 
      colorLabel + (colorLabel.endsWith(" ") ? "" : " ") + colorLabelInfo.getUnits();

    return unitsLabel;
  }
   
 
  // Documentation inherited.
  protected void flushDisplayDependentData()
  {
    super.flushDisplayDependentData();
    colorBarImageData = null;
    imageData = null;
  }

  // Documentation inherited.
  protected void createImage()  {

    // imageData is rebuilt only after a flush. The AWT images are recreated on every call.
    if (imageData == null) {
      byte[] dataToDraw;
      if (compression != 0)
        dataToDraw = Packer.getPacker(compression).decodeData(data);
      else
        dataToDraw = data;

      // Get the color model's color values.  Find the transparent pixel or
      // color so as to fill in the image's transparent pixel.  This logic
      // assumes that the colors are identical form the transparent color back
      // to the start (colorValues[0]) of the colorModel.

      colorModel.getRGBs(colorValues);
      int i;
      if (colorModel.getTransparentPixel() == -1) {
        i = -1;
      } else {
        // Finds the first color whose RGB (alpha masked off) is nonzero; after the decrement, i is
        // the last index of the leading run of black entries. With entries 0..3 black and 4 not, i
        // = 3 and raw values 0..3 are drawn as 0. With no transparent pixel i stays -1 and nothing
        // is blanked.
        for (i = 0; (colorValues[i] & 0xffffff) == 0; i++)
          ;
        i--;
      }
      short[] b = new short[8];
      float sx = 0f;
      float sy = 0f;
      // Bytes are widened to 0..255 first, so 0x80 adds 128, not -128. Header bytes 00 00 02 00
      // give sx = 512.
      for (int j = 0; j < b.length; j++)
        b[j] = (short)(dataToDraw[j] + ((dataToDraw[j] < 0) ? 256 : 0));
      // The first eight bytes hold the raw width and height as big-endian ints.
      for (int j = 0, s = 1; j < 4; j++, s *= 256) {
        sx += (float)(b[3-j] * s);
        sy += (float)(b[7-j] * s);
      }
			    
      // ww is the shorter display side; the source is fitted to a square of this size.
      int ww = (width > height) ? height : width;
			    
      // L = (sx - sy)/2 and R = (sx + sy)/2 place the sy source rows in the middle of a square of
      // side sx. For sx=1024, sy=768: L=128, R=896.
      float L = 0.5f * (1 - sy/sx) * sx;
      float R = sx - L;
			    
      // Compensate for the aspect ratio so that the image (raw data) aspect
      // ratio is correct on the screen (display).

      float lzoomX = zoomX;
      float horizontalPixels = ww;
      float horizontalOffset = aspectCorrectionX;
      // When zoomed in, the full display width is used and the aspect offset dropped. lzoomX
      // shifts by half the width excess over height, divided by zoom.
      if (zoom > 1.0f) {
        horizontalPixels = width;
        horizontalOffset = 0f;
        lzoomX -= 0.5f * ((float)(width - height)) / zoom;
      }
      // dzoom is source pixels per display pixel: sx=1024, ww=512, zoom=2 gives 1.0. ozoom and
      // oozoom turn the pan offsets into source units.
      final float dzoom = sx/(ww*zoom);
      final float ozoom = lzoomX*sx/ww;
      final float oozoom = zoomY*sx/ww;
      float nzoom, noozoom;
      // If the top edge L lies past the panned start, the first nzoom display rows have no data
      // and are skipped. Otherwise reading starts noozoom rows into the source.
      if (L > oozoom) {
        nzoom = (L-oozoom)/dzoom;
        noozoom = 0f;
      } else {
        noozoom = oozoom - L;
        nzoom = 0f;
      }
      final float m1 = sx/zoom;
      final float Q;
      // Q is one past the last display row with source data. It is ww unless the bottom edge R is
      // reached first.
      if (R > (oozoom+m1)) {
        Q = ww;
      } else {
        Q = ww - (oozoom+m1 - R)/dzoom;
      }

      if (aspectCorrectionX == 0) {
        int clippedWidth = width;
      }

      // Set up the image data for use in the memory image source.

      imageData = new byte[width * height];
			    
      // One past the last pixel byte: 8 header bytes plus sx*sy pixels.
      int index1 = (int)(sx*sy)+8;
			    
      final int col_dsterStart = (int)((horizontalPixels - 1.0) * dzoom + ozoom);

      if (scale != null) {
        Logger.logDebug("IFFDepictable.paint - data.length = "+dataToDraw.length);
        scale.getParameters();
      }
      Logger.logDebug("IFFDepictable::paint()- depictKey : " + key);
	   	    
      // Get properties of image if it is a supported satellite image
      satInfo = (scale != null) ? getSatInfo(key, scale.getIndex(), (int) sx, (int) sy) : null;

      // Check if RGB flag is set, indicating this is an RGB image
      byte ver = dataToDraw[dataToDraw.length-1];
      boolean rgbStatus = false;
      if (scale != null) {
        rgbStatus = getSatStatus(scale.getIndex());
      }

      // Keys outside 7900..7980 never take the remapped path.
      if ((key < 7900 || key > 7980))
        rgbStatus = false;
      Point p1 = new Point();
      Point p2 = new Point();
      Point p3 = new Point();
      Point p4 = new Point();
      int maxx = -999999, minx = 999999, maxy = -999999, miny = 999999;
      byte [] [] rasterData = null;
      int px = 0, py = 0;
      float oldLLx = 0f, oldLLy = 0f, newURx = 0f, newURy = 0f;
      SatInfo langSatInfo = new SatInfo();
      int imageULx = 0, imageULy = 0;
      // AVA_SAT is static, so every instance sees the value from the most recent build of any
      // instance.
      AVA_SAT = false;

      // The remapped path needs a product name from getSatInfo, a scale, a nonzero trailing byte
      // and an index accepted by getSatStatus.
      if (satInfo != null && scale != null && (ver != (byte)0) && rgbStatus) {
        AVA_SAT = true;
        converter = new DisplayCoordConverter();
        // coordXfm is built once and reused; its scale is reset on each build.
        if (coordXfm == null) {
          coordXfm = new CoordXfm(LocalizationInfo.getLocalizationInfo("AVA"));
        }
        coordXfm.setScale(scale.getIdentifier());
        converter.setWorldCoordTransformer(coordXfm);
        converter.setZoom(zoom);
        converter.setZoomX(zoomX);
        converter.setZoomY(zoomY);
        converter.getWorldCoordTransformer().setScale(scale.getIdentifier());

        // Entries 8 and 9 are used as upper-left X/Y, and 10 and 11 as scale width/height.
        float [] params = converter.getWorldCoordTransformer().getParameters();
        converter.setScaleWidth(params[10]);
        converter.setScaleHeight(params[11]);
        converter.setUpperLeftX(params[8]);
        converter.setUpperLeftY(params[9]);
        converter.setDisplayWidth(width);
        converter.setDisplayHeight(height);

        // Get upper left hand screen coordinates from converter
        LatLong ul = new LatLong((float)satInfo.topleftLat, (float)satInfo.topleftLon);
        // All four corners are projected and their bounding box kept, since the projected outline
        // need not be axis-aligned.
        Point ulp = converter.convert(ul);
        maxx = ulp.x;
        minx = ulp.x;
        maxy = ulp.y;
        miny = ulp.y;
        // Get lower right hand screen coordinates from converter
        LatLong lr = new LatLong((float)satInfo.bottomrightLat, (float)satInfo.bottomrightLon);
        Point lrp = converter.convert(lr);
        maxx = (maxx > lrp.x ? maxx : lrp.x);
        minx = (minx < lrp.x ? minx : lrp.x);
        maxy = (maxy > lrp.y ? maxy : lrp.y);
        miny = (miny < lrp.y ? miny : lrp.y);
        // Get upper right hand screen coordinates from converter
        LatLong ur = new LatLong((float)satInfo.toprightLat, (float)satInfo.toprightLon);
        Point urp = converter.convert(ur);
        maxx = (maxx > urp.x ? maxx : urp.x);
        minx = (minx < urp.x ? minx : urp.x);
        maxy = (maxy > urp.y ? maxy : urp.y);
        miny = (miny < urp.y ? miny : urp.y);
        // Get lower left hand screen coordinates from converter
        LatLong ll = new LatLong((float)satInfo.bottomleftLat, (float)satInfo.bottomleftLon);
        Point llp = converter.convert(ll);
        maxx = (maxx > llp.x ? maxx : llp.x);
        minx = (minx < llp.x ? minx : llp.x);
        maxy = (maxy > llp.y ? maxy : llp.y);
        miny = (miny < llp.y ? miny : llp.y);

        // Find height and width of visible image on screen
        px = maxx - minx;
        py = maxy - miny;

        // Widen the visible region so that its aspect ratio matches the raw
        // image, keeping it centered horizontally.
        float sizeFactor = (float)px/(float)py;
        float newP = px / sizeFactor * (sx/sy);
        int pxAdj = ((int)newP - px) / 2;
        px = (int)newP;
        minx = minx-pxAdj;

        System.out.println("remap pix, piy = " + px + ", " + py);

        rasterData = new byte[py][px];
        // Initialize to clear
        for (int ii=0; ii<py; ii++) {
          for (int jj=0; jj<px; jj++) {
            rasterData[ii][jj] = (byte)0;
          }
        }

        // Find screen coordinates for image region based on unzoomed image
        // drawing process
        final float col_dst = sx/px;
        final float row_dst = sy/py;

        // Loop over screen pixels and fill in raster data with image 
        // and color data pixels
        for (int ii=0; ii<py; ii++) {
          int sty = (int)(row_dst*ii);
          for (int jj=0; jj<px; jj++) {
            final int stx = (int)(col_dst*jj);
            final int j = stx + sty*(int)sx +8;
            if (j < sx*sy+8) {
              // What pixels can be ignored?
              if ((char)dataToDraw[j] <= i) {
                // Don't display this pixel (set to black)
              } else {
                rasterData[ii][jj] = dataToDraw[j];
              }
            }
          }
        }
      } // end if for RGB image

      if (AVA_SAT) {
        // Find pixels from regridded image and place them in the overall image
        // so that they line up, properly shifted. Make sure that pixels not in
        // the region for this image are not drawn.
        for (int i1=0; i1<height; i1++) {
          for (int jj=0; jj<width; jj++) {
                // Pixels outside [minx,maxx) x [miny,maxy) are cleared. Inside it, the range check
                // keeps indices within rasterData.
                if ((i1 < miny || i1 >= maxy) || (jj < minx || jj >= maxx)) {
                  // Turn off pixel
                  imageData[i1 * width + jj] = 0;
                } else {
                  // Turn on pixel
                  int iii = i1 - miny;
                  int jjj = jj - minx;
                  int dstIndex = i1 * width + jj;
                  if (dstIndex > -1 && jjj > -1 && jjj < px && iii > -1 && iii < py) {
                    byte pixel = rasterData[i1-miny][jj-minx];
                    imageData[dstIndex] = pixel;
                  }
                }
            }
        }
      } else {      
        // Copy the zoomed and panned source pixels into the image.
        for (int i1=(int)nzoom; i1<(int)Q; i1++) 
        {
          float srcRow = (i1-(int)nzoom)*dzoom+noozoom;

          for (int j=0; j<(int)horizontalPixels; j++) 
          {
            float srcCol = j*dzoom+ozoom;
            // Columns panned outside 0..sx are written as 0. Where srcPos is past index1, the byte
            // keeps its zero from allocation.
            if (srcCol >= 0 && srcCol <= sx)
            {
              int srcPos = (int)srcRow*(int)sx + (int)srcCol + 8;
              int dstPos = (i1+aspectCorrectionY)*width + j+(int)horizontalOffset;
              if (srcPos < index1) {
                byte pixel = (char)dataToDraw[srcPos] <= i ? 0 : dataToDraw[srcPos];
                imageData[dstPos] = pixel;
              }
            } else {
              imageData[(i1+aspectCorrectionY)*width + j+(int)horizontalOffset] = (byte) 0;
            }
          }
        }
      }

      //
      // before returning, generate color bar image data.
      //
      final float colorStep = 256f/getColorBarWidth();
      colorBarImageData = new byte[getColorBarWidth() * getColorBarHeight()];
      for(int j = 0; j < getColorBarHeight(); ++j)
        for(int k = 0; k < getColorBarWidth(); ++k)
          colorBarImageData[k + (j*getColorBarWidth())] = (byte)(k*colorStep);
    }

    MemoryImageSource imageSource =
      new MemoryImageSource(width, height, properties.transform(colorModel), imageData, 0, width);
    image = Toolkit.getDefaultToolkit().createImage(imageSource);

    if (colorBarImageData != null) {
      MemoryImageSource colorBarImageSource =
        new MemoryImageSource(getColorBarWidth(), getColorBarHeight(),
                              colorModel, colorBarImageData,
                              0, getColorBarWidth());
      colorBarImage = Toolkit.getDefaultToolkit().createImage(colorBarImageSource);
    }
  }
  

    protected boolean isImageAdjustedForDisplay() {
        return true;
    }
 


    /**
     * Maps a key range and index to a product name. Returns null for keys outside the listed
     * ranges or for an index with no name in that range.
     */
    protected SatInfo getSatInfo(long key, int ind, int sx, int sy) {

      long k = key;
      String s = new String("");

      if (k >= 7900 && k <= 7904) s="HRPTAK";
      else
      if (k >= 7945 && k <= 7946) s="DMSPAK";
      else
      if (k >= 7963 && k <= 7964) s="FY1CAK";
      else
      if (k >= 7905 && k <= 7909) s="HRPTAC";
      else
      if (k >= 7947 && k <= 7948) s="DMSPAC";
      else
      if (k >= 7965 && k <= 7966) s="FY1CAC";
      else
      if (k >= 7910 && k <= 7914) s="HRPT0126A1";
      else
      if (k >= 7949 && k <= 7950) s="DMSP0126A1";
      else
      if (k >= 7967 && k <= 7968) s="FY1C0126A1";
      else
      if (k >= 7915 && k <= 7919) {
         if (ind < 3) s="HRPT0126J1";
         else if (ind == 7) s="HRPTJ1";
      }
      else
      if (k >= 7951 && k <= 7952) {
         if (ind < 3) s="DMSP0126J1";
         else if (ind == 7) s="DMSPJ1";
      }
      else
      if (k >= 7969 && k <= 7970) {
         if (ind < 3) s="FY1C0126J1";
         else if (ind == 7) s="FY1CJ1";
      }
      else
      if (k >= 7920 && k <= 7924) {
         if (ind == 3 ) s="HRPTAV1";
         else
         if (ind >= 0 || ind <= 2) s="HRPT012AV1";
      }
      else
      if (k >= 7953 && k <= 7954) {
         if (ind == 3 ) s="DMSPAV1";
         else
         if (ind >= 0 || ind <= 2) s="DMSP012AV1";
      }
      else
      if (k >= 7971 && k <= 7972) {
         if (ind == 3) s="FY1C3AV1";
         else
         if (ind >= 0 || ind <= 2) s="FY1C012AV1";
      }
      else
      if (k >= 7925 && k <= 7929) {
         if (ind == 0 || ind == 1) s="HRPT01AV2" ;
         else
         if (ind == 3) s="HRPT3AV2" ;
         else
         if (ind == 4 || ind == 5) s="HRPTAV2" ;
         else
         if (ind == 8) s="HRPT8AV2" ;
      }
      else
      if (k >= 7955 && k <= 7956) {
         if (ind == 0 || ind == 1) s="DMSP01AV2" ;
         else
         if (ind == 3) s="DMSP3AV2" ;
         else
         if (ind == 4 || ind == 5) s="DMSPAV2" ;
         else
         if (ind == 8) s="DMSP8AV2" ;
      }
      else
      if (k >= 7973 && k <= 7974) {
         if (ind == 0 || ind == 1) s="FY1C01AV2" ;
         else
         if (ind == 3) s="FY1C3AV2" ;
         else
         if (ind == 4 || ind == 5) s="FY1CAV2" ;
         else
         if (ind == 8) s="FY1C8AV2" ;
      }
      else
      if (k >= 7930 && k <= 7934) {
         if (ind >= 0 && ind <= 2) s="HRPT012RS";
         else
         if (ind == 4 || ind == 5) s="HRPT45RS";
         else
         if (ind == 8) s="HRPT8RS";
      }
      else
      if (k >= 7957 && k <= 7958) {
         if (ind >= 0 && ind <= 2) s="DMSP012RS";
         else
         if (ind == 4 || ind == 5) s="DMSP45RS";
         else
         if (ind == 8) s="DMSP8RS";
      }
      else
      if (k >= 7975 && k <= 7976) {
         if (ind >= 0 && ind <= 2) s="FY1C012RS";
         else
         if (ind == 4 || ind == 5) s="FY1C45RS";
         else
         if (ind == 8) s="FY1C8RS";
      }
      else
      if (k >= 7935 && k <= 7939) {
         if (ind == 0 || ind == 1) s="HRPT01KK";
         else
         if (ind == 3) s="HRPT3KK";
         else
         if (ind == 4 || ind == 5) s="HRPTKK";
         else
         if (ind == 8) s="HRPT8KK";
      }
      else
      if (k >= 7959 && k <= 7960) {
         if (ind == 0 || ind == 1) s="DMSP01KK";
         else
         if (ind == 3) s="DMSP3KK";
         else
         if (ind == 4 || ind == 5) s="DMSPKK";
         else
         if (ind == 8) s="DMSP8KK";
      }
      else
      if (k >= 7977 && k <= 7978) {
         if (ind == 0 || ind == 1) s="FY1C01KK";
         else
         if (ind == 3) s="FY1C3KK";
         else
         if (ind == 4 || ind == 5) s="FY1CKK";
         else
         if (ind == 8) s="FY1C8KK";
      }
      else
      if (k >= 7940 && k <= 7944) {
         if (ind == 0 || ind == 1) s="HRPT01OK";
         else
         if (ind == 4 || ind == 5) s="HRPT45OK";
         else
         if (ind == 8) s="HRPTOK" ;
      }
      else
      if (k >= 7961 && k <= 7962) {
         if (ind == 0 || ind == 1) s="DMSP01OK";
         else
         if (ind == 4 || ind == 5) s="DMSP45OK";
         else
         if (ind == 8) s="DMSPOK" ;
      }
      else
      if (k >= 7979 && k <= 7980) {
         if (ind == 0 || ind == 1) s="FY1C01OK";
         else
         if (ind == 4 || ind == 5) s="FY1C45OK";
         else
         if (ind == 8) s="FY1COK" ;
      }
      else return null;

      if (s.length() == 0) return null;
      SatInfo info = new SatInfo(k, s);

      return info;
    }

    /**
     * Each branch covers a five-key range plus two key pairs, the same grouping getSatInfo uses.
     * Any key outside them returns false.
     */
    protected boolean getSatStatus(int ind) {

      boolean rgb = false;

      if ((key >= 7900 && key <= 7904) || key == 7945 || key == 7946 || key == 7963 || key == 7964) {
        if ((ind >= 0 && ind <= 2) || ind == 6) rgb = true;
      } else if ((key >= 7905 && key <= 7909) || key == 7947 || key == 7948 || key == 7965 || key == 7966) {
        if (ind == 0 || ind == 1 || ind == 2) rgb = true;
      } else if ((key >= 7910 && key <= 7914)  || key == 7949 || key == 7950 || key == 7967 || key == 7968) {
        if ((ind >= 0 && ind <= 2) || ind == 6) rgb = true;
      } else if ((key >= 7915 && key <= 7919) ||key == 7951 || key == 7952 || key == 7969 || key == 7970) {
              if ((ind >= 0 && ind <= 2) || ind == 7) rgb = true;
      } else if (( key >= 7920 && key <= 7924) || key == 7953 || key == 7954 || key == 7971 || key == 7972) {
        if (ind >= 0 && ind <= 3) rgb = true;
      } else if ((key >= 7925 && key <= 7929)  || key == 7955 || key == 7956 || key == 7973 || key == 7974) {
        if (ind == 0 || ind == 1 || ind == 3 || ind == 4 || ind == 5 || ind == 8) rgb = true;
      } else if ((key >= 7930 && key <= 7934) || key == 7957 || key == 7958 || key == 7975 || key == 7976) {
        if ((ind >= 0 && ind <= 2) || ind == 4 || ind == 5 || ind == 8) rgb = true;
      } else if ((key >= 7935 && key <= 7939) || key == 7959 || key == 7960 || key == 7977 || key == 7978) {
        if (ind == 0 || ind == 1 || ind == 3 || ind == 4 || ind == 5 || ind == 8) rgb = true;
      } else if ((key >= 7940 && key <= 7944) || key == 7961 || key == 7962 || key == 7979 || key == 7980) {
        if (ind == 0 || ind == 1 || ind == 4 || ind == 5 || ind == 8) rgb = true;
      }

      return rgb;

    }

}
