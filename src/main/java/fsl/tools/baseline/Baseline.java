/*
 * Loads, draws, edits and saves a two-point line marker: its name is drawn past the first point,
 * and its distance and bearing past the second. Points are held as x = longitude, y = latitude,
 * and pixel positions come from the Line superclass. Each remapping in either direction recomputes
 * distance, bearing and their label strings through the world coordinate transformer. The
 * constructor and saveToFile share one text layout, so a saved file can be read back. saveToFile
 * can also keep the old file contents in memory for restoreFile to write back.
 */
package fsl.tools.baseline;

import fsl.gui.GraphicsUtilities;
import fsl.tools.Marker;
import fsl.tools.glyph.ChoiceAction;
import fsl.tools.glyph.ConfigAction;
import fsl.tools.glyph.CoordConverter;
import fsl.tools.glyph.Coordinate;
import fsl.tools.glyph.Glyph;
import fsl.tools.glyph.Line;
import fsl.tools.glyph.Linear;
import fsl.tools.glyph.MouseEvent;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.tools.scribble.ScribbleCoordinate;
import fsl.util.DGMArray;
import fsl.util.DisplayProperties;
import fsl.util.Logger;

import java.awt.Color;
import java.awt.Dimension;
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
 * A two-point line marker that shows its name, distance and bearing, and is
 * saved as a cross-section file.
 */
public class Baseline extends Line implements Marker {
    
    /**
     * Used both to measure and to draw the labels, so the bounds and the painting agree.
     */
    protected static final Font FONT = new Font("Helvetica", Font.PLAIN, 9);

    /**
     * Parameter defaults handed to the Line superclass, with frameIndex set to ALL_FRAMES.
     */
    protected static final HashMap<String, Object> PARAMETERS = new HashMap<String, Object>();
    static {
        PARAMETERS.put("frameIndex", ALL_FRAMES);
    }

    /**
     * Configurable attributes with their defaults: white as an "R G B" string (255 255 255), a
     * solid line style and a line thickness of 0.
     */
    protected static final HashMap<String, ConfigAction> ATTRIBUTES = new HashMap<String, ConfigAction>();
    static {
        ATTRIBUTES.put("color", new ChoiceAction("color", "Color", null,
                           Color.white.getRed() + " " + Color.white.getGreen()
                           + " " + Color.white.getBlue()));
        ATTRIBUTES.put("lineStyle", 
                           new ChoiceAction("lineStyle", "Line Style", null,
                           Linear.LineStyle.SOLID.getIdentifier()));
        ATTRIBUTES.put("lineThickness", 
                           new ChoiceAction("lineThickness", "Line Thickness", null,
                           "0"));
    }

    protected String name = null;
    /**
     * Length in miles, either parsed from kilometres in the constructor or recomputed by
     * calculateDistanceAndBearing.
     */
    protected float distance=0f;
    protected float bearing=0f;
    /**
     * Label strings, truncated to two decimals; they stay null until calculateDistanceAndBearing
     * has run, and paint and getBoundingRect use them while the info is shown.
     */
    protected String distanceBuf=null;
    protected String bearingBuf=null;
    protected boolean showDistanceBearingInfo=true;
    /**
     * Old file contents captured by saveToFile when a backup is requested; null means restoreFile
     * has nothing to write.
     */
    protected char[] fileContents = null;
    
    /**
     * Skips four lines, then reads two lines of latitude then longitude. The third token on the
     * second line is a distance in kilometres, stored in miles (16.0934 becomes 10.0). Any
     * failure, such as a missing file or too few tokens, is only logged, so the baseline can end
     * up with fewer than two points.
     */
    public Baseline(String fileName, String name) {

        super(PARAMETERS, ATTRIBUTES);
        this.name = name;
        try {

            BufferedReader in = new BufferedReader(new FileReader(fileName));
            
            // Skip the header lines.
            
            String[] coordLines = new String[2];

            for (int i=0;i<4;i++)
                in.readLine();
        
            for (int i=0;i<2;i++)
                coordLines[i]=in.readLine();

            in.close();

            for (int i=0;i<2;i++) {
                StringTokenizer st = new StringTokenizer(coordLines[i]);
                float lat = Float.valueOf(st.nextToken()).floatValue();
                points.add(new ScribbleCoordinate(Float.valueOf(st.nextToken()).floatValue(),lat));
                // Only the second point's line supplies the distance; the third token on the first
                // line is ignored.
                if (i==1) distance = Float.valueOf(st.nextToken())/1.60934f;
            }
        } catch (Exception e) {
            Logger.logProblem("Could not parse baseline file \"" + fileName + "\": " + e);
        }
    }

    /**
     * Equality and hashing use only the name, so two baselines with the same name are equal
     * whatever their points. Both need a non-null name.
     */
    public boolean equals(Object o) {

        return (o instanceof Baseline) && ((Baseline)o).name.equals(name);
    }

    public int hashCode() {

        return name.hashCode();
    }

    /**
     * Shallow copy through the superclass; if cloning fails, the error is logged and null is
     * returned.
     */
    public Object clone() {

        Baseline clone = null;
        try {
            clone = (Baseline)super.clone();
        } catch (Exception e) {
            Logger.logBug("Clone error.", e);
        }
        return clone;
    }

    public void paint(Graphics g, CoordConverter cc, DisplayProperties dp, EditVisualCues cues, Color paintColor) {

        // The line is always drawn with MOVE cues and a null color, whatever cues and paintColor
        // the caller passed.
        super.paint(g,cc,dp,EditVisualCues.MOVE,null);
        
        // Labels are drawn only once both endpoints have pixel positions.
        if (pixelPoints.size()==2) {

            g.setFont(FONT);

            int ascent = g.getFontMetrics(FONT).getAscent();

            Point p1 = pixelPoints.get(0);
            Point p2 = pixelPoints.get(1);

            Rectangle nameRect = GraphicsUtilities.getBoundingRect(g, FONT, name, null);
            Rectangle distanceRect = null;
            Rectangle bearingRect = null;
        
            if (showDistanceBearingInfo) {
                distanceRect = GraphicsUtilities.getBoundingRect(g, FONT, distanceBuf, null);
                bearingRect = GraphicsUtilities.getBoundingRect(g, FONT, bearingBuf, null);
            }

            // A vertical line skips the slope-based placement. Each label is centred on the
            // endpoint's x and put 2 pixels above or below it, on the side away from the other
            // endpoint.
            if (p2.x==p1.x) {

                // Now draw the string appropriately
        
                g.drawString(name,
                                 p1.x-nameRect.width/2,
                                 (p1.y<p2.y)?(p1.y+ascent-(nameRect.height+2)):(p1.y+ascent+2));

                if (showDistanceBearingInfo) {
                    g.drawString(distanceBuf,
                                     p2.x-distanceRect.width/2,
                                     (p2.y<p1.y)?(p2.y+ascent-(distanceRect.height+bearingRect.height+6)):(p2.y+ascent+2));
                    g.drawString(bearingBuf,
                                     p2.x-bearingRect.width/2,
                                     (p2.y<p1.y)?(p2.y+ascent-(bearingRect.height+2)):(p2.y+ascent+distanceRect.height+6));
                }
            }
            else {
                // The offset is how far the box centre must sit from p1 for its edge to meet the
                // line's extension. The centre goes that far plus 2 pixels away from p2, and half
                // the label size is then taken off to get the drawing origin.
                Dimension offset = getOffsetForRectangleFromEndpoint(nameRect,p1,p2);
                g.drawString(name,
                                 (p1.x<p2.x)?(p1.x-(offset.width+2+(int)(nameRect.width/2.0f+0.5f))):(p1.x+(offset.width+2-(int)(nameRect.width/2.0f+0.5f))),
                                 (p1.y<p2.y)?(p1.y+ascent-(offset.height+2+(int)(nameRect.height/2.0f+0.5f))):(p1.y+ascent+(offset.height+2-(int)(nameRect.height/2.0f+0.5f))));
                
                if (showDistanceBearingInfo) {
                    // nameRect is reused as the combined box of the two lines: as wide as the
                    // wider one, and as high as both plus 4 pixels of spacing. The name is already
                    // drawn, so its size is no longer needed.
                    nameRect.width=(distanceRect.width>bearingRect.width)?distanceRect.width:bearingRect.width;
                    nameRect.height=distanceRect.height+bearingRect.height+4;
                    // Endpoints are swapped so the offset is measured from p2, away from p1; the
                    // bearing line sits distanceRect.height+4 below the distance line.
                    offset = getOffsetForRectangleFromEndpoint(nameRect,p2,p1);
                    g.drawString(distanceBuf,
                                     (p2.x<p1.x)?(p2.x-(offset.width+2+(int)(distanceRect.width/2.0f+0.5f))):(p2.x+(offset.width+2-(int)(distanceRect.width/2.0f+0.5f))),
                                     (p2.y<p1.y)?(p2.y+ascent-(offset.height+2+(int)(nameRect.height/2.0f+0.5f))):(p2.y+ascent+(offset.height+2-(int)(nameRect.height/2.0f+0.5f))));
                    g.drawString(bearingBuf,
                                     (p2.x<p1.x)?(p2.x-(offset.width+2+(int)(bearingRect.width/2.0f+0.5f))):(p2.x+(offset.width+2-(int)(bearingRect.width/2.0f+0.5f))),
                                     (p2.y<p1.y)?(p2.y+ascent+distanceRect.height+4-(offset.height+2+(int)(nameRect.height/2.0f+0.5f))):(p2.y+ascent+distanceRect.height+4+(offset.height+2-(int)(nameRect.height/2.0f+0.5f))));
                }
            }
        }
    }

    /**
     * DGM output is not supported for baselines.
     */
    public void toDGM(DGMArray dga, CoordConverter cc, boolean showID) {
    }

    /**
     * KMZ output is not supported for baselines.
     */
    public void toKMZ(Document kmlDoc, ArrayList<Element> styleArray, 
                      HashMap<String, Element> folders, 
                      HashSet<File> tempFiles, Graphics g, CoordConverter cc) {
    }

 
    public String getName() { return name; }

    public boolean getShowDistanceBearingInfo() { return showDistanceBearingInfo; }

    public void setName(String name) { this.name = name; }

    public void setShowDistanceBearingInfo(boolean showDistanceBearingInfo) { 
      this.showDistanceBearingInfo=showDistanceBearingInfo; 
      flushDisplayCoordinates();
    }

    /**
     * Grows the line's bounds on every side by the label block, so a label at either end is
     * covered. When the info is shown, the growth is the wider of the two label widths and their
     * summed height plus 4; otherwise it is the name's size. Then 5 more pixels are added. For
     * example, labels 30 and 20 wide and 10 high grow the box by 30 left and right and 24 up and
     * down, then by 5.
     */
    public Rectangle getBoundingRect(Graphics g, CoordConverter cc) {

        Rectangle retval = new Rectangle(super.getBoundingRect(g,cc));

        Rectangle b1 = null;
        Rectangle b2 = null;


        if (showDistanceBearingInfo) {
            b1 = GraphicsUtilities.getBoundingRect(g, FONT, distanceBuf, null);
            b2 = GraphicsUtilities.getBoundingRect(g, FONT, bearingBuf, null);
            retval.grow((b2.width>b1.width)?(b2.width):(b1.width), b1.height+b2.height+4);
        }
        else {
            b1 = GraphicsUtilities.getBoundingRect(g,FONT,name,null);
            retval.grow(b1.width,b1.height);
        }
        retval.grow(5,5);

        return retval;
    }

    /**
     * For a move, trying MOVE_NODE first lets a drag near an endpoint move only that node; the
     * whole line moves only if that is refused.
     */
    public boolean startEdit(EditingAction start, ConfigAction cmd, MouseEvent e,
                             Graphics g, CoordConverter cc) {

      // For a move, try moving a single node before moving the whole line.
      if (start == EditingAction.MOVE) {
        if (super.startEdit(EditingAction.MOVE_NODE, cmd, e, g, cc)) {
          return true;
        }
      }
      return super.startEdit(start, cmd, e, g, cc);
    }

    public boolean edit(MouseEvent e, Graphics g, CoordConverter cc) {
        boolean retval = super.edit(e,g,cc);
        // A successful edit has moved pixel points, so latitude/longitude, distance and bearing
        // are derived from them again.
        if (retval)
            mapToLatLongCoordinates(g,cc);

        return retval;
    }
    
    /**
     * Same path that saveToFile and restoreFile build: baseline_<name>.xsect in the given
     * directory.
     */
    public File getFile(String observationDirectory)  {

        return new File(observationDirectory,"baseline_"+name+".xsect");
    }

    /**
     * Writes the layout the constructor reads. Nothing is written with fewer than two points, and
     * write errors are only logged.
     */
    public void saveToFile(String observationDirectory, boolean createBackup) {

        if (points.size()<2) return;

        File markerFile = new File(observationDirectory,"baseline_"+name+".xsect");

        try {
            // The backup is read before the FileWriter is opened, because opening it truncates the
            // file. Without createBackup or an existing file, fileContents keeps whatever it held
            // before.
            if (createBackup && markerFile.exists()) {
                FileReader in = new FileReader(markerFile);
                fileContents = new char[(int)markerFile.length()];
                in.read(fileContents,0,fileContents.length);
                in.close();
            }
            FileWriter out = new FileWriter(markerFile);
           
            // These three lines plus the next one are the four lines the constructor skips.
            out.write("XSECT\n6\n#include \"crossSectionVC.txt\"\n");

            Coordinate p1 = points.get(0);
            Coordinate p2 = points.get(1);

            // Each point is written latitude (y) first, then longitude (x), matching the parse
            // order.
            out.write(Float.toString(((float)p2.getY()))+" "+Float.toString(((float)p2.getX()))+"\n");
            out.write(Float.toString(((float)p1.getY()))+" "+Float.toString(((float)p1.getX()))+" 0.00"+"\n");
            // Distance goes back from miles to kilometres, so 10.0 is written as 16.0934; the
            // first point gets 0.00.
            out.write(Float.toString(((float)p2.getY()))+" "+Float.toString(((float)p2.getX()))+" "+Float.toString(distance*1.60934f)+"\n");
                
            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.logProblem("Error writing to \"" + markerFile + "\": " + e);
        }
    }

    /**
     * Writes the backup over the marker file. Returns false when there is no backup or the write
     * fails, and true otherwise. The backup stays in memory, so it can be restored again.
     */
    public boolean restoreFile(String observationDirectory) {

        File markerFile = new File(observationDirectory,"baseline_"+name+".xsect");
        if (fileContents == null) {
            Logger.logProblem("Nothing to restore to file \""+markerFile+"\".");
            return false;
        }
        try {
            FileWriter out = new FileWriter(markerFile);
            out.write(fileContents,0,fileContents.length);
            out.flush();
            out.close();
        } catch (Exception e) {
            Logger.logProblem("File \""+markerFile+"\" could not be restored: "+e);
            return false;
        }
        return true;
    }
        
    protected void mapToDisplayCoordinates(Graphics g, CoordConverter cc) {
        
        // Pixel positions and labels are recomputed only when no bounding rectangle is cached;
        // otherwise the cached mapping is kept.
        if (boundingRect == null) {

            super.mapToDisplayCoordinates(g,cc);

            calculateDistanceAndBearing(cc);
        }
    }

    /**
     * Remapping from pixels changes the points, so the labels are refreshed right after.
     */
    protected void mapToLatLongCoordinates(Graphics g,CoordConverter cc) {

        super.mapToLatLongCoordinates(g,cc);

        calculateDistanceAndBearing(cc);
    }

    /**
     * Needs at least two points and a converter that is a ScribbleCoordConverter, as the cast
     * requires. The transformer takes each point's latitude and longitude and returns distance
     * then bearing. The distance is divided by 1.60934 to get miles.
     */
    protected void calculateDistanceAndBearing(CoordConverter cc) {

        Coordinate p1 = points.get(0);
        Coordinate p2 = points.get(1);

        float[] distanceAndBearing = ((ScribbleCoordConverter)cc).getWrappedConverter().getWorldCoordTransformer().computeDistanceBearing((float)p1.getY(),(float)p1.getX(),(float)p2.getY(),(float)p2.getX());

        distance=distanceAndBearing[0]/1.60934f;
        bearing=distanceAndBearing[1];
        
        distanceBuf=Float.toString(distance);
        // Cut, not rounded, to two decimals: 12.3456 gives "12.34 mi", while "5.0" is shorter than
        // index+3 and stays "5.0 mi". The bearing label ends in a degree sign.
        int index = distanceBuf.indexOf(".");
        if (index!=-1)
            distanceBuf=distanceBuf.substring(0,(index+3)>(distanceBuf.length())?(distanceBuf.length()):(index+3));
        distanceBuf+=" mi";

        bearingBuf=Float.toString(bearing);
        index = bearingBuf.indexOf(".");
        if (index!=-1)
            bearingBuf=bearingBuf.substring(0,(index+3)>(bearingBuf.length())?(bearingBuf.length()):(index+3));
        bearingBuf+="\u00b0";
    }


    /**
     * Returns how far in x and y a box centre must be from an endpoint for one edge to touch the
     * line's extension. slope is the absolute slope of the line and tan is the box's height/width
     * ratio. Callers only pass endpoints whose x values differ.
     */
    protected Dimension getOffsetForRectangleFromEndpoint(Rectangle rect,Point p1, Point p2) {

            float slope = ((float)(p2.y-p1.y))/((float)(p2.x-p1.x));
           
            if (slope<0) slope = slope*-1.0f;
           
            float tan = ((float)rect.height)/((float)rect.width);

            Dimension offset = new Dimension();

            // If the line is steeper than the box diagonal, it leaves through the top or bottom
            // edge. For a 40x10 box (tan 0.25) and slope 1, width is 5/1 rounded to 5 and height
            // is 5.
            if (slope>tan) {
                offset.width = (int)((rect.height/2.0f)/slope+0.5f);
                offset.height = rect.height/2;
            }
            else if (slope<tan) {
                // If the line is shallower, it leaves through a side: with slope 0.1 the width is
                // 20 and the height is 20*0.1 rounded to 2.
                offset.width = rect.width/2;
                offset.height = (int)(((rect.width/2.0f)*slope)+0.5f);
            }
            else {
                // If the line runs exactly along the diagonal, the box's corner touches it.
                offset.width = rect.width/2;
                offset.height = rect.height/2;
            }

            return offset;
    }
}
