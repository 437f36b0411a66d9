package fsl.net;

/** This exception indicates that a dispatcher is shutting down and no longer
  * accepting connections.
  */
public class DispatcherShuttingDownException extends MessageException {

    /** Returns a description of this exception.  This call overrides
      * MessageException's getDescription() method.
      *
      * @param  connecting  whether the problem arose while connecting
      * @param  role  the name of the entity that is shutting down
      */
    public String getDescription(boolean connecting, String role) {
	// "role" names the entity, so "dispatcher" gives "The dispatcher is shutting down, ..."; the
	// connecting flag does not change the text.
	return "The " + role + " is shutting down, and thus cannot " + "accept connections at this time.";
    }

}
