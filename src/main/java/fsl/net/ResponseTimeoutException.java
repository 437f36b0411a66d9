package fsl.net;

public class ResponseTimeoutException extends MessageDeliveryTargetException {

  protected int timeout;


  /**
  * Generates an exception detailing a timeout that occurred while waiting
  * for the specified number of seconds.
  */
  public ResponseTimeoutException (Address failurePoint, Address target,
                                   int timeout) {
    super(failurePoint, target);
    this.timeout = timeout;
  }


  /**
  * Gets the timeout that occurred.
  */
  public int getTimeout () {
    return timeout;
  }


  /**
  * Gets a text description of the exception.
  */
  public String toString () {
    return "timeout of " + timeout + (timeout == 1 ? " second" : " seconds") + " " +
           "exceeded while waiting for response to message sent to " + target;
  }


  /**
  * Gets a general description of the exception, appropriate for presentation
  * to a user.
  */
  public String getDescription (boolean connecting, String otherName) {
    return "A problem occurred while attempting to " + (connecting ? "connect to" : "communicate with") + " the " + otherName + ".  " +
           "The server did not respond within the specified timeout period " +
           "of " + timeout + (timeout == 1 ? " second" : " seconds") + ".\n" +
           "\n" +
           "This could be due to network problems, or the server may be " +
           "overloaded with clients or may not be running right now.";
  }
}
