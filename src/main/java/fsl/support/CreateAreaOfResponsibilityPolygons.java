package fsl.support;

import fsl.tools.glyph.AreaOfResponsibilityPolygon;
import fsl.tools.scribble.ScribbleCoordinate;
import fsl.util.ConfigTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.zip.GZIPOutputStream;

/**
 * Program for converting CreateAreaOfResponsibility output (which should look
 * like a ConfigTable if everything's done properly), into an FXD file usable
 * directly by CAVE drawing programs.
 * 
 * Currently the simplification rate is hard-coded to 0.1 degree.  This is not
 * guaranteed to be good for any purpose but political boundaries.
 */
public class CreateAreaOfResponsibilityPolygons {

    /** The minimum difference in lat or lon between points kept in the polygon.
     */
    private static final double MIN_DIFFERENCE = 0.1;

    public static void main(String[] args) {

        // Verify the arguments.
        String oFile = "empty";
        if(args.length == 0 || args.length > 2) {
            System.err.println(
                    "Syntax error: expected \"inputFile outputFile\" as " +
                    "arguments.");
            System.exit(1);
        }
        else if(args.length == 1) {
            oFile = "/awips/FXC/fsl/data/state/AreasOfResponsibility.fxd";
        }
        else if(args.length == 2) {
            oFile = args[1];
        }

        // Incredibly first, load file into config table representation
        // so processing is painless.
        ConfigTable ct = new ConfigTable(new File(args[0]));
        if(ct.getLineCount() == 0) {
            System.err.println(
                    "No data found in file \"" + args[0] + "\".");
            System.exit(1);
        }

        // State variables for transistions.
        int state = 0;
        boolean readingMetadata = false;
        int remainingLinesToRead = 0;

        // Data carriers, accumulators.
        int numPointsUsed = 0;
        double lon = 0;
        double lat = 0;
        double prevLat = -100000;
        double prevLon = -100000;
        String wfo = null;
        HashSet stationLabels = new HashSet();
        ArrayList points = null;
        ArrayList results = new ArrayList();
        HashMap docInfo = new HashMap();
        HashMap docDimensions = new HashMap();

        // Determine whether or not polygon is included.  Always start with
        // exclude.
        boolean isIncluded = false;

        // Crunch, crunch, crunch.
        for(int i = 0; i < ct.getLineCount(); i++) {

            // Skip empty lines.
            if(ct.getColumnCount(i) == 0) {
                continue;
            }

            // Potentially create an entirely new point group.
            if(state == 0) {
                if(ct.getColumnCount(i) != 1 ||
                   ct.getCell(i, 0).equals("POLYGON") == false) {
                    System.err.println(
                            "Syntax error line " + (i + 1) + ": expected " +
                            "\"POLYGON\".");
                    System.exit(1);
                }
                state = 1;
            }

            // Fill in the number of lines to read for a new point group or
            // its metadata.
            else if(remainingLinesToRead == 0) {
                if(ct.getColumnCount(i) > 1) {
                    System.err.println(
                            "Syntax error line " + (i + 1) + ": expected " +
                            "only non-zero integer.");
                    System.exit(1);
                }
                try {
                    remainingLinesToRead = Integer.parseInt(ct.getCell(i, 0));
                    if(remainingLinesToRead < 0) {
                        throw new Exception("negative line count specified");
                    }
                } catch(Exception e) {
                    System.err.println(
                            "Syntax error line " + (i + 1) + ": expected " +
                            "non-zero integer but got \"" + ct.getCell(i, 0) +
                            "\".");
                    System.exit(1);
                }

                // A new point list is started if this count is for points.
                if(readingMetadata == false) {
                    points = new ArrayList();
                    numPointsUsed = remainingLinesToRead;
                }
            }

            // This line participates in a polygon.
            else if(readingMetadata == false) {

                // Verify data integrity.
                if(ct.getColumnCount(i) != 2) {
                    System.err.println(
                            "Syntax error line " + (i + 1) + ": expected " +
                            "longitude-latitude pair.");
                    System.exit(1);
                }
                try {
                    lon = Double.parseDouble(ct.getCell(i, 0));
                } catch(Exception e) {
                    System.err.println(
                            "Syntax error line " + (i + 1) + ": expected " +
                            "longitude but got \"" + ct.getCell(i, 0) +
                            "\".");
                    System.exit(1);
                }
                try {
                    lat = Double.parseDouble(ct.getCell(i, 1));
                } catch(Exception e) {
                    System.err.println(
                            "Syntax error line " + (i + 1) + ": expected " +
                            "latitude but got \"" + ct.getCell(i, 1) +
                            "\".");
                    System.exit(1);
                }

                // Update information accordingly.  The points for the polygon
                // are simplified in this algorithm.
                if(Math.abs(lat - prevLat) >= MIN_DIFFERENCE ||
                    Math.abs(lon - prevLon) >= MIN_DIFFERENCE) {
                    points.add(new ScribbleCoordinate(lon, lat));
                    prevLat = lat;
                    prevLon = lon;
                }
                remainingLinesToRead--;

                // Potentially update out of point reading, next state.
                if(remainingLinesToRead == 0) {
                    prevLon = -100000;
                    prevLat = -100000;
                    readingMetadata = true;
                    isIncluded = false;
                    wfo = null;
                }
            }

            // This line is the metadata associated with each polygon.
            else {

                // Verify data integrity.
                if(ct.getColumnCount(i) != 2) {
                    System.err.println(
                            "Syntax error line " + (i + 1) + ": expected " +
                            "key-value metadata pair.");
                    System.exit(1);
                }

                // Different metadata gets placed in different places.
                if(ct.getCell(i, 0).equals("WFO:")) {
                    String tmp = ct.getCell(i, 1);
                    wfo = tmp.substring(1, tmp.length() - 1);
                }
                else if(ct.getCell(i, 0).equals("IncludeFlag:")) {
                    isIncluded = ct.getCell(i, 1).equals("'1'");
                }

                // Potentially update out of metadata reading.  This will close
                // the current polygon and insert it into the vector to return.
                remainingLinesToRead--;
                if(remainingLinesToRead == 0) {

                    // Never should WFO identifier be missing!
                    if(wfo == null) {
                        System.err.println("Error line " + (i + 1) + ": end of " +
                                "polygon definition reached before " +
                                "WFO identifier was specified.");
                        System.exit(1);
                    }

                    // Reset the state machine to lookfor a new polygon.
                    readingMetadata = false;
                    state = 0;

                    // Only insert polygon into vector to return if the ID
                    // is not already known, it is included, AND it has at
                    // least three points left after simplification.
                    if(stationLabels.contains(wfo) ||
                       isIncluded == false) {

                        // Do nothing.  Ignore this polygon.
                    }
                    else if(points.size() < 3) {
                        System.err.println(
                                "Skipping polygon for " + wfo + " because " +
                                "it has too few points.");
                    }
                    else {

                        // Now build the polygon and add miscellaneous label
                        // information.
                        System.err.println(
                                "Adding polygon for " + wfo +
                                " (" + points.size() + " out of " +
                                numPointsUsed + " points kept).");
                        stationLabels.add(wfo);
                        docInfo.put("points", points);
                        docInfo.put("wfoIdentifier", wfo);

                        // Add it to the rest of the polygons.
                        results.add(
                                new AreaOfResponsibilityPolygon(
                                        docInfo, docDimensions));
                    }
                }
            }
        }

        // Turn the results into a drawing.
        try {

            // Build output streams up from bytes to file.
            FileOutputStream fout = new FileOutputStream(oFile);
            GZIPOutputStream zout = new GZIPOutputStream(fout);
            ObjectOutputStream oout = new ObjectOutputStream(zout);

            // Save the document.
            oout.writeObject(results);
            oout.flush();
            oout.close();

        } catch (Exception e) {
            System.err.println("Problem saving polygons as drawing: " + e);
            System.exit(1);
        }
    }

}
