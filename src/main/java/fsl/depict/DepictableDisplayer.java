package fsl.depict;

import fsl.util.DisplayPalette;

/**
 * Any class that displays DepictableCollections. This interface enables the 
 * DepictableManager to monitor the changes made to the depictable being
 * displayed and to request a repainting of the map as required.
 */
public interface DepictableDisplayer {

	/**
	 * The palette used to display the product.
	 */
	public DisplayPalette getPalette();

	/**
	 * Request a repainting of a specific part of the map.
	 * If reColorImage is false, the image to be redrawn
	 * is already stored in the class; otherwise, the 
	 * display should call image conversion manager tools
	 * to recolor the image.
	 * The isMap is used for quick
	 * acess to the correct depictable to redraw. 
	 *
	 * @param key The key to the map that needs to be redrawn
	 * @param isMap whether the map being drawn is the base map
	 *     or the main product
	 * @param index The index of the
	 * Depictable in the list of Depictables to be redrawn.
	 * @param regenerateImage whether to regenerate the image
	 *     or just display it as it already is
	 */
	public void redrawDepictable (long key, boolean isMap, int index,
		boolean regenerateImage);

	/**
	 * Value giving the index of all depictables rather than a specific
	 * one for {@link #redrawDepictable(long, boolean, int, boolean) redrawDepictable}.
	 */
	public static final int ALL_FRAMES = -1;

}
