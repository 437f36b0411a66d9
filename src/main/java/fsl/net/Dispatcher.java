package fsl.net;

import fsl.util.Logger;
import fsl.util.StandardInputProcessor;
import fsl.util.StandardInputReceiver;
import fsl.util.Version;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/** The Dispatcher assists coordinating dispatchable servers.  It maintains a
  * list of dispatchable servers and queries them when trying to respond to
  * requests from clients.
  */
public final class Dispatcher implements StandardInputReceiver,
				  EndpointTransceiverUser {

    public static final String TYPE_NAME = "dispatcher";

    /** A token to be returned to indicate that a query may be waited for.
      */
    static final Exception WAIT_INDICATOR = new Exception("@@WAIT");

    /** A class that handles the commands read from standard input, such as
      * restrictions on which clients are allowed to connect.
      */
    private static class InputProcessor extends StandardInputProcessor {

	public InputProcessor(Dispatcher r) {
	    super(r);
	}

	/** Overrides StandardInputProcessor.processMessage(String).
	  */
	protected boolean processMessage(String message) {
	    Dispatcher receiver = (Dispatcher)getReceiver();

	    String m = message.trim();

	    // Matched as prefixes of the trimmed message, so any text after "allowAllClients" is
	    // ignored and all restrictions are still lifted.
	    if(m.regionMatches(0, "allowAllClients", 0, "allowAllClients".length())) {
		receiver.allowClientsToConnect(null);
	    } else if(m.regionMatches(0, "allowClients", 0, "allowClients".length())) {
		// Client names follow the keyword, one per line, each trimmed; a bare "allowClients"
		// yields an empty list.
		StringTokenizer st = new StringTokenizer(m.substring("allowClients".length()).trim(), "\n");
		String[] clients = new String[st.countTokens()];
		int index = 0;
		while(st.hasMoreElements()) {
		    clients[index++] = st.nextToken().trim();
		}

		// An empty list refuses every client that reports a name; clients without a name are still
		// let through in getDispatchable.
		receiver.allowClientsToConnect(clients);
	    } else if(!super.processMessage(message)) {
		Logger.logBug("Received unrecognized command \"" + m + "\" from stdin; ignoring.", null);
		return false;
	    }

	    return true;
	}

    }

    /** A client request that is waiting for a matching server.
      */
    private class DispatchRequest {

	public String type;
	public String identifier;
	public Address client;
	public ClientInfo clientInfo;
	public int id;
	public Address[] originalPath;

	public DispatchRequest(String type, String identifier, Address client, ClientInfo clientInfo, int id, Address[] originalPath) {
	    this.type = type;
	    this.identifier = identifier;
	    this.client = client;
	    this.clientInfo = clientInfo;
	    this.id = id;
	    this.originalPath = originalPath;
	}

    }

    /** The list of allowed clients, or null if no restrictions have been made.
      */
    private String[] allowedClients = null;

    /** Whether we're in the process of exiting; if true, rejects all new
      * messages.
      */
    private boolean exiting = false;

    /** The list of known dispatchable types, as type/ArrayList<Address>
      * pairs.
      */
    private HashMap<String, ArrayList<Address>> knownDispatchableTypes;

    /** The list of pending requests to see if they can be fulfilled now that
      * dispatchable servers of the types they desire have registered.
      */
    private ArrayList<DispatchRequest> pendingRequests;

    /** Whether pending requests processing is needed.
      */
    private boolean pendingRequestsProcessingNeeded = false;

    /** Whether pending requests are in the process of being processed.
      */
    private boolean pendingRequestsBeingProcessed = false;

    /** The dispatcher transceiver.
      */
    private DispatcherTransceiver transceiver;

    /** The entry point of the Dispatcher application.
      */
    public static void main(String[] args) {
	Logger.initialize("dispatcher");
	Logger.logDebug("Starting dispatcher (version " + Version.getVersion() + ").");

	Dispatcher dispatcher = new Dispatcher(args);
	new InputProcessor(dispatcher).run();
    }

    private Dispatcher(String[] args) {
	knownDispatchableTypes = new HashMap<String, ArrayList<Address>>();
	pendingRequests = new ArrayList<DispatchRequest>();
	transceiver = new DispatcherTransceiver(this);

	ArrayList urlList = URL.getURLs(args, 80);
	for(int i = 0; i < urlList.size(); i++) {
	    transceiver.registerForMessages((URL)urlList.get(i));
	}
    }

    public boolean respondToPing(Address source) {
	return true;
    }

    public void handleMessageDeliveryFailure(Address[] targets,
					     Address intendedRecipient,
					     Serializable body,
					     Exception failure) {
	Logger.logProblem("Received notification that the following error occurred when message intended for " + targets[0] + " containing " + body + " failed to be delivered by " + intendedRecipient + ": " + failure);
    }

    void registerDispatchable(Address address) {
	Logger.logVerbose("Registering server " + address + ".");

	ArrayList<Address> dispatchables = null;
	String type = address.type;
	synchronized(knownDispatchableTypes) {
	    dispatchables = knownDispatchableTypes.get(type);
	    if(dispatchables == null) {
		dispatchables = new ArrayList<Address>();
		knownDispatchableTypes.put(type, dispatchables);
	    }
	    dispatchables.add(address);

	    // If we're shutting down, notify the registering server of that.
	    if(exiting) {
		// The server stays recorded in the registry, but returning here skips pending-request
		// processing.
		transceiver.notifyDispatchableOfShutdown(address);
		return;
	    }
	}

	// See if any pending requests can be satisfied given the newly-
	// registered server.
	synchronized(knownDispatchableTypes) {
	    // Only one thread runs the loop below at a time. A registration arriving mid-run just sets
	    // the needed flag and returns, and the running thread makes another full pass for it.
	    pendingRequestsProcessingNeeded = true;
	    if(pendingRequestsBeingProcessed) {
		return;
	    }

	    pendingRequestsBeingProcessed = true;
	}
	while(true) {
	    synchronized(knownDispatchableTypes) {
		if(pendingRequestsProcessingNeeded) {
		    pendingRequestsProcessingNeeded = false;
		} else {
		    pendingRequestsBeingProcessed = false;
		    return;
		}
	    }

	    // The list can shrink between checks (finish empties it), so each index is re-checked
	    // under the lock before use.
	    for(int i = 0; !exiting && i < pendingRequests.size(); i++) {
		DispatchRequest req = null;
		synchronized(knownDispatchableTypes) {
		    if(pendingRequests.size() > i) req = pendingRequests.get(i);
		}

		// Attempt to find a match for this request.
		if(req != null) {
		    Logger.logVerbose("Attempting to satisfy pending request from " + req.client + ".");
		    // addToPending is false, so a retry that still finds no server stays where it is
		    // instead of being queued a second time.
		    Exception failure = getDispatchable(req.type, req.identifier, req.client, req.clientInfo, req.id, req.originalPath, true, false);
		    if(failure == null || failure == WAIT_INDICATOR) {
			if(failure == null) {
			    Logger.logVerbose("Pending request from " + req.client + " succeeded.");
			    synchronized(knownDispatchableTypes) {
				// Decrementing after the removal keeps i on the element that shifted into this
				// slot.
				if(pendingRequests.size() > i) pendingRequests.remove(i--);
				else i--;
			    }
			} else Logger.logVerbose("Pending request from " + req.client + " was not fulfilled; and is still pending.");
		    } else {
			Logger.logVerbose("Pending request from " + req.client + " failed and will not be fulfilled.");
			transceiver.notifyClientOfDispatchRequestFailure(req.client, req.id, req.type, failure);
			synchronized(knownDispatchableTypes) {
			    if(pendingRequests.size() > i) pendingRequests.remove(i--);
			    else i--;
			}
		    }
		}
	    }
	}
    }

    void unregisterDispatchable(Address address) {
	Logger.logVerbose("Unregistering server " + address + ".");

	ArrayList<Address> dispatchables = null;
	String type = address.type;
	synchronized(knownDispatchableTypes) {
	    // Once exiting, unregistrations are ignored and the registry is left as finish saw it.
	    if(exiting) return;

	    dispatchables = knownDispatchableTypes.get(type);
	    if(dispatchables != null) {
		int index = dispatchables.indexOf(address);
		if(index == -1) {
		    Logger.logProblem("Cannot unregister server that has never registered.");
		} else dispatchables.remove(index);
	    } else Logger.logProblem("Cannot unregister server of unknown type " + type + " that has never registered.");
	}
    }

    Exception getDispatchable(String type, String identifier, Address client, ClientInfo clientInfo, int id, Address[] originalPath, boolean mayWait) {
	return getDispatchable(type, identifier, client, clientInfo, id, originalPath, mayWait, true);
    }

    void allowClientsToConnect(String[] clients) {
	synchronized(knownDispatchableTypes) {
	    this.allowedClients = clients;

	    StringBuffer buf = new StringBuffer();
	    buf.append("Received message indicating that ");
	    if(allowedClients == null) {
		buf.append("all clients are allowed to connect.");
	    } else {
		for(int i = 0; i < allowedClients.length; i++) {
		    // Builds an English list: ["a","b"] gives "a and b", and ["a","b","c"] gives "a, b,
		    // and c".
		    buf.append(i == 0 ? "" : (i == allowedClients.length - 1 ? (i == 1 ? " and " : ", and ") : ", ") );
		    buf.append(allowedClients[i]);
		}

		buf.append(allowedClients.length == 1 ? " is " : " are ");
		buf.append("allowed to connect.");
	    }
	    Logger.logVerbose(buf.toString());
	}
    }

    /**
     * Runs under the registry lock, so no registration or dispatch interleaves with the
     * notifications; then ends the process.
     */
    void finish() {
	synchronized(knownDispatchableTypes) {
	    // Notify all registered servers that they're about to be removed.
	    exiting = true;
	    Logger.logDebug("Dispatcher shutting down.");
	    transceiver.prepareForShutdown();
	    Iterator<ArrayList<Address>> itr = knownDispatchableTypes.values().iterator();
	    while(itr.hasNext()) {
		ArrayList<Address> typeList = itr.next();
		for(int i = 0; i < typeList.size(); i++) {
		    transceiver.notifyDispatchableOfShutdown(typeList.get(i));
		}
	    }

	    // Inform all pending requests that the dispatcher is exiting.
	    while(pendingRequests.size() > 0) {
		DispatchRequest req = pendingRequests.remove(pendingRequests.size() - 1);
		Exception e = new DispatcherShuttingDownException();
		transceiver.notifyClientOfDispatchRequestFailure(req.client, req.id, req.type, e);
	    }
	}

	Logger.logVerbose("Dispatcher finished shutting down, exiting.");
	System.exit(0);
    }

    /** Overrides StandardInputReceiver.standardInputClosed().
      */
    public void standardInputClosed() {
	finish();
    }

    /**
     * Returns null when a server accepted, WAIT_INDICATOR when the request is queued or left
     * pending, and otherwise the failure to report; nothing is thrown.
     */
    private Exception getDispatchable(String type, String identifier, Address client, ClientInfo clientInfo, int id, Address[] originalPath, boolean mayWait, boolean addToPending) {
	String typeDesc = identifier != null ? type + " (" + identifier + ")" : type;
	Logger.logVerbose("Attempting to dispatch server of type " + typeDesc + ".");

	ArrayList<Address> dispatchables = null;
	synchronized(knownDispatchableTypes) {
	    if(exiting) {
		Logger.logVerbose("Cannot dispatch because shutting down.");
		return new DispatcherShuttingDownException();
	    }

	    // First make sure that the client is allowed to connect.
	    if(allowedClients != null) {
		// A client that gives no name bypasses the allow list.
		if(clientInfo.getName() != null) {
		    int index = 0;
		    for(; index < allowedClients.length; index++) {
			if(allowedClients[index].equals(clientInfo.getName())) {
			    break;
			}
		    }
		    if(index == allowedClients.length) {
			return new NotAuthorizedToConnectException();
		    }
		}
	    }

	    dispatchables = knownDispatchableTypes.get(type);
	}

	// First try to find a dispatchable server that will work.
	if(dispatchables != null) {
	    ArrayList list = null;
	    synchronized(dispatchables) {
		// Copied so the transceiver calls below run without holding a lock.
		list = new ArrayList(dispatchables);
	    }
	    for(int i = 0; i < list.size(); i++) {
		Address dispatchable = (Address)list.get(i);
		if(identifier == null || identifier.equals(dispatchable.identifier)) {
		    try {
			boolean accept = transceiver.getDispatchableForClient(dispatchable, client, clientInfo, id, originalPath, type, 0);
			if(accept) return null;
		    } catch(Exception e) {
			// A server that throws is dropped from this copy and from the registry; i-- keeps the
			// loop on the next entry.
			Logger.logProblem("Unregistering unresponsive server of type " + type + ".");
			list.remove(i--);
			synchronized(knownDispatchableTypes) {
			    dispatchables.remove(dispatchable);
			}
		    }
		}
	    }
	}

	// If none were available and we may wait, note this request as being
	// pending.
	if(mayWait) {
	    synchronized(knownDispatchableTypes) {
		// Re-checked because the lock was released while servers were being asked.
		if(exiting) {
		    Logger.logVerbose("Cannot dispatch because shutting down.");
		    return new DispatcherShuttingDownException();
		}

		if(addToPending) {
		    Logger.logVerbose("Request from " + client + " could not be " + "fulfilled, and is being added to the pending list.");
		    // The new request is only retried on the next registration.
		    pendingRequestsProcessingNeeded = true;
		    pendingRequests.add(new DispatchRequest(type, identifier, client, clientInfo, id, originalPath));
		} else Logger.logVerbose("Request from " + client + " could not be " + "fulfilled, and thus is remaining on the pending list.");
	    }
	    return WAIT_INDICATOR;
	} else {
	    Logger.logVerbose("Cannot dispatch server of type " + typeDesc + " because none were found.");
	    return new NoMatchingDispatchableException();
	}
    }

}
