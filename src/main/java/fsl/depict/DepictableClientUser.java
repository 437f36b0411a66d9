package fsl.depict;

import fsl.util.LatLong;
import fsl.util.ProductInfo;

import java.io.File;

/**
 * Interface to an object intended for use with a {@link fsl.depict.DepictableClient
 * DepictableClient} or subclass. Implementing this interface will enable
 * an object to receive various automatic notifications as the user makes
 * changes to the state of the product and as information is received from
 * the server. 
 *
 */
public interface DepictableClientUser {

	/**
	 * This is called if the DepictableClient's connection to the server
	 * is severed. It means that the object on which the method is invoked
	 * can no longer receive updates from the server. It is likely
	 * that the user should be notified that a bad thing just happened.
	 *
	 * @param exception a description of the problem, or null
	 * if there is no information
	 */
	public void depictableServerDisconnected (Exception exception);

	/**
	 * This is called if a connection attempt to the server was
	 * unsuccessful.
	 *
	 * @param exception a description of the problem, or null
	 * if there is no information
	 */
	public void connectionFailed (Exception exception);

	/**
	 * When a depictable is delivered from the server, this method is
	 * called to add that depictable to the current set of maps to be
	 * displayed. When calling this, the map key is passed in also.
	 *
	 * @param productKey the key for the product
	 * @param mapKey the key for the map
	 * @param isMap whether this depictable is one from the base map
	 * group, or from the main product
	 * @param frameIndex the frame index of this depictable
	 * @param depictable the depictable to display
	 * @param finished whether this delivery results from a change
	 *	of the loop length
	 */
	public void depictableDelivered (long productKey,
		long mapKey, boolean isMap, int frameIndex,
		Depictable depictable, boolean finished);

	/**
	 * Called when the DepictableProvider has received an instruction
	 * to load a new product.
	 *
	 * @param key the key for the product
	 * @param info a description of the new product
	 * @param replace whether this is replacing an old product or adding
	 *        a new one
	 */
	public void loadingProduct (long key, long mapKey, ProductInfo info,
		boolean needMaps, boolean visible,
		boolean replace);

	/**
	 * Called when the depictables in the DepictableProvider have all
	 * been cleared out.
	 *
	 * @param primaryKey the key of the product to retain in the list
	 */
	public void depictablesCleared (long primaryKey);

	/**
	 * Called when the DepictableProvider reports that a product has
	 * finished loading.
	 *
	 * @param key the key which has completed loading
	 */
	public void loadComplete (long key);

	/**
	 * Called when the DepictableProvider reports that a product
	 * failed to load for some reason.
	 *
	 * @param key the key which failed to load
	 */
	public void loadFailed (long key);

	/**
	 * Called when the DepictableProvider reports that a product
	 * has been toggled.
	 *
	 * @param key the key for this product
	 * @param visible whether this product is to be shown, or hidden
	 */
	public void productToggled (long key, boolean visible);

	/**
	 * Called when the DepictableProvider reports that a product
	 * has been removed for some reason.
	 *
	 * @param key the key which has been removed
	 */
	public void productRemoved (long key);

	/**
	 * Called when running tools have been set.
	 */
	public void toolSet (RunningTools info);

	/**
	 * Called when the set of visible maps has been set.
	 */
	public void mapsSet (VisibleMaps maps);

	/**
	 * Called when map files need to be updated, and the
	 * new files have been written to the local system.
	 */
	public void mapFileUpdated (File mapFile);

	/**
	 * Called when partial animation state has been received.
	 */
	public void animationEnabled (boolean animate);

	/**
	 * Called when partial image combination state has been received.
	 */
	public void combineImagesEnabled (boolean combine);

	/**
	 * Called when the loop length has been changed, but before the
	 * change has actually been implemented.
	 *
	 * @param length		New loop length
	 */
	public void startingWithLoopLengthSet (int length);

	/**
	 * Called when the length of the depictable loop has been changed,
	 * and that a new length has been set
	 *
	 * @param length		New loop length
	 */
	public void finishedWithLoopLengthSet (int length);

	/**
	 * Called when the frame index has been changed.
	 */
	public void frameIndexSet (int frameIndex);

	/**
	 * Called when the scale undergoes a change.
	 */
	public void scaleSet (String scale);

	/**
	 * Called when the zoom parameters have been set.
	 */
	public void zoomSet (float zoom, LatLong zoomLatLong);

	/**
	 * Called when the load mode changes.
	 */
	public void loadModeSet (String loadMode);

	/**
	 * Called when the WFO is changed.
	 */
	public void wfoSet (String wfo);

	/**
	 * Called when the depictable provider has been restarted.
	 */
	public void depictableServerReset();
}
