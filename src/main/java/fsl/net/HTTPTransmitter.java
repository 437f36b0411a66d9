package fsl.net;

import fsl.util.AddressAliasFolder;
import fsl.util.BufferManager;
import fsl.util.ByteBufferOutputStream;
import fsl.util.Logger;
import fsl.util.SystemProperties;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

/**
 * Transmits messages from the sender to the receiver over a TCP connection
 * using the HTTP protocol.  This involves opening a new TCP connection for
 * every message.
 * The message is deconstructed and transmitted using binary HTTP; the type
 * of message (an inner class of the Communicator class) and all data about
 * the message except for the data actually carried by the message class
 * (e.g. targets, id#'s) is placed in headers.  This transmitter will work
 * with any receiver using the HTTP protocol: the actual generator and receiver
 * of messages must have either a
 * customized servlet some server such as Tomcat or IIS, or a custom server
 * such as HTTPReceiver.
 * <p>
 * The contents of each message are serialized and then transmitted.
 *
 * Supply an address mapping file to allow for host name spoofing ("aliasing"),
 * or to provide alternate host names for servers.  One entry per line; each line
 * is of the form <Host or IP 1>:<Port> -> <Host or IP 2>:<Port>.  Every
 * connection to the address listed as "Host or IP 1" will be redirected to
 * "Host or IP 2", and every message sent to "Host or IP 1" will increase
 * traffic to "Host or IP 2".  Both IP's and host names can be used for
 * either entry.  As an example, this would redirect messages sent to /127.0.0.1:80
 * to /127.0.0.1:8080, but messages to /203.0.113.72:8080 would still be sent there
 *
 * /127.0.0.1:80 -> /127.0.0.1:8080
 *
 * @see HTTPReceiver
 */
class HTTPTransmitter extends Transmitter implements HTTPCommunicator
{

    /**
     * The amount of time, in seconds, before the transmitter gives up on
     * trying to connect to the receiver or send data to it; this excludes
     * the server's processing time, which can be of any unknown duration.
     */
    private static final int HTTP_TIMEOUT =
        SystemProperties.getPropertyAsInteger(
            "fxc.transceiver.httptimeout", 15);

    /**
     * The desired time, in seconds, that should exist between the failure
     * of an attempt to transmit a message and the next attempt to do so.
     * This interval applies to all messages that may be sent to the host
     * and port that failed the transmission.
     */
    private static final int NORETRY_INTERVAL = 5;

    /**
     * The minimum throughput, in bytes/second, that the transmitter requires
     * to send a message successfully to the receiver.  Given this number,
     * the size of the message and the original timeout setting, the transmitter
     * can attempt to intelligently determine when a transmission has truly
     * failed:  if the amount of data transmitted is less than the acceptable
     * throughput, multiplied by the amount of time taken so far,
     * then the operation is assumed to have failed.  This serves to prevent
     * attempts to transmit large messages over relatively long-distance,
     * low-speed links from failing due to an inappropriate timeout setting,
     * such as 15 seconds.
     */
    private static final int MINIMUM_THROUGHPUT =
        SystemProperties.getPropertyAsInteger(
            "fxc.transceiver.throughput", 20000);

    /**
     * The size of the initial output stream buffer, in bytes.  Most messages
     * should fit into a chunk of this size.
     */
    private static final int INITIAL_STREAM_BUFFER_SIZE = 65536;

    /**
     * The address alias folder used to perform aliasing.
     */
    private static AddressAliasFolder aliasFolder =
        AddressAliasFolder.getAddressAliasFolder("AddressAliases.txt");

    /**
     * The buffer manager used to obtain temporary output stream buffers.
     */
    private static BufferManager bufferManager = BufferManager.getBufferManager();

    /**
     * The last time, in ms since 1970, that a transmission failed.
     */
    private long lastFailTime;

    /**
     * Creates a new transmitter that transmits messages to the receiver
     * specified by the given URL.
     */
    public HTTPTransmitter(URL receiverURL)
    {
        super(receiverURL);

    }

    /**
     * Slightly strange insomuch as this transmit() method is *supposedly*
     * independent of the name of the receiver, but this method does directly
     * reference the receiver in order to create the HTTP connection to the
     * receiver.  Thus, the named receiver is thrown out in favor of the receiver
     * named during the construction of the transmitter.
     */
    protected Exception transmit(Address from, Address by, Communicator.Message msg)
    {

        // Null means success; failures are returned, not thrown.
        Exception e = null;

        // The last attempted transmission to this (host, port) combination has
        // just recently failed; abort, since it would be best not to cause
        // the receiver to fill up with too many connections which will die with
        // exceptions.

        if (System.currentTimeMillis() - lastFailTime <= NORETRY_INTERVAL * 1000)
        {

            Logger.logProblem("Attempt to send message to " + by + " falls " +
                              "within the no-retry period; message will not " +
                              "be sent.");

            // Reported as a SocketException even though no connection was tried.
            e = new SocketException("too soon to send after failure");

        } else

        {

            ByteBufferOutputStream bbos = null;
            ObjectOutputStream stream = null;
            ByteBuffer buffer = null;

            // The object is serialized, and written to the connection.

            try
            {

                // The stream starts at 65536 bytes, with buffers drawn from the shared buffer
                // manager.
                bbos = new ByteBufferOutputStream(INITIAL_STREAM_BUFFER_SIZE, bufferManager);
                stream = new ObjectOutputStream(bbos);

                stream.writeObject(new Communicator.Envelope(from, by, msg));

                buffer = bbos.getBuffer();
                // Reading starts at byte 0, so remaining() equals the serialized length used as
                // Content-Length and as the write loop bound.
                buffer.position(0);

            } catch (Exception exc)
            {

                Logger.logBug("Failed to serialize message " + msg + ".", exc);

                e = exc;

            }

            Address[] targets = null;

            if (msg instanceof Communicator.QueryResponseMessage)
            {

                // The single target is wrapped in a one-element array so FXC-Targets uses the same
                // encoding for both message kinds.
                targets = new Address[1];
                targets[0] = ((Communicator.QueryResponseMessage) msg).target;

            } else

            {

                // Any message that is not a QueryResponseMessage must be a BasicMessage; anything
                // else throws ClassCastException out of transmit.
                targets = ((Communicator.BasicMessage) msg).targets;

            }

            // Sending is skipped entirely when serialization failed.
            if (e == null)
            {

                for (int attempt = 0; attempt < 2; attempt++)
                {

                    HttpURLConnection connection = null;
                    long time = 0;

                    try
                    {

                        String className = msg.getClass().getCanonicalName();
                        // Keeps the text after the last dot, so a nested class named
                        // Communicator.BasicMessage is sent as BasicMessage.
                        String classNameEnd = className.substring(className.lastIndexOf(".") + 1);

                        // Argument order matters: from becomes the FXC-Relayer header and by
                        // becomes FXC-Repeater.
                        connection = open(msg.id, msg.source, from, by, targets,
                                          classNameEnd,
                                          (msg instanceof Communicator.PathedMessage ? ((Communicator.PathedMessage) msg).path : null),
                                          buffer.remaining());
                        time = System.currentTimeMillis();

                        // Per MINIMUM_THROUGHPUT, the allowed write time grows with the buffer
                        // size; at 20000 bytes/second a 1,000,000-byte message gets about 50
                        // seconds.
                        TransmitterManager.recordTimeoutForWriteOperation(buffer, MINIMUM_THROUGHPUT);

                        DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                        WritableByteChannel bc = Channels.newChannel(dos);

                        // A channel write may send only part of the buffer, so it loops until the
                        // buffer is drained.
                        while (buffer.remaining() > 0)
                        {

                            bc.write(buffer);

                        }

                        dos.flush();

                        // Each recorded timeout is removed before the next is recorded, and the
                        // catch block removes it too, so no record outlives its phase.
                        TransmitterManager.removeTimeoutForWriteOperation();

                        // Now wait for a response code, with a big time-out.

                        TransmitterManager.recordTimeoutForWriteOperation(HTTP_TIMEOUT);

                        int responseCode = connection.getResponseCode();
                        String response = null;

                        if (responseCode != 200)
                        {

                            response = connection.getResponseMessage();

                        }

                        TransmitterManager.removeTimeoutForWriteOperation();

                        if (response != null)
                        {

                            e = new Exception("message " + msg + " not accepted by " +
                                              "HTTP servlet; response was code " +
                                              responseCode + " (" + response + ")");

                        }

                        // A non-200 response ends the loop too; only exceptions can lead to a
                        // retry.
                        break;

                    } catch (Exception exc)
                    {

                        TransmitterManager.removeTimeoutForWriteOperation();

                        // Note:  it is assumed that the connection was immediately
                        // denied, and did not time out; otherwise, subsequent
                        // attempts to reach the receiver would continue to
                        // result in a long delay.

                        if (attempt == 0 && exc instanceof IOException &&
                            System.currentTimeMillis() - time < NORETRY_INTERVAL * 1000)
                        {

                            Logger.logVerbose("Attempt to send serialized object " +
                                              msg + " to HTTP servlet failed; " +
                                              "the connection will be reopened " +
                                              "and retried.  The problem was: " + exc);

                            // Rewinds to byte 0 so the retry resends the whole serialized envelope
                            // rather than only the unsent tail.
                            buffer.position(0);

                        } else

                        {

                            e = exc;
                            break;

                        }

                    } finally
                    {

                        if (connection != null)
                        {

                            // Each attempt disconnects its own connection, so every message opens
                            // a fresh TCP connection.
                            connection.disconnect();

                        }

                    }

                }

            }

            Thread.currentThread();
            // Clears the current thread's interrupted status so a leftover interrupt does not
            // affect blocking calls after transmit returns.
            Thread.interrupted();

            if (e != null)
            {

                Logger.logProblem("Could not send serialized message " + msg +
                                  " to " + by + ": " + e);

                // Failure time is per transmitter instance, so the no-retry window applies only to
                // this receiver.
                lastFailTime = System.currentTimeMillis();

            } else

            {

                Logger.logVerbose("Sent serialized message " + msg + " to " +
                                  by + ".");

            }

            try
            {

                // Both streams are closed whether or not the send succeeded; the object stream is
                // closed first since it wraps bbos.
                if (stream != null)
                {

                    stream.close();

                }

            } catch (Exception exc)
            {

                Logger.logBug("SHOULDN'T HAPPEN.", exc);

            }

            try
            {

                if (bbos != null)
                {

                    bbos.close();

                }

            } catch (Exception exc)
            {

                Logger.logBug("SHOULDN'T HAPPEN.", exc);

            }

        }

        return e;

    }

    /**
     * Binary HTTP transmitters don't keep any resources around, and therefore
     * there can be no using resources.
     */
    protected boolean isUsingResources()
    {

        return false;

    }

    /**
     * Binary HTTP transmitters don't keep any resources around, and therefore
     * there is nothing to free.
     */
    protected void freeResources()
    {

    }

    /**
     * Opens a new HTTP connection to the receiver.  The parameters describe
     * the type of the message being sent, and its source and its destination,
     * for routing purposes later down the line (e.g. at the repeaters).
     */
    private HttpURLConnection open(int id, Address source, Address by, Address throughReceiver, Address[] targets, String name, Address[] path, int length)
    throws Exception
    {

        InetSocketAddress rs = getReceiver().socketAddress;

        Logger.logVerbose("Opening HTTP connection to " + rs + ".");

        // Open the HTTP connection.

        try
        {

            // The connection goes to the translated address, while log messages still name the
            // original receiver address.
            InetSocketAddress isa = aliasFolder.translate(rs);

            if (!isa.equals(rs))
            {

                Logger.logVerbose("Address alias found; redirecting " + rs + " to " + isa + ".");

            }

            // This timeout covers opening and connecting, until connect() returns or fails.
            TransmitterManager.recordTimeoutForWriteOperation(HTTP_TIMEOUT);

            // Protocol and file come from the receiver URL; only host and port are aliased.
            java.net.URL url = new java.net.URL(getReceiver().protocol, isa.getHostName(), isa.getPort(), getReceiver().file);
            HttpURLConnection connection =
            (HttpURLConnection) url.openConnection();

            // Setup the connection for POSTing.

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type",
                                          "application/octet-stream");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // Set the headers.

            connection.setRequestProperty("Content-Length", "" + length);
            connection.setRequestProperty("FXC-ID", "" + id);
            connection.setRequestProperty("FXC-Source",
                                          Address.convertAddressToURLEncodedString(source));
            connection.setRequestProperty("FXC-Relayer",
                                          Address.convertAddressToURLEncodedString(by));
            connection.setRequestProperty("FXC-Repeater",
                                          Address.convertAddressToURLEncodedString(throughReceiver));
            connection.setRequestProperty("FXC-Targets",
                                          Address.convertAddressesToURLEncodedString(targets));
            connection.setRequestProperty("FXC-Message-Type", name);

            // FXC-Path is sent only for pathed messages.
            if (path != null)
            {

                connection.setRequestProperty(
                    "FXC-Path", Address.convertAddressesToURLEncodedString(path));

            }

            // Connect, to sit around and be ready for outgoing data.
            // That there are no outgoing data at this point is of no consequence
            // as the connection will sit open until all data arrive.

            connection.connect();

            TransmitterManager.removeTimeoutForWriteOperation();
            return connection;

        } catch (Exception e)
        {

            TransmitterManager.removeTimeoutForWriteOperation();
            Logger.logProblem("Could not open HTTP connection to " + rs + ": " + e);

            // An open failure starts the no-retry window here, before transmit sees the exception.
            lastFailTime = System.currentTimeMillis();

            Thread.currentThread();
            // Clears the interrupted status before rethrowing so the caller's handling starts
            // without a pending interrupt.
            Thread.interrupted();

            throw e;

        }

    }

}
