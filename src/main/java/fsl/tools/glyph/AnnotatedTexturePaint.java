package fsl.tools.glyph;

import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A texture paint that remembers which fill pattern it draws, so that whoever
 * meets it in a graphics context can tell the pattern without reading the
 * texture.
 */
public class AnnotatedTexturePaint extends TexturePaint
{
	/**
	 * The fill pattern this texture draws.
	 */
	protected Fillable.FillType fillType;

	/**
	 * Create a texture paint for a fill pattern.
	 * @param fillType The fill pattern drawn by the texture.
	 * @param texture The texture image.
	 * @param anchor Where the texture is anchored and how large one tile is.
	 */
	public AnnotatedTexturePaint (Fillable.FillType fillType, BufferedImage texture, Rectangle2D anchor)
	{
		super (texture, anchor);
		this.fillType = fillType;
	}

	/**
	 * Get the fill pattern this texture draws.
	 * @return The fill pattern.
	 */
	public Fillable.FillType getFillType ()
	{
		return (fillType);
	}
}
