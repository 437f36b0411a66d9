/*
 * Declares a nine-value text alignment grid (three vertical rows by three horizontal positions)
 * that implementing graphics expose and change.
 */
package fsl.tools.glyph;

public interface TextAligningGraphics
{
    public enum TextAlignment { TOP_LEFT, TOP, TOP_RIGHT,
                                LEFT, CENTER, RIGHT,
                                BOTTOM_LEFT, BOTTOM, BOTTOM_RIGHT }
    
    public TextAlignment getTextAlignment();
    public void setTextAlignment( TextAlignment textAlignment );
}
