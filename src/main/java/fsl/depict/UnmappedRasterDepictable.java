/*
 * Depictable for an ordinary image file drawn without map projection. The constructor reads the
 * raw, possibly packed, bytes into data. paint and saveAsJPEG decode them lazily: they unpack
 * through Packer when compression is nonzero, read with ImageIO and apply properties.transform.
 * The result is cached in image until flushDisplayDependentData or clone clears it. paint crops
 * the cached image for the current zoom and letterboxes it into the window.
 */
package fsl.depict;

import fsl.util.Logger;
import fsl.util.Packer;
import fsl.util.ProductInfo;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class UnmappedRasterDepictable extends Depictable {

    /**
     * Decoded, transformed image derived from data; transient, so it is rebuilt after
     * deserialization.
     */
    private transient Image image = null;

    /**
     * Create an empty, <code>null</code> object.
     */
    public UnmappedRasterDepictable() {
    }

    public UnmappedRasterDepictable(long key, File file, int compression, ProductInfo productInfo) throws InterruptedException {
        super(key, file, compression, productInfo);
        data = readFileOrURL(file);
    }

    /**
     * The copy keeps data but drops the cached image, so it decodes its own. A clone failure is
     * logged and null is returned.
     */
    public Object clone() {
        UnmappedRasterDepictable o = null;
        try {
            o = (UnmappedRasterDepictable) super.clone();
            o.image = null;
        } catch (Exception e) {
            Logger.logBug("Clone error.", e);
        }
        return o;
    }

    public Image paint(Graphics pen, ProductVisualInfo properties, DepictableDisplayProperties displayProperties,
            ImageObserver observer, AnnotationGrid grid) {
        if (data == null) {
            return null;
        }

        if (image == null) {
            byte[] destination;
            if (compression != 0) {
                destination = Packer.getPacker(compression).decodeData(data);
            } else {
                destination = data;
            }

            try {
                image = ImageIO.read(new ByteArrayInputStream(destination));
            } catch (Exception e) {
                Logger.logProblem("Problem loading image: " + e);
            }

            // Applies the inherited properties field, not the paint parameter of the same name.
            if (image != null) {
                image = this.properties.transform(image);
            }
        }

        if (image == null) {
            Logger.logProblem("Image did not load properly.");
            return null;
        }

        int wImage, hImage;
        // A -1 size means the observer does not yet know the image size; the image is returned
        // instead of null.
        if ((wImage = image.getWidth(observer)) == -1 || (hImage = image.getHeight(observer)) == -1) {
            Logger.logVerbose("Image width or height could not be returned.");
            return image;
        }

        // Maps the view offset into image pixels. With zoom 1 and zoomX 0 the whole width is
        // taken. With zoom 2, zoomX 100, aspectCorrectionX 0, width 400 and wImage 800, columns
        // 200 to 600 are taken. The span divides by (int) zoom, so zoom 1.5 spans the full width.
        int x1Image = (int) ((zoomX + aspectCorrectionX * (zoom - 1) / zoom) * wImage / width);
        int x2Image = x1Image + wImage / (int) zoom;
        int y1Image = (int) ((zoomY + aspectCorrectionY * (zoom - 1) / zoom) * hImage / height);
        int y2Image = y1Image + hImage / (int) zoom;

        double rWindow = (double) width / (double) height;
        double rImage = (double) wImage / (double) hImage;
        int x1Window = 0, x2Window = 0, y1Window = 0, y2Window = 0;

        // letterbox the image so that it keeps its aspect ratio
        if (rImage > rWindow) {
            // For an 800x400 image in a 400x400 window: scaledHeight is 200, so the image is drawn
            // at y 100 to 300 across the full width.
            int scaledHeight = (int) ((double) (hImage * width) / wImage + 0.5);
            x1Window = 0;
            y1Window = (height - scaledHeight) / 2;
        } else {
            int scaledWidth = (int) ((double) (wImage * height) / hImage + 0.5);
            x1Window = (width - scaledWidth) / 2;
            y1Window = 0;
        }
        x2Window = width - x1Window;
        y2Window = height - y1Window;

        // drawImage returns true once fully drawn, giving null; otherwise the image is returned.
        if (pen.drawImage(image, x1Window, y1Window, x2Window, y2Window, x1Image, y1Image, x2Image, y2Image, observer)) {
            return null;
        }
        Logger.logVerbose("Image could not be drawn.");
        return image;
    }

    public Image paintPrimaryAnnotations(Graphics pen, ProductVisualInfo properties,
            DepictableDisplayProperties displayProperties, ImageObserver observer, AnnotationGrid grid) {
        return null;
    }

    public Image paintOtherAnnotations(Graphics pen, ProductVisualInfo properties,
            DepictableDisplayProperties displayProperties, ImageObserver observer, AnnotationGrid grid) {
        return null;
    }

    /**
     * Uses the same decode path as paint when nothing is cached. A decode failure, or an empty
     * ImageIO result, returns false.
     */
    public boolean saveAsJPEG(File path) {
       if (data == null) {
            Logger.logVerbose("No image data to save as JPEG.");
            return false;
        }

        if (image == null) {
            byte[] source;
            if (compression != 0) {
                source = Packer.getPacker(compression).decodeData(data);
            } else {
                source = data;
            }
            try {
                image = ImageIO.read(new ByteArrayInputStream(source));
            } catch (Exception e) {
                Logger.logProblem("Problem loading image: " + e);
                return false;
            }
            
            if (image == null) {
                Logger.logVerbose("Image did not load properly.");
                return false;
            }

            if (image != null) {
                image = properties.transform(image);
            }

        }

        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
            ImageOutputStream ios = ImageIO.createImageOutputStream(path);
            writer.setOutput(ios);
            // The cast needs properties.transform to have produced a BufferedImage; a
            // ClassCastException is caught below and reported as false.
            writer.write((BufferedImage) image);
            ios.close();
            ios = null;
            writer.reset();
            System.gc();
            Logger.logVerbose("Saved image as JPEG which is " + path.length() + " bytes in size.");
            return true;
        } catch (Exception e) {
            Logger.logProblem("Attempt to save image as JPEG file failed: " + e);
            return false;
        }

    }

    /**
     * Clearing the cache makes the next paint or save decode and transform data again.
     */
    protected void flushDisplayDependentData() {
        image = null;
    }
}
