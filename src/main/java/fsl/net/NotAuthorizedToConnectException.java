package fsl.net;

/**
 * An exception that occurs when a server rejects a connection attempt from
 * a client due to insufficient client rights.
 */
public class NotAuthorizedToConnectException extends MessageException
{

    /**
     * Returns a generic not authorized to connect exception message.
     */
    public String getDescription(boolean connecting, String role)
    {

        return "You are not authorized to connect to this " + role + ", and " +
               "thus the server rejected the connection attempt.";

    }

}
