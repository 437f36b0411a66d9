package fsl.depict;

import java.io.File;

/**
 * A source of depictable files: the dataGen process, an application, the
 * background maps, URLs, snapshots or the clipboard.  A
 * {@linkplain DepictableProvider} drives one generator: it loads products
 * into it, steps through the frames, and exports each frame as a file.
 */
public interface Generator {

	/**
	 * Marker for the parameters given to load(); each generator defines
	 * its own.
	 */
	public interface LoadParameters {
	}

	/**
	 * Removes all the products loaded.
	 */
	public void clear();

	/**
	 * Loads the product described by the given parameters.
	 */
	public void load(LoadParameters parameters);

	/**
	 * Sets the number of frames to try to load for looping products.
	 */
	public void setPreferredFrameCount(int frameCount);

	/**
	 * Sets the scale, by name, at which products are generated.
	 */
	public void setScale(String scaleName);

	/**
	 * Sets the magnification of RADAR images.
	 */
	public void setMagnification(float magnification)
		throws IllegalArgumentException;

	/**
	 * Sets the density of RADAR images.
	 */
	public void setDensity(float density) throws IllegalArgumentException;

	/**
	 * Steps the frame: 0 forward, 1 backward, 2 to the first, 3 to the
	 * last.
	 */
	public void stepFrame(int step) throws IllegalArgumentException;

	/**
	 * Exports the given frame of the product with the given key in the given
	 * depictable type, encoded with the given packer code; returns the file,
	 * or null if none was exported.
	 */
	public File export(long key, int frame, String depictableType,
					   int packerCode, boolean isMap)
		throws InterruptedException;

	/**
	 * Exports the color table of the product with the given key; returns the
	 * file, or null if there is none.
	 */
	public File exportColorTable(long key, int frame)
		throws InterruptedException;

	/**
	 * Called when all products have been loaded.
	 */
	public void loadComplete();

	/**
	 * Unloads the product with the given key, reloading it if requested.
	 */
	public void unload(long key, boolean reload);

	/**
	 * Sets the load mode by its menu name.
	 */
	public void setLoadMode(String menuName);

	/**
	 * Sets the local WFO.
	 */
	public void setWFO(String wfo);

	/**
	 * Performs any finalization necessary; the generator is not used again.
	 */
	public void finish();
}
