package fsl.net;

import fsl.util.BufferManager;
import fsl.util.Logger;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Senders POST messages here; recipients long-poll with an FXC-Relayer-URL header and get one
 * queued message per poll. Messages not collected within the idle timeout go back to their relayer
 * as delivery failures.
 */
@WebServlet(
    name = "FXCRepeater",
    urlPatterns = {"/FXCRepeater"},
    asyncSupported = true
)
public class HTTPRepeaterServlet extends HttpServlet implements Repeater, HTTPCommunicator, AsyncListener
{
    // Contains all information of an incomplete (i.e. still being read) message.
    private class UnprocessedMessage
    {
        public UnprocessedMessage(int i, Address s, Address re, Address rd, Address[] t, String ty, Address[] p, ByteBuffer b)
        {
            id = i;
            source = s;
            relayer = re;
            recipient = rd;
            targets = t;
            type = ty;
            path = p;
            data = b;
        }

        public int id;
        public Address source;
        public Address relayer;
        public Address recipient;
        public Address[] targets;
        public String type;
        public Address[] path;
        public ByteBuffer data;
    };

    // Represents a processed message.
    private class ProcessedMessage
    {
        public ProcessedMessage(int i, Address s, Address re, Address rd, Address n, Address[] t, String ty,
            HashMap<String, String> h, ByteBuffer b)
        {
            id = i;
            source = s;
            relayer = re;
            recipient = rd;
            next = n;
            targets = t;
            type = ty;
            headers = h;
            data = b;
        }

        public int id;
        public Address source;
        public Address relayer;
        public Address recipient;
        public Address next;
        public Address[] targets;
        public String type;
        public HashMap<String, String> headers;
        public ByteBuffer data;
    };

    // Thread that processes received messages and distributes them to recipients for pickup.
    private class SecretarialTask implements Runnable
    {
        public SecretarialTask(int i)
        {
            id = i;
        }
        
        public void run()
        {
            boolean processed, sleep, logged, returned, sent;
            UnprocessedMessage u;
            ProcessedMessage p, failure;
            URL r, sender;
            HttpServletResponse c;
            int enqueued, connected;
            Address[] t;
            HashMap<Address, Address[]> targetRecipients;
            HashMap<Address, ProcessedMessage> targetMessages;
            ByteBuffer b;
            WritableByteChannel w;
            AsyncContext a;
            ArrayList<Address> unroutable;
            StringBuffer s;
            Address[] failedTargets;
            NoRecipientsException nre;
            NoTransceiverFoundException nte;

            // Each iteration first drains new messages, then walks the queues, and sleeps only if
            // neither step did anything.
            while (!shuttingDown)
            {
                // If more messages can be processed, process them first.
                processed = false;
                Logger.logVerbose("Worker thread " + id + " processing received messages (number to process = " +
                    unprocessedMessages.size() + ").");
                while (true)
                {
                    synchronized(unprocessedMessages)
                    {
                        // Break at end.
                        if (unprocessedMessages.size() == 0)
                            break;

                        // Otherwise, get next message to process and continue.
                        else
                        {
                            u = null;
                            u = unprocessedMessages.poll();
                            if (u == null)
                                break;
                        }
                    }

                    // Add this correspondent-recipient relationship to the global list.
                    synchronized(recipients)
                    {
                        // Records the relayer that this source's messages arrive through. The map
                        // is passed to sortTargetsByRecipients below and is guarded by the
                        // recipients lock.
                        recipientsForCorrespondents.put(u.source, u.relayer);
                    }

                    // If a path is included in this message, prepare a next-recipient delivery message (may fail of course).
                    targetRecipients = null;
                    targetMessages = new HashMap<Address, ProcessedMessage>();
                    if (u.path != null)
                    {
                        // Prepare the next-recipient delivery message if we can.
                        Address nextRecipient = null;
                        try
                        {
                            nextRecipient = getNextRecipientForPathedMessage(u.type, u.recipient, u.targets[0], u.path);
                        }
                        catch (Exception exc)
                        {
                            // If we can't, prepare a delivery failure message then.
                            p = createDeliveryFailureMessage(u.targets, null, u, exc);
                            if (p != null)
                            {
                                targetRecipients = new HashMap<Address, Address[]>();
                                // Placeholder value: only the key and the message in
                                // targetMessages are used.
                                targetRecipients.put(u.relayer, new Address[1]);
                                targetMessages.put(u.relayer, p);
                            }
                        }

                        // Otherwise, we can prepare the next-recipient delivery message.
                        if (nextRecipient != null)
                        {
                            targetRecipients = new HashMap<Address, Address[]>();
                            targetRecipients.put(nextRecipient, new Address[1]);
                            targetMessages.put(nextRecipient, createProcessedMessage(nextRecipient, u.targets, u));
                        }
                    }

                    // Otherwise, prepare all of the necessary target delivery messages (may partly fail of course).
                    else
                    {
                        // Sort out all of the targets for their associated recipients.
                        unroutable = new ArrayList<Address>();
                        targetRecipients = Address.sortTargetsByRecipients(u.targets, recipientsForCorrespondents,
                            recipients, unroutable);

                        // If some of the targets could not be routed, see if we can fail those targets gracefully.
                        if (unroutable.size() > 0)
                        {
                            failedTargets = unroutable.toArray(new Address[unroutable.size()]);
                            s = new StringBuffer();
                            s.append("Worker thread " + id + " cannot deliver " + u.type + " to " +
                                Address.toString(failedTargets));
                            if (failedTargets.length > 1)
                                s.append(" because no recipients are recorded for these targets.");
                            else
                                s.append(" because no recipient is recorded for this target.");
                            Logger.logProblem(s.toString());
                            nre = new NoRecipientsException(u.recipient, failedTargets);
                            p = createDeliveryFailureMessage(failedTargets, null, u, nre);
                            // targetMessages holds one message per recipient. If the relayer is
                            // itself a routed recipient, this failure notice is not queued.
                            if ((p != null) && !targetRecipients.containsKey(u.relayer))
                            {
                                // The array value is never read for this key. The containsKey
                                // check below keeps the failure message instead of building a
                                // normal one.
                                targetRecipients.put(u.relayer, new Address[1]);
                                targetMessages.put(u.relayer, p);
                            }
                        }

                        // Prepare the associated target delivery messages.
                        Set<Address> recipients = targetRecipients.keySet();
                        for (Address recipient : recipients)
                        {
                            t = targetRecipients.get(recipient);
                            if (!targetMessages.containsKey(recipient))
                                targetMessages.put(recipient, createProcessedMessage(recipient, t, u));
                        }
                    }

                    // Enqueue the message and notify any waiting threads if necessary.
                    enqueued = 0;
                    connected = 0;
                    for (Address address : targetRecipients.keySet())
                    {
                        r = address.url;
                        // createRecipient returns the instance stored in the recipients list.
                        // Locking on that instance rather than on address.url makes every thread
                        // use the same monitor for equal URLs. It also registers a recipient that
                        // has never polled, giving it an empty queue and a fresh idle timer.
                        r = createRecipient(r, null, null);
                        synchronized(r)
                        {
                            if (enqueueMessage(r, targetMessages.get(address)))
                            {
                                enqueued++;
                                // A connected recipient can be served now, so workers are woken.
                                // Otherwise the message waits until the recipient polls, and
                                // doPost wakes the workers then.
                                if (isRecipientConnected(r))
                                {
                                    connected++;
                                    processed = true;
                                }
                            }
                        }
                    }
                    if (enqueued > 0)
                    {
                        // Every ProcessedMessage built from u shares u.data, including any
                        // delivery failure message queued above. One use is counted per queued
                        // message, and each successful send or discard gives one back.
                        setBufferUsageCount(u.data, enqueued);
                        if (connected > 0)
                        {
                            synchronized(recipients)
                            {
                                notified = true;
                                recipients.notifyAll();
                            }
                        }
                    }

                    // Otherwise, return the buffer to the pool if we couldn't enqueue the message.
                    else
                    {
                        Logger.logVerbose("Releasing buffer of size " + u.data.limit() + " because the message did not end " +
                            "up getting sent.");
                        // Nothing was queued, so no usage count was recorded and the buffer is
                        // released directly.
                        bufferManager.releaseBuffer(u.data);
                    }
                }

                // Walk through all the message queues and send/return messages where possible. Another full pass is
                // made as long as the previous one did something.
                sleep = true;
                Logger.logVerbose("Worker thread " + id + " looking through " + recipients.size() + " recipients(s) " +
                    "for actionable one(s).");
                // The index wraps back to 0 after the last recipient, so the walk is a series of
                // full passes. With no recipients the body never runs.
                for (int i = 0; i < recipients.size(); i = ((i >= recipients.size() - 1) ? 0 : i+1))
                {
                    // At each return to index 0, another pass runs only if the previous pass sent
                    // or returned something; otherwise the walk ends.
                    if (i == 0)
                    {
                        if (sleep)
                            sleep = false;
                        else
                            break;
                    }

                    // Pick this recipient only if it can be responded to or its idle queue has to be returned.
                    c = null;
                    synchronized(recipients)
                    {
                        if (i >= recipients.size())
                            continue;
                        r = recipients.get(i);

                        // If there is an established connection which the recipient is polling, then establish its lock and
                        // get the connection.
                        if (startRespondingToRecipient(r))
                        {
                            c = connectionsForRecipients.get(r);
                        }

                        // Otherwise if there is no connection but there is an idle queue (i.e. the message has been sitting
                        // around for way too long), then check if the queue is being dealt with and return all messages if it
                        // is not.
                        else if (!startReturningUnsentMessages(r))
                            continue;
                    }

                    // If there's no connection associated with this recipient, assume we're trying to return queued up messages
                    // to sender(s).
                    if (c == null)
                    {
                    	Logger.logVerbose("Worker thread " + id + " attempting to return to sender messages intended for " +
                        	r + ".");
                        logged = false;
                        returned = false;
                        while (messageQueuesForRecipients.get(r).size() > 0)
                        {
                            p = null;
                            synchronized(r)
                            {
                                p = dequeueMessage(r);
                            }
                            if (p != null)
                            {
                            	if (!logged)
                            	{
                            		Logger.logProblem("Pending message(s) timed out while waiting for " + r + " to request them, " +
                            			"and will now be returned to sender if possible.");
                            		logged = true;
                            	}
                            	// Each undelivered message is returned to its relayer as a delivery failure message.
                            	nte = new NoTransceiverFoundException(p.recipient, p.targets, p.next, IDLE_TIMEOUT_EXCEPTION);
                                // The failure reuses p's buffer, so p's use passes to the failure.
                                // A use is given back only if the failure cannot be built or
                                // cannot be queued.
                                failure = createDeliveryFailureMessage(p, nte);
                                if (failure != null)
                                {
                                    sender = p.relayer.url;
                                    sender = createRecipient(sender, null, null);
                                    synchronized(sender)
                                    {
                                        if (enqueueMessage(sender, failure))
                                        {
                                            if (isRecipientConnected(sender))
                                                returned = true;
                                        }
                                        else
                                            decrementBufferUsageCount(failure.data);
                                    }
                                }

                                // Otherwise, return its buffer to the shared pool if we can't deliver a delivery failure
                                // message.
                                else
                                {
                                    decrementBufferUsageCount(p.data);
                                }
                            }
                        }
                        finishReturningUnsentMessages(r);

                        // Skip sleeping if possible.
                        if (returned)
                        {
                            sleep = true;
                            processed = true;
                            synchronized(recipients)
                            {
                                notified = true;
                                recipients.notifyAll();
                            }
                        }
                    }

                    // Otherwise, try to send out a single message.
                    else
                    {
                        p = null;
                        synchronized(r)
                        {
                            p = dequeueMessage(r);
                        }
                        if (p != null)
                        {
                            // Setup headers.
                            c.setContentType("application/octet-stream");
                            c.setContentLength(p.data.limit());
                            for (String k : p.headers.keySet())
                            {
                                c.setHeader(k, p.headers.get(k));
                            }
                            // A duplicate has its own position, so writing it out leaves the
                            // shared buffer at position 0 for the other recipients and for a retry
                            // after a failed send. This is also why limit() equals the body
                            // length.
                            b = p.data.duplicate();
                            sent = false;

                            // Try to send the message to this established recipient.
                            a = contextsForRecipients.get(r);
                            try
                            {
                                w = Channels.newChannel(c.getOutputStream());
                                while (b.remaining() > 0)
                                    w.write(b);
                                c.flushBuffer();
                                a.complete();
                                sent = true;

                                Logger.logVerbose("Worker thread " + id + " forwarded " + p.type + " to " + r + ".");
                            }
                            catch (Exception exc)
                            {
                                // If sending failed, the client has probably closed its connection, so requeue the
                                // message and drop the connection.
                                Logger.logProblem("Worker thread " + id + " encountered error while sending " +
                                    p.type + " to " + r + ": " + exc);
                                synchronized(r)
                                {
                                    // Requeued at the head so the recipient still gets messages in
                                    // their original order. Its buffer use is kept, not
                                    // decremented, because the message is still pending.
                                    messageQueuesForRecipients.get(r).addFirst(p);
                                }
                                synchronized(recipients)
                                {
                                    connectionsForRecipients.remove(r);
                                    contextsForRecipients.remove(r);
                                    // The context is completed here on the error path.
                                    // finishRespondingToRecipient afterwards finds these entries
                                    // already removed.
                                    recipientsForContexts.remove(a);
                                    if (a != null)
                                        a.complete();
                                }
                            }

                            // If sending succeeded, release this use of the buffer and record the poll.
                            if (sent)
                            {
                                sleep = true;
                                processed = true;
                                decrementBufferUsageCount(p.data);
                                updateLongPollTime(r);
                            }

                        }
                        // Runs whether or not a message was sent. It releases the lock taken by
                        // startRespondingToRecipient and discards the connection.
                        finishRespondingToRecipient(r);
                    }
                }

                // If nothing was done, wait for new work; worker 0 wakes up periodically to check for idle queues.
                if (processed)
                    continue;
                try
                {
                    synchronized(recipients)
                    {
                        // notified remembers a notifyAll sent while no worker was waiting, so work
                        // added during a pass is not left until the next wake-up. It is set and
                        // cleared only under the recipients lock.
                        if (notified)
                        {
                        	Logger.logVerbose("Worker thread " + id + " skipping sleep period.");
                            notified = false;
                        }
                        else
                        {
                        	Logger.logVerbose("Worker thread " + id + " about to go to sleep.");
                            // Only worker 0 wakes on its own, after one idle period plus 100 ms,
                            // so that queues whose recipient stopped polling are found and
                            // returned even when no request arrives. Other workers wait until
                            // notified.
                            recipients.wait(id == 0 ? messageIdleTimeout + 100 : 0);
                        	Logger.logVerbose("Worker thread " + id + " waking up.");
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.logBug("Error while waiting on recipients.", ex);
                    break;
                }
            }
            Logger.logVerbose("Worker thread " + id + " finishing due to imminent servlet shutdown.");
        }

        private int id;
    };

    
    private static final String DEFAULT_LOG_TYPES = "bug,problem,event,verbose,debug";
    private static final int DEFAULT_POLLING_TIMEOUT = 15; // seconds
    private static final int DEFAULT_IDLE_QUEUE_TIMEOUT = 30; // seconds
    private static final int DEFAULT_THREAD_COUNT = 2;
    // Shared instance; only its text is used, in failure descriptions.
    private static final Exception IDLE_TIMEOUT_EXCEPTION = new Exception("recipient did not poll within the idle message " +
    	"timeout period.");

    private int pollingTimeout = DEFAULT_POLLING_TIMEOUT * 1000; // ms
    private int messageIdleTimeout = DEFAULT_IDLE_QUEUE_TIMEOUT * 1000; // ms
    private LinkedList<UnprocessedMessage> unprocessedMessages = new LinkedList<UnprocessedMessage>(); // Locked on itself
    private HashMap<Address, Address> recipientsForCorrespondents = new HashMap<Address, Address>(); // Locked on recipients
    private boolean notified = false; // Locked on recipients
    private boolean shuttingDown = false; // Set while locked on recipients
    private ArrayList<URL> recipients = new ArrayList<URL>();
    private HashMap<URL, LinkedList<ProcessedMessage>> messageQueuesForRecipients = new HashMap<URL, LinkedList<ProcessedMessage>>();
    private HashMap<URL, HttpServletResponse> connectionsForRecipients = new HashMap<URL, HttpServletResponse>();
    private HashMap<URL, AsyncContext> contextsForRecipients = new HashMap<URL, AsyncContext>();
    private HashMap<AsyncContext, URL> recipientsForContexts = new HashMap<AsyncContext, URL>();
    private HashMap<URL, ReentrantLock> locksForRecipients = new HashMap<URL, ReentrantLock>();
    private HashMap<URL, Long> lastLongPollTimeForRecipients = new HashMap<URL, Long>();
    // Keyed by identity because ByteBuffer equality and hash codes depend on the remaining
    // content, so two distinct buffers holding equal bytes would otherwise share one count. A
    // count can briefly go negative; see decrementBufferUsageCount.
    private IdentityHashMap<ByteBuffer, Integer> usageCountsForBuffers = new IdentityHashMap<ByteBuffer, Integer>(); // Locked on itself
    private BufferManager bufferManager = BufferManager.getBufferManager();

    // Initialize the logger, the timeouts and the worker threads.
    public void init() throws ServletException
    {
        // Initialize the logger.
        String logTypes = getServletConfig().getInitParameter("logtypes");
        if ((logTypes == null) || (logTypes.trim().length() == 0))
            logTypes = DEFAULT_LOG_TYPES;
        Logger.initialize("repeater", null, logTypes);

        // Set the polling timeout.
        String p = getServletConfig().getInitParameter("pollingtimeout");
        int i = 0;
        try
        {
            if ((p != null) && (p.trim().length() > 0))
            {
                i = Integer.parseInt(p);
                // A non-numeric value throws NumberFormatException into the same catch, so every
                // bad value falls back to the default.
                if ((i < 1) || (i > 600))
                    throw new Exception("must be between 1 and 600 seconds; ignoring value of \"" + i + "\".");
                pollingTimeout = i * 1000;
            }
        }
        catch (Exception ex)
        {
            Logger.logProblem("Polling timeout poorly specified; defaulting to " + DEFAULT_POLLING_TIMEOUT + " seconds: " + ex);
            pollingTimeout = DEFAULT_POLLING_TIMEOUT * 1000;
        }

        // Set the message timeout.
        p = getServletConfig().getInitParameter("messagetimeout");
        i = 0;
        try
        {
            if ((p != null) && (p.trim().length() > 0))
            {
                i = Integer.parseInt(p);
                if ((i < 1) || (i > 60))
                    throw new Exception("must be between 1 and 60 seconds; ignoring value of \"" + i + "\".");
                messageIdleTimeout = i * 1000;
            }
        }
        catch (Exception ex)
        {
            Logger.logProblem("Idle message timeout poorly specified; defaulting to " + DEFAULT_IDLE_QUEUE_TIMEOUT +
                " seconds: " + ex);
            messageIdleTimeout = DEFAULT_IDLE_QUEUE_TIMEOUT * 1000;
        }

        // Initialize the thread pool.
        int threadCount = DEFAULT_THREAD_COUNT;
        String threadCountParam = getServletConfig().getInitParameter("threadcount");
        try
        {
            if ((threadCountParam != null) && (threadCountParam.trim().length() > 0))
            {
                threadCount = Integer.parseInt(threadCountParam);
                if ((threadCount < 1) || (threadCount > 32))
                    throw new Exception("must be between 1 and 32; ignoring value of \"" + threadCountParam + "\".");
            }
        }
        catch (Exception ex)
        {
            Logger.logProblem("Thread count poorly specified; defaulting to " + DEFAULT_THREAD_COUNT + ": " + ex);
            threadCount = DEFAULT_THREAD_COUNT;
        }

        // Initialize the repeater and all relevant threads.
        Logger.logEvent("------------------------------------------------------------------------------------------------------");
        Logger.logEvent("Initializing FXC HTTP repeater with " + threadCount + " worker " + (threadCount == 1 ? "thread" : "threads") +
            ", polling timeout of " + pollingTimeout + " ms, " + "message idle timeout of " + messageIdleTimeout + " ms.");
        for (i = 0; i < threadCount; i++)
        {
            Thread t = new Thread(new SecretarialTask(i), "Worker Thread " + i);
            // Daemon threads do not keep the JVM alive; destroy() asks them to stop.
            t.setDaemon(true);
            t.start();
        }
    }

    // Signal all worker threads of this servlet to finish.
    public void destroy()
    {
        synchronized(recipients)
        {
            // Set under the monitor together with notifyAll, so waiting workers wake and see the
            // flag at the top of their loop. A worker in the middle of a pass finishes that pass
            // first.
            shuttingDown = true;
            recipients.notifyAll();
        }
    }

    // Ignore asynchronous start events.
    public void onStartAsync(AsyncEvent e) { }

    // Handle a timeout on any of the asynchronous sessions.
    public void onTimeout(AsyncEvent e)
    {
        URL r = recipientsForContexts.get(e.getAsyncContext());
        // Blocking on the recipient lock makes a timeout wait until any worker writing to this
        // response has finished. Both this method and the workers take the lock before the
        // recipients monitor. The only place the monitor is held first is a non-blocking tryLock.
        locksForRecipients.get(r).lock();
        synchronized(recipients)
        {
            // If a worker already answered this poll, it removed the connection, so the timeout is
            // only logged.
            if (isRecipientConnected(r))
            {
                connectionsForRecipients.remove(r);
                AsyncContext a = contextsForRecipients.remove(r);
                recipientsForContexts.remove(a);
                updateLongPollTime(r);
                // An expired poll is answered with an empty 200 response rather than an error, and
                // the poll time is refreshed so the idle timer restarts.
                a.getResponse().setContentType("application/octet-stream");
                a.getResponse().setContentLength(0);
                ((HttpServletResponse) a.getResponse()).setStatus(HttpServletResponse.SC_OK);
                a.complete();
            }
            else
                Logger.logVerbose("Session for " + r + " timed out, but it has already sent a response, so ignoring.");
        }
        locksForRecipients.get(r).unlock();
    }

    // Handle an error in any of the asynchronous sessions.
    public void onError(AsyncEvent e)
    {
        URL r = recipientsForContexts.get(e.getAsyncContext());
        synchronized(recipients)
        {
            connectionsForRecipients.remove(r);
            AsyncContext a = contextsForRecipients.remove(r);
            if (a != null)
                recipientsForContexts.remove(a);
        }
    }

    // Ignore asynchronous completion events.
    public void onComplete(AsyncEvent e) { }

    // Handle POST a message.
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        if (request.getHeader("FXC-Relayer-URL") != null)
        {
            // This request indicates that a client is trying to poll for pending messages, so update the
            // recipient data structures accordingly.
            Logger.logVerbose("Begin receive for URL " + getRelayerURL(request, false) + ", request " +
                getRequestID(request));
            // The response stays open after doPost returns. A worker answers it later, or
            // onTimeout does after pollingTimeout ms.
            AsyncContext context = request.startAsync();
            context.addListener(this);
            context.setTimeout(pollingTimeout);
            URL r = createRecipient(getRelayerURL(request, true), response, context);
            
            // If messages are already queued for this recipient, wake up the worker threads.
            boolean processed = false;
            synchronized(r)
            {
                // Workers are woken for a new poll only when something is already queued. An empty
                // poll waits for a message or its timeout.
                processed = (messageQueuesForRecipients.get(r).size() > 0);
            }
            if (processed)
                synchronized(recipients)
                {
                    notified = true;
                    recipients.notifyAll();
                }
        }
        else
        {
            // This request carries a message to be repeated, so try to receive it appropriately.
            UnprocessedMessage u = createUnprocessedMessage(request);
            ReadableByteChannel rb = Channels.newChannel(request.getInputStream());
            int count = 0;
            int read;
            // Stops when the buffer holds Content-Length bytes or the stream ends. Bytes beyond
            // Content-Length are not read.
            while ((u.data.remaining() > 0) && ((read = rb.read(u.data)) >= 0))
                count += read;
            Logger.logVerbose("Read " + count + " " + (count == 1 ? "byte" : "bytes") + " from " + u.relayer +
                (u.data.remaining() == 0 ? ", completing the read of the " + u.data.limit() + "-byte message." :
                ", but this is less than the " + u.data.limit() + "-byte message expected, so an error has occurred; " +
                "this message will not be sent onto any recipients."));

            // If the message was completely received, then add it to the unprocessed message queue.
            if (u.data.remaining() == 0)
            {
                // Flipped so position is 0 and limit is the message length, which every sender's
                // duplicate relies on.
                u.data.flip();
                synchronized(unprocessedMessages)
                {
                    unprocessedMessages.add(u);
                }
                synchronized(recipients)
                {
                    notified = true;
                    recipients.notifyAll();
                }
            }

            // Otherwise, return the buffer to the pool.
            else
            {
                bufferManager.releaseBuffer(u.data);
                // A short body is rejected with 400 and never queued.
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            response.setContentType("application/octet-stream");
            response.setContentLength(0);
        }
    }

    // Gets the relayer URL from a given request. Set the "required" flag if the URL is mandatory.
    private URL getRelayerURL(HttpServletRequest request, boolean required) throws ServletException
    {
        try
        {
            return URL.convertURLEncodedStringToURL(request.getHeader("FXC-Relayer-URL"));
        }
        catch (Exception ex)
        {
            Logger.logProblem("Invalid FXC-Relayer-URL \"" + request.getHeader("FXC-Relayer-URL") + "\": " + ex);
            if (required)
                throw new ServletException("invalid FXC-Relayer-URL " + request.getHeader("FXC-Relayer-URL"));
            return null;
        }
    }

    // Gets the FXC-Request-ID header from the given request, which may be null.
    private String getRequestID(HttpServletRequest request)
    {
        try
        {
            return request.getHeader("FXC-Request-ID");
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // Gets the FXC-ID header from the given request, which may be null.
    private String getMessageID(HttpServletRequest request)
    {
        try
        {
            return request.getHeader("FXC-ID");
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    // Gets the FXC-Relayer header from the given request, which may be null.
    private Address getRelayer(HttpServletRequest request)
    {
        try
        {
            return Address.convertURLEncodedStringToAddress(request.getHeader("FXC-Relayer"));
        }
        catch (Exception ex)
        {
            Logger.logProblem("Invalid FXC-Relayer \"" + request.getHeader("FXC-Relayer") + "\": " + ex);
            return null;
        }
    }

    // Create a recipient for this URL and context/response pair if it does not exist, and return the resulting recipient.
    // Note that the returned URL is always the canonical one stored in the recipients list.
    private URL createRecipient(URL r, HttpServletResponse c, AsyncContext a)
    {
        synchronized(recipients)
        {
            if (!recipients.contains(r))
            {
                recipients.add(r);
                messageQueuesForRecipients.put(r, new LinkedList<ProcessedMessage>());
                locksForRecipients.put(r, new ReentrantLock());
                lastLongPollTimeForRecipients.put(r, System.currentTimeMillis());
            }
            if (c != null)
            {
                connectionsForRecipients.put(r, c);
                contextsForRecipients.put(r, a);
                recipientsForContexts.put(a, r);
            }
            // Callers synchronize on the returned object, so it must be the stored instance, not
            // the argument.
            return recipients.get(recipients.indexOf(r));
        }
    }
    
    // Does the recipient r exist?
    private boolean doesRecipientExist(URL r)
    {
        synchronized(recipients)
        {
            return recipients.contains(r);
        }
    }
    
    // Does recipient r have an established connection?
    private boolean isRecipientConnected(URL r)
    {
        synchronized(recipients)
        {
            return (connectionsForRecipients.get(r) != null);
        }
    }

    // Can messages be sent out for the given recipient, and if so, lock it? Returning true locks the recipient, so be
    // sure to call finishRespondingToRecipient() afterwards, or deadlock results.
    private boolean startRespondingToRecipient(URL r)
    {
        synchronized(recipients)
        {
            if ((messageQueuesForRecipients.get(r).size() > 0) && (connectionsForRecipients.get(r) != null) &&
                locksForRecipients.get(r).tryLock())
                return true;
            return false;
        }
    }

    // Is the recipient corresponding to URL r currently locked by a worker thread?
    private boolean isRecipientBusy(URL r)
    {
        synchronized(recipients)
        {
            return locksForRecipients.get(r).isLocked();
        }
    }

    // Finished sending messages for this recipient, so unlock it and delete its connection/context.
    private void finishRespondingToRecipient(URL r)
    {
        synchronized(recipients)
        {
            // A connection carries at most one message. Once it is answered it is dropped, and the
            // client must poll again for the next message.
            connectionsForRecipients.remove(r);
            AsyncContext a = contextsForRecipients.remove(r);
            if (a != null)
                recipientsForContexts.remove(a);
            // ReentrantLock.unlock throws IllegalMonitorStateException unless called on the thread
            // that took the lock. The worker calls the start and finish methods in the same
            // iteration.
            locksForRecipients.get(r).unlock();
        }
    }

    // Checks if the given recipient has not checked for messages in the idle message period at which point all
    // queued messages should be returned to the sender. A return value of true locks the recipient, so
    // finishReturningUnsentMessages() must be called afterwards, or deadlocking will occur.
    private boolean startReturningUnsentMessages(URL r)
    {
        synchronized(recipients)
        {
            // Returning applies only when messages are waiting, no poll is open, and no poll has
            // been seen for at least messageIdleTimeout ms. tryLock keeps a second worker out of a
            // recipient already being handled.
            if ((messageQueuesForRecipients.get(r).size() > 0) && (connectionsForRecipients.get(r) == null) &&
                (System.currentTimeMillis() - lastLongPollTimeForRecipients.get(r) >= messageIdleTimeout) &&
                locksForRecipients.get(r).tryLock())
                return true;
            return false;
        }
    }

    // Finished returning messages for the given recipient.
    private void finishReturningUnsentMessages(URL r)
    {
        synchronized(recipients)
        {
            locksForRecipients.get(r).unlock();
        }
    }

    // Update the last long poll time for the recipient.
    private void updateLongPollTime(URL r)
    {
        synchronized(recipients)
        {
            lastLongPollTimeForRecipients.put(r, System.currentTimeMillis());
        }
    }

    // Attempt to add a message to the queue for the recipient r.
    private boolean enqueueMessage(URL r, ProcessedMessage p)
    {
        if (doesRecipientExist(r))
        {
            LinkedList<ProcessedMessage> messages = messageQueuesForRecipients.get(r);
            messages.add(p);
            synchronized(recipients)
            {
                // When a message lands in an empty queue whose recipient last polled more than an
                // idle period ago, the timer restarts so the message gets a full idle period.
                // Example: with a 30 s timeout and the last poll 45 s ago, the next pass would
                // otherwise return the message at once.
                if ((messages.size() == 1) && (System.currentTimeMillis() - lastLongPollTimeForRecipients.get(r) >=
                    messageIdleTimeout))
                    updateLongPollTime(r);
            }
            return true;
        }
        return false;
    }

    // Attempt to remove a message from the queue for the recipient r.
    private ProcessedMessage dequeueMessage(URL r)
    {
        if (doesRecipientExist(r))
            return messageQueuesForRecipients.get(r).poll();
        return null;
    }

    // Increases the use count for the given byte buffer by delta and potentially releases the buffer.
    private void setBufferUsageCount(ByteBuffer b, int delta)
    {
        synchronized(usageCountsForBuffers)
        {
            Integer n = usageCountsForBuffers.get(b);
            // The buffer is released only when the sum lands exactly on zero, so every queued
            // message that uses this buffer must be matched by exactly one decrement.
            int finalCount = (n == null) ? delta : (n.intValue() + delta);
            usageCountsForBuffers.put(b, finalCount);
            if (finalCount == 0)
            {
                Logger.logVerbose("Releasing buffer of size " + b.limit() + ".");
                bufferManager.releaseBuffer(b);
            }
        }
    }

    // Decrement the use count for the given byte buffer and potentially releases the buffer.
    private void decrementBufferUsageCount(ByteBuffer b)
    {
        synchronized(usageCountsForBuffers)
        {
            Integer n = usageCountsForBuffers.get(b);
            // An absent entry counts as zero, so a send that completes before the enqueuing worker
            // calls setBufferUsageCount leaves -1, and adding the enqueue total later still gives
            // the right value. Example: three recipients, one send finishes first: -1, then +3
            // gives 2, and two more sends bring it to 0 and release the buffer.
            int finalCount = (n == null) ? -1 : (n.intValue() - 1);
            usageCountsForBuffers.put(b, finalCount);
            if (finalCount == 0)
            {
                Logger.logVerbose("Releasing buffer of size " + b.limit() + ".");
                bufferManager.releaseBuffer(b);
            }
        }
    }

    // Gets the address of the next recipient for this path marked message from path. The extracted address is the one
    // following the recipient of this repeater. If not found, then an exception is thrown.
    private Address getNextRecipientForPathedMessage(String messageType, Address recipient, Address target, Address[] path)
        throws OffPathException
    {
        // Find the next recipient in the specified path and return it if found.
        Address nextRecipient = null;
        // Starts one short of the end because the last path entry has no successor, and scans
        // backwards so the last occurrence of the recipient wins. Example: path A,R,B,R,C with
        // recipient R yields C. A one-entry path, or one without R, throws OffPathException.
        for (int i = path.length-2; i >= 0 ; i--)
        {
            if (!path[i].equals(recipient))
                continue;
            nextRecipient = path[i+1];
            break;
        }
        if (nextRecipient == null)
        {
            Logger.logProblem("Cannot deliver message of type " + messageType + " to " + path[path.length-1] + " because " +
                "this transceiver cannot be found in the provided path.");
            throw new OffPathException(recipient, target);
        }
        
        return nextRecipient;
    }

    // Constructs an (incomplete) unprocessed message from an HTTP request header. Throws a ServletException on failure.
    private UnprocessedMessage createUnprocessedMessage(HttpServletRequest request) throws ServletException
    {
        // Read the ID first.
        int id = -1;
        try
        {
            id = Integer.parseInt(request.getHeader("FXC-ID"));
        }
        catch (Exception e)
        {
            Logger.logProblem("Cannot receive message: Invalid FXC-ID \"" + request.getHeader("FXC-ID") + "\".");
            throw new ServletException("invalid FXC-ID \"" + request.getHeader("FXC-ID") + "\"");
        }

        // Read the source, relayer and repeater next.
        int i = 0;
        Address[] addresses = new Address[3];
        String[] headers = new String[] { "FXC-Source", "FXC-Relayer", "FXC-Repeater" };
        try
        {
            for (i = 0; i < addresses.length; i++)
            {
                addresses[i] = Address.convertURLEncodedStringToAddress(request.getHeader(headers[i]));
            }
        }
        catch (Exception e)
        {
            // i still holds the index of the header that failed.
            Logger.logProblem("Cannot receive message: Invalid " + headers[i] + " \"" + request.getHeader(headers[i]) + "\".");
            throw new ServletException("invalid " + headers[i] + " \"" + request.getHeader(headers[i]) + "\"");
        }

        // Read in the targets and path now.
        Address[][] a = new Address[2][];
        headers = new String[] { "FXC-Targets", "FXC-Path" };
        try
        {
            for (i = 0; i < a.length; i++)
            {
                String s = request.getHeader(headers[i]);
                // FXC-Targets is always parsed, even if absent. FXC-Path is optional; leaving a[1]
                // null routes the message by its targets instead of by path.
                if ((i == 0) || ((s != null) && (s.length() > 0)))
                {
                    a[i] = Address.convertURLEncodedStringToAddresses(s);
                }
            }
        }
        catch (Exception e)
        {
            Logger.logProblem("Cannot receive message: Invalid " + headers[i] + " \"" + request.getHeader(headers[i]) + "\".");
            throw new ServletException("invalid " + headers[i] + " \"" + request.getHeader(headers[i]) + "\"");
        }

        // Read in the message type and the remaining data.
        String type = request.getHeader("FXC-Message-Type");
        if ((type == null) || (type.trim().length() == 0))
            throw new ServletException("invalid FXC-Message-Type \"" + type + "\"");
        int n = request.getContentLength();
        // A Content-Length of zero, or -1 when the length is unknown, is rejected because the body
        // buffer is sized from it.
        if (n > 0)
        {
            Logger.logVerbose("Acquiring buffer of size " + n + ".");
            ByteBuffer b = bufferManager.acquireBuffer(n);
            if (b == null)
            {
                ServletException se = new ServletException("failed to allocate " + n + " bytes of memory to hold " +
                    "message body");
                Logger.logBug("Cannot receive message.", se);
                throw se;
            }

            // Success.
            return new UnprocessedMessage(id, addresses[0], addresses[1], addresses[2], a[0], type, a[1], b);
        }
        else
        {
            Logger.logProblem("Cannot receive message: Invalid Content-Length \"" + n + "\".");
            throw new ServletException("invalid Content-Length \"" + n + "\"");
        }
    }

    // Constructs a processed message from its source type.
    private ProcessedMessage createProcessedMessage(Address next, Address[] targets, UnprocessedMessage u)
    {
        // Create the headers
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Cache-Control", "no-cache");
        header.put("Pragma", "no-cache");
        header.put("FXC-Recipient", Address.convertAddressToURLEncodedString(next));
        header.put("FXC-Targets", Address.convertAddressesToURLEncodedString(targets));

        // Then the final object.
        return new ProcessedMessage(u.id, u.source, u.relayer, u.recipient, next, targets, u.type, header, u.data);
    }   

    // Gets a delivery failure message for the given unprocessed message and the event described by e, or null if the
    // message is itself a delivery failure message.
    private ProcessedMessage createDeliveryFailureMessage(Address[] failedTargets, Address failedRecipient, UnprocessedMessage u,
        Exception e)
    {
        // A failure message never produces a further failure message.
        if (u.type.equals("DeliveryFailureMessage"))
            return null;

        // Create the headers.
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Cache-Control", "no-cache");
        header.put("Pragma", "no-cache");
        header.put("FXC-Recipient", Address.convertAddressToURLEncodedString(u.relayer));
        header.put("FXC-Targets", Address.convertAddressToURLEncodedString(u.source));
        header.put("FXC-Delivery-Failure-ID", "" + u.id);
        header.put("FXC-Delivery-Failure-Failed-Targets", Address.convertAddressesToURLEncodedString(failedTargets));
        header.put("FXC-Delivery-Failure-Last-Recipient", Address.convertAddressToURLEncodedString(u.recipient));
        header.put("FXC-Delivery-Failure-Failed-Recipient",
            ((failedRecipient == null) ? "" : Address.convertAddressToURLEncodedString(failedRecipient)));
        try
        {
            // URL-encoded because the text goes in a header value. UTF-8 is always supported, so
            // the catch is not expected to run.
            header.put("FXC-Delivery-Failure-Description", URLEncoder.encode(e.toString(), "UTF-8"));
        }
        catch (Exception ex)
        {
            Logger.logBug("SHOULDN'T HAPPEN.", ex);
        }

        // Then the final object. Note that no source/relayer/recipient are given.
        return new ProcessedMessage(u.id, null, null, null, null, null, "DeliveryFailureMessage", header, u.data);
    }

    // Gets a delivery failure message for the given processed message and the event described by e, or null if the
    // message is itself a delivery failure message.
    private ProcessedMessage createDeliveryFailureMessage(ProcessedMessage p, Exception e)
    {
        // Failure messages are built with a null source and relayer. Checking the failure header
        // first means a failure message never yields another one, and p.relayer is never read for
        // it.
        if (p.headers.get("FXC-Delivery-Failure-ID") != null)
            return null;

        // Create the headers.
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Cache-Control", "no-cache");
        header.put("Pragma", "no-cache");
        header.put("FXC-Recipient", Address.convertAddressToURLEncodedString(p.relayer));
        header.put("FXC-Targets", Address.convertAddressToURLEncodedString(p.source));
        header.put("FXC-Delivery-Failure-ID", "" + p.id);
        header.put("FXC-Delivery-Failure-Failed-Targets", p.headers.get("FXC-Targets"));
        header.put("FXC-Delivery-Failure-Last-Recipient", Address.convertAddressToURLEncodedString(p.recipient));
        header.put("FXC-Delivery-Failure-Failed-Recipient", Address.convertAddressToURLEncodedString(p.next));
        try
        {
            header.put("FXC-Delivery-Failure-Description", URLEncoder.encode(e.toString(), "UTF-8"));
        }
        catch (Exception ex)
        {
            Logger.logBug("SHOULDN'T HAPPEN.", ex);
        }

        // Then the final object. Note that no source/relayer/recipient are given.
        return new ProcessedMessage(p.id, null, null, null, null, null, "DeliveryFailureMessage", header, p.data);
    }
}
