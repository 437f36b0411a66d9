/*
 * Every file message comes in through ControllerTransceiver, which hands it to one of lock,
 * unlock, read, write, delete or unregister. Those methods share the locks map and the users set,
 * and they all synchronize on locks. Each request names a file, which is made absolute first, so
 * two spellings of one path share their locks. The lock rule lives in isAllowed. Each request
 * except unlock gets a succeeded or failed reply through reply, matched to the request by its
 * message id.
 */
package fsl.net;

import fsl.util.Logger;
import fsl.util.StandardInputProcessor;
import fsl.util.StandardInputReceiver;
import fsl.util.SystemProperties;
import fsl.util.Version;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The file access controller: a dispatchable of type "fileAccessController"
 * through which the servers of a machine share files (user lists, baseline
 * and point files).  Its users, FileAccessTransceivers, get read (shared) or
 * read/write (exclusive) locks on files from it, and have it read, write and
 * delete files; whatever another user's lock forbids is refused.  Its main
 * registers it with the dispatchers named on the command line (the local
 * host at port fxc.dispatcher.port if none) and runs until standard input
 * closes, when it tells its users that it is shutting down.
 */
public final class FileAccessController implements DispatchableTransceiverUser, StandardInputReceiver {

    /** The type under which the controller registers with dispatchers. */
    public static final String TYPE_NAME = "fileAccessController";

    /** The transceiver of the controller, which hands file messages to it. */
    private static final class ControllerTransceiver extends DispatchableTransceiver {
	private FileAccessController controller;

	ControllerTransceiver(FileAccessController controller) {
	    super(TYPE_NAME, System.getProperty("fxc.identifier"), 1, 4, 2, controller);
	    this.controller = controller;
	}

	/**
	 * The superclass sees each message first and handles the transceiver's own protocol; only
	 * messages it declines reach the file dispatch below.
	 */
	boolean handleReceivedMessage(Communicator.Message message) {
	    if(super.handleReceivedMessage(message)) return true;
	    else if(message instanceof Communicator.FileLockRequestMessage) controller.lock((Communicator.FileLockRequestMessage)message);
	    else if(message instanceof Communicator.FileUnlockMessage) controller.unlock((Communicator.FileUnlockMessage)message);
	    else if(message instanceof Communicator.FileReadRequestMessage) controller.read((Communicator.FileReadRequestMessage)message);
	    else if(message instanceof Communicator.FileWriteRequestMessage) controller.write((Communicator.FileWriteRequestMessage)message);
	    else if(message instanceof Communicator.FileDeleteRequestMessage) controller.delete((Communicator.FileDeleteRequestMessage)message);
	    else if(message instanceof Communicator.UnregisterFileAccessUserMessage) controller.unregister(message.source);
	    else {
		Logger.logProblem("Received unexpected message " + message + ", so discarding it.");
		// False is returned only for a message no branch recognised; every file message counts as
		// handled even when its request is refused.
		return false;
	    }
	    return true;
	}
    }

    private ControllerTransceiver transceiver;

    /** The dispatchers with which the controller is registered. */
    private HashSet<Address> dispatchers = new HashSet<Address>();

    /** The users that have been dispatched to the controller. */
    private HashSet<Address> users = new HashSet<Address>();

    /** For each locked file, its lock holders and whether each holds a read/write lock. */
    private HashMap<File, HashMap<Address, Boolean>> locks = new HashMap<File, HashMap<Address, Boolean>>();

    /** The entry point of the file access controller application.
      */
    public static void main(String[] args) {
	Logger.initialize("fileAccessController");
	Logger.logDebug("Starting file access controller (version " + Version.getVersion() + ").");

	FileAccessController controller = new FileAccessController(args);
	// run blocks reading standard input; when the input closes, standardInputClosed ends the
	// process.
	new StandardInputProcessor(controller).run();
    }

    private FileAccessController(String[] args) {
	transceiver = new ControllerTransceiver(this);

	ArrayList<URL> urls = URL.getURLs(args, 1129);
	ArrayList<Address> addresses = new ArrayList<Address>();
	for(int i = 0; i < urls.size(); i++) addresses.add(new Address(urls.get(i), "dispatcher"));
	if(addresses.size() == 0) addresses.add(new Address(SystemProperties.getPropertyAsInteger("fxc.dispatcher.port", 1129), "dispatcher"));
	for(int i = 0; i < addresses.size(); i++) {
	    // The path runs from this controller to the dispatcher, and path[1] is the dispatcher
	    // itself.
	    Address[] path = new Address[] { transceiver.getAddress(), addresses.get(i) };
	    try {
		transceiver.registerWithDispatcher(path[1], path);
		dispatchers.add(path[1]);
		Logger.logDebug("Registered with " + path[1] + ".");
	    } catch(Exception e) {
		// A dispatcher that refuses is not added to dispatchers, so shutdown does not try to
		// unregister from it.
		Logger.logProblem("Connection to " + path[1] + " refused: " + e);
	    }
	}
    }

    public void standardInputClosed() {
	Logger.logDebug("Shutting down.");
	Iterator<Address> i = dispatchers.iterator();
	while(i.hasNext()) {
	    Address dispatcher = i.next();
	    // Unregistering comes first so that dispatchers stop sending new users before the current
	    // ones are told of the shutdown.
	    try {
		transceiver.unregisterWithDispatcher(dispatcher, new Address[] { transceiver.getAddress(), dispatcher });
	    } catch(Exception e) {
		Logger.logProblem("Unregistration with " + dispatcher + " refused: " + e);
	    }
	}
	// The users set is iterated under the same monitor that allowDispatchToClient and unregister
	// use to change it.
	synchronized(locks) {
	    i = users.iterator();
	    while(i.hasNext()) {
		Address user = i.next();
		try {
		    transceiver.sendNow(new Communicator.FileAccessControllerShuttingDownMessage(transceiver.getAddress(), user, transceiver.getMessageIdentifier()));
		} catch(Exception e) {
		    Logger.logProblem("Could not tell " + user + " of shutdown: " + e);
		}
	    }
	}
	// The process exits even if some unregistrations or notices failed.
	System.exit(0);
    }

//
// Methods - File messages
//

    /** Returns whether a user may use a file, for writing or for reading only,
      * given the locks other users hold on it.
      */
    private boolean isAllowed(File file, Address user, boolean write) {
	// Example: if the holders are {A: read, B: read/write}, A is refused both reading and writing
	// because of B. If the holders are {B: read}, A may read but not write. A user's own lock
	// never blocks it.
	HashMap<Address, Boolean> holders = locks.get(file);
	if(holders != null) {
	    for(Address holder : holders.keySet()) {
		if(!holder.equals(user) && (write || holders.get(holder))) return false;
	    }
	}
	return true;
    }

    void lock(Communicator.FileLockRequestMessage message) {
	File file = message.file.getAbsoluteFile();
	boolean granted;
	synchronized(locks) {
	    // Checking and recording happen under one lock, so two users cannot both be granted
	    // conflicting locks.
	    granted = isAllowed(file, message.source, message.write);
	    if(granted) {
		if(locks.get(file) == null) locks.put(file, new HashMap<Address, Boolean>());
		// A repeated request overwrites the holder's flag. A sole holder can therefore move from a
		// read lock to a read/write lock, or back.
		locks.get(file).put(message.source, message.write);
	    }
	}
	Logger.logEvent((granted ? "Granting " : "Denying ") + (message.write ? "read/write" : "read") + " lock of " + file + " to " + message.source + ".");
	reply(granted ? new Communicator.FileLockGrantedMessage(transceiver.getAddress(), message.source, message.id, message.file)
		      : new Communicator.FileLockDeniedMessage(transceiver.getAddress(), message.source, message.id, message.file));
    }

    /**
     * Unlocking a file the user does not hold does nothing and sends no reply.
     */
    void unlock(Communicator.FileUnlockMessage message) {
	File file = message.file.getAbsoluteFile();
	synchronized(locks) {
	    HashMap<Address, Boolean> holders = locks.get(file);
	    if(holders != null && holders.remove(message.source) != null) {
		Logger.logEvent("Unlocking " + file + " for " + message.source + ".");
		// Empty entries are dropped so that isAllowed sees no holders and the map does not keep
		// files nobody locks.
		if(holders.isEmpty()) locks.remove(file);
	    }
	}
    }

    void read(Communicator.FileReadRequestMessage message) {
	File file = message.file.getAbsoluteFile();
	byte[] contents = null;
	synchronized(locks) {
	    try {
		// Reading needs no lock of the user's own; only another user's read/write lock blocks it.
		// An empty file yields an empty array, which still counts as success.
		if(isAllowed(file, message.source, false)) contents = Files.readAllBytes(file.toPath());
	    } catch(Exception e) {
		Logger.logProblem("Could not read " + file + " for " + message.source + ": " + e);
	    }
	}
	// A null result covers both a refusal and an I/O failure, and the requester gets the same
	// failed reply for either.
	reply(contents != null ? new Communicator.FileReadSucceededMessage(transceiver.getAddress(), message.source, message.id, message.file, contents)
			       : new Communicator.FileReadFailedMessage(transceiver.getAddress(), message.source, message.id, message.file));
    }

    void write(Communicator.FileWriteRequestMessage message) {
	File file = message.file.getAbsoluteFile();
	boolean written = false;
	synchronized(locks) {
	    // Writing is refused if any other user holds any lock; the writer does not need to hold a
	    // lock itself.
	    if(isAllowed(file, message.source, true)) {
		try {
		    // FileOutputStream creates the file or truncates it, so the contents replace whatever
		    // was there.
		    FileOutputStream out = new FileOutputStream(file);
		    out.write(message.contents);
		    out.close();
		    written = true;
		} catch(Exception e) {
		    Logger.logProblem("Could not write " + file + " for " + message.source + ": " + e);
		}
	    }
	}
	reply(written ? new Communicator.FileWriteSucceededMessage(transceiver.getAddress(), message.source, message.id, message.file)
		      : new Communicator.FileWriteFailedMessage(transceiver.getAddress(), message.source, message.id, message.file));
    }

    void delete(Communicator.FileDeleteRequestMessage message) {
	File file = message.file.getAbsoluteFile();
	boolean deleted;
	synchronized(locks) {
	    // The check short-circuits, so the file is not touched when it is refused. A file that
	    // does not exist makes delete return false, and a failed reply is sent.
	    deleted = isAllowed(file, message.source, true) && file.delete();
	}
	reply(deleted ? new Communicator.FileDeleteSucceededMessage(transceiver.getAddress(), message.source, message.id, message.file)
		      : new Communicator.FileDeleteFailedMessage(transceiver.getAddress(), message.source, message.id, message.file));
    }

    /** Forgets a user and releases its locks. */
    void unregister(Address user) {
	Logger.logEvent("Unregistering " + user + " and releasing its locks.");
	synchronized(locks) {
	    users.remove(user);
	    // An explicit iterator lets emptied entries be removed while walking the map.
	    Iterator<HashMap<Address, Boolean>> i = locks.values().iterator();
	    while(i.hasNext()) {
		HashMap<Address, Boolean> holders = i.next();
		holders.remove(user);
		if(holders.isEmpty()) i.remove();
	    }
	}
    }

    /**
     * A send failure is only logged; the request is not retried.
     */
    private void reply(Communicator.QueryResponseMessage message) {
	try {
	    transceiver.sendNow(message);
	} catch(Exception e) {
	    Logger.logProblem("Could not send " + message + ": " + e);
	}
    }

//
// Methods - Transceiver user
//

    public boolean allowDispatchToClient(Address dispatcher, Address client, Address previousTarget, ClientInfo info) {
	Logger.logEvent("Accepting file access user " + client + ".");
	synchronized(locks) {
	    // Every client is accepted. It is recorded under the locks monitor because shutdown and
	    // unregister read and change users under it.
	    users.add(client);
	}
	return true;
    }

    public boolean respondToPing(Address source) {
	return true;
    }

    public void handleMessageArrival(Address source, Serializable body) {
	Logger.logProblem("Received unexpected message " + body + " from " + source + "; ignoring.");
    }

    public Serializable handleQueryArrival(Address source, Serializable body) {
	Logger.logProblem("Received unexpected query " + body + " from " + source + "; ignoring.");
	return null;
    }

    public void handleBrokenConnection(Address user, Exception exception) {
	Logger.logProblem("Connection to " + user + " broken: " + exception);
	unregister(user);
    }

    public void handleMessageDeliveryFailure(Address[] targets, Address intendedRecipient, Serializable body, Exception failure) {
	Logger.logProblem("Message to " + targets[0] + " could not be delivered by " + intendedRecipient + ": " + failure);
	// targets[0] is taken as the user who could not be reached, and its locks are released as if
	// it had unregistered.
	unregister(targets[0]);
    }

    public void handleDispatcherShuttingDown(Address dispatcher) {
	Logger.logEvent("Dispatcher " + dispatcher + " is shutting down.");
	// Forgetting the dispatcher keeps shutdown from trying to unregister from it.
	dispatchers.remove(dispatcher);
    }

    public void handleBrokenConnectionToDispatcher(Address dispatcher, Exception exception) {
	Logger.logProblem("Connection to " + dispatcher + " broken: " + exception);
	dispatchers.remove(dispatcher);
    }
}
