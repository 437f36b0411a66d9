package fsl.net;

import fsl.util.Logger;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class provides access to Transmitters, and closes them when they are idle or stale.
 */
class TransmitterManager {
	/**
	 * In seconds. Idle transmitters are closed about every 120 seconds.
	 */
	private static final int PRUNING_INTERVAL = 120;

	/**
	 * Guarded by transmitters. The recycler thread is started lazily, once, on the first send.
	 */
	private static boolean closureThreadStarted = false;

	private static HashMap<URL, Transmitter> transmitters = new HashMap<URL, Transmitter>();

	/**
	 * Write deadlines per thread, in epoch milliseconds.
	 */
	private static HashMap<Thread, Long> timeouts = new HashMap<Thread, Long>();

	private static HashSet<Transmitter> staleTransmitters = new HashSet<Transmitter>();

	/**
	 * Retrieves a connection to the specified URL via the appropriate Transmitter, and sends
	 * the provided message.
	 * @param recipient
	 * @param message
	 */
	public static Exception send(Address sourceAddress, Address recipient, Communicator.Message message) {
		Transmitter transmitter = null;
		// One Transmitter is shared per URL. Creating it under the lock stops concurrent senders
		// from making duplicates.
		synchronized (transmitters) {
			transmitter = transmitters.get(recipient.url);
			if (transmitter == null) {
				// Only the "http" protocol gets an HTTPTransmitter; any other protocol gets a
				// RawTransmitter.
				if (recipient.url.protocol.equals("http")) {
					transmitter = new HTTPTransmitter(recipient.url);
				} else {
					transmitter = new RawTransmitter(recipient.url);
				}
				transmitters.put(recipient.url, transmitter);
			}
			if (closureThreadStarted == false) {
				closureThreadStarted = true;
				// Start the closure thread.
				new Thread(new Runnable() {
					public void run() {
						long timeToRecycle = 0L;
						HashSet<Thread> strays = new HashSet<Thread>();
						while (true) {
							// Sleep for a second at a time.
							try {
								Thread.sleep(1000);
							}
							catch (Exception exc) {
								// An interrupted sleep is logged and the loop goes on.
								Logger.logProblem("Closure thread sleep interrupted: " + exc);
							}
							// Go through the list of timeouts and interrupt the threads whose writes have timed out.
							long now = System.currentTimeMillis();
							synchronized (timeouts) {
								Iterator<Thread> threadIterator = timeouts.keySet().iterator();
								while (threadIterator.hasNext()) {
									Thread thread = threadIterator.next();
									// Expired threads are gathered first and removed in a second
									// pass. Removing from a HashMap while iterating its key set
									// would throw ConcurrentModificationException.
									if (timeouts.get(thread) <= now) {
										strays.add(thread);
									}
								}
								threadIterator = strays.iterator();
								while (threadIterator.hasNext()) {
									Thread thread = threadIterator.next();
									timeouts.remove(thread);
									Logger.logVerbose("Transmitter write has timed out; interrupting thread.");
									try {
										// A write blocked on an interruptible NIO channel then
										// fails with ClosedByInterruptException.
										thread.interrupt();
									}
									catch (Exception ex) {
										Logger.logBug("Failed to interrupt thread.", ex);
									}
								}
								strays.clear();
							}
							HashSet<Transmitter> staleCopies = null;
							synchronized (staleTransmitters) {
								if (staleTransmitters.size() > 0) {
									// Copying and clearing under the lock lets close() run outside
									// it, so markTransmitterAsStale never waits on a close.
									staleCopies = new HashSet<Transmitter>(staleTransmitters);
									staleTransmitters.clear();
								}
							}
							if (staleCopies != null) {
								Iterator<Transmitter> transmitterIterator = staleCopies.iterator();
								while (transmitterIterator.hasNext()) {
									Transmitter transmitter = transmitterIterator.next();
									Logger.logVerbose("Closing stale transmitter used to communicate with " + transmitter.getReceiver() + ".");
									transmitter.close();
								}
							}
							// Counts sleep cycles rather than wall time, so the interval is
							// approximate.
							timeToRecycle += 1000;
							if (timeToRecycle >= PRUNING_INTERVAL * 1000) {
								timeToRecycle = 0;
								HashMap<URL, Transmitter> threadTransmitters = null;
								synchronized (transmitters) {
									// A snapshot lets close() run without holding up send.
									threadTransmitters = new HashMap<URL, Transmitter>(transmitters);
								}
								Iterator<URL> transmitterIterator = threadTransmitters.keySet().iterator();
								while (transmitterIterator.hasNext()) {
									Transmitter transmitter = threadTransmitters.get(transmitterIterator.next());
									if (transmitter.isIdle()) {
										transmitter.close();
									}
								}
							}
						}
					}
				}, "Transmitter Recycler").start();
			}
		}
		// The send runs outside the lock, so a slow URL does not delay the others.
		return transmitter.send(sourceAddress, recipient, message);
	}
	
	/**
	 * Informs the TransmitterManager that there was an error in writing to the specified URL and that therefore
	 * the Transmitter communicating with that URL should be closed.
	 * @param url
	 */
	public static void markTransmitterAsStale(URL url) {
		// Only a URL with an existing transmitter is marked. The recycler closes it within about a
		// second.
		Transmitter closeThis = null;
		synchronized (transmitters) {
			closeThis = transmitters.get(url);
		}
		if (closeThis != null) {
			Logger.logVerbose("Transmitter communicating with " + url + " has gone stale and will be closed.");
			synchronized (staleTransmitters) {
				staleTransmitters.add(closeThis);
			}
		}
	}
	
	/**
	 * Tells the TransmitterManager that from the moment of the call, if the calling thread does
	 * not tell the TransmitterManager otherwise within a certain length of time, then it should
	 * interrupt the thread.
	 * @param secondsFromNow
	 */
	public static void recordTimeoutForWriteOperation(long secondsFromNow) {
		// Example: 5 seconds records the current time plus 5000 ms.
		long timeout = secondsFromNow * 1000L + System.currentTimeMillis();
		synchronized (timeouts) {
			timeouts.put(Thread.currentThread(), timeout);
		}
	}
	
	/**
	 * Tells the transmitter manager how long to wait for a write opeation to complete based on
	 * the size of the buffer to be writte and the specified bandwidth.  A timeout of at least
	 * 4 seconds is given regardless of how small the buffer is.
	 * @param buffer
	 * @param bandwidth
	 */
	public static void recordTimeoutForWriteOperation(ByteBuffer buffer, int bandwidth) {
		// Integer division floors, and the +1 below rounds up. Example: 100000 / 10000 gives 10,
		// recorded as 11 seconds; 1000 / 10000 gives 0, which is raised to 4 and recorded as 5.
		long timeoutInSeconds = (long)buffer.remaining() / bandwidth;
		if (timeoutInSeconds < 4L)
			timeoutInSeconds = 4L;
		// Take the ceiling of this number
		recordTimeoutForWriteOperation(timeoutInSeconds + 1L);
	}
	
	/**
	 * Tells the transmitter manager that the server is about to finish writing to
	 * a socket and that the timeout can be removed.
	 */
	public static void removeTimeoutForWriteOperation() {
		synchronized (timeouts) {
			// If this is not called before the deadline, the recycler interrupts the thread.
			timeouts.remove(Thread.currentThread());
		}
	}
}
