package fsl.tools.glyph;

import fsl.util.DGMArray;
import fsl.util.DisplayProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 *  A group of symbols that are fillable shapes.
 *
 *  Relationships:
 *    - functionality inherited from Symbol and Linear
 *
 */
public abstract class ShapeSymbol extends Symbol implements Linear, Fillable {
    /** bounds are drawn?  true = yes **/
    protected boolean border = true;
    
    /** line style **/
    protected LineStyle style = LineStyle.SOLID;
    
    /**
     * @serial
     * The width of the line drawing the border.
     */
    protected int thickness = 0;
    
    /** interior fill color **/
    protected Color fillColor = Color.black;

    /** the current interior fill style **/
    protected FillType fillPattern = FillType.SOLID;

    /**
     * The paint object used to fill the polygon with the current fillPattern;
     * only used when the fill pattern is not FillType.SOLID.
     *
     * Note: this is transient because TexturePaint is not serializable....
     */
    protected transient TexturePaint patternPaint = null;

    /**
     * The stroked outline of the fill shape, used to draw the border and to
     * detect hits on the border.
     */
    protected transient Shape drawingShape = null;

    /**
     * The shape used for the fill regions.
     */
    protected transient Shape fillShape = null;

    /**
     * The shape used to describe the boundary of a shape.  This shape may be
     * different than the fillShape or drawingShape shapes.  It is used to detect
     * mouse clicks, drag intersections, etc.
     */
    protected transient Shape boundingShape = null;

    /** saved visual cues from previous paint **/
    protected transient ArrayList<VisualCue> visualCues = null;

    /** the allowable editing actions **/
    protected static final EnumSet<EditingAction> ALLOWABLE_EDITS;

    /** the allowable edits **/
    static {
        EnumSet<EditingAction> indivEdits = EnumSet.of(
                                                       EditingAction.RESIZE,
                                                       EditingAction.BORDER_STYLE, EditingAction.LINE_THICKNESS,
                                                       EditingAction.FILL_STYLE, EditingAction.FILL_OPACITY,
                                                       EditingAction.SHAPE_MENU);
        // Copies the parent set, so removing and adding here leaves Symbol.ALLOWABLE_EDITS
        // unchanged. Shape symbols drop latitude orientation and gain the fill and border edits.
        ALLOWABLE_EDITS = EnumSet.copyOf(Symbol.ALLOWABLE_EDITS);
        ALLOWABLE_EDITS.remove(EditingAction.ORIENTED_ALONG_LATITUDE);
        ALLOWABLE_EDITS.addAll(indivEdits);
    }

    /**
     * A helper method that obtains the current fill style from an action state map.
     * If no action state is set in the map a default will be returned.
     */
    protected static FillType getFillStyle(String actStateId, HashMap<String, ConfigAction> actionStateMap) {
        ChoiceAction state = getChoiceAction(actStateId, actionStateMap);
        if (state == null)
            return FillType.SOLID;
        // A value that typeFor does not map to a type falls back to SOLID, the same as an absent
        // state.
        FillType s = FillType.typeFor(state.getValue());
        return (s == null ? FillType.SOLID : s);
    }
    
    /**
     * A helper method that obtains a fill opacity from an action state map.
     * If no action state is set in the map a default will be returned.
     */
    protected static FillOpacity getFillOpacity(String actStateId, HashMap<String, ConfigAction> actionStateMap) {
        ChoiceAction state = getChoiceAction(actStateId, actionStateMap);
        if (state == null)
            return FillOpacity.OPAQUE;
        FillOpacity o = FillOpacity.typeFor(state.getValue());
        return (o == null ? FillOpacity.OPAQUE : o);
    }
    
    /**
     * A helper method that obtains a fill border line style from an action state map.
     * If no action state is set in the map a default will be returned.
     */
    protected static BorderStyle getBorderStyle(String actStateId, HashMap<String, ConfigAction> actionStateMap) {
        ChoiceAction state = getChoiceAction(actStateId, actionStateMap);
        if (state == null)
            return BorderStyle.SOLID;
        BorderStyle b = BorderStyle.typeFor(state.getValue());
        return (b == null ? BorderStyle.SOLID : b);
    }
    
    /** A helper method that obtains the line thickness from an action state map, 0 if none is set. */
    protected static int getLineThickness(String actStateId, HashMap<String, ConfigAction> actionStateMap) {
        ChoiceAction state = getChoiceAction(actStateId, actionStateMap);
        if (state == null)
            return 0;
        return convertStringToInteger(state.getValue(), 0, Integer.MAX_VALUE, 0);
    }


    /**
     * Constructor.
     * <br>
     * This constructor processes the action map.  The following action states are recognized:
     *   borderStyle
     *   lineThickness
     *   fillStyle
     *   fillOpacity
     * <br>
     * The border thickness is given as an integer.
     * The fill style, fill opacity and border style must match the enum classes defined
     * in Fillable.java.
     *
     * @param   argMap    a list of named arguments to be used in creating the symbol
     * @param   actionStateMap    a list of configuration action states
     */
    public ShapeSymbol(HashMap<String, Object> argMap, HashMap<String, ConfigAction> actionStateMap) {
        super(argMap, actionStateMap);
        BorderStyle bs = getBorderStyle("borderStyle", actionStateMap);
        // One border style sets two fields: INVISIBLE clears border and leaves the line style
        // SOLID, and only DASHED gives a dashed line.
        style = (bs == BorderStyle.DASHED ? LineStyle.DASHED : LineStyle.SOLID);
        thickness = getLineThickness("lineThickness", actionStateMap);
        border = (bs != BorderStyle.INVISIBLE);
        fillPattern = getFillStyle("fillStyle", actionStateMap);
        FillOpacity opacity = getFillOpacity("fillOpacity", actionStateMap);
        // The fill takes the symbol color's RGB with the opacity's alpha. A null color leaves the
        // fill null, which every method treats as hollow. This depends on super having set color
        // first.
        fillColor = (color == null ? null : new Color(
            color.getRed(),
            color.getGreen(),
            color.getBlue(),
            opacity.getAlpha()));
    }

    /**
     * Returns true if the object matches the receiver.  A shape symbol receiver
     * matches if the border status, border style, border thickness, fill color
     * (including its opacity) and fill style match.
     */
    public boolean equals(Object obj) {
        // Fill colors are compared including alpha, so the same RGB at different opacities is not
        // equal. Two null fills match.
        return super.equals(obj)			&&
                (obj instanceof ShapeSymbol)	&&
                (border == ((ShapeSymbol)obj).border)	&&
                (style == ((ShapeSymbol)obj).style)	&&
                (thickness == ((ShapeSymbol)obj).thickness) &&
                ((fillColor == null &&
                ((ShapeSymbol)obj).fillColor == null) ||
                (fillColor != null &&
                fillColor.equals(((ShapeSymbol)obj).fillColor)))  &&
                (fillPattern == ((ShapeSymbol)obj).fillPattern);
    }

    /**
     * Returns a hashcode for the graphic element.  Two equal shape symbols
     * will have the same hashcode, although symbols with the same hashcode
     * need not be equal.
     */
    public int hashCode() {
        /*
         * XOR the hashcode is not good because two copies of the object with different
         * styles (say) would have the same hashcode.
         */
        return (int)(((long)super.hashCode() + (long)style.hashCode() + (long)thickness +
               (long)(fillColor == null ? 0.0 : fillColor.hashCode()) +
               (long)fillPattern.hashCode()) % Integer.MAX_VALUE);
    }

    /**
     * Returns a shallow copy of the receiver.  Although this is a valid
     * method, the actual result may be less than desired because the object
     * is only shallow copied.  Cached shapes and paints are not copied.
     */
    public Object clone() {
        ShapeSymbol symbol = null;
        
        try {
            // If super.clone throws, the error is logged and null is returned.
            symbol = (ShapeSymbol)super.clone();
            
            // copy the style attributes and drop the cached shapes
            symbol.style = style;
            symbol.thickness = thickness;
            symbol.fillColor = fillColor;
            symbol.fillPattern = fillPattern;
            // Cached shapes and paint are cleared so the copy rebuilds them on its next use
            // instead of sharing the original's.
            symbol.patternPaint = null;
            symbol.drawingShape = null;
            symbol.fillShape = null;
            symbol.boundingShape = null;
        } catch (Exception ex) {            
            ApplicationEnvironment.getApplicationEnvironment().logBug("Clone error.", ex);
        }
        
        return symbol;
    }



    /**
     * Draws the shape in the graphics terminal provided.  This method maps the
     * symbol into pixel coordinates and then draws the fill and the border.  When
     * a cue color is given, only the highlight around the symbol is drawn: the
     * bounding region minus the border and the filled interior.
     *
     * @param graphics the terminal to draw the symbol in
     * @param converter handles conversion between decimal degrees and pixels
     * @param props the display properties of the glyph
     * @param cues the editing visual cues
     * @param cueColor the desired cue color, or null if no cues desired
     */
    public void paint(Graphics graphics, CoordConverter converter, DisplayProperties props,
                          EditVisualCues cues, Color cueColor) {
        // convert the shape current dgm coordinates to pixel coordinates
        mapToDisplayCoordinates(graphics, converter);

        // draw highlight
        if (cueColor != null) {
            // covers the symbol, but does not overlap the border or the
            // filled interior of the symbol
            Area rect = new Area(getBoundingRect(graphics, converter));
            // The highlight is the grown bounding rectangle minus the visible border and the
            // filled interior. As a result it only shows in the gap around the symbol.
            if (border && (drawingShape != null))
                rect.subtract(new Area(drawingShape));
            if (fillShape != null && fillColor != null)
                rect.subtract(new Area(fillShape));
            // The caller's clip is saved and restored so the highlight clip does not leak into
            // later drawing.
            Shape clip = ((Graphics2D)graphics).getClip();
            graphics.setColor(cueColor);
            ((Graphics2D)graphics).setClip(rect);
            ((Graphics2D)graphics).fill(boundingShape);
            ((Graphics2D)graphics).setClip(clip);
        } else {

            // fill the interior of the shape
            if (fillShape != null && fillColor != null) {

                // use the solid color pattern
                if (fillPattern == FillType.SOLID) {
                    // set the current color to be the proper interior color
                    graphics.setColor(props.transform(fillColor));
                    ((Graphics2D)graphics).fill(fillShape);
                } 
                // handles a more complex pattern via a texture
                else {
                    // The caller's paint is saved and put back after the texture fill, so later
                    // drawing is not textured.
                    Paint paint = ((Graphics2D)graphics).getPaint();
                    createPatternFillPaintObject(props);
                    ((Graphics2D)graphics).setPaint(patternPaint);
                    ((Graphics2D)graphics).fill(fillShape);
                    ((Graphics2D)graphics).setPaint(paint);
                } 
            }

            // draw the outer
            if (border && (drawingShape != null)) {
                // set the current color to be the proper color
                graphics.setColor(props.transform(color));

                // handle a stylized graphics context
                if (graphics instanceof LineStylingGraphics) {
                    LineStylingGraphics.LineStyle currStyle;
                    float currThickness;
                    LineStylingGraphics lGraphics = ((LineStylingGraphics)graphics);

                    // Line style and thickness on the styling context are swapped in for this
                    // outline only, and restored afterwards.
                    currStyle = lGraphics.getLineStyle();
                    lGraphics.setLineStyle(style == LineStyle.DASHED ?
                        LineStylingGraphics.LineStyle.DASHED : LineStylingGraphics.LineStyle.SOLID);
                    currThickness = lGraphics.getLineThickness();
                    lGraphics.setLineThickness((float)(border ? thickness : 0));
                    ((Graphics2D)graphics).draw(fillShape);
                    lGraphics.setLineStyle(currStyle);
                    lGraphics.setLineThickness(currThickness);
                } else {
                    // draw a simple border
                    if (border) {
                        ((Graphics2D)graphics).draw(drawingShape);
                        ((Graphics2D)graphics).fill(drawingShape);
                    } else {
                    	((Graphics2D)graphics).draw(fillShape);
                    }
                }
            }
        }
    }

    /**
     * Remove any cached screen graphics and positions.
     */
    public void flushDisplayCoordinates() {
        super.flushDisplayCoordinates();
        drawingShape = null;
        fillShape = null;
        boundingShape = null;
        visualCues = null;
    }




    /**
     * Returns true when the symbol contains the display point. This method uses the
     * coordinate converter to generate a shape outlining the glyph and then tests whether
     * the display point is inside the area defined by the shape.  The method returns false
     * if the point is not contained by the glyph.
     *
     * @param dispPt the point to detect is inside the glyph
     * @param graphics the graphics context to draw on
     * @param coords the current symbol conversion implementation
     * @return true when the point is inside the glyph
     */
    public boolean contains(Point dispPt, Graphics graphics, CoordConverter coords) {
        // convert the shape current dgm coordinates to pixel coordinates
        mapToDisplayCoordinates(graphics, coords);

        // boundingShape is null when the subclass produced no basic shape; such a symbol is never
        // hit.
        if (boundingShape == null)
            return false;

        return boundingShape.contains(dispPt.x, dispPt.y);
    }

    /**
     * Returns true when the symbol intersects the display rect. This method uses the
     * coordinate converter to generate a shape outlining the glyph and then
     * tests whether the display rectangle intersects with the area defined by the shape.
     * The method returns false if the rectangle does not intersect the glyph.
     *
     * @param dispRect the rectangle selection region
     * @param graphics the graphics context to draw on
     * @param coords the current symbol conversion implementation
     * @return true when the rectangle intersects the glyph
     */
    public boolean intersects(Rectangle dispRect, Graphics graphics, CoordConverter coords) {
        // convert the shape current dgm coordinates to pixel coordinates
        mapToDisplayCoordinates(graphics, coords);

        if (boundingShape == null)
            return false;

        return boundingShape.intersects(dispRect);
    }

    /**
     * Returns the bounding rectangle containing the symbol. This method behaves the
     * same as other Glyph methods.  It converts the shape into pixels and 
     * also creates the shape used to draw the glyph.
     *
     * @param graphics the graphics context to draw on
     * @param coords the current symbol conversion implementation
     * @return the bounding rectangle for the glyph
     */
    public Rectangle getBoundingRect(Graphics graphics, CoordConverter coords) {
        // convert the shape current dgm coordinates to pixel coordinates
        mapToDisplayCoordinates(graphics, coords);

        Rectangle rect = null;
        // With no shape, a zero-size rectangle is placed at the symbol's pixel location.
        if (boundingShape == null)
            rect = new Rectangle(pixelLoc.x, pixelLoc.y, 0, 0);
        else
            rect = boundingShape.getBounds();

        // extend the rectangle just a bit
        rect.grow(7, 7);
        return rect;
    }



    /**
     * Returns the glyph in DGM format.  This method contains the logic used to
     * convert the receiver from pixel coordinates to DGM when edits are made.
     *
     * @param dgm the dgm array to record the glyph in
     * @param graphics the graphics context to draw on
     * @param coords the current symbol conversion implementation
     * @param asGeographicCoords selects whether the points are stored as converted display points
     */
    public void toDGM(DGMArray dgm, Graphics graphics, CoordConverter coords, boolean asGeographicCoords) {
        // convert the shape current dgm coordinates to pixel coordinates
        mapToDisplayCoordinates(graphics, coords);

        // do nothing...
        if (fillShape == null)
            return;

        // set the line texture based upon the line style
        dgm.setLineTexture((short)(style == LineStyle.DASHED ? 0xFF : 0xFFFF),
                           (short)(style == LineStyle.DASHED ? 16 : 0));

        // define the polygon within the DGM polygon primitive by looping over all
        // the shape segments and then assigning the points appropriately
        FlatteningPathIterator fIter = new FlatteningPathIterator(fillShape.getPathIterator(null), 2.0, 4);
        // currentSegment fills up to six values, so the array must hold six even though only the
        // first two are read after flattening.
        float[] pts = new float[6];  // floats!!!
        Coordinate firstPt = null;
        ArrayList<Coordinate> pointList = new ArrayList<Coordinate>();
        while (!fIter.isDone()) {
            switch (fIter.currentSegment(pts)) {

            case java.awt.geom.PathIterator.SEG_MOVETO:
            {
                // Rounds the float pixel to the nearest int by adding 0.5 and truncating, so 3.5
                // becomes 4 and 3.4 becomes 3. Negative values truncate toward zero instead.
                Coordinate c = coords.convert(new Point((int)(pts[0] + 0.5f), (int)(pts[1] + 0.5f)));
                firstPt = c;
                pointList.add(c);
                break;
            }
            case java.awt.geom.PathIterator.SEG_LINETO:
            {
                pointList.add(coords.convert(new Point((int)(pts[0] + 0.5f), (int)(pts[1] + 0.5f))));
                break;
            }

            case java.awt.geom.PathIterator.SEG_CLOSE:
            {
                // Closing repeats the first point of the subpath so the DGM vector list ends where
                // it began. Several subpaths all land in the one list, each closed on its own
                // start.
                pointList.add(firstPt);
                break;
            }
            default:
            }
            fIter.next();
        }

        // fill up pointList with loop and store in Polygon Primitive
        short vecXPts[] = new short[pointList.size()];
        short vecYPts[] = new short[pointList.size()];
        for (int i = 0; i < pointList.size(); ++i) {
            Coordinate c = pointList.get(i);
            if (asGeographicCoords) {
                Point pt = coords.convert(c, false);
                vecXPts[i] = (short)pt.x;
                vecYPts[i] = (short)pt.y;
            } else {
                // Scales by 60 and adds 0.5 before the short cast, which truncates toward zero:
                // 1.5 gives 90, and -0.6 gives -35.5, stored as -35. Results beyond the short
                // range wrap, so only values of magnitude up to about 546 (32767 / 60) survive.
                // The y value is negated first.
                vecXPts[i] = (short)(c.getX() * 60. + 0.5);
                vecYPts[i] = (short)(-c.getY() * 60. + 0.5);
            }
        }
        dgm.addLinkedVectors((short)vecXPts.length, vecXPts, vecYPts);
    }

    /**
     * Returns the glyph in extended DGM format.  Although this type of DGM
     * can hold additional information not contained in the traditional DGM format,
     * the receiver must implement the same toDGM method.  This method contains the
     * logic used to convert the receiver from pixel coordinates to DGM when edits
     * are made.
     *
     * @param dgm the dgm array to record the glyph in
     * @param graphics the graphics context to draw on
     * @param coords the current symbol conversion implementation
     * @param asGeographicCoords selects whether the points are stored as converted display points
     */
    public void toExtendedDGM(DGMArray dgm, Graphics graphics, CoordConverter coords, boolean asGeographicCoords) {
        // convert the shape current dgm coordinates to pixel coordinates
        mapToDisplayCoordinates(graphics, coords);

        // do nothing...
        if (fillShape == null)
            return;

        // set the extended attributes...
        dgm.setColorEx(border ? color : new Color(0, 0, 0, 0));
        // A fully transparent color stands for a hollow fill here, and for a hidden border on the
        // line above.
        dgm.setFillColorEx(fillColor == null ? new Color(0, 0, 0, 0) : fillColor);

        // set the line texture based upon the line style
        dgm.setLineTexture((short)(style == LineStyle.DASHED ? 0xFF : 0xFFFF),
                           (short)(style == LineStyle.DASHED ? 16 : 0));

        // define the polygon within the DGM polygon primitive by looping over all
        // the shape segments and then assigning the points appropriately
        FlatteningPathIterator fIter = new FlatteningPathIterator(fillShape.getPathIterator(null), 2.0, 4);
        float[] pts = new float[6];  // floats!!!
        Coordinate convertCoord = null;
        ArrayList<Coordinate> pointList = new ArrayList<Coordinate>();
        while (!fIter.isDone()) {
            switch (fIter.currentSegment(pts)) {

            // Unlike toDGM, no closing point is appended on SEG_CLOSE. The extended polygon holds
            // each vertex only once.
            case java.awt.geom.PathIterator.SEG_MOVETO:
            case java.awt.geom.PathIterator.SEG_LINETO:
            {
                convertCoord = coords.convert(new Point((int)(pts[0] + 0.5f), (int)(pts[1] + 0.5f)));
                pointList.add(convertCoord);
                break;
            }

            case java.awt.geom.PathIterator.SEG_CLOSE:
            default:
            }
            fIter.next();
        }

        // fill up pointList with loop and store in Polygon Primitive
        short vecXPts[] = new short[pointList.size()];
        short vecYPts[] = new short[pointList.size()];
        for (int i = 0; i < pointList.size(); ++i) {
            Coordinate c = pointList.get(i);
            if (asGeographicCoords) {
                Point pt = coords.convert(c, false);
                vecXPts[i] = (short)pt.x;
                vecYPts[i] = (short)pt.y;
            } else {
                vecXPts[i] = (short)(c.getX() * 60. + 0.5);
                vecYPts[i] = (short)(-c.getY() * 60. + 0.5);
            }
        }
        // The polygon is only recorded after every flattened point has been converted, so an empty
        // point list still adds a polygon of length 0.
        dgm.addPolygonEx((short)vecXPts.length, vecXPts, vecYPts);
    }

    /**
     * Returns the glyph in KMZ format.  This method creates a KML placemark
     * holding the style and the polygon outline of the glyph and adds it to the
     * given element list.
     *
     * @param documentNode the document node needed to create any elements
     * @param groundOverlayList the list of KML elements the placemark is added to
     * @param kmlFolderTable the table of KML folder elements
     * @param imageFileList the set of image files generated for the KMZ
     * @param graphics the graphics context to draw on
     * @param coords the current symbol conversion implementation
     */
    public void toKMZ(Document documentNode, ArrayList<Element> groundOverlayList, HashMap<String,Element> kmlFolderTable, HashSet<File> imageFileList, Graphics graphics, CoordConverter coords) {
        // convert the shape current dgm coordinates to pixel coordinates
        mapToDisplayCoordinates(graphics, coords);

        // do nothing...
        if (fillShape == null)
            return;

        // create a new marker element and set the name
        Element placeMarkNode = createKMLPlacemarkElement(documentNode);

        // set the style as a group of fields
        Element styleNode = documentNode.createElement("Style");
        styleNode.appendChild(createBlankKMLIconStyle(documentNode));
        styleNode.appendChild(createKMLLineStyle(documentNode));
        styleNode.appendChild(createKMLPolygonStyle(documentNode));
        placeMarkNode.appendChild(styleNode);
        Element polygonNode = documentNode.createElement("Polygon");
        polygonNode.appendChild(createElement(documentNode, "tessellate", "1"));
        Element outerBoundryNode = documentNode.createElement("outerBoundaryIs");

        // define the polygon within the KML polygon primitive by looping over all
        // the shape segments and then assigning the points appropriately
        FlatteningPathIterator fIter = new FlatteningPathIterator(fillShape.getPathIterator(null), 2.0, 4);
        float[] pts = new float[6];  // floats!!!
        Coordinate convertCoord = null;
        ArrayList<Coordinate> pointList = new ArrayList<Coordinate>();
        while (!fIter.isDone()) {
            switch (fIter.currentSegment(pts)) {

            // As in toExtendedDGM, the ring gets no repeated closing point here. All subpaths are
            // merged into one outer boundary.
            case java.awt.geom.PathIterator.SEG_MOVETO:
            case java.awt.geom.PathIterator.SEG_LINETO:
            {
                convertCoord = coords.convert(new Point((int)(pts[0] + 0.5f), (int)(pts[1] + 0.5f)));
                pointList.add(convertCoord);
                break;
            }
            case java.awt.geom.PathIterator.SEG_CLOSE:
            default:
            }
            fIter.next();
        }

        // add the elements to the kml document placeMark
        outerBoundryNode.appendChild(createKMLLinearRing(documentNode, pointList));
        polygonNode.appendChild(outerBoundryNode);
        placeMarkNode.appendChild(polygonNode);

        // save the place marker
        groundOverlayList.add(placeMarkNode);
    }


    /**
     * Applies border style, line thickness, fill opacity and fill style edits
     * directly and returns false for them; all other edits are handled by the
     * super class.
     *
     * @param action the editing action
     * @param state the action state to set/change the symbol
     * @return the result of the edit
     */
    public boolean startEdit(EditingAction action, ConfigAction state, MouseEvent evt, Graphics graphics, CoordConverter coords) {
        // change the shape border style
        if (action == EditingAction.BORDER_STYLE) {
            // Handled edits return false after applying the value directly. The state must be a
            // ChoiceAction, or the cast fails.
            setBorderStyle(BorderStyle.typeFor(((ChoiceAction)state).getValue()));
            return false;
        } else if (action == EditingAction.LINE_THICKNESS) {
            setThickness(convertStringToInteger(((ChoiceAction)state).getValue(), 0, Integer.MAX_VALUE, 0));
            return false;
        } else if (action == EditingAction.FILL_OPACITY) {
            FillOpacity op = FillOpacity.typeFor(((ChoiceAction)state).getValue());
            setFillOpacity(op);
            return false;
        } else if (action == EditingAction.FILL_STYLE) {
            FillType pType = FillType.typeFor(((ChoiceAction)state).getValue());
            setFillPattern(pType);
            return false;
        } else {
            return super.startEdit(action, state, evt, graphics, coords);
        }
    }

    /**
     * Sets the current color.  The fill color takes the new color while keeping
     * its opacity.
     *
     * @param color the new color
     */
    public void setColor(Color color) {
        super.setColor(color);
        
        // The fill keeps its own alpha and only takes the new RGB. A hollow (null) fill stays
        // hollow.
        if (fillColor != null)
            fillColor = new Color(color.getRed(), color.getGreen(), color.getBlue(), fillColor.getAlpha());
            
        // flush the current pattern so that it can be created again with the new color
        patternPaint = null;
    }

    /**
     * Returns the line style of the shape's outline.
     */
    public LineStyle getLineStyle() {
        return style;
    }

    /**
     * Sets the the style of the shape's outline.  Calling with LineStyle.DASHED
     * will draw a dashed line, otherwise the shape outline will be solid.
     */
    public void setLineStyle(LineStyle style) {
        this.style = style;
        // The stroked border depends on the style, so the cached display shapes are flushed.
        flushDisplayCoordinates();
    }
    
    /**
     * Returns the style of the shape's outline.  Will return BorderStyle.INVISIBLE for shapes
     * with invisible borders.
     */
    public BorderStyle getBorderStyle() {
        // Derives the border style from the two fields: no border gives INVISIBLE, otherwise
        // dashed or solid follows the line style.
        return (border ? (style == LineStyle.DASHED ? BorderStyle.DASHED : BorderStyle.SOLID) : BorderStyle.INVISIBLE);
    }
    
    /**
     * Sets the the style of the shape's outline to one of the BorderStyle values.
     * The border is drawn invisibly if BorderStyle.INVISIBLE is the argument.
     */
    public void setBorderStyle(BorderStyle bs) {
        border = (bs != BorderStyle.INVISIBLE);
        style = (bs == BorderStyle.DASHED ? LineStyle.DASHED : LineStyle.SOLID);
        
        flushDisplayCoordinates();
    }
    
    /**
     * Returns the width of the shape's outline.
     */
    public int getThickness() {
        return thickness;
    }

    /**
     * Sets the the width of the shape's outline.
     */
    public void setThickness(int thickness) {
        this.thickness = thickness;
        // Thickness sets the stroke width of the border, so the cached shapes are flushed and
        // rebuilt.
        flushDisplayCoordinates();
    }
    
    /**
     * Returns true whenever the shape's outline should be drawn, and false whenever it
     * should be invisible.
     */
    public boolean isBorderVisible() {
        return border;
    }
    
    /**
     * Sets the visibilty of the shape's outline.  When true, a border is drawn 
     * around the shape.  When false, no border is drawn.
     */
    public void setBorderVisible(boolean flag) {
        border = flag;
        
        // if no border then remove the style...
        if (!border)
            style = LineStyle.SOLID;
        
        flushDisplayCoordinates();
    }

    /**
     * Returns the opacity of the interior fill color.
     *
     * @return the opacity
     */
    public FillOpacity getFillOpacity() {
        // A null fill reports HOLLOW; otherwise the opacity is looked up from the alpha value.
        return (fillColor == null ? FillOpacity.HOLLOW : FillOpacity.typeFor(fillColor.getAlpha()));
    }

    /**
     * Sets the opacity of the interior fill color.  Has no effect when there is
     * no fill color.
     *
     * @param opacity the opacity value
     */
    public void setFillOpacity(FillOpacity opacity) {
        // The opacity can only be changed on an existing fill. A hollow (null) fill is not turned
        // into a filled one here.
        fillColor = (fillColor == null ? null :
            new Color(
                fillColor.getRed(),
                fillColor.getGreen(),
                fillColor.getBlue(),
                opacity.getAlpha()));
        
        // flush the current pattern so that it can be created again with the new color
        patternPaint = null;
        // Both the texture and the inherited cached image depend on the fill alpha, so both are
        // discarded.
        cachedImageAndOffset = null;
    }

    /**
     * Returns the fill pattern that will be used to fill interior shape
     *
     * @return the fill pattern
     */
    public FillType getFillPattern() {
        return fillPattern;
    }

    /**
     * Sets the fill pattern to be used when rendering the interior of the shape.
     *
     * @param pattern the fill pattern
     */
    public void setFillPattern(FillType pattern) {
        fillPattern = pattern;
        
        // flush the current pattern so that it can be created again with the new pattern
        patternPaint = null;
        // The texture and the cached image depend on the pattern, so both are discarded.
        cachedImageAndOffset = null;
    }

    /**
     * Return the valid edit actions on the symbol.
     *
     * @return an editing action set
     */
    protected Set<EditingAction> getValidEditingActions() {
        return ALLOWABLE_EDITS;
    }

    /**
     * Return the new stored configuration action state for the given editing action
     * and current parameter set on the glyph.  For the border style, line thickness,
     * fill style and fill opacity a copy of the chosen action is returned with its
     * value set to the glyph's current setting.  Other actions are handled by the
     * super class.
     *
     * @param action the editing action to create a new configuration action for
     * @param chosen the choice action that was chosen during configuration
     * @param pos the reference point of the edit (e.g. a mouse click)
     * @param graphics the graphics context to draw on
     * @param coords the current symbol conversion implementation
     * @param semantic true when resize and shape menu actions shall not be returned
     * @return the new configuration action
     */
    protected ConfigAction getConfiguredEditingAction(EditingAction action, ConfigAction chosen, Point pos, Graphics graphics, CoordConverter coords, boolean semantic) {
        switch (action) {
        case RESIZE:
        case SHAPE_MENU:
        {
            /*
             * If semantic is true, return null because we can't be guaranteed that
             * any changes the user made will translate correctly between environments.
             */
            return (semantic ? null : chosen);
        }
        case BORDER_STYLE:
        {
            // The chosen action is cloned so the shared configuration action is not changed when
            // its value is set.
            ChoiceAction cAct = (ChoiceAction)chosen.clone();
            // A hidden border is stored as INVISIBLE whatever the line style field holds.
            cAct.setValue(border ?
                    style.getIdentifier() :
                    BorderStyle.INVISIBLE.getIdentifier());
            return cAct;
        } 
        case LINE_THICKNESS:
        {
            ChoiceAction cAct = (ChoiceAction)chosen.clone();
            cAct.setValue(Integer.toString(thickness));
            return cAct;
        } 
        case FILL_STYLE:
        {
            ChoiceAction cAct = (ChoiceAction)chosen.clone();
            cAct.setValue(fillPattern.getIdentifier());
            return cAct;
        }
        case FILL_OPACITY:
        {
            ChoiceAction cAct = (ChoiceAction)chosen.clone();
            // A null fill is stored as HOLLOW, the same as getFillOpacity reports.
            cAct.setValue((fillColor == null ? FillOpacity.HOLLOW.getIdentifier() :
                    FillOpacity.typeFor(fillColor.getAlpha()).getIdentifier()));
            return cAct;
        } 
        default:
        } 
            
        return super.getConfiguredEditingAction(action, chosen, pos, graphics, coords, semantic);
    }

    /**
     * Creates the KML line style element that describes the border of the shape.
     *
     * @param documentNode the document node needed to create any elements
     * @return the KML LineStyle element
     */
    protected Element createKMLLineStyle(Document documentNode) {   
       // create line style
       Element lineStyle = documentNode.createElement("LineStyle");
       lineStyle.appendChild(createElement(documentNode, "color", 
                                           (border ? getColorAsABGR(color) : "00000000")));
       lineStyle.appendChild(createElement(documentNode, "width", Integer.toString(getThickness() + 1)));
       return lineStyle;
    }

    /**
     * Creates the KML polygon style element that describes the filled region of the shape.
     *
     * @param documentNode the document node needed to create any elements
     * @return the KML PolyStyle element
     */
    protected Element createKMLPolygonStyle(Document documentNode) {   
       // create polygon style
       Element polyStyle = documentNode.createElement("PolyStyle");
       polyStyle.appendChild(createElement(documentNode, "color", (fillColor == null ? "00000000" : getColorAsABGR(fillColor))));
       // The fill flag and color follow the same null-means-hollow rule as the rest of the class.
       polyStyle.appendChild(createElement(documentNode, "fill", (fillColor == null ? "0" : "1")));
       // The outline flag follows the border flag.
       polyStyle.appendChild(createElement(documentNode, "outline", (border ? "1" : "0")));
       
       return polyStyle;
    }

    /**
     * Compute the pixel locations of the neccessary glyph attributes for display.  Nothing
     * is done while the pixel location is still cached.
     *
     * @param g the graphics context to draw on
     * @param coords the current symbol conversion implementation
     */
    protected void mapToDisplayCoordinates(Graphics g, CoordConverter coords) {
        // convert the shape current dgm coordinates to pixel coordinates
        if (pixelLoc == null) {
            // Order matters: the center is mapped first, then the border points, and createShapes
            // needs both. A non-null pixelLoc means the cached shapes are current, so nothing is
            // rebuilt.
            super.mapToDisplayCoordinates(g, coords);   // maps center
            mapBorderToDisplayCoordinates(g, coords);   // maps border points -> Subclass
            createShapes(g, coords);
        }
    }

    /**
     * Compute the geographic locations of the neccessary glyph attributes and
     * rebuild the shapes.
     *
     * @param g the graphics context to draw on
     * @param coords the current symbol conversion implementation
     */
    protected void mapToLatLongCoordinates(Graphics g, CoordConverter coords) {
        // Unlike mapToDisplayCoordinates, this always rebuilds the shapes and has no cache check.
        super.mapToLatLongCoordinates(g, coords);
        mapBorderToLatLongCoordinates(g, coords);
        createShapes(g, coords);
    }

    /**
     * Translate the pixel coordinates by the distance moved from the last point.  This
     * function tests if the shape can be translated, and if so translates the border
     * and the cached shapes.
     *
     * @param dispPt the display point to track
     * @param coords the current symbol conversion implementation
     * @return true if the shape was translated
     */
    protected boolean translateDisplayCoordinates(Point dispPt, CoordConverter coords) {
        // compute the translation
        int dx = dispPt.x - lastPoint.x;
        // The deltas come from lastPoint before either translate call runs. The super class is not
        // asked to move unless the border can move first, because the && short-circuits.
        int dy = dispPt.y - lastPoint.y;

        // move the symbols routing points and then the symbol
        if (canTranslateBorderDisplayCoordinates(dx, dy, coords) && super.translateDisplayCoordinates(dispPt, coords)) {
            translateBorderDisplayCoordinates(dx, dy, coords);

            // does a simple translation from the last position
            AffineTransform tr = new AffineTransform();
            tr.translate(dx, dy);
            // The cached shapes are shifted by the same delta instead of being rebuilt. This keeps
            // them consistent with the translated border points without a full remap.
            drawingShape = tr.createTransformedShape(drawingShape);
            fillShape  = tr.createTransformedShape(fillShape);
            boundingShape = tr.createTransformedShape(boundingShape);
            return true;
        }

        return false;
    }

    /**
     * Create the shapes associated with the glyph.  The glyph must have the pixel locations set by the
     * map to display coordinates method.
     *
     * @param graphics the graphics context to draw on
     * @param coords a class that converts geographic coordinates to pixel coordinates
     */
    protected void createShapes(Graphics graphics, CoordConverter coords) {
        fillShape = createBasicShape(graphics, coords);
        // A null basic shape clears all three shapes. contains and intersects then return false,
        // and the DGM and KMZ exports add nothing.
        if (fillShape == null) {
            drawingShape = null;
            boundingShape = null;
        } else {
            // create the shapes used to draw the body of the symbol
            boundingShape = createBoundaryShape(graphics, coords);
    
            // dash pattern for dashed borders
            float[] dashArray = {6.0f, 6.0f};
            // The dashed pen draws 6 pixels and skips 6, starting 9 pixels into the pattern. A
            // solid pen uses no dash array, so the phase is unused.
            float dashPhase = (float)((style == LineStyle.DASHED) ? 9.0 : 0.0);
    
            // the border is the fill shape stroked with the border thickness and style
            BasicStroke pen = new BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10.0f, 
                style == LineStyle.DASHED ? dashArray : null, dashPhase);
            // The stroked outline is an area rather than a line. paint fills it to get the border,
            // and the highlight subtracts it.
            drawingShape = pen.createStrokedShape(fillShape);
        }
    }

    /**
     * Compute the pixel locations of the neccessary glyph border for display.  This method should
     * be called to enable the subclass to place the elements in known positions.
     *
     * @param g the graphics context to draw on
     * @param converter a class that converts geographic coordinates to pixel coordinates
     */
    protected abstract void mapBorderToDisplayCoordinates(Graphics g, CoordConverter converter);

    /**
     * Compute the geographic locations of the neccessary glyph border.
     * This method should be called to enable the subclass to place the elements in known positions.
     *
     * @param g the graphics context to draw on
     * @param coords a class that converts geographic coordinates to pixel coordinates
     */
    protected abstract void mapBorderToLatLongCoordinates(Graphics g, CoordConverter coords);

    /**
     * Tests if the shape can be translated.  Basically, the points during the translation must remain
     * valid...
     *
     * @param dx the change in x from the last transform
     * @param dy the change in y from the last transform
     * @param coords the current symbol conversion implementation
     */
    protected abstract boolean canTranslateBorderDisplayCoordinates(int dx, int dy, CoordConverter coords);

    /**
     * Translate the border pixel coordinates.  The subclass must translate the
     * elements relative to the last locations.
     *
     * @param dx the change in x from the last transform
     * @param dy the change in y from the last transform
     * @param coords a class that converts geographic coordinates to pixel coordinates
     */
    protected abstract boolean translateBorderDisplayCoordinates(int dx, int dy, CoordConverter coords);

    /**
     * Create the basic shape associated with the glyph.  The glyph must have the
     * pixel locations set by the map to display coordinates method.  This fill shape
     * will be used to draw the body of the glyph.
     *
     * @param graphics the graphics context to draw on
     * @param coords a class that converts geographic coordinates to pixel coordinates
     * @return the shape used to fill the body of the glyph
     */
    protected abstract Shape createBasicShape(Graphics graphics, CoordConverter coords);

    /**
     * Create the boundary shape associated with the glyph.  The glyph must have the
     * pixel locations set by the map to display coordinates method. This shape will
     * be used to sense mouse clicks, etc.
     *
     * @param g the graphics context to draw on
     * @param converter a class that converts geographic coordinates to pixel coordinates
     * @return the outer boundary shape of the glyph
     */
    protected abstract Shape createBoundaryShape(Graphics g, CoordConverter converter);

    /**
     * Create an image pattern that is applied as the fill texture to the
     * receiver...Fill patterns are only applied when the fill color is not null,
     * so be sure to check this when utilizing this method!
     *
     * The paint produced is an AnnotatedTexturePaint that records the fill
     * pattern of the symbol.
     */
    private void createPatternFillPaintObject(DisplayProperties dps) {
        // The paint is cached until a color, opacity or pattern change sets patternPaint back to
        // null.
        if (patternPaint != null)
            return;

        // draw a pattern to fill the polygon
        int pSize = fillPattern == FillType.SPARSE ? 12 : (fillPattern == FillType.MEDIUM ? 6 : 3);
        // The caller must make sure fillColor is non-null; paint only gets here inside its
        // fillColor != null check.
        BufferedImage patternImage = new BufferedImage(pSize, pSize, BufferedImage.TYPE_INT_ARGB);
        Graphics big = patternImage.getGraphics();
        // The tile starts fully transparent, so only the stripe pixels cover what lies under the
        // shape.
        big.setColor(new Color(0,0,0,0));
        big.fillRect(0, 0, pSize, pSize);

        // create the image that is used as the texture...
        big.setColor(dps.transform(fillColor));
        // Draws one pixel per column along the anti-diagonal, because drawLine with equal
        // endpoints plots a single point. With a size of 3 the pixels are (0,2), (1,1) and (2,0),
        // and tiling them makes diagonal stripes.
        for (int i = 0; i < pSize; ++i)
            big.drawLine(i, pSize - (1 + i), i, pSize - (1 + i));
        big.dispose();

        // create the texture paint object
        patternPaint = new AnnotatedTexturePaint(fillPattern, patternImage, new Rectangle(0, 0, pSize, pSize));
    }
}
