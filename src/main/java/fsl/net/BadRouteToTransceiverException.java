package fsl.net;

/** This class is used in cases where a message could not be delivered because no route was found to a
    particular transceiver, or the network dropped the connection. */
public class BadRouteToTransceiverException extends MessageDeliveryNetworkException {
    /* METHODS */

    /** Constructs the exception for a specific set of data.
        @param failurePoint The address at which the failure remains unresolved.
        @param targets The targets of the failed message.
        @param unreachable The address of the transceiver which couldn't be reached.
        @param problem The underlying problem that occurred. */
    public BadRouteToTransceiverException(Address failurePoint,Address[] targets,Address unreachable,Exception problem) {
        // All four values go to the superclass; toString and getDescription below read them back
        // as the inherited fields failurePoint, targets, unreachable and problem.
        super(failurePoint,targets,unreachable,problem);
    }

    /** Returns a readable string. */
    public String toString() { return "message intended for "+Address.toString(targets)+
                                   " failed to reach "+unreachable+
                                   " from "+failurePoint+" due to network problem: "+problem; }
    /** Returns a step-by-step description of the problem. */
    public String getDescription(boolean connecting,String role) {
        // connecting picks "connect to" over "communicate with"; role is inserted as given after
        // "the", so role "server" reads "the server".
        String description = "";
        // unreachableIsTarget selects the wording: true blames the server's computer, false blames
        // the repeater between this client and the server.
        if (unreachableIsTarget()) description += ("A problem occurred while attempting to "+
                                                   (connecting ? "connect to" : "communicate with")+
                                                   " the "+role+".  There was no route found "+
                                                   "to the computer on which the server is located, "+
                                                   "or the network dropped the connection during "+
                                                   "transmission.\n\nThis could be due to network "+
                                                   "problems such as an inoperative router, or a "+
                                                   "firewall that is configured to block connections.");
        else description += ("A problem occurred while attempting to "+
                             (connecting ? "connect to" : "communicate with")+
                             " the "+role+".  There was no route found "+
                             "to the computer on which the repeater (used to "+
                             "facilitate communication between this client and "+
                             "the server) is located, or the network dropped "+
                             "the connection during transmission.\n\nThis could be "+
                             "due to network problems such as an inoperative router, "+
                             "or a firewall that is configured to block connections.");
        // The address-and-port advice is appended only while connecting, and names server or
        // repeater by the same test as above.
        if (connecting)
            description += ("  Please verify that the "+
                            (unreachableIsTarget() ? "server's" : "repeater's")+" address and port "+
                            "are correctly specified if there is any doubt as to the "+
                            (unreachableIsTarget() ? "server" : "repeater")+"'s location.");
        return description;
    }
}
