package fsl.net;

public class TooManyTargetsException extends MessageDeliveryException {

  protected Address[] targets;


  /**
  * Generates an exception detailing the restriction on the number of
  * targets that could be contacted via an original, single-target send.
  */
  public TooManyTargetsException (Address addr, Address[] targets) {
    super(addr);
    this.targets = targets;
  }


  /**
  * Gets the targets for the message.
  */
  public Address[] getTargets () {
    return targets;
  }


  /**
  * Yields a text description of the exception.
  */
  public String toString () {
    return "too many targets for single-target message send (discovered by " + failurePoint + ")";
  }

}
