package fsl.net;

/** This exception indicates that a message identifier was duplicated for a
  * specific target when sendAndWaitForResponse() was called.
  */
public class DuplicateIdentifierException extends MessageDeliveryTargetException {

    /** Constructs a new DuplicateIdentifierException with the given senders
      * and targets.
      *
      * @param sender    the sender of the message that could not be targeted
      * @param target    the target of the message that could not be routed
      */
    public DuplicateIdentifierException(Address sender, Address target) {
	super(sender, target);
    }

    /** Returns a string representation of this object.
      */
    public String toString() {
	return "duplicate identifier for message being sent to " + target;
    }

}
