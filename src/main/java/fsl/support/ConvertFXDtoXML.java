package fsl.support;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fsl.broadcast.BroadcastItem;
import fsl.tools.glyph.Bitmap;
import fsl.tools.glyph.Glyph;
import fsl.util.Logger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** This class will convert the current drawing from binary .fxd format to XML format.
 */
public class ConvertFXDtoXML {

  public static void main(final String[] args) {

    // Initialize the logging system.
    Logger.initialize("convertFXDToXML", System.getProperty("fxc.home", "../..") + "/fsl/data/logs");

    // File name must be supplied.
    if (args.length < 1) {
      Logger.logProblem("No file name specified.");
      System.exit(1);
    }

    // Read the .fxd file and convert it to XML.

    // - Read the drawing file.
    File drawingFile = new File(args[0] + ".fxd");
    ArrayList<Glyph> drawing = null;
    try {
      FileInputStream drawingInputFileStream = new FileInputStream(drawingFile);
      GZIPInputStream drawingInputStream = new GZIPInputStream(drawingInputFileStream);
      ObjectInputStream drawingObjectStream = new ObjectInputStream(drawingInputStream);
      // The cast cannot check element types, so the loop below checks each element.
      drawing = (ArrayList<Glyph>) drawingObjectStream.readObject();
      drawingObjectStream.close();
      // Validate objects.
      Object validationGlyph = null;
      for (int g = 0; g < drawing.size(); g++) {
        validationGlyph = drawing.get(g);
        if (!(validationGlyph instanceof Glyph)) {
          // StreamCorruptedException is an IOException, so a non-Glyph element is reported by the
          // "Problem opening drawing" handler.
          throw new StreamCorruptedException();
        }
      }
    }
    catch (IOException ioError) {
      Logger.logProblem("Problem opening drawing: " + ioError);
      return;
    }
    catch (Exception error) {
      // Catches the other failures, such as an unknown class or a top-level object that is not an
      // ArrayList.
      Logger.logProblem("Invalid drawing: " + error);
      return;
    }

    // - Store any bitmap images in separate files as PNG.
    // - Build up a mapping of bitmap item references to separate bitmap file for use when saving to XML.
    IdentityHashMap<Bitmap, File> bitmapFiles = new IdentityHashMap<Bitmap, File>();
    for (BroadcastItem item : drawing) {
      if (item instanceof Bitmap) {
        Bitmap bitmap = (Bitmap) item;
        // Get the image from the bitmap.
        BufferedImage image = bitmap.getImage();
        // Clear the reference to the image in the bitmap.
        bitmap.setImage(null);
        // Have we already processed this bitmap?
        if (bitmapFiles.get(bitmap) != null) {
          // The map is keyed by object identity, so a Bitmap that appears more than once is
          // written to only one file, while equal but distinct Bitmaps each get their own file.
          continue;
        }
        // Save the image in a separate file.
        File fd = null;
        ImageOutputStream ios = null;
        try {
          // The PNG goes to a new file in the system temp directory, and only its File reference
          // is stored in the XML.
          fd = File.createTempFile("fxd-to-xml-", ".png");
          // Save to file.
          ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
          ios = ImageIO.createImageOutputStream(fd);
          writer.setOutput(ios);
          writer.write(image);
          // Close the file.
          writer.reset();
          ios.flush();
          writer.dispose();
          ios.close();
          // References are dropped and collection is requested to free the image memory before the
          // next bitmap is handled.
          image = null;
          ios = null;
          writer = null;
          System.gc();
        }
        catch (Exception error) {
          // The image is put back into the bitmap so XStream writes it inline rather than as null.
          Logger.logProblem("Could not save bitmap's image to separate file, so it will be saved within the XML.  This may make the XML file very large.  The problem was: " + error);
          // Restore the reference to the image in the bitmap so it doesn't get saved with null pointer.
          bitmap.setImage(image);
          continue;
        }
        bitmapFiles.put(bitmap, fd);
      }
    }

    // The XML root is a two-element array, the drawing first and then the Bitmap-to-file map, and
    // readers must expect that order.
    Object[] drawingAndBitmapFiles = new Object[]{drawing, bitmapFiles};

    // Save state to XML file.
    File xmlFile = new File(args[0] + ".xml");
    XStream driver = new XStream(new DomDriver());
    try {
      driver.toXML(drawingAndBitmapFiles, new FileOutputStream(xmlFile));
    }
    catch (Exception error) {
      Logger.logProblem("Error saving state to XML file: " + error);
    }

  }

}
