package fsl.net;

import fsl.util.Logger;
import fsl.util.SystemProperties;

import java.io.Serializable;
import java.net.ConnectException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

/**
 * An abstract base class for Transceivers. Class Transceiver implements the
 * Communicator interface to perform common Communicator operations: outbound
 * messages are queued per recipient and sent by a pool of secretarial threads,
 * while derived classes handle received messages and delivery failures.
 *    Transceiver must be instantiated via one of its derived classes.
 * Instantiating it starts its internal threads and registers its receivers.
 */
abstract class Transceiver implements Communicator {

	/**
	 * Worker loop run by each secretarial thread. A recipient is served by at most one thread at a
	 * time, which the beingHandled set enforces. Each visit to a recipient takes one message, and
	 * then the index moves on.
	 */
	private class SecretarialTask implements Runnable {
		private int id; // this thread's ID; just for logging and for choosing a starting recipient
		public SecretarialTask(int id) {
			this.id = id;
		}
		public void run(){

			// The threads share the message queues; a thread sends the messages queued for one recipient,
			// then moves on to the next, and so on, cycling around the recipients.
			// Each thread starts at an index derived from the time and its ID, so that the threads
			// do not all try to send to the same recipient right away.

			while (shuttingDown == false) {

				// Wait until any queue has pending messages.
				try{
					synchronized(messageQueues){
						// Waits only when both counts are zero. After waking, the counts are
						// checked again, because notifyAll wakes every worker but another worker
						// may already have taken the messages.
						if((pendingMessagesCount == 0) && (pendingIdleMessagesCount == 0)){
							messageQueues.wait();
							if (shuttingDown == true) break;
							if((pendingMessagesCount < 1) && (pendingIdleMessagesCount < 1)) continue;
						}
					}
				}catch(InterruptedException ex){
					// An interrupt ends this worker. The code after the outer loop still runs, so
					// secretaryCount is still decremented.
					break;
				}catch(Exception ex){
					Logger.logBug("Error from wait() on queue.", ex);
					break;
				}

				// The first phase sends active messages and the second one idle messages. Idle messages are
				// only sent while no active message is pending; as soon as one is, the first phase starts over.
					for (int phase = 0; phase < 2; phase++) {
						boolean idle = (phase == 1);

						long num_recipients = recipients.size();
						// Example: time 1000007, id 2 and 3 recipients give 1000009 % 3 = 1. With
						// no recipients the divisor becomes 1 instead of 0, which avoids an
						// ArithmeticException.
						int i = (int) (Math.abs((System.currentTimeMillis() + id)) % ((num_recipients == 0) ? 1 : num_recipients));
						recipient_loop:
							while ((recipients.size() != 0) && (shuttingDown == false)) {
								synchronized(messageQueues){
									if (idle == false){
										// Once no active message is left, this loop ends and the
										// idle phase begins.
										if((pendingMessagesCount < 1)) break recipient_loop;
									} else {
										// Pending active messages:
										if(pendingMessagesCount > 0){
											// These should be sent first:
											phase = -1;
											// This break leaves the recipient loop. The for loop
											// then raises phase from -1 to 0, so the active phase
											// runs again.
											break;
										}
										if(pendingIdleMessagesCount < 1){
											break recipient_loop;
										}
									}
								}

								Address x = null;
								LinkedList<Communicator.Message> l = null;

								synchronized(recipients){
									// The list may have shrunk through pruning since i was chosen,
									// so the index is checked before use.
									if (i < recipients.size()) {
										x = recipients.get(i);
										// check if message already being handled...
										if(beingHandled.contains(x) == false){
											if(idle) l = idleMessageQueues.get(x);
											else l = messageQueues.get(x);
											if(l != null)
												if(l.size() != 0){
													// Claim the recipient so that no other thread serves it at the same time.
													beingHandled.add(x);
												}else l = null;
										}
									}
								}

								if(l != null){ // is there a message to send at index i?
									Communicator.Message message = null;
									// The count is decremented under the same lock that sendLater
									// uses to add and count messages, so the counts always match
									// the queue contents.
									synchronized(messageQueues){
										if(idle){
											pendingIdleMessagesCount--;
										}else{
											pendingMessagesCount--;
										}
										message = l.removeFirst();
									}

									// The send runs outside every lock, so other workers keep
									// serving other recipients while this one blocks.
									Exception exception = TransmitterManager.send(address, x, message); 
									if(exception == null)
										Logger.logVerbose("Thread " + id + " sent message " + message + " via " +  x + ".");
									else{
										Logger.logProblem("Thread " + id + " failed to send message " + message + " via " +  x + "; problem was " + exception);
										// The last-sent time is not updated after a failure, so a
										// recipient that only fails can still be pruned.
										exception = mapExceptionToTransceiverException(address, x, message, exception);
										handleDeliveryFailure(x, message, exception);
									}
									synchronized(recipients){
										if(exception == null)
											lastMessageSentTimes.put(x, System.currentTimeMillis()); // used by the pruning mechanism
										// Releases the claim made above so that any worker may
										// serve this recipient again.
										beingHandled.remove(x);
									}
								}

								// Wraps to the start. With an empty list, size() - 1 is -1, so i
								// becomes 0.
								if (i >= recipients.size() - 1) i = 0;
								else i++;
							}
					}

				// Before looking for more messages, see if any targets have been inactive for too long.
				if(shuttingDown == true) break;

				synchronized(recipients) {
					long now = System.currentTimeMillis();
					// Pruning waits while any sendLater call is between its recipient check and
					// its enqueue. Otherwise a queue could be removed before the message reaches
					// it. Intervals are in seconds, so the default of 60 gives 60000 ms.
					if (messagesBeingEnqueued == 0 && now - lastRecipientPruningTime > PRUNING_INTERVAL * 1000L) {
						Logger.logVerbose("Thread " + id + " pruning recipients list.");
						for(int index = 0; index < recipients.size(); index++) {
							Address addressToCheck = recipients.get(index);
							// Every listed recipient has an entry here, because addRecipient sets
							// one.
							long lastMessageTime = lastMessageSentTimes.get(addressToCheck);
							if (now - lastMessageTime > IDLE_TIMEOUT * 1000L) {
								// removeRecipient keeps any recipient whose active or idle queue
								// still holds messages.
								removeRecipient(addressToCheck);
							}
						}
						lastRecipientPruningTime = System.currentTimeMillis();
					}
				}
			}

			Logger.logDebug("Thread " + id + " finishing due to imminent transceiver shutdown.");
			// The last worker to finish wakes prepareForShutdown, which waits on recipients.
			synchronized(recipients) {
				secretaryCount--;
				if (secretaryCount == 0)
					recipients.notify();
			}
		}
	}

	/**
	 * In seconds; the default is 60.
	 */
	private static final int PRUNING_INTERVAL = SystemProperties.getPropertyAsInteger("fxc.transceiver.pruneinterval", 60);

	/**
	 * In seconds; the default is 60. A recipient whose last successful send is older than this is
	 * pruned.
	 */
	private static final int IDLE_TIMEOUT = SystemProperties.getPropertyAsInteger("fxc.transceiver.idletimeout", 60);

	/**This Transceiver's Address*/
	Address address;

	/**
	 * Maps the source of each received message (the correspondent) to the address through which it was received.
	 */
	HashMap<Address, Address> recipientsFromCorrespondents = new HashMap<Address, Address>();

	/**The recipients that currently have message queues in this Transceiver*/
	ArrayList<Address> recipients = new ArrayList<Address>();

	boolean shuttingDown = false;
	private int secretaryCount = 0, minSecretaryCount, maxSecretaryCount;

	/** The queues of messages awaiting delivery, keyed by recipient.
	 */
	private HashMap<Address, LinkedList<Communicator.Message>> messageQueues = new HashMap<Address, LinkedList<Communicator.Message>>();
	private HashMap<Address, LinkedList<Communicator.Message>> idleMessageQueues = new HashMap<Address, LinkedList<Communicator.Message>>();
	/**
	 * The recipients whose queues are currently being served by a secretarial thread.
	 */
	private HashSet<Address> beingHandled = new HashSet<Address>();

	/**
	 * Total messages across all active queues. Guarded by messageQueues.
	 */
	private int pendingMessagesCount = 0;

	/**
	 * Total messages across all idle queues. Guarded by messageQueues.
	 */
	private int pendingIdleMessagesCount = 0;

	private HashMap<Address, Long> lastMessageSentTimes = new HashMap<Address, Long>();
	private long lastRecipientPruningTime = 0;

	/**
	 * Number of sendLater calls in progress. Guarded by recipients.
	 */
	private int messagesBeingEnqueued = 0;

	//The URL on which this process receives
	static final URL THIS_URL;

	static final HTTPReceiver.Parameters HTTP_RECEIVER_PARAMS;

	static {
		// Defaults to "repeater" when the launch command starts with fsl.net.RawRepeater, and to
		// "server" otherwise. String.valueOf turns a missing property into "null", so startsWith
		// never gets a null.
		String executableType = System.getProperty("fxc.executable.type",
				String.valueOf(System.getProperty("sun.java.command")).startsWith("fsl.net.RawRepeater") ? "repeater" : "server");
		// Default ports: 1126 for client, 1128 for repeater, 1129 for anything else.
		int receiverPort = SystemProperties.getPropertyAsInteger(
				"fxc.transceiver.receiverport",
				executableType.equals("client") ? 1126 : executableType.equals("repeater") ? 1128 : 1129);
		THIS_URL = new URL(receiverPort);
		HTTP_RECEIVER_PARAMS = new HTTPReceiver.Parameters(THIS_URL);
	}

	/**
	 * Wraps a send failure for handleDeliveryFailure. For a pathed message the target is the last
	 * path entry. A ClosedByInterruptException comes from a thread interrupted during channel I/O,
	 * such as a write timed out by TransmitterManager.
	 */
	protected static Exception mapExceptionToTransceiverException(Address source, Address intermediary, Communicator.Message message, Exception exception) {
		Exception transceiverException = null;

		Address [] targets = null;
		if (message instanceof Communicator.PathedMessage) {
			Address[] path = ((Communicator.PathedMessage) message).path;
			targets = new Address[1];
			targets[0] = path[path.length - 1];
		}
		else if (message instanceof Communicator.BasicMessage)
			targets = ((Communicator.BasicMessage) message).targets;
		else
			targets = new Address[] {
				((Communicator.QueryResponseMessage) message).target
		};
		if (exception instanceof ConnectException)
			transceiverException = new NoTransceiverFoundException(source, targets, intermediary, exception);
		else if (exception instanceof ClosedByInterruptException)
			transceiverException = new MessageDeliveryNetworkException(source, targets, intermediary, exception);
		else
			transceiverException = new BadRouteToTransceiverException(source, targets, intermediary, exception);

		return transceiverException;
	}

	/**The constructor for Transceiver starts the minimum number of secretarial threads
	 * and registers the raw and HTTP receivers
	 */
	public Transceiver(String type, String identifier, int minimumSecretaryCount, int maximumSecretaryCount, int desiredReceiverCount) {
		address = new Address(THIS_URL, type, identifier);
		minSecretaryCount = minimumSecretaryCount;
		maxSecretaryCount = maximumSecretaryCount;
		// Clamps the limits. For example, (-2, 0) becomes min 0 and max 1, and (5, 3) becomes max
		// 5.
		if (minSecretaryCount < 0) minSecretaryCount = 0;
		if (maxSecretaryCount < 1) maxSecretaryCount = 1;
		if (maxSecretaryCount < minSecretaryCount) maxSecretaryCount = minSecretaryCount;
		int receiverCount = desiredReceiverCount;
		if (receiverCount < 0) receiverCount = 0;
		// Stops at the first thread that fails to start and runs with whatever count was reached.
		while (secretaryCount < minSecretaryCount) {
			if (startSecretaryThread() == false) break;
		}
		if (secretaryCount == 0 && minSecretaryCount > 0) {
			Logger.logProblem("No secretarial threads could be started, so transceiver will be useless.");
		}
		else if (secretaryCount < minSecretaryCount)
			Logger.logProblem("Having to make do with only " + secretaryCount + (secretaryCount == 1 ? " thread " : " threads ") + ", which is less than the minimum of " + minSecretaryCount + ".");
		// Starts the pruning clock, so the first prune happens no sooner than PRUNING_INTERVAL
		// after construction.
		lastRecipientPruningTime = System.currentTimeMillis();
		ReceiverManager.register(this, new RawReceiver.Parameters(THIS_URL.socketAddress.getPort()), receiverCount);
		ReceiverManager.register(this, HTTP_RECEIVER_PARAMS, 0);
	}

	/**
	 * @return This Transceiver's address
	 */
	public Address getAddress() {
		return address;
	}

	/**
	 * Attempts to place an outbound message in a queue for its recipient(s), ensuring that a secretarial thread is available to handle it
	 * if the number of queues has grown larger than the number of available secretarial threads at that point in time.
	 */
	final void sendLater(Communicator.Message message) {
		Logger.logVerbose("Enqueuing message " + message + " to be sent.");

		// The following HashMap maps a recipient to a message that is specifically made for it.
		// This message is the same as 'message' in the case of a pathed message.

		HashMap<Address, Communicator.Message> messagesIndexedByRecipients = new HashMap<Address, Communicator.Message>();
		// This will hold the recipients for the message. There is only one recipient for a PathedMessage:
		// the next hop in its path.
		Address[] recipientURLs = null;

		// A pathed message goes only to the next hop. If this transceiver is not in the path, the
		// failure is reported with a null responder and nothing is queued.
		if (message instanceof Communicator.PathedMessage) {
			Address nextRecipient;
			try {
				nextRecipient = getNextRecipientForPathedMessage((Communicator.PathedMessage) message);
			} catch (Exception e) {
				handleDeliveryFailure(null, message, e);
				return;
			}
			messagesIndexedByRecipients.put(nextRecipient, message);
			recipientURLs = new Address [1];
			recipientURLs[0] = nextRecipient;
		} else { // at this point we know we have a BasicMessage or a QueryResponseMessage
			Address[] destinations;
			if (message instanceof QueryResponseMessage)
				destinations = new Address [] { ((QueryResponseMessage) message).target };
			else
				destinations = ((Communicator.BasicMessage) message).targets;
			// This will store any targets for which no recipient is known.
			ArrayList<Address> unroutables = new ArrayList<Address>();

			// This HashMap maps each recipient to its corresponding targets.
			HashMap<Address, Address[]> recipientsFromTargets = null;

			recipientsFromTargets = Address.sortTargetsByRecipients(destinations, recipientsFromCorrespondents, recipients, unroutables);
			if(unroutables.size() > 0){
				Address[] unsentURLs = unroutables.toArray(new Address[unroutables.size()]);

				StringBuffer stringbuf = new StringBuffer();
				stringbuf.append("Cannot deliver " + message + " to " + Address.toString(unsentURLs));
				if(unsentURLs.length > 1) stringbuf.append(" because no recipients are recorded for these targets.");
				else stringbuf.append(" because no recipient is recorded for this target.");
				Logger.logProblem(stringbuf.toString());

				// A BasicMessage is reported back reduced to just the targets that cannot be reached.
				Message msgToThrowBack = message; 
				// A copy is made only when some, but not all, targets are unroutable. Otherwise
				// the original message is reported.
				if(message instanceof Communicator.BasicMessage
						&& ((Communicator.BasicMessage) message).targets.length != unsentURLs.length)
					msgToThrowBack = ((BasicMessage) message).getCopyForTargets(unsentURLs);

				handleDeliveryFailure(null, msgToThrowBack, new NoRecipientsException(address, unsentURLs));
			}

			// get a set of the recipients
			Set<Address> recipientSet = recipientsFromTargets.keySet();
			// now convert to an array
			recipientURLs = new Address[recipientSet.size()];
			recipientSet.toArray(recipientURLs);
			// and then map each recipient to a message for its targets
			for (int tc = 0; tc < recipientURLs.length; tc++) {
				Address[] tmpTargs = recipientsFromTargets.get(recipientURLs[tc]);
				// Each recipient of a BasicMessage gets a copy limited to its own targets. A
				// QueryResponseMessage is shared as it is.
				Message tmpMessage = (message instanceof BasicMessage) ? ((BasicMessage) message).getCopyForTargets(tmpTargs) : message;
				messagesIndexedByRecipients.put(recipientURLs[tc], tmpMessage);
			}
		}

		// Store in a local var the message's sendWhenIdle attribute.
		boolean sendingWhenIdle = (message instanceof Communicator.BasicMessage) &&
				((Communicator.BasicMessage) message).sendWhenIdle;

		// Create a new queue for each recipient not yet in the recipients list. Increment recipientGoal if
		// a new recipient was added.
		int prevRecipientCount = 0;
		int recipientGoal = 0; // starting value for actual recipient count
		synchronized(recipients){
			prevRecipientCount = recipients.size();
			recipientGoal = prevRecipientCount;
			// The counter is raised under the same lock as the membership check, before the queues
			// are used below, so pruning cannot remove any of these recipients in between.
			messagesBeingEnqueued++;
			for(int i = 0; i < recipientURLs.length; ++i){
				if(recipients.indexOf(recipientURLs[i]) == -1){
					addRecipient(recipientURLs[i]);
					recipientGoal++;
				}
			}
		}

		// If recipients were added, start more secretarial threads, up to one per recipient and no more than the maximum.
		if (recipientGoal > prevRecipientCount) {
			// Aims for one worker per recipient, capped at maxSecretaryCount. Example: 3
			// recipients, 1 worker and a max of 2 start one more worker.
			while (secretaryCount < recipientGoal) {
				if(secretaryCount >= maxSecretaryCount) break;
				if (startSecretaryThread() == false) break;
			}
			if (secretaryCount < recipientGoal && secretaryCount < maxSecretaryCount) {
				// Problem: the number of secretary threads is below the number that should be running.
				if (secretaryCount == 0) {
					Logger.logProblem("No secretarial threads could be started, so transceiver will be useless.");
				}
				else
					Logger.logProblem("Having to make do with only " + secretaryCount + (secretaryCount == 1 ? " thread " : " threads ") + ", which is less than the number that should be running at this point, which is " + ((recipientGoal > maxSecretaryCount) ? maxSecretaryCount : recipientGoal) + ".");
			}
		}

		synchronized(messageQueues){
			// Add each message to its queue and update the matching pending count.
			for(int i = 0; i < recipientURLs.length; ++i){
				((sendingWhenIdle == false)? messageQueues : idleMessageQueues).get(recipientURLs[i]).add(messagesIndexedByRecipients.get(recipientURLs[i]));
				if(sendingWhenIdle == false) pendingMessagesCount++;
				else pendingIdleMessagesCount++;
			}
			// Wakes every waiting worker. The beingHandled claim keeps them from serving the same
			// recipient at once.
			messageQueues.notifyAll(); // Note that queues are checked individually and messages removed asynchronously by each secretarial thread.
		}
		synchronized(recipients) {
			// From here on, pruning may run again.
			messagesBeingEnqueued--;
		}
	}

	/**
	 * Records the address through which an inbound message arrived and processes the message locally,
	 * or reports a version mismatch back to its source.
	 * @param relayer the address through which the message was received
	 * @param message the received message
	 */
	final void receive(Address relayer, Communicator.Message message) {

		Logger.logVerbose("Received message " + message + " from " + relayer + ".");

		// The address through which the message arrived is stored so that replies to its source
		// can be delivered along the same way.

		synchronized(recipients){
			// Later replies to this source are routed through relayer. A newer relayer replaces an
			// older one.
			recipientsFromCorrespondents.put(message.source, relayer);
		}
		// A delivery failure report is always handled whatever its version, so a mismatch never
		// answers a failure report with another failure report.
		if ((message instanceof Communicator.DeliveryFailureMessage)
				|| message.source.url.serializingVersionNumber == this.address.url.serializingVersionNumber)
			handleReceivedMessage(message);
		else {
			Address [] targets = null;
			Serializable contentBody = null;

			// Only a BasicQueryResponseMessage carries a body; other query responses report a null
			// body.
			if (message instanceof Communicator.QueryResponseMessage) {
				targets = new Address [] { ((QueryResponseMessage) message).target };
				if (message instanceof BasicQueryResponseMessage)
					contentBody = ((BasicQueryResponseMessage) message).body;
			}
			else {
				targets = ((BasicMessage) message).targets;
				contentBody = ((BasicMessage) message).body;
			}

			VersionMismatchException exception = new VersionMismatchException(relayer, targets, this.address);
			Logger.logProblem("Message " + message + " cannot be received because the sender's version is different from this receiver's version: " + exception);

			// The failure report goes back to the source through the normal queues.
			sendLater(
					new Communicator.DeliveryFailureMessage(address, message.source, message.id, targets, relayer, this.address,
							contentBody, exception)
					);
		}
	}

	void prepareForShutdown() {
		Logger.logDebug("Waking up all secretarial threads for shutdown.");
		// The flag is set before waking the workers, so each one sees it right after its wait
		// returns.
		shuttingDown = true;
		synchronized(messageQueues){
			messageQueues.notifyAll();
		}
		synchronized(recipients) {
			if (secretaryCount > 0) {
				try {
					// Returns on the last worker's notify or after 30 seconds, whichever comes
					// first. Interruption is ignored.
					recipients.wait(30*1000); // wait up to 30 seconds
				} catch (Exception ex) { }
			}
		}
	}

	/**
	 * Returns the address that follows this Transceiver in the path of the given pathed message,
	 * which is the next hop of the message's trip.
	 * @param inbMessage the pathed message
	 */
	Address getNextRecipientForPathedMessage(PathedMessage inbMessage) throws OffPathException {
		Address previousHop = null;
		Address[] path = inbMessage.path;
		// Starts at the second-to-last entry, since the last one is the final target. Example:
		// with path [A, B, C] and this transceiver at B, the result is C.
		for (int hopIndex = path.length-2 ;hopIndex >= 0 ; hopIndex--) {
			if (path[hopIndex].equals(address) == true) {
				previousHop = path[hopIndex+1];
				break;
			}
		}
		if(previousHop == null) {
			Logger.logProblem("Cannot deliver " + inbMessage + " to " + path[path.length-1] + " because this transceiver cannot be found in the provided path.");
			// sendLater catches this exception and reports it through handleDeliveryFailure.
			throw new OffPathException(address, inbMessage.target);
		}
		return previousHop;
	}

	abstract boolean handleReceivedMessage(Communicator.Message message);

	abstract void handleDeliveryFailure(Address responder, Communicator.Message message, Exception exception);

	/**
	 * Hook for derived classes. From sendLater it runs while both the recipients and messageQueues
	 * locks are held.
	 */
	void beginPollingForAddedRecipient(Address recipientForPolling) {
	}

	/**
	 * Runs under recipients, so changes to secretaryCount line up with the decrement in run().
	 * Each new thread's id is the count at the moment it starts.
	 */
	private boolean startSecretaryThread() {
		synchronized(recipients) {
			Thread secretary = null;
			try {
				Logger.logDebug("Starting secretarial thread " + secretaryCount + ".");
				secretary = new Thread(new SecretarialTask(secretaryCount), "Transceiver Worker " + secretaryCount);
			} catch (Exception exception) {
				Logger.logBug("Could not start secretarial thread.", exception);
				return false;
			}
			secretary.start();
			secretaryCount++;
			return true;
		}
	}

	/**
	 * Callers hold recipients. Both locks are always taken in the order recipients, then
	 * messageQueues.
	 */
	private void addRecipient(Address destinationURL) {
		synchronized(messageQueues){
			beginPollingForAddedRecipient(destinationURL);
			Logger.logVerbose("Adding message queue for recipient " + destinationURL + ".");
			recipients.add(destinationURL);
			messageQueues.put(destinationURL, new LinkedList<Communicator.Message>());
			idleMessageQueues.put(destinationURL, new LinkedList<Message>());
			// A fresh timestamp keeps a new recipient from being pruned at once.
			lastMessageSentTimes.put(destinationURL, System.currentTimeMillis());
		}
	}

	/**
	 * Removes the message queues of a recipient who hasn't been sent a message
	 * asynchronously for at least IDLE_TIMEOUT seconds.
	 */
	private void removeRecipient(Address destinationURL) {
		// We must make sure to surround the message queues manipulations with this synchronized block as well,
		// since that's done when adding a recipient.

		int spotNumber = recipients.indexOf(destinationURL);
		// Called with recipients held, from the pruning step.
		if (spotNumber != -1) {
			synchronized(messageQueues) {
				// If there are messages still in the queue,
				// don't get rid of anything.
				if (messageQueues.get(destinationURL).size() > 0)
					return;
				else if (idleMessageQueues.get(destinationURL).size() > 0)
					return;
				// No messages were found, so get rid of it:
				messageQueues.remove(destinationURL);
				idleMessageQueues.remove(destinationURL);
				beingHandled.remove(destinationURL); // just in case
				lastMessageSentTimes.remove(destinationURL);
				recipients.remove(spotNumber);
			}
			Logger.logVerbose("Pruning message queue of recipient " + destinationURL + " because it has not been sent a message asynchronously for at least " + IDLE_TIMEOUT + " seconds.");
			System.gc();
		}
		else
			Logger.logProblem("Cannot prune message queue of recipient " + destinationURL + " because it cannot be found in the list.");
		return;
	}
}
