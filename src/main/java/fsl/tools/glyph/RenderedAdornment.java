package fsl.tools.glyph;

import fsl.util.DisplayProperties;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Shape;

/**
 * An adornment that is rendered directly on the graphics object when the glyph is being painted. Adornments
 * that are rendered in this manner include those that are relatively complex to show.
 *
 */
public abstract class RenderedAdornment extends Adornment
{
	/**
	 * Basic constructor.
	 * 
	 * @param glyph The glyph the adornment belongs to.
	 */
	public RenderedAdornment(MultiPointGlyph glyph)
	{
		// Subclasses must supply paint and getBoundingShape. Both assume the display boundaries
		// are already calculated, so constructing the adornment does not make it paintable.
		super(glyph);
	}

	/**
	 * Constructor that initializes most of the class variables.
	 * 
	 * @param glyph The glyph the adornment belongs to.
	 * @param color Color of the adornment.
	 */
	public RenderedAdornment(MultiPointGlyph glyph, Color color)
	{
		// The color stored here can be overridden on each call: paint receives an itemColor, and
		// when that is not null it is used instead.
		super(glyph, color);
	}

	/**
	 * Paint the adornment (assuming display boundaries have been calculated).
	 * 
     * @param g Paint graphics for drawing the shape.
     * @param coordConverter Converter to convert map to display coordinates.
     * @param displayProperties Properties for displaying the item.
     * @param editCues Visual queues for the glyph used to identify different types of editing capabilities.
     * @param itemColor If null, the glyph's color is used. Otherwise, this specific color should be used.
	 */
	public abstract void paint(Graphics g, CoordConverter coordConverter, DisplayProperties displayProperties,
		Glyph.EditVisualCues editCues, Color itemColor);

    /**
	 * Gets the bounding shape for this object (assuming display boundaries have been calculated).
	 *     
     * @param g Paint graphics for drawing the shape (if necessary).
     * @param coordConverter Converter to convert map to display coordinates.
	 * @return The bounding shape (if defined) or null (otherwise).
	 */
	public abstract Shape getBoundingShape(Graphics g, CoordConverter coordConverter);
}
