package fsl.net;

/** This exception indicates that a dispatcher is shutting down and no longer
  * accepting connections.
  */
public class DispatcherShuttingDownException extends MessageException {

    /** Returns a description of this exception.  This call overrides
      * MessageException's getDescription() method.
      *
      * @param  capitalized  whether the description should be capitalized
      * @param  capitalizer  the name of the entity that is shutting down
      */
    public String getDescription(boolean capitalized, String capitalizer) {
	return "The " + capitalizer + " is shutting down, and thus cannot " + "accept connections at this time.";
    }

}
