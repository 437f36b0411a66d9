package fsl.util;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;

/*
 * A symbol based on Java2D Polygon which draws a triangle. Used to place
 * small symbols on a map.
 * <p>The triangle is size based with 3 options of fixed size:
 * <dl>
 * <dt>  LARGE
 * <dd>  high = 12 wide = 12
 * <dt>  MEDIUM
 * <dd>  high = 8 wide = 8
 * <dt>  SMALL
 * <dd>  high = 4 wide = 4
 * </dl>
 * 
 */
public class TriangleSymbol {
    
    private static final String LARGE = "LARGE";
    private static final String MEDIUM = "MEDIUM";
    private static final String SMALL = "SMALL";
    
    //preferred sizes
    private static final int SM_SIZE = 2;
    private static final int MED_SIZE = 4;
    private static final int LG_SIZE = 6;
    
    //half the width of the triangle; shared by all instances
    private static int size;
    
    private int x1;
    private int x2;
    private int y1;
    private int y2;
    private Polygon triangle;
    
    /**
     * Constructor for a triangle with its apex at the top, centred on a point.
     * @param point The centre position of the triangle.
     * @param sizen the symbol size name: LARGE, MEDIUM or SMALL
     */
    public TriangleSymbol(Point point, String sizen){
        // compute start and end points
        setSize(sizen);
        x1 = point.x - size;
        y1 = point.y + size;
        x2 = point.x + size;
        y2 = point.y - size;
        
        //implemented using a java.awt Polygon
       triangle = new Polygon();
       triangle.addPoint((point.x - size), (point.y + size));
       triangle.addPoint((point.x + size), (point.y + size));
       triangle.addPoint(point.x, (point.y - size));
    }
    
    /**
     * Sets the size from its name; unknown names give the small size.
     * @param sizen size of triangle
     */
    private void setSize(String sizen){
        if(sizen.equalsIgnoreCase(LARGE)){
            size = LG_SIZE;
        } else if(sizen.equalsIgnoreCase(MEDIUM)){
            size = MED_SIZE;
        } else if(sizen.equalsIgnoreCase(SMALL)){
            size = SM_SIZE;
        } else {
            size = SM_SIZE;
        }
    }
    
    /**
     * Draws and fills the polygon.
     * @param g The graphics to draw and fill the polygon to.
     **/
    public void draw(Graphics2D g){
        g.draw(triangle);
        g.fill(triangle);
    }
    
    /**
     * 
     * @return Width of triangle. Maybe used for layout spacing of symbols in a row or column.
     */
    public int getWidth(){
        return 2*size;
    }
}
