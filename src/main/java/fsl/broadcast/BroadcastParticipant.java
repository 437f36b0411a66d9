package fsl.broadcast;

import fsl.net.Address;
import fsl.net.Communicator;
import fsl.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * An interface containing a set of internal classes that help broadcasting
 * servers and clients get their information to each other. They're primarily
 * just wrappers for broadcast information: actions that can be applied to a
 * client or server, and messages that can be passed around a network.
 * 
 */
public interface BroadcastParticipant {

	/**
	 * An internal interface implemented by all messages for servers and clients in
	 * the broadcast framework. This doesn't add any information for them to store;
	 * it simply gives them a consistent type.
	 */
	static interface Message extends Serializable {}

	/*
	 * Implementations of Message.
	 */

	/**
	 * An internal. This simply wraps an action so that it can be sent across
	 * a network.
	 */
	public static class ActionMessage implements Message {

		// The action itself
		public Action action;

		/**
		 * Creates the action message
		 * @param action The action to send
		 */
		public ActionMessage(Action action) {
			this.action = action;
		}

		/**
		 * Gives this ActionMessage a String representation.
		 * @return a String representation of this ActionMessage.
		 */
		public String toString() {
			return "ActionMessage (" + action.toString() + ")";
		}
	}

	/**
	 * An internal. This message carries no data and signals a disconnect.
	 */
	public static class DisconnectMessage implements Message {}

	/**
	 * An internal. This message carries no data and signals readiness to receive.
	 */
	public static class ReadyToReceiveMessage implements Message {}

	/**
	 * An internal. This message requests the retrieval of items in batches.
	 */
	public static class GetItemsByBatchesMessage implements Message {

		// The maximum number of items to be retrieved in each batch.
		public int numPerBatch;
		// A flag to determine in which order the items are to be retrieved
		public boolean backward;
		// A flag to determine whether or not each batch will be compressed.
		public boolean compress;
		// The number of items to retrieve.
		public int numItems;

		/**
		 * Creates the set of information for the retrieval.
		 * @param numPerBatch The maximum number of items in any batch
		 * @param backward Whether batches are to be taken by going from the end
		 * 	of the list to the beginning (true) or vice-versa (false).
		 * @param compress Whether or not each of the batches should be zip
		 * 	compressed before being sent.
		 */
		public GetItemsByBatchesMessage(int numPerBatch, boolean backward, boolean compress) {
			this.numPerBatch = numPerBatch;
			this.backward = backward;
			this.compress = compress;
		}

		/**
		 * Creates the set of information for the retrieval.
		 * @param numPerBatch The maximum number of items in any batch
		 * @param backward Whether batches are to be taken by going from the end
		 * 	of the list to the beginning (true) or vice-versa (false).
		 * @param compress Whether or not each of the batches should be zip
		 * 	compressed before being sent.
		 * @param numItems The number of items to retrieve.
		 */
		public GetItemsByBatchesMessage(int numPerBatch, boolean backward, boolean compress, int numItems) {
			this.numPerBatch = numPerBatch;
			this.backward = backward;
			this.compress = compress;
			this.numItems = numItems;
		}	
	}

	/**
	 * An internal. This message requests the retrieval of items individually.
	 */
	public static class GetItemsIndividuallyMessage implements Message {

		// The list of items retrieved
		public ArrayList<BroadcastItem> items;

		/**
		 * Creates the set of information for the retrieval, without items.
		 */
		public GetItemsIndividuallyMessage() {
			this(null);
		}

		/**
		 * Creates the set of information for the retrieval.
		 * @param items The list of items actually retrieved. This can be null.
		 */
		public GetItemsIndividuallyMessage(ArrayList<BroadcastItem> items) {
			this.items = items;
		}
	}

	/**
	 * An internal. This message requests the synchronous retrieval of items.
	 */
	public static class GetItemsSynchronouslyMessage implements Message {

		// The list of items retrieved
		public ArrayList<BroadcastItem> items;

		/**
		 * Creates the set of information for the retrieval, without items.
		 */
		public GetItemsSynchronouslyMessage() {
			this(null);
		}

		/**
		 * Creates the set of information for the retrieval.
		 * @param items The list of items actually retrieved. This can be null.
		 */
		public GetItemsSynchronouslyMessage(ArrayList<BroadcastItem> items) {
			this.items = items;
		}
	}

	/**
	 * An internal. This message requests the retrieval of the parameters.
	 */
	public static class GetParametersMessage implements Message {

		// The parameters
		public HashMap<String, Serializable> parameters;

		/**
		 * Creates the set of information for the retrieval, without parameters.
		 */
		public GetParametersMessage() {
			this(null);
		}

		/**
		 * Creates the set of information for the retrieval.
		 * @param parameters The parameter map retrieved. This can be null.
		 */
		public GetParametersMessage(HashMap<String, Serializable> parameters) {
			this.parameters = parameters;
		}
	}

	/*
	 * Implementations of Action.
	 */

	/**
	 * An internal implementation of Action. This represents the server shutting
	 * down.
	 */
	public static class ShutDownAction implements Action {

		/**
		 * Creates the action.
		 */
		public ShutDownAction() {}

		/**
		 * Calls the client's serverShuttingDown method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.serverShuttingDown();
		}

		/**
		 * This method does nothing.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "shutdown";
		}
	}

	/**
	 * An internal implementation of Action. This represents the setting of a
	 * parameter's value.
	 */
	public static class SetAction implements Action {

		// The name of the parameter and its new value
		protected String name;
		protected Serializable value;

		/**
		 * Creates the action
		 * @param name The name of the parameter
		 * @param value The item that will be substituted for that parameter.
		 */
		public SetAction(String name, Serializable value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Gets the parameter name of this action.
		 * @return the parameter name of this action.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Gets the value of this action.
		 * @return the value of this action.
		 */	
		public Serializable getValue() {
			return value;
		}

		/**
		 * Calls the client's wasSet method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.wasSet(name, value);
		}

		/**
		 * Calls the server's set method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.set(h, name, value);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return true;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "setting of " + name + " to \"" + value + "\"";
		}
	}

	/**
	 * An internal implementation of Action. This represents the reordering of
	 * items in the list broadcast.
	 */
	public static class MultipleReorderAction implements Action {

		// The items in their new order.
		protected BroadcastItem[] items;
		// The positions to use for the items
		protected int[] positions;

		/**
		 * Creates the action
		 * @param newOrder The items whose positions are being changed.
		 * @param positions The positions of each of the items in the parameter
		 * 	above.
		 */
		public MultipleReorderAction(BroadcastItem[] newOrder, int[] positions) {
			items = newOrder;
			this.positions = positions;
		}

		/**
		 * Gets the new order of the items of this action.
		 * @return the new order of the items of this action.
		 */
		public BroadcastItem[] getItems() {
			return items;
		}

		/**
		 * Gets the positions of the items of this action.
		 * @return the positions of the items of this action.
		 */	
		public int[] getPositions() {
			return positions;
		}

		/**
		 * Calls the client's reordered method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.reordered(items, positions);
		}

		/**
		 * Calls the server's reorder method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.reorder(h, items, positions);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "reordering of multiple items starting with " + items[0];
		}
	}

	/**
	 * An internal implementation of Action. This represents the replacing of
	 * multiple items in the list broadcast.
	 */
	public static class MultipleReplacementAction implements Action {

		// The old items, as well as the new items to switch with them
		protected BroadcastItem[] oldItems;
		protected BroadcastItem[] items;

		/**
		 * Creates the action
		 * @param oldItems The items to be replaced by the items parameter
		 * @param items The replacements for the old items parameter
		 */
		public MultipleReplacementAction(BroadcastItem[] oldItems, BroadcastItem[] items) {
			this.oldItems = oldItems;
			this.items = items;
		}

		/**
		 * Gets the old items of this action.
		 * @return the old items of this action.
		 */
		public BroadcastItem[] getOldItems() {
			return oldItems;
		}

		/**
		 * Gets the new items of this action.
		 * @return the new items of this action.
		 */	
		public BroadcastItem[] getNewItems() {
			return items;
		}

		/**
		 * Calls the client's replaced method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.replaced(oldItems, items);
		}

		/**
		 * Calls the server's replace method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.replace(h, oldItems, items);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "replacement of multiple items starting with " + oldItems[0] + " with multiple items starting with " + items[0];
		}
	}

	/**
	 * An internal implementation of Action. This represents a bulk repopulation of
	 * the list broadcast.
	 */
	public static class RepopulationAction implements Action {

		// The new items
		protected ArrayList<BroadcastItem> items;

		/**
		 * Creates the action
		 * @param items The items to populate
		 */
		public RepopulationAction(ArrayList<BroadcastItem> items) {
			this.items = items;
		}

		/**
		 * Gets the new items of this action.
		 * @return the new items of this action.
		 */
		public ArrayList<BroadcastItem> getItems() {
			return items;
		}

		/**
		 * Calls the client's repopulated method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.repopulated(items);
		}

		/**
		 * Calls the server's repopulate method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.repopulate(h, items);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "repopulation";
		}
	}

	/**
	 * An internal implementation of Action. This represents the replacement of
	 * one item in the list broadcast with another.
	 */
	public static class ReplacementAction implements Action {

		// The old item, as well as the new item to switch out
		protected BroadcastItem oldItem;
		protected BroadcastItem item;

		/**
		 * Creates the action
		 * @param oldItem The item to be replaced by the item parameter
		 * @param item The replacement for the old item parameter
		 */
		public ReplacementAction(BroadcastItem oldItem, BroadcastItem item) {
			this.oldItem = oldItem;
			this.item = item;
		}

		/**
		 * Gets the old item of this action.
		 * @return the old item of this action.
		 */
		public BroadcastItem getOldItem() {
			return oldItem;
		}

		/**
		 * Gets the new item of this action.
		 * @return the new item of this action.
		 */	
		public BroadcastItem getNewItem() {
			return item;
		}

		/**
		 * Calls the client's replaced method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.replaced(oldItem, item);
		}

		/**
		 * Calls the server's replace method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.replace(h, oldItem, item);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "replacement of " + oldItem + " with " + item;
		}
	}

	/**
	 * An internal implementation of Action. This represents the removal of
	 * multiple items from the list broadcast.
	 */
	public static class MultipleRemovalAction implements Action {

		// The items to remove.
		protected BroadcastItem[] items;

		/**
		 * Creates the action
		 * @param items The items to remove.
		 */
		public MultipleRemovalAction(BroadcastItem[] items) {
			this.items = items;
		}

		/**
		 * Gets the items of this action.
		 * @return the items of this action.
		 */
		public BroadcastItem[] getItems() {
			return items;
		}

		/**
		 * Calls the client's removed method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.removed(items);
		}

		/**
		 * Calls the server's remove method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.remove(h, items);
		}

		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}
		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "removal of multiple items starting with " + items[0];
		}
	}

	/**
	 * An internal implementation of Action. This represents the modification of
	 * an item in the list broadcast.
	 */
	public static class ModificationAction implements Action {

		// The item to change and the type of change to make to it.
		protected BroadcastItem item;
		protected int changes;

		/**
		 * Creates the action
		 * @param item The modified item
		 * @param changes The set of changes made to the item.
		 */
		public ModificationAction(BroadcastItem item, int changes) {
			this.item = item;
			this.changes = changes;
		}

		/**
		 * Gets the item of this action.
		 * @return the item of this action.
		 */
		public BroadcastItem getItem() {
			return item;
		}

		/**
		 * Gets the changes of this action.
		 * @return the changes of this action.
		 */	
		public int getChanges() {
			return changes;
		}

		/**
		 * Calls the client's modified method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.modified(item, changes);
		}

		/**
		 * Calls the server's modify method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.modify(h, item, changes);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "modification of " + item;
		}
	}

	/**
	 * An internal implementation of Action. This represents the passage of a 
	 * serialized batch of items for population of the list broadcast.
	 */
	public static class BatchPopulateAction implements Action {

		// Returns a list of BroadcastItems from a byte array. The byte array should
		// have been created using the method below. The argument determines
		// whether or not it was originally compressed. If there is a failure, null
		// is returned.
		public static BroadcastItem[] deserialize(byte[] serialization, boolean compressed) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(serialization);
				InputStream is = null;
				if (compressed) {
					is = new GZIPInputStream(bais);
				} else {
					is = bais;
				}
				ObjectInputStream ois = new ObjectInputStream(is);
				ois.setObjectInputFilter(Communicator.MESSAGE_FILTER);
				BroadcastItem[] items = (BroadcastItem[]) ois.readObject();
				ois.close();
				return items;
			} catch (Exception e) {
				Logger.logBug("Error during deserialization of item batch.", e);
			}
			return null;
		}

		// Returns a byte array containing the serialization (with possible zip
		// compression) of a list of BroadcastItems. If there is a failure, null
		// is returned.
		public static byte[] serialize(BroadcastItem[] items, boolean compressed) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OutputStream os = null;
				if (compressed) {
					os = new GZIPOutputStream(baos);
				} else {
					os = baos;
				}
				ObjectOutputStream oos = new ObjectOutputStream(os);
				oos.writeObject(items);
				oos.flush();
				oos.close();
				return baos.toByteArray();
			} catch (Exception e) {
				Logger.logBug("Error during serialization of item batch.", e);
			}
			return null;
		}

		// The bytes representing the batch.
		protected byte[] batch;
		// The number of items in the batch
		protected int size;
		// Whether the batch is compressed, and the order of transfer.
		protected boolean compressed;
		protected boolean backward;

		/**
		 * Creates the action
		 * @param batch The byte array of the items in the batch
		 * @param size The number of items in the serialized batch
		 * @param compressed Whether or not the batch is compressed
		 * @param backward The order in which the items are being transferred
		 */
		public BatchPopulateAction(byte[] batch, int size, boolean compressed,
				boolean backward) {
			this.batch = batch;
			this.size = size;
			this.compressed = compressed;
			this.backward = backward;
		}

		/**
		 * Gets the byte array of this action.
		 * @return the byte array of this action.
		 */
		public byte[] getBatch() {
			return batch;
		}

		/**
		 * Gets the number of items in this action.
		 * @return the number of items in this action.
		 */
		public int getSize() {
			return size;
		}

		/**
		 * Gets the compression of this action.
		 * @return the compression of this action.
		 */	
		public boolean isCompressed() {
			return compressed;
		}

		/**
		 * Gets the order of this action.
		 * @return the order of this action.
		 */	
		public boolean isBackward() {
			return backward;
		}

		/**
		 * Calls the client's batchPopulate method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.batchPopulate(batch, size, compressed, backward);
		}

		/**
		 * This method does nothing.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "batch population";
		}
	}

	/**
	 * An internal implementation of Action. This represents the addition of
	 * multiple items to the list broadcast.
	 */
	public static class MultipleAdditionAction implements Action {

		// The items to add.
		protected BroadcastItem[] items;

		/**
		 * Creates the action
		 * @param items The items to add.
		 */
		public MultipleAdditionAction(BroadcastItem[] items) {
			this.items = items;
		}

		/**
		 * Gets the items of this action.
		 * @return the items of this action.
		 */
		public BroadcastItem[] getItems() {
			return items;
		}

		/**
		 * Calls the client's added method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.added(items);
		}

		/**
		 * Calls the server's add method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.add(h,  items);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "addition of multiple items starting with " + items[0];
		}
	}

	/**
	 * An internal implementation of Action. This represents the addition of an
	 * item to the list broadcast.
	 */
	public static class AdditionAction implements Action {

		// The item to add.
		protected BroadcastItem item;

		/**
		 * Creates the action
		 * @param item The item to add.
		 */
		public AdditionAction(BroadcastItem item) {
			this.item = item;
		}

		/**
		 * Gets the item of this action.
		 * @return the item of this action.
		 */
		public BroadcastItem getItem() {
			return item;
		}

		/**
		 * Calls the client's added method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.added(item);
		}

		/**
		 * Calls the server's add method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.add(h,  item);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "addition of " + item;
		}
	}

	/**
	 * An internal implementation of Action. This represents the removal of an
	 * item from the list broadcast.
	 */
	public static class RemovalAction implements Action {

		// The item to remove.
		protected BroadcastItem item;

		/**
		 * Creates the action
		 * @param item The item to remove.
		 */
		public RemovalAction(BroadcastItem item) {
			this.item = item;
		}

		/**
		 * Gets the item of this action.
		 * @return the item of this action.
		 */
		public BroadcastItem getItem() {
			return item;
		}

		/**
		 * Calls the client's removed method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.removed(item);
		}

		/**
		 * Calls the server's remove method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.remove(h, item);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "removal of " + item;
		}
	}

	/**
	 * An internal implementation of Action. This represents the clearing of the
	 * list broadcast.
	 */
	public static class ClearAction implements Action {

		/**
		 * Creates the action.
		 */
		public ClearAction() {}

		/**
		 * Calls the client's cleared method.
		 * @param client The client to change
		 */
		public void update(BroadcastClient client) {
			client.cleared();
		}

		/**
		 * Calls the server's clear method.
		 * @param server The server to change
		 * @param h The address from which the action came.
		 */
		public void change(BroadcastServer server, Address h) {
			server.clear(h);
		}


		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm() {
			return false;
		}

		/**
		 * Gets the String representation of this action.
		 * @return the String representation of this action.
		 */
		public String toString() {
			return "clear";
		}
	}

	static interface Action extends Serializable {

		/**
		 * A method that represents applying this action when it arrives at a client
		 * in the framework.
		 * @param client The client to change.
		 */
		public void update(BroadcastClient client);

		/**
		 * A method that represents applying this action to a server.
		 * @param server The server to change
		 * @param origin The address from which this change arrives.
		 */
		public void change(BroadcastServer server, Address origin);

		/**
		 * Returns whether as of this moment the action is approved by its source
		 * server
		 * @return If the action is currently accepted and meaningful
		 */
		public boolean confirm();
	}
}
