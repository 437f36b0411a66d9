package fsl.depict;

import fsl.util.Logger;
import fsl.util.Packer;
import fsl.util.ProductInfo;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;

/** a <code>MappedImageDepictable</code> is a {@linkplain Depictable}
 *  containing raster information based on an image file (BMP, JPEG, GIF,
 *  etc.) which will be used as a map; note that image decoding takes place
 *  on a just-in-time basis
 */
public class MappedImageDepictable extends MappedRasterDepictable {

   /* ************************************************************************
    * Private or protected data.
    * ************************************************************************
    */

   /**
    * the raw image
    */
   private transient BufferedImage originalImage = null;

   /* ************************************************************************
    * Public constructors.
    * ************************************************************************
    */

   /** Creates an empty image. */
   public MappedImageDepictable() {
   }

   /** Creates an image from the given file, with the given dimensions,
       visual info., etc.
       @param file <code>File</code> containing image data
       @param compression compression of the data
       @param productInfo visual representation of data desired
    */
   public MappedImageDepictable(long productID, File file, int compression,
                                 ProductInfo productInfo)
    throws InterruptedException {
      // Plain image maps carry no color labels, so null is passed for them.
      super(productID, file, compression, productInfo, null);
   }

   /* ************************************************************************
    * Public methods that implement java.lang.Object.
    * ************************************************************************
    */

   /**
    * @see java.lang.Object#clone()
    */
   public Object clone() {
      MappedImageDepictable clone = null;

      try {
         clone = (MappedImageDepictable)super.clone();
         // The decoded image is transient and dropped from the clone, so the clone decodes it
         // again from data on first use.
         clone.originalImage = null;
      } catch (Exception e) {  /* "shallow copy" should not throw exceptions */
         Logger.logBug("Clone error.", e);
      }
      return(clone);
   }

   /* ************************************************************************
    * Abstract protected methods of MappedRasterDepictable.
    * ************************************************************************
    */

   /**
    * @see fsl.depict.MappedRasterDepictable#isImageAdjustedForDisplay()
    */
   protected boolean isImageAdjustedForDisplay() {
      return(false);
   }

   /**
    * @see fsl.depict.MappedRasterDepictable#createImage()
    */
   protected void createImage() {
      if (image != null) {  /* no need to create if image already exists */
         return;
      }

      /* decompress and decode data if original image not yet decoded */
      if (originalImage == null) {
         byte decompressedData[];

         // Compression 0 means the data are already in an image format that ImageIO can read
         // directly.
         if (compression != 0) {
            decompressedData = Packer.getPacker(compression).decodeData(data);
         } else {
            decompressedData = data;
         }
         try {
            // ImageIO.read returns null when no reader recognizes the bytes; the null check below
            // covers both that case and an exception.
            originalImage =
             ImageIO.read(new ByteArrayInputStream(decompressedData));
         } catch (Exception e) {
            Logger.logProblem("Problem loading image: " + e);
         }
      }
      if (originalImage == null) {
         Logger.logProblem("Image did not load properly.");
         return;
      }
      // Only square source images are handled; the padding below uses one side length for both
      // axes.
      if (originalImage.getWidth() != originalImage.getHeight()) {
         Logger.logBug("Image is not square (found to have dimensions " +
                        "of " + originalImage.getWidth() + "x" +
                        originalImage.getHeight() + ").", new Exception());
         return;
      }

      /* if same size, just store image */
      if (width == height) {
         image = originalImage;
         return;
      }

      /* create larger image and draw this original in the correct location
         to support an un-squished display */
      int currentSize = originalImage.getWidth();
      // The long side is padded to keep the display ratio. Example: width 800, height 600, source
      // 300 gives (800/600)*300+.5 = 400.5, so 400 and an offset of 50. The result is a 400x300
      // image with the source drawn at x=50.
      int fixedSize =
       (int)((float)(width > height ? width : height) /
              (width > height ? height : width) * currentSize + .5f);
      int currentLoc = (fixedSize - currentSize) / 2;
      image = new BufferedImage(width > height ? fixedSize : currentSize,
                                width > height ? currentSize : fixedSize,
                                BufferedImage.TYPE_INT_ARGB);
      image.getGraphics().drawImage(originalImage,
                                    width > height ? currentLoc : 0,
                                    width > height ? 0 : currentLoc, null);
   }
}
