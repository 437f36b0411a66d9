package fsl.tools.glyph;

/**
 * Control the line style for the graphics context.
 */
public interface LineStylingGraphics {
	/**
	 * Returns the line style for the graphics context.
	 */
	public LineStyle getLineStyle();

	/**
	 * Sets the line style for the graphics context.
	 * @param lineStyle  new line style value
	 */
	public void setLineStyle(LineStyle lineStyle);


	/**
	 * Returns the line thickness for the graphics context.
	 */
	public float getLineThickness();

	/**
	 * Sets the line thickness for the graphics context.
	 * @param thickness  thickness for the graphics context
	 */
	public void setLineThickness(float thickness);


	//  Nested Types

	/**
	 * Available line styles.
	 */
	public enum LineStyle {
		SOLID,
		DASHED,
		DOTTED,
		DASHDOT
	}

}
