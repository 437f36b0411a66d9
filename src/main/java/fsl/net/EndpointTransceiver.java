package fsl.net;

import fsl.util.Logger;

import java.io.Serializable;
import java.util.HashMap;

abstract class EndpointTransceiver extends Transceiver {

    /**
     * Marks an ID as awaited with no reply yet; the wait loop keys on the entry still being a
     * Boolean.
     */
    private static final Boolean WAIT_PLACEHOLDER = new Boolean(true);

    EndpointTransceiverUser user;

    /** A table of integer/[ QueryResponseMessage | Boolean ] corresponding
      * to message IDs and whether we are waiting for responses to them
      * (entries lacking an integer implies not waiting).
      */
    HashMap<Integer, Object> responseIdentifiers = new HashMap<Integer, Object>();

    /** An internal counter to assign to each message that we deliver an
      * identifier.
      */
    int messageIdentifierCounter = 0;

    public EndpointTransceiver(String type,
			       String identifier,
			       int minSendThreads,
			       int maxSendThreads,
			       int receiveThreads,
			       EndpointTransceiverUser user) {
	super(type, identifier, minSendThreads, maxSendThreads, receiveThreads);
	this.user = user;
    }

    public void ping(Address dispatchable, int timeout) throws Exception {
	try {
	    // Only the arrival of a reply matters; its content is ignored.
	    Communicator.PingMessage pMessage = new Communicator.PingMessage(address, dispatchable, getMessageIdentifier());

	    sendAndWaitForResponse(pMessage, timeout);
	} catch(Exception e) {
	    // These two are logged rather than rethrown, so ping returns normally for them.
	    if(e instanceof OffPathException || e instanceof DuplicateIdentifierException) {
		// These conditions cannot occur in the Dispatcher.
		Logger.logBug("SHOULDN'T HAPPEN.", e);
	    } else {
		throw e;
	    }
	}

    }

    /** Handle an incoming message.
      *
      * @param  message  the incoming message to handle
      * @return          whether the message was handled
      */
    boolean handleReceivedMessage(Communicator.Message message) {
	if(message instanceof Communicator.QueryResponseMessage) {
	    // A reply or delivery failure for an awaited ID replaces the placeholder and wakes all
	    // waiters; each waiter rechecks its own ID.
	    if(((Communicator.QueryResponseMessage)message).response || message instanceof Communicator.DeliveryFailureMessage) {
		// Notify the sending party, if any, that a response has
		// arrived; if nobody was waiting for it, a delivery failure
		// goes to the user and anything else is thrown away.
		synchronized(responseIdentifiers) {
		    Integer id = new Integer(message.id);
		    if(responseIdentifiers.get(id) != null) {
			responseIdentifiers.put(id, message);
			responseIdentifiers.notifyAll();
			return true;
		    }
		}
		if(message instanceof Communicator.DeliveryFailureMessage) {
		    Communicator.DeliveryFailureMessage dfm = (Communicator.DeliveryFailureMessage)message;
		    user.handleMessageDeliveryFailure(dfm.failedTargets, dfm.failedRecipient, dfm.body, dfm.exception);
		}

		return true;
	    } else if(message instanceof Communicator.PingMessage) {
		if(user.respondToPing(message.source)) {
		    try {
			sendNow(new Communicator.PingMessage(address, message.source, message.id, true));
		    } catch(Exception e) {
			Logger.logProblem("Unable to respond to ping from " + message.source + ": " + e);
		    }
		}

		return true;
	    } else if(message instanceof Communicator.DeliveryFailureMessage) {
		Communicator.DeliveryFailureMessage dfm = (Communicator.DeliveryFailureMessage)message;
		user.handleMessageDeliveryFailure(dfm.failedTargets, dfm.failedRecipient, dfm.body, dfm.exception);

		return true;
	    }
	}

	// False lets the caller deal with non-query messages.
	return false;
    }

    void handleDeliveryFailure(Address recipient, Communicator.Message message, Exception exception) {
	Logger.logProblem("Message " + message + " could not be delivered; the " + "problem was: " + exception);

	// Notify user.
	Address[] targets = null;
	Serializable body = null;
	// Query messages have a single target and may lack a body, in which case body stays null.
	if(message instanceof Communicator.QueryResponseMessage) {
	    // Preserve the intended target.
	    targets = new Address[] { ((Communicator.QueryResponseMessage)message).target };

	    // The QueryResponseMessage may not have a body.
	    if(message instanceof Communicator.BasicQueryResponseMessage) {
		body = ((Communicator.BasicQueryResponseMessage)message).body;
	    }
	} else {
	    targets = ((Communicator.BasicMessage)message).targets;
	    body = ((Communicator.BasicMessage)message).body;
	}

	user.handleMessageDeliveryFailure(targets, recipient, body, exception);
    }

    void sendNow(Communicator.Message message) throws Exception {
	Logger.logVerbose("Sending message " + message + " immediately.");

	Address recipient = null;

	// Figure out the recipient.
	if(message instanceof Communicator.PathedMessage) {
	    // Use whoever is on the path next.
	    recipient = getNextRecipientForPathedMessage((Communicator.PathedMessage)message);
	} else if(message instanceof Communicator.BasicMessage) {
	    // Use the recipient recorded for the target.
	    if(((Communicator.BasicMessage)message).targets.length > 1) {
		// We can't send to multiple targets in one shot.
		throw new TooManyTargetsException(address, ((Communicator.BasicMessage)message).targets);
	    }

	    synchronized(recipients) {
		recipient = recipientsFromCorrespondents.get(((Communicator.BasicMessage)message).targets[0]);
	    }
	    if(recipient == null) {
		Logger.logProblem("Cannot deliver " + message + " because " + "no recipient is recorded for target.");
		throw new NoRecipientsException(address, ((Communicator.BasicMessage)message).targets);
	    }
	} else {
	    // Use the recipient recorded for the query's target.
	    synchronized(recipients) {
		recipient = recipientsFromCorrespondents.get(((Communicator.QueryResponseMessage)message).target);
	    }
	    if(recipient == null) {
		Logger.logProblem("Cannot deliver " + message + " because " + "no recipient is recorded for target.");
		throw new NoRecipientsException(address, new Address[] { ((Communicator.QueryResponseMessage)message).target });
	    }
	}

	Exception e = TransmitterManager.send(address, recipient, message);
	if(e != null) throw mapExceptionToTransceiverException(address, recipient, message, e);
    }

    Communicator.QueryResponseMessage sendAndWaitForResponse(Communicator.QueryResponseMessage message, int timeout) throws Exception {
	Integer id = new Integer(((Communicator.Message)message).id);
	synchronized(responseIdentifiers) {
	    // One waiter per ID: a second waiter would never see the reply that the first one removes.
	    if(responseIdentifiers.get(id) != null) {
		Logger.logProblem("Cannot send off message " + message + " and " + "wait for response because message ID is " + "already being waited for by another thread.");
		throw new DuplicateIdentifierException(address, ((Communicator.QueryResponseMessage)message).target);
	    }

	    // Indicate that we are waiting for a response to this message.
	    responseIdentifiers.put(id, WAIT_PLACEHOLDER);
	}

	try {
	    sendNow(message);
	} catch(Exception e) {
	    // Since an exception has been thrown for this message, remove
	    // its identifier from the waiting list.
	    synchronized(responseIdentifiers) {
		// Freed so getMessageIdentifier can hand the ID out again.
		responseIdentifiers.remove(id);
	    }
	    if(e instanceof TooManyTargetsException) {
		// A query message has only a single target.
		Logger.logBug("SHOULDN'T HAPPEN.", e);
	    } else {
		throw e;
	    }
	}

	// Wait for response.
	ReceiverManager.startWaitForResponse();
	Logger.logVerbose("Waiting for response to message " + message + ".");
	// timeout is in seconds; zero or less means waiting without limit, since wait(0) never times
	// out.
	boolean timeLimited = timeout > 0;
	long addTime = 0;
	long startTime = System.currentTimeMillis();
	long maxWaitTime = 1000L * timeout;
	synchronized(responseIdentifiers) {
	    while(responseIdentifiers.get(id) instanceof Boolean) {
		if(timeLimited) {
		    addTime = System.currentTimeMillis();
		}
		try {
		    responseIdentifiers.wait(maxWaitTime);
		} catch(Exception e) {}
		if(timeLimited) {
		    addTime = System.currentTimeMillis() - addTime;
		    // Elapsed time is subtracted after every wake, so wakes for other IDs do not extend
		    // the total: with timeout 5, a wake after 1200 ms leaves 3800 ms. The check must come
		    // before the next wait, as wait(0) would block forever.
		    maxWaitTime -= addTime;
		    if(responseIdentifiers.get(id) instanceof Boolean && maxWaitTime <= 0) {
			Logger.logProblem("Timeout exceeded while waiting for response to message " + message + ".");
			responseIdentifiers.remove(id);

			// Mark us as not waiting and throwing an exception.
			ReceiverManager.endWaitForResponse();
			throw new ResponseTimeoutException(address,  ((Communicator.QueryResponseMessage)message).target, timeout);
		    }
		}
	    }

	    // Mark us as not waiting.
	    ReceiverManager.endWaitForResponse();
	    // Removing frees the ID and yields the stored reply.
	    Communicator.QueryResponseMessage qrmesg = (Communicator.QueryResponseMessage)responseIdentifiers.remove(id);

	    if(qrmesg instanceof Communicator.DeliveryFailureMessage) {
		Logger.logProblem("Received notification of message delivery failure for query message " + message + ", so " + "no response will be coming.");
		// A delivery failure for the query surfaces as the exception it carries instead of a
		// reply.
		throw ((Communicator.DeliveryFailureMessage)qrmesg).exception;
	    }
	    Logger.logVerbose("Received response message " + qrmesg + " in " + (System.currentTimeMillis() - startTime) + " milliseconds.");

	    return qrmesg;
	}
    }

    /**
     * Skips IDs still present in the table. On passing Integer.MAX_VALUE the counter wraps to 0; a
     * second wrap means every non-negative ID is in use, and -1 is returned.
     */
    int getMessageIdentifier() {
	synchronized(responseIdentifiers) {
	    boolean cycled = false;

	    while(responseIdentifiers.get(messageIdentifierCounter) != null) {
		messageIdentifierCounter++;
		if(messageIdentifierCounter < 0) {
		    // Wrap.
		    messageIdentifierCounter = 0;
		    if(cycled) {
			// We've cycled around twice; there are no
			// available message identifier numbers.
			Logger.logBug("No unique message identifier could be found.", new Exception("could not get unique identifier"));

			return -1;
		    } else {
			// Cycle around the second time.
			cycled = true;
		    }
		}
	    }

	    // The counter moves past the returned ID, so the next call starts after it.
	    int id = messageIdentifierCounter++;
	    if(messageIdentifierCounter < 0) {
		// Wrap.
		messageIdentifierCounter = 0;
	    }

	    return id;
	}
    }

}
