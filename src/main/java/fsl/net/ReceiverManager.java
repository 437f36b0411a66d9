/*
 * Runs every open socket that the receivers use, both accepted and outgoing, on one shared NIO
 * selector, and delivers incoming message envelopes to the transceiver registered under the
 * envelope's receiver address. A dedicated selector thread waits on the selector. It accepts and
 * finishes connections and turns readiness events into readable or writeable flags on Connection
 * records. A pool of secretarial worker threads scans the shared connections list, performs the
 * actual reads and writes through each connection's Receiver, and hands new interest requests back
 * through keysNeedingReadability and keysNeedingWriteability. Dead connections are queued by
 * killConnection and closed, and possibly reopened, only by the selector thread. register must run
 * first, because its first call builds the selector, the locks and worker thread 0 that connect,
 * disconnect and registerReceiverChannel rely on.
 */
package fsl.net;

import fsl.util.BufferManager;
import fsl.util.Logger;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The <code>ReceiverManager</code> is responsible for managing all established
 * connections, both incoming and outgoing.<p> 
 */
class ReceiverManager {
    
    /**
     * Per-socket state shared by the selector thread, which sets readable and writeable, and the
     * worker threads, which claim the connection with busy and clear those flags; every flag
     * change is made while holding this object's monitor.
     */
    private static class Connection {
        public Receiver.Receptor receptor;
        public Receiver receiver;
        public SelectionKey key;
        /**
         * Set after a Receiver.LongPolling receiver reads an envelope or a no-message reply; when
         * the next read comes up empty, this makes the worker ask for write interest instead of
         * read interest, so the next request is sent.
         */
        public boolean requestAnswered;
        /**
         * busy means one worker owns the connection for the current pass; finished means it has
         * been handed to killConnection and must be skipped by workers, by pruning and by the
         * duplicate check in connect and disconnect.
         */
        public boolean readable, writeable, busy, finished;
        /**
         * Times in milliseconds from System.currentTimeMillis; lastReadTime is updated only by a
         * read that follows the protocol, and lastWriteTime by any write of at least one byte.
         */
        public long lastReadTime, lastWriteTime;
        
        /**
         * Starts with no readiness, no owner and both activity times at zero; the receiver is
         * taken from the receptor, so the receptor must already be bound to one.
         */
        public Connection(Receiver.Receptor receptor, SelectionKey key) {
            requestAnswered = false;
            readable = writeable = false;
            busy = false;
            finished = false;
            lastReadTime = lastWriteTime = 0;
            this.receptor = receptor;
            receiver = receptor.getReceiver();
            this.key = key;
        }
        
        /**
         * The caller must hold this connection's monitor. A connection that is neither owned nor
         * finished times out when its receptor still has unfinished reading, it is not flagged
         * readable, and more than the read timeout, converted from seconds to milliseconds, has
         * passed since the last read. The same test is applied to writing for a
         * Receiver.BidirectionalReceptor. For example, with a read timeout of 30 and a last read
         * at 100000 ms, the read condition holds once now exceeds 130000. While a time is still
         * zero, the elapsed value equals the whole clock reading.
         */
        public boolean shouldTimeOut(long now) {
            return !busy && !finished && 
                ((!readable &&
                  receptor.isNotFinishedWithRead() &&
                  (now - lastReadTime) > receptor.getReadTimeout() * 1000L) ||
                 (receptor instanceof Receiver.BidirectionalReceptor &&
                  !writeable &&
                  (((Receiver.BidirectionalReceptor) receptor).isNotFinishedWithWrite()) &&
                  (now - lastWriteTime) >
                      ((Receiver.BidirectionalReceptor) receptor).getWriteTimeout() * 1000L));
        }

        /**
         * Clears every flag except finished under the monitor, so a worker that checks later sees
         * finished and skips the connection. The receptor is told in the same critical section.
         */
        public void prepareForDeletion() {
            synchronized (this) {
                finished = true;
                readable = false;
                writeable = false;
                busy = false;
                receptor.prepareForDeletion();
            }
        }
    }
    
    /**
     * Body of one secretarial worker thread. The pool shares the static connection state, and each
     * task remembers the single connection it currently owns, so startWaitForResponse can release
     * that connection early.
     */
    private static class SecretarialTask implements Runnable {
        
        /**
         * Index assigned at thread start from the running thread count; only the task with id 0
         * restarts scheduled connections and wakes up on a timer.
         */
        private int id;
        /**
         * True while this task still owes a reset of the busy flag of connectionBeingProcessed;
         * resetBusyFlag() clears it so that the end of the pass does not clear busy again after
         * another worker may have claimed the connection.
         */
        private boolean resetBusyFlag;
        private Connection connectionBeingProcessed;
        
        public SecretarialTask(int id) {
            this.id = id;
            this.resetBusyFlag = false;
            this.connectionBeingProcessed = null;
        }
        
        /**
         * Gives up the current connection in the middle of processing, so another worker can serve
         * it while this thread blocks. It requests write interest when the last read answered a
         * long-poll request, otherwise read interest, and then wakes the selector so it applies
         * the request on its next pass.
         */
        public void resetBusyFlag() {
            if (connectionBeingProcessed == null) {
                Logger.logBug("Asked to reset the busy flag of a nonexistent " +
                              "connection.", new Exception());
            } else {
                // busy and the owed-reset flag are changed together under the connection's
                // monitor, so the end-of-pass block in run, which takes the same monitor, sees a
                // consistent pair.
                synchronized (connectionBeingProcessed) {
                    connectionBeingProcessed.busy = false;
                    resetBusyFlag = false;
                }
                if (connectionBeingProcessed.requestAnswered) {
                    connectionBeingProcessed.requestAnswered = false;
                    synchronized (keysNeedingWriteability) {
                        keysNeedingWriteability.add(connectionBeingProcessed.key);
                    }
                } else {
                    synchronized (keysNeedingReadability) {
                        keysNeedingReadability.add(connectionBeingProcessed.key);
                    }
                }
                // A selector blocked in select() does not pick up the queued interest until it
                // returns, so it is woken here.
                connectionBeingProcessed.key.selector().wakeup();
            }
        }
        
        /**
         * Runs forever. Each round makes repeated passes over the connection list until a full
         * pass does nothing. It then prunes stalled connections if the interval has passed, lets
         * task 0 reopen connections whose restart is due, and finally waits on the connections
         * monitor for the selector thread's notification. The loop ends only if that wait throws.
         */
        public void run() {
            boolean actionWasPerformed;
            Connection connection;
            
            while (true) {
                
                // Iterate round-robin through all existing connections in
                // order to read from or write to those that have been flagged
                // as readable or writeable, until a full pass has been made
                // without anything being done.  A connection that is busy or
                // finished is skipped; otherwise its busy flag is set so that
                // no other thread will grab it, and is reset once the
                // connection has been processed.
                Logger.logVerbose("Receiver worker thread " + id + " " +
                                  "looking " + "through " + connections.size() +
                                  " connections(s) " + "for readable or " + 
                                  "writeable one(s).");
                // Starting at true lets the first pass run. Each time the index wraps back to 0,
                // the flag is tested and reset, so the loop stops after one complete pass in which
                // nothing was read or written.
                actionWasPerformed = true;
                // The index wraps from the last element to 0 instead of ending the loop; with
                // three connections it visits 0, 1, 2, 0, 1, 2, ... With an empty list the
                // condition fails at once and the scan is skipped.
                for (int i = 0; i < connections.size();
                         i = (i >= connections.size() - 1) ? 0 : i + 1) {
                    if (i == 0) {
                        if (actionWasPerformed) {
                            actionWasPerformed = false;
                        } else {
                            break;
                        }
                    }
                    connection = null;
                    // The list can shrink between the loop test and this read, because the
                    // selector thread removes dead connections, so the size is checked again under
                    // the list's monitor. A stale index falls through to the wrap-around update.
                    synchronized (connections) {
                        if (i < connections.size()) {
                            connection = connections.get(i);
                        } else {
                            continue;
                        }
                    }
                    boolean connectionIsReadable;
                    boolean connectionIsWriteable;
                    synchronized (connection) {
                        Logger.logVerbose("Receiver worker thread " + id + " " +
                                          "checking connection " +
                                          connection.receptor.channel + " " +
                                          "to see if it is readable or " +
                                          "writeable; readable flag is " +
                                          connection.readable + ", writeable " +
                                          "flag is " + connection.writeable +
                                          ", busy flag is " +
                                          connection.busy +
                                          ", finished flag is " +
                                          connection.finished + ".");
                        // Skipped connections do not set actionWasPerformed, so a pass over only
                        // idle, owned or finished connections ends the scan.
                        if ((!connection.writeable && !connection.readable) ||
                            connection.busy || connection.finished) {
                            continue;
                        }
                        connectionIsReadable = connection.readable;
                        connectionIsWriteable = connection.writeable;
                        // Claiming the connection and recording it as connectionBeingProcessed
                        // happen in one critical section, so no other worker can take it between
                        // the check and the claim.
                        connection.busy = true;
                        resetBusyFlag = true;
                        connectionBeingProcessed = connection;
                    }
                    // Writing is done before reading. A connection flagged both ways is written
                    // and then read in the same turn.
                    if (connectionIsWriteable) {
                        Logger.logVerbose("Receiver worker thread " + id + " " +
                                          "about to " + "write to " +
                                          connection.receptor.channel + ".");
                        // A writeable flag is only set for Receiver.LongPolling receivers, which
                        // is what makes this cast hold.
                        Receiver.LongPolling.WriteResult result =
                            ((Receiver.LongPolling) connection.receiver).write(
                                connection.receptor);
                        // A closed channel is queued for deletion. Whether a new connection is
                        // opened to the same URL is left to the receiver's
                        // shouldRestartDeadConnection.
                        if (result.closed) {
                            boolean restart = 
                                connection.receiver.shouldRestartDeadConnection(
                                    connection.receptor.url);
                            Logger.logVerbose("Found connection's channel " +
                                              connection.receptor.channel +
                                              " closed; connection will now be " +
                                              (restart ? "restarted." :
                                                         "deleted."));
                            killConnection(connection, restart);
                        } else if (result.bytesWritten < 1) {
                            Logger.logVerbose("Receiver worker thread " + id +
                                              " write to " +
                                              connection.receptor.channel +
                                              " failed.");
                            synchronized (connection) {
                                connection.writeable = false;
                            }
                            synchronized (keysNeedingWriteability) {
                                keysNeedingWriteability.add(connection.key);
                            }
                            connection.key.selector().wakeup();
                        } else {
                            Logger.logVerbose("Receiver worker thread " + id +
                                              " finished " + "writing " +
                                              result.bytesWritten +
                                              (result.bytesWritten == 1 ? " byte " :
                                                 " bytes ") + "from " +
                                              connection.receptor.channel +
                                              ".");
                            // A partial write leaves writeable set and marks the pass as
                            // productive, so the same connection is written again on a later pass
                            // without waiting for the selector.
                            actionWasPerformed = true;
                            connection.lastWriteTime =
                                System.currentTimeMillis();
                            // Once the whole request is out, the connection switches to waiting
                            // for the reply: write readiness is dropped, requestAnswered is
                            // cleared, and read interest is queued.
                            if (result.complete) {
                                Logger.logVerbose("Receiver worker thread " +
                                                  id + " servicing " +
                                                  connection.receiver + " " +
                                                  "sent " +
                                                  result.totalBytes +
                                                  "-byte serialized request.");
                                synchronized (connection) {
                                    connection.writeable = false;
                                    connection.requestAnswered = false;
                                }
                                synchronized (keysNeedingReadability) {
                                    keysNeedingReadability.add(connection.key);
                                }
                                connection.key.selector().wakeup();
                            }
                        }
                    }
                    // Reading continues on later passes while each read returns data. Only an
                    // empty read hands the connection back to the selector.
                    if (connectionIsReadable) {
                        Logger.logVerbose("Receiver worker thread " + id + " " +
                                          "about to " + "read from " +
                                          connection.receptor.channel + ".");
                        Receiver.ReadResult result =
                            connection.receiver.read(connection.receptor);
                        if (result.closed) {
                            // Unlike the write path, a closed read restarts the connection only
                            // when the read result itself asks for reopening and the receiver
                            // agrees.
                            boolean restart =
                                result.reopen &&
                                connection.receiver.shouldRestartDeadConnection(
                                    connection.receptor.url);
                            Logger.logVerbose("Found connection's channel " +
                                              connection.receptor.channel +
                                              " closed; connection will now be " +
                                              (restart ? "restarted." :
                                                         "deleted."));
                            killConnection(connection, restart);
                        } else if (result.bytesRead < 1) {
                            Logger.logVerbose("Receiver worker thread " + id +
                                              " read from " +
                                              connection.receptor.channel +
                                              " failed.");
                            synchronized (connection) {
                                connection.readable = false;
                            }
                            if (connection.requestAnswered) {
                                connection.requestAnswered = false;
                                synchronized (keysNeedingWriteability) {
                                    keysNeedingWriteability.add(connection.key);
                                }
                            } else {
                                synchronized (keysNeedingReadability) {
                                    keysNeedingReadability.add(connection.key);
                                }
                            }
                            connection.key.selector().wakeup();
                        } else {
                            Logger.logVerbose("Receiver worker thread " + id +
                                              " finished " + "reading " +
                                              result.bytesRead +
                                              (result.bytesRead == 1 ? " byte " :
                                                 " bytes ") + "from " +
                                              connection.receptor.channel +
                                              ".");
                            // Input that breaks the protocol still counts as activity for the
                            // scan, but it does not refresh lastReadTime. A peer sending only bad
                            // input can therefore still be pruned by the read timeout.
                            actionWasPerformed = true;
                            if (!result.badProtocol) {
                                connection.lastReadTime =
                                    System.currentTimeMillis();
                            }
                            // A decoded envelope means a message was received; for long-polling
                            // receivers this also counts as the reply to the outstanding request.
                            if (result.envelope != null) {
                                if (connection.receiver instanceof Receiver.LongPolling) {
                                    synchronized (connection) {
                                        connection.requestAnswered = true;
                                    }
                                }
                                // An accepted connection starts without a URL, so the first
                                // envelope's sender URL becomes the connection's identity. A later
                                // envelope from a different sender is logged but does not change
                                // it.
                                if (connection.receptor.url == null) {
                                    connection.receptor.url =
                                        result.envelope.sender.url;
                                } else if (!result.envelope.sender.url.equals(
                                        connection.receptor.url)) {
                                    Logger.logBug("Connection sender has " +
                                                  "changed from " +
                                                  connection.receptor.url +
                                                  " to " +
                                                  result.envelope.sender.url +
                                                  ".", new Exception());
                                }
                                // The lookup key is the address that register stored the
                                // transceiver under; a message for an unregistered address is
                                // logged and dropped.
                                Transceiver xcvr = null;
                                synchronized (transceivers) {
                                    xcvr = transceivers.get(
                                        result.envelope.receiver);
                                }
                                if (xcvr != null) {
                                    Logger.logVerbose("Receiver worker " +
                                                      "thread " + id + " " +
                                                      "servicing " +
                                                      connection.receiver + " " +
                                                      "received " +
                                                      result.totalBytes +
                                                      "-byte serialized " +
                                                      "message from " +
                                                      result.envelope.sender +
                                                      " for " +
                                                      result.envelope.receiver +
                                                      ".");
                                    // Exceptions from the transceiver are caught, so a failing
                                    // handler cannot end this worker thread's loop. The
                                    // transceiver may call startWaitForResponse on this thread
                                    // while it runs.
                                    try {
                                        xcvr.receive(
                                            result.envelope.sender,
                                            result.envelope.message);
                                    } catch (Exception e) {
                                        Logger.logBug("Bug during transceiver " + 
                                                      "processing of " +
                                                      "received message.", e);
                                    }
                                } else {
                                    Logger.logProblem("Receiver worker thread " +
                                                      id + " servicing " +
                                                      connection.receiver + " " +
                                                      "received " +
                                                      result.totalBytes +
                                                      "-byte serialized " +
                                                      "message from " +
                                                      result.envelope.sender +
                                                      " for " +
                                                      result.envelope.receiver +
                                                      ", but latter could " +
                                                      "not be found, so " + 
                                                      "ignoring message.");
                                }
                            } else if (result.noMessage) {
                                // A no-message reply carries nothing to deliver, but it still
                                // completes a long-poll exchange, so it sets requestAnswered just
                                // as an envelope does.
                                Logger.logVerbose("Receiver worker thread " +
                                                  id + " servicing " +
                                                  connection.receiver + " " +
                                                  "received " +
                                                  result.totalBytes + 
                                                  "-byte response " +
                                                  "indicating that no message " +
                                                  "is currently available.");
                                if (connection.receiver instanceof Receiver.LongPolling) {
                                    synchronized (connection) {
                                        connection.requestAnswered = true;
                                    }
                                }
                            } else if (result.badProtocol) {
                                Logger.logVerbose("Receiver worker thread " +
                                                  id + " servicing " +
                                                  connection.receiver + " " +
                                                  "received " +
                                                  result.bytesRead +
                                                  "-byte input that does not " +
                                                  "follow correct protocol, " +
                                                  "and is thus being ignored " +
                                                  "and discarded.");
                            }
                        }
                    }
                    // Releases ownership unless resetBusyFlag() already did so during delivery.
                    // Clearing connectionBeingProcessed here means a later resetBusyFlag() call on
                    // this thread finds no connection and logs a bug.
                    synchronized (connection) {
                        connectionBeingProcessed = null;
                        if (resetBusyFlag) {
                            connection.busy = false;
                            resetBusyFlag = false;
                        }
                    }
                }
                
                // Prune the connections list periodically for connections that
                // have stalled.
                synchronized (connections) {
                    long time = System.currentTimeMillis();
                    // PRUNING_INTERVAL is in seconds, so pruning runs at most once every 60000 ms
                    // across all workers. lastPruningTime is shared and is read and written under
                    // the list monitor.
                    if (time - lastPruningTime > PRUNING_INTERVAL * 1000) {
                        Logger.logVerbose("Receiver worker thread " + id + " " +
                                          "pruning connections list.");
                        for (int i = 0; i < connections.size(); i++) {
                            connection = connections.get(i);
                            boolean stalled = false;
                            synchronized (connection) {
                                // A connection that should time out is marked busy, so no worker
                                // claims it in the window before killConnection sets finished.
                                if (connection.shouldTimeOut(time)) {
                                    connection.busy = true;
                                    stalled = true;
                                }
                            }
                            if (stalled) {
                                boolean restart = 
                                    connection.receiver.shouldRestartDeadConnection(
                                        connection.receptor.url);
                                Logger.logVerbose("Receiver worker thread " + id +
                                                  " servicing " +
                                                  connection.receiver + " " +
                                                  "found stalled connection; " +
                                                  "it will now be " +
                                                  (restart ? "restarted." :
                                                             "killed."));
                                // killConnection takes the connections monitor again, which is
                                // allowed because Java monitors are reentrant; the connection is
                                // only queued here, and the selector thread removes it from the
                                // list.
                                killConnection(connection, restart);
                            }
                        }
                        // The time is read again after the scan, so the next interval counts from
                        // the end of this pruning.
                        lastPruningTime = System.currentTimeMillis();
                    }
                }
                
                // Reopen connections whose scheduled restart time has
                // arrived.
                if (id == 0) {
                    // URLs are gathered under the list monitor and then reconnected outside it,
                    // because createConnection takes the selector locks and the list monitor
                    // itself.
                    ArrayList<URL> urlsOfConnectionsToRestart =
                        new ArrayList<URL>();
                    synchronized (connections) {
                        Iterator<URL> i =
                            restartTimesForNascentConnections.keySet().
                                iterator();
                        while (i.hasNext()) {
                            URL url = i.next();
                            Long restartTime =
                                restartTimesForNascentConnections.get(url);
                            // Restart times are absolute milliseconds set by scheduleRestart or by
                            // a failed finishConnect. An entry is removed once it is due, but its
                            // URL stays in nascentConnections until createConnection succeeds.
                            if (restartTime <= System.currentTimeMillis()) {
                                urlsOfConnectionsToRestart.add(url);
                                i.remove();
                            }
                        }
                    }
                    for (int i = 0; i < urlsOfConnectionsToRestart.size(); i++) {
                        URL url = urlsOfConnectionsToRestart.get(i);
                        // createConnection returns null on success and the exception on failure,
                        // so a non-null result means the attempt failed and another one is
                        // scheduled.
                        if (createConnection(
                                url, receiversForConnections.get(url)) != null) {
                            Logger.logProblem("Could not reopen dead " +
                                              "connection to " + url + ".");
                            scheduleRestart(url);
                        }
                    }
                }
                
                // Sleep until notified that one or more connections might now
                // be writeable or readable again, unless such a notification
                // has already arrived.  Only secretarial worker thread 0 also
                // wakes up periodically on its own.
                try {
                    synchronized (connections) {
                        // notified is set by the selector thread under this same monitor before
                        // notifyAll. A worker that was busy when the notification came sees the
                        // flag and skips the wait, so the notification is not lost. The first
                        // worker to see it clears it.
                        if (notified) {
                            Logger.logVerbose("Receiver worker thread " + id + " " +
                                              "skipping sleep period.");
                            notified = false;
                        } else {
                            Logger.logVerbose("Receiver worker thread " + id + " " +
                                              "about to go to sleep.");
                            // Task 0 sleeps at most PRUNING_INTERVAL * 250 = 15000 ms, which
                            // drives pruning and restarts even when no socket is active; other
                            // workers wait without limit.
                            connections.wait(id == 0 ? PRUNING_INTERVAL * 250 : 0);
                            Logger.logVerbose("Receiver worker thread " + id + " " +
                                              "waking up.");
                        }
                    }
                } catch (Exception e) {
                    Logger.logBug("Receiver worker thread error from wait() " +
                                  "on connections.", e);
                    // An exception from wait, such as an interrupt, ends this worker thread, while
                    // secretaryCount still includes it.
                    break;
                }
            }
        }
        
    }

    // These are used by all receivers
    private static BufferManager bufferManager =
        BufferManager.getBufferManager();
    /**
     * One shared receiver for each distinct Parameters value, found through the parameters' equals
     * and hashCode. Its monitor also serializes the first-use initialization in register.
     */
    private static HashMap<Receiver.Parameters, Receiver> receivers =
        new HashMap<Receiver.Parameters, Receiver>();
    
    // These are used for the secretarial worker threads
    private static int secretaryCount = 0;
    /**
     * Number of secretarial threads currently blocked between startWaitForResponse and
     * endWaitForResponse; when it reaches secretaryCount, another thread is started.
     */
    private static int secretariesStuckWaiting = 0;
    /**
     * Target pool size: 1 from initialize plus the counts passed to register, less those removed
     * by unregister. Lowering it never stops a running thread.
     */
    private static int secretariesNeeded = 0;
    /**
     * Threads started by startSecretaryThread. Its monitor guards the counters above, and
     * membership tells the wait hooks whether the calling thread is a secretary.
     */
    private static HashSet<Thread> secretarialThreads =
        new HashSet<Thread>();
    /**
     * Lets startWaitForResponse find the task object of the calling thread, so it can release the
     * connection that thread holds.
     */
    private static HashMap<Thread, SecretarialTask> tasksForSecretaries =
        new HashMap<Thread, SecretarialTask>();
    /**
     * Set by the selector thread when it has flagged at least one connection, and cleared by the
     * first worker that skips its wait. Read and written only under the connections monitor.
     */
    private static boolean notified = false;
    
    // These are used to keep track of the socket selectors
    private static ReentrantLock selectorLock = null;
    /**
     * The two locks form a handoff with the selector thread. That thread takes lock2, then
     * selectorLock, releases lock2 and selects while holding selectorLock. Another thread takes
     * lock2, wakes the selector and then waits for selectorLock. Because it holds lock2, the
     * selector thread cannot start a new select until registration is done.
     */
    private static ReentrantLock selectorLock2 = null;
    /**
     * Created once by initialize. Both accepting server channels and client socket channels
     * register with it.
     */
    private static Selector selector = null;
    /**
     * Maps each listening channel to the receiver that creates receptors for the connections it
     * accepts.
     */
    private static HashMap<ServerSocketChannel, Receiver> receiversForServerChannels =
        new HashMap<ServerSocketChannel, Receiver>();
    
    // These are used to keep track of individual sockets to which we
    // write and from which we read messages.
    private static HashSet<URL> nascentConnections = new HashSet<URL>();
    /**
     * Absolute System.currentTimeMillis times at which worker 0 should try again to open a URL;
     * guarded by the connections monitor, like nascentConnections.
     */
    private static HashMap<URL, Long> restartTimesForNascentConnections =
            new HashMap<URL, Long>();
    /**
     * URLs that connect was asked to open, with their receiver. disconnect removes an entry, and
     * scheduleRestart and the finishConnect failure path check for an entry to decide whether to
     * try again.
     */
    private static HashMap<URL, Receiver> receiversForConnections =
        new HashMap<URL, Receiver>();
    /**
     * Scanned by index by the workers. Its monitor also guards nascentConnections, the restart and
     * receiver maps, connectionsForChannels, lastPruningTime and notified, and it is the object
     * the workers wait on.
     */
    private static ArrayList<Connection> connections =
        new ArrayList<Connection>();
    /**
     * Lets the selector thread turn a ready key's channel back into its Connection. Entries are
     * added and removed together with the list.
     */
    private static HashMap<SocketChannel, Connection> connectionsForChannels =
        new HashMap<SocketChannel, Connection>();
    /**
     * Interest requests from workers, applied and cleared by the selector thread right after each
     * select returns; the writeability set below works the same way with OP_WRITE.
     */
    private static HashSet<SelectionKey> keysNeedingReadability =
        new HashSet<SelectionKey>();
    private static HashSet<SelectionKey> keysNeedingWriteability =
        new HashSet<SelectionKey>();
    /**
     * Zero until initialize runs, so register uses zero as the test for whether the manager has
     * been initialized.
     */
    private static long lastPruningTime = 0;
    /**
     * Seconds between prunings; worker 0's wait timeout is derived from it.
     */
    private static final int PRUNING_INTERVAL = 60;
    /**
     * Connections queued by killConnection for the selector thread to close. Its monitor also
     * guards noRestartConnections, so both sets are copied and cleared together.
     */
    private static HashSet<Connection> deadConnections = 
        new HashSet<Connection>();
    /**
     * Dead connections that must not be reopened, even if their receiver's
     * shouldRestartDeadConnection would allow it.
     */
    private static HashSet<Connection> noRestartConnections =
        new HashSet<Connection>();
    
    // These are used to keep track of the transceivers to which
    // incoming messages shall be delivered.
    private static HashMap<Address, Transceiver> transceivers =
        new HashMap<Address, Transceiver>();
    /**
     * For each receiver's parameters, the number of secretaries each transceiver address added, so
     * unregister can subtract the same number; guarded by the transceivers monitor.
     */
    private static HashMap<Receiver.Parameters, HashMap<Address, Integer>> secretariesForTransceivers =
        new HashMap<Receiver.Parameters, HashMap<Address, Integer>>();

    /**
     * Initializes a receiver with the given parameters if a similar one has
     * not previously been initialized.  registers a transceiver with the given
     * parameters so that it can receive incoming messages via this receiver.
     *
     * @param    transceiver          The transceiver to which this receiver
     *                                is dedicated.
     * @param    params               Configuration parameters for the
     *                                receiver.
     * @param    secretaryCount       The number of secretarial threads
     *                                dedicated to this transceiver.
     */
    public static void register(Transceiver transceiver,
            Receiver.Parameters params, int secretaryCount) {
        
        // A negative count is treated as zero, so a registration never lowers the target pool
        // size.
        if (secretaryCount < 0) {
            secretaryCount = 0;
        }
        Receiver receiver = null;
        
        synchronized (receivers) {
            receiver = receivers.get(params);
            if (receiver == null) {
                // The first registration of all performs the one-time setup while the receivers
                // monitor is held, so two concurrent first calls cannot both initialize.
                if (lastPruningTime == 0) {
                    initialize();
                }
                // Any Parameters that are not HTTPReceiver.Parameters are taken to be
                // RawReceiver.Parameters.
                if (params instanceof HTTPReceiver.Parameters) {
                    receiver = new HTTPReceiver((HTTPReceiver.Parameters) params);
                } else {
                    receiver = new RawReceiver((RawReceiver.Parameters) params);
                }
                receivers.put(params, receiver);
            }
        }
        
        synchronized (transceivers) {
            // A transceiver registered again under the same address replaces the earlier entry,
            // and its secretary count is overwritten instead of added to.
            transceivers.put(transceiver.getAddress(), transceiver);
            HashMap<Address, Integer> transceiversForParameters = 
                secretariesForTransceivers.get(params);
            if (transceiversForParameters == null) {
                transceiversForParameters = new HashMap<Address, Integer>();
                secretariesForTransceivers.put(params, transceiversForParameters);
            }
            transceiversForParameters.put(transceiver.getAddress(), secretaryCount);
        }

        synchronized (secretarialThreads) {
            ReceiverManager.secretariesNeeded += secretaryCount;
            // For example, the first register call with a count of 2: initialize sets the target
            // to 1 and starts thread 0, then the target rises to 3 and threads 1 and 2 are
            // started. The loop stops early if a thread cannot be started.
            while (ReceiverManager.secretaryCount < ReceiverManager.secretariesNeeded) {
                if (!startSecretaryThread()) {
                    break;
                }
            }
        }
    }

    /**
     * Unregisters a transceiver to which this receiver delivers incoming
     * messages from a particular shared receiver.
     *
     * @param    transceiver          The transceiver to be unregistered from
     *                                the receiver with the given parameters.
     * @param    params               Parameters for the receiver that the
     *                                transceiver should be removed from.
     */
    public static void unregister(Transceiver transceiver,
            Receiver.Parameters params) {
        
        Receiver receiver = null;
        synchronized (receivers) {
            receiver = receivers.get(params);
            // Nothing is done for parameters that were never registered. The receiver itself stays
            // in the map after its last transceiver leaves.
            if (receiver == null) {
                return;
            }
        }
        
        // Stays zero when the transceiver was not recorded under these parameters, so the target
        // count is then left unchanged.
        int secretaryCount = 0;
        synchronized (transceivers) {
            transceivers.remove(transceiver.getAddress());
            HashMap<Address, Integer> transceiversForParameters =
                secretariesForTransceivers.get(params);
            if (transceiversForParameters != null) {
                Integer secretaryCountAsInteger = 
                    transceiversForParameters.remove(transceiver.getAddress());
                if (secretaryCountAsInteger != null) {
                    secretaryCount = secretaryCountAsInteger;
                }
            }
        }

        synchronized (secretarialThreads) {
            // Only the target is lowered; running secretarial threads keep running.
            ReceiverManager.secretariesNeeded -= secretaryCount;
        }
    }
    
    /**
     * Should be declared by any task that is about to go to sleep while
     * waiting for a message to be received via a HTTP transmitter.  Will
     * start a new secretarial thread if all existing ones are already
     * blocked in this manner, and releases the connection being processed
     * by the calling secretarial thread.  
     */
    public static void startWaitForResponse() {
        synchronized (secretarialThreads) {
            // Calls from threads outside the secretarial pool are ignored, since only pool threads
            // hold connections and count toward the pool.
            if (secretarialThreads.contains(Thread.currentThread())) {
                // Keeps at least one thread free for socket work. With three threads, the third
                // one to start waiting makes the count 3, which equals secretaryCount, so a fourth
                // thread is started.
                if (++secretariesStuckWaiting == secretaryCount) {
                    Logger.logVerbose("All secretarial threads busy " +
                                      "waiting for response from transmitters, " +
                                      "so a new thread must be added to the " +
                                      "secretarial pool.");
                    if (!startSecretaryThread()) {
                        Logger.logBug("Major problem: " +
                                      "No secretarial thread could be started, " +
                                      "so all waits will continue until they " +
                                      "time out.", null);
                    }
                }
                // Releases the connection this thread is serving, so its socket can be read or
                // written by another worker while this thread blocks.
                tasksForSecretaries.get(Thread.currentThread()).resetBusyFlag();
            }
        }
    }

    /**
     * Should be declared by any task that has finished waiting for a
     * message to be received via a HTTP transmitter.  Is notionally the
     * opposite of startWaitForResponse().  
     */
    public static void endWaitForResponse() {
        synchronized (secretarialThreads) {
            if (secretarialThreads.contains(Thread.currentThread())) {
                // No lower bound is enforced, so each call should follow a matching
                // startWaitForResponse on the same thread.
                secretariesStuckWaiting--;
            }
        }
    }

    /**
     * Creates a new active connection for some previously existing type of
     * receiver.
     *
     * @param    params               Configuration parameters for the
     *                                receiver.
     * @param    url                  URL to connect to; it is also URL used
     *                                consistently to identify the connection.
     */
    public static Exception connect(Receiver.Parameters params, URL url) {        
        // Returns null both when a connection was started and when one to the URL already exists
        // or is being set up; only a missing receiver or a failed socket setup produces an
        // exception.
        Receiver receiver = null;
        synchronized (receivers) {
            receiver = receivers.get(params);
            if (receiver == null) {
                return new Exception("No existing receiver has parameters " +
                                     "matching \"" + params + "\".");
            }
        }

        synchronized (connections) {
            // Only live connections whose URL is known count as duplicates; finished ones are
            // being torn down and may be replaced.
            for (int i = 0; i < connections.size(); i++) {
                if (connections.get(i).receptor.url != null &&
                        connections.get(i).receptor.url.equals(url) &&
                        !connections.get(i).finished) {
                    Logger.logVerbose("New connection requested to " + url +
                                      ", but this connection already exists, " +
                                      "so skipping.");
                    return null;
                }
            }
            // The URL is checked and recorded as nascent in the same critical section, so two
            // concurrent calls for one URL cannot both open a socket.
            if (nascentConnections.contains(url)) {
                Logger.logVerbose("New connection requested to " + url +
                                  ", but this connection is already in the " +
                                  "process of being established, so skipping.");
                return null;
            }
            nascentConnections.add(url);
            // Recording the receiver before opening lets a later failure in finishConnect find the
            // URL still wanted and schedule a retry.
            receiversForConnections.put(url, receiver);
        }
        Logger.logVerbose("Attempting to open new connection to " + url +
                          " for " + receiver + ".");
        Exception exception = createConnection(url, receiver);
        // On failure the URL is no longer nascent, so a later connect can try again, while the
        // receiver entry for the URL stays recorded.
        if (exception != null) {
            synchronized (connections) {
                nascentConnections.remove(url);
            }
            return exception;
        }
        
        return null;
    }

    /**
     * Kills a connection to the given URL for some previously existing type
     * of receiver.
     *
     * @param    params               Configuration parameters for the
     *                                receiver.
     * @param    url                  URL to disconnect from.
     */
    public static Exception disconnect(Receiver.Parameters params, URL url) {        
        Receiver receiver = null;
        synchronized (receivers) {
            receiver = receivers.get(params);
            if (receiver == null) {
                return new Exception("No existing receiver has parameters " +
                                     "matching \"" + params + "\".");
            }
        }
        
        synchronized (connections) {
            int i;
            // Finds the first live connection with this URL, using the same test as connect;
            // afterwards i equals the list size when there is none.
            for (i = 0; i < connections.size(); i++) {
                if (connections.get(i).receptor.url != null &&
                        connections.get(i).receptor.url.equals(url) &&
                        !connections.get(i).finished) {
                    break;
                }
            }
            if (i < connections.size()) {
                // Removing the receiver and any pending restart time stops the URL from being
                // rescheduled when this connection dies.
                receiversForConnections.remove(url);
                restartTimesForNascentConnections.remove(url);
                Connection connection = connections.get(i);
                // Queued with restart false, so the selector thread closes it without reopening it
                // and marks the URL's transmitter as stale.
                killConnection(connection, false);
            } else {
                Logger.logVerbose("Disconnection requested from " + url +
                                  ", but this connection does not exist, " +
                                  "so skipping.");
                return null;
            }
        }
        
        return null;
    }

    /**
     * Registers a new server socket channel on which a receiver will need to
     * accept new connections.
     *
     * @param    channel              The new server socket channel for a
     *                                receiver to listen on.
     * @param    receiver             The receiver that will listen on the
     *                                given channel.
     */
    public static void registerReceiverChannel(ServerSocketChannel channel, Receiver receiver) {
        // The selector-lock handoff, which lets channel.register complete instead of waiting on a
        // select that is in progress.
        selectorLock2.lock();
        selector.wakeup();
        selectorLock.lock();
        
        try {
            // Failure to register a listening socket ends the whole process.
            channel.register(selector, SelectionKey.OP_ACCEPT);
        } catch (Exception e) {
            Logger.logProblem("Fatal error:  " +
                              "Could not register server socket with " + 
                              "selector: " + e);
            System.exit(1);
        }
        
        selectorLock.unlock();
        selectorLock2.unlock();

        // The map entry is added only after the locks are released, so the selector can report an
        // accept before the receiver for the channel is recorded.
        synchronized (receiversForServerChannels) {
            receiversForServerChannels.put(channel, receiver);
        }
    }
    
    /**
     * Initializes the receiver manager.
     */
    private static void initialize() {
                
        // Set first, so the value becomes nonzero and marks the manager as initialized.
        lastPruningTime = System.currentTimeMillis();
        
        selectorLock = new ReentrantLock();
        selectorLock2 = new ReentrantLock();
        try {
            selector = Selector.open();
        } catch (Exception e) {
            Logger.logProblem("Fatal error:  " +
                              "Could not create socket selector: " + e);
            System.exit(1);
        }

        // The target is set before thread 0 starts, so register's later increments build on a pool
        // of one.
        ReceiverManager.secretariesNeeded = 1;
        synchronized (secretarialThreads) {
            if (!startSecretaryThread()) {
                Logger.logProblem("Fatal error:  " +
                              "Could not start any secretarial threads, so " +
                              "must exit.");
                System.exit(1);
            }
        }
        
        // Launch separate thread to listen on all open sockets for readable
        // events and dispatch keys to the appropriate worker threads.
        new Thread(new Runnable() {
                // The selector thread loop: select, apply queued interest changes, close and
                // possibly reopen dead connections, then handle the ready keys and wake the
                // workers if any connection was flagged.
                public void run() {
                    int notifications = 0;
                    Connection connection;
                    
                    while (true) {
                        notifications = 0;
                        
                        // Wait for notification that at least one socket is
                        // ready.
                        try {
                            Logger.logVerbose("About to wait for receiver " +
                                              "selector notifications.");
                            // Taking lock2 before selectorLock means that a thread holding lock2
                            // for a registration keeps this thread from starting a new select
                            // until it is done.
                            selectorLock2.lock();
                            selectorLock.lock();
                            selectorLock2.unlock();
                            // Returns early on selector.wakeup(), with a count of zero when no key
                            // is ready; the maintenance steps below still run in that case.
                            notifications = selector.select();
                            selectorLock.unlock();
                            Logger.logVerbose("Finished waiting for receiver " +
                                              "selector notifications " +
                                              "(selected " + notifications +
                                              ").");
                        } catch (Exception e) {
                            Logger.logProblem("Exception while waiting on " +
                                              "selector: " + e);
                        }
                        
                        // Add interest in reading or writing to any socket for
                        // which secretarial worker threads have requested it.
                        synchronized (keysNeedingReadability) {
                            // Interest is only widened here; the readiness handling below removes
                            // the bit again when the event fires. A cancelled key makes
                            // interestOps throw, which is logged and skipped.
                            Iterator<SelectionKey> i =
                                keysNeedingReadability.iterator();
                            while (i.hasNext()) {
                                SelectionKey key = i.next();
                                try {
                                    key.interestOps(
                                        key.interestOps() | SelectionKey.OP_READ);
                                } catch (Exception e) {
                                    Logger.logDebug("Selection key cancelled, " +
                                                    "and thus no interest may " +
                                                    "be shown in its readability: " +
                                                    e);
                                }
                            }
                            // Requests are cleared even when applying them failed, since a
                            // cancelled key will not be reused.
                            keysNeedingReadability.clear();
                        }
                        synchronized (keysNeedingWriteability) {
                            Iterator<SelectionKey> i =
                                keysNeedingWriteability.iterator();
                            while (i.hasNext()) {
                                SelectionKey key = i.next();
                                try {
                                    key.interestOps(
                                        key.interestOps() | SelectionKey.OP_WRITE);
                                } catch (Exception e) {
                                    Logger.logDebug("Selection key cancelled, " +
                                                    "and thus no interest may " +
                                                    "be shown in its writeability: " +
                                                    e);
                                }
                            }
                            keysNeedingWriteability.clear();
                        }
                        
                        // Delete any sockets which some thread indicated were dead
                        HashSet<Connection> connectionsToDelete = null;
                        HashSet<Connection> connectionsNotToRestart = null;
                        // The sets are copied and cleared under the lock and then processed
                        // outside it, so killConnection callers are not held up while channels
                        // close and reconnect.
                        synchronized (deadConnections) {
                            if (deadConnections.size() > 0) {
                                connectionsToDelete =
                                    new HashSet<Connection>(deadConnections);
                                deadConnections.clear();
                                connectionsNotToRestart =
                                    new HashSet<Connection>(noRestartConnections);
                                noRestartConnections.clear();
                            }
                        }
                        if (connectionsToDelete != null) {
                            for (Connection deadConnection : connectionsToDelete) {
                                // An explicit no-restart from killConnection wins; otherwise the
                                // receiver decides again, based on the connection's URL, which may
                                // be null for an accepted connection.
                                boolean restart =
                                    connectionsNotToRestart.contains(deadConnection) ?
                                        false :
                                        deadConnection.receiver.
                                            shouldRestartDeadConnection(deadConnection.receptor.url);
                                // When the connection is not restarted, the transmitter for its
                                // URL is marked stale through TransmitterManager, which needs the
                                // URL learned from a sender or given to connect.
                                if (!restart) {
                                    if (deadConnection.receptor.url != null) {
                                        TransmitterManager.markTransmitterAsStale(
                                            deadConnection.receptor.url);
                                    } else {
                                        Logger.logVerbose("No sender " +
                                                          "recorded for connection " +
                                                          "that has died, therefore " + 
                                                          "the corresponding " +
                                                          "transmitter cannot be found.");
                                    }
                                }
                                // The connection leaves the list and the channel map before its
                                // channel closes, so no later lookup by workers or the selector
                                // thread finds it.
                                synchronized (connections) {
                                    int i = connections.indexOf(deadConnection);
                                    if (i != -1) {
                                        connections.remove(i);
                                    }
                                    connectionsForChannels.remove(deadConnection.receptor.channel);
                                }
                                // Close and cancel failures are ignored, since the connection is
                                // discarded either way.
                                try {
                                    deadConnection.receptor.channel.close();
                                } catch (Exception e) {}
                                try {
                                    deadConnection.key.cancel();
                                } catch (Exception e) {}
                                // Reconnecting from this thread is possible because the selector
                                // locks are not held outside select, so the lock handoff in
                                // createConnection passes at once.
                                if (restart) {
                                    if (createConnection(deadConnection.receptor.url,
                                            deadConnection.receiver) != null) {
                                        Logger.logProblem("Could not reopen dead " +
                                                          "connection to " +
                                                          deadConnection.receptor.url +
                                                          ".");
                                        scheduleRestart(deadConnection.receptor.url);
                                    }
                                }
                            }
                        }
                        
                        // Continue processing the normal selection events
                        if (notifications == 0) {
                            // A wakeup without ready keys only needed the maintenance steps above.
                            continue;
                        }  // If no sockets are ready, wait again.
                        
                        // Handle the selected keys.
                        boolean notifiedWorkerThreads = false;
                        // One key can be ready in several ways, so each readiness kind is checked
                        // in turn. Each check guards against a key cancelled since selection,
                        // which makes the query throw.
                        Set<SelectionKey> keys = selector.selectedKeys();
                        Iterator<SelectionKey> i = keys.iterator();
                        while (i.hasNext()) {
                            
                            SelectionKey key = i.next();
                            
                            boolean acceptable = false;
                            try {
                                acceptable = key.isAcceptable();
                            } catch (Exception e) {
                                Logger.logDebug("Cancelled key cannot be checked for " +
                                                "acceptability: " + e);
                            }
                            if (acceptable) {
                                SocketChannel connectionChannel = null;
                                Receiver receiver = null;
                                Receiver.LongPolling bidirectionalReceiver = null;
                                // Any failure to find the receiver or to accept is logged, and
                                // connectionChannel then stays null, so no Connection is created
                                // for this key.
                                try {
                                    ServerSocketChannel serverChannel =
                                        (ServerSocketChannel) key.channel();
                                    synchronized (receiversForServerChannels) {
                                        receiver =
                                            receiversForServerChannels.
                                                get(serverChannel);
                                    }
                                    if (receiver == null) {
                                        throw (new Exception("cannot find " +
                                               "receiver for server socket " +
                                               "channel"));
                                    } else if (receiver instanceof Receiver.LongPolling) {
                                        bidirectionalReceiver =
                                            (Receiver.LongPolling) receiver;
                                    }
                                    // The server channel is nonblocking, so accept can return null
                                    // when no connection is pending; the null check below also
                                    // covers that.
                                    connectionChannel = serverChannel.accept();
                                    connectionChannel.configureBlocking(false);
                                } catch (Exception e) {
                                    Logger.logProblem("Could not accept " + 
                                                      "new socket connection for " + 
                                                      (receiver == null ?
                                                         " unknown receiver " :
                                                         "" + receiver) + 
                                                      ": " + e);
                                }
                                if (connectionChannel != null) {
                                    try {
                                        // A long-polling receiver starts by writing its request,
                                        // so its socket first waits for writeability; any other
                                        // receiver waits for incoming data.
                                        connectionChannel.register(selector,
                                            (bidirectionalReceiver == null) ? 
                                                SelectionKey.OP_READ :
                                                SelectionKey.OP_WRITE);
                                    } catch (Exception e) {
                                        Logger.logProblem("Could not register " +
                                                          "the channel with the " +
                                                          "selector: " + e);
                                    }
                                    // The receptor is created without a URL; the first envelope
                                    // read fills it in from the sender.
                                    connection =
                                        new Connection(
                                                receiver.createReceptor(connectionChannel, null),
                                                connectionChannel.keyFor(selector));
                                    synchronized (connections) {
                                        connections.add(connection);
                                        connectionsForChannels.put(connectionChannel,
                                                connection);
                                    }
                                    Logger.logVerbose("Accepted new connection for " +
                                                      receiver + ".");
                                }
                            }
                            
                            boolean connectable = false;
                            try {
                                connectable = key.isConnectable();
                            } catch (Exception e) {
                                Logger.logDebug("Cancelled key cannot be checked for " +
                                                "connectability: " + e);
                            }
                            // Stays true for keys that were not connecting. It turns false only
                            // when finishing a connection fails, so the read and write checks skip
                            // a key that was just killed.
                            boolean connected = true;
                            if (connectable) {
                                connection = null;
                                SocketChannel socketChannel =
                                    (SocketChannel) key.channel();
                                try {
                                    synchronized (connections) {
                                        connection =
                                            connectionsForChannels.get(socketChannel);
                                    }
                                    if (connection == null) {
                                        throw (new Exception("cannot find " +
                                               "connection info for channel"));
                                    }
                                    // Completes the nonblocking connect started in
                                    // createConnection, and throws when the connection was refused
                                    // or failed.
                                    socketChannel.finishConnect();
                                } catch (Exception e) {
                                    Logger.logProblem("Could not finish connecting to " + 
                                                      ((connection != null &&
                                                       connection.receptor.url != null) ?
                                                          connection.receptor.url :
                                                          socketChannel) + 
                                                      ": " + e);
                                    // The retry is scheduled only while connect's receiver entry
                                    // for the URL still exists; the delay is in minutes, so an
                                    // interval of 2 sets the restart time to now plus 120000 ms.
                                    // The URL is also marked nascent, so connect skips it until
                                    // worker 0 retries.
                                    synchronized (connections) {
                                        URL url = connection.receptor.url;
                                        if ((url != null) &&
                                                (receiversForConnections.get(url) != null)) {
                                            int restartInterval =
                                                connection.receiver.getExplicitConnectionRestartInterval();
                                            Logger.logVerbose("Will attempt to restart connection to " +
                                                              url + " in about " + restartInterval +
                                                              ((restartInterval > 1) ? " minutes." : " minute."));
                                            nascentConnections.add(url);
                                            restartTimesForNascentConnections.put(url,
                                                    System.currentTimeMillis() +
                                                    restartInterval * 60000);
                                        }
                                    }
                                    // Killed with restart false, because the retry, if any, has
                                    // just been scheduled through the restart map.
                                    killConnection(connection, false);
                                    connected = false;
                                }
                                if (connected) {
                                    Logger.logVerbose("Finished connecting to " +
                                                      connection.receptor.url + " for " +
                                                      connection.receiver + ".");
                                    try {
                                        // The second call sets the interest set outright, so the
                                        // connection then waits for writeability if it is
                                        // long-polling, otherwise for readability.
                                        key.interestOps(key.interestOps() & 
                                                        ~SelectionKey.OP_CONNECT);
                                        key.interestOps((connection.receiver instanceof Receiver.LongPolling) ?
                                                            SelectionKey.OP_WRITE :
                                                            SelectionKey.OP_READ);
                                    } catch (Exception e) {
                                        Logger.logDebug("Selection key cancelled, " +
                                                        "and thus the lack of " +
                                                        "interest in its " +
                                                        "connectability and its " +
                                                        "interest in readability " +
                                                        "or writeability may not " +
                                                        "be registered: " + e);
                                    }
                                }
                            }
                            
                            boolean writeable = false;
                            try {
                                // The interest bit is removed as soon as readiness is seen, so the
                                // selector does not report the key again while the work is
                                // pending; the worker requests it again through
                                // keysNeedingWriteability.
                                writeable = (connected && key.isWritable());
                            } catch (Exception e) {
                                Logger.logDebug("Cancelled key cannot be checked for " +
                                                "writeability: " + e);
                            }
                            if (writeable) {
                                try {
                                    key.interestOps(key.interestOps() &
                                                    ~SelectionKey.OP_WRITE);
                                } catch (Exception e) {
                                    Logger.logDebug("Selection key cancelled, " +
                                                    "and thus the lack of " +
                                                    "interest in its writeability " +
                                                    "may not be registered: " + e);
                                }
                                connection = null;
                                synchronized (connections) {
                                    connection =
                                        connectionsForChannels.get(key.channel());
                                }
                                if (!(connection.receiver instanceof Receiver.LongPolling)) {
                                    Logger.logBug("SHOULDN'T HAPPEN.",
                                                  new Exception("Connection to " +
                                                  connection.receptor.channel + " " +
                                                  "is not bidirectional, and " +
                                                  "thus should not signal " +
                                                  "interest in being written to."));
                                } else {
                                    Logger.logVerbose("Notified of writeable socket " +
                                                      "for channel " +
                                                      connection.receptor.channel + ".");
                                    // The writeable flag is set under the connection's monitor
                                    // because workers read and clear it there;
                                    // notifiedWorkerThreads makes the loop wake them after all
                                    // keys are handled.
                                    synchronized (connection) {
                                        connection.writeable = true;
                                        notifiedWorkerThreads = true;
                                    }
                                }
                            }
                            
                            boolean readable = false;
                            try {
                                readable = (connected && key.isReadable());
                            } catch (Exception e) {
                                Logger.logDebug("Cancelled key cannot be checked for " +
                                                "readability: " + e);
                            }
                            if (readable) {
                                try {
                                    // Read interest is dropped just as write interest was, and
                                    // returns only when a worker queues the key in
                                    // keysNeedingReadability.
                                    key.interestOps(key.interestOps() &
                                                    ~SelectionKey.OP_READ);
                                } catch (Exception e) {
                                    Logger.logDebug("Selection key cancelled, " +
                                                    "and thus the lack of " +
                                                    "interest in its readability " +
                                                    "may not be registered: " + e);
                                }
                                connection = null;
                                synchronized (connections) {
                                    connection =
                                        connectionsForChannels.get(key.channel());
                                }
                                Logger.logVerbose("Notified of readable socket " +
                                                  "for channel " +
                                                  connection.receptor.channel + ".");
                                synchronized (connection) {
                                    connection.readable = true;
                                    notifiedWorkerThreads = true;
                                }
                            }
                            
                            // The Selector never removes keys from its selected set itself, so
                            // each handled key must be removed, or it would be reported again
                            // after the next select.
                            i.remove();
                        }
                        
                        // Wake up worker threads
                        if (notifiedWorkerThreads) {
                            // notified is set before notifyAll under the same monitor, so a worker
                            // that is not waiting at this moment still skips its next sleep.
                            synchronized (connections) {
                                notified = true;
                                Logger.logVerbose("About to wake up receiver worker " +
                                                  "threads.");
                                connections.notifyAll();
                                Logger.logVerbose("Woke up receiver worker threads.");
                            }
                        }
                        
                    }
                }
            }, "Receiver Socket Selector").start();
        
    }
    
    /**
     * Starts a new secretarial thread.
     *
     * @return                        Flag indicating whether the thread
     *                                could be started.
     */
    private static boolean startSecretaryThread() {
        // Every caller holds the secretarialThreads monitor, which keeps the id taken from
        // secretaryCount unique and the counter updates consistent.
        Thread t = null;
        try {
            Logger.logDebug("Starting secretarial thread " +
                            ReceiverManager.secretaryCount + ".");
            // The new thread's id is the current count, so ids run 0, 1, 2, ... in start order,
            // and the first thread started by initialize is the one with id 0.
            SecretarialTask task = new SecretarialTask(
                                           ReceiverManager.secretaryCount);
            t = new Thread(task, "Receiver Worker " +
                           ReceiverManager.secretaryCount);
            tasksForSecretaries.put(t, task);
        } catch (Exception e) {
            Logger.logBug("Could not start secretarial thread.", e);
            return false;
        }
        // The thread is added to the set before it starts, so its first call to
        // startWaitForResponse already finds it in the pool.
        secretarialThreads.add(t);
        t.start();
        // The count rises only after a successful start; a failure returns false and leaves the
        // count unchanged.
        secretaryCount++;
        return true;
    }
    
    /**
     * Creates a connection to the given URL for some previously existing type
     * of receiver.
     *
     * @param    url                  URL to connect to; it is also URL used
     *                                consistently to identify the connection.
     * @param    receiver             The receiver handling the connection.
     */
    private static Exception createConnection(URL url, Receiver receiver) {
        
        SocketChannel socketChannel = null;        
        
        // Create connection and add it to the list of connections, keeping
        // the event selector loop from selecting again in the meantime.
        try {
            // The channel is nonblocking, so connect usually returns before the connection is
            // made; completion is signalled by OP_CONNECT readiness and finished by the selector
            // thread.
            socketChannel = SocketChannel.open();
            socketChannel.configureBlocking(false);
            Logger.logVerbose("Opening socket to " + url.socketAddress + ".");
            socketChannel.connect(url.socketAddress);        
        } catch (Exception e) {
            Logger.logProblem("Could not open new socket connection to " + url +
                              " for " + receiver + ": " + e);
            return e;
        }
        // The lock handoff, here also covering the moment the Connection is added to the list and
        // map, so a selected connect event always finds its Connection.
        selectorLock2.lock();
        selector.wakeup();
        selectorLock.lock();
        try {
            socketChannel.register(selector, SelectionKey.OP_CONNECT);
        } catch (Exception e) {
            Logger.logProblem("Could not register the channel with the selector: " + e);
            // This failure path returns the exception to the caller, who then treats the attempt
            // as failed.
            return e;
        }
        // The key comes from keyFor, which returns the key just registered with the shared
        // selector; it is stored so later interest changes and wakeups can use it.
        Connection connection =
            new Connection(receiver.createReceptor(socketChannel, url),
                           socketChannel.keyFor(selector));
        // The URL stops being nascent once its Connection is on the list, and from then on
        // connect's duplicate check finds it as a live connection.
        synchronized (connections) {
            connections.add(connection);
            connectionsForChannels.put(socketChannel, connection);
            nascentConnections.remove(url);            
        }

        // Let the event selector loop resume selecting.
        selectorLock.unlock();
        selectorLock2.unlock();

        return null;
    }

    /**
     * Schedules another attempt to open a connection that could not be
     * reopened, or forgets the connection if its receiver is gone.
     *
     * @param    url                  The URL of the connection.
     */
    private static void scheduleRestart(URL url) {
        synchronized (connections) {
            // Retries after the receiver's restart interval in minutes, converted to milliseconds.
            // Without a receiver entry, the URL was disconnected, so it is just dropped from
            // nascentConnections and no retry happens.
            Receiver receiver = receiversForConnections.get(url);
            if (receiver != null) {
                restartTimesForNascentConnections.put(url,
                        System.currentTimeMillis() +
                        receiver.getExplicitConnectionRestartInterval() * 60000);
            } else {
                nascentConnections.remove(url);
            }
        }
    }

    /**
     * Adds a given connection to the list of dead connections, as well as to
     * the list of ones not to be restarted if no restart is wanted.
     *
     * @param    connection           The connection that is dead.
     * @param    restart              Flag indicating if the given connection
     *                                is expected to restart.
     */
    private static void killConnection(Connection connection,
                                       boolean restart) {
        // Setting finished first makes workers, pruning and the duplicate checks in connect and
        // disconnect ignore the connection at once, before the selector thread removes it.
        connection.prepareForDeletion();
        // The URL is marked nascent while a restart is expected, so connect does not open a second
        // connection to it in the meantime.
        if (restart) {
            synchronized (connections) {
                nascentConnections.add(connection.receptor.url);
            }
        }
        // The connection is queued for the selector thread, which alone closes, removes and
        // possibly reopens dead connections; noRestartConnections is filled under the same lock.
        synchronized (deadConnections) {
            deadConnections.add(connection);
            if (!restart) {
                noRestartConnections.add(connection);
            }
        }
        // Wakes the selector so that the queued deletion is handled on its next pass rather than
        // after the next socket event.
        connection.key.selector().wakeup();
    }

}
