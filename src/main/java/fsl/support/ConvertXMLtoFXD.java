package fsl.support;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import fsl.broadcast.BroadcastItem;
import fsl.tools.glyph.Bitmap;
import fsl.tools.glyph.Glyph;
import fsl.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

/**
 * Converts FXD.xml files, which are human-readable, into FXD files, which are
 * compressed.
 */

public class ConvertXMLtoFXD {

    /**
     * The argument is a path without extension: args[0] + ".xml" is read and args[0] + ".fxd" is
     * written next to it.
     */
    public static void main(String[] args) {

        // Initialize the logger.
        Logger.initialize("convertXMLtoFXD", System.getProperty("fxc.home",
                "../..")
                + "/fsl/data/logs");

        // Look up the file.
        if (args.length < 1) {
            Logger.logProblem("No file name specified.");
            System.exit(1);
        }
        File f = new File(args[0] + ".xml");

        // Try to import the drawing.
        XStream xs = new XStream(new DomDriver());
        // Only types under the fsl and java.awt packages may be built from the XML, so any other
        // type makes fromXML throw and ends in the catch below.
        xs.allowTypesByWildcard(new String[] { "fsl.**", "java.awt.**" });
        ArrayList l = null;
        Object[] output = null;
        IdentityHashMap map = null;
        try {
            // The XML root must be an Object[] holding the glyph list first and the
            // bitmap-to-image-file map second; any other shape fails a cast and is logged as a
            // read failure.
            output = (Object[]) xs.fromXML(new FileInputStream(f));
            l = (ArrayList) output[0];
            map = (IdentityHashMap) output[1];
            for (int i = 0; i < l.size(); i++) {
                // A single item that is not a Glyph rejects the whole file, so nothing is written.
                if (l.get(i) instanceof Glyph == false) {
                    throw new StreamCorruptedException(
                            "Item is not a glyph: " + l.get(i));
                }
            }
        } catch (Exception e) {
            Logger.logProblem("Could not read in XML file: " + e);
            Logger.logBug("Could not read in XML file.", e);
            return;
        }

        // Before saving, we have to ensure that any bitmaps using IOFiles have
        // the images restored.
        HashSet bitmapsToRemove = new HashSet();
        for (BroadcastItem b : (ArrayList<BroadcastItem>) l) {
            if (b instanceof Bitmap) {

                // Depending on whether the image is already stored, we have to
                // take different steps.
                Bitmap bitmap = (Bitmap) b;
                // A bitmap that already holds its image keeps it, and its map entry, if any, is
                // ignored.
                if (bitmap.getImage() != null) {
                    continue;
                }

                // Find the destination file.
                File destinationFile = (File) map.get(bitmap);
                // With no file recorded for this bitmap there is nothing to restore, so the bitmap
                // is dropped from the output.
                if (destinationFile == null) {
                    Logger
                            .logProblem("Could not find bitmap's image, so bitmap will be removed before converting to FXD.");
                    bitmapsToRemove.add(bitmap);
                    continue;
                }

                // Try to restore the image.
                try {
                    bitmap.setImage(ImageIO.read(destinationFile));
                } catch (Exception e) {
                    Logger.logProblem("Could not read image file "
                            + destinationFile + " for "
                            + "bitmap, so bitmap will be removed before "
                            + "converting to FXD.  The problem was: " + e);
                    bitmapsToRemove.add(bitmap);
                }
            }
        }

        // Where possible, remove the temporary image files.
        Object[] mapKey = map.keySet().toArray();
        // This runs only after every restore attempt, so each image file is read before it is
        // deleted; a file that cannot be deleted is left behind.
        for (int i = 0; i < mapKey.length; i++) {
            File destinationFile = (File) map.get(mapKey[i]);
            try {
                destinationFile.delete();
            } catch (Exception e) {

                // If the file cannot be deleted now, cest la vie.
            }
        }

        // Remove all bitmaps that use IOFiles that cannot be dealt with at this
        // time.
        Object[] bitmapReport = bitmapsToRemove.toArray();
        // Removal waits until here because removing from l during the for-each over it would throw
        // ConcurrentModificationException.
        for (int i = 0; i < bitmapReport.length; i++) {
            l.remove(bitmapReport[i]);
        }

        // Try to save the drawing.
        File outputFile = new File(args[0] + ".fxd");
        try {

            // Build output streams up from bytes to file.
            FileOutputStream fout = new FileOutputStream(outputFile);
            GZIPOutputStream zout = new GZIPOutputStream(fout);
            // Closing this stream also closes the GZIP stream, which writes the gzip trailer the
            // .fxd needs to be read back.
            ObjectOutputStream oout = new ObjectOutputStream(zout);

            // Save the document.
            oout.writeObject(l);
            oout.flush();
            oout.close();

        } catch (IOException e) {
            Logger.logProblem("Problem saving drawing: " + e);
            return;
        }
    }
}
