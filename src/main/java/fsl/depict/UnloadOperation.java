/*
 * Forgets everything saved for one product key: drops its entries from the provider's saved
 * tables, asks the data generator to unload it, optionally reloading, and notifies any receiver.
 */
package fsl.depict;

class UnloadOperation implements DepictableOperation {
	protected long key;
	protected boolean reload;

	public UnloadOperation(long key, boolean reload) {
		this.key = key;
		this.reload = reload;
	}

	public boolean execute(DepictableProvider instance) {
		Long l = new Long(key);
		instance.savedProducts.remove(l);
		instance.savedMapKeys.remove(l);
		instance.savedMaps.remove(l);
		instance.savedMapsArePerFrame.remove(l);
		instance.savedInfos.remove(l);
		instance.savedMarkers.remove(l);
		instance.savedTimes.remove(l);
		instance.dataGenerator.unload(key,reload);
		if (instance.receiver!=null) instance.receiver.finishedWithUnload(key,reload);
		return true;
	}
}
