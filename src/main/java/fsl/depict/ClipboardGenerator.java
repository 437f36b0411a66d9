package fsl.depict;

import fsl.util.Logger;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.RenderedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
  A \code{Generator} that generates data by selecting an image on the user's
  clipboard and using that for the image destined to become a depiction unit.
*/

public class ClipboardGenerator implements Generator {

  /** System clipboard instance. */
  private Clipboard clipboard;



  /** Default constructor. */
  public ClipboardGenerator() {

    // Get a reference to the system clipboard.
    clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
  }

  // @see Generator#clear
  public void clear() {

    // No product loading.
  }

  // @see Generator#load
  public void load(Generator.LoadParameters loadParameters) {

    // No load parameters.
  }

  // @see Generator#setPreferredFrameCount
  public void setPreferredFrameCount(int frameCount) {

    // One frame only.
  }

  // @see Generator#setScale
  public void setScale(String name) {

    // Cannot set scale.
  }

  // @see Generator#setMagnification
  public void setMagnification(float magnifica) throws IllegalArgumentException {

    // Cannot set magnification.
  }

  // @see Generator#setDensity
  public void setDensity(float density) throws IllegalArgumentException {

    // Cannot set density.
  }

  // @see Generator#stepFrame
  public void stepFrame(int frameStep) throws IllegalArgumentException {

    // Only one frame available.
  }

  // @see Generator#export
  public File export(long depictKey, int frame, String dgmOrIFF, int packerCode,
    boolean deleteAfterExport) throws InterruptedException {

    // Get the image from the clipboard, or return null.
    RenderedImage image = null;
    // Always writes a PNG of the clipboard image, ignoring the key, frame, format, packer and
    // delete flag.
    try {
      Transferable contents = clipboard.getContents(null);
      if (contents != null && contents
        .isDataFlavorSupported(DataFlavor.imageFlavor)) {
        // A clipboard image that is not a RenderedImage fails the cast and is handled below,
        // giving null.
        image = (RenderedImage)contents.getTransferData(DataFlavor.imageFlavor);
      }
      if (image == null) throw new Exception ("no image found");
    } catch (Exception e) {
      Logger.logProblem("Could not read image from clipboard: " +e);
      return null;
    }

    // Save the image to a temporary file.
    File file = null;
    try {
      // A new temporary file is made on each call and is not deleted here; it goes to the caller.
      file = File.createTempFile("fxcClipboardImage", ".png");
      ImageWriter writer =
        ImageIO.getImageWritersByFormatName("png").next();
      ImageOutputStream stream = ImageIO.createImageOutputStream(file);
      writer.setOutput(stream);
      writer.write(image);
      // The stream is closed before returning so that the file holds the whole image.
      stream.close();
      stream = null;
      writer.reset();
      writer = null;
      System.gc();
      return file;
    } catch (Exception e) {
      // The file is still null here if the temporary file could not be created.
      Logger.logProblem("Could not write clipboard image to file "
        +file +": " +e);
      return null;
    }
  }

  // @see Generator#exportColorTable
  public File exportColorTable(long depictKey, int frame)
    throws InterruptedException {

    // implementation of this method has yet to be designed
    Logger.logBug("NOT IMPLEMENTED.", new Exception());
    return null;
  }

  // @see Generator#loadComplete
  public void loadComplete() {

    // Not doing anything.
  }

  // @see Generator#unload
  public void unload(long depictKey, boolean reload) {

    // Not doing anything.
  }

  // @see Generator#setLoadMode
  public void setLoadMode(String loadMode) {

    // No load modes.
  }

  // @see Generator#setWFO
  public void setWFO(String wfo) {

    // Not localized.
  }

  public void finish() {

    // Not doing anything.
  }
}
