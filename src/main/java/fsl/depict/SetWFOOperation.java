/*
 * Applies a stored WFO string to the provider's data generator, notifies any attached receiver,
 * and always reports success.
 */
package fsl.depict;

class SetWFOOperation implements DepictableOperation {
	protected String wfo;
	public SetWFOOperation(String wfo) {
		this.wfo = wfo;
	}

	public boolean execute(DepictableProvider instance) {
		instance.dataGenerator.setWFO(wfo);
		if (instance.receiver!=null) instance.receiver.finishedWithWFOSet(wfo);
		return true;
	}
}
