package fsl.net;

/**
 * A generic type of exception reached when attempting to deliver a message
 * to at least one, but not all, of its targets.
 */
public class MessageDeliveryNetworkException extends MessageDeliveryTargetsException
{

    /**
     * The receiver that appears to be unreachable.
     */
    protected Address unreachable;

    /**
     * The unexpected exception that occurred.
     */
    protected Exception problem;

    /**
     * Creates a new system exception with the given state.
     */
    public MessageDeliveryNetworkException(Address failurePoint, Address[] targets, Address unreachable, Exception problem)
    {

        super(failurePoint, targets);
        this.unreachable = unreachable;
        this.problem = problem;

    }

    /**
     * Returns the receiver that appears to be unreachable.
     */
    public Address getUnreachable()
    {

        return unreachable;

    }

    /**
     * Returns the underlying networking exception that occurred.
     */
    public Exception getProblem()
    {

        return problem;

    }

    /**
     * Returns a generic system exception message.
     */
    public String toString()
    {

        return "message intended for " + Address.toString(targets) +
               " failed to reach " + unreachable + " from " + failurePoint +
               " due to either a network problem, or because the recipient " +
               "was not found or was otherwise unable to accept the message: " + problem;

    }

    /**
     * Returns a generic system exception message.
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
                          " the " + role + ".  The attempt to send a " +
                          "message to the " + rc + " stalled for " +
                          "an unknown reason.\n\nThis could be due to network " +
                          "problems such as an inoperative router, or a " +
                          "firewall that is configured to block connections.  " +
                          "Alternatively, the " + rc + " may be " +
                          "down and thus not reachable.";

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
                          " the " + role + ".  The attempt to send a " +
                          "message to the repeater (used to facilitate " +
                          "communication between this client and the server) " +
                          "stalled for an unknown reason.\n\nThis could be due " +
                          "to network problems such as an inoperative router, " +
                          "or a firewall that is configured to block " +
                          "connections.  Alternatively, the repeater may be " +
                          "down and thus not reachable.";

            if (connecting)
            {

                description += "  Please verify that the repeater's " +
                               "address and port are correctly specified if there " +
                               "is any doubt as to the repeater's location.";

            }

        }

        return description;

    }

    /**
     * Whether or not the unreachable receiver is also one of the targets.
     */
    protected boolean unreachableIsTarget()
    {

        for (int i = 0; i < targets.length; i++)
        {

            if (unreachable.equals(targets[i]))
            {

                return true;

            }

        }

        return false;

    }

}
