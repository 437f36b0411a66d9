package fsl.net;

/**
 * An exception that occurs when an attempt is made to send a message
 * to a set of targets, and no transceiver exists that can handle any
 * one of them.
 *
 * This should never actually happen--a way to communicate with a target
 * should always exist.  At this point, this is a transceiver bug.  Rather
 * than having this crash client software horribly, the client can be
 * given a friendly warning.
 */
public class NoRecipientsException extends MessageDeliveryTargetsException
{

    /**
     * Creates a new exception with the given failure point, and no
     * recipients.
     */
    public NoRecipientsException(Address failurePoint, Address[] targets)
    {

        super(failurePoint, targets);

    }

    /**
     * Returns a generic no recipients exception message.
     */
    public String toString()
    {

        return "message intended for " + Address.toString(targets) + " has no " +
               "way of getting there (discovered by " + failurePoint + ")";

    }

    /**
     * Returns a generic no recipients exception message.
     *
     * Connecting refers to whether or not this is an initial connection or
     * an ongoing communication attempt (e.g. getting a new graph).  Role
     * is the role of the destination machine of the failed transmission attempt
     * (e.g. "server").
     */
    public String getDescription(boolean connecting, String role)
    {

        return "A bug was encountered while attempting to " +
               (connecting ? "connect to" : "communicate with") +
               " the " + role + ", and has been logged for " +
               "debugging purposes.";

    }

}
