package fsl.net;

/**
 * An exception that occurs when a client asks the dispatcher for a server
 * but there isn't a server currently available to handle that request,
 * independent of prior registration.
 */
public class NoMatchingDispatchableException extends MessageException
{

    public String getDescription(boolean connecting, String role)
    {

        return "The appropriate " + role + " is not available at " +
               "this time, and thus no connection may be made.";

    }

}
