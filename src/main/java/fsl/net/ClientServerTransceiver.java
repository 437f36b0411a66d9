package fsl.net;

import fsl.util.Logger;

import java.io.Serializable;

/** A {Transceiver} with intermediate client-server functionality that is intended for specialization
    either by {ClientTransceiver} or {ServerTransceiver}. */
public abstract class ClientServerTransceiver extends DispatchUserTransceiver {
    /* FIELDS */

    /** The user of this transceiver, which handles arriving messages and queries. */
    ClientServerTransceiverUser     clientOrServer;

    /* METHODS */

    /** Constructs the transceiver with the given attributes.
        @param type The type of the transceiver.
        @param identifier The identifier of the transceiver.
        @param minSendThreads The minimum number of threads that send messages.
        @param maxSendThreads The maximum number of threads that send messages.
        @param receiveThreads The number of threads that receive messages.
        @param clientOrServer The user of this transceiver, which handles arriving messages and queries. */
    public ClientServerTransceiver(String type,String identifier,int minSendThreads,int maxSendThreads,int receiveThreads,ClientServerTransceiverUser clientOrServer) {
        // The user goes to the superclass and is also kept here under its narrower type, so
        // message and query arrivals can be handed to it without a cast.
        super(type,identifier,minSendThreads,maxSendThreads,receiveThreads,clientOrServer); this.clientOrServer = clientOrServer;
    }

    /** Queues a message to be sent to the given target. */
    public void send(Address target,Serializable body) { Address[] targets = new Address[1]; targets[0] = target; sendLater(new Communicator.BasicMessage(address,targets,getMessageIdentifier(),body)); }
    /** Queues a message to be sent to the given target when the transceiver is idle. */
    public void sendWhenIdle(Address target,Serializable body) { Address[] targets = new Address[1]; targets[0] = target; sendLater(new Communicator.BasicMessage(address,targets,getMessageIdentifier(),true,body)); }
    /** Sends a message to the given target immediately. */
    public void sendNow(Address target,Serializable body) throws Exception {
        // TooManyTargetsException and OffPathException are logged rather than rethrown, so the
        // caller only sees other failures.
        try { sendNow(new Communicator.BasicMessage(address,target,getMessageIdentifier(),body));
        }   catch (Exception ex) { if (ex instanceof TooManyTargetsException || ex instanceof OffPathException) Logger.logBug("SHOULDN'T HAPPEN.",ex); else throw ex; }
    }
    /** Sends a query to its destination and waits for a response. */
    public Serializable sendAndWaitForResponse(Address target,Serializable body,int maximumWaitSeconds) throws Exception {
        Communicator.BasicQueryResponseMessage query = null;
        // The reply comes back as the same message class and only its body is returned;
        // OffPathException and DuplicateIdentifierException are logged, not thrown.
        try { query = (Communicator.BasicQueryResponseMessage)sendAndWaitForResponse(new Communicator.BasicQueryResponseMessage(address,target,getMessageIdentifier(),body),maximumWaitSeconds);
        }   catch (Exception ex) { if (ex instanceof OffPathException || ex instanceof DuplicateIdentifierException) Logger.logBug("SHOULDN'T HAPPEN.",ex); else throw ex; }
        return query.body;
    }

    /** Handles the receipt of a generic message.  @param message The message to handle.  @return Whether the message was consumed. */
    boolean handleReceivedMessage(Communicator.Message message) {
        // The superclass gets the first chance; only messages it leaves unconsumed reach the user.
        if (super.handleReceivedMessage(message)) return true;
        else if (message instanceof Communicator.BasicMessage) { clientOrServer.handleMessageArrival(((Communicator.BasicMessage)message).source,((Communicator.BasicMessage)message).body); return true; }
        else if (message instanceof Communicator.BasicQueryResponseMessage) {
            Communicator.BasicQueryResponseMessage msg = (Communicator.BasicQueryResponseMessage)message;
            // The handler's return value is the reply; null means no reply is sent, but the query
            // still counts as consumed.
            Serializable response = clientOrServer.handleQueryArrival(msg.source,msg.body);
            if (response != null) sendResponseToQuery(msg.source,msg.id,response);
            return true;
        }   else return false;
    }
    /** Sends to the message's source the result of a query.
        @param client The address of the client that is to receive the message.
        @param id The ID with which to send the message.
        @param response The response to send. */
    void sendResponseToQuery(Address client,int id,Serializable response) {
        // The reply reuses the query's id instead of drawing a fresh one from
        // getMessageIdentifier.
        try { sendNow(new Communicator.BasicQueryResponseMessage(address,client,id,true,response)); }
        catch (Exception ex) { Logger.logProblem("Unable to send response "+
                                                 response+(" to target ")+client+(" (ID: ")+
                                                 id+("): ")+ex);
                               // A failed reply is never thrown from here; after logging, the user
                               // is told through handleBrokenConnection with the client's address.
                               clientOrServer.handleBrokenConnection(client,ex); }
    }

}
