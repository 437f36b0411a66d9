package fsl.net;

import java.io.Serializable;

/** This interface abstracts the function of classes which use {ClientServerTransceiver}s. */
interface ClientServerTransceiverUser extends EndpointTransceiverUser {
    /** Handles the arrival over the communication channel of a message.  @param source The source of the message.  @param body The message's body */
    void handleMessageArrival(Address source,Serializable body);
    /** Handles the arrival over the communication channel of a query.  @param source The source of the query.  @param body The contents of the query.  @return response The appropriate response. */
    Serializable handleQueryArrival(Address source,Serializable body);
    /** Handles the detection of a broken connection over the communication channel.  @param message_targets The target affected by a broken connection.  @param reason The reason why the connection broke. */
    void handleBrokenConnection(Address message_targets,Exception reason);
}
