/*
 * Routes messages arriving at a dispatcher. Anything the base transceiver does not handle is
 * checked for lookup, register and unregister requests and passed to the Dispatcher, and lookup
 * failures other than the wait indicator are reported back to the client. It also sends dispatch
 * queries to dispatchable servers and waits for an accept. Failure and shutdown notices are sent
 * the same way, with send errors logged instead of thrown.
 */
package fsl.net;

import fsl.util.Logger;
import fsl.util.SystemProperties;

/** The transceiver used by a Dispatcher to exchange messages with clients
  * and dispatchable servers.
  */
final class DispatcherTransceiver extends EndpointTransceiver {

    private Dispatcher dispatcher;

    public DispatcherTransceiver(Dispatcher dispatcher) {
	// Passes the fxc.transceiver.receivethreads property less one, so the default of 4 becomes 3.
	super("dispatcher", null, 0, 1, SystemProperties.getPropertyAsInteger("fxc.transceiver.receivethreads", 4) - 1, dispatcher);
	this.dispatcher = dispatcher;
    }

    void registerForMessages(URL url) {
	// Only http URLs are polled; any other protocol is ignored without a log entry.
	if(url.protocol.toLowerCase().equals("http")) {
	    Exception e = ReceiverManager.connect(HTTP_RECEIVER_PARAMS, url);
	    if(e != null) {
		// A failed connect is only logged, so the caller continues without this message source.
		Logger.logProblem("Could not begin polling " + url + " for " + "messages; this will make it impossible " + "to receive messages via this source: " + e);
	    }
	}
    }

    /** Handle an incoming message.
      *
      * @param  message  the incoming message to handle
      * @return          whether the message was handled
      */
    boolean handleReceivedMessage(Communicator.Message message) {
	if(super.handleReceivedMessage(message)) return true;
	else if(message instanceof Communicator.LookupMessage) {
	    Exception failure = dispatcher.getDispatchable(((Communicator.LookupMessage)message).type, ((Communicator.LookupMessage)message).identifier, message.source, ((Communicator.LookupMessage)message).clientInfo, message.id, ((Communicator.LookupMessage)message).path, ((Communicator.LookupMessage)message).wait);
	    // A null result means success, and the wait indicator means the request is pending, so
	    // neither sends a failure notice.
	    if(failure != null && failure != Dispatcher.WAIT_INDICATOR) {
		notifyClientOfDispatchRequestFailure(message.source, message.id, ((Communicator.LookupMessage)message).type, failure);
	    }

	    return true;
	} else if(message instanceof Communicator.RegisterDispatchableMessage) {
	    dispatcher.registerDispatchable(message.source);

	    return true;
	} else if(message instanceof Communicator.UnregisterDispatchableMessage) {
	    dispatcher.unregisterDispatchable(message.source);

	    return true;
	} else {
	    Logger.logProblem("Received unexpected message " + message + ", so discarding it.");

	    // Returning false reports the message as unhandled after logging it.
	    return false;
	}
    }

    boolean getDispatchableForClient(Address dispatchable, Address client, ClientInfo clientInfo, int id, Address[] path, String type, int timeout) throws Exception {
	// Construct a dispatch message and wait for the response.
	Communicator.QueryResponseMessage response = null;
	Communicator.QueryDispatchMessage qdMessage = new Communicator.QueryDispatchMessage(address, dispatchable, getMessageIdentifier(), id, path, client, clientInfo, type);
	try {
	    response = sendAndWaitForResponse(qdMessage, timeout);
	} catch(Exception e) {
	    // For these two exceptions the response stays null, so the method returns false instead of
	    // throwing.
	    if(e instanceof OffPathException || e instanceof DuplicateIdentifierException) {
		// These conditions cannot occur in the Dispatcher.
		Logger.logBug("SHOULDN'T HAPPEN.", e);
	    } else {
		throw e;
	    }
	}

	// A null response or any reply other than an accept counts as a refusal.
	return response instanceof Communicator.AcceptDispatchMessage;
    }

    void notifyClientOfDispatchRequestFailure(Address client, int id, String type, Exception failure) {
	Communicator.LookupFailureMessage lfMessage = new Communicator.LookupFailureMessage(address, client, id, type, failure);
	try {
	    // Send errors are logged, not thrown, so the caller carries on.
	    sendNow(lfMessage);
	} catch(Exception e) {
	    Logger.logProblem("Unable to notify client " + client + " of lookup " + "failure (ID: " + id + ", type: " + type + ", failure: " + failure + "): " + e);
	}
    }

    void notifyDispatchableOfShutdown(Address destination) {
	Communicator.DispatcherShuttingDownMessage dsdMessage = new Communicator.DispatcherShuttingDownMessage(address, destination, getMessageIdentifier());
	try {
	    sendNow(dsdMessage);
	} catch(Exception e) {
	    Logger.logProblem("Unable to notify server " + destination + " of imminent shutdown: " + e);
	}
    }

}
