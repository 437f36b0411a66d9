package fsl.net;

/**
 * An extended type of exception reached when attempting to deliver a message
 * to a single target, specifically when an attempt is made to send a message
 * to a target that either does not exist, or is no longer available.
 */
public class NoTransceiverFoundException extends MessageDeliveryNetworkException
{

    /**
     * Creates a new not found exception with the given state.
     */
    public NoTransceiverFoundException(Address failurePoint, Address[] targets, Address unreachable, Exception problem)
    {

        super(failurePoint, targets, unreachable, problem);

    }

    /**
     * Returns a generic no transceiver found exception message.
     */
    public String toString()
    {

        return "message intended for " + Address.toString(targets) + " failed " +
               "to reach " + unreachable + " from " + failurePoint + " because " +
               "recipient was not found: " + problem;

    }

    /**
     * Returns a generic no transceiver found exception message.
     *
     * Connecting refers to whether or not this is an initial connection or
     * an ongoing communication attempt (e.g. getting a new graph).  Role
     * is the role of the destination machine of the failed transmission attempt
     * (e.g. "server").
     */
    public String getDescription(boolean connecting, String role)
    {

        String description = null;

        if (unreachableIsTarget())
        {

            String rc = role.equals("dispatcher") ? "dispatcher" : "server";

            description = "A problem occurred while attempting to " +
                          (connecting ? "connect to" : "communicate with") +
                          " the " + role + ".  There was no " + rc + " " +
                          "found at the specified address and port.\n\nThis could " +
                          "be because the " + rc + " is currently " +
                          "down.";

            if (connecting)
            {

                description += "  Please verify that the server's " +
                               "address and port are correctly specified if there " +
                               "is any doubt as to the server's location.";

            }

        } else

        {

            description = "A problem occurred while attempting to " +
                          (connecting ? "connect to" : "communicate with") +
                          " the " + role + ".  There was no repeater (used to " +
                          "facilitate communication between this client and " +
                          "the server) found at the specified address and port.\n\n" +
                          "This could be because the repeater is currently down.";

            if (connecting)
            {

                description += "  Please verify that the repeater's " +
                               "address and port are correctly specified if there " +
                               "is any doubt as to the repeater's location.";

            }

        }

        return description;

    }

}
