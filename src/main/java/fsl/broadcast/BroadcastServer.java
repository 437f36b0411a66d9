package fsl.broadcast;

import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.net.ClientServerTransceiver;
import fsl.net.FileAccessTransceiver;
import fsl.net.FileAccessTransceiverUser;
import fsl.net.ServerTransceiver;
import fsl.net.ServerTransceiverUser;
import fsl.net.URL;
import fsl.util.Logger;
import fsl.util.SystemProperties;
import fsl.util.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public abstract class BroadcastServer implements BroadcastParticipant, ServerTransceiverUser, FileAccessTransceiverUser {

	
// Class fields
	
	/**
	 * Maximum amount of time to wait for a new client to send its
	 * ready-to-receive notification before the client times out and is removed.
	 */
	private static final long MAX_CLIENT_INIT_MILLISECONDS = 120000;
		// 2-minute timeout for client initialization
	
	private static final int MIN_SEND_THREAD_COUNT = 0;
		// Number of message-sending threads to keep active when transceiver is idle
	private static final int MAX_SEND_THREAD_COUNT = 8;
		// Number of threads dedicated to sending messages at once
	private static final int RECEIVE_THREAD_COUNT = 4;
		// Number of threads dedicated to receiving messages
		
	
// Instance fields
	
	/**
	 * File into which to put the names of connected clients, or <code>null</code>
	 * if no such file is to be created.
	 */
	private File userListFile;

	/**
	 * The address of the file access controller used to lock the user list file.
	 */
	private Address facAddress;
	
	/**
	 * File access transceiver for communicating with file access controller,
	 * or <code>null</code> if no user list file is to be maintained.
	 */
	private FileAccessTransceiver faTransceiver;
	
	/**
	 * The transceiver used to send/receive broadcast-related messages.
	 */
	private ServerTransceiver transceiver;

	/**
	 * The addresses of the dispatchers
	 * with which this server is registered.
	 */
	private HashSet<Address> dispatchers;

	/**
	 * The addresses of and associated information for all clients,
	 * whether or not they have received all relevant information.
	 */
	private HashMap<Address, ClientInfo> clients;

	/**
	 * List of which clients have notified server that they are ready to
	 * receive messages or, if a client has not yet sent a ready-to-receive
	 * notification, the time at which that client was initially seen
	 * (as a <code>Long</code>).
	 */
	private HashMap<Address, Object> readyToReceive;

	/**
	 * List of message queues corresponding to clients that have not yet
	 * sent ready-to-receive notifications, so broadcast messages during
	 * that time are saved and delivered as soon as the notification is received.
	 */
	private HashMap<Address, LinkedList<Action>> messageQueuesForUnreadyClients;
	
	/**
	 * The addresses of the clients that have not yet requested parameters.
	 */
	private HashSet<Address> hasNotRequestedParams;
	
	/**
	 * The addresses of the clients that have not yet requested items.
	 */
	private HashSet<Address> hasNotRequestedItems;
	
	/**
	 * The list being broadcasted.
	 */
	private ArrayList<BroadcastItem> items = null;
	
	/**
	 * The parameters being broadcasted.
	 */
	private HashMap<String, Serializable> parameters = null;
	
	/**
	 * The classes to which each parameter value must be an instance of.
	 */
	private HashMap<String, Class> paramClasses = null;
	
	/**
	 * Whether this server is initialized, and thus ready to take requests.
	 */
	private boolean initialized = false;
	
	/**
	 * Whether this server is shutting down, and thus no actions
	 * will be allowed to be performed.
	 */
	private boolean shuttingDown = false;

	/**
	 * Whether a new client connection is currently being attempted.
	 */
	private boolean connectionBeingAttempted = false;

	/**
	 * Special object to wait on other than the clients list when waiting
	 * for connection to finish being made.
	 */
	private Object connectionAttempt = new Object();

	/**
	 * The type associated with this broadcast server.
	 */
	private String type;

	/**
	 * The class of the items stored in this broadcast server.
	 */
	private Class itemClass = null;
	
	
// Constructors
	
	/**
	 * Returns the user list file based on the specified command-line arguments,
	 * or <code>null</code> if none is specified.
	 * 
	 * @param args the arguments to the main method in server launcher
	 * @return the user list file specified by "-userlist", or <code>null</code>
	 * if none
	 */
	protected static File getUserListFile(String[] args) {
		// Uses the first "-userlist" that has a following argument. A "-userlist" in the last
		// position is logged and ignored.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-userlist")) {
				if (i != args.length - 1) {
					return new File(args[i + 1]);
				} else {
					Logger.logProblem("No user list file specified after \"-userlist\" argument; ignoring.");
				}
			}
		}
		return null;
	}

	/**
	 * Removes the "-userlist" argument and its associated filename from
	 * the given list of command-line arguments, so that the other arguments
	 * can be dealt with more effectively.
	 * 
	 * @param args the arguments to main() in this server
	 * @return a shortened version of those arguments, or the same array
	 * if "-userlist" was not specified
	 */
	protected static String[] removeUserListArgs(String[] args) {
		int numDispatchers = 0;
		// Counts the arguments that remain after removing "-userlist" and the file name following
		// it. For ["-userlist", "users.txt", "hostA"], the count is 1. A trailing "-userlist" with
		// no file name is not counted and is dropped too.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-userlist")) {
				if (i != args.length - 1) i++;
				// Advance one more so the file name won't be counted
			} else {
				numDispatchers++;
			}
		}
		// A count equal to the array length means no "-userlist" was found, and the same array is
		// returned.
		if (numDispatchers != args.length) {
			// User list argument was present, so shorten list of arguments
			String[] newArgs = new String[numDispatchers];
			int newIndex = 0;
			for (int i = 0; i < args.length; i++) {
				// The i++ skips the file name. For a trailing "-userlist" it moves past the end,
				// which ends the loop.
				if (args[i].equals("-userlist")) i++;
					// Skip over file name as well
				else newArgs[newIndex++] = args[i];
			}
			args = newArgs;
		}
		return args;
	}
	
	/**
	 * Returns dispatcher addresses based on the hosts specified by the
	 * command-line arguments.  If none are specified, assumes that the
	 * dispatcher is running on the local host, and the port at which it
	 * is running is specified by the "fxc.dispatcher.port" system property or,
	 * if none, port 1129.
	 * 
	 * @param hosts the command-line arguments from the main() method of
	 * the server launcher, after any user list argument has been removed
	 * @return the addresses of the specified dispatchers or, if none was
	 * specified, a single address on the local host
	 */
	protected static ArrayList<Address> getAddresses(String[] hosts) {
		ArrayList<Address> addresses = new ArrayList<Address>();
		ArrayList<URL> urls = URL.getURLs(hosts, 1129);
		for (int i = 0; i < urls.size(); i++) {
			addresses.add(new Address(urls.get(i), "dispatcher"));
		}
		
		// The returned list always holds at least one address, which the constructor relies on
		// when it takes element 0.
		if (addresses.size() == 0) {
			// No dispatcher hosts specified, default to local host.
			Logger.logDebug("No dispatcher hosts specified; using local host.");
			addresses.add(new Address(
					SystemProperties.getPropertyAsInteger("fxc.dispatcher.port",
													1129),
					"dispatcher"));
		}
		
		return addresses;
	}
	
	/**
	 * Starts up a broadcast server using default transceiver names (the type
	 * with "Server" appended to it).
	 * 
	 * @param dispatcherAddresses the addresses of the dispatchers to which
	 * a transceiver should connect
	 * @param type the type that this server handles
	 * @param identifier the identifier to register under
	 * @param itemClass the class of the items being broadcasted
	 * @param paramNames the names of the parameters, if any, being broadcasted
	 * @param paramClasses the classes of those parameters
	 * @param defaultParams the default parameters
	 * @throws Exception if anything goes wrong while starting up
	 */
	public BroadcastServer(ArrayList<Address> dispatcherAddresses,
						   String type, String identifier,
						   Class itemClass, String[] paramNames, Class[] paramClasses,
						   Serializable[] defaultParams) throws Exception {
		this(dispatcherAddresses, type, identifier, itemClass, paramNames, paramClasses,
				defaultParams, null);
	}
	
	/**
	 * Starts up a broadcast server using default transceiver names (the type
	 * with "Server" appended to it).
	 * 
	 * @param dispatcherAddresses the addresses of the dispatchers to which
	 * a transceiver should connect
	 * @param type the type that this server handles
	 * @param identifier the identifier to register under
	 * @param itemClass the class of the items being broadcasted
	 * @param paramNames the names of the parameters, if any, being broadcasted
	 * @param paramClasses the classes of those parameters
	 * @param defaultParams the default parameters
	 * @param userListFile the file into which to put current users,
	 * or <code>null</code> if none
	 * @throws Exception if anything goes wrong while starting up
	 */
	public BroadcastServer(ArrayList<Address> dispatcherAddresses,
						   String type, String identifier,
						   Class itemClass, String[] paramNames, Class[] paramClasses,
						   Serializable[] defaultParams,
						   File userListFile) throws Exception {
		Logger.logDebug("Starting broadcast server of type " + type +
					   " (version " + Version.getVersion() + ").");
		
		this.userListFile = userListFile;
		this.dispatchers = new HashSet<Address>();
		this.clients = new HashMap<Address, ClientInfo>();
		this.readyToReceive = new HashMap<Address, Object>();
		this.messageQueuesForUnreadyClients = new HashMap<Address, LinkedList<Action>>();
		this.hasNotRequestedParams = new HashSet<Address>();
		this.hasNotRequestedItems = new HashSet<Address>();
		this.items = new ArrayList<BroadcastItem>();
		
		this.type = type;
		this.itemClass = itemClass;
		// Fields are assigned before this check. On failure the exception propagates out of the
		// constructor.
		if (!BroadcastItem.class.isAssignableFrom(itemClass)) {
			throw new Exception("specified item class " + itemClass + " is not " +
								"an implementation of BroadcastItem");
		}
		
		// Make sure provided parameters are of proper type
		this.parameters = new HashMap<String, Serializable>();
		this.paramClasses = new HashMap<String, Class>();
		// paramClasses and defaultParams must be at least as long as paramNames. The default
		// values themselves are not checked against their classes.
		if (paramNames != null) {
			for (int i = 0; i < paramNames.length; i++) {
				if (!Serializable.class.isAssignableFrom(paramClasses[i])) {
					throw new Exception("specified parameter class is not an implementation of Serializable");
				}
				this.parameters.put(paramNames[i], defaultParams[i]);
				this.paramClasses.put(paramNames[i], paramClasses[i]);
			}
		}
		
		// Set up transceiver
		this.transceiver =
				new ServerTransceiver(type + "Server", identifier,
						SystemProperties.getPropertyAsInteger("fxc.transceiver.sendthreads.min",
																		  	MIN_SEND_THREAD_COUNT),
						SystemProperties.getPropertyAsInteger("fxc.transceiver.sendthreads.max",
																		    MAX_SEND_THREAD_COUNT),
						SystemProperties.getPropertyAsInteger("fxc.transceiver.receivethreads",
																		     RECEIVE_THREAD_COUNT) - 1,
						this);
		
		// Set up transceiver for talking to file access controller, if necessary
		if (userListFile != null) {
			this.faTransceiver =
				new FileAccessTransceiver(type + "FileAccessClient", identifier, this);
		}
		
		// Element 0 is this server's own address. Element 1 is reused for each dispatcher in turn.
		Address[] addresses = new Address[2];
		addresses[0] = this.transceiver.getAddress();
		for (int i = 0; i < dispatcherAddresses.size(); i++) {
			addresses[1] = dispatcherAddresses.get(i);
			try {
				this.transceiver.registerWithDispatcher(addresses[1], addresses);
				this.dispatchers.add(addresses[1]);
				Logger.logDebug("Registered with " + addresses[1] + ".");
			} catch (Exception roe) {
				Logger.logProblem("Connection to " + addresses[1] + " refused: " + roe);
			}
		}
		
		// Try to get the address of the file access controller, if specified
		if (userListFile != null) {
			addresses[0] = this.faTransceiver.getAddress();
			// Only the first dispatcher is asked for a file access controller.
			addresses[1] = dispatcherAddresses.get(0);
			try {
				// Ask the first dispatcher for a file access controller,
				// waiting in case it is not yet running.
				facAddress = faTransceiver.getDispatchable(addresses[1], addresses,
															"fileAccessController",
															null, new ClientInfo(), true, 120);
				// If no controller is found, facAddress stays null and updateUserListFile only
				// logs a problem.
				if (facAddress == null) {
					Logger.logProblem("No associated file access controller provided " +
									"by dispatcher, and thus this server will not be able to " +
									"keep a file of current users updated.");
				}
			} catch (Exception e) {
				Logger.logProblem("Problem finding associated file access controller, " +
								"and thus this server will not be able to keep a file of " +
								"current users updated.  The problem was: " + e);
			}
		}
	}
	
	
// IO methods provided through the transceiver
	
	/**
	 * Always responds to pings.
	 */
	public boolean respondToPing(Address src) {
		return true;
	}

	/**
	 * Handles an error that occurred while delivering a message.
	 * If it was an action to a client, disconnects that client since
	 * they now have an inconsistent state.  If it was a message to
	 * a dispatcher or file access controller, treats it as a broken
	 * connection to that dispatcher or controller.
	 * 
	 * @param dests the recipients of the undeliverable message
	 * @param src the source of the undeliverable message
	 * @param message the undeliverable message
	 * @param roe the problem that occurred while trying to deliver the message
	 */
	public void handleMessageDeliveryFailure(Address[] dests, Address src,
											 Serializable message, Exception roe) {
		// A failed action leaves the recipients with a list that differs from the server's, so
		// every listed recipient is disconnected. The other checks look only at the first address.
		if (message instanceof ActionMessage) {
			Logger.logProblem("Error occurred while delivering message " +
							message + " to " + getAddressesAsString(dests) +
							" at " + src + ": " + roe);
			for (int i = 0; i < dests.length; i++) {
				handleClientDisconnection(dests[i]);
			}
		} else if (dests[0].type.equals("dispatcher")) {
			handleBrokenConnectionToDispatcher(dests[0], roe);
		} else if (dests[0].type.equals("fileAccessController")) {
			handleBrokenConnectionToFileAccessController(dests[0], roe);
		} else if (!dests[0].type.equals(this.type + "Client")) {
			// Recipient of unrecognized type, so just log the failure.
			Logger.logProblem("Message with unrecognized body " + message + "failed to be delivered to " + getAddressesAsString(dests) + ": " + roe);
		}
	}

	/**
	 * Handles notification that the connection to the client has broken, by treating
	 * it as a disconnection notification.
	 * 
	 * @param client the address of the client
	 * @param roe the problem that occurred trying to send the message
	 */
	public void handleBrokenConnection(Address client, Exception roe) {
		// Only addresses of this server's client type are disconnected. Anything else is just
		// logged.
		if (client.type.equals(this.type + "Client")) {
			Logger.logProblem("Error occurred while delivering response message to " + client + ": " + roe);
			handleClientDisconnection(client);
		} else {
			Logger.logProblem("Unrecognized message to " + client + " failed to be delivered: " + roe);
		}
	}
	
	/**
	 * Handles a message from a client by performing the action it
	 * requests, or by disconnecting the client if it asks to disconnect.
	 * 
	 * @param client the client that sent the message
	 * @param message the message just received
	 */
	public void handleMessageArrival(Address client, Serializable message) {
		if (message instanceof ActionMessage) {
			Action action = ((ActionMessage) message).action;
        	if (action instanceof AdditionAction) {
        		add(client, ((AdditionAction) action).getItem());
        	} else if (action instanceof MultipleAdditionAction) {
        		add(client, ((MultipleAdditionAction) action).getItems());
        	} else if (action instanceof ModificationAction) {
        		modify(client, ((ModificationAction) action).getItem(),
        						((ModificationAction) action).getChanges());
        	} else if (action instanceof ReplacementAction) {
        		replace(client, ((ReplacementAction) action).getOldItem(),
        						((ReplacementAction) action).getNewItem());
        	} else if (action instanceof MultipleReplacementAction) {
        		replace(client, ((MultipleReplacementAction) action).getOldItems(),
        						((MultipleReplacementAction) action).getNewItems());
        	} else if (action instanceof RemovalAction) {
        		remove(client, ((RemovalAction) action).getItem());
        	} else if (action instanceof MultipleRemovalAction) {
        		remove(client, ((MultipleRemovalAction) action).getItems());
        	} else if (action instanceof MultipleReorderAction) {
        		reorder(client, ((MultipleReorderAction) action).getItems(),
        						((MultipleReorderAction) action).getPositions());
        	}else if (action instanceof ClearAction) {
        		clear(client);
        	} else if (action instanceof RepopulationAction) {
        		repopulate(client, ((RepopulationAction) action).getItems());
        	} else if (action instanceof SetAction) {
        		set(client,
        			((SetAction) action).getName(),
        			((SetAction) action).getValue());
        	} else {
        		Logger.logProblem("Received unexpected action " + action + ", and " +
        						"don't know what to do with it, so discarding.");
        	}
		} else if (message instanceof DisconnectMessage) {
			handleClientDisconnection(client);
		} else {
			Logger.logProblem("Received unexpected message " + message + " from " + client +
							", and don't know what to do with it, so discarding.");
		}
	}
	
	/**
	 * Answers a query from a client requesting parameters or items,
	 * or notifying this server that it is ready to receive messages.
	 * 
	 * @param client the client sending the query
	 * @param message the query
	 * @return the reply to the query, or <code>null</code> if the
	 * query is not recognized
	 */
	public Serializable handleQueryArrival(Address client, Serializable message) {
		if (message instanceof GetParametersMessage) {
			// Removing the client from hasNotRequestedParams under the clients lock separates
			// SetActions cleanly. Those before this point are in the returned parameters, and
			// later ones reach the client through notifyClients.
			synchronized (clients) {
				hasNotRequestedParams.remove(client);
				((GetParametersMessage) message).parameters = parameters;
			}
			return message;
		} else if (message instanceof GetItemsSynchronouslyMessage) {
			synchronized (clients) {
				hasNotRequestedItems.remove(client);
				((GetItemsSynchronouslyMessage) message).items = new ArrayList<BroadcastItem>(items);
			}
			return message;
		} else if (message instanceof GetItemsIndividuallyMessage) {
			return handleRequestForItemsIndividually(client);
		} else if (message instanceof GetItemsByBatchesMessage) {
			GetItemsByBatchesMessage itemsMessage =
					((GetItemsByBatchesMessage) message);
			return handleRequestForItemsByBatches(client, itemsMessage.numPerBatch,
												  itemsMessage.backward, itemsMessage.compress);
		} else if (message instanceof ReadyToReceiveMessage) {
			// The query message itself is returned as the acknowledgement.
			handleClientReadyToReceiveNotification(client);
			return message;
		} else {
			Logger.logProblem("Received unexpected query " + message + " from " +
							client + ", and don't know what to do with it, so " +
							"discarding.");
			return null;
		}
	}

	/**
	 * Rejects clients requesting registration if this broadcast server is not yet
	 * initialized or is shutting down.
	 * 
	 * @param dispatcher the address of the dispatcher to/from which the client
	 * wants to dispatch
	 * @param client the new client trying to connect
	 * @param source the source through which the dispatcher asked this client
	 * to contact it
	 * @param clientData client information received as part of the connection
	 * attempt
	 * @return whether to allow the dispatcher to forward the rest of the
	 * connection to the server
	 */
	public boolean allowDispatchToClient(Address dispatcher,
										 Address client,
										 Address source,
										 ClientInfo clientData) {
		// May block for up to 30 seconds while another connection attempt finishes.
		return handleClientConnection(client, source, clientData);
	}

	
// Event-handling methods
	
	/**
	 * Handles notice of a dispatcher's shutting down by removing it from
	 * the list of dispatchers.
	 * 
	 * @param dispatcher the dispatcher shutting down
	 */
	public void handleDispatcherShuttingDown(Address dispatcher) {
		try {
			if (dispatcher != null && this.dispatchers.contains(dispatcher)) {
				this.dispatchers.remove(dispatcher);
				if (dispatchers.size() > 0) {
					Logger.logEvent("Dispatcher shutting down; there " +
									(dispatchers.size() > 1 ? "are" : "is") +
									" now only " + dispatchers.size() +
									(dispatchers.size() > 1 ? "dispatchers" : "dispatcher") +
									" to which this server is connected.");
				} else {
					Logger.logEvent("This server is no longer connected to any dispatchers, " +
									"and thus new clients have no way to connect.");
				}
			} else {
				// No connection to specified dispatcher, so ignore notification.
				Logger.logDebug("Received shutdown message from dispatcher " +
								"to which this server is not connected.");
			}
		} catch (Exception e) {
			// Reached when dispatchers has already been set to null by finish.
			Logger.logEvent("Dispatcher sent notice of shutdown, but this is being " +
							"ignored since this server is also shutting down.");
		}
	}
	
	/**
	 * Handles notice of a broken connection to a dispatcher by removing it from
	 * the list of dispatchers.
	 * 
	 * @param dispatcher the dispatcher whose connection broke
	 * @param roe the problem that occurred trying to talk to the dispatcher
	 */
	public void handleBrokenConnectionToDispatcher(Address dispatcher, Exception roe) {		
		if (this.dispatchers.contains(dispatcher)) {
			this.dispatchers.remove(dispatcher);
			if (dispatchers.size() > 0) {
				Logger.logEvent("Connection to " + dispatcher + " broken; there " +
								(dispatchers.size() > 1 ? "are" : "is") +
								" now only " + dispatchers.size() +
								(dispatchers.size() > 1 ? "dispatchers" : "dispatcher") +
								" to which this server is connected.  The problem was: " + roe);
			} else {
				Logger.logEvent("Connection to " + dispatcher + " broken; this server is thus " +
								"no longer connected to any dispatchers, and thus new clients " +
								"have no way to connect.  The problem was: " + roe);
			}
		} else {
			// No connection to specified dispatcher, so ignore notification.
			Logger.logDebug("Received notification of broken connection to " + dispatcher +
							", but no record of dispatcher found, so ignoring.  The problem was: " +
							roe);
		}
	}
	
	/**
	 * Handles notice of a file access controller's imminent shutdown
	 * by forgetting its address.
	 * 
	 * @param controller the controller shutting down
	 */
	public void handleFileAccessControllerShuttingDown(Address controller) {
		if (controller.equals(facAddress)) {
			Logger.logEvent("File access controller " + controller + " is shutting " +
							"down.  This means that it will no longer be possible " +
							"to update the current users list file.");
			facAddress = null;
		} else {
			Logger.logEvent("Received unexpected notification that file access controller " +
							controller + " is shutting down, but " +
							"server is not connected to specified controller, so " +
							"ignoring.");
		}
	}
	
	/**
	 * Handles notice of a broken connection to a file access controller
	 * by forgetting its address.
	 * 
	 * @param controller the controller to handle
	 * @param roe the problem that occurred
	 */
	public void handleBrokenConnectionToFileAccessController(Address controller, Exception roe) {
		if (controller.equals(facAddress)) {
			Logger.logEvent("Connection to file access controller " + controller + " has been " +
							"broken.  This means that it will no longer be possible to update " +
							"the current users list file.  The problem was: " + roe);
			facAddress = null;
		} else {
			Logger.logEvent("Connection to file access controller " + controller + " has been broken, " +
							"but this server is not connected to the specified controller, so ignoring.  The " +
							"problem was: " + roe);
		}
	}
	
	
// Broadcast methods

	/**
	 * Adds the specified item to the list of broadcasted items.
	 * Clients will be notified of this addition.
	 * 
	 * @param sender the sender requesting the addition (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param toAdd the item to add
	 */
	public final void add(Address sender, BroadcastItem toAdd) {
		synchronized (clients) {
			AdditionAction action = new AdditionAction(toAdd);
        	if (!shouldActionBePerformed(sender, toAdd, action)) return;
        	
			Logger.logEvent("Adding " + toAdd + " to the list at request of " + sender + ".");
			this.items.add(toAdd);
    		if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}
	
	/**
	 * Adds the specified items to the list of broadcasted items
	 * before broadcasting any changes to other clients,
	 * which is more efficient than sending individual updates
	 * for each change.
	 * 
	 * @param sender the sender requesting the addition (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param toAdd the items to add
	 */
	public final void add(Address sender, BroadcastItem[] toAdd) {
		synchronized (clients) {
			MultipleAdditionAction action = new MultipleAdditionAction(toAdd);
        	if (!shouldActionBePerformed(sender, toAdd, action)) return;
        	
			Logger.logEvent("Adding multiple items starting with " + toAdd[0] +
							" to the list at request of " + sender + ".");
			for (int i = 0; i < toAdd.length; i++) {
        		// Null entries pass the type check and are skipped here, but they stay in the
        		// broadcast action.
        		if (toAdd[i] != null) this.items.add(toAdd[i]);
        	}
    		if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}

	/**
	 * Modifies the specified item, if it exists in the list of broadcasted items.
	 * Clients will be notified of this modification.
	 * 
	 * @param sender the sender requesting the modification (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param toModify the item to modify
	 * @param changes the changes to make
	 */
	public final void modify(Address sender, BroadcastItem toModify, int changes) {
		synchronized (clients) {
			ModificationAction action = new ModificationAction(toModify, changes);
        	if (!shouldActionBePerformed(sender, toModify, action)) return;
        	
			int index = this.items.indexOf(toModify);
	        if (index != -1) {
	        	Logger.logEvent("Modifying " + toModify + " at request of " + sender + ".");
	        	// The copy is built from the stored item and the incoming toModify. A null result
	        	// leaves the list unchanged, and nothing is broadcast or handed to
	        	// performPostActionTasks.
	        	BroadcastItem modifiedItem = this.items.get(index).createModifiedCopy(toModify, changes);
	        	if (modifiedItem != null) {
		    		this.items.set(index, modifiedItem);
		    		if (shouldBroadcast(sender, action)) notifyClients(sender, action);
		    		else System.gc();
		    		performPostActionTasks(sender, action);
		        } else {
		        	Logger.logDebug("Item refused to modify itself.");
		        }
	        } else {
				// Didn't find item to modify, so ignore.
				Logger.logDebug("Supposed to modify " + toModify + " at request " +
								"of " + sender + ", but cannot find the " +
								"item to modify, so ignoring modification.");
			}
		}
	}

	/**
	 * Replaces an old version of a broadcast item with a new version
	 * if the old version exists in the list of broadcasted items;
	 * if it does not, adds the new version to the end of the list.
	 * Clients will be notified of this change.
	 * 
	 * @param sender the sender requesting the modification (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param oldItem the item to replace
	 * @param newItem the version of that item to use instead
	 */
	public final void replace(Address sender, BroadcastItem oldItem, BroadcastItem newItem) {
		synchronized (clients) {
			ReplacementAction action = new ReplacementAction(oldItem, newItem);
        	// Only the new item is type-checked.
        	if (!shouldActionBePerformed(sender, newItem, action)) return;

			int index = this.items.indexOf(oldItem);
	        if (index != -1) {
	        	Logger.logEvent("Replacing " + oldItem + " with " + newItem + " at request of " + sender + ".");
	    		this.items.set(index, newItem);
	    		if (shouldBroadcast(sender, action)) notifyClients(sender, action);
	    		else System.gc();
	    		performPostActionTasks(sender, action);
	        } else {
				// Didn't find item to replace, so add as a new item
				Logger.logDebug("Supposed to replace " + oldItem + " with " +
								newItem + " at request of " + sender + ", but " +
								"cannot find the item to replace, so adding " +
								"new version instead.");
				add(sender, newItem);
			}
		}
	}
	
	/**
	 * Replaces old versions of broadcast items with new versions
	 * in lockstep fashion if the old versions exist in the list of
	 * broadcasted items; if they do not, adds the new versions to
	 * the end of the list.  If there are more old items than new items,
	 * the extra old items are removed, and if there are more new items
	 * than old items, the extra new items are added to the end of the list. 
	 * Clients will be notified of this change.
	 * 
	 * @param sender the sender requesting the modification (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param oldItems the items to replace
	 * @param newItems the versions of those items to use instead
	 */
	public final void replace(Address sender, BroadcastItem[] oldItems, BroadcastItem[] newItems) {
		synchronized (clients) {
			MultipleReplacementAction action = new MultipleReplacementAction(oldItems, newItems);
        	if (!shouldActionBePerformed(sender, newItems, action)) return;
        	
        	Logger.logEvent("Replacing multiple items starting with " + oldItems[0] + 
        					" with multiple items starting with " + newItems[0] +
        					" at request of " + sender + ".");
			int i;
			// Old and new items are paired by index. With old [a, b, c] and new [x, y], a becomes
			// x, b becomes y and c is removed. With old [a] and new [x, y, z], a becomes x and y
			// and z are appended. An old item that is not found has its paired new item appended
			// instead.
			for (i = 0; i < oldItems.length; i++) {
				int index = this.items.indexOf(oldItems[i]);
		        if (index != -1) {
		        	if (i < newItems.length) {
		        		this.items.set(index, newItems[i]);
		        	} else {
		        		Logger.logDebug("Supposed to replace " + oldItems[i] + " at " +
										"request of " + sender + ", but no new item " +
										"supplied with which to replace it, so " +
										"removing it instead.");
		        		this.items.remove(index);
		        	}
		        } else {
					// Didn't find item to replace, so add as new item.
					Logger.logDebug("Supposed to replace " + oldItems[i] + " with " +
									(i < newItems.length ? newItems[i] : null) + " at request of " + sender + ", but " +
									"cannot find the item to replace, so adding " +
									"new version instead.");
					if (i < newItems.length) this.items.add(newItems[i]);
				}
			}
			// Continues from the index where the first loop stopped, adding only new items that
			// have no old partner.
			while (i < newItems.length) {
				this.items.add(newItems[i++]);
			}
    		if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}
	
	/**
	 * Removes the specified item from the list of broadcasted items.
	 * Clients will be notified of its removal.
	 * 
	 * @param sender the sender requesting the removal (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param toRemove the item to remove
	 */
	public final void remove(Address sender, BroadcastItem toRemove) {
		synchronized (clients) {
			RemovalAction action = new RemovalAction(toRemove);
        	if (!shouldActionBePerformed(sender, toRemove, action)) return;
        	
			int index = this.items.indexOf(toRemove);
	        if (index != -1) {
	        	Logger.logEvent("Removing " + toRemove + " at request of " + sender + ".");
	        	this.items.remove(index);
	    		if (shouldBroadcast(sender, action)) notifyClients(sender, action);
	    		else System.gc();
	    		performPostActionTasks(sender, action);
	        } else {
				// Didn't find item to remove, so ignore.
				Logger.logDebug("Supposed to remove " + toRemove + " at request " +
								"of " + sender + ", but cannot find the " +
								"item to remove, so ignoring removal.");
			}
		}
	}
	
	/**
	 * Removes the specified items from the list of broadcasted items.
	 * Clients will be notified of their removal.
	 * 
	 * @param sender the sender requesting the removal (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param toRemove the items to remove
	 */
	public final void remove(Address sender, BroadcastItem[] toRemove) {
		synchronized (clients) {
			MultipleRemovalAction action = new MultipleRemovalAction(toRemove);
        	if (!shouldActionBePerformed(sender, toRemove, action)) return;
        	
        	Logger.logEvent("Removing multiple items starting with " + toRemove[0] + " at request of " + sender + ".");
			for (int i = 0; i < toRemove.length; i++) {
				int index = this.items.indexOf(toRemove[i]);
		        if (index != -1) {
		        	this.items.remove(index);
		        } else {
					// Didn't find item to remove, so ignore.
					Logger.logDebug("Supposed to remove " + toRemove[i] + " at request " +
									"of " + sender + ", but cannot find the " +
									"item to remove, so ignoring removal.");
				}
			}
			if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}
	
	/**
	 * Rearranges the specified items to the new locations mandated by
	 * the corresponding entries of the integer array.
	 * Clients will be notified of their relocation.
	 * 
	 * @param sender the sender requesting the move (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param items the items to move
	 * @param positions the new locations of those items
	 */
	public final void reorder(Address sender, BroadcastItem[] items, int[] positions) {
		synchronized (clients) {
			MultipleReorderAction action = new MultipleReorderAction(items, positions);
			// The local parameter items shadows the field, so the broadcast list is always reached
			// through this.items.
			ArrayList<BroadcastItem> affectedItems = new ArrayList<BroadcastItem>();
			HashMap<BroadcastItem, Integer> reorderCriteria = new HashMap<BroadcastItem, Integer>();
        	if (!shouldActionBePerformed(sender, items, action)) return;
        	
        	Logger.logEvent("Reordering multiple items starting with " + items[0] + " at request of " + sender + ".");
			for (int i = 0; i < items.length; i++) {
				int index = this.items.indexOf(items[i]);
		        if (index != -1) {
		        	affectedItems.add(items[i]);
		        	reorderCriteria.put(items[i], positions[i]);
		        } else {
					// Didn't find item to reorder, so just log it.
					Logger.logDebug("Supposed to reorder " + items[i] + " at request " +
									"of " + sender + ", but cannot find the " +
									"item to reorder, so ignoring reordering.");
				}
			}
			// Items not found in the list are dropped, and the action is rebuilt. Clients then
			// receive only the moves actually applied. reorderCriteria is keyed by item, so if an
			// item appears twice, the position of the later entry is used.
			if (affectedItems.size() < items.length) {
				items = affectedItems.toArray(new BroadcastItem[affectedItems.size()]);
				positions = new int[items.length];
				for (int i = 0; i < items.length; i++) {
					positions[i] = reorderCriteria.get(items[i]).intValue();
				}
				action = new MultipleReorderAction(items, positions);
			}
			// All moved items are removed before any is reinserted, so positions refer to the list
			// without them.
			for (int i = 0; i < items.length; i++) {
				this.items.remove(items[i]);
			}
			for (int i = 0; i < items.length; i++) {
				// Insertions happen in array order, and each position is clamped to 0 through the
				// current size. For example, if a 5-item list loses 2 items to reordering and has
				// 3 left, a position of 10 appends at index 3 and -2 inserts at 0. A later
				// insertion shifts any earlier one at or after its index.
				this.items.add(Math.max(0, Math.min(positions[i], this.items.size())), items[i]);
			}
			if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}
	
	/**
	 * Removes all items from this server.
	 * 
	 * @param sender the sender requesting the removal (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 */
	public final void clear(Address sender) {
		synchronized (clients) {
			ClearAction action = new ClearAction();
	    	// The cast selects the single-item overload. A null item skips the type check but
	    	// keeps the initialization, registration and subclass checks.
	    	if (!shouldActionBePerformed(sender, (BroadcastItem) null, action)) return;
	    	
	    	Logger.logEvent("Clearing all items at request of " + sender + ".");
	    	this.items.clear();
	    	if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}

	/**
	 * Removes all items from this server and then adds the given set of items.
	 * 
	 * @param sender the sender requesting the repopulation (<code>null</code>
	 * can be used to notify all clients of the change without any exceptions)
	 * @param items the new items
	 */
	public final void repopulate(Address sender, ArrayList<BroadcastItem> items) {
		synchronized (clients) {
			RepopulationAction action = new RepopulationAction(items);
	    	// The first item, or null for an empty list, is passed as the item for the type check.
	    	if (!shouldActionBePerformed(sender, items.size() > 0 ? items.get(0) : null, action)) return;
	    	
	    	Logger.logEvent("Repopulating items list at request of " + sender + ".");
	    	this.items.clear();
	    	this.items.addAll(items);
	    	if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}

	/**
	 * Sets a parameter to the given value and passes the change to connected clients.
	 * 
	 * @param sender the sender requesting the set (<code>null</code> can be used
	 * to notify all clients of the change without any exceptions)
	 * @param name the name of the parameter to change
	 * @param value the new value for that parameter
	 */
	public final void set(Address sender, String name, Serializable value) {
		synchronized (clients) {
			SetAction action = new SetAction(name, value);
			if (!shouldActionBePerformed(sender, (BroadcastItem) null, action)) return;
			
			Class paramClass = this.paramClasses.get(name);
			// The name must have been given a class in the constructor, and the value must be an
			// instance of that class.
			if ((paramClass == null) || !paramClass.isInstance(value)) {
				Logger.logDebug("Rejecting " + action.toString() + " requested by " + sender + " because " +
								(paramClass == null ? "parameter is unrecognized." : "value is of incorrect type."));
				return;
			}
			
			Logger.logEvent("Changing parameter " + name + " to value \"" + value +
							"\" at request of " + sender + ".");
			this.parameters.put(name, value);
			if (shouldBroadcast(sender, action)) notifyClients(sender, action);
    		else System.gc();
    		performPostActionTasks(sender, action);
		}
	}
	
	/**
	 * Disconnects all clients and exits.
	 */
	public void finish() {
		Logger.logDebug("Shutting down.");
		// Set first, so shouldActionBePerformed, handleClientConnection and updateUserListFile
		// stop doing work for the rest of the shutdown.
		shuttingDown = true;
		
		// Unregister from all dispatchers
		Address[] addrs = new Address[2];
		addrs[0] = transceiver.getAddress();
		Iterator<Address> dispatcherAddrs = this.dispatchers.iterator();
		while (dispatcherAddrs.hasNext()) {
			addrs[1] = dispatcherAddrs.next();
			try {
				this.transceiver.unregisterWithDispatcher(addrs[1], addrs);
				Logger.logDebug("Unregistered with " + addrs[1] + ".");
			} catch (Exception roe) {
				Logger.logProblem("Unregistration with " + addrs[1] + " refused: " + roe);
			}
		}
		// After this, dispatchers is null. A later handleDispatcherShuttingDown throws inside its
		// try and logs the shutdown case from its catch block.
		dispatchers = null;
		
		// Tell all clients to shut down and wait for them to unregister
		notifyClients(null, new ShutDownAction());
		synchronized (clients) {
			if (clients.size() > 0) {
				Logger.logVerbose("Waiting for up to 30 seconds for clients to unregister themselves before continuing with shutdown.");
				try {
					// Waits at most 30 seconds. handleClientDisconnection calls notifyAll once the
					// last client is gone, and an interruption simply ends the wait.
					clients.wait(30000);
				} catch (Exception e) {
				}
			}
		}
		
		// Unregister from the file access controller
		if (facAddress != null) {
			try {
				faTransceiver.unregisterWithFileAccessController(facAddress);
			} catch (Exception e) {
				Logger.logProblem("Could not unregister from file access controller " + facAddress + ": " + e);
			}
			facAddress = null;
		}
		
		performFinalCleanupTasks();
		
		// Exits while holding the clients lock, so no action or registration can run during
		// finalization and exit.
		synchronized (clients) {
			System.runFinalization();
			System.exit(0);
		}
	}
	
	
// Routine methods
	
	/**
	 * Returns whether this server has been initialized and thus
	 * is ready to receive requests.
	 * 
	 * @return <code>true</code> if initialization is complete,
	 * <code>false</code> if not
	 */
	public final boolean isInitialized() {
		return this.initialized;
	}
	
	/**
	 * Returns whether this server is shutting down.
	 * 
	 * @return <code>true</code> if it is shutting down,
	 * <code>false</code> if not
	 */
	public final boolean isShuttingDown() {
		return this.shuttingDown;
	}
	
	/**
	 * Returns the type of entity under broadcast.
	 * 
	 * @return the type of entity under broadcast
	 */
	public final String getType() {
		return this.type;
	}
	
	/**
	 * Returns the type of <code>BroadcastItem</code>s broadcasted
	 * by this server.
	 * 
	 * @return this server's item type
	 */
	public final Class getItemClass() {
		return this.itemClass;
	}
	
	/**
	 * Marks this server as being completely initialized, and thus
	 * capable of receiving messages and requests reliably.
	 */
	protected final void setInitialized() {
		this.initialized = true;
	}
	
	/**
	 * Returns the list of items for subclasses to access.
	 * 
	 * @return the list of items
	 */
	protected final ArrayList<BroadcastItem> items() {
		return this.items;
	}
	
	/**
	 * Returns the parameters for subclasses to access.
	 * 
	 * @return the parameters
	 */
	protected final HashMap<String, Serializable> parameters() {
		return this.parameters;
	}
	
	/**
	 * Returns the list of connected clients for subclasses to access.
	 * 
	 * @return the clients of this server, along with any information
	 * that they pass in on registration
	 */
	protected final HashMap<Address, ClientInfo> clients() {
		return this.clients;
	}
	
	/**
	 * Returns the transceiver for subclasses to access.
	 * 
	 * @return the server transceiver
	 */
	protected final ServerTransceiver transceiver() {
		return this.transceiver;
	}
	
	/**
	 * Returns a textual description of these addresses.
	 * 
	 * @param addresses the addresses in question
	 * @return the addresses joined into a readable list
	 */
	protected final String getAddressesAsString(Address[] addresses) {
		// Three or more addresses are joined as "a, b, and c". An empty array yields an empty
		// string.
		if (addresses.length == 1) {
			return addresses[0].toString();
		} else if (addresses.length == 2) {
			return addresses[0].toString() + " and " + addresses[1].toString();
		} else {
			StringBuffer addr = new StringBuffer();
			for (int i = 0; i < addresses.length; i++) {
				if (i == addresses.length - 1) {
					addr.append(", and ");
				} else if (i > 0) {
					addr.append(", ");
				}
				addr.append(addresses[i].toString());
			}
			return addr.toString();
		}
	}
	
	/**
	 * Updates all connected clients with the given action.
	 * 
	 * @param toExclude the address to exclude from the notification,
	 * presumably since it has already been notified, or <code>null</code> if
	 * all clients require notification; ignored if <code>confirm()</code>
	 * returns <code>true</code> for <code>action</code>
	 * @param action the action to send
	 */
	protected final void notifyClients(Address toExclude, Action action) {
		// Holds the clients lock for the whole pass. Any action, snapshot request or ready
		// notification is therefore ordered wholly before or wholly after this broadcast, and a
		// client never gets an action twice or misses one.
		synchronized (clients) {
			ArrayList<Address> allClients = new ArrayList<Address>(clients.size());
			Object readyTime;
			
			// Make sure that all clients that have not yet notified server
			// they are ready to receive messages will eventually do so.
			// Otherwise, remove them from the client list.
			Iterator<Address> clientAddrs = clients.keySet().iterator();
			// Collects every address into a list first, because handleClientDisconnection removes
			// entries from clients. Doing that while iterating the key set would make the iterator
			// fail.
			while (clientAddrs.hasNext()) {
				Address clientAddr = clientAddrs.next();
				readyTime = readyToReceive.get(clientAddr);
				// A Long here is the time the client was first seen. Once more than
				// MAX_CLIENT_INIT_MILLISECONDS have passed, the entry is dropped. For example, a
				// client first seen at t = 1000 times out on the first broadcast after t = 121000.
				// A Boolean entry means the client is ready and is never timed out.
				if ((readyTime != null) && (readyTime instanceof Long) &&
					(System.currentTimeMillis() - ((Long) readyTime).longValue()
						> MAX_CLIENT_INIT_MILLISECONDS)) {
					Logger.logDebug("Wait for client " + clientAddr + " to be " +
									"ready to receive messages has timed out, " +
									"so client will be unregistered.");
					readyToReceive.remove(clientAddr);
				}
				allClients.add(clientAddr);
			}
			for (int i = 0; i < allClients.size(); i++) {
				// Every client without a readyToReceive entry is disconnected here, whether it
				// timed out above or has no entry at all. The i-- keeps the index on the element
				// that shifts into the removed slot.
				if (readyToReceive.get(allClients.get(i)) == null) {
					handleClientDisconnection(allClients.remove(i--));
				}
			}
			
			// Take clients that are not yet ready to receive messages
			// out of the list of shared clients, but save the messages
			// so they can be sent as soon as the client does become ready
			// to receive messages; make sure also that if there is a designated
			// sender of this action, it receives confirmation or does not
			// receive this action.
			for (int i = 0; i < allClients.size(); i++) {
				Address client = allClients.get(i);
				// The sender is skipped unless the action asks for confirmation. Clients that have
				// not yet fetched parameters skip SetActions, and clients that have not yet
				// fetched items skip everything except ShutDownAction. Their later snapshot reply
				// already reflects this change, so sending it as well would apply it twice.
				if (((toExclude != null) && !action.confirm() && toExclude.equals(client)) ||
					((action instanceof SetAction) && hasNotRequestedParams.contains(client)) ||
					(!(action instanceof ShutDownAction) && hasNotRequestedItems.contains(client))) {
					allClients.remove(i--);
				} else {
					LinkedList<Action> savedMessages =
							messageQueuesForUnreadyClients.get(client);
					// A client still has a queue only until its ready-to-receive notification
					// arrives. Until then the action is appended behind its setup messages, so it
					// is replayed after them in the same order.
					if (savedMessages != null) {
						savedMessages.add(action);
						allClients.remove(i--);
					}
				}
			}
			
			if (allClients.size() > 0) {
				Address[] recipients = new Address[allClients.size()];
				for (int i = 0; i < allClients.size(); i++) {
					recipients[i] = allClients.get(i);
				}
				// All remaining recipients get a single message. If delivery fails,
				// handleMessageDeliveryFailure disconnects every recipient listed.
				transceiver.send(recipients, new ActionMessage(action));
			}
		}
	}

	/**
	 * Unregisters the specified client.  Use when you want to do so without waiting
	 * for it to be caught elsewhere.
	 * 
	 * @param client the address of the client to unregister
	 */
	protected final void unregister(Address client) {
		handleClientDisconnection(client);
	}

	
// Methods to be implemented by subclasses
	
	/**
	 * The purpose of this method is to allow a subclass to accept or reject
	 * a new client requesting to register with this server, based on
	 * information provided by the client in addition to the normal information
	 * that clients provide.
	 * 
	 * @param client the client address to add
	 * @param clientData client information to accompany any named properties
	 * @return whether this client is ok to register
	 */
	protected abstract boolean canClientRegister(Address client, ClientInfo clientData);
	
	/**
	 * Takes care of any tasks needed after a client has been registered.
	 * Called while <code>this.clients</code> is locked.
	 * 
	 * @param clientAddr the address of the newly-registered client
	 * @param clientData client information it passed in on registration
	 */
	protected void performPostRegistrationTasks(Address clientAddr, ClientInfo clientData) {
		// Default behavior is to do nothing.
	}

	/**
	 * Takes care of any tasks necessary to do before a client is unregistered.
	 * Called while <code>this.clients</code> is locked.
	 * 
	 * @param clientAddr the address of the client
	 * @param clientData client information it passed in on registration
	 */
	protected void performPreUnregistrationTasks(Address clientAddr, ClientInfo clientData) {
		// Default behavior is to do nothing.
	}

	/**
	 * Takes care of any tasks necessary to do after a client is unregistered.
	 * Called while <code>this.clients</code> is locked.
	 * 
	 * @param clientAddr the address of the client
	 * @param clientData client information it passed in on registration
	 */
	protected void performPostUnregistrationTasks(Address clientAddr, ClientInfo clientData) {
		// Default behavior is to do nothing.
	}
	
	/**
	 * Returns whether to allow this action to be performed.
	 * 
	 * @param sender the sender of this action
	 * @param action the action in question
	 * @return <code>true</code> if action should be allowed,
	 * <code>false</code> otherwise
	 */
	protected abstract boolean isActionAllowed(Address sender, Action action);
	
	/**
	 * Returns whether to broadcast this action to the clients.
	 * This method is called while the client list is locked.
	 * 
	 * @param sender the sender of this action
	 * @param action the action in question
	 * @return <code>true</code> if the result of this action should
	 * be broadcast to any listening clients, or <code>false</code> if not
	 */
	protected abstract boolean shouldBroadcast(Address sender, Action action);
	
	/**
	 * Hook for anything else that should be done
	 * once an action has been performed.
	 * 
	 * @param address the source of the action
	 * @param action the action that was performed
	 */
	protected void performPostActionTasks(Address address, Action action) { }
	
	/**
	 * Hook for anything else that should be done
	 * before a server shuts down.
	 */
	protected void performFinalCleanupTasks() { }
	
	
// Helper methods
	
	/**
	 * Updates the user list file if it is specified and if this
	 * server is not shutting down.
	 */
	private void updateUserListFile() {
    	// Called from places that already hold the clients lock, so the client set cannot change
    	// while it is written.
    	if ((userListFile != null) && !shuttingDown) {
    		// Keep a file that contains a list of all connected clients.
    		if (facAddress != null) {
		    	try {
					// The file is written only while the file access controller grants the lock.
					// Each write replaces the whole file with one client name per line.
					if (faTransceiver.lock(facAddress, userListFile, true, 5)) {
						FileWriter fileOut = new FileWriter(userListFile);
						Iterator<Address> addresses = this.clients.keySet().iterator();
						while (addresses.hasNext()) {
							fileOut.write(this.clients.get(addresses.next()).getName() + "\n");
						}
						fileOut.flush();
						fileOut.close();
						faTransceiver.unlock(facAddress, userListFile);
					} else {
				    	Logger.logProblem("Unable to update user list file because file could not be locked.");
				    }
				} catch (Exception e) {
			    	Logger.logProblem("Problem while attempting to update user list file: " + e);
				}
			} else {
		    	Logger.logProblem("Unable to update user list file because file access controller is " +
		    					  "not available.");
			}
		}
	}
	
	/**
	 * Returns whether this action should be performed.
	 * 
	 * @param sender the sender of this action, or <code>null</code> if
	 * the action has not been initiated by any one machine
	 * @param item the broadcast item in question
	 * @param action the broadcast action in question
	 * @return <code>true</code> if the action should be allowed,
	 * <code>false</code> otherwise
	 */
	private boolean shouldActionBePerformed(Address sender, BroadcastItem item, Action action) {
		// Checks run in this order: server state, then item type, then whether the sender is
		// registered, then the subclass rule. A null sender skips the registration check.
		if (shuttingDown || !initialized || ((item != null) && !itemClass.isInstance(item))) {
			Logger.logDebug("Rejecting " + action.toString() + " by " + sender + " because " +
							(shuttingDown ? "server is shutting down." :
											(!initialized ? "server is not initialized." :
											 				"item is of incorrect type.")));
			return false;
		} else if ((sender != null) && (clients.get(sender) == null)) {
			Logger.logDebug("Rejecting " + action.toString() +
							" because instigator " + sender + " is unregistered.");
			return false;
		} else if (!isActionAllowed(sender, action)) {
			Logger.logDebug("Rejecting " + action.toString() +
							" by " + sender + " for subclass-specific reason.");
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Returns whether this action should be performed.
	 * 
	 * @param sender the sender of this action
	 * @param items the items in question for this action
	 * @param action the broadcast action in question
	 * @return <code>true</code> if the action should be allowed,
	 * <code>false</code> otherwise
	 */
	private boolean shouldActionBePerformed(Address sender, BroadcastItem[] items, Action action) {
		if (shuttingDown || !initialized) {
			Logger.logDebug("Rejecting " + action.toString() +
							" by " + sender + " because " +
							(shuttingDown ? "server is shutting down." :
											"server is not initialized."));
			return false;
		} else {
			int k;
			// Stops at the first non-null item of the wrong class. Null entries are accepted.
			for (k = 0; k < items.length; k++) {
				if ((items[k] != null) && !itemClass.isInstance(items[k])) break;
			}
			if (k < items.length) {
				Logger.logDebug("Rejecting " + action.toString() +
								" by " + sender + " because at least one item is of " +
								"incorrect type.");
				return false;
			} else if ((sender != null) && (clients.get(sender) == null)) {
				Logger.logDebug("Rejecting " + action.toString() +
								" because instigator " + sender + " is unregistered.");
				return false;
			} else if (!isActionAllowed(sender, action)) {
				Logger.logDebug("Rejecting " + action.toString() +
								" by " + sender + " for subclass-specific reason.");
				return false;
			} else {
				return true;
			}
		}
	}
	
	/**
	 * Handles a new client's attempt to connect, allowing only one
	 * connection attempt at a time.
	 * 
	 * @param client the new client trying to connect
	 * @param source the source through which the dispatcher asked this client
	 * to contact it
	 * @param clientData client information received as part of the connection
	 * attempt
	 * @return <code>true</code> if the connection should continue,
	 * <code>false</code> otherwise
	 */
	private boolean handleClientConnection(Address client, Address source, ClientInfo clientData) {
		// Connection attempts are serialized on a separate monitor, so a client waiting its turn
		// does not hold the clients lock and block broadcasts.
		synchronized (connectionAttempt) {
			while (!this.shuttingDown && connectionBeingAttempted) {
				long timeWaitingStarted = System.currentTimeMillis();
				try {
					connectionAttempt.wait(30000);
				} catch (Exception interrupt) {
					Logger.logBug("Wait for connection being attempted to finish interrupted.", interrupt);
					// After an interruption the loop re-checks the flag and starts a new timed
					// wait.
					continue;
				}
				// Each wait starts a fresh 30-second timer. A wakeup after the previous attempt
				// finishes lets this one proceed. A wakeup that finds another attempt still
				// running re-waits, unless that single wait itself lasted over 30 seconds, in
				// which case this client is rejected.
				if (System.currentTimeMillis() - timeWaitingStarted > 30000) {
					Logger.logProblem("Timed out while waiting for other client connection " +
									  "to complete; connection attempt by this client will " +
									  "be rejected.");
					return false;
				}
			}
			// During shutdown the flag is left alone. That is why the rejection path below clears
			// it only if it is set.
			if (!this.shuttingDown) {
				connectionBeingAttempted = true;
			}
		}
		
		if (this.shuttingDown || !this.initialized) {	
			// Refuse connection.
			Logger.logDebug("Rejecting new client " + client + " because server is " +
							(this.shuttingDown ? "shutting down" : "not yet initialized") + ".");
			synchronized (connectionAttempt) {
				if (connectionBeingAttempted) {
					connectionBeingAttempted = false;
					connectionAttempt.notifyAll();
				}
			}
			return false;
		} else if (!this.canClientRegister(client, clientData)) {
			// Refuse connection because subclass refuses it.
			Logger.logDebug("Rejecting new client " + client + " for subclass-specific reason.");
			synchronized (connectionAttempt) {
				connectionBeingAttempted = false;
				connectionAttempt.notifyAll();
			}
			return false;
		} else {
			// All registration state is created under the clients lock. Until this block ends, no
			// action can be broadcast to the client and no request from it can be handled against
			// half-built state.
			synchronized (clients) {
				Logger.logDebug("Adding new client " + client + ".");
				clients.put(client, clientData);
				transceiver.startReceivingMessages(client, source);
				// Don't consider client ready for messages until it has requested both
				// items and parameters.
				readyToReceive.put(client, System.currentTimeMillis());
				hasNotRequestedItems.add(client);
				hasNotRequestedParams.add(client);
				// The queue collects actions until the ready-to-receive notification, which drains
				// it in order.
				messageQueuesForUnreadyClients.put(client, new LinkedList<Action>());
				updateUserListFile();
				performPostRegistrationTasks(client, clientData);
			}
			synchronized (connectionAttempt) {
				connectionBeingAttempted = false;
				connectionAttempt.notifyAll();
			}
			return true;
		}
	}

	/**
	 * Returns shadow copies of all items to the client and queues
	 * modification actions carrying each item's components for
	 * delivery once the client is ready to receive messages.
	 * 
	 * @param client the client in question
	 * @return the items to send to that client
	 */
	private GetItemsIndividuallyMessage handleRequestForItemsIndividually(Address client) {
		ArrayList<BroadcastItem> shadowCopies = new ArrayList<BroadcastItem>();
		LinkedList<Action> messageQueue = null;
		LinkedList<Action> componentActions = null;
		
		synchronized (clients) {
			// Removed under the same lock as the snapshot is taken, so later actions are queued
			// after the component actions and earlier ones are already reflected in the shadow
			// copies.
			hasNotRequestedItems.remove(client);
			// An unregistered client still receives shadow copies, but no component actions are
			// queued for it.
			if (clients.get(client) == null) {
				Logger.logDebug("Cannot send component items back to client " +
								client + " because client " + "has not registered.");
				messageQueue = null;
			} else {
				// Queue up the initial setup messages for this client to
				// ensure that it gets them in order
				messageQueue = messageQueuesForUnreadyClients.get(client);
				componentActions = new LinkedList<Action>();
			}
			for (int i = 0; i < this.items.size(); i++) {
				BroadcastItem item = this.items.get(i);
				shadowCopies.add(item.createShadowCopy());
				if (messageQueue != null) {
					// breakDownIntoComponents is expected to return an array whose element 0 is a
					// BroadcastItem[] and element 1 is an int[] of at least the same length. Each
					// component becomes a ModificationAction with the matching int as its second
					// argument.
					Object[] components = item.breakDownIntoComponents();
					BroadcastItem[] componentItems = (BroadcastItem[]) components[0];
					int[] positions = (int[]) components[1];
					for (int j = 0; j < componentItems.length; j++) {
						componentActions.add(new ModificationAction(
								componentItems[j], positions[j]));
					}
				}
			}
			if (messageQueue != null) {
				// Component actions for all items are appended together after the loop, so they
				// follow the shadow copies in list order.
				messageQueue.addAll(componentActions);
			}
	    }
		
	    return new GetItemsIndividuallyMessage(shadowCopies);
	}

	/**
	 * Queues all items in batches for delivery to the client once it
	 * is ready to receive messages.
	 * 
	 * @param client the client in question
	 * @param numPerBatch the maximum number of items to send per batch
	 * @param fromEnd whether the batches are to be queued in reverse order
	 * @param compress whether the batches are to be compressed
	 * @return the reply to send to that client
	 */
	private GetItemsByBatchesMessage handleRequestForItemsByBatches(Address client, int numPerBatch,
																	boolean fromEnd, boolean compress) {
		int numberTotalItems = 0;
		LinkedList<Action> messageQueue = null;
		
		synchronized (clients) {
			// Cleared in the same locked block that builds the batches. An action broadcast before
			// this point is already in the batches, and one broadcast after it is queued behind
			// them.
			hasNotRequestedItems.remove(client);
			if (clients.get(client) == null) {
				Logger.logDebug("Cannot send component items back to client " +
								client + " because client " + "has not registered.");
				// An unregistered client gets a reply with a total of zero and has nothing queued.
				return new GetItemsByBatchesMessage(numPerBatch, fromEnd, compress, 0);
			}
			
			// Queue up the initial setup messages for this client to
			// ensure that it gets them in order
			messageQueue = messageQueuesForUnreadyClients.get(client);
			LinkedList<BatchPopulateAction> batches = new LinkedList<BatchPopulateAction>();
			
			numberTotalItems = items.size();
			// Splits the list into batches of numPerBatch items. Only a final partial batch is
			// shorter, sized by the remainder: 10 items with numPerBatch 4 give batches of 4, 4
			// and 2. When the count divides evenly, every batch is full.
			for (int i = 0; i < items.size(); i += numPerBatch) {
				BroadcastItem[] arrayBatch =
						new BroadcastItem[(i + numPerBatch > items.size() ? items.size() % numPerBatch : numPerBatch)];
				for (int j = 0; j < arrayBatch.length; j++) {
					arrayBatch[j] = items.get(i + j);
				}
				BatchPopulateAction batch = new BatchPopulateAction(
						BatchPopulateAction.serialize(arrayBatch, compress),
						arrayBatch.length, compress, fromEnd);
				// With fromEnd set, each new batch goes to the front. The queue then delivers the
				// batch holding the last items first, and the batch holding the first items last.
				if (fromEnd) {
					batches.addFirst(batch);  // Put at front of queue, so reverse order
				}else {
					batches.add(batch);
				}
			}
			messageQueue.addAll(batches);
	    }
		
	    return new GetItemsByBatchesMessage(numPerBatch, fromEnd, compress, numberTotalItems);
	}
	
	/**
	 * Handles a client notifying this server that it is ready to receive
	 * messages.
	 * 
	 * @param client the client that is ready to receive messages
	 */
	private void handleClientReadyToReceiveNotification(Address client) {
		// Notifications that arrive before setInitialized are ignored. The client's timeout keeps
		// running.
		if (!initialized) {
			Logger.logDebug("Doing nothing with ready-to-receive notification from " + client +
							" because server is not yet initialized.");
			return;
		}
		
		LinkedList<Action> messageQueue = null;
		
		synchronized (clients) {
			if (clients.get(client) == null) {
				Logger.logDebug("Cannot set ready-to-receive flag for client " + client +
								"because client is not registered.");
				return;
			} else if (readyToReceive.get(client) == null) {
				Logger.logDebug("Cannot set ready-to-receive flag for client " + client +
								"because client already timed out.");
				return;
			} else {
				Logger.logEvent("Client " + client + " is ready to receive messages.");
				// Replacing the Long timestamp with a Boolean stops the timeout check in
				// notifyClients from applying to this client.
				readyToReceive.put(client, new Boolean(true));
				// Send all queued messages.
					messageQueue = messageQueuesForUnreadyClients.remove(client);
					if (messageQueue != null) {
						while (messageQueue.size() > 0) {
							((ClientServerTransceiver) this.transceiver).send(client, new ActionMessage(
									messageQueue.removeFirst()));
						}
					}
				}
	    }
	}
	
	/**
	 * Removes the specified client from the set of active clients.
	 * 
	 * @param client the address of the client to remove
	 */
	private void handleClientDisconnection(Address client) {
		// Disconnections that arrive before setInitialized are ignored, and the client's records
		// stay in place.
		if (!initialized) {
			Logger.logDebug("Rejecting client " + client + " disconnect " +
							"because server is not yet initialized.");
			return;
		}
		
		// Disconnecting an address that is not registered only logs a message. The shutdown and
		// connection-attempt notifications still happen.
		synchronized (clients) {
			if (clients.get(client) == null) {
				Logger.logDebug("Cannot disconnect client " + client + " because client is not registered.");
			} else {
				Logger.logEvent("Removing client " + client + ".");
				ClientInfo clientInfo = clients.get(client);
				// The pre-unregistration hook runs while the client's entries still exist. The
				// post-unregistration hook runs after every record of the client, including the
				// user list file entry, has been removed.
				performPreUnregistrationTasks(client, clientInfo);
				transceiver.stopReceivingMessages(client);
				messageQueuesForUnreadyClients.remove(client);
				hasNotRequestedItems.remove(client);
				hasNotRequestedParams.remove(client);
				readyToReceive.remove(client);
				clients.remove(client);
				updateUserListFile();
				performPostUnregistrationTasks(client, clientInfo);
			}
			// Notify the server's shutdown method in case this client is
			// the last one to exit (notification will be ignored if this is
			// not a shutdown).
			if (shuttingDown && (clients.size() == 0)) {
				clients.notifyAll();
			}
			System.gc();
		}
			// Notify anyone attempting to add a new client to proceed
			// so that it may either attempt to timeout or attempt to
			// synchronize on clients and add a new client right now.
			synchronized (connectionAttempt) {
				connectionAttempt.notifyAll();
			}
	}
	
}
