package fsl.depict;

import fsl.util.Logger;
import fsl.util.ProductInfo;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.Serializable;

/** a <code>MappedRasterDepictable</code> is a {@linkplain Depictable}
 *  containing an underlying raster image used for a geographic map, along with
 *  legend information for that image
 */
public abstract class MappedRasterDepictable extends Depictable {
   /** contains color labels (optional) for image depictables; note that
       components can be <code>null</code> as an indicator that they are
       not needed */
   public abstract static class ColorLabelInfo implements Serializable,
                                                          Cloneable {
      /** the preferred color label to use to label the entire color bar */
      protected String captionLabel = null;

      /** labels for positions on the color bar; <code>null</code> if no
          labels are present */
      protected String labels[] = null;

      /** longer (full) labels for positions on the color bar;
          <code>null</code> if not present */
      protected String longLabels[] = null;

      /** index of the longest label in {@link #labels}, or -1 if no
          labels are needed */
      protected int longestLabel = -1;

      /** units of the color bar (e.g. knots); this should be set to null
          if no units are necessary */
      protected String units = null;

      /* ************************************************************************
       * Protected constructor.
       * ************************************************************************
       */

      /** this does nothing, but is here to be called when building
          subclasses */
      protected ColorLabelInfo() {
      }

      /* ************************************************************************
       * Public methods.
       * ************************************************************************
       */

      /** returns <code>true</code> if this color label information is
       *  empty (i.e., there are no labels) */
      public boolean isEmpty() {
         // Only labels decides emptiness; a caption or long labels alone do not make this
         // non-empty.
         return(labels == null ? true : false);
      }

      /** returns {@link #captionLabel} */
      public String getCaptionLabel() {
         return(captionLabel);
      }

      /** returns color label at given position on color bar, or
          <code>null</code> if {@link #labels} is <code>null</code> */
      public String getColorLabel(int position) {
         if (labels == null) {
            return(null);
         }
         // Position must be a valid index into labels; there is no range check here.
         return(labels[position]);
      }

      /** returns longer (or full) color label for given position on color
          bar, or <code>null</code> if {@link #longLabels} is
          <code>null</code> */
      public String getLongColorLabel(int position) {
         if (longLabels == null) {
            return(null);
         }
         return(longLabels[position]);
      }

      /** returns position on color bar with longest label; this can be
          -1 indicating that no labels are needed */
      public int getLongestLabelIndex() {
         return(longestLabel);
      }

      /** returns units of color bar; can be <code>null</code> if units are
          not used */
      public String getUnits() {
         return(units);
      }
   }

   /* ************************************************************************
    * Protected data.
    * ************************************************************************
    */

   /**
    * additional color label information if needed
    */
   protected ColorLabelInfo colorLabelInfo = null;

   /**
    * layer (0 or 1) of underlying image being processed; determines the
    * horizontal position of the color bar
    */
   protected transient int layer = 0;

   /**
    * the unscaled image representing this particular map
    */
   protected transient Image image = null;

   /**
    * the image representing the color bar (legend)
    */
   protected transient Image colorBarImage = null;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** Creates an empty image. */
   public MappedRasterDepictable() {
   }

   /** Creates an image from the given file, with the given dimensions,
       visual info., etc.
       @param file <code>File</code> containing image data
       @param compression compression of the data
       @param productInfo visual representation of data desired
       @param colorLabelInfo image with color labels; can be
              <code>null</code> for no labels
    */
   public MappedRasterDepictable(long productID, File file, int compression,
                                 ProductInfo productInfo,
                                 ColorLabelInfo colorLabelInfo)
    throws InterruptedException {
      super(productID, file, compression, productInfo);
      data = readFileOrURL(file);
      this.colorLabelInfo = colorLabelInfo;
      // Units are appended to the legend once, at construction, and only when both the legend and
      // the units are non-null.
      if (legend != null && colorLabelInfo != null &&
          colorLabelInfo.getUnits() != null) {
         legend += " (" + colorLabelInfo.getUnits() + ")";
      }
   }

   /* ************************************************************************
    * Public methods that implement java.lang.Object.
    * ************************************************************************
    */

   /**
    * @see java.lang.Object#clone()
    */
   public Object clone() {
      MappedRasterDepictable clone = null;

      try {
         clone = (MappedRasterDepictable)super.clone();
         // The label info is shared with the clone. The transient images are reset so the clone
         // rebuilds them on its next paint.
         clone.colorLabelInfo = colorLabelInfo;
         clone.image = null;
         clone.colorBarImage = null;
      } catch (Exception e) {  /* "shallow copy" should not throw exceptions */
         Logger.logBug("Clone error.", e);
      }
      return(clone);
   }

   /* ************************************************************************
    * Public methods of MappedRasterDepictable
    * ************************************************************************
    */

   /** set current layer (0 or 1); note that this edits an instance variable
    *  which is not persistent, so any changes made to this are effective
    *  only in-memory */
   public void setLayer(int layer) {
      // Setting the current layer returns before the range check, so a repeated value is never
      // logged.
      if (layer == this.layer) {
         return;
      }
      if (layer < 0 || layer > 1) {
         Logger.logBug("Illegal layer " + layer + " for IFF to be drawn.",
                        new Exception());
         return;
      }
      this.layer = layer;
   }

   /**
    * @see Depictable#paint(Graphics, ProductVisualInfo,
    *       DepictableDisplayProperties, ImageObserver, AnnotationGrid)
    */
   public Image paint(Graphics graphics, ProductVisualInfo info,
                      DepictableDisplayProperties properties,
                      ImageObserver updateCaller,
                      AnnotationGrid annotationGrid) {
      // With no raster data, nothing is drawn and null is returned.
      if (data == null || data.length == 0) {
         return(null);
      }
      if (image == null) {
         /* fully load raster data if needed */
         createImage();
         // createImage may leave image null on decode failure; painting stops without drawing a
         // color bar.
         if (image == null) {
            return(null);
         }
      }

      /* draw raster image now */
      if (isImageAdjustedForDisplay() == true) {
         // An image already sized for display is stretched to the full area and ignores zoom.
         if (graphics.drawImage(image, 0, 0, width, height, updateCaller) ==
             false) {
            Logger.logBug("Image could not be drawn.", new Exception());
            return(image);
         }
      } else {
         int imageWidth, imageHeight;

         // -1 means the dimensions are not yet available. A non-null return tells the caller that
         // drawing did not complete.
         if ((imageWidth = image.getWidth(updateCaller)) == -1 ||
             (imageHeight = image.getHeight(updateCaller)) == -1) {
            Logger.logBug("Image width or height could not be " +
                           "returned.", new Exception());
            return(image);
         }
         // This is the source rectangle origin under zoom, scaled from display to image pixels.
         // Example: zoom 2, zoomX 100, aspect correction 0, imageWidth 1000, width 500 gives
         // x=200. The source span of 1000/2=500 then fills the display width.
         int imgLeftX = (int)(((float)zoomX + (float)aspectCorrectionX *
                                (zoom - 1.0f) / zoom) * imageWidth / width +
                               .5f);
         int imgLeftY = (int)(((float)zoomY + (float)aspectCorrectionY *
                                (zoom - 1.0f) / zoom) * imageHeight / height +
                               .5f);
         if (graphics.drawImage(image, 0, 0, width, height, imgLeftX, imgLeftY,
                                imgLeftX + (int)((float)imageWidth / zoom +
                                                  .5f),
                                imgLeftY + (int)((float)imageHeight / zoom +
                                                  .5f),
                                updateCaller) == false) {
            Logger.logBug("Image could not be drawn.", new Exception());
            return(image);
         }
      }

      /* draw color bar, if present, adjusting positioning if needed;
         note that both color bar and labels thereon are independent of
         main image scaling */
      if (colorBarImage != null &&
          graphics.drawImage(colorBarImage,
                             layer * (width / 2 + 10), 0,
                             updateCaller) == false) {
         return(colorBarImage);
      }
      if (colorBarImage != null && colorLabelInfo != null &&
          colorLabelInfo.isEmpty() == false) {
         FontMetrics metrics = graphics.getFontMetrics(FONT);
         // A caption takes precedence over per-position labels. Otherwise the longest label is
         // measured to size the label slots.
         String longestColorLabel = (colorLabelInfo.getCaptionLabel() != null ?
                                     colorLabelInfo.getCaptionLabel() :
                                     (colorLabelInfo.getLongestLabelIndex() ==
                                      -1 ? null :
                                      colorLabelInfo.getColorLabel(
                                       colorLabelInfo.getLongestLabelIndex())));
         int longestColorLabelWidth = (longestColorLabel == null ? 0 :
                                       metrics.stringWidth(
                                        longestColorLabel));
         int colorBarWidth = colorBarImage.getWidth(null);

         // A zero width skips labeling, which also keeps the divisions by longestColorLabelWidth
         // below from dividing by zero.
         if (longestColorLabelWidth > 0) {
            if (colorLabelInfo.getCaptionLabel() != null) {
               String label = colorLabelInfo.getCaptionLabel();
               int captionLabelWidth = metrics.stringWidth(label);

               // Colors pass through this object's properties field, not the properties parameter
               // of this method.
               graphics.setColor(this.properties.transform(Color.BLACK));
               graphics.fillRect((layer * (width / 2 + 10)) +
                                  (colorBarWidth / 2 - captionLabelWidth / 2) - 1, 2,
                                 captionLabelWidth + 2,
                                 metrics.getHeight() - metrics.getLeading());
               graphics.setColor(this.properties.transform(Color.WHITE));
               graphics.drawString(label,
                                   (layer * (width / 2 + 10)) +
                                    (colorBarWidth / 2 - captionLabelWidth / 2),
                                   metrics.getHeight() - metrics.getLeading());
            } else {
               // The bar is split into label-width slots, and a label goes in every other slot.
               // Example: bar width 390 and label width 40 give 9 slots (odd), so the start is 40,
               // the excess is 30 and 4 labels are drawn.
               int startPosition =
                (colorBarWidth / longestColorLabelWidth) % 2 == 0 ?
                 longestColorLabelWidth / 2 :
                 longestColorLabelWidth;
               int excessSpace = colorBarWidth -
                                  ((colorBarWidth / longestColorLabelWidth) *
                                    longestColorLabelWidth);
               int labelCount = (colorBarWidth / longestColorLabelWidth) / 2;
               String captionLabel = null;
               int captionLabelWidth;
               int captionLabelHeight = metrics.getHeight() -
                                         metrics.getLeading();
               // Label positions assume 256 color table entries spread across the bar. A slot's
               // center pixel divided by this scale gives the label index; for example,
               // (40+20)/(390/256)+.5 truncates to 39.
               float scale = (float)colorBarWidth / 256.0f;

               graphics.setFont(FONT);
               for (int i = 0; i < labelCount; i++) {
                  captionLabel = colorLabelInfo.getColorLabel((int)((startPosition +
                                                                     longestColorLabelWidth / 2)
                                                                     / scale + .5f));
                  captionLabelWidth = metrics.stringWidth(captionLabel);
                  graphics.setColor(this.properties.transform(Color.BLACK));
                  graphics.fillRect((layer * (width / 2 + 10)) +
                                     startPosition +
                                     (longestColorLabelWidth -
                                      captionLabelWidth) / 2 - 1, 2,
                                    captionLabelWidth + 2, captionLabelHeight);
                  graphics.setColor(this.properties.transform(Color.WHITE));
                  graphics.drawString(captionLabel,
                                      (layer * (width / 2 + 10)) +
                                       startPosition +
                                       (longestColorLabelWidth -
                                        captionLabelWidth) / 2,
                                      captionLabelHeight);
                  // Each step skips one slot and hands out up to 2 pixels of leftover width until
                  // the excess is used up.
                  startPosition += longestColorLabelWidth * 2 +
                                   (excessSpace < 2 ? excessSpace : 2);
                  excessSpace = excessSpace < 2 ? 0 : excessSpace - 2;
               }
            }
         } else {
            Logger.logDebug("Longest label is 0 length; no labels to " +
                            "paint.");
         }
      }
      return(null);
   }

   /**
    * @see Depictable#paintPrimaryAnnotations(Graphics, ProductVisualInfo,
    *       DepictableDisplayProperties, ImageObserver, AnnotationGrid)
    */
   public Image paintPrimaryAnnotations(Graphics graphics, ProductVisualInfo voi,
                                        DepictableDisplayProperties properties,
                                        ImageObserver observer,
                                        AnnotationGrid grid) { return(null); }

   /**
    * @see Depictable#paintOtherAnnotations(Graphics, ProductVisualInfo,
    *       DepictableDisplayProperties, ImageObserver, AnnotationGrid)
    */
   public Image paintOtherAnnotations(Graphics graphics, ProductVisualInfo voi,
                                      DepictableDisplayProperties properties,
                                      ImageObserver observer,
                                      AnnotationGrid grid) { return(null); }

   /** returns {@link #colorLabelInfo} */
   public ColorLabelInfo getColorLabelInfo() {
      return(colorLabelInfo);
   }

   /* ************************************************************************
    * Abstract protected methods of MappedRasterDepictable.
    * ************************************************************************
    */

   /** returns whether {@link #image} is already sized for display, so that
       it is drawn without zooming */
   protected abstract boolean isImageAdjustedForDisplay();

   /** creates {@link #image} from the loaded data, if not yet present */
   protected abstract void createImage();

   /** returns the width available for the color bar */
   protected int getColorBarWidth() {
      // This matches the layer 1 offset of width/2+10, leaving a 20-pixel gap between the two
      // bars.
      return(width / 2 - 10);
   }

   /** returns the height of the color bar */
   protected int getColorBarHeight() {
      return(25);
   }

   /**
    * @see fsl.depict.Depictable#flushDisplayDependentData()
    */
   protected void flushDisplayDependentData() {
      // Both images are rebuilt on demand; paint calls createImage again when image is null.
      colorBarImage = null;
      image = null;
   }
}
