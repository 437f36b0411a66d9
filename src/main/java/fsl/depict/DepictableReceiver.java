package fsl.depict;

/**
 * Objects which wish to receive Depictables from a DepictableProvider, on
 * which to perform some operation that they have been charged with, need
 * to implement this interface and register with the DepictableProvider. 
 *
 */
public interface DepictableReceiver {

	/**
	 * Indicate to any listeners that a single depictable has come over
	 * from the provider.
	 *
	 * @param key the key for the map from which the depictable originated
	 * @param isMap whether this depictable was derived from a map or a
	 *	main product
	 * @param frameIndex the index of this depictable
	 * @param depict the depictable that is delivered
	 */
	public void receiveDepictable (long key,
		boolean isMap, int frameIndex, Depictable depict);

	/**
	 * Indicate to any listeners that all of the depictables on a 
	 * particular product have completed loading.
	 *
	 * @param key the key for the map that has completed loading
	 * @param isMap whether this group is a map group or a main
	 * 	product group
	 * @param length the number of depictables that have come
	 *		across for this product
	 */
	public void finishedWithLoad (long key,
		boolean isMap, int length);

	/**
	 * Indicate to any listeners that a product has completed unloading.
	 *
	 * @param key the key to the map that has been removed
	 * @param isMap whether this is a map group or a main product group
	 */
	public void finishedWithUnload (long key,
			boolean isMap);

	/**
	 * Indicate to any listeners that a change to the lengths of the
	 * loops of the animation has started. This can be used to prepare
	 * for cases where the lengths or the alignments will change.
	 *
	 * @param l the loop length
	 */
	public void startingWithLoopLengthSet (int l);

	/**
	 * Indicate to any listeners that the lengths of the loops of the
	 * animation have changed.
	 *
	 * @param l the length that the loop was changed to
	 */
	public void finishedWithLoopLengthSet (int l);

	/**
	 * Indicate to any listeners that the frame index that is being
	 * displayed has changed.
	 *
	 * @param index the new frame index
	 */
	public void finishedWithFrameIndexSet (int index);

	/**
	 * Indicate to any listeners that the scale has changed.
	 *
	 * @param s the new scale
	 */
	public void finishedWithScaleSet (String s);

	/**
	 * Indicate to any listeners that the WFO has changed.
	 *
	 * @param s the new WFO identifier
	 */
	public void finishedWithWFOSet (String s);

	/**
	 * Indicate to any listeners that the load mode has changed.
	 *
	 * @param mode the new mode of loading.
	 */
	public void finishedWithLoadModeSet (String mode);

	/**
	 * Indicate to any listeners that the provider is restarting.
	 * If a depictable displayer holds onto IDs or any similar
	 * state information, that information should be discarded
	 * when this method is received.
	 */
	public void finishedWithReset();

	/**
	 * Return value giving that a depictable group has been fully
	 * loaded.
	 */
	public static final int COMPLETE = 0;

	/**
	 * Return value giving that a depictable group cannot be
	 * loaded for some reason.
	 */
	public static final int ERROR = 1;
}
