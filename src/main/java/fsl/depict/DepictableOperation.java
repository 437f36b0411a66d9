package fsl.depict;

/**
 * This interface represents a delayed method call to an implementor of
 * {@link fsl.depict.DepictableProvider DepictableProvider}. Such calls
 * can queue up so that they will eventually happen, even if the support
 * system is off-duty temporarily. Objects implementing 
 * DepictableProvider periodically get the chance to perform their
 * queued operations, and this interface encapsulates the items in that
 * queue.
 *
 */
interface DepictableOperation {

	/**
	 * Executes the queued operation on the DepictableProvider parameter.
	 *
	 * @return whether the queued operation was successful; generally,
	 * a return value of true means that this operation can be discarded,
	 * while a value of false means that the operation is not yet able
	 * to be performed and should be tried again later
	 */
	boolean execute (DepictableProvider provider);
}
