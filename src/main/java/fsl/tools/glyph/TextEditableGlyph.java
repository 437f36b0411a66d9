/*
 * Describes a glyph whose text can be edited in place. Edits are reported back through the two
 * callbacks, with the caret and anchor positions passed on each change. The nested TextEdit holds
 * per-edit layout state and maps points through an optional rotation.
 */
package fsl.tools.glyph;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public interface TextEditableGlyph extends Glyph
{
    public void textEditFinished( String str, boolean aborted );
    public void textChangeOccurred( String str, int anchorPos, int caretPos );
    
    /**
     * setRotationParameters must run before getRotatedLocation, because both rotation fields start
     * as null.
     */
    public static class TextEdit
    {
        public boolean caretInTextColor = true;
        /**
         * Both positions start at -1 until editing data assigns them.
         */
        public int caretPos = -1;
        public int anchorPos = -1;
        public int lineHeight = 0;
        public TextLayout[] textLayout = null;
        public int[] lineOffsets = null;
        public int[] linePixelOffsets = null;
        
        protected Dimension rotateOffset = null;
        protected AffineTransform rotateTransform = null;
        
        public void setRotationParameters(
                AffineTransform rotateTransform,
                Dimension rotateOffset )
        {
            this.rotateTransform = rotateTransform;
            this.rotateOffset = rotateOffset;
        }
        
        public Point getRotatedLocation( Point point )
        {
            // Rounds by adding 0.5 and truncating, so a non-negative coordinate of 3.6 becomes 4,
            // then shifts by rotateOffset.
            Point2D rotatedPoint = rotateTransform.transform( point, null );
            return new Point( (int) (rotatedPoint.getX() + 0.5) + rotateOffset.width,
                              (int) (rotatedPoint.getY() + 0.5) + rotateOffset.height );
        }
    }
    
    public TextEdit getTextEditData();
}
