/*
 * Loads one named point from a point file, draws it and writes it back. The constructor reads the
 * first line of the file as "lat lon" and sets the inherited location; paint, contains and
 * getBoundingRect all convert that location to the display point lazily, through
 * mapToDisplayCoordinates. saveToFile writes the location in the same "lat lon" form. When asked,
 * it first keeps the file's old contents in memory so that restoreFile can write them back.
 */
package fsl.tools.point;

import fsl.gui.GraphicsUtilities;
import fsl.tools.Marker;
import fsl.tools.glyph.ChoiceAction;
import fsl.tools.glyph.ConfigAction;
import fsl.tools.glyph.CoordConverter;
import fsl.tools.glyph.Symbol;
import fsl.tools.scribble.ScribbleCoordinate;
import fsl.util.DGMArray;
import fsl.util.DisplayProperties;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A one-location marker that shows its name, and is saved as a point file
 * ("lat lon" on its first line) for time-series products.
 */
public class MovablePoint extends Symbol implements Marker {

    protected static final Font FONT = new Font("Helvetica", Font.PLAIN, 9);

    // Half the width of the cross marking the point, in pixels.
    protected static final int RADIUS = 4;

    /**
     * Attributes passed to Symbol. They hold no location, so Symbol leaves location null until the
     * constructor reads the file; ALL_FRAMES shows the point on every frame of the loop.
     */
    protected static final HashMap<String, Object> PARAMETERS = new HashMap<String, Object>();
    static {
        PARAMETERS.put("frameIndex", ALL_FRAMES);
    }

    protected static final HashMap<String, ConfigAction> ATTRIBUTES = new HashMap<String, ConfigAction>();
    static {
        // The color setting defaults to white, written as its RGB components, "255 255 255".
        ATTRIBUTES.put("color", new ChoiceAction("color", "Color", null,
                           Color.white.getRed() + " " + Color.white.getGreen()
                           + " " + Color.white.getBlue()));
    }

    protected String name = null;
    /**
     * The marker file's contents as they were before the last save that asked for a backup; null
     * until such a save reads an existing file.
     */
    protected char[] fileContents = null;

    public MovablePoint(String fileName, String name) {

        super(PARAMETERS, ATTRIBUTES);
        this.name = name;
        try {

            // Only the first line is read. For example, "40.0 -105.25" gives lat 40.0 and lon
            // -105.25; ScribbleCoordinate takes the longitude first.
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            String coordLine = in.readLine();
            in.close();

            StringTokenizer st = new StringTokenizer(coordLine);
            float lat = Float.valueOf(st.nextToken()).floatValue();
            location = new ScribbleCoordinate(Float.valueOf(st.nextToken()).floatValue(), lat);
        } catch (Exception e) {
            // A missing file, line or token, or a bad number, is only logged; location then stays
            // null, so the point is neither painted nor saved.
            Logger.logProblem("Could not parse point file \"" + fileName + "\": " + e);
        }
    }

    public boolean equals(Object o) {

        // Equality and the hash use the name alone, so two points with the same name are equal
        // wherever they are.
        return (o instanceof MovablePoint) && ((MovablePoint)o).name.equals(name);
    }

    public int hashCode() {

        return name.hashCode();
    }

    public Object clone() {

        MovablePoint clone = null;
        try {
            clone = (MovablePoint)super.clone();
        } catch (Exception e) {
            // On failure the error is logged and null is returned.
            Logger.logBug("Clone error.", e);
        }
        return clone;
    }

    public String getName() { return name; }

    public void paint(Graphics g, CoordConverter cc, DisplayProperties dp, EditVisualCues cues, Color paintColor) {

        mapToDisplayCoordinates(g, cc);
        // pixelLoc stays null when the point is unplaced or cannot be converted, so nothing is
        // drawn.
        if (pixelLoc == null) return;

        // A paintColor, when given, replaces the glyph's own color.
        g.setColor(dp.transform(paintColor == null ? color : paintColor));
        g.drawLine(pixelLoc.x - RADIUS, pixelLoc.y, pixelLoc.x + RADIUS, pixelLoc.y);
        g.drawLine(pixelLoc.x, pixelLoc.y - RADIUS, pixelLoc.x, pixelLoc.y + RADIUS);
        g.drawOval(pixelLoc.x - RADIUS, pixelLoc.y - RADIUS, 2 * RADIUS, 2 * RADIUS);

        g.setFont(FONT);
        // The label sits up and right of the cross. A point at (100, 50) puts the label's baseline
        // start at (106, 44).
        g.drawString(name, pixelLoc.x + RADIUS + 2, pixelLoc.y - RADIUS - 2);
    }

    /**
     * DGM output is not supported for points.
     */
    public void toDGM(DGMArray dga, Graphics g, CoordConverter cc, boolean isMagicEye) {
    }

    /**
     * DGM output is not supported for points.
     */
    public void toExtendedDGM(DGMArray dga, Graphics g, CoordConverter cc, boolean isMagicEye) {
    }

    /**
     * KMZ output is not supported for points.
     */
    public void toKMZ(Document kmlDoc, ArrayList<Element> styleArray,
                      HashMap<String, Element> folders,
                      HashSet<File> tempFiles, Graphics g, CoordConverter cc) {
    }

    public boolean contains(Point p, Graphics g, CoordConverter cc) {

        mapToDisplayCoordinates(g, cc);
        // A hit is anywhere within RADIUS + 2, that is 6 pixels, of the center.
        return (pixelLoc != null) && (p.distance(pixelLoc) <= RADIUS + 2);
    }

    public boolean intersects(Rectangle r, Graphics g, CoordConverter cc) {

        return r.intersects(getBoundingRect(g, cc));
    }

    public Rectangle getBoundingRect(Graphics g, CoordConverter cc) {

        mapToDisplayCoordinates(g, cc);
        if (pixelLoc == null) return new Rectangle();

        // This box covers the cross and circle, 9 by 9 pixels; the label's box is added to it, and
        // the result is grown 2 pixels on each side.
        Rectangle retval = new Rectangle(pixelLoc.x - RADIUS, pixelLoc.y - RADIUS, 2 * RADIUS + 1, 2 * RADIUS + 1);
        retval.add(GraphicsUtilities.getBoundingRect(g, FONT, name,
                       new Point(pixelLoc.x + RADIUS + 2, pixelLoc.y - RADIUS - 2)));
        retval.grow(2, 2);

        return retval;
    }

    public File getFile(String pointDirectory) {

        // For example, the name "A" gives "movablePointA.txt" in the directory.
        return new File(pointDirectory, "movablePoint" + name + ".txt");
    }

    public void saveToFile(String pointDirectory, boolean createBackup) {

        if (location == null) return;

        File markerFile = getFile(pointDirectory);

        try {
            // The old contents are read before the FileWriter below truncates the file; if there
            // is no file, any earlier backup is kept.
            if (createBackup && markerFile.exists()) {
                FileReader in = new FileReader(markerFile);
                fileContents = new char[(int)markerFile.length()];
                in.read(fileContents, 0, fileContents.length);
                in.close();
            }
            FileWriter out = new FileWriter(markerFile);
            // Written in the "lat lon" form that the constructor parses.
            out.write(Float.toString((float)location.getLat()) + " " + Float.toString((float)location.getLon()) + "\n");
            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.logProblem("Error writing to \"" + markerFile + "\": " + e);
        }
    }

    public boolean restoreFile(String pointDirectory) {

        File markerFile = getFile(pointDirectory);
        // Returns false without touching the file when no backup was taken.
        if (fileContents == null) {
            Logger.logProblem("Nothing to restore to file \"" + markerFile + "\".");
            return false;
        }
        try {
            FileWriter out = new FileWriter(markerFile);
            out.write(fileContents, 0, fileContents.length);
            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.logProblem("File \"" + markerFile + "\" could not be restored: " + e);
            return false;
        }
        return true;
    }
}
