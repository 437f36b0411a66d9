package fsl.depict.shapefile;

import com.svcon.jdbf.DBFReader;

import fsl.depict.Depictable;
import fsl.depict.DepictableDisplayProperties;
import fsl.depict.ProductVisualInfo;
import fsl.util.DisplayCoordConverter;
import fsl.util.LatLong;
import fsl.util.Logger;
import fsl.util.ProductInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class defines a shapefile depictable.
 */

public class ShapefileDepictable extends Depictable
{
    /**
     * Type for shapes that are points. A constant.
     */
    protected static final int POINT_TYPE = 1;

    /**
     * Type for shapes that are paths (polylines). A constant.
     */
    protected static final int POLYLINE_TYPE = 3;

    /**
     * Type for shapes that are polygons. A constant.
     */
    protected static final int POLYGON_TYPE = 5;

    /**
     * A type specifically used for properties of shapes.
     */
    public enum PropertyDataType
    {
        /**
         * Property value is text value.
         */
        CHARACTER,

        /**
         * Property value is integer value.
         */
        INTEGER,

        /**
         * Property value is floating-point value.
         */
        FLOATING;
    };

    /**
     * A class that stores information about a shape.
     */
    protected abstract class GeoShape implements Serializable, Cloneable
    {
        /**
         * Identifier of this shape.
         */
        protected int identifier;

        /**
         * Array of property values. The order of the values is the order of the property names associated with the
         * entire overall depictable contents.
         */
        protected Object properties[];

        /**
         * Builds a GeoShape object.
         * 
         * @param b
         *            ID of shape.
         * @param p
         *            properties of shape.
         */
        public GeoShape(int b, Object p[])
        {
            identifier = b;
            properties = p;
        }

        /**
         * Retrieves shape identifier.
         * 
         * @return shape ID
         */
        public int getIdentifier()
        {
            return identifier;
        }

        /**
         * Retrieves shape properties.
         * 
         * @return properties of shape
         */
        public Object[] getProperties()
        {
            return properties;
        }

        /**
         * Changes the properties of this shape.
         * 
         * @param p
         *            new properties
         */
        public void setProperties(Object p[])
        {
            properties = p;
        }
    }

    /**
     * A class that stores information about a point.
     */
    protected class GeoPoint extends GeoShape
    {
        /**
         * Location of point.
         */
        protected LatLong coordinates;

        /**
         * Builds a GeoPoint object.
         * 
         * @param b
         *            ID of point.
         * @param p
         *            properties of point.
         * @param c
         *            location of point.
         */
        public GeoPoint(int b, Object p[], LatLong c)
        {
            super(b, p);
            coordinates = c;
        }

        /**
         * Retrieves location of point.
         * 
         * @return location of point
         */
        public LatLong getCoordinates()
        {
            return coordinates;
        }
    }

    /**
     * A class that stores information about a path (polyline).
     */
    protected class GeoPath extends GeoShape
    {
        /**
         * Locations on path.
         */
        protected LatLong coordinates[];

        /**
         * Builds a GeoPath object.
         * 
         * @param b
         *            ID of path.
         * @param p
         *            properties of path.
         * @param c
         *            locations on path.
         */
        public GeoPath(int b, Object p[], LatLong c[])
        {
            super(b, p);
            coordinates = c;
        }

        /**
         * Retrieves locations on path.
         * 
         * @return locations on path
         */
        public LatLong[] getCoordinates()
        {
            return coordinates;
        }
    }

    /**
     * A class that stores information about a polygon.
     */
    protected class GeoPolygon extends GeoShape
    {
        /**
         * Locations on rings of polygon.
         */
        protected LatLong coordinates[][];

        /**
         * Builds a GeoPolygon object.
         * 
         * @param b
         *            ID of polygon.
         * @param p
         *            properties of polygon.
         * @param c
         *            locations on rings of polygon.
         */
        public GeoPolygon(int b, Object p[], LatLong c[][])
        {
            super(b, p);
            coordinates = c;
        }

        /**
         * Retrieves locations on rings of polygon.
         * 
         * @return locations on rings
         */
        public LatLong[][] getCoordinates()
        {
            return coordinates;
        }
    }

    /**
     * A class that contains information for drawing a shape: a geometric shape object and an array of properties in the
     * same order as the overall property names.
     */
    protected class DrawingShape
    {
        /**
         * Geometric shape for drawing.
         */
        protected Shape shape;

        /**
         * Properties of shape.
         */
        protected Object properties[];

        /**
         * Builds a DrawingShape object.
         * 
         * @param s
         *            geometric shape for drawing
         * @param p
         *            properties of shape
         */
        public DrawingShape(Shape s, Object p[])
        {
            shape = s;
            properties = p;
        }

        /**
         * Retrieves geometric shape for drawing.
         * 
         * @return shape for drawing
         */
        public Shape getShape()
        {
            return shape;
        }

        /**
         * Retrieves properties of shape.
         * 
         * @return properties for shape
         */
        public Object[] getProperties()
        {
            return properties;
        }
    }

    /**
     * A class that contains an annotated point object.
     */
    protected class AnnotatedPoint
    {
        /**
         * Location of the point in display coordinates.
         */
        protected Point point;

        /**
         * Text of annotation.
         */
        protected String text;

        /**
         * Builds an AnnotatedPoint object.
         * 
         * @param p
         *            point
         * @param s
         *            annotation text
         */
        public AnnotatedPoint(Point p, String s)
        {
            point = p;
            text = s;
        }

        /**
         * Retrieves point indicating location.
         * 
         * @return location point
         */
        public Point getPoint()
        {
            return point;
        }

        /**
         * Retrieves annotation text.
         * 
         * @return text of label
         */
        public String getText()
        {
            return text;
        }
    }

    /**
     * A class that stores an annotation shape object.
     */
    protected class AnnotatedShape implements Comparable<AnnotatedShape>
    {
        /**
         * Text of annotation.
         */
        protected String text;

        /**
         * Priority of annotation.
         */
        protected int priority;

        /**
         * Graph cells for annotation on this shape.
         */
        protected ArrayList<Point> centerCells;

        /**
         * Builds an AnnotatedShape object.
         * 
         * @param s
         *            text of annotation
         * @param p
         *            priority of annotation
         */
        public AnnotatedShape(String s, int p)
        {
            centerCells = new ArrayList<Point>();
            text = s;
            priority = p;
        }

        /**
         * Retrieves annotation text.
         * 
         * @return text of annotation
         */
        public String getText()
        {
            return text;
        }

        /**
         * Retrieves priority of annotation.
         * 
         * @return priority
         */
        public int getPriority()
        {
            return priority;
        }

        /*
         * Changes priority of annotation.
         */
        public void setPriority(int p)
        {
            priority = p;
        }

        /**
         * Retrieves annotated graph cells.
         * 
         * @return array of annotated cells.
         */
        public ArrayList<Point> getAnnotatedCells()
        {
            return centerCells;
        }

        /**
         * Adds annotation to list of annotated cells.
         * 
         * @param p
         *            cell to add to list of annotated cells
         */
        public void addToAnnotatedCells(Point p)
        {
            centerCells.add(p);
        }

        /***
         * Compares one annotated shape with another.
         * 
         * @param obj
         *            other annotated shape
         * @return the other shape's priority minus this one's, so that higher priorities sort first
         */
        public int compareTo(AnnotatedShape obj)
        {
            // A shape of priority 600 compared with one of 200 gives 200 - 600 = -400, so the 600
            // shape sorts first.
            return ((AnnotatedShape) obj).priority - priority;
        }
    }

    /**
     * A class that stores an annotated path.
     */
    protected class AnnotatedPath extends AnnotatedShape
    {
        /**
         * Points on annotated path.
         */
        protected ArrayList<Point> path;

        /**
         * Cells this annotated path occupies.
         */
        protected HashSet<ArrayList<AnnotatedPath>> cells;

        /**
         * Builds an AnnotatedPath object.
         * 
         * @param p
         *            points on path
         * @param s
         *            text of annotation
         * @param i
         *            priority of annotation
         * @param c
         *            cells this annotated path occupies
         */
        public AnnotatedPath(ArrayList<Point> p, String s, int i, HashSet<ArrayList<AnnotatedPath>> c)
        {
            super(s, i);
            path = p;
            cells = c;
        }

        /**
         * Retrieves points on path.
         * 
         * @return points on path
         */
        public ArrayList<Point> getPath()
        {
            return path;
        }

        /**
         * Retrieves graph cells for annotation.
         * 
         * @return cells for annotation
         */
        public HashSet<ArrayList<AnnotatedPath>> getCells()
        {
            return cells;
        }
    }

    /**
     * A class that stores an annotated polygon.
     */
    protected class AnnotatedPolygon extends AnnotatedShape
    {
        /**
         * Rectangle that encompasses the bounds of this polygon.
         */
        protected Rectangle boundsRect;

        /**
         * Points on rings of polygon.
         */
        protected GeneralPath path;

        /**
         * Center of polygon.
         */
        protected Point centerPoint;

        /**
         * Builds an AnnotatedPolygon object.
         * 
         * @param s
         *            text of annotation
         * @param p
         *            points on rings of polygon
         * @param i
         *            priority of annotation
         * @param b
         *            rectangle that encompasses this polygon's bounds
         * @param c
         *            center of polygon
         */
        public AnnotatedPolygon(String s, GeneralPath p, int i, Rectangle b, Point c)
        {
            super(s, i);
            boundsRect = b;
            path = p;
            centerPoint = c;
        }

        /**
         * Retrieves rectangle that encompasses this polygon's bounds.
         * 
         * @return rectangle that describes polygon's bounds
         */
        public Rectangle getBounds()
        {
            return boundsRect;
        }

        /**
         * Retrieves points on rings of polygon.
         * 
         * @return points of polygonal rings
         */
        public GeneralPath getPath()
        {
            return path;
        }

        /**
         * Retrieves center of polygon.
         * 
         * @return center of polygon
         */
        public Point getCenterPoint()
        {
            return centerPoint;
        }
    }

    /**
     * Default color for shape property mappings. A constant.
     */
    protected static final Color COLOR = new Color(0x9B, 0x9B, 0x9B);

    /**
     * Stroke for drawing shapes, including points, given different "sizes." A constant.
     */
    protected static final BasicStroke SOLID_STROKE[] = {
        new BasicStroke(
                (System.getProperty("fxc.display.smoothing", "false").toLowerCase().equals("true") == true) ? 1f
                        : 0f), new BasicStroke(2f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL),
            new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL),
            new BasicStroke(4f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL) };

    /**
     * Multiplier of cell width for paths, determining the minimum path length to consider when annotating paths. A
     * constant.
     */
    protected static final double MINIMUM_PATH_LENGTH_CELL_MULTIPLIER = 4.;

    /**
     * Number of cells (beyond the label length) to leave between annotations of the same path. A constant.
     */
    protected static final int ANNOTATION_SPACING_FOR_SAME_PATH = 8;

    /**
     * Number of cells (beyond the label length) to leave between annotations of the same polygon. A constant.
     */
    protected static final int ANNOTATION_SPACING_FOR_SAME_POLYGON = 24;

    /**
     * Number of vertical pixels between a point and the annotation placed above it. A constant.
     */
    protected static final int POINT_ANNOTATION_VERTICAL_OFFSET = 2;

    /**
     * Index of the upward search direction when placing polygon annotations. A constant.
     */
    protected static final int ABOVE = 0;

    /**
     * Index of the rightward search direction when placing polygon annotations. A constant.
     */
    protected static final int RIGHT = 1;

    /**
     * Index of the downward search direction when placing polygon annotations. A constant.
     */
    protected static final int BELOW = 2;

    /**
     * Index of the leftward search direction when placing polygon annotations. A constant.
     */
    protected static final int LEFT = 3;

    /**
     * The shapes in this shapefile.
     */
    protected ArrayList<GeoShape> shapes;

    /**
     * The names of the properties of shapes.
     */
    protected String propertyNames[];

    /**
     * The indices of the properties by name.
     */
    protected HashMap<String, Integer> propertyIndicesByNames;

    /**
     * Time of the creation of this shapefile depictable.
     */
    protected long creationTime;

    /**
     * Array of property mappings for this shapefile.
     */
    protected ArrayList<ShapefileDisplayProperties.Property> propertyMappings;

    /**
     * The shapes for drawing. Valid only if the shapes cache is valid. A transient value.
     */
    protected transient ArrayList<DrawingShape> cachedDrawables = null;

    /**
     * The cached point annotations organized by cell for quick access. A transient value.
     */
    protected transient ArrayList<AnnotatedPoint> cachedPointsInCells[][] = null;

    /**
     * The cached path annotations organized by cell for quick access. A transient value.
     */
    protected transient ArrayList<AnnotatedPath> cachedPathsInCells[][] = null;

    /**
     * The cached polygon primary annotations organized by cell for quick access. A transient value.
     */
    protected transient ArrayList<AnnotatedPolygon> cachedCentroidsInCells[][] = null;

    /**
     * The cached polygon secondary annotations organized by cell for quick access. A transient value.
     */
    protected transient AnnotatedPolygon cachedPolygonsInCells[][] = null;

    /**
     * The cached polygons useful for generating secondary annotations. A transient value.
     */
    protected transient ArrayList<AnnotatedPolygon> cachedPolygons = null;

    /**
     * List of high priority label strings to draw for annotation depictables. A transient value.
     */
    protected transient ArrayList<String> cachedHiPriLabelStrings = null;

    /**
     * List of high priority label angles for annotation depictables. A transient value.
     */
    protected transient ArrayList<Double> cachedHiPriLabelAngles = null;

    /**
     * List of high priority label points for annotation depictables. A transient value.
     */
    protected transient ArrayList<Point> cachedHiPriLabelPoints = null;

    /**
     * List of high priority label cells for annotation depictables. A transient value.
     */
    protected transient ArrayList<HashSet<Point>> cachedHiPriLabelCells = null;

    /**
     * List of high priority visual emphasis points for annotation depictables. A transient value.
     */
    protected transient ArrayList<Point> cachedHiPriLabelVisualEmphasisPoints = null;

    /**
     * List of other label strings to draw for annotation depictables. A transient value.
     */
    protected transient ArrayList<String> cachedOtherLabelStrings = null;

    /**
     * List of other label angles for annotation depictables. A transient value.
     */
    protected transient ArrayList<Double> cachedOtherLabelAngles = null;

    /**
     * List of other label points for annotation depictables. A transient value.
     */
    protected transient ArrayList<Point> cachedOtherLabelPoints = null;

    /**
     * List of other label cells for annotation depictables. A transient value.
     */
    protected transient ArrayList<HashSet<Point>> cachedOtherLabelCells = null;

    /**
     * Cached font, updated whenever label strings are cached. A transient value.
     */
    protected transient Font cachedFont = null;

    /**
     * Creates a ShapefileDepictable object.
     */
    public ShapefileDepictable()
    {
        super();
    }

    /**
     * Creates a ShapefileDepictable object for the given key and file.
     * <p>
     * Note that this constructor both sets all the fields for the depictable and reads in the zipped shapefile data.
     * Problems occurring while reading the data are logged rather than thrown.
     * </p>
     * 
     * @param pkey
     *            new primary key
     * @param fileSource
     *            zipped shapefile for the depictable
     * @param compression
     *            compression of the data
     * @param productInfo
     *            the object containing information about the product
     * @exception InterruptedException
     *                if user aborted reading of data.
     */
    public ShapefileDepictable(long pkey, File fileSource, int compression, ProductInfo productInfo)
            throws InterruptedException
    {
        super(pkey, fileSource, compression, productInfo);

        try {
            // A URL has no modification time, so use the current time.
            if (fileSource.getPath().startsWith("http://"))
                creationTime = System.currentTimeMillis();
            else
            // But if it's not a URL, use the file's modification time.
                creationTime = fileSource.lastModified();

            File zipFile = fileSource;
            // The whole archive is held in memory before it is unzipped.
            byte b[] = readFileOrURL(zipFile);
            if (b == null)
                throw new InterruptedException("Could not read the file " + zipFile + ".");
            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(b));
            ZipEntry zipEntry = null;
            long start;
            boolean shpDone = false;
            boolean dbfDone = false;
            ArrayList<Object[]> properties = null;

            shapes = new ArrayList<GeoShape>();

            // Reading stops once a .shp and a .dbf entry are both read. Suffixes match
            // case-insensitively, and only the first entry of each kind is used.
            while ((zipEntry = zin.getNextEntry()) != null && (!shpDone || !dbfDone)) {
                String entryName = zipEntry.getName().toLowerCase();
                if (entryName.endsWith(".shp")) {
                    start = System.currentTimeMillis();
                    // Reads only to the end of the current entry, where ZipInputStream reports end
                    // of stream.
                    byte entryBytes[] = readEntryBytes(zin);
                    ByteArrayInputStream bais = new ByteArrayInputStream(entryBytes);
                    readSHP(bais, entryBytes.length);
                    bais.close();
                    Logger.logVerbose("Reading of key " + pkey + "'s SHP file done, took "
                            + ((System.currentTimeMillis() - start) / 1000) + "."
                            + (System.currentTimeMillis() - start) % 1000 + " seconds.");
                    shpDone = true;
                }
                else if (entryName.endsWith(".dbf")) {
                    start = System.currentTimeMillis();
                    byte entryBytes[] = readEntryBytes(zin);
                    ByteArrayInputStream bais = new ByteArrayInputStream(entryBytes);
                    properties = readDBF(bais, entryBytes.length);
                    bais.close();
                    Logger.logVerbose("Reading of key " + pkey + "'s DBF file done, took "
                            + ((System.currentTimeMillis() - start) / 1000) + "."
                            + (System.currentTimeMillis() - start) % 1000 + " seconds.");
                    dbfDone = true;
                }
                zin.closeEntry();
            }
            zin.close();

            // List of properties by row ... next property is added only when
            // the identifier changes for shapes ...
            int props = -1;

            for (int i = 0; i < shapes.size(); i++) {
                // Every shape's identifier is its SHP record index, so props selects the matching
                // DBF row. The several GeoPaths one polyline record can yield all share that row.
                if (i == 0 || shapes.get(i - 1).getIdentifier() != shapes.get(i).getIdentifier())
                    props = shapes.get(i).getIdentifier();
                shapes.get(i).setProperties(properties.get(props));
            }
        } catch (java.lang.Exception ex) {
            Logger.logBug("A problem occurred while converting the shapefile.", ex);
        }

        System.gc();
    }

    /**
     * Indicates that annotations are supported for this type of depictable.
     * 
     * @return true if annotations are supported, false if not
     */
    public boolean hasAnnotations()
    {
        return true;
    }

    /**
     * Notifies this depictable that annotation text sizes have changed, and hence, the current (high priority)
     * annotation metadata and the cached shapes can be released for garbage collection.
     */
    public void annotationSizesChanged()
    {
        // The cell arrays are rebuilt as well on the next paint, because cachedDrawables is null.
        cachedDrawables = null;
        cachedHiPriLabelStrings = null;
        cachedHiPriLabelAngles = null;
        cachedHiPriLabelPoints = null;
        cachedHiPriLabelCells = null;
    }

    /**
     * Draws shapes using the cache and drawing settings set up here, and computes the label placements used later by
     * <code>paintAnnotations()</code>.
     * 
     * @param g
     *            Graphics context for use in drawing.
     * @param pvi
     *            the product's current visual information.
     * @param dp
     *            the depictable's current (painting) display properties.
     * @param io
     *            the image observer to use when painting images.
     * @param cellData
     *            the annotation grid including information on occupied cells.
     * @return the altered image, as directed by the display properties, or null if unaffected
     */
    public Image paint(Graphics g, ProductVisualInfo pvi, DepictableDisplayProperties dp, ImageObserver io,
            AnnotationGrid cellData)
    {
        // If the width or height is too small to display data, skip this layer!
        if (width < 1 || height < 1)
            return null;

        // Too early to paint, so skip this layer!
        if (shapes == null)
            return null;

        int propIndex = -1;
        ShapefileDisplayProperties.Property prop = null;

        /*
         * Make sure the display properties are good to go.
         */
        ShapefileDisplayProperties dProps = (ShapefileDisplayProperties) dp;

        // Display properties never populated take this shapefile's mappings with no property
        // selected (-1).
        if (!dProps.isPopulated())
            dProps.populatePropertyMappings(creationTime, propertyMappings, -1);
        else if (dProps.getCreationTime() < creationTime) {
            // The shapefile is newer than the display properties; if the
            // property mappings differ, merge the relevant old ones.
            ShapefileDisplayProperties sdp = new ShapefileDisplayProperties(creationTime, propertyMappings);
            if (!dProps.isBasicallySameAs(sdp)) {
                // Older display properties keep the choices that still fit the new mappings, and
                // are left alone if they already match.
                sdp.incorporateRelevantMappings(dProps);
                dProps.populatePropertyMappings(creationTime, sdp.getPropertyMappings(),
                        sdp.getCurrentPropertyMappingsIndex());
            }
        }

        int idx = dProps.getCurrentPropertyMappingsIndex();
        if (idx != -1) {
            prop = dProps.getPropertyMapping(idx);
            // Mapping names come from the DBF field names, so the lookup finds the column.
            propIndex = propertyIndicesByNames.get(prop.getName());
        }

        /*
         * Calculate the parameters for converting lat/long to display coordinates.
         */
        DisplayCoordConverter dcc = new DisplayCoordConverter();
        dcc.setWorldCoordTransformer(coordXfm);
        dcc.setDisplayWidth(width);
        dcc.setDisplayHeight(height);
        float params[] = coordXfm.getParameters();
        dcc.setScaleWidth(params[10]);
        dcc.setScaleHeight(params[11]);
        dcc.setUpperLeftX(params[8]);
        dcc.setUpperLeftY(params[9]);
        dcc.setZoom(zoom);
        dcc.setZoomX(zoomX);
        dcc.setZoomY(zoomY);

        /*
         * Load the shapes for drawing into a cache, so that we don't have to go through the coordinate conversions
         * every draw. Also we'll add annotations to various cells.
         */
        int cellsWide = cellData.getNumberOfCellsHorizontally();
        int cellWidth = cellData.getCellWidth();
        int cellsHigh = cellData.getNumberOfCellsVertically();
        int cellHeight = cellData.getCellHeight();

        // Shape and cell caches are kept until cachedDrawables is nulled. While they exist, no
        // coordinates are converted again, and the candidate lists below stay null.
        boolean shapesCached = (cachedDrawables != null) ? true : false;
        if (!shapesCached) {
            // Shapes must be (re)cached ...
            cachedDrawables = new ArrayList<DrawingShape>();
            // Cell arrays are indexed [column][row], with cellsWide as the first dimension
            // throughout.
            cachedPointsInCells = new ArrayList[cellsWide][cellsHigh];
            cachedPathsInCells = new ArrayList[cellsWide][cellsHigh];
            cachedCentroidsInCells = new ArrayList[cellsWide][cellsHigh];
            for (int i = 0; i < cellsHigh; i++) {
                for (int j = 0; j < cellsWide; j++) {
                    cachedPointsInCells[j][i] = new ArrayList<AnnotatedPoint>();
                    cachedPathsInCells[j][i] = new ArrayList<AnnotatedPath>();
                    cachedCentroidsInCells[j][i] = new ArrayList<AnnotatedPolygon>();
                }
            }
            cachedPolygons = new ArrayList<AnnotatedPolygon>();
            cachedPolygonsInCells = new AnnotatedPolygon[cellsWide][cellsHigh];
        }

        // When labels are hidden, labelsCached is true and the label lists are not created.
        // paintAnnotations checks isShowingLabels before touching them.
        boolean labelsCached = (cachedHiPriLabelStrings != null || !dProps.isShowingLabels()) ? true : false;
        if (!labelsCached) {
            // Labels must be (re)cached ...
            cachedHiPriLabelStrings = new ArrayList<String>();
            cachedHiPriLabelAngles = new ArrayList<Double>();
            cachedHiPriLabelPoints = new ArrayList<Point>();
            cachedHiPriLabelCells = new ArrayList<HashSet<Point>>();
            cachedHiPriLabelVisualEmphasisPoints = new ArrayList<Point>();
            cachedOtherLabelStrings = new ArrayList<String>();
            cachedOtherLabelAngles = new ArrayList<Double>();
            cachedOtherLabelPoints = new ArrayList<Point>();
            cachedOtherLabelCells = new ArrayList<HashSet<Point>>();
        }

        // Annotation candidates gathered while caching the shapes.
        ArrayList<AnnotatedPoint> pointsToAdd = null;
        HashMap<String, LinkedList<ArrayList<Point>>> pathsToAddByName = null;
        HashMap<String, ArrayList<AnnotatedPolygon>> polygonsToAddByName = null;

        if (!shapesCached) {
            pointsToAdd = new ArrayList<AnnotatedPoint>();
            pathsToAddByName = new HashMap<String, LinkedList<ArrayList<Point>>>();
            polygonsToAddByName = new HashMap<String, ArrayList<AnnotatedPolygon>>();
            String constants[] = ((ShapefileVisualInfo) pvi).getConstants();
            String variables[] = ((ShapefileVisualInfo) pvi).getVariables();

            // Display rectangle, used to make a quick test of whether a shape
            // is visible or not ...
            Rectangle tempRect = new Rectangle(width, height);
            for (int i = 0; i < shapes.size(); i++) {
                GeoShape geoShape = shapes.get(i);
                if (geoShape instanceof GeoPoint) {
                    GeoPoint geoPoint = (GeoPoint) geoShape;
                    LatLong coord = geoPoint.getCoordinates();
                    Point point = dcc.convert(coord);

                    /*
                     * In order for this point to even be used as a drawing shape, find out if it has to be drawn.
                     */
                    int diameter = 4;
                    Ellipse2D.Float ellipse2D = new Ellipse2D.Float(point.x - diameter / 2, point.y - diameter / 2,
                            diameter, diameter);
                    // A point whose 4-pixel disk misses the display is neither drawn nor labeled
                    // until the caches are rebuilt.
                    if (ellipse2D.intersects(tempRect)) {
                        // Add the shape to the list of drawable shapes, and to
                        // the list of annotation points.
                        cachedDrawables.add(new DrawingShape(ellipse2D, geoShape.getProperties()));
                        String text = getAnnotationTextForShape(constants, variables, geoPoint);
                        if (text.length() != 0)
                            pointsToAdd.add(new AnnotatedPoint(point, text));
                    }
                }
                else if (geoShape instanceof GeoPath) {
                    GeoPath geoPath = (GeoPath) geoShape;
                    LatLong coords[] = geoPath.getCoordinates();
                    // Unmodified points array used for annotation ...
                    ArrayList<Point> points = new ArrayList<Point>();
                    /*
                     * In order for this path even to be used as a drawing shape, find out if it has to be drawn.
                     */
                    GeneralPath path2D = new GeneralPath(GeneralPath.WIND_NON_ZERO, coords.length);
                    Point previousPoint = null;
                    for (int j = 0; j < coords.length; j++) {
                        Point point = dcc.convert(coords[j]);
                        // Consecutive coordinates that convert to the same pixel are dropped.
                        // previousPoint starts null, so the first point is always kept and gets
                        // the moveTo.
                        if (!point.equals(previousPoint)) {
                            previousPoint = point;
                            points.add(point);
                            if (j == 0)
                                path2D.moveTo((float) point.x, (float) point.y);
                            else
                                path2D.lineTo((float) point.x, (float) point.y);
                        }
                    }
                    if (path2D.intersects(tempRect)) {
                        // Add a shape to the list of drawable shapes, and to
                        // the list of annotation points.
                        cachedDrawables.add(new DrawingShape(path2D, geoShape.getProperties()));
                        String text = getAnnotationTextForShape(constants, variables, geoPath);
                        if (text.length() != 0) {
                            LinkedList<ArrayList<Point>> paths = pathsToAddByName.get(text);
                            if (paths == null) {
                                paths = new LinkedList<ArrayList<Point>>();
                                pathsToAddByName.put(text, paths);
                            }
                            else {
                                // Compare the first and last points of this
                                // path with the ends of all paths stored with
                                // the same text. If they (nearly) touch, the
                                // stored path is removed and joined onto this
                                // path.
                                for (int k = 0; k < 2; k++) {
                                    // For the new path's start (k == 0) and then its end (k == 1),
                                    // look for a stored path with the same text whose first or
                                    // last point touches it. At most one stored path is joined at
                                    // each end.
                                    Point piece = points.get((k == 0) ? 0 : points.size() - 1);
                                    int finalPos = paths.size(), flipped = 0;
                                    for (int l = 0; l < paths.size(); l++) {
                                        Point first = paths.get(l).get(0), last = paths.get(l).get(
                                                paths.get(l).size() - 1);
                                        for (int m = 0; m < 2; m++) {
                                            int dx = piece.x - ((m == 1) ? last.x : first.x);
                                            int dy = piece.y - ((m == 1) ? last.y : first.y);
                                            // Ends within one pixel in both x and y count as
                                            // touching, e.g. (10,5) and (11,6).
                                            if (dx >= -1 && dx <= 1 && dy >= -1 && dy <= 1) {
                                                finalPos = l;
                                                flipped = (m == 0) ? 1 : 0;
                                                break;
                                            }
                                        }
                                        if (finalPos < paths.size())
                                            break;
                                    }
                                    if (finalPos < paths.size()) {
                                        ArrayList<Point> p = paths.remove(finalPos);
                                        // When a start meets a stored start, or an end meets a
                                        // stored end, the stored path is reversed so the shared
                                        // ends meet. It then goes before this path's start (k ==
                                        // 0) or after its end (k == 1). The touching points are
                                        // both kept.
                                        if ((flipped == 1 && k == 0) || (flipped == 0 && k == 1))
                                            Collections.reverse(p);
                                        int position = (k != 0) ? points.size() : 0;
                                        points.addAll(position, p);
                                    }
                                }
                            }
                            // The merged list replaces the stored pieces it absorbed.
                            paths.add(points);
                        }
                    }
                }
                else {
                    GeoPolygon geoPolygon = (GeoPolygon) geoShape;
                    LatLong coords[][] = geoPolygon.getCoordinates();
                    int totalPoints = 0;
                    for (int j = 0; j < coords.length; j++)
                        totalPoints += coords[j].length;
                    /*
                     * In order for this polygon even to be used as a drawing shape, find out if it has to be drawn.
                     */
                    GeneralPath path2D = new GeneralPath(GeneralPath.WIND_EVEN_ODD, totalPoints);
                    ArrayList<Point> points = new ArrayList<Point>();
                    for (int j = 0; j < coords.length; j++) {
                        Point startPoint = null;
                        Point previousPoint = null;
                        for (int k = 0; k < coords[j].length; k++) {
                            Point point = dcc.convert(coords[j][k]);
                            if (!point.equals(previousPoint)) {
                                // Add unique points to polygon and path lists.
                                points.add(point);
                                previousPoint = point;
                                if (k == 0) {
                                    startPoint = point;
                                    path2D.moveTo((float) point.x, (float) point.y);
                                }
                                else
                                    path2D.lineTo((float) point.x, (float) point.y);
                            }
                        }
                        path2D.closePath();
                        // Add start point to end of path for computing
                        // centroid.
                        points.add(startPoint);
                    }
                    if (path2D.intersects(tempRect)) {
                        // Add a shape to the list of drawable shapes, and to
                        // the list of annotation points.
                        cachedDrawables.add(new DrawingShape(path2D, geoShape.getProperties()));
                        String text = getAnnotationTextForShape(constants, variables, geoPolygon);
                        if (text.length() != 0) {
                            // Clipped to the display, so the priority and the fallback center
                            // depend only on the visible part. Visible bounds of 30 by 20 give
                            // priority 600.
                            Rectangle shapeBounds = path2D.getBounds().intersection(tempRect);
                            // Priority is the visible bounding area; the
                            // largest area has the highest priority ...
                            int priority = shapeBounds.width * shapeBounds.height;
                            // Compute the centroid if area is at least 4x4
                            // pixels, and just use center of shape as point
                            // otherwise.
                            Point centroidPoint = ((shapeBounds.width >= 4) && (shapeBounds.height >= 4)) ? getCentroidOfPolygon(points)
                                    : new Point(shapeBounds.x + shapeBounds.width / 2, shapeBounds.y
                                            + shapeBounds.height / 2);
                            AnnotatedPolygon shape = new AnnotatedPolygon(text, path2D, priority, shapeBounds,
                                    centroidPoint);
                            ArrayList<AnnotatedPolygon> polygons = polygonsToAddByName.get(text);
                            if (polygons == null) {
                                polygons = new ArrayList<AnnotatedPolygon>();
                                polygonsToAddByName.put(text, polygons);
                            }
                            polygons.add(shape);
                        }
                    }
                }
            }
        }

        /*
         * Draw shapes and add annotations to cache, using the cache we've established.
         */
        Graphics2D g2D = (Graphics2D) g;
        // Use the thinnest stroke for all shapes ...
        g2D.setStroke(SOLID_STROKE[0]);

        // Used if anti-aliasing is desired, preparation to restore old value
        // after shapes are drawn ...
        Object hint = null;
        if (System.getProperty("fxc.display.smoothing", "false").toLowerCase().equals("true")) {
            hint = g2D.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        for (int i = 0; i < cachedDrawables.size(); i++) {
            DrawingShape drawMe = cachedDrawables.get(i);

            Color color = this.color;
            // A hidden value only skips drawing. The shape's label candidates were already
            // gathered while caching.
            if (prop != null) {
                Object propValue = drawMe.getProperties()[propIndex];
                if (prop instanceof ShapefileDisplayProperties.TextProperty) {
                    // Color changes according to property value (text) ...
                    ShapefileDisplayProperties.TextProperty textProp = (ShapefileDisplayProperties.TextProperty) prop;
                    if (!textProp.getVisibilityForText((String) propValue))
                        continue;
                    color = textProp.getColorForText((String) propValue);
                }
                else if (prop instanceof ShapefileDisplayProperties.IntegerProperty) {
                    // Color changes according to property value (integer) ...
                    ShapefileDisplayProperties.IntegerProperty intProp = (ShapefileDisplayProperties.IntegerProperty) prop;
                    // readDBF makes IntegerProperty only for columns holding Long values. The
                    // value is narrowed to int as in the mapping's range.
                    int intValue = (int) ((Long) propValue).longValue();
                    if (!intProp.getVisibilityForValue(intValue))
                        continue;
                    color = intProp.getColorForValue(intValue);
                }
                else if (prop instanceof ShapefileDisplayProperties.FloatingProperty) {
                    // Color changes according to property value (float) ...
                    ShapefileDisplayProperties.FloatingProperty floatProp = (ShapefileDisplayProperties.FloatingProperty) prop;
                    if (!floatProp.getVisibilityForValue((Double) propValue))
                        continue;
                    color = floatProp.getColorForValue((Double) propValue);
                }
            }

            g.setColor(properties.transform(color));
            Shape shape = drawMe.getShape();
            ((Graphics2D) g).draw(shape);
            // Only points are cached as Ellipse2D.Float, so only they are filled.
            if (shape instanceof Ellipse2D.Float) // fill point entirely
                ((Graphics2D) g).fill(shape);
        }

        // Restore to previous antialiasing value, if established ...
        if (hint != null)
            g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);

        // With 10-pixel cells a path needs 40 visible pixels to be labeled.
        double minimumPathLength = MINIMUM_PATH_LENGTH_CELL_MULTIPLIER * (double) cellData.getCellWidth();
        if (!shapesCached) {
            /*
             * After drawing, place annotations into cell array.
             */
            for (int i = 0; i < pointsToAdd.size(); i++) {
                AnnotatedPoint annotatedPoint = pointsToAdd.get(i);

                // Integer division truncates toward zero, so a point less than one cell left of or
                // above the display (e.g. x = -5 with 10-pixel cells) falls into column 0. Points
                // further out are dropped.
                int x = annotatedPoint.getPoint().x / cellWidth, y = annotatedPoint.getPoint().y / cellHeight;
                if (x >= 0 && x < cellsWide && y >= 0 && y < cellsHigh)
                    cachedPointsInCells[x][y].add(annotatedPoint);
            }

            Iterator<String> keyIter = pathsToAddByName.keySet().iterator();
            Rectangle tempRect = new Rectangle(width, height);
            while (keyIter.hasNext()) {
                String name = keyIter.next();

                LinkedList<ArrayList<Point>> pathGroup = pathsToAddByName.get(name);
                for (int a = 0; a < pathGroup.size(); a++) {
                    ArrayList<Point> p = pathGroup.get(a);
                    Rectangle pathBounds = null;
                    for (int b = 0; b < p.size(); b++) {
                        Point point = p.get(b);
                        if (b == 0)
                            pathBounds = new Rectangle(point);
                        else
                            pathBounds.add(point);
                    }
                    Rectangle pathBoundsInFrame = pathBounds.intersection(tempRect);
                    double distance = -1.;
                    // A joined path qualifies when the width plus height of its visible bounds
                    // reaches minimumPathLength. Its priority is the rounded diagonal of those
                    // bounds, so visible bounds of 30 by 40 give 50.
                    if (!(pathBoundsInFrame.width + pathBoundsInFrame.height < minimumPathLength)
                            || !((distance = Math.sqrt(pathBoundsInFrame.width * pathBoundsInFrame.width
                                    + pathBoundsInFrame.height * pathBoundsInFrame.height)) < minimumPathLength)) {
                        if (distance < 0)
                            distance = Math.sqrt(pathBoundsInFrame.width * pathBoundsInFrame.width + pathBoundsInFrame.height
                                    * pathBoundsInFrame.height);
                        HashSet<ArrayList<AnnotatedPath>> cells = new HashSet<ArrayList<AnnotatedPath>>();
                        AnnotatedPath annotatedPath = new AnnotatedPath(p, name, (int) (distance + 0.5), cells);

                        // The path is registered in every cell its segments cross, and those cell
                        // lists are gathered in its cells set.
                        for (int i = 0; i < cellsHigh; i++) {
                            for (int j = 0; j < cellsWide; j++) {
                                Rectangle intersects = cellData.getCellBounds(j, i);
                                if (pathIntersectsRectangle(p, intersects)) {
                                    cachedPathsInCells[j][i].add(annotatedPath);
                                    cells.add(cachedPathsInCells[j][i]);
                                }
                            }
                        }
                    }
                }
            }

            // Go through set of tracked polygon names and add polygons in order
            // of descending size. At the same time, mark graph cells the
            // polygon fully covers, and keep the polygons that cover at least
            // one cell.
            keyIter = polygonsToAddByName.keySet().iterator();
            while (keyIter.hasNext()) {
                String name = keyIter.next();

                // Sort all polygons with the same string of annotation from
                // largest to smallest; largest to have higher priority of
                // placement.
                ArrayList<AnnotatedPolygon> polygons = polygonsToAddByName.get(name);
                // compareTo puts the largest visible area first, so within one name the biggest
                // polygon claims shared cells first.
                Collections.sort(polygons);
                for (int i = 0; i < polygons.size(); i++) {
                    AnnotatedPolygon polygon = polygons.get(i);

                    int cachePositionX = polygon.getCenterPoint().x / cellWidth, cachePositionY = polygon.getCenterPoint().y
                            / cellHeight;
                    if (cachePositionX >= 0 && cachePositionX < cellsWide && cachePositionY >= 0
                            && cachePositionY < cellsHigh)
                        cachedCentroidsInCells[cachePositionX][cachePositionY].add(polygon);

                    GeneralPath annotatedPath = polygon.getPath();
                    Rectangle bounds = polygon.getBounds();
                    int leftX = bounds.x / cellWidth;
                    if (leftX < 0)
                        leftX = 0;
                    else if (leftX >= cellsWide)
                        leftX = cellsWide - 1;
                    int rightX = (bounds.x + bounds.width) / cellWidth;
                    if (rightX < 0)
                        rightX = 0;
                    else if (rightX >= cellsWide)
                        rightX = cellsWide - 1;
                    int topY = bounds.y / cellHeight;
                    if (topY < 0)
                        topY = 0;
                    else if (topY >= cellsHigh)
                        topY = cellsHigh - 1;
                    int bottomY = (bounds.y + bounds.height) / cellHeight;
                    if (bottomY < 0)
                        bottomY = 0;
                    else if (bottomY >= cellsHigh)
                        bottomY = cellsHigh - 1;
                    boolean addThis = false;
                    for (int j = leftX; j <= rightX; j++) {
                        for (int k = topY; k <= bottomY; k++) {
                            // A cell belongs to the first polygon that wholly contains it, and
                            // later polygons of any name cannot take it. Names are visited in
                            // HashMap order, so across names the claim order is not fixed.
                            if (cachedPolygonsInCells[j][k] == null && annotatedPath.contains(cellData.getCellBounds(j, k))) {
                                cachedPolygonsInCells[j][k] = polygon;
                                addThis = true;
                            }
                        }
                    }
                    // Polygons owning no whole cell take no part in the placement inside polygons.
                    // Their centroid entry can still label them.
                    if (addThis)
                        cachedPolygons.add(polygon);
                }
            }
        }

        // Labels are already cached, or they aren't shown.
        if (labelsCached)
            return null;

        // Create graph cell array, marking cells used by labels.
        boolean cells[][] = new boolean[cellsWide][cellsHigh];

        // Font chosen in the display properties.
        cachedFont = new Font(dProps.getFontName(), (dProps.isFontBold() ? Font.BOLD : Font.PLAIN)
                + (dProps.isFontItalic() ? Font.ITALIC : Font.PLAIN), dProps.getFontSize());

        g.setFont(cachedFont);

        FontMetrics fontMetrics = g.getFontMetrics(cachedFont);
        // A polygon or centroid name is labeled at most once per pass. Point and path labels are
        // not recorded here and may repeat.
        HashMap<String, Boolean> namesPlaced = new HashMap<String, Boolean>();

        // First, do all polygons since we need to save those spaces
        for (int m = 0; m < cachedPolygons.size(); m++) {
            AnnotatedPolygon shape = cachedPolygons.get(m);

            // If name hasn't been used, use this shape as starting point.
            if (namesPlaced.get(shape.getText()) != null)
                continue;

            boolean rightDirectionNotDone[] = { true, true, true, true };
            int directionsChecked = 0;
            Point centerPoint = shape.getCenterPoint();
            int cx = centerPoint.x / cellWidth;
            if (cx < 0)
                cx = 0;
            if (cx >= cellsWide)
                cx = cellsWide - 1;
            int cy = centerPoint.y / cellHeight;
            if (cy < 0)
                cy = 0;
            if (cy >= cellsHigh)
                cy = cellsHigh - 1;
            boolean found = false;
            Rectangle bounds = shape.getBounds();
            int leftX = bounds.x / cellWidth;
            if (leftX < 0)
                leftX = 0;
            else if (leftX >= cells.length)
                leftX = cells.length - 1;
            int topY = bounds.y / cellHeight;
            if (topY < 0)
                topY = 0;
            else if (topY >= cells[0].length)
                topY = cells[0].length - 1;
            int rightX = (bounds.x + bounds.width) / cellWidth;
            if (rightX < 0)
                rightX = 0;
            else if (rightX >= cells.length)
                rightX = cells.length - 1;
            int bottomY = (bounds.y + bounds.height) / cellHeight;
            if (bottomY < 0)
                bottomY = 0;
            else if (bottomY >= cells[0].length)
                bottomY = cells[0].length - 1;

            // Start at centerPoint's cell, and move outwards in rings of cells
            // until the label fits into the polygon or every direction has
            // left the polygon's bounds.
            for (int multi = 0; !found && directionsChecked < 4; multi++) {
                // The first pass checks only the center cell; later passes
                // walk the four sides of the ring.
                for (int d = 0; !found && d < ((multi == 0) ? 1 : 4); d++) {
                    if (!rightDirectionNotDone[d])
                        continue;
                    // Each side of ring multi covers 2 * multi cells, and the center pass covers
                    // one. For multi = 1 around cell (5,5), the sides visit (4,4),(5,4) going
                    // right, (6,4),(6,5) going down, (6,6),(5,6) going left, and (4,6),(4,5) going
                    // up, which is the whole ring of eight.
                    int distance = multi * 2 + ((multi == 0) ? 1 : 0);

                    // d is one of ABOVE, RIGHT, BELOW, LEFT. Side d starts at the top-left,
                    // top-right, bottom-right or bottom-left corner of the ring and walks
                    // clockwise. d % 3 == 0 picks the left column for the top and left sides.
                    int x = cx + ((d % 3 == 0) ? -multi : multi);
                    // A corner left of the bounds retires the left side for this ring and all
                    // larger ones. Only the top side, which walks rightwards from that corner, is
                    // kept. It starts at leftX and is cut by the overshoot, so it still ends at
                    // column cx + multi - 1.
                    if (x < leftX) {
                        if (rightDirectionNotDone[LEFT]) {
                            rightDirectionNotDone[LEFT] = false;
                            directionsChecked++;
                        }
                        if (d != 0)
                            continue;
                        distance += x - leftX;
                        x = leftX;
                    }
                    // A corner right of the bounds retires the right side. The bottom side, which
                    // walks leftwards from it, starts at rightX and is shortened, so it still ends
                    // at column cx - multi + 1.
                    if (x > rightX) {
                        if (rightDirectionNotDone[RIGHT]) {
                            rightDirectionNotDone[RIGHT] = false;
                            directionsChecked++;
                        }
                        if (d != 2)
                            continue;
                        distance -= x - rightX;
                        x = rightX;
                    }
                    // d < 2 picks the top row for the top and right sides.
                    int y = cy + ((d < 2) ? -multi : multi);
                    // A corner above the bounds retires the top side. The right side, walking
                    // down, starts at topY and still ends at row cy + multi - 1.
                    if (y < topY) {
                        if (rightDirectionNotDone[ABOVE]) {
                            rightDirectionNotDone[ABOVE] = false;
                            directionsChecked++;
                        }
                        if (d != 1)
                            continue;
                        distance += y - topY;
                        y = topY;
                    }
                    // A corner below the bounds retires the bottom side. The left side, walking
                    // up, starts at bottomY and still ends at row cy - multi + 1.
                    if (y > bottomY) {
                        if (rightDirectionNotDone[BELOW]) {
                            rightDirectionNotDone[BELOW] = false;
                            directionsChecked++;
                        }
                        if (d != 3)
                            continue;
                        distance -= y - bottomY;
                        y = bottomY;
                    }
                    for (int j = 0; !found && j < distance; j++) {
                        // Even d walks along a row (right for the top side, left for the bottom
                        // side). Odd d walks along a column (down for the right side, up for the
                        // left side).
                        int pX = x + ((d % 2 == 1) ? 0 : j * ((d == 0) ? 1 : -1));
                        int pY = y + ((d % 2 == 0) ? 0 : j * ((d == 1) ? 1 : -1));

                        if (pX < leftX || pX > rightX || pY < topY || pY > bottomY)
                            break; // this side has left the polygon's bounds
                        if (cells[pX][pY] || cachedPolygonsInCells[pX][pY] != shape)
                            continue; // cell already used or not inside this polygon

                        Rectangle textPlacement = getBasicBoundsOfText(shape.getText(), fontMetrics);
                        // Shift text to be centered over cell that we start at
                        // (to line up results with following paintAnnotations
                        // method)
                        Point shift = (multi == 0) ? centerPoint : new Point(pX * cellWidth + cellWidth / 2, pY
                                * cellHeight + cellHeight / 2);
                        textPlacement.x += shift.x;
                        textPlacement.y += shift.y;
                        Point point = new Point(pX, pY);
                        // Passing the ownership grid and this shape requires every cell under the
                        // label to belong to this polygon.
                        HashSet<Point> set = canAxesAlignedRectangleBeDrawn(textPlacement, cellWidth, cellHeight, cells,
                                point, cachedPolygonsInCells, shape);
                        if (set != null) {
                            // Place text into cached high-priority array...
                            found = true;
                            namesPlaced.put(shape.getText(), true);
                            cachedHiPriLabelStrings.add(shape.getText());
                            cachedHiPriLabelAngles.add(0.0);
                            // textPlacement.y is the top of the text box, and adding the maximum
                            // ascent gives the baseline drawString needs.
                            Point drawPoint = new Point(textPlacement.x, textPlacement.y + fontMetrics.getMaxAscent());
                            cachedHiPriLabelPoints.add(drawPoint);
                            cachedHiPriLabelCells.add(set);
                            cachedHiPriLabelVisualEmphasisPoints.add(null);

                            // The recorded cell spaces this polygon's labels in the last pass.
                            shape.addToAnnotatedCells(point);
                        }
                    }
                }
            }
        } // done placing polygon names...

        // Scan rows outward from the middle row (alternately below and above
        // it), and within each row scan columns outward from the middle
        // column (alternately right and left of it).
        int middleRow = cellsHigh / 2, middleCol = cellsWide / 2;
        boolean rowsAboveRemain = true, rowsBelowRemain = true;
        // For 5 rows, with middleRow 2, rows go 2, 3, 1, 4, 0. Then 5 and -1 clear the two flags
        // and end the loop. Columns follow the same pattern.
        for (int rowStep = 0, row = middleRow; rowsAboveRemain || rowsBelowRemain; rowStep++, row = middleRow
                + (rowStep + 1) / 2 * ((rowStep % 2 == 0) ? -1 : 1)) {
            if (row < 0) {
                rowsAboveRemain = false;
                continue;
            }
            if (row >= cellsHigh) {
                rowsBelowRemain = false;
                continue;
            }
            boolean colsLeftRemain = true, colsRightRemain = true;
            for (int colStep = 0, col = middleCol; colsLeftRemain || colsRightRemain; colStep++, col = middleCol
                    + (colStep + 1) / 2 * ((colStep % 2 == 0) ? -1 : 1)) {
                if (col < 0) {
                    colsLeftRemain = false;
                    continue;
                }
                if (col >= cellsWide) {
                    colsRightRemain = false;
                    continue;
                }
                // Cells already covered by a label, or holding no candidate, are skipped.
                if (cells[col][row] || cachedPointsInCells[col][row].size()
                        + cachedCentroidsInCells[col][row].size()
                        + cachedPathsInCells[col][row].size() == 0)
                    continue;

                // Place the labels of points, then centroids, then paths
                // found in this cell, as long as the cell stays free.
                Rectangle r = cellData.getCellBounds(col, row);
                // Path labels center on the path point nearest this cell's center.
                Point center = new Point(r.x + r.width / 2, r.y + r.height / 2);

                // Each loop stops once a placed label covers this cell, so only the first
                // candidates that fit get labels there.
                for (int m = 0; !cells[col][row] && m < cachedPointsInCells[col][row].size(); m++) {
                    AnnotatedPoint shape = (AnnotatedPoint) cachedPointsInCells[col][row].get(m);
                    Rectangle textBounds = getBasicBoundsOfText(shape.getText(), fontMetrics);
                    // The label is centered half its height plus 2 pixels above the point. A
                    // 14-pixel-high label over y = 100 spans 84 to 98.
                    Point tmp = new Point(shape.getPoint().x, shape.getPoint().y
                            - (textBounds.height / 2 + POINT_ANNOTATION_VERTICAL_OFFSET));
                    Point tmpCell = new Point(tmp.x / cellWidth, tmp.y / cellHeight);
                    // The label's center cell must be free or off the grid. Off-grid centers still
                    // go through the full cell test.
                    if (tmpCell.x < 0 || tmpCell.x >= cells.length || tmpCell.y < 0
                            || tmpCell.y >= cells[0].length || !cells[tmpCell.x][tmpCell.y]) {
                        textBounds.x += tmp.x;
                        textBounds.y += tmp.y;

                        HashSet<Point> set = canAxesAlignedRectangleBeDrawn(textBounds, cellWidth, cellHeight,
                                cells, tmpCell, null, null);
                        if (set != null) {
                            cachedHiPriLabelStrings.add(shape.getText());
                            cachedHiPriLabelAngles.add(0.);
                            Point drawPoint = new Point(textBounds.x, textBounds.y + fontMetrics.getMaxAscent());
                            cachedHiPriLabelPoints.add(drawPoint);
                            cachedHiPriLabelCells.add(set);
                            // Kept so paintAnnotations draws a dot at the point along with its
                            // label.
                            cachedHiPriLabelVisualEmphasisPoints.add(shape.getPoint());
                        }
                    }
                }

                for (int m = 0; !cells[col][row] && m < cachedCentroidsInCells[col][row].size(); m++) {
                    AnnotatedPolygon shape = cachedCentroidsInCells[col][row].get(m);

                    // Don't duplicate labels already placed.
                    if (namesPlaced.get(shape.getText()) != null)
                        continue;

                    Rectangle textBounds = getBasicBoundsOfText(shape.getText(), fontMetrics);
                    Point tmp = new Point(shape.getCenterPoint().x, shape.getCenterPoint().y
                            - (textBounds.height / 2 + POINT_ANNOTATION_VERTICAL_OFFSET));
                    Point tmpCell = new Point(tmp.x / cellWidth, tmp.y / cellHeight);
                    if (tmpCell.x < 0 || tmpCell.x >= cells.length || tmpCell.y < 0
                            || tmpCell.y >= cells[0].length || !cells[tmpCell.x][tmpCell.y]) {
                        textBounds.x += tmp.x;
                        textBounds.y += tmp.y;

                        HashSet<Point> set = canAxesAlignedRectangleBeDrawn(textBounds, cellWidth, cellHeight,
                                cells, tmpCell, null, null);
                        if (set != null) {
                            namesPlaced.put(shape.getText(), true);
                            cachedHiPriLabelStrings.add(shape.getText());
                            cachedHiPriLabelAngles.add(0.);
                            Point drawPoint = new Point(textBounds.x, textBounds.y + fontMetrics.getMaxAscent());
                            cachedHiPriLabelPoints.add(drawPoint);
                            cachedHiPriLabelCells.add(set);
                            cachedHiPriLabelVisualEmphasisPoints.add(null);
                        }
                    }
                }

                // Now sort paths from highest to lowest priority, find the
                // nearest point on each path, and place labels that fit.
                Collections.sort(cachedPathsInCells[col][row]);
                for (int m = 0; !cells[col][row] && m < cachedPathsInCells[col][row].size(); m++) {
                    AnnotatedPath shape = (AnnotatedPath) cachedPathsInCells[col][row].get(m);

                    Rectangle textBounds = getBasicBoundsOfText(shape.getText(), fontMetrics);
                    Point tmpPoint = new Point();
                    double angle = findNearestPointAndAngleOnPath(center, shape.getPath(), textBounds.width,
                            tmpPoint);
                    // A negative angle means the path is not longer than the label.
                    if (angle < 0)
                        continue; // this path is too short to contain text

                    // Now, check cells of this selected point to see if
                    // label can be drawn ...
                    Point tmpCell = new Point(tmpPoint.x / cellWidth, tmpPoint.y / cellHeight);
                    if (tmpCell.x < 0 || tmpCell.x >= cells.length || tmpCell.y < 0
                            || tmpCell.y >= cells[0].length || !cells[tmpCell.x][tmpCell.y]) {

                        // But not if same annotated path is labeled nearby
                        ArrayList<Point> pointsToChooseFrom = shape.getAnnotatedCells();
                        // With 10-pixel cells a 60-pixel label is 6 cells long, so another label
                        // of the same path must be at least 14 cells away by Manhattan distance.
                        int pathLength = textBounds.width / cellData.getCellWidth();
                        boolean addOK = true;

                        for (int j = 0; j < pointsToChooseFrom.size(); j++) {
                            Point tmp = pointsToChooseFrom.get(j);
                            if (Math.abs(tmp.x - tmpCell.x) + Math.abs(tmp.y - tmpCell.y) < pathLength
                                    + ANNOTATION_SPACING_FOR_SAME_PATH) {
                                addOK = false;
                                break;
                            }
                        }
                        if (!addOK)
                            continue;

                        textBounds.x += tmpPoint.x;
                        textBounds.y += tmpPoint.y;
                        AffineTransform affineTransform = new AffineTransform();
                        // The box is rotated about its path point so the cell test follows the
                        // text along the path.
                        affineTransform.rotate(Math.toRadians(angle), tmpPoint.x, tmpPoint.y);
                        PathIterator pi = affineTransform.createTransformedShape(textBounds).getPathIterator(null);

                        HashSet<Point> set = canArbitraryRectangleBeDrawn(pi, cellWidth, cellHeight, cells, tmpCell);
                        if (set == null)
                            continue;

                        shape.addToAnnotatedCells(tmpCell);
                        int oldPriority = shape.getPriority();
                        // Lowering the priority spreads further labels of the
                        // same path apart ...
                        shape.setPriority(oldPriority - textBounds.width);
                        // Now find pt+diff to draw string
                        Dimension dT = new Dimension();
                        double theta = Math.toRadians(angle);

                        // The draw point is the box's top-left corner, offset (-w/2, -h/2) from
                        // the path point, rotated by theta, plus the rotated ascent vector (0,
                        // maxAscent). Each part is rounded half away from zero. At theta = 0 this
                        // gives (x - w/2, y - h/2 + maxAscent), the same baseline as the unrotated
                        // labels.
                        double px = -fontMetrics.getMaxAscent() * Math.sin(theta);

                        dT.width = (int) (px + ((px < 0) ? -0.5 : 0.5));
                        double py = fontMetrics.getMaxAscent() * Math.cos(theta);

                        dT.height = (int) (py + ((py < 0) ? -0.5 : 0.5));

                        double computedX = (textBounds.x - tmpPoint.x) * Math.cos(theta) - (textBounds.y - tmpPoint.y)
                                * Math.sin(theta);
                        double computedY = (textBounds.x - tmpPoint.x) * Math.sin(theta) + (textBounds.y - tmpPoint.y)
                                * Math.cos(theta);

                        Point drawPoint = new Point(tmpPoint.x + dT.width
                                + (int) (computedX + ((computedX < 0) ? -0.5 : 0.5)), tmpPoint.y + dT.height
                                + (int) (computedY + ((computedY < 0) ? -0.5 : 0.5)));

                        // The label goes to the high priority list only if it is the first one on
                        // this path and the path's priority before this label was at least twice
                        // minimumPathLength, which is 80 with 10-pixel cells.
                        if (shape.getAnnotatedCells().size() < 2 && oldPriority >= minimumPathLength * 2.) {
                            cachedHiPriLabelStrings.add(shape.getText());
                            cachedHiPriLabelAngles.add(theta);
                            cachedHiPriLabelPoints.add(drawPoint);
                            cachedHiPriLabelCells.add(set);
                            cachedHiPriLabelVisualEmphasisPoints.add(null);
                        }
                        else {
                            cachedOtherLabelStrings.add(shape.getText());
                            cachedOtherLabelAngles.add(theta);
                            cachedOtherLabelPoints.add(drawPoint);
                            cachedOtherLabelCells.add(set);
                        }
                    }
                }
            }
        }

        // Scan again in the same order, placing labels of polygons that cover
        // whole cells.
        rowsAboveRemain = true;
        rowsBelowRemain = true;
        for (int rowStep = 0, row = middleRow; rowsAboveRemain || rowsBelowRemain; rowStep++, row = middleRow
                + (rowStep + 1) / 2 * ((rowStep % 2 == 0) ? -1 : 1)) {
            if (row < 0) {
                rowsAboveRemain = false;
                continue;
            }
            if (row >= cellsHigh) {
                rowsBelowRemain = false;
                continue;
            }
            boolean colsLeftRemain = true, colsRightRemain = true;
            for (int colStep = 0, col = middleCol; colsLeftRemain || colsRightRemain; colStep++, col = middleCol
                    + (colStep + 1) / 2 * ((colStep % 2 == 0) ? -1 : 1)) {
                if (col < 0) {
                    colsLeftRemain = false;
                    continue;
                }
                if (col >= cellsWide) {
                    colsRightRemain = false;
                    continue;
                }
                // Only cells wholly owned by a polygon are candidates here, and only for names not
                // yet placed.
                if (cells[col][row] || cachedPolygonsInCells[col][row] == null)
                    continue;

                AnnotatedPolygon shape = cachedPolygonsInCells[col][row];
                if (namesPlaced.get(shape.getText()) != null)
                    continue;

                Rectangle textBounds = getBasicBoundsOfText(shape.getText(), fontMetrics);

                // Not if the same polygon is labeled nearby
                ArrayList<Point> annotatedCells = shape.getAnnotatedCells();
                int labelLength = textBounds.width / cellData.getCellWidth();
                boolean addOK = true;
                for (int j = 0; j < annotatedCells.size(); j++) {
                    Point tmp = annotatedCells.get(j);
                    if (Math.abs(tmp.x - col) + Math.abs(tmp.y - row) < labelLength
                            + ANNOTATION_SPACING_FOR_SAME_POLYGON) {
                        addOK = false;
                        break;
                    }
                }
                if (!addOK)
                    continue;

                // The label is centered on the cell's pixel center.
                textBounds.x += col * cellWidth + cellWidth / 2;
                textBounds.y += row * cellHeight + cellHeight / 2;
                Point cell = new Point(col, row);
                HashSet<Point> set = canAxesAlignedRectangleBeDrawn(textBounds, cellWidth, cellHeight, cells, cell,
                        null, null);
                if (set == null)
                    continue;

                namesPlaced.put(shape.getText(), true);
                Point drawPoint = new Point(textBounds.x, textBounds.y + fontMetrics.getMaxAscent());
                // A polygon with no label yet gets a high priority entry, and otherwise the entry
                // is secondary.
                if (shape.getAnnotatedCells().size() == 0) {
                    cachedHiPriLabelStrings.add(shape.getText());
                    cachedHiPriLabelAngles.add(0.);
                    cachedHiPriLabelPoints.add(drawPoint);
                    cachedHiPriLabelCells.add(set);
                    cachedHiPriLabelVisualEmphasisPoints.add(null);
                }
                else {
                    cachedOtherLabelStrings.add(shape.getText());
                    cachedOtherLabelAngles.add(0.);
                    cachedOtherLabelPoints.add(drawPoint);
                    cachedOtherLabelCells.add(set);
                }
                shape.addToAnnotatedCells(cell);
            }
        }
        return null;
    }

    /**
     * Draws primary shape annotations using the cached label placements, skipping labels whose cells are already
     * occupied.
     * 
     * @param g
     *            Graphics context for use in drawing.
     * @param pvi
     *            the product's current visual information.
     * @param dp
     *            the depictable's current (painting) display properties.
     * @param io
     *            the image observer to use when painting images.
     * @param cellData
     *            the annotation grid including information on occupied cells.
     * @return the altered image, if modified, or null if unmodified
     */
    public Image paintPrimaryAnnotations(Graphics g, ProductVisualInfo pvi, DepictableDisplayProperties dp,
            ImageObserver io, AnnotationGrid cellData)
    {
        return paintAnnotations(true, g, pvi, dp, io, cellData);
    }

    /**
     * Draws secondary shape annotations using the cached label placements, skipping labels whose cells are already
     * occupied.
     * 
     * @param g
     *            Graphics context for use in drawing.
     * @param pvi
     *            the product's current visual information.
     * @param dp
     *            the depictable's current (painting) display properties.
     * @param io
     *            the image observer to use when painting images.
     * @param cellData
     *            the annotation grid including information on occupied cells.
     * @return the altered image, if modified, or null if unmodified
     */
    public Image paintOtherAnnotations(Graphics g, ProductVisualInfo pvi, DepictableDisplayProperties dp,
            ImageObserver io, AnnotationGrid cellData)
    {
        return paintAnnotations(false, g, pvi, dp, io, cellData);
    }

    /*
     * Conversion routines for converting raw byte arrays into usable forms of data.
     */

    /**
     * Reads the given stream to its end and returns the bytes read.
     * 
     * @param in
     *            stream we're reading from.
     * @return bytes read from the stream.
     * @exception Exception
     *                if the stream can't be read.
     */
    private byte[] readEntryBytes(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte chunk[] = new byte[8192];
        // Reads in 8192-byte chunks until read reports the end.
        for (int n; (n = in.read(chunk)) != -1;)
            out.write(chunk, 0, n);
        return out.toByteArray();
    }

    /**
     * Reads in a shp file from the given input stream, keeping track of the number of bytes.
     * 
     * @param is
     *            input stream to read in from.
     * @param fileLength
     *            length of file that has been passed to us.
     * @exception Exception
     *                if data has problems being read or file doesn't represent a valid shapefile.
     */
    protected void readSHP(InputStream is, long fileLength) throws Exception
    {
        byte intBuffer1[] = new byte[4];
        byte doubleBuffer[] = new byte[8];

        // Throw an exception if there aren't at least 100 bytes in this file,
        // which is the size of the shapefile header.
        if (fileLength < 100)
            throw new Exception("invalid SHP file: premature EOF while reading header");

        /*
         * File header: file code (big endian integer, 9994), five unused integers, file length in 16-bit words (big
         * endian integer), then version, shape type and bounding box (72 bytes, not used here).
         */
        int fileCode;
        try {
            fileCode = getBigEndianIntegerFromStream(is, intBuffer1);
        } catch (Exception ex) {
            throw new Exception("invalid SHP file: premature EOF while reading header");
        }
        if (fileCode != 9994)
            throw new Exception("invalid SHP file: does not begin with correct code");

        long recordedFileLength;
        try {
            // These are the five unused integers after the file code, which leaves the length
            // field at byte 24.
            skipBytesInStream(is, 4 + 4 + 4 + 4 + 4);
            // The header stores the length in 16-bit words. A stored 50 means 100 bytes, a header
            // with no records.
            recordedFileLength = getBigEndianIntegerFromStream(is, intBuffer1) * 2;
        } catch (Exception ex) {
            throw new Exception("invalid SHP file: premature EOF while reading header");
        }
        if (recordedFileLength != fileLength)
            throw new Exception("invalid SHP file: recorded file length of " + recordedFileLength
                    + " bytes does not match actual file length of " + fileLength + " bytes.");

        // 72 = version (4) + shape type (4) + bounding box of eight doubles (64). The first record
        // starts at byte 100.
        skipBytesInStream(is, 72);

        int position = 100;
        boolean unhandledReported = false;
        // shapeId counts every record, including skipped types, so it stays equal to the record's
        // row index in the DBF file.
        for (int shapeId = 0, shapeContentLength, shapeType, partCount, pointCount, partIndices[]; position < recordedFileLength; shapeId++) {
            /*
             * Record header: record number (big endian integer, ignored) and content length in 16-bit words (big
             * endian integer). The content begins with the shape type (little endian integer).
             */
            skipBytesInStream(is, 4);
            shapeContentLength = getBigEndianIntegerFromStream(is, intBuffer1) * 2;
            // position counts record headers and content lengths only. Each branch must consume
            // exactly shapeContentLength bytes so the stream stays aligned with it.
            position += 8;

            shapeType = getLittleEndianIntegerFromStream(is, intBuffer1);

            if (shapeType == POINT_TYPE) {
                // Point record: X and Y as little endian doubles.
                shapes.add(new GeoPoint(shapeId, null, getLatLongFromStream(is, doubleBuffer)));
            }
            else if (shapeType == POLYLINE_TYPE) {
                /*
                 * PolyLine record: bounding box (4 doubles), number of parts, number of points, part start indices,
                 * then the points.
                 */
                skipBytesInStream(is, 4 * 8);
                partCount = getLittleEndianIntegerFromStream(is, intBuffer1);
                pointCount = getLittleEndianIntegerFromStream(is, intBuffer1);
                // The extra slot holds pointCount, so the last part's size is pointCount minus its
                // start index. With indices {0, 4} and 7 points, the parts hold 4 and 3 points.
                partIndices = new int[partCount + 1];
                for (int i = 0; i < partCount; i++) {
                    partIndices[i] = getLittleEndianIntegerFromStream(is, intBuffer1);
                }
                partIndices[partIndices.length - 1] = pointCount;

                // Now make sure to store all single shapes as paths,
                // joining as needed ...
                ArrayList<ArrayList<LatLong>> coordsList = new ArrayList<ArrayList<LatLong>>();
                for (int i = 0, k = 0; i < partCount && k < pointCount; i++) {
                    ArrayList<LatLong> list = new ArrayList<LatLong>();
                    for (int j = 0; j < partIndices[i + 1] - partIndices[i]; j++, k++) {
                        list.add(getLatLongFromStream(is, doubleBuffer));
                    }
                    // Now check to see if list can be appended to or
                    // prepended to any other list ...
                    for (int l = 0; l < 2; l++) {
                        LatLong ll = list.get((l == 0) ? 0 : list.size() - 1);
                        int finalPos = coordsList.size(), flipped = 0;
                        for (int j = 0; j < coordsList.size(); j++) {
                            LatLong first = coordsList.get(j).get(0), last = coordsList.get(j).get(
                                    coordsList.get(j).size() - 1);
                            for (int m = 0; m < 2; m++) {
                                if (((m == 1) ? last : first).equals(ll)) {
                                    finalPos = j;
                                    flipped = (m == 0) ? 1 : 0;
                                    break;
                                }
                            }
                            if (finalPos < coordsList.size())
                                break;
                        }
                        if (finalPos < coordsList.size()) {
                            ArrayList<LatLong> q = coordsList.remove(finalPos);
                            // A part whose start meets a stored start, or whose end meets a stored
                            // end, gets the stored list reversed before it is put in front of or
                            // behind the part.
                            if ((flipped == 1 && l == 0) || (flipped == 0 && l == 1))
                                Collections.reverse(q);
                            int position2 = (l != 0) ? list.size() : 0;
                            list.addAll(position2, q);
                        }
                    }
                    // Each list left in coordsList becomes its own GeoPath. All of them share the
                    // record's shapeId and so its DBF row.
                    coordsList.add(list);
                }
                for (int i = 0; i < coordsList.size(); i++) {
                    LatLong coords[] = new LatLong[coordsList.get(i).size()];
                    shapes.add(new GeoPath(shapeId, null, coordsList.get(i).toArray(coords)));
                }
            }
            else if (shapeType == POLYGON_TYPE) {
                /*
                 * Polygon record: bounding box (4 doubles), number of parts (rings), number of points, part start
                 * indices, then the points.
                 */

                // Read polygon rings, dropping the closing point of each ring.
                skipBytesInStream(is, 4 * 8);
                partCount = getLittleEndianIntegerFromStream(is, intBuffer1);
                pointCount = getLittleEndianIntegerFromStream(is, intBuffer1);
                partIndices = new int[partCount + 1];
                for (int i = 0; i < partCount; i++) {
                    partIndices[i] = getLittleEndianIntegerFromStream(is, intBuffer1);
                }
                partIndices[partIndices.length - 1] = pointCount;

                LatLong coords[][] = new LatLong[partCount][];
                for (int i = 0, k = 0; i < partCount && k < pointCount; i++) {
                    // Each stored ring repeats its first point at the end. One point fewer is
                    // read, and that closing point's 16 bytes are skipped, so a closed square of 5
                    // points keeps 4.
                    coords[i] = new LatLong[partIndices[i + 1] - (partIndices[i] + 1)];
                    for (int j = 0; j < partIndices[i + 1] - (partIndices[i] + 1); j++, k++) {
                        coords[i][j] = getLatLongFromStream(is, doubleBuffer);
                    }
                    // Skip last coordinate in polygon ...
                    skipBytesInStream(is, 16);
                }
                shapes.add(new GeoPolygon(shapeId, null, coords));
            }
            else {
                // Skip the rest of records of types we don't handle; the
                // content length includes the shape type already read.
                skipBytesInStream(is, shapeContentLength - 4);
                if (!unhandledReported) {
                    unhandledReported = true;
                    Logger.logProblem("Encountered one or more unhandled shapefile types; ignoring all such shapes.");
                }
            }

            // Advance the position within the file ...
            position += shapeContentLength;
        }
    }

    /**
     * Skips a certain number of bytes in the stream.
     * 
     * @param is
     *            input stream to read in from.
     * @param length
     *            length of bytes to skip.
     * @exception Exception
     *                if data has problems being read.
     */
    protected void skipBytesInStream(InputStream is, int length) throws Exception
    {
        // skip may skip fewer bytes than asked, and the rest is consumed one read() at a time.
        // Asking 72 when skip returns 64 performs 8 reads. read() returns -1 at end of stream
        // without throwing.
        for (int i = (int) is.skip(length); i++ < length; is.read())
            ;
    }

    /**
     * Reads four bytes from the stream and converts them from big endian order to an integer.
     * 
     * @param is
     *            input stream to read in from.
     * @param buffer
     *            byte array to read into.
     * @exception Exception
     *                if data has problems being read.
     */
    protected int getBigEndianIntegerFromStream(InputStream is, byte[] buffer) throws Exception
    {
        // At end of stream read returns -1, so the first store goes to index -1 and throws.
        // readSHP's header reads turn that into the premature-EOF message.
        int numRead = is.read(buffer);
        // read() may return fewer bytes than requested
        while (numRead < 4)
            buffer[numRead++] = (byte) is.read();

        // Only the top byte is left unmasked, because << 24 shifts its sign-extended high bits
        // out. Bytes 00 00 27 0A give 9994.
        return (((int) buffer[3]) & 0xFF) | ((((int) buffer[2]) & 0xFF) << 8) | ((((int) buffer[1]) & 0xFF) << 16)
                | (((int) buffer[0]) << 24);
    }

    /**
     * Reads four bytes from the stream and converts them from little endian order to an integer.
     * 
     * @param is
     *            input stream to read in from.
     * @param buffer
     *            byte array to read into.
     * @exception Exception
     *                if data has problems being read.
     */
    protected int getLittleEndianIntegerFromStream(InputStream is, byte[] buffer) throws Exception
    {
        int numRead = is.read(buffer);
        // read() may return fewer bytes than requested
        while (numRead < 4)
            buffer[numRead++] = (byte) is.read();

        return (((int) buffer[0]) & 0xFF) | ((((int) buffer[1]) & 0xFF) << 8)
                | ((((int) buffer[2]) & 0xFF) << 16) | (((int) buffer[3]) << 24);
    }

    /**
     * Reads eight bytes from the stream and converts them from little endian order to a double.
     * 
     * @param is
     *            input stream to read in from.
     * @param buffer
     *            byte array to read into.
     * @exception Exception
     *                if data has problems being read.
     */
    protected double getLittleEndianDoubleFromStream(InputStream is, byte[] buffer) throws Exception
    {
        int numRead = is.read(buffer);
        // read() may return fewer bytes than requested
        while (numRead < 8)
            buffer[numRead++] = (byte) is.read();

        return Double.longBitsToDouble((((long) buffer[0]) & 0xFF)
                | ((((long) buffer[1]) & 0xFF) << 8) | ((((long) buffer[2]) & 0xFF) << 16)
                | ((((long) buffer[3]) & 0xFF) << 24) | ((((long) buffer[4]) & 0xFF) << 32)
                | ((((long) buffer[5]) & 0xFF) << 40) | ((((long) buffer[6]) & 0xFF) << 48)
                | ((((long) buffer[7]) & 0xFF) << 56));
    }

    /**
     * Converts a set of 16 bytes from little endian order (X, then Y) to a pair of doubles as a LatLong object.
     * 
     * @param is
     *            input stream to read in from.
     * @param buffer
     *            byte array to read into.
     * @exception Exception
     *                if data has problems being read.
     */
    public LatLong getLatLongFromStream(InputStream is, byte[] buffer) throws Exception
    {
        // X is stored before Y. X is taken as longitude and Y as latitude, and both are narrowed
        // to float.
        double longitude = getLittleEndianDoubleFromStream(is, buffer);
        double latitude = getLittleEndianDoubleFromStream(is, buffer);

        return new LatLong((float) latitude, (float) longitude);
    }

    /**
     * Reads the records of a DBF file, and builds the property names and property mappings from them.
     * 
     * @param is
     *            stream we're reading from.
     * @param fileLength
     *            length of the DBF file.
     * @return properly read dBase records.
     * @exception Exception
     *                if the records can't be read.
     */
    protected ArrayList<Object[]> readDBF(InputStream is, long fileLength) throws Exception
    {
        ArrayList<Object[]> records = new ArrayList<Object[]>();
        DBFReader dbfReader = new DBFReader(is);
        propertyNames = new String[dbfReader.getFieldCount()];
        propertyIndicesByNames = new HashMap<String, Integer>();

        for (int i = 0; i < propertyNames.length; i++) {
            propertyNames[i] = dbfReader.getField(i).getName();
            propertyIndicesByNames.put(propertyNames[i], i);
        }

        int maxTextProps = ShapefileDisplayProperties.getMaximumNumberTextValues();
        for (int i = 0; dbfReader.hasNextRecord(); i++)
            records.add(dbfReader.nextRecord());

        propertyMappings = new ArrayList<ShapefileDisplayProperties.Property>();
        for (int i = 0; i < propertyNames.length; i++) {
            // Column types are taken from the first record alone. When there are fields, at least
            // one record is needed, and every row of a column must hold the same type as that
            // first row.
            if (records.get(0)[i] instanceof java.lang.Double) {
                boolean mustSet = true;
                double highLow[] = { 0, 0 };
                for (int j = 0; j < records.size(); j++) {
                    // Minimum goes to highLow[0] and maximum to highLow[1]. Values 3, -1, 7 give
                    // {-1, 7}.
                    double value = (Double) records.get(j)[i];
                    if (mustSet) {
                        highLow[1] = value;
                        highLow[0] = value;
                        mustSet = false;
                    }
                    else if (value < highLow[0])
                        highLow[0] = value;
                    else if (value > highLow[1])
                        highLow[1] = value;
                }
                propertyMappings.add(new ShapefileDisplayProperties.FloatingProperty(propertyNames[i], highLow, COLOR));
            }
            else if (records.get(0)[i] instanceof java.lang.Long) {
                boolean mustSet = true;
                int highLow[] = { 0, 0 };
                for (int j = 0; j < records.size(); j++) {
                    // Long values are narrowed to int, so the range only matches values that fit
                    // in 32 bits.
                    int value = (int) ((Long) records.get(j)[i]).longValue();
                    if (mustSet) {
                        highLow[1] = value;
                        highLow[0] = value;
                        mustSet = false;
                    }
                    else if (value < highLow[0])
                        highLow[0] = value;
                    else if (value > highLow[1])
                        highLow[1] = value;
                }
                propertyMappings.add(new ShapefileDisplayProperties.IntegerProperty(propertyNames[i], highLow, COLOR));
            }
            else {
                HashSet<String> set = new HashSet<String>();
                for (int j = 0; j < records.size(); j++) {
                    String value = (String) records.get(j)[i];
                    set.add(value);
                }
                // Only create text properties when the number of distinct
                // values is within the configured maximum (negative means no
                // limit).
                if (maxTextProps < 0 || set.size() <= maxTextProps) {
                    String values[] = new String[set.size()];
                    Iterator iter = set.iterator();
                    for (int j = 0; iter.hasNext(); j++)
                        values[j] = (String) iter.next();
                    // Sorted so the mapping lists values alphabetically, not in hash order.
                    Arrays.sort(values);
                    propertyMappings.add(new ShapefileDisplayProperties.TextProperty(propertyNames[i], values, COLOR));
                }
            }
        }

        return records;
    }

    /**
     * Draws primary or secondary annotations using the cached label placements, skipping labels whose cells are
     * already occupied and marking the cells of drawn labels as occupied.
     * 
     * @param doHighPriority
     *            if true, draws high priority annotations, otherwise, draws secondary annotations.
     * @param g
     *            Graphics context for use in drawing.
     * @param pvi
     *            the product's current visual information.
     * @param dp
     *            the depictable's current (painting) display properties.
     * @param io
     *            the image observer to use when painting images.
     * @param cellData
     *            the annotation grid including information on occupied cells.
     * @return the altered image, if modified, or null if unmodified
     */
    protected Image paintAnnotations(boolean doHighPriority, Graphics g, ProductVisualInfo pvi,
            DepictableDisplayProperties dp, ImageObserver io, AnnotationGrid cellData)
    {
        // Too early to paint annotations, so skip this layer!
        if (cachedHiPriLabelStrings == null || !((ShapefileDisplayProperties) dp).isShowingLabels())
            return null;

        // Set label color and font ...
        g.setColor(properties.transform(((ShapefileDisplayProperties) dp).getFontColor()));
        g.setFont(cachedFont);

        Object hint = null;
        if (System.getProperty("fxc.display.smoothing", "false").toLowerCase().equals("true")) {
            hint = ((Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }

        ArrayList<String> stringList = doHighPriority ? cachedHiPriLabelStrings : cachedOtherLabelStrings;
        ArrayList<Double> angleList = doHighPriority ? cachedHiPriLabelAngles : cachedOtherLabelAngles;
        ArrayList<Point> pointList = doHighPriority ? cachedHiPriLabelPoints : cachedOtherLabelPoints;
        ArrayList<HashSet<Point>> otherCellsList = doHighPriority ? cachedHiPriLabelCells : cachedOtherLabelCells;
        ArrayList<Point> visualEmphasisList = doHighPriority ? cachedHiPriLabelVisualEmphasisPoints : null;

        // Labels are drawn in list order. A label that overlaps any cell already occupied in
        // cellData is dropped whole.
        for (int m = 0; m < stringList.size(); m++) {
            // Skip labels whose cells are already occupied.
            boolean hitCell = false;
            for (Iterator<Point> cellIter = otherCellsList.get(m).iterator(); cellIter.hasNext();) {
                Point dims = cellIter.next();
                if (cellData.isCellOccupied(dims.x, dims.y)) {
                    hitCell = true;
                    break;
                }
            }
            if (hitCell)
                continue;

            // Its cells are marked before drawing, so later labels tested against cellData avoid
            // it.
            for (Iterator<Point> cellIter = otherCellsList.get(m).iterator(); cellIter.hasNext();) {
                Point dims = cellIter.next();
                cellData.setCellOccupied(dims.x, dims.y);
            }

            // Draw the string rotated about its draw point, then undo the
            // rotation.
            double angle = angleList.get(m);
            Point point = pointList.get(m);

            ((Graphics2D) g).rotate(angle, point.x, point.y);
            // The angle is in radians and the rotation is about the baseline start, so the text
            // turns about that point.
            g.drawString(stringList.get(m), point.x, point.y);
            ((Graphics2D) g).rotate(-angle, point.x, point.y);

            // Emphasize annotated points by drawing a dot at them
            Point singlePoint;
            // Only the high priority list carries emphasis points.
            if (visualEmphasisList != null && (singlePoint = visualEmphasisList.get(m)) != null) {
                int diameter = 4;
                Ellipse2D.Float ellipse2D = new Ellipse2D.Float(singlePoint.x - diameter / 2, singlePoint.y
                        - diameter / 2, diameter, diameter);
                ((Graphics2D) g).draw(ellipse2D);
                ((Graphics2D) g).fill(ellipse2D);
            }
        }

        // Restore to previous antialiasing value, if established ...
        if (hint != null)
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, hint);

        return null;
    }

    /**
     * Releases the display-dependent caches of this depictable.
     */
    protected void flushDisplayDependentData()
    {
        // The next paint rebuilds every shape and cell cache and recomputes label placements.
        // Until then paintAnnotations draws nothing.
        cachedDrawables = null;
        cachedPointsInCells = null;
        cachedPathsInCells = null;
        cachedCentroidsInCells = null;
        cachedPolygonsInCells = null;
        cachedPolygons = null;

        cachedHiPriLabelStrings = null;
        cachedHiPriLabelAngles = null;
        cachedHiPriLabelPoints = null;
        cachedHiPriLabelCells = null;
    }

    /*
     * A set of routines that perform utility tasks for parsing shapefiles.
     */

    /**
     * Truncates the name at its first null character, if any.
     * 
     * @param name
     *            shapefile depictable name.
     * @return trimmed shapefile depictable name.
     */
    protected String trimGeoDataName(String name)
    {
        // Text after the first null character is discarded, and a name without one is returned
        // unchanged.
        for (int i = 0; i < name.length(); i++)
            if (name.charAt(i) == '\0') {
                name = name.substring(0, i);
                break;
            }
        return name;
    }

    /**
     * Returns annotation text for the given shape.
     * 
     * @param annotationConstants
     *            annotation constants.
     * @param annotationVariables
     *            annotation variables.
     * @param geoShape
     *            geo shape for which to get annotation.
     * @return annotation text.
     */
    protected String getAnnotationTextForShape(String annotationConstants[], String annotationVariables[],
            GeoShape geoShape)
    {
        String annotationText = "";
        // The constants interleave with the variables and have one more entry. Constants {"Rt ",
        // ""} and variable {"NUM"} with NUM = 66 give "Rt 66". A null property adds nothing, and
        // an empty result means the shape is not labeled.
        for (int i = 0; i < annotationConstants.length - 1; i++) {
            int index = propertyIndicesByNames.get(annotationVariables[i]);
            Object propertyContents = geoShape.getProperties()[index];
            String clip = null;
            if (propertyContents == null)
                clip = "";
            else
                clip = propertyContents.toString().trim();
            annotationText += annotationConstants[i] + clip;
        }
        annotationText += annotationConstants[annotationConstants.length - 1];
        return annotationText.trim();
    }

    /**
     * Returns the center of gravity, or centroid, of a non-self-intersecting closed polygon defined by vertices.
     * 
     * @param vertices
     *            vertices defining polygon.
     * @return polygon centroid.
     */
    protected Point getCentroidOfPolygon(ArrayList<Point> vertices)
    {
        // The cross products of consecutive vertices sum to twice the signed
        // area; the centroid is the cross-product-weighted sums of the
        // vertex coordinates divided by six times the area.
        double totalPolygonArea = 0;
        double totalCentroidX = 0, totalCentroidY = 0;
        for (int i = 0; i < vertices.size() - 1; i++) {
            Point point0 = vertices.get(i);
            Point point1 = vertices.get(i + 1);
            // Shoelace sums over consecutive vertices. For the square
            // (0,0),(10,0),(10,10),(0,10),(0,0) the terms are 0, 100, 100, 0, so the area sum is
            // 200. The x sum is 3000, and 3000 / 600 gives x = 5, likewise y = 5.
            double sharedTerm = ((double) point0.x * point1.y - (double) point1.x * point0.y);
            totalCentroidX += sharedTerm * (point0.x + point1.x);
            totalCentroidY += sharedTerm * (point0.y + point1.y);
            totalPolygonArea += sharedTerm;
        }
        // totalPolygonArea holds twice the area, so three times it is six
        // times the area.
        double adjustedArea6Ac = 3 * totalPolygonArea;
        // Rounds centroid values to nearest integer.
        return new Point((int) (totalCentroidX / adjustedArea6Ac + 0.5),
                (int) (totalCentroidY / adjustedArea6Ac + 0.5));
    }

    /**
     * Gets the bounds of the text, centered on the origin.
     * 
     * @param textString
     *            text string to render.
     * @param fontMetrics
     *            font metrics required to render text.
     * @return size of text string.
     */
    protected Rectangle getBasicBoundsOfText(String textString, FontMetrics fontMetrics)
    {
        Rectangle textBounds = new Rectangle();
        textBounds.width = fontMetrics.stringWidth(textString);
        textBounds.height = fontMetrics.getMaxAscent() + fontMetrics.getMaxDescent();
        // Division rounds toward zero, so a 41 by 15 box gets x = -20 and y = -7, one pixel more
        // to the right and below than to the left and above.
        textBounds.x = (textBounds.width / -2);
        textBounds.y = (textBounds.height / -2);
        return textBounds;
    }

    /**
     * Tests cell array to see if an axes-aligned rectangle can be drawn, and, if so, marks and returns the cells it
     * occupies.
     * 
     * @param bounds
     *            bounds to be checked if can be drawn.
     * @param cellWidth
     *            width of single graph cell.
     * @param cellHeight
     *            height of single graph cell.
     * @param cells
     *            the occupied cell array that can be added to.
     * @param startCell
     *            the initial cell that will be added.
     * @param polygonsInCells
     *            the polygon owning each cell; every cell used must belong to the given polygon. No check if null.
     * @param polygon
     *            the polygon the cells must belong to.
     * @return cells of the rectangle that fit, or null if the rectangle doesn't fit
     */
    protected HashSet<Point> canAxesAlignedRectangleBeDrawn(Rectangle bounds, int cellWidth, int cellHeight,
            boolean cells[][], Point startCell, AnnotatedPolygon polygonsInCells[][],
            AnnotatedPolygon polygon)
    {
        // A start cell off the grid is allowed and left out. On the grid it must be free and, when
        // ownership is checked, owned by polygon.
        if (startCell.x >= 0 && startCell.x < cells.length && startCell.y >= 0 && startCell.y < cells[0].length
                && (cells[startCell.x][startCell.y] || (polygonsInCells != null && polygonsInCells[startCell.x][startCell.y] != polygon)))
            return null;

        HashSet<Point> drawIntoCells = new HashSet<Point>();
        if (startCell.x >= 0 && startCell.x < cells.length && startCell.y >= 0 && startCell.y < cells[0].length)
            drawIntoCells.add(startCell);
        // With 10-pixel cells, x = 15 and width = 20 cover columns 1 to 3.
        int left = ((bounds.x) / cellWidth);
        if (left < 0)
            left = 0;
        int right = ((bounds.x + bounds.width) / cellWidth);
        if (right >= cells.length)
            right = cells.length - 1;
        int top = ((bounds.y) / cellHeight);
        if (top < 0)
            top = 0;
        int bottom = ((bounds.y + bounds.height) / cellHeight);
        if (bottom >= cells[0].length)
            bottom = cells[0].length - 1;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                if (cells[x][y] || (polygonsInCells != null && polygonsInCells[x][y] != polygon))
                    return null;
                else
                    drawIntoCells.add(new Point(x, y));
            }
        }
        // Mark cells added by this round as filled
        for (Iterator<Point> iter = drawIntoCells.iterator(); iter.hasNext();) {
            Point point = iter.next();
            cells[point.x][point.y] = true;
        }
        return drawIntoCells;
    }

    /**
     * Tests cell array to see if an arbitrarily rotated rectangle can be drawn, and, if so, marks and returns the cells
     * it occupies.
     * 
     * @param pi
     *            path iterator over the four corners of the rectangle.
     * @param cellWidth
     *            width of single graph cell.
     * @param cellHeight
     *            height of single graph cell.
     * @param cells
     *            the occupied cell array that can be added to.
     * @param startCell
     *            the initial cell that will be added.
     * @return cells of the rectangle that fit, or null if the rectangle doesn't fit
     */
    protected HashSet<Point> canArbitraryRectangleBeDrawn(PathIterator pi, int cellWidth, int cellHeight,
            boolean cells[][], Point startCell)
    {
        if (startCell.x >= 0 && startCell.x < cells.length && startCell.y >= 0 && startCell.y < cells[0].length
                && cells[startCell.x][startCell.y])
            return null;

        HashSet<Point> drawIntoCells = new HashSet<Point>();

        // Check starting cell for in bounds ... this is mainly for paths that
        // end outside the view, but the label is still supposed to be drawn
        if (startCell.x >= 0 && startCell.x < cells.length && startCell.y >= 0 && startCell.y < cells[0].length) {
            drawIntoCells.add(startCell);
        }

        // Get the corners of the rectangle and their cells.
        float ptCoords[] = new float[6];
        Point p[] = new Point[4];
        Point cell[] = new Point[4];
        int top = 1000000, bottom = -1000000;
        // The rectangle's path iterator yields a moveTo and three lineTo segments for the four
        // corners before it closes, and only the first coordinate pair of each is read. A corner
        // may not fall on a taken cell, but corners off the grid are tolerated.
        for (int i = 0; i < 4; i++) {
            pi.currentSegment(ptCoords);
            p[i] = new Point((int) (ptCoords[0] + 0.5f), (int) (ptCoords[1] + 0.5f));
            int x = p[i].x / cellWidth, y = p[i].y / cellHeight;

            if (top > y)
                top = y;
            if (bottom < y)
                bottom = y;

            if (x >= 0 && x < cells.length && y >= 0 && y < cells[0].length && cells[x][y])
                return null;

            cell[i] = new Point(x, y);
            if (x >= 0 && x < cells.length && y >= 0 && y < cells[0].length)
                drawIntoCells.add(cell[i]);

            pi.next();
        }

        // Leftmost cell of each row, and (in the width) rightmost cell of
        // each row.
        int leftTab[] = new int[bottom + 1 - top];
        Rectangle border[] = new Rectangle[bottom + 1 - top];
        for (int i = 0; i < border.length; i++) {
            leftTab[i] = 1000000;
            border[i] = new Rectangle(0, i, -1000000, 1);
        }

        for (int j = 0; j < 4; j++) {
            if (leftTab[cell[j].y - top] > cell[j].x)
                leftTab[cell[j].y - top] = cell[j].x;
            if (border[cell[j].y - top].width < cell[j].x)
                border[cell[j].y - top].width = cell[j].x;
        }

        // Walk each side of the rectangle from corner cell to corner cell,
        // checking the cells on it, and tracking the left/right extremes of
        // each row.
        for (int j = 0; j < 4; j++) {
            Point pt0 = cell[j];
            Point pt1 = cell[(j == 3) ? 0 : j + 1];
            if (pt0.equals(pt1)) {
                // both corners in the same cell; nothing to walk
            }
            else if (pt0.y == pt1.y) {
                int increasing = (pt0.x < pt1.x) ? 1 : -1;
                for (int a = pt0.x + increasing; a != pt1.x && pt0.y >= 0 && pt0.y < cells[0].length; a += increasing) {
                    if (a >= 0 && a < cells.length) {
                        if (cells[a][pt0.y])
                            return null;

                        drawIntoCells.add(new Point(a, pt0.y));
                    }
                }
            }
            else if (pt0.x == pt1.x) {
                int increasing = (pt0.y < pt1.y) ? 1 : -1;
                for (int a = pt0.y + increasing; a != pt1.y && pt0.x >= 0 && pt0.x < cells.length; a += increasing) {
                    if (leftTab[a - top] > pt0.x)
                        leftTab[a - top] = pt0.x;
                    if (border[a - top].width < pt0.x)
                        border[a - top].width = pt0.x;
                    if (a >= 0 && a < cells[0].length) {
                        if (cells[pt0.x][a])
                            return null;

                        drawIntoCells.add(new Point(pt0.x, a));
                    }
                }
            }
            else {
                Point pt0a = p[j], pt1a = p[(j == 3) ? 0 : j + 1];
                // Walk the diagonal cell by cell, using the line through the
                // two corner points to decide whether to step in X or in Y.
                double slope = (pt1a.y - pt0a.y) / (double) (pt1a.x - pt0a.x);
                double offset = pt0a.y - slope * pt0a.x;
                int incrX = pt0.x < pt1.x ? 1 : -1, incrY = pt0.y < pt1.y ? 1 : -1;
                // The line through the two corner pixels is followed cell by cell. From the
                // current cell, pt0XToWorld is the next vertical grid line in the direction of
                // travel and pt0YToWorld the next horizontal one. lineY and lineX are where the
                // line crosses them. The walk steps across whichever grid line the line reaches
                // first, and steps diagonally when the line hits the cell corner exactly.
                for (Point pt = new Point(pt0); true;) {
                    int pt0XToWorld = ((pt.x + ((incrX == 1) ? 1 : 0)) * cellWidth);
                    int pt0YToWorld = ((pt.y + ((incrY == 1) ? 1 : 0)) * cellHeight);
                    int lineY = (int) (slope * pt0XToWorld + offset + 0.5);
                    int lineX = (int) ((pt0YToWorld - offset) / slope + 0.5);
                    if (pt0XToWorld == lineX && pt0YToWorld == lineY) {
                        // line passes through the cell corner; step diagonally
                        pt.x += incrX;
                        pt.y += incrY;
                    }
                    else if (((incrX == 1 && pt0XToWorld < lineX) || (incrY == 1 && lineY < pt0YToWorld))
                            || ((incrX == -1 && pt0XToWorld > lineX) || (incrY == -1 && lineY > pt0YToWorld)))
                        pt.x += incrX;
                    else
                        pt.y += incrY;
                    // stop on reaching or passing the ending cell
                    if (pt.equals(pt1) || pt.x == (pt1.x + incrX) || pt.y == (pt1.y + incrY))
                        break;
                    // update left/right
                    if (leftTab[pt.y - top] > pt.x)
                        leftTab[pt.y - top] = pt.x;
                    if (border[pt.y - top].width < pt.x)
                        border[pt.y - top].width = pt.x;
                    if (pt.x >= 0 && pt.x < cells.length && pt.y >= 0 && pt.y < cells[0].length) {
                        if (cells[pt.x][pt.y])
                            return null;
                        drawIntoCells.add(new Point(pt));
                    }
                }
            }
        }

        // Now check the interior cells between the left and right bounds of
        // each inner row.
        for (int i = 1; i < border.length - 1; i++) {
            for (int j = leftTab[i] + 1; j < border[i].width; j++) {
                if (j >= 0 && j < cells.length && i + top >= 0 && i + top < cells[0].length) {
                    if (cells[j][i + top])
                        return null;
                    drawIntoCells.add(new Point(j, i + top));
                }
            }
        }
        // Mark cells added by this round as filled
        for (Iterator<Point> iter = drawIntoCells.iterator(); iter.hasNext();) {
            // Cells are marked only after every test passed, so a rejected rectangle leaves the
            // grid unchanged.
            Point pnt = iter.next();
            if (pnt.x >= 0 && pnt.x < cells.length && pnt.y >= 0 && pnt.y < cells[0].length)
                cells[pnt.x][pnt.y] = true;
        }
        return drawIntoCells;
    }

    /**
     * Returns true if any segment of a path intersects a rectangle, false if not.
     * 
     * @param pathElements
     *            path elements for stroked shape.
     * @param rect
     *            rectangle to test for intersection.
     * @return true if segments in shape intersect rect
     */
    protected boolean pathIntersectsRectangle(ArrayList<Point> pathElements, Rectangle rect)
    {
        // A one-point path has no segments and never intersects.
        for (int i = 0; i < (pathElements.size() - 1); i++) {
            Point point0 = pathElements.get(i);
            Point point = pathElements.get(i + 1);
            if (rect.intersectsLine(point0.x, point0.y, point.x, point.y))
                return true;
        }
        return false;
    }

    /**
     * Finds the point on the path nearest to the given point, moved along the path if needed so that an item of the
     * given length fits on the path around it, and returns the angle of the path there.
     * 
     * @param point
     *            point to compute minimum distance to path from.
     * @param path
     *            path to compute minimum nearest distance to.
     * @param sizeOfItem
     *            size of item along path that can be drawn (length, pixels).
     * @param pointOnLine
     *            set to the point on path where item is to be drawn
     * @return angle of path item where label should be drawn, in degrees, or -1 if text cannot be drawn
     */
    protected double findNearestPointAndAngleOnPath(Point point, ArrayList<Point> path, int sizeOfItem, Point pointOnLine)
    {
        double minimumDistance = 1000000, minimumPoint0Index = -1;
        Point point0, point1;
        for (int nodeIndex = 1; nodeIndex < path.size(); nodeIndex++) {
            // Find the segment nearest to the point.
            point0 = path.get(nodeIndex - 1);
            point1 = path.get(nodeIndex);
            // Segments farther than 1000000 pixels are never chosen. With fewer than two points
            // the index stays -1, pointOnLine is left as given, and the length check below returns
            // -1.
            double f = Line2D.ptSegDist(point0.x, point0.y, point1.x, point1.y, point.x, point.y);
            if (f < minimumDistance) {
                minimumDistance = f;
                minimumPoint0Index = nodeIndex - 1;
            }
        }
        if (minimumPoint0Index != -1) {
            point0 = path.get((int) minimumPoint0Index);
            point1 = path.get((int) (minimumPoint0Index + 1));

            // First check for vertical and horizontal segments ...
            if (point1.x == point0.x) {
                pointOnLine.x = point0.x;
                pointOnLine.y = point.y;
                // clamp to the segment
                if (pointOnLine.y < (point0.y < point1.y ? point0.y : point1.y))
                    pointOnLine.y = (point0.y < point1.y ? point0.y : point1.y);
                if (pointOnLine.y > (point0.y > point1.y ? point0.y : point1.y))
                    pointOnLine.y = (point0.y > point1.y ? point0.y : point1.y);
            }
            else if (point1.y == point0.y) {
                pointOnLine.x = point.x;
                pointOnLine.y = point0.y;
                // clamp to the segment
                if (pointOnLine.x < (point0.x < point1.x ? point0.x : point1.x))
                    pointOnLine.x = (point0.x < point1.x ? point0.x : point1.x);
                if (pointOnLine.x > (point0.x > point1.x ? point0.x : point1.x))
                    pointOnLine.x = (point0.x > point1.x ? point0.x : point1.x);
            }
            else {
                // Intersect the segment's line with the perpendicular line
                // through the point (slope-intercept form).
                double slope0 = (double) (point1.y - point0.y) / (point1.x - point0.x), offset0 = point0.y - slope0 * point0.x;
                double slope1 = -1 / slope0, offset1 = point.y - slope1 * point.x;
                double closestXFromOriginalPoint = (offset1 - offset0) / (slope0 - slope1);
                pointOnLine.x = (int) Math.round(closestXFromOriginalPoint);
                double closestYFromOriginalPoint = slope1 * closestXFromOriginalPoint + offset1;
                pointOnLine.y = (int) Math.round(closestYFromOriginalPoint);

                // If the point is outside the segment, use the nearer end.
                if (pointOnLine.x < (point0.x < point1.x ? point0.x : point1.x)) {
                    pointOnLine.x = (point0.x < point1.x ? point0.x : point1.x);
                    pointOnLine.y = (point0.x < point1.x ? point0.y : point1.y);
                }
                else if (pointOnLine.y < (point0.y < point1.y ? point0.y : point1.y)) {
                    pointOnLine.y = (point0.y < point1.y ? point0.y : point1.y);
                    pointOnLine.x = (point0.y < point1.y ? point0.x : point1.x);
                }
                else if (pointOnLine.x > (point0.x > point1.x ? point0.x : point1.x)) {
                    pointOnLine.x = (point0.x > point1.x ? point0.x : point1.x);
                    pointOnLine.y = (point0.x > point1.x ? point0.y : point1.y);
                }
                else if (pointOnLine.y > (point0.y > point1.y ? point0.y : point1.y)) {
                    pointOnLine.y = (point0.y > point1.y ? point0.y : point1.y);
                    pointOnLine.x = (point0.y > point1.y ? point0.x : point1.x);
                }
            }
        }
        // Compute the cumulative lengths along the path, and the distance
        // along the path of the nearest point.
        double maxDistance = 0, midPathSize = ((double) sizeOfItem) / 2;
        double segmentLengths[] = new double[path.size()];
        for (int i = 1; i < path.size(); i++) {
            point0 = path.get(i);
            point1 = path.get(i - 1);
            segmentLengths[i] = (i == 1 ? 0 : segmentLengths[i - 1])
                    + Math.sqrt((point0.x - point1.x) * (point0.x - point1.x) + (point0.y - point1.y)
                            * (point0.y - point1.y));

            if (i == minimumPoint0Index + 1)
                maxDistance = (i == 1 ? 0 : segmentLengths[i - 1])
                        + Math.sqrt((pointOnLine.x - point1.x) * (pointOnLine.x - point1.x) + (pointOnLine.y - point1.y)
                                * (pointOnLine.y - point1.y));
        }

        // The path is too short to contain the item.
        if (segmentLengths[segmentLengths.length - 1] <= sizeOfItem)
            return -1.;

        boolean foundBadDeg = false;
        double lowDist, highDist;
        // An item that would run past either end is slid to start at 0 or to end at the total
        // length, and its center moves with it. In the example above, a 20-pixel item spans 30 to
        // 50 and needs no slide.
        if (maxDistance - midPathSize <= 0) {
            // Item would run off the start of the path; place it at the start.
            lowDist = 0;
            highDist = sizeOfItem;
            maxDistance = highDist / 2;
            foundBadDeg = true;
        }
        else if (maxDistance + midPathSize >= segmentLengths[segmentLengths.length - 1]) {
            // Item would run off the end of the path; place it at the end.
            highDist = segmentLengths[segmentLengths.length - 1];
            lowDist = highDist - sizeOfItem;
            maxDistance = highDist - sizeOfItem / 2.;
            foundBadDeg = true;
        }
        else {
            lowDist = maxDistance - midPathSize;
            highDist = maxDistance + midPathSize;
        }
        // Move pointOnLine to the center of the moved item.
        if (foundBadDeg) {
            Point centered = getPointAtDistanceAlongPath(maxDistance, path, segmentLengths);
            pointOnLine.x = centered.x;
            pointOnLine.y = centered.y;
        }
        Point bound0 = getPointAtDistanceAlongPath(lowDist, path, segmentLengths);
        Point bound1 = getPointAtDistanceAlongPath(highDist, path, segmentLengths);

        // The angle is that of the line between the two ends of the item.
        if (bound1.x == bound0.x) {
            if (bound1.y == bound0.y)
                return 0;
            return 270;
        }
        // atan gives -90 to 90 degrees, and negatives wrap to the 270 to 360 range. A rise of -10
        // over 10 pixels gives -45, returned as 315.
        double theta = Math.atan((bound1.y - bound0.y) / ((double) (bound1.x - bound0.x)));
        theta = Math.toDegrees(theta);
        if (theta < 0)
            theta += 360;
        // Do not allow upside-down text.
        if (theta >= 90 && theta < 270)
            theta += 180;

        return theta % 360;
    }

    /**
     * Retrieves point at a certain distance along a path.
     * 
     * @param distance
     *            distance along path.
     * @param path
     *            path to retrieve point from.
     * @param segmentLengths
     *            the lengths of each segment from the first point in the path to each point along the path.
     * @return point at a certain distance along the path.
     */
    protected Point getPointAtDistanceAlongPath(double distance, ArrayList<Point> path, double segmentLengths[])
    {
        if (distance == 0)
            return path.get(0);
        else if (distance == segmentLengths[segmentLengths.length - 1])
            return path.get(path.size() - 1);

        boolean found = false;
        int med, high, low = 0;
        // Binary search for med with segmentLengths[med] < distance < segmentLengths[med + 1].
        // With lengths {0, 30, 70} and distance 50, med = 1, and the ratio 0.5 gives the midpoint
        // of points 1 and 2.
        for (high = segmentLengths.length, med = segmentLengths.length / 2; distance != segmentLengths[med]; med = low
                + (high - low) / 2) {
            if (distance > segmentLengths[med]) {
                if (distance < segmentLengths[med + 1]) {
                    found = true;
                    break;
                }
                low = med;
            }
            else
                high = med;
        }

        if (found) {
            // Interpolate between point med and point med+1.
            double ratio = (distance - segmentLengths[med]) / (segmentLengths[med + 1] - segmentLengths[med]);
            return new Point((int) (ratio * (path.get(med + 1).x - path.get(med).x))
                    + path.get(med).x,
                    (int) (ratio * (path.get(med + 1).y - path.get(med).y))
                    + path.get(med).y);
        }
        // Reached when distance equals a cumulative length exactly, so the vertex at that length
        // is returned.
        return path.get(med);
    }
}
