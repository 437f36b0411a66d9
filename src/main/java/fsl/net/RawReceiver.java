package fsl.net;

import fsl.util.ByteBufferInputStream;
import fsl.util.Logger;

import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Receives data from a raw (meaning that it possibly was sent from a
 * non-FXcollaborator client program) TCP connection.
 *
 * The only way to connect to this receiver is to establish a persistent
 * TCP connection to it.  Through this connection, a constant integer header
 * is sent;  hexadecimal 0x499602D2 (or, 1234567890 in decimal).  This
 * indicates that you are using these transceivers, and it serves as a
 * sanity check as to not fill up all the buffers unnecessarily.  Following
 * this, a four-byte integer of the length of the next message is sent along,
 * and then the actual message.  The header, length, and message together are
 * known as a "message section"; these repeat indefinitely.  Be mindful of
 * byte ordering!  This receiver is designed for Java pernicketiness.
 *
 * @see RawTransmitter
 */
class RawReceiver extends Receiver implements RawCommunicator
{

    /**
     * An amount of time that can pass without there being any attempts to read
     * from the channel before both the read and connection are assumed to
     * be dead, in seconds.
     */
    private static final int READ_TIMEOUT = 60;

    /**
     * Negligible parameters necessary to create a receiver: only the port
     * is needed.
     */
    public static class Parameters extends Receiver.Parameters
    {

        /**
         * The port on which the receiver listens.
         */
        public int port;

        /**
         * Creates a new set of parameters.
         */
        public Parameters(int port)
        {

            this.port = port;

        }

        /**
         * Whether or not another object is equivalent to another object.
         */
        public boolean equals(Object object)
        {

            return object instanceof RawReceiver.Parameters && port == ((RawReceiver.Parameters) object).port;

        }

        /**
         * Returns the hash code, the port number.
         */
        public int hashCode()
        {

            return port;

        }

        public String toString()
        {

            return "raw receiver for port " + port;

        }

    }

    /**
     * Per-connection read state, including the partially read header.
     */
    public class Receptor extends Receiver.Receptor
    {

        /**
         * Whether or not the header constant has been read from the buffer.
         */
        public boolean headerConstantComplete = false;

        /**
         * The buffer used to hold the integer header for the message.
         */
        public ByteBuffer headerBuffer;

        /**
         * Creates a new receptor on the given socket channel with the given
         * socket address.
         */
        public Receptor(SocketChannel channel, URL socketAddress)
        {

            super(channel, socketAddress);
            this.headerBuffer = ByteBuffer.allocateDirect(INTEGER_SIZE);

        }

        /**
         * Returns whether or not the receptor is still trying to finish reading the
         * incoming message.  Even if no bytes are remaining to be read, if both the
         * integer constant and the integer size tag have yet to be completely read,
         * then the receptor still has not finished reading the incoming message,
         * as it has not even attempted to do so yet.
         */
        public boolean isNotFinishedWithRead()
        {

            return super.isNotFinishedWithRead() || headerBuffer.position() > 0 ||
                   headerConstantComplete;

        }

        /**
         * Returns the amount of time since the last byte of data was read from
         * the channel for the timeout check.
         */
        public long getReadTimeout()
        {

            return READ_TIMEOUT;

        }

    }

    /**
     * Creates a new receiver with the given parameters.  The receiver
     * will accept information on its specified port.
     */
    public RawReceiver(Parameters parameters)
    {

        super(parameters);

        // Open up the server socket.

        ServerSocketChannel channel = null;
        ServerSocket socket = null;

        try
        {

            channel = ServerSocketChannel.open();
            socket = channel.socket();

        } catch (Exception e)
        {

            Logger.logProblem("Fatal error:  Could not open server socket: " + e);
            System.exit(1);

        }

        try
        {

            socket.bind(new InetSocketAddress(parameters.port),
                                              1024);

            Logger.logVerbose("Server socket for port " +
                              parameters.port + " created: receive buffer = " +
                              socket.getReceiveBufferSize() + " bytes, " +
                              "reuse address = " + socket.getReuseAddress() +
                              ", SO_TIMEOUT = " + socket.getSoTimeout() + ".");

        } catch (Exception e)
        {

            Logger.logProblem("Fatal error:  Could not bind to port " +
                              parameters.port + ": " + e);
            System.exit(1);

        }

        try
        {

            channel.configureBlocking(false);

        } catch (Exception e)
        {

            Logger.logProblem("Fatal error:  Could not configure server " +
                              "socket to be non-blocking: " + e);
            System.exit(1);

        }

        ReceiverManager.registerReceiverChannel(channel, this);

    }

    /**
     * Whether or not dead connections to the given socket address
     * should be transparently restarted (this is true, for example,
     * for certain UDP connections, as a dead connection to a peer
     * doesn't necessarily imply that the peer is dead).
     */
    public boolean shouldRestartDeadConnection(URL socketAddress)
    {

        return false;

    }

    /**
     * Creates a new receptor on the given socket channel with the given
     * socket address.
     */
    public Receptor createReceptor(SocketChannel channel, URL socketAddress)
    {

        return new Receptor(channel, socketAddress);

    }

    /**
     * Attempts to read in a chunk of data from the socket channel contained
     * by the receptor data structure.  The returned result contains a
     * deserialized envelope, if the chunk of data was the end of one already
     * read in, and how much data was read.
     */
    public ReadResult read(Receiver.Receptor receptor)
    {

        int read = 0;

        // First, read the header constant if it isn't yet complete.

        if (!((Receptor) receptor).headerConstantComplete)
        {

            int read2 = 0;
            ByteBuffer buffer = ((Receptor) receptor).headerBuffer;

            try
            {

                read2 = receptor.channel.read(buffer);

                if (read2 == -1)
                {

                    throw new Exception("end of stream reached");

                }

            } catch (Exception e)
            {

                Logger.logVerbose("Read failed for channel " + receptor.channel +
                                  ": " + e);
                return new ReadResult();

            }

            if (read2 == 0)
            {

                return new ReadResult(0);

            } else

            {

                read += read2;

            }

            if (buffer.remaining() == 0)
            {

                // Make sure that the integer constants match up.

                buffer.flip();

                if (buffer.getInt() != HEADER)
                {

                    buffer.clear();
                    return new ReadResult(read, true);

                }

                buffer.clear();
                ((Receptor) receptor).headerConstantComplete = true;

            }

        }

        // Second, read the message length, but at least 4 bytes need be read
        // in order to obtain this information, so this might wait until the next
        // read.

        if (((Receptor) receptor).headerConstantComplete && receptor.buffer == null)
        {

            int read2 = 0;
            ByteBuffer buffer = ((Receptor) receptor).headerBuffer;

            try
            {

                read2 = receptor.channel.read(buffer);

                if (read2 == -1)
                {

                    throw new Exception("end of stream reached");

                }

            } catch (Exception e)
            {

                Logger.logVerbose("Read failed for channel " + receptor.channel +
                                  ": " + e);
                return new ReadResult();

            }

            if (read2 == 0)
            {

                return new ReadResult(0);

            } else

            {

                read += read2;

            }

            if (buffer.remaining() == 0)
            {

                buffer.flip();

                int size = buffer.getInt();

                buffer.clear();

                receptor.buffer = bufferManager.acquireBuffer(size);

            }

        }

        // Third, read the message itself.

        if (receptor.buffer != null)
        {

            int read2 = 0;

            try
            {

                read2 = receptor.channel.read(receptor.buffer);

                if (read2 == -1)
                {

                    throw new Exception("end of stream reached");

                }

            } catch (Exception e)
            {

                Logger.logVerbose("Read failed for channel " + receptor.channel +
                                  ": " + e);
                return new ReadResult();

            }

            if (read2 == 0)
            {

                return new ReadResult(read);

            } else

            {

                read += read2;

            }

            if (receptor.buffer.remaining() == 0)
            {

                // We got the complete object.

                ((Receptor) receptor).headerConstantComplete = false;

                ByteBuffer output = receptor.buffer;
                receptor.buffer = null;

                int size = output.limit();
                output.flip();

                // Deserialize.

                Communicator.Envelope envelope = null;

                try
                {

                    ByteBufferInputStream bais = new ByteBufferInputStream(output);
                    ObjectInputStream input = new ObjectInputStream(bais);
                    input.setObjectInputFilter(Communicator.MESSAGE_FILTER);

                    envelope = (Communicator.Envelope) input.readObject();

                    input.close();

                } catch (Exception e)
                {

                    Logger.logProblem("Deserialization error occurred on channel " +
                                      receptor.channel + ": " + e);

                }

                // Recycle the buffer for the next message.

                bufferManager.releaseBuffer(output);

                if (envelope != null)
                {

                    return new ReadResult(read, envelope, size);

                }

            }

        }

        return new ReadResult(read);

    }

}
