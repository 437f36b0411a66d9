package fsl.broadcast;

import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.net.ClientTransceiver;
import fsl.net.ClientTransceiverUser;
import fsl.net.MessageException;
import fsl.net.URL;
import fsl.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A single object that is disseminated over the network among several applications.
 * 
 * Currently this classes does not support the possibility of rollbacks when operations cannot be performed on the
 * server. If something is removed on the server but not the client, for example, then it should be removed from the
 * client on the client, too. These issues should be resolved by subclasses.
 * 
 * 
 ******************************************************************************/
public abstract class BroadcastClient implements BroadcastParticipant, ClientTransceiverUser
{
	// Constants ////////////////////////////////////////////////////

	/**
	 * A constant passed to connect(...) to request all network requests to be synchronous; it is not recommended that
	 * this is ever used for anything other than testing.
	 */
	public static final int SYNCH_IMMEDIATE = 0;

	/**
	 * A constant passed to connect(...) to request synchronous initialization after asynchronous item requests.
	 */
	public static final int ASYNCH_INDIVIDUAL = 1;

	/**
	 * A constant passed to connect(...) to request asynchronous initialization using batches of items.
	 */
	public static final int ASYNCH_BATCH = 2;

	// Attributes ///////////////////////////////////////////////////

	// The server address and a lock on that server address
	private Object serverLock;
	/**
	 * Null whenever not connected. Action methods send only while it is set, and notification
	 * methods ignore the server while it is null. It is written under serverLock.
	 */
	private Address server;

	// The list of items
	private ArrayList<BroadcastItem> items;

	// The capacity of the list of items
	private int itemsCapacity;

	// The parameters
	private HashMap<String, Serializable> parameters;

	// The undo and redo stacks
	private int undoLevels;
	/**
	 * Index 0 is the most recent entry. Both stacks are null when undoLevels is zero, and they are
	 * guarded by the items monitor.
	 */
	private ArrayList<Action> undoStack;
	private ArrayList<Action> redoStack;

	// The type of the client and the client transceiver
	private String type;
	private ClientTransceiver transceiver;

	// Constructors /////////////////////////////////////////////////

	/**
	 * The constructor specifying the name of of the host (if no second argument is passed to main) or the client simple
	 * name (if two arguments are passed to main; can also be "" if this is a server, in which case this client is
	 * considered a 'silent partner').
	 * <P>
	 * This constructor does not support undoing.
	 * 
	 * @param type the simple name of the type of client (From an example application created from the template,
	 *            "Sequence" is the type)
	 * @param name the name of the host to which the client transceiver using this broadcast client is connecting or on
	 *            which it is serving
	 */
	public BroadcastClient(String type, String name)
	{
		// Zero undo levels leaves both stacks null, so undo() and redo() always return false.
		this(type, name, 0);
	}

	/**
	 * The constructor specifying the name of of the host (if no second argument is passed to main) or the client simple
	 * name (if two arguments are passed to main; can also be "" if this is a server, in which case this client is
	 * considered a 'silent partner').
	 * 
	 * @param type the simple name of the type of client (From an example application created from the template,
	 *            "Sequence" is the type)
	 * @param name the name of the host to which the client transceiver using this broadcast client is connecting or on
	 *            which it is serving
	 * @param undoLevels the number of undo levels to have able; if this parameter is zero, then undo/redo is assumed to
	 *            be unsupported and will not be available.
	 */
	public BroadcastClient(String type, String name, int undoLevels)
	{
		// Remember the type
		this.type = type;

		// Remember the undo levels and create the undo stacks
		this.undoLevels = undoLevels;
		// Any nonzero value enables undo. Only positive values cap the depth in addToUndo, so a
		// negative value gives unbounded stacks. With zero, both stacks stay null, and every undo
		// method checks for that.
		if(undoLevels != 0)
		{
			undoStack = new ArrayList<Action>();
			redoStack = new ArrayList<Action>();
		}

		// Create the server lock
		serverLock = new Object();

		// Create the items list and the parameters hash map
		items = new ArrayList<BroadcastItem>();
		// The transceiver is created last, so every other field is set before this object is
		// passed to it as its user. It is named type + "Client", and connect asks the dispatcher
		// for type + "Server".
		parameters = new HashMap<String, Serializable>();

		// Create the client transceiver
		transceiver = new ClientTransceiver(type + "Client", name, this);
	}

	// Connection Methods ///////////////////////////////////////////

	/**
	 * Requests an instance of the server type from the dispatcher and stores it in server. The string passed as a
	 * parameter should contain the path to the shared object relative to this server's file root. If it is unsuccessful
	 * in making the connection, server will be set to null.
	 * 
	 * @param serverAddresses the address of each server in the list. The dispatcher's server address must be the last
	 *            server in the list, and the semantics of the list is that each server aside from the final one is
	 *            connected to by at least one of the servers that is later in the list.
	 * @param filePath the path to the shared object relative to this server's file root.
	 * @param measure an optional ClientInfo containing information about this client for the dispatcher to use in
	 *            load-balancing
	 * @param initializationMode one of SYNCH_IMMEDIATE (synchronously fetch everything from the server and initialize
	 *            with the result), ASYNCH_INDIVIDUAL (initialize using a list fetched synchronously by item, using the
	 *            abstract non-batch item initialization method), or ASYNCH_BATCH (initialize using a list fetched and
	 *            populated asynchronously by batch, using the abstract batch initialization methods)
	 * @param batchSize the size of batches in which to initialize
	 * @param forward a boolean indicating whether to fetch items in a forward order (true) or backward order (false)
	 * @param compression a boolean indicating whether to use simple compression
	 * @return a MessageException upon failure to connect and null upon success
	 */
	public final MessageException connect(URL[] serverAddresses, String filePath, ClientInfo measure,
		int initializationMode, int batchSize, boolean forward, boolean compression)
	{
		// Variable declarations
		Address[] addresses;
		Exception e;
		int i;

		// Disconnect (if a connection is already established, disconnect will execute and do things properly)
		disconnect();

		// Fill in the addresses field in the message
		addresses = new Address[serverAddresses.length + 1];
		// Slot 0 is this client's own address. The remaining slots wrap the given URLs in order,
		// all as repeaters except the last, which is the dispatcher. For example, two URLs give
		// [this client, repeater at URL 0, dispatcher at URL 1]. serverAddresses must hold at
		// least one URL, since its last element is read throughout.
		for(i = 0; i < addresses.length; i++)
		{
			if(i == 0)
				addresses[i] = transceiver.getAddress();
			else
			{
				addresses[i] = new Address(serverAddresses[i - 1], (i != addresses.length - 1)
					? "repeater"
					: "dispatcher");
			}
		}

		// Try to connect, remembering any exception that occurs
		e = null;
		// The whole sequence, from the dispatcher request to ReadyToReceiveMessage, runs under
		// serverLock, so disconnect() and delivery failures cannot reset server halfway through.
		// The previous connection has already been closed above, so server starts out null here.
		synchronized(serverLock)
		{
			try
			{
				// Log the request and do any tasks needed before connecting
				Logger.logDebug("Requesting " + type + "Server from " + addresses[addresses.length - 1] + ".");
				performPreConnectionTasks(serverAddresses[serverAddresses.length - 1]);

				// Request the creation of an object from the dispatcher
				server = transceiver.getDispatchable(addresses[addresses.length - 1], addresses, type + "Server",
					filePath, measure, false, 30);

				// Get the parameters
				parameters = ((GetParametersMessage)transceiver
					.sendAndWaitForResponse(server, new GetParametersMessage(), 30)).parameters;

				// Initialize the undo stacks
				if(undoStack != null)
				{
					// Undo history from any earlier session is dropped. The parameters and items
					// are replaced by fresh objects from the server rather than updated in place.
					undoStack.clear();
					redoStack.clear();
				}

				// Initialize the list of items according to the initialization mode
				if(initializationMode == ASYNCH_INDIVIDUAL)
				{
					// Request all of the items
					items = ((GetItemsIndividuallyMessage)transceiver
						.sendAndWaitForResponse(server, new GetItemsIndividuallyMessage(), 30)).items;
				}
				else if(initializationMode == ASYNCH_BATCH)
				{
					// Request the number of items; the batches themselves arrive asynchronously
					itemsCapacity = ((GetItemsByBatchesMessage)transceiver.sendAndWaitForResponse(server,
						new GetItemsByBatchesMessage(batchSize, compression, forward), 30)).numItems;
					// In batch mode the list starts empty with room for numItems. batchPopulate
					// fills it from BatchPopulateAction messages that arrive later, and its
					// progress figures are measured against itemsCapacity.
					items = new ArrayList<BroadcastItem>(itemsCapacity);
				}
				else
				{
					// Request all of the items
					items = ((GetItemsSynchronouslyMessage)transceiver.sendAndWaitForResponse(server,
						new GetItemsSynchronouslyMessage(), 30)).items;
				}

				// Do anything required beyond the server piece; the server is told that we are ready to receive
				// actions even if this fails, and the failure is then passed on
				try
				{
					performPostConnectionTasks(serverAddresses[serverAddresses.length - 1]);
				}
				catch(Exception ex)
				{
					// The server is told it may start sending actions even when the subclass step
					// fails. The exception is then rethrown to the outer handler, which reports it
					// and forgets the server.
					transceiver.sendAndWaitForResponse(server, new ReadyToReceiveMessage(), 30);
					throw ex;
				}

				// Tell the server that we're ready to receive actions now that everything is initialized (on both the
				// server and the client end)
				transceiver.sendAndWaitForResponse(server, new ReadyToReceiveMessage(), 30);
			}
			catch(Exception ex)
			{
				Logger.logProblem("A problem occurred while trying to connect to the server: " + ex);
				handleConnectionError(serverAddresses[serverAddresses.length - 1], ex);
				// Clearing server after the error hook has run means that, until the next
				// successful connect, action methods stay local and incoming notifications are
				// ignored.
				server = null;
				e = ex;
			}
		}

		// Return the exception that occured, if any
		if(e != null)
		{
			// Only a MessageException is handed back to the caller. Any other exception is logged
			// as a bug, and the method returns null.
			if(!(e instanceof MessageException))
			{
				Logger.logBug("Exception received is not MessageException.", e);
				return null;
			}
			return (MessageException)e;
		}
		else
			return null;
	}

	/**
	 * Disconnects the client from the server; does nothing if not connected. Destroys any local data such as the undo
	 * stacks.
	 * 
	 * @return whether any disconnection was performed (may be false if there was no connection to be disconnected)
	 */
	public final boolean disconnect()
	{
		// Disconnect
		synchronized(serverLock)
		{
			// Only disconnect if there is a connection
			if(server != null)
			{
				Logger.logDebug("Disconnecting from server.");

				// Do any tasks that need to happen before the connection is severed
				performPreDisconnectionTasks();

				// Close the connection by sending a message to the server to do so
				try
				{
					// The disconnect message goes out with sendNow. A failure is passed to
					// handleDisconnectionError, and the local state is torn down regardless.
					transceiver.sendNow(server, new DisconnectMessage());
				}
				catch(Exception ex)
				{
					Logger.logProblem("A problem occurred while trying to disconnect from the server: " + ex);
					handleDisconnectionError(server, ex);
				}

				// Destroy the server address and local data structures
				server = null;
				// server is already null before the stacks are cleared and the post hook runs, so
				// notifications arriving in that window are ignored.
				if(undoStack != null)
				{
					undoStack.clear();
					redoStack.clear();
				}

				// Do any tasks that need to happen after the connection has been severed
				performPostDisconnectionTasks();
				return true;
			}
			else
				return false;
		}
	}

	// Action Methods ///////////////////////////////////////////////

	/**
	 * Add item to the items list. This method will notify the server that the item has been added if and only if the
	 * client is connected to the server.
	 * 
	 * Preconditions:
	 * 	- The item is not a duplicate of an item already in the list (not checked)
	 * Postconditions:
	 * 	- The item is stored in the list and an undo command is added.
	 * 	- The server (and thus all clients) will be notified that the specified item was added.
	 * 
	 * @param item - the item to be added to the list 
	 */
	public final void add(BroadcastItem item)
	{
		// Variable declarations
		AdditionAction action;

		// Add the item to the list
		Logger.logDebug("Adding item.");
		action = new AdditionAction(item);
		// The undo entry for an addition needs no copy of the list, so its position before the add
		// does not matter. The send happens after the monitor is released so the network call is
		// not made while holding it.
		synchronized(items)
		{
			addToUndo(action, false);
			items.add(item);
		}

		// Notify the server that the item was added
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
	}

	/**
	 * Adds a batch of items to the items list. This method will be more efficient than repeatedly adding items; also,
	 * any items that are null will be ignored. This method will notify the server that the list of items has been
	 * appended if and only if the client is connected to the server.
	 * 
	 * Preconditions:
	 * 	- No parameters is a duplicate of an item already in the list (not checked)
	 * Postconditions:
	 * 	- The items are stored in the list and a batch undo command is added.
	 * 	- The server (and thus all clients) will be notified that the specified item was added.
	 * 
	 * @param items the items to be added to this items list (any items that are null are ignored)
	 */
	public final void add(BroadcastItem[] items)
	{
		// Variable declarations
		MultipleAdditionAction action;
		int i;

		// Add the items to the list
		Logger.logDebug("Adding items.");
		action = new MultipleAdditionAction(items);
		synchronized(this.items)
		{
			addToUndo(action, false);
			for(i = 0; i < items.length; i++)
			{
				// Null entries are skipped here. The undo entry still receives the whole array,
				// and the undo paths skip nulls as well.
				if(items[i] != null)
					this.items.add(items[i]);
			}
		}

		// Notify the server that the item was added
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
	}

	/**
	 * Modifies the pieces of item specified by changes to the corresponding item in this BroadcastObject's list. Do
	 * nothing if the specified item cannot be found in the list. This method will notify the server that the item has
	 * been modified if and only if the client is connected to the server.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The local list and the one in the server now contain the modified the item
	 * 	- No undo/redo information is stored with this action.
	 * 
	 * @param item - The BroadcastItem that reflects the same item in the list but contains the
	 * 			modified information.
	 * @param changes an integer containing a flag for each change that was made; these flags
	 * 			indicate what, if anything about the item changed, and are specified entirely by the
	 * 			item to be replaced and the item replacing it
	 * @return whether the modification was actually made (modifications can be prevented by returning null from the
	 *         createModifiedCopy method of BroadcastItem)
	 */
	public final boolean modify(BroadcastItem item, int changes)
	{
		// Variable declarations
		int index;
		BroadcastItem copy;

		// Return immediately if this item does not actually exist, otherwise replace it locally with a modified copy
		synchronized(items)
		{
			// Lookups go through equals(), so the argument only has to compare equal to the stored
			// item. createModifiedCopy is called on the stored element, with the argument passed
			// in.
			index = items.indexOf(item);
			if(index == -1)
			{
				Logger.logDebug("Cannot find item to modify, so doing nothing.");
				return false;
			}
			// No undo entry is made for modifications, because addToUndo has no inverse for
			// ModificationAction.
			Logger.logDebug("Modifying item.");
			// A null copy leaves the list untouched, and nothing is sent to the server.
			copy = items.get(index).createModifiedCopy(item, changes);
			if(copy == null)
			{
				Logger.logDebug("Item refused to modify itself.");
				return false;
			}
			else
				items.set(index, copy);
		}

		// Notify the server that the item was modified
		if(server != null)
			transceiver.send(server, new ActionMessage(new ModificationAction(item, changes)));
		return true;
	}

	/**
	 * Replaces the specified old item in the client with the specified new item. If the old item cannot be found, the
	 * new item is simply added. If the server is not available, the method still returns.
	 * 
	 * Preconditions:
	 * 	- newItem is not a duplicate of any other item in the list (not checked)
	 * Postconditions:
	 * 	- newItem is on the client and the server, now instead of oldItem, and there is an undo command
	 * 
	 * @param oldItem The old item to be removed from the items list
	 * @param newItem The new item to replace that item
	 */
	public final void replace(BroadcastItem oldItem, BroadcastItem newItem)
	{
		// Variable declarations
		int index;
		ReplacementAction action;

		// Replace oldItem with newItem
		synchronized(items)
		{
			// Find the old item
			index = items.indexOf(oldItem);

			// If the old item could not be found, add the new item, otherwise replace the old item
			if(index == -1)
			{
				Logger.logDebug("Cannot find item to replace, so adding instead.");
				// The fallback adds through add(), which re-enters this monitor (Java monitors are
				// reentrant). It records an AdditionAction undo entry and sends an AdditionAction
				// to the server rather than a replacement.
				add(newItem);
				return;
			}
			else
			{
				Logger.logDebug("Replacing item.");
				action = new ReplacementAction(oldItem, newItem);
				addToUndo(action, false);
				items.set(index, newItem);
			}
		}

		// Notify the server that the item was replaced
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
	}

	/**
	 * This method replaces the items at locations 0 (inclusive) through min(oldItems.length, newItems.length)
	 * (exclusive) and adds whatever newItems is longer than that. If newItems is longer than oldItems, then each of the
	 * oldItem elements in oldItems is replaced in the list by the corresponding element in newItems. If oldItems is
	 * longer, then each of the new items is used to replace the corresponding element in oldItems, and all of the
	 * remaining elements in oldItems are removed. This method will notify the server that the items have been replaced
	 * if and only if the client is connected to the server (but having a connection is not a precondition). This method
	 * is much more efficient than repeatedly removing and adding.
	 * 
	 * Preconditions:
	 * 	- The elements of newItems are not duplicates of any other item in the list (not checked)
	 * Postconditions:
	 * 	- The old items are replaced in the current and the server's list with the new items, and an undo command is
	 *   created with both sets of items.
	 * 
	 * @param oldItems The items in this list to replace with the corresponding new item
	 * @param newItems The items to replace all of the items in oldItems
	 */
	public final void replace(BroadcastItem[] oldItems, BroadcastItem[] newItems)
	{
		// Variable declarations
		MultipleReplacementAction action;
		int index, i;

		// Log the replacement
		Logger.logDebug("Replacing items.");

		// Replace the old items with the new items
		synchronized(items)
		{
			// Replace the old items with the corresponding element in the new items locally
			for(i = 0; i < oldItems.length; i++)
			{
				// Find the old item
				index = items.indexOf(oldItems[i]);

				// If the old item could not be found, add the new item, otherwise replace the old item (or remove it)
				if(index == -1)
				{
					Logger.logDebug("Cannot find item to replace, so adding instead.");
					// A missing old item that has a partner still puts the partner in, at the end
					// of the list rather than in its place.
					if(i < newItems.length)
						items.add(newItems[i]);
				}
				else
				{
					if(i < newItems.length)
						items.set(index, newItems[i]);
					else
					{
						Logger.logDebug("Cannot find new item to replace old item, so removing old item instead.");
						items.remove(index);
					}
				}
			}
			// After the loop i equals oldItems.length, so only the new items beyond the old ones
			// are appended. For example, old [A] and new [A2, B2] turns A into A2 and appends B2.
			// Old [A, B] and new [A2] turns A into A2 and removes B.
			while(i < newItems.length)
				items.add(newItems[i++]);

			// Create the undo command
			action = new MultipleReplacementAction(oldItems, newItems);
			// This undo entry only swaps the two arrays and reads nothing from the list, so it can
			// be made after the list has changed.
			addToUndo(action, false);
		}

		// Notify the server that the items were replaced
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
	}

	/**
	 * Finds the specified item and removes it from the items list, then notifies the server about the removal. Note: if
	 * the item cannot be found in the list, it will not be removed. This method will notify the server that the item has
	 * been removed if and only if the client is connected to the server (but this is not a necessary precondition).
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The specified item is removed from both this and the server's items list and an undo command is added
	 * 
	 * @param item The item that is to be removed
	 * @return true if the item was found, false otherwise
	 */
	public final boolean remove(BroadcastItem item)
	{
		// Variable declarations
		int index;
		RemovalAction action;

		// Find the index of that item
		synchronized(items)
		{
			index = items.indexOf(item);

			// Make sure the item exists; return if it doesn't
			if(index == -1)
			{
				Logger.logDebug("Cannot find item to remove, so doing nothing.");
				return false;
			}

			// Remove the item
			items.remove(index);
			action = new RemovalAction(item);
			addToUndo(action, false);
		}
		Logger.logDebug("Removing item.");

		// Notify the server that the item was removed
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
		return true;
	}

	/**
	 * Removes the specified items from the items list. Any items that are null are ignored. This method will notify the
	 * server that the items have been removed if and only if the client is connected to the server (but having a
	 * connection is not a precondition). This method is much more efficient than repeatedly removing.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The specified items are removed from the current and the server's list, and an undo command is added.
	 * 
	 * @param items the items to remove
	 * @return true if all of the non-null items were found, false otherwise
	 */
	public final boolean remove(BroadcastItem[] items)
	{
		// Variable declarations
		boolean allRemoved;
		MultipleRemovalAction action;
		int index, i;

		// Log the removal
		allRemoved = true;
		Logger.logDebug("Removing items.");

		// Remove the items
		synchronized(this.items)
		{
			// Remove the specified items locally
			for(i = 0; i < items.length; i++)
			{
				// Skip null items
				if(items[i] == null)
					continue;

				// Find the item
				index = this.items.indexOf(items[i]);

				// Make sure the item exists; skip it if it doesn't
				if(index == -1)
				{
					// A missing item makes the result false but does not stop the loop, and the
					// undo entry still lists that item.
					Logger.logDebug("Cannot find one of the items to remove.");
					allRemoved = false;
					continue;
				}

				// Remove the item
				this.items.remove(index);
			}

			// Create the undo command
			action = new MultipleRemovalAction(items);
			addToUndo(action, false);
		}

		// Notify the server that the items were removed
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
		return allRemoved;
	}

	/**
	 * Clear all the items in the items list. This method will notify the server that the items have been cleared if and
	 * only if the client is connected to the server.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- There are no items in the items list on the client or the server, and an undo command is added.
	 */
	public final void clear()
	{
		// Variable declarations
		ClearAction action;

		// Clear the items locally
		Logger.logDebug("Clearing all items.");
		action = new ClearAction();
		synchronized(items)
		{
			// The undo entry is made before clearing because it copies the current list for
			// restoring later.
			addToUndo(action, false);
			items.clear();
		}

		// Notify the server that the items were cleared
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
	}

	/**
	 * Replaces the current list of items with the specified new list of items that is given to this method as a
	 * parameter. This method will notify the server that the items have been repopulated if and only if the client is
	 * connected to the server (but requiring a server is not a precondition). This method is much more efficient than
	 * repeatedly clearing and adding.
	 * 
	 * Preconditions:
	 * 	- Items will not be mutated by the server (not checked)
	 * Postconditions:
	 * 	- The old items are replaced in the current and the server's list with the new items, and an undo command is
	 *   created with both sets of items.
	 * 
	 * @param items The new items list to which to replace the current items list
	 */
	public final void repopulate(ArrayList<BroadcastItem> items)
	{
		// Variable declarations
		RepopulationAction action;

		// Replace this list of items with the specified one
		Logger.logDebug("Repopulating items list.");
		action = new RepopulationAction(items);
		synchronized(this.items)
		{
			// The undo entry must be made before clearing, since it copies the list as it stands
			// so it can be restored later.
			addToUndo(action, false);
			this.items.clear();
			this.items.addAll(items);
		}

		// Notify the server that the items were replaced
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
	}

	/**
	 * Changes the order of the list by removing all the specified items (which do not have to be consecutive) and then
	 * re-adding each item according to the specified position.
	 * 
	 * Preconditions:
	 * 	- items.length == positions.length
	 * 	- The items must be in the list or they will be ignored (not checked)
	 * Postconditions:
	 * 	- The old items are reordered in the client and serve to match the parameters specified in this method, and an
	 * undo command is created with the information necessary to return the items to their original order.
	 * 
	 * @param items The items to reorder
	 * @param positions The positions to which each item should be moved
	 */
	public final void reorder(BroadcastItem[] items, int[] positions)
	{
		// Variable declarations
		MultipleReorderAction action;
		HashMap<BroadcastItem, Integer> positionMap;
		ArrayList<BroadcastItem> itemsList;
		int i;

		// Log the reordering
		Logger.logDebug("Reordering items.");

		// Reorder the items
		itemsList = null;
		positionMap = null;
		synchronized(this.items)
		{
			// Ignore any items that are not in the list now
			itemsList = new ArrayList<BroadcastItem>();
			positionMap = new HashMap<BroadcastItem, Integer>();
			for(i = 0; i < items.length; i++)
			{
				// Membership is decided by equals(), as with every lookup in this class.
				if(this.items.indexOf(items[i]) == -1)
					Logger.logDebug("Cannot find item to reorder, so skipping it.");
				else
				{
					itemsList.add(items[i]);
					positionMap.put(items[i], positions[i]);
				}
			}

			// If there were items that were ignored, create fixed lists of items and locations
			if(items.length != itemsList.size())
			{
				// The arrays are rebuilt only when some items were skipped, so the recorded and
				// sent action holds exactly the items present, each with the position given for
				// it. If an item appears twice and the arrays are rebuilt, both copies take the
				// last position given for it.
				items = new BroadcastItem[itemsList.size()];
				positions = new int[items.length];
				for(i = 0; i < items.length; i++)
				{
					items[i] = itemsList.get(i);
					positions[i] = positionMap.get(items[i]);
				}
			}

			// Create the undo command
			action = new MultipleReorderAction(items, positions);
			// The undo entry is recorded before the list changes because its positions come from
			// the items' current indexes. All listed items are then removed first and inserted one
			// by one in array order. Each position is therefore an index into the list as it
			// stands after the earlier insertions, and it must be no larger than the list's size
			// at that point or add throws IndexOutOfBoundsException. For example, [A, B, C, D]
			// with items [D, A] and positions [0, 1] becomes [B, C], then [D, B, C], then [D, A,
			// B, C].
			addToUndo(action, false);

			// Remove all of the items from the list
			for(i = 0; i < items.length; i++)
				this.items.remove(items[i]);

			// Re-add all of the items back into the list in new positions
			for(i = 0; i < items.length; i++)
				this.items.add(positions[i], items[i]);
		}

		// Notify the server that the items were reordered
		if(server != null)
			transceiver.send(server, new ActionMessage(action));
	}

	/**
	 * Invokes an undo command locally and on the server if the client is connected to the server. If nothing can be
	 * undone, it does nothing. The method returns a boolean indicating whether anything was actually added or removed.
	 * 
	 * Preconditions:
	 * 	- if undo levels is not 0, the addition and removal lists (if not null) will only be iterated through, not
	 *   removed
	 * Postconditions:
	 * 	- Any item that had been added is specifed as removed, and vice versa
	 * 
	 * @param addedList a list of all of the items that will actually have been added as a result of this undo command;
	 *            if addedList is null, it will be ignored
	 * @param removedList a list of all of the items that will actually have been removed as a result of this undo
	 *            command; if removedList is null, it will be ignored
	 * @return true if something was actually undone and false otherwise
	 */
	public final boolean undo(ArrayList<BroadcastItem> addedList, ArrayList<BroadcastItem> removedList)
	{
		// Variable declarations
		Action undo;

		// If there is an undo level to undo, then undo it and create a corresponding redo command
		Logger.logDebug("Undoing an action.");
		synchronized(items)
		{
			// Make sure there is an undo level to undo
			if(undoStack == null || undoStack.size() == 0)
			{
				Logger.logDebug("Cannot find action to undo.");
				return false;
			}

			// Create the redo command and command to undo the specified command
			undo = undoStack.get(0);
			undoStack.remove(0);
			// Added and removed items are gathered before the entry runs, so clear and
			// repopulation report the list as it was before the change.
			getAddedAndRemovedForAction(undo, addedList, removedList);
			// The redo entry is the inverse of the popped entry. It is built before that entry
			// executes because repopulation copies and reorder indexes are read from the current
			// list.
			if(undo instanceof AdditionAction)
				redoStack.add(0, new RemovalAction(((AdditionAction)undo).getItem()));
			else if(undo instanceof MultipleAdditionAction)
				redoStack.add(0, new MultipleRemovalAction(((MultipleAdditionAction)undo).getItems()));
			else if(undo instanceof ReplacementAction)
				redoStack.add(0, new ReplacementAction(((ReplacementAction)undo).getNewItem(),
					((ReplacementAction)undo).getOldItem()));
			else if(undo instanceof MultipleReplacementAction)
				redoStack.add(0, new MultipleReplacementAction(((MultipleReplacementAction)undo).getNewItems(),
					((MultipleReplacementAction)undo).getOldItems()));
			else if(undo instanceof RemovalAction)
				redoStack.add(0, new AdditionAction(((RemovalAction)undo).getItem()));
			else if(undo instanceof MultipleRemovalAction)
				redoStack.add(0, new MultipleAdditionAction(((MultipleRemovalAction)undo).getItems()));
			else if(undo instanceof ClearAction || undo instanceof RepopulationAction)
				redoStack.add(0, new RepopulationAction(new ArrayList<BroadcastItem>(items)));
			else if(undo instanceof MultipleReorderAction)
			{
				// Create a new items and positions list for the redo command
				int[] positions = new int[((MultipleReorderAction)undo).getPositions().length];
				BroadcastItem[] items = ((MultipleReorderAction)undo).getItems();
				for(int i = 0; i < items.length; i++)
					positions[i] = this.items.indexOf(items[i]);
				redoStack.add(0, new MultipleReorderAction(items, positions));
			}

			// Execute the undo command
			executeAction(undo);
		}

		// Notify the server that the undo was performed
		if(server != null)
			transceiver.send(server, new ActionMessage(undo));
		return true;
	}

	/**
	 * Invokes a redo command locally and on the server if the client is connected to the server. If nothing can be
	 * redone, it does nothing. The method returns a boolean indicating whether anything was actually added or removed.
	 * 
	 * Preconditions:
	 * 	- If undo levels is not 0, the addition and removal lists (if not null) will only be iterated through, not
	 *   removed
	 * Postconditions:
	 * 	- The item removed or added is removed or re-added and the undo stack is pushed back
	 * 
	 * @param addedList a list of all of the items that will actually have been added as a result of this redo command;
	 *            if addedList is null, it will be ignored
	 * @param removedList a list of all of the items that will actually have been removed as a result of this redo
	 *            command; if removedList is null, it will be ignored
	 * @return true if something was actually redone and false otherwise
	 */
	public final boolean redo(ArrayList<BroadcastItem> addedList, ArrayList<BroadcastItem> removedList)
	{
		// Variable declarations
		Action redo;

		// If there is a redo level to redo, then redo it and create a corresponding undo command
		Logger.logDebug("Redoing an action.");
		synchronized(items)
		{
			// Make sure there is a redo level to redo
			if(undoStack == null || redoStack.size() == 0)
			{
				Logger.logDebug("Cannot find action to redo.");
				return false;
			}

			// Take the redo command, add its undo command and execute it
			redo = redoStack.get(0);
			redoStack.remove(0);
			getAddedAndRemovedForAction(redo, addedList, removedList);
			// isRedo is true so the redo stack keeps its remaining entries; any other entry would
			// empty it.
			addToUndo(redo, true);
			executeAction(redo);
		}

		// Notify the server that the redo was performed
		if(server != null)
			transceiver.send(server, new ActionMessage(redo));
		return true;
	}

	/**
	 * Sets the specified parameter to the specified value locally and on the server if the client is connected to the
	 * server. If connected and the parameter does not exist on the server, it does nothing. The method returns a boolean
	 * indicating whether anything was actually set.
	 * 
	 * Preconditions:
	 * 	- value is not null
	 *
	 * @param parameter the name of the parameter to set
	 * @param value the value of the parameter to set
	 * @return true if something was actually set and false otherwise
	 */
	public final boolean set(String parameter, Serializable value)
	{
		// If not connected or the specified parameter already exists, then change it, otherwise, do nothing
		synchronized(items)
		{
			// Make sure the specified parameter exists
			if(server == null || parameters.containsKey(parameter))
			{
				// Set the parameter's value
				Logger.logDebug("Setting parameter \"" + parameter + "\" to value \"" + value + "\".");
				// While disconnected, any name is accepted. While connected, only names received
				// from the server during connect can be set. Parameters share the items monitor
				// with the list, and no undo entry is made.
				parameters.put(parameter, value);
			}

			// Otherwise, ignore the set command and return false
			else
			{
				Logger.logDebug("Ignoring parameter set because parameter \"" + parameter
					+ "\" does not exist on the server.");
				return false;
			}
		}

		// Notify the server that the set action was performed
		if(server != null)
			transceiver.send(server, new ActionMessage(new SetAction(parameter, value)));
		return true;
	}

	// Query Methods ////////////////////////////////////////////////

	/**
	 * The default method to tell whether this client is connected to the server or not.
	 * 
	 * @return an Address representing the address at which the server being connected to (if any) is located
	 */
	public final Address server()
	{
		return server;
	}

	// ClientTransceiverUser Methods ////////////////////////////////

	/**
	 * @see ClientTransceiverUser#handleMessageArrival(Address, Serializable)
	 */
	@Override
	public void handleMessageArrival(Address source, Serializable body)
	{
		// If the body of the message was an action message, then parse the message
		if(body instanceof ActionMessage)
		{
			// Each action type maps to one notification method. The cast picks the single or array
			// form of added, replaced and removed.
			Action a = ((ActionMessage)body).action;
			if(a instanceof AdditionAction)
				added(((AdditionAction)a).getItem());
			else if(a instanceof MultipleAdditionAction)
				added(((MultipleAdditionAction)a).getItems());
			else if(a instanceof ModificationAction)
				modified(((ModificationAction)a).getItem(), ((ModificationAction)a).getChanges());
			else if(a instanceof ReplacementAction)
				replaced(((ReplacementAction)a).getOldItem(), ((ReplacementAction)a).getNewItem());
			else if(a instanceof MultipleReplacementAction)
				replaced(((MultipleReplacementAction)a).getOldItems(), ((MultipleReplacementAction)a).getNewItems());
			else if(a instanceof RemovalAction)
				removed(((RemovalAction)a).getItem());
			else if(a instanceof MultipleRemovalAction)
				removed(((MultipleRemovalAction)a).getItems());
			else if(a instanceof MultipleReorderAction)
				reordered(((MultipleReorderAction)a).getItems(), ((MultipleReorderAction)a).getPositions());
			else if(a instanceof ClearAction)
				cleared();
			else if(a instanceof RepopulationAction)
				repopulated(((RepopulationAction)a).getItems());
			else if(a instanceof SetAction)
				wasSet(((SetAction)a).getName(), ((SetAction)a).getValue());

			// Deal with asynchronous initialization
			else if(a instanceof BatchPopulateAction)
			{
				batchPopulate(((BatchPopulateAction)a).getBatch(), ((BatchPopulateAction)a).getSize(),
					((BatchPopulateAction)a).isCompressed(), ((BatchPopulateAction)a).isBackward());
			}

			// Handle a shutdown action
			else if(a instanceof ShutDownAction)
				serverShuttingDown();

			// Otherwise, log a problem
			else
			{
				Logger.logProblem("Received unexpected action " + a + ", and don't know what to do with it, so "
					+ "discarding.");
			}
		}

		// Otherwise, log a problem
		else
		{
			Logger
				.logProblem("Received unexpected message " + body + ", and don't know what to do with it, so "
					+ "discarding.");
		}
	}

	/**
	 * Does nothing with the query because there should not be any queries on the client side.
	 * 
	 * @see ClientTransceiverUser#handleQueryArrival(Address, Serializable)
	 */
	@Override
	public final Serializable handleQueryArrival(Address source, Serializable body)
	{
		Logger.logBug("Unexpected query message from " + source + " containing " + body + " arrived; discarding.", null);
		return null;
	}

	/**
	 * Does nothing because there is no need to discover a new server in the face of connections being broken.
	 * 
	 * @see ClientTransceiverUser#handleBrokenConnection(Address, Exception)
	 */
	@Override
	public final void handleBrokenConnection(Address host, Exception problem)
	{
	// There is no reason to discover a new server if a connection to the current server breaks
	}

	/**
	 * Responds to a ping by the server saying that it is still there.
	 * 
	 * @see ClientTransceiverUser#respondToPing(Address)
	 */
	@Override
	public boolean respondToPing(Address source)
	{
		// Only pings from the current server are answered. After a disconnect or a delivery
		// failure, every ping gets false.
		return server != null && source.equals(server);
	}

	/**
	 * If the undelivered message was an action message, then the server error is handled and server is set to null;
	 * otherwise the failure is logged unless the message was addressed to the dispatcher or the server.
	 * 
	 * @see ClientTransceiverUser#handleMessageDeliveryFailure(Address[], Address, Serializable, Exception)
	 */
	@Override
	public final void handleMessageDeliveryFailure(Address[] targets, Address destination, Serializable body,
		Exception problem)
	{
		// If an action failed to arrive at the server, then handle the error
		if(body instanceof ActionMessage)
		{
			// Handle the error
			synchronized(serverLock)
			{
				// Notify the client that there was a server error
				handleServerError(((ActionMessage)body).action, problem);

				// Forget the server
				server = null;
			}
		}

		// Otherwise, log the problem unless the message was addressed to the dispatcher or the server
		else if(!targets[0].type.equals("dispatcher") && !targets[0].type.equals(type + "Server"))
		{
			// targets[0] is treated as the original target. Non-action messages that failed to
			// reach the dispatcher or this type's server are left unlogged, and only other targets
			// reach this line. An undelivered action is handled by the branch above, which calls
			// handleServerError and forgets the server.
			Logger.logProblem("Message with unrecognized body " + body + " failed to be delivered to " + targets[0]
				+ ": " + problem);
		}
	}

	// Local Access Methods /////////////////////////////////////////

	/**
	 * Returns the list of items in this.
	 * 
	 * @return All of the items in this broadcast object
	 */
	public final ArrayList<BroadcastItem> items()
	{
		synchronized(items)
		{
			// The live list is returned, not a copy. The monitor only covers reading the field, so
			// callers that iterate the list while notifications arrive should hold its monitor
			// themselves.
			return items;
		}
	}

	// Overridable Notification Methods /////////////////////////////

	/**
	 * Called if there is an exception raised when sending the specified action to the server. This method should
	 * generally be overridden by subclasses to do something more useful, such as abort whatever undertaking is currently
	 * occuring.
	 * 
	 * @param action the action that could not be communicated
	 * @param e the exception raised
	 */
	protected void handleServerError(Action action, Exception e)
	{}

	/**
	 * Called if there is an exception raised when trying to perform a connection to the server. This method should
	 * generally be overridden by subclasses to do something more useful, such as abort whatever undertaking is
	 * currently occuring.
	 * 
	 * @param serverPath the path to the server that could not be connected to when the error ocured
	 * @param e the exception raised
	 */
	protected void handleConnectionError(URL serverPath, Exception e)
	{}

	/**
	 * Called if there is an exception raised when trying to perform a disconnection from the server. This method should
	 * generally be overridden by subclasses to do something more useful, such as abort whatever undertaking is
	 * currently occuring.
	 * 
	 * @param serverPath the path to the server that could not be disconnected from when the error ocured
	 * @param e the exception raised
	 */
	protected void handleDisconnectionError(Address serverPath, Exception e)
	{}

	/**
	 * Hook for subclasses to perform tasks prior to the establishment of the new connection. This method is invoked
	 * after the old connection is severed, but prior to the establishment of the new connection.
	 * <P>
	 * The default implementation of this method does nothing.
	 * 
	 * @param serverPath the path to the server being connected to
	 */
	protected void performPreConnectionTasks(URL serverPath)
	{}

	/**
	 * Hook for subclasses to perform tasks after to the establishment of the new connection. This method is invoked
	 * after the parameters and items have been requested from the server, before the ReadyToReceiveMessage is sent.
	 * <P>
	 * The default implementation of this method does nothing.
	 * 
	 * @param serverPath the path to the server being connected to
	 */
	protected void performPostConnectionTasks(URL serverPath)
	{}

	/**
	 * Hook for subclasses to perform tasks prior to disconnection.
	 * <P>
	 * The default implementation of this method does nothing.
	 */
	protected void performPreDisconnectionTasks()
	{}

	/**
	 * Hook for subclasses to perform tasks after to disconnection.
	 * <P>
	 * The default implementation of this method does nothing.
	 */
	protected void performPostDisconnectionTasks()
	{}

	/**
	 * Hook for subclasses to perform tasks before or after each action type being performed. This method is invoked
	 * after the specific method is notifed by the server of the occurance of an action.
	 * <P>
	 * The default implementation of this method does nothing.
	 * 
	 * @param action the action that occurred
	 */
	protected void performPreActionTasks(Action action)
	{}

	/**
	 * Hook for subclasses to perform tasks before or after each action type being performed. This method is invoked at
	 * the end of the specific method invoked when a server notification occurs.
	 * <P>
	 * The default implementation of this method does nothing.
	 * 
	 * @param action the action that occurred
	 */
	protected void performPostActionTasks(Action action)
	{}

	// Input Event Methods //////////////////////////////////////////

	/**
	 * Stores the specified item in the items list if it is not already there. This method is generally not invoked by
	 * this class's descendants, but instead by ClientTransceiverUser. This implementation calls the action hook methods
	 * around the addition of the item. If there is already an Item equal in value to item in the list, it discards item
	 * and returns.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- If this item is already in the list, it is discarded, otherwise it is added to the list locally and an undo
	 * level is added
	 */
	protected final void added(BroadcastItem item)
	{
		// Variable declarations
		AdditionAction action;

		// If there is no server to notify the broadcast client of the added item, discard it
		if(server == null)
		{
			// Notifications change local state only while connected; while disconnected they are
			// logged and dropped.
			Logger.logEvent("Notified of added item by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of added item by server.");
		action = null;

		// Atomically add the item to the items vector and call any other hook methods invoked while in the list
		synchronized(items)
		{
			// Unlike add(), this discards an item that equals one already held. In that case no
			// undo entry is made and no hook runs.
			if(items.indexOf(item) == -1)
			{
				action = new AdditionAction(item);
				// performPreActionTasks runs while holding the items monitor, before the undo
				// entry and the change. performPostActionTasks runs only after the monitor is
				// released.
				performPreActionTasks(action);
				addToUndo(action, false);
				items.add(item);
			}
			else
				Logger.logEvent("Added item is duplicate of item already in list, so it is being discarded.");
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Adds the specified items to the items list if they are not already there. This method is generally not invoked by
	 * this class's descendants, but instead by ClientTransceiverUser. Any items that are null will be ignored, and any
	 * items that are already in the list are not added again.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- Any items not in the list are added and an undo command is added
	 */
	protected final void added(BroadcastItem[] itemList)
	{
		// Variable declarations
		MultipleAdditionAction action;
		int i;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of added items by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of added items by server.");
		action = null;

		// Atomically add the item to the items vector and call any other hook methods invoked while in the list
		synchronized(items)
		{
			action = new MultipleAdditionAction(itemList);
			performPreActionTasks(action);
			addToUndo(action, false);
			for(i = 0; i < itemList.length; i++)
			{
				// Entries that are null or already held are skipped, but the undo entry built
				// above lists the whole array.
				if(itemList[i] != null && items.indexOf(itemList[i]) == -1)
					items.add(itemList[i]);
			}
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Modifies the specified item in the items list if it is there. This method is generally not invoked by this
	 * class's descendants, but instead by ClientTransceiverUser. If the item to modify cannot be found, it does not
	 * modify that item.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The item in the list is replaced by a modified copy of it
	 * 	- No undo command is added for this action
	 * 
	 * @param item the item that changed in this client on the server
	 * @param changes an integer containing a flag for each change that was made to the item remotely; these flags
	 *            indicate what, if anything about the item changed, and are specified entirely by the item being
	 *            replaced
	 */
	protected final void modified(BroadcastItem item, int changes)
	{
		// Variable declarations
		int index;
		ModificationAction action;
		BroadcastItem copy;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of modified item by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of modified item by server.");
		action = null;

		// Atomically modify the item in the items and call any other hook methods invoked while in the list
		synchronized(items)
		{
			// Return immediately if this item does not actually exist, otherwise replace it locally with a modified
			// copy
			index = items.indexOf(item);
			if(index != -1)
			{
				action = new ModificationAction(item, changes);
				performPreActionTasks(action);
				// As with the local modify, no undo entry is made, and a null copy leaves the
				// stored item unchanged.
				copy = items.get(index).createModifiedCopy(item, changes);
				if(copy == null)
				{
					Logger.logDebug("Item refused to modify itself.");
					return;
				}
				else
					items.set(index, copy);
			}
			else
			{
				Logger.logDebug("Modified item \"" + item + "\" could not be found; not modifying.");
				return;
			}
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Replaces the first occurance of oldItem in the items list with newItem if oldItem is there, otherwise it adds the
	 * newItem. This method is generally not invoked by this class's descendants, but instead by ClientTransceiverUser.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The old item is removed and the new item is added
	 * 	- Undo information for this action is filled in and a new Undo level is added in the past
	 * 
	 * @param oldItem the item that was replaced
	 * @param newItem the item replacing it
	 */
	protected final void replaced(BroadcastItem oldItem, BroadcastItem newItem)
	{
		// Variable declarations
		int index;
		ReplacementAction action;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of replaced item by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of replaced item by server.");
		action = null;

		// Atomically replace the item in the items and call any other hook methods invoked while in the list
		synchronized(items)
		{
			// Replace oldItem with newItem only if oldItem was actually in the list
			index = items.indexOf(oldItem);
			if(index != -1)
			{
				action = new ReplacementAction(oldItem, newItem);
				performPreActionTasks(action);
				addToUndo(action, false);
				items.set(index, newItem);
			}
			else
			{
				Logger.logDebug("Replaced item could not be found; adding instead.");
				// The fallback goes through added(), which re-enters this monitor, discards
				// duplicates and makes its own undo entry and hook calls. action stays null, so no
				// post hook runs for the replacement itself.
				added(newItem);
			}
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Replaces each of the specified items in the list with the corresponding element in newItems. For any extra
	 * oldItems that are in this list with no corresponding new item, they are removed; for any newItems that have no
	 * corresponding old item to replace, they are added. This method is generally not invoked by this class's
	 * descendants, but instead by ClientTransceiverUser.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The old items are removed and the new items are added
	 * 	- Undo information for this action is filled in and a new Undo level is added in the past
	 * 
	 * @param oldItems the items that were replaced
	 * @param newItems the items replacing them
	 */
	protected final void replaced(BroadcastItem[] oldItems, BroadcastItem[] newItems)
	{
		// Variable declarations
		MultipleReplacementAction action;
		int index, i;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of replaced items by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of replaced items by server.");
		action = null;

		// Atomically replace the item in the items and call any other hook methods invoked while in the list
		synchronized(items)
		{
			// Replace all of the specified items in the list locally
			action = new MultipleReplacementAction(oldItems, newItems);
			performPreActionTasks(action);
			addToUndo(action, false);
			for(i = 0; i < oldItems.length; i++)
			{
				// Replace oldItem with newItem only if oldItem was actually in the list, otherwise remove oldItem if
				// there is no newItem, and add newItem if it was not in the list
				index = items.indexOf(oldItems[i]);
				if(index != -1)
				{
					if(i < newItems.length)
						items.set(index, newItems[i]);
					else
					{
						Logger.logDebug("No item found to replace old item, removing instead.");
						items.remove(index);
					}
				}
				else
				{
					Logger.logDebug("Replaced item could not be found; adding instead.");
					if(i < newItems.length)
						items.add(newItems[i]);
				}
			}
			// New items with no old partner are appended at the end, as in the local replace.
			while(i < newItems.length)
				items.add(newItems[i++]);
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Removes the specified item from the items list if it is there. This method is generally not be invoked by this
	 * class's descendants, but instead by ClientTransceiverUser.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The specified item is removed from the items list
	 * 	- An undo command is added for this action
	 */
	protected final void removed(BroadcastItem item)
	{
		// Variable declarations
		int index;
		RemovalAction action;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of removed item by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of removed item by server.");
		action = null;

		// Atomically remove the item from the items list and do other things invoked during that operation
		synchronized(items)
		{
			// Remove item if it was actually in the list also adding the corresponding undo command
			index = items.indexOf(item);
			if(index != -1)
			{
				action = new RemovalAction(item);
				performPreActionTasks(action);
				addToUndo(action, false);
				items.remove(index);
			}
			else
				Logger.logDebug("Removed item could not be found; not removing.");
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Removes the specified items from the items list if it is there. This method is generally not be invoked by this
	 * class's descendants, but instead by ClientTransceiverUser. Any items that are null are ignored.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The specified item is removed from the items list
	 * 	- An undo command is added for this action
	 */
	protected final void removed(BroadcastItem[] items)
	{
		// Variable declarations
		MultipleRemovalAction action;
		int index, i;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of removed items by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of removed items by server.");
		action = null;

		// Atomically remove the item from the items list and do other things invoked during that operation
		synchronized(this.items)
		{
			// Add the undo command and remove the items locally
			action = new MultipleRemovalAction(items);
			performPreActionTasks(action);
			// Null entries and items not found are skipped, while the undo entry lists the whole
			// array.
			addToUndo(action, false);
			for(i = 0; i < items.length; i++)
			{
				// Skip items that are null
				if(items[i] == null)
					continue;

				// Remove the item if it is actually in the list
				index = this.items.indexOf(items[i]);
				if(index != -1)
					this.items.remove(index);
			}
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Changes the order of the specified items in the items list to the specified positions.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The items are moved to the specified locations
	 * 	- An undo command is added for this action
	 */
	protected final void reordered(BroadcastItem[] items, int[] positions)
	{
		// Variable declarations
		MultipleReorderAction action;
		int index, i;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of reordered items by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of reordered items by server.");
		action = null;

		// Atomically reorder the items and do other things invoked during that operation
		synchronized(this.items)
		{
			// Add the corresponding undo command and reorder this items list locally
			action = new MultipleReorderAction(items, positions);
			performPreActionTasks(action);
			addToUndo(action, false);
			for(i = 0; i < items.length; i++)
			{
				if(items[i] != null)
				{
					index = this.items.indexOf(items[i]);
					if(index != -1)
						this.items.remove(index);
				}
			}
			for(i = 0; i < items.length; i++)
			{
				// As in reorder(), each position indexes the list after the earlier insertions, so
				// it must not exceed the list's size at that moment.
				if(items[i] != null)
					this.items.add(positions[i], items[i]);
			}
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Removes all items from the items list.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- No items are in this list
	 * 	- An undo command is added for this action if the list was not empty
	 */
	protected final void cleared()
	{
		// Variable declarations
		ClearAction action;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of cleared list by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of cleared list by server.");
		action = null;

		// Atomically remove all of the items from the items list
		synchronized(items)
		{
			action = new ClearAction();
			performPreActionTasks(action);
			// Clearing an already empty list makes no undo entry, so the redo stack is left
			// intact. The hooks run either way.
			if(items.size() > 0)
			{
				addToUndo(action, false);
				items.clear();
			}
		}
		performPostActionTasks(action);
	}

	/**
	 * Replaces the current list of items with the specified new list of items.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The items are repopulated to the specified new list of items
	 * 	- An undo command is added for this action
	 */
	protected final void repopulated(ArrayList<BroadcastItem> items)
	{
		// Variable declarations
		RepopulationAction action;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of repopulation of items by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of repopulation of items list by server.");
		action = null;

		// Atomically repopulate the items list
		synchronized(this.items)
		{
			action = new RepopulationAction(items);
			performPreActionTasks(action);
			// The undo entry is taken before the clear, so it holds a copy of the list as it was
			// before the server's repopulation.
			addToUndo(action, false);
			this.items.clear();
			this.items.addAll(items);
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Sets the specified parameter to the specified value.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The specified parameter has the specified value
	 * 	- No undo command is added for this action
	 */
	protected final void wasSet(String parameter, Serializable value)
	{
		// Variable declarations
		SetAction action;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of parameter change (\"" + parameter + "\" changed to \"" + value + "\") by server,"
				+ " but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of parameter change (\"" + parameter + "\" changed to \"" + value + "\") by server.");
		action = null;

		// Atomically set that parameter
		synchronized(items)
		{
			action = new SetAction(parameter, value);
			performPreActionTasks(action);
			// Unlike set(), this stores the name even if it was not present before.
			parameters.put(parameter, value);
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Populates a new batch of items.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The items in the specified batch are added to the items list (at the front if backward, otherwise at the end)
	 * 	- No undo command is added for this action
	 */
	protected final void batchPopulate(byte[] batch, int count, boolean compressed, boolean backward)
	{
		// Variable declarations
		BatchPopulateAction action;
		BroadcastItem[] items;
		int actualCount, i;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Given item batch for list population by server, but not connected to server, so "
				+ "ignoring.");
			return;
		}

		// Get the items out of the batch; return if they could not be deserialized
		items = BatchPopulateAction.deserialize(batch, compressed);
		// A batch that cannot be deserialized is dropped before any hook runs.
		if(items == null)
			return;
		action = null;

		// Populate the appropriate number of items into the items list in the appropriate order
		synchronized(this.items)
		{
			// Handle the batch populate action in the standard way
			action = new BatchPopulateAction(batch, count, compressed, backward);
			performPreActionTasks(action);

			// Populate the items one at a time in the order specified
			actualCount = this.items.size() + count;
			// count is the size sent with the batch, not the number of items deserialized, and the
			// percentage uses integer division. For example, with 250 items already held, a count
			// of 50 and itemsCapacity 1000, this logs 300 of 1000 items (30% of total). With 333
			// of 1000 it would log 33%.
			Logger.logEvent("Given item batch for list population by server; received " + actualCount + " of "
				+ itemsCapacity + " items so far (" + ((actualCount * 100) / itemsCapacity) + "% of total).");
			for(i = 0; i < items.length; i++)
			{
				// Backward batches are inserted at the front from index 0 upward, so each batch
				// keeps its own order ahead of earlier ones. For example, [D, E] with batch [B, C]
				// becomes [B, C, D, E].
				if(backward)
					this.items.add(i, items[i]);
				else
					this.items.add(items[i]);
			}
		}
		if(action != null)
			performPostActionTasks(action);
	}

	/**
	 * Disconnects this client from the server because the server has shutdown.
	 * 
	 * Preconditions:
	 * 	- The server is known (not checked)
	 * Postconditions:
	 * 	- The client disconnects from the server
	 * 	- No undo command is added for this action
	 */
	protected final void serverShuttingDown()
	{
		// Variable declarations
		ShutDownAction action;

		// Return if this item was sent to the server erroneously (this should never happen)
		if(server == null)
		{
			Logger.logEvent("Notified of server shutdown by server, but not connected to server, so ignoring.");
			return;
		}
		Logger.logEvent("Notified of server shutdown by server.");

		// Disconnect
		action = new ShutDownAction();
		performPreActionTasks(action);
		// disconnect() also sends DisconnectMessage and clears the undo stacks. Both hooks run
		// outside serverLock and the items monitor.
		disconnect();
		performPostActionTasks(action);
	}

	// Utility Methods //////////////////////////////////////////////

	/**
	 * Returns the parameters list is in this this.
	 * 
	 * @return The parameters in this broadcast object
	 */
	protected final HashMap<String, Serializable> parameters()
	{
		synchronized(items)
		{
			// The live map is returned, not a copy; callers reading it while notifications arrive
			// should hold the items monitor.
			return parameters;
		}
	}

	/**
	 * Returns the transceiver that is the client that is managing this client in this.
	 * 
	 * @return The transceiver for communication by this object
	 */
	protected final ClientTransceiver transceiver()
	{
		return transceiver;
	}

	/**
	 * Returns whether there is an available undo level.
	 * 
	 * @return true if there is an undo level to be popped, false otherwise
	 */
	protected final boolean undoAvailable()
	{
		synchronized(items)
		{
			return undoStack != null && undoStack.size() > 0;
		}
	}

	/**
	 * Returns whether there is an available redo level.
	 * 
	 * @return true if there is an redo level to be popped, false otherwise
	 */
	protected final boolean redoAvailable()
	{
		synchronized(items)
		{
			// undoStack stands in for both stacks here, since they are null or non-null together.
			return undoStack != null && redoStack.size() > 0;
		}
	}

	/**
	 * Adds an undo level at the top of the undo level stack and clears the redo stack if isRedo is false.
	 * <P>
	 * If undoLevels is not zero, then this method must be invoked by every subclass that implements any methods that add
	 * to more than one undo.
	 * 
	 * @param action - action that should be undone
	 * @param isRedo whether the action is the result of a redo (if the action is being added as the result of a
	 *            non-redo action, then the redo stack is cleared; otherwise the redo stack is kept)
	 */
	protected final void addToUndo(Action action, boolean isRedo)
	{
		// Determine the undo action for the specified action
		if(undoStack == null)
			return;
		// Each entry pushed here is the inverse of the given action, and it goes in at index 0 so
		// the newest undo is always first. Clear and repopulation store a copy of the list as it
		// is now, and reorder stores each item's current index, so this must run before the list
		// is changed. A non-redo entry empties the redo stack. When undoLevels is positive, the
		// oldest entry at the end is dropped once the size passes it; a negative undoLevels leaves
		// the stack unbounded.
		if(action instanceof AdditionAction)
			undoStack.add(0, new RemovalAction(((AdditionAction)action).getItem()));
		else if(action instanceof MultipleAdditionAction)
			undoStack.add(0, new MultipleRemovalAction(((MultipleAdditionAction)action).getItems()));
		else if(action instanceof ReplacementAction)
		{
			undoStack.add(
				0,
				new ReplacementAction(((ReplacementAction)action).getNewItem(),
					((ReplacementAction)action).getOldItem()));
		}
		else if(action instanceof MultipleReplacementAction)
		{
			undoStack.add(
				0,
				new MultipleReplacementAction(((MultipleReplacementAction)action).getNewItems(),
					((MultipleReplacementAction)action).getOldItems()));
		}
		else if(action instanceof RemovalAction)
			undoStack.add(0, new AdditionAction(((RemovalAction)action).getItem()));
		else if(action instanceof MultipleRemovalAction)
			undoStack.add(0, new MultipleAdditionAction(((MultipleRemovalAction)action).getItems()));
		else if(action instanceof ClearAction || action instanceof RepopulationAction)
			undoStack.add(0, new RepopulationAction(new ArrayList<BroadcastItem>(items)));
		else if(action instanceof MultipleReorderAction)
		{
			// Create a new items and positions list for the undo command
			int[] positions = new int[((MultipleReorderAction)action).getPositions().length];
			// The inverse reorder moves each item back to the index it holds now. For example, if
			// A is moved to position 2 in [A, B, C, D], the stored entry is A at 0. Executing it
			// removes A from [B, C, A, D] and inserts it at 0, which gives [A, B, C, D] again.
			BroadcastItem[] items = ((MultipleReorderAction)action).getItems();
			for(int i = 0; i < items.length; i++)
				positions[i] = this.items.indexOf(items[i]);
			undoStack.add(0, new MultipleReorderAction(items, positions));
		}

		// Otherwise, the action cannot be undone
		else
		{
			Logger.logBug("Action of type " + action.getClass() + " cannot be undone.", new Exception());
			// Actions with no inverse, such as modifications and parameter sets, return here. Both
			// stacks stay as they were, and the redo stack is not cleared.
			return;
		}

		// If the specified action is not a redo action, then clear the redo stack
		if(!isRedo)
			redoStack.clear();

		// If the undo stack is too big, then drop its oldest entry
		if(undoLevels > 0 && undoStack.size() > undoLevels)
			undoStack.remove(undoStack.size() - 1);
	}

	/**
	 * Fills in the specified lists of added and removed items with the specified additional items and removed items,
	 * respectively.
	 * <P>
	 * If undoLevels is not zero, then this method must be invoked by any subclass that overrides any of the
	 * implemented action methods in the parent class.
	 * 
	 * @param action the action for which to find added and removed items
	 * @param addedList the list to which to add any actions that are added as a result of the specified action; if this
	 *            is null, then it is ignored
	 * @param removedList the list to which to add any actions that are removed as a result of the specified action; if
	 *            this is null, then it is ignored
	 */
	protected final void getAddedAndRemovedForAction(Action action, ArrayList<BroadcastItem> addedList,
		ArrayList<BroadcastItem> removedList)
	{
		// Fill in the arrays appropriately
		if(action instanceof AdditionAction)
		{
			if(addedList != null)
				addedList.add(((AdditionAction)action).getItem());
		}
		else if(action instanceof MultipleAdditionAction)
		{
			if(addedList != null)
			{
				// Add the items that are not null to the list
				MultipleAdditionAction a = (MultipleAdditionAction)action;
				for(int i = 0; i < a.getItems().length; i++)
				{
					if(a.getItems()[i] != null)
						addedList.add(a.getItems()[i]);
				}
			}
		}
		else if(action instanceof ReplacementAction)
		{
			if(removedList != null)
				removedList.add(((ReplacementAction)action).getOldItem());
			if(addedList != null)
				addedList.add(((ReplacementAction)action).getNewItem());
		}
		else if(action instanceof MultipleReplacementAction)
		{
			if(removedList != null)
			{
				MultipleReplacementAction a = (MultipleReplacementAction)action;
				for(int i = 0; i < a.getOldItems().length; i++)
				{
					if(a.getOldItems()[i] != null)
						removedList.add(a.getOldItems()[i]);
				}
			}
			if(addedList != null)
			{
				MultipleReplacementAction a = (MultipleReplacementAction)action;
				for(int i = 0; i < a.getNewItems().length; i++)
				{
					if(a.getNewItems()[i] != null)
						addedList.add(a.getNewItems()[i]);
				}
			}
		}
		else if(action instanceof RemovalAction)
		{
			if(removedList != null)
				removedList.add(((RemovalAction)action).getItem());
		}
		else if(action instanceof MultipleRemovalAction)
		{
			if(removedList != null)
			{
				MultipleRemovalAction a = (MultipleRemovalAction)action;
				for(int i = 0; i < a.getItems().length; i++)
				{
					if(a.getItems()[i] != null)
						removedList.add(a.getItems()[i]);
				}
			}
		}
		else if(action instanceof MultipleReorderAction)
		{
			// A reorder neither adds nor removes items, yet every non-null moved item is reported
			// in both lists.
			if(addedList != null || removedList != null)
			{
				MultipleReorderAction a = (MultipleReorderAction)action;
				for(int i = 0; i < a.getItems().length; i++)
				{
					if(a.getItems()[i] != null)
					{
						if(addedList != null)
							addedList.add(a.getItems()[i]);
						if(removedList != null)
							removedList.add(a.getItems()[i]);
					}
				}
			}
		}
		else if(action instanceof ClearAction)
		{
			// This reads the live list, so it gives the right removed items only when called
			// before the clear executes.
			if(removedList != null)
				removedList.addAll(items);
		}
		else if(action instanceof RepopulationAction)
		{
			// All of the new items are added and all of the current items are removed
			if(addedList != null)
				addedList.addAll(((RepopulationAction)action).getItems());
			// The current items count as removed only while the list has not yet been repopulated,
			// so this must run before executeAction.
			if(removedList != null)
				removedList.addAll(items);
		}
	}

	/**
	 * Executes the specified action, which will have resulted from an undo or redo command. Note: this method assumes
	 * that the specified action is either an addition, removal, replacement, reorder, clear or repopulation action
	 * (single or multiple where applicable).
	 * 
	 * @param action the action to execute
	 */
	protected void executeAction(Action action)
	{
		// If the action is an addition action, then add the specified item or items
		if(action instanceof AdditionAction)
			items.add(((AdditionAction)action).getItem());
		else if(action instanceof MultipleAdditionAction)
		{
			// Callers hold the items monitor, and this method takes no lock itself. Additions here
			// skip the duplicate check that incoming notifications apply.
			BroadcastItem[] items = ((MultipleAdditionAction)action).getItems();
			for(int i = 0; i < items.length; i++)
			{
				if(items[i] != null)
					this.items.add(items[i]);
			}
		}

		// Otherwise, if the action is a replacement action, then replace the old item or items with the new ones
		else if(action instanceof ReplacementAction)
		{
			// Replace the old item with the new item
			int index = items.indexOf(((ReplacementAction)action).getOldItem());
			// A replacement whose old item is gone is logged as a bug and skipped, rather than
			// being turned into an addition as replace() does.
			if(index == -1)
			{
				Logger.logBug("Cannot find item to replace for undo/redo action execution.", new Exception());
				return;
			}
			items.set(index, ((ReplacementAction)action).getNewItem());
		}
		else if(action instanceof MultipleReplacementAction)
		{
			BroadcastItem[] oldItems = ((MultipleReplacementAction)action).getOldItems();
			BroadcastItem[] newItems = ((MultipleReplacementAction)action).getNewItems();
			int i, index;
			for(i = 0; i < oldItems.length; i++)
			{
				// Replace each old item with its new item (adding the new item if the old one is missing and removing
				// the old one if there is no new item), ignoring any null old items
				if(oldItems[i] == null)
					continue;
				// A null old entry is skipped together with its paired new item, but i still
				// advances. For example, old [null, X] and new [P, Q] replaces X with Q and never
				// inserts P.
				index = items.indexOf(oldItems[i]);
				if(index == -1)
				{
					if(i < newItems.length)
						items.add(newItems[i]);
				}
				else
				{
					if(i < newItems.length)
						items.set(index, newItems[i]);
					else
						items.remove(index);
				}
			}
			// Here i equals oldItems.length, so only the new items beyond the old ones are
			// appended.
			while(i < newItems.length)
				items.add(newItems[i++]);
		}

		// Otherwise, if the action was a removal action, then remove the specified item or items
		else if(action instanceof RemovalAction)
		{
			// Find the old item and remove it
			int index = items.indexOf(((RemovalAction)action).getItem());
			if(index == -1)
			{
				Logger.logBug("Cannot find item to remove for undo/redo action execution.", new Exception());
				return;
			}
			items.remove(index);
		}
		else if(action instanceof MultipleRemovalAction)
		{
			BroadcastItem[] items = ((MultipleRemovalAction)action).getItems();
			for(int i = 0; i < items.length; i++)
			{
				// Remove all of the items from the items list, ignoring any null items
				if(items[i] == null)
					continue;
				int index = this.items.indexOf(items[i]);
				if(index == -1)
					Logger.logBug("Cannot find item to remove for undo/redo action execution.", new Exception());
				else
					this.items.remove(index);
			}
		}

		// If the action was a reorder action, then reorder the items in the list
		else if(action instanceof MultipleReorderAction)
		{
			// Get the saved items and their locations from the action
			BroadcastItem[] items = ((MultipleReorderAction)action).getItems();
			int[] positions = ((MultipleReorderAction)action).getPositions();
			int i;

			// Remove all of the specified items and then re-add them
			for(i = 0; i < items.length; i++)
			{
				// remove(Object) takes out only the first element that compares equal.
				if(items[i] != null)
					this.items.remove(items[i]);
			}

			// Re-add all of the items back into the list in new positions
			for(i = 0; i < items.length; i++)
			{
				if(items[i] != null)
					this.items.add(positions[i], items[i]);
			}
		}

		// If the action was a clear action, then clear all of the current items
		else if(action instanceof ClearAction)
			items.clear();

		// If the action was a repopulation action, then repopulate the items list
		else if(action instanceof RepopulationAction)
		{
			items.clear();
			RepopulationAction a = (RepopulationAction)action;
			items.addAll(a.getItems());
		}
	}

	// Finalization Method //////////////////////////////////////////

	/**
	 * Disconnects from the server upon the finalization of the broadcast client by the virtual machine.
	 */
	@Override
	protected void finalize()
	{
		// This closes the connection only if one is still open; otherwise disconnect() returns
		// false and does nothing.
		disconnect();
	}
}
