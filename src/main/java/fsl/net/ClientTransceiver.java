package fsl.net;

import fsl.util.Logger;

/** A {Transceiver} with specialized client functionality. */
public final class ClientTransceiver extends ClientServerTransceiver {
    /* METHODS */

    /** Begins polling the given URL for messages if it uses the HTTP protocol.
        @param sourceURL The server's URL. */
    public static void registerForMessages(URL sourceURL) {
        // Only http URLs are polled, compared case-insensitively so "HTTP" matches; any other
        // protocol does nothing and logs nothing.
        if (sourceURL.protocol.toLowerCase().equals("http")) {
            // connect reports failure by returning the exception, with null meaning success; a
            // failure is only logged.
            Exception ex = ReceiverManager.connect(HTTP_RECEIVER_PARAMS,sourceURL);
            if (ex != null) Logger.logProblem("Could not begin polling "+sourceURL+" for "+
                                               "messages; this will make it impossible "+
                                               "to receive messages via this source: "+ex);
        }
    }
    /** Ends polling the given URL for messages if it uses the HTTP protocol.
        @param server The server's URL. */
    public static void unregisterForMessages(URL server) {
        if (server.protocol.toLowerCase().equals("http")) {
            // Same convention as registering: a non-null result is logged, not thrown.
            Exception ex = ReceiverManager.disconnect(HTTP_RECEIVER_PARAMS,server);
            if (ex != null) Logger.logProblem("Could not end polling "+server+" for "+
                                               "messages: "+ex);
        }
    }

    /** Constructs the transceiver with the given type and identifier.
        @param type The type of communication endpoint.
        @param identifier The identifier of the communication endpoint.
        @param user The user for which the transceiver is to be used. */
    public ClientTransceiver(String type,String identifier,ClientTransceiverUser user) { super(type,identifier,1,1,0,user); }

    /** Handles the receipt of a generic message.  @param message The message to handle.  @return Whether the message was consumed. */
    boolean handleReceivedMessage(Communicator.Message message) {
        // Anything the superclass chain leaves unconsumed is logged and reported as not consumed.
        if (super.handleReceivedMessage(message)) return true;
        Logger.logProblem("Received unexpected message "+message+", so discarding it.");
        return false;
    }
}
