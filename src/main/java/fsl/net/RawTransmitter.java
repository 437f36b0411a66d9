package fsl.net;

import fsl.util.AddressAliasFolder;
import fsl.util.BufferManager;
import fsl.util.ByteBufferOutputStream;
import fsl.util.Logger;
import fsl.util.SystemProperties;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
* Sends messages over the network in raw form using a TCP/IP connection.  The
* form of each message is:
*
* - 32-bit integer HEADER
*
* - integer size of an object that follows this integer
*
* - serialized Communicator.Envelope instance (includes the object being
*   sent, and the from/to addresses for the object)
*/
class RawTransmitter
  extends Transmitter
  implements RawCommunicator {

  // Private constants
  private static final int SOCKET_TIMEOUT =
      SystemProperties.getPropertyAsInteger("fxc.transceiver.sockettimeout",
                                            15);
  private static final int NORETRY_INTERVAL = 5;
  private static final int MINIMUM_THROUGHPUT =
      SystemProperties.getPropertyAsInteger("fxc.transceiver.throughput",
                                            20000);
  private static final int INITIAL_STREAM_BUFFER_SIZE = 65536;

  // Private static data
  private static AddressAliasFolder aliasFolder = AddressAliasFolder.getAddressAliasFolder("AddressAliases.txt");
  private static BufferManager bufferManager = BufferManager.getBufferManager();

  // Private data associated with read state
  private SocketChannel socketChannel = null;
  /**
   * Both buffers are direct and hold one int each.
   */
  private ByteBuffer headerConstantBuffer = ByteBuffer.allocateDirect(INTEGER_SIZE),
                         objectSizeBuffer = ByteBuffer.allocateDirect(INTEGER_SIZE);
  private long lastFailTime;


  /**
  * Initializes this instance for raw network transmission.
  */
  public RawTransmitter (URL url) {
    super(url);

    // Initialize the header constant buffer, since it always stays the same
    headerConstantBuffer.putInt(HEADER.intValue());
    headerConstantBuffer.flip();
  }


  /**
  * Transmits a message to the receiver, returning any problem encountered.
  */
  protected Exception transmit (Address source, Address target,
                                Communicator.Message message) {
   // Make sure we're not re-trying too soon
   Exception problem = null;
   // lastFailTime starts at 0, so the first send always passes. After a failure, sends are refused
   // for 5000 ms (1000*NORETRY_INTERVAL) and no connection is attempted.
   if (System.currentTimeMillis() - lastFailTime <= 1000*NORETRY_INTERVAL) {
     Logger.logProblem("Attempt to send message to " + target + " falls " +
                       "within the no-retry period; message will not " +
                       "be sent.");
     problem = new SocketException("too soon to send after failure");
   } else {
     // Open a connection if necessary
     if (socketChannel == null) {
       // On failure open() leaves socketChannel null, so the send below is skipped and the open
       // problem is returned.
       problem = open();
     }
     if (socketChannel != null) {
       ByteBufferOutputStream stream = null;
       ObjectOutputStream objectStream = null;
       // Create a byte array for the serialized object, so we can determine
       // its size before actually sending it
       try {
         stream = new ByteBufferOutputStream(INITIAL_STREAM_BUFFER_SIZE,
                                             bufferManager);
         objectStream = new ObjectOutputStream(stream);
         // Serialize the whole envelope into memory first, so its byte count is known before
         // anything goes on the wire.
         objectStream.writeObject(new Communicator.Envelope(source, target, message));
       } catch (Exception e) {
         Logger.logBug("Failed to serialize message " + message + ".", e);
         problem = e;
       }
       if (problem == null) {
         // Transmit a header unique to this data format, followed by the size
         // of the serialized object and then the object itself
         ByteBuffer buffer = stream.getBuffer();
         // The size buffer is reused for every message. It is cleared after a successful body
         // write and after any failure, so the next putInt starts at position 0.
         objectSizeBuffer.putInt(buffer.remaining());
         objectSizeBuffer.flip();
         Logger.logVerbose("Serialization of " + message + " is " + buffer.remaining() + " bytes in size.");
         boolean retry;
         // At most two passes: a second pass happens only when the first fails with an IOException
         // less than 5 s (1000*NORETRY_INTERVAL ms) after its last write began, and the socket
         // then reopens without error.
         for (int i = 0; i < 2; i++) {
           retry = false;
           boolean headerWritten = false,
                       sizeWritten = false;
           long timestamp = 0L;
           try {
             timestamp = System.currentTimeMillis();
             TransmitterManager.recordTimeoutForWriteOperation(headerConstantBuffer,
                                                               MINIMUM_THROUGHPUT);
             socketChannel.write(headerConstantBuffer);
             TransmitterManager.removeTimeoutForWriteOperation();
             // The header buffer is filled once in the constructor; rewinding lets the next
             // message send the same bytes.
             headerConstantBuffer.rewind();
             headerWritten = true;

             timestamp = System.currentTimeMillis();
             TransmitterManager.recordTimeoutForWriteOperation(objectSizeBuffer,
                                                               MINIMUM_THROUGHPUT);
             socketChannel.write(objectSizeBuffer);
             TransmitterManager.removeTimeoutForWriteOperation();
             sizeWritten = true;

             timestamp = System.currentTimeMillis();
             TransmitterManager.recordTimeoutForWriteOperation(buffer,
                                                               MINIMUM_THROUGHPUT);
             socketChannel.write(buffer);
             TransmitterManager.removeTimeoutForWriteOperation();
             objectSizeBuffer.clear();
           } catch (Exception e) {
             // A write timeout must be removed even when the write throws, or it would stay
             // recorded for this thread.
             TransmitterManager.removeTimeoutForWriteOperation();

             // It's possible that we'll try re-opening the socket; if so,
             // we need to rewind the buffers, so that we can try sending again
             // from the start
             if ((i == 0) && (e instanceof IOException) &&
                 (System.currentTimeMillis() - timestamp < 1000*NORETRY_INTERVAL)) {
               Logger.logVerbose("Attempt to write serialized object " +
                                 ((sizeWritten ? "" : (headerWritten ? "size " : "header constant "))) +
                                 "to socket failed; the " +
                                 "socket will be reopened " +
                                 "and retried.  The problem " +
                                 "was: " + e);

               // Reset every buffer to the start so the whole frame (header, size, body) is sent
               // again on the new socket. The size buffer keeps its limit of INTEGER_SIZE from the
               // earlier flip, so position(0) is enough.
               headerConstantBuffer.position(0);
               objectSizeBuffer.position(0);
               buffer.position(0);

               problem = open();
               if (problem == null) {
                 retry = true;
               }
             } else {
               problem = e;
             }
           }
           if (!retry) break;
         }

         // Clear any interruption flag left by the channel operations
         Thread.currentThread();
         // Clears any interrupt flag the channel writes left set on this thread.
         Thread.interrupted();

         if (problem != null) {
           Logger.logProblem("Could not send serialized message " + message +
                             " to " + target + ": " + problem);
           try {
             socketChannel.close();
           } catch (Exception e) {}
           socketChannel = null;
           // Starts the no-retry window, so transmit calls in the next 5 s fail without touching
           // the network.
           lastFailTime = System.currentTimeMillis();
           objectSizeBuffer.clear();
         } else if (target.type.equals("dispatcher")) {
           // Connections to dispatchers are closed once the message is sent
           try {
             socketChannel.close();
           } catch (Exception e) {}
           socketChannel = null;
         }
       } // if (problem == null) for serialization

       // Release the serialization streams
       try {
         // The object stream is closed before the byte stream it writes into.
         if (objectStream != null) objectStream.close();
       } catch (Exception e) {
         Logger.logBug("SHOULDN'T HAPPEN.", e);
       }
       try {
         if (stream != null) stream.close();
       } catch (Exception e) {
         Logger.logBug("SHOULDN'T HAPPEN.", e);
       }
     } // if (socketChannel != null) for transmission
   } // if (too soon after last attempt)
   // Null means the message was written in full.
   return problem;
  }


  protected boolean isUsingResources() {
    return (socketChannel != null);
  }


  /**
   * Closes any open channel; the next transmit opens a new one.
   */
  protected void freeResources() {
    if (socketChannel != null) {
      try {
        socketChannel.close();
      } catch (Exception e) {}
      socketChannel = null;
    }
  }


  /**
  * Opens the channel for communication with the remote hub, in order to
  * allow message transmission to take place.
  */
  private Exception open() {
    Exception problem = null;
    InetSocketAddress addr = getReceiver().socketAddress;

    // If we're already using the socket, close it and re-open it
    if (socketChannel != null) {
      Logger.logVerbose("Closing and re-opening socket to " + addr + ".");
      try {
        socketChannel.close();
      } catch (Exception e) {}
      Thread.currentThread();
      Thread.interrupted();
      socketChannel = null;
    } else {
      Logger.logVerbose("Opening socket to " + addr + ".");
    }

    // Actually open the socket channel that we'll be using to transmit data
    try {
      // The timeout covers the open and connect steps and is removed on both paths below.
      TransmitterManager.recordTimeoutForWriteOperation(SOCKET_TIMEOUT);
      socketChannel = SocketChannel.open();
      Socket s = socketChannel.socket();
      // SOCKET_TIMEOUT is in seconds, so the default of 15 becomes 15000 ms.
      s.setSoTimeout(SOCKET_TIMEOUT*1000);    // millisecond timeout
      s.setKeepAlive(true);
      InetSocketAddress alias = aliasFolder.translate(addr);
      if (!alias.equals(addr)) {
        Logger.logVerbose("Address alias found; redirecting " + addr + " to " + alias + ".");
      }
      // A blocking connect returns only when connected; a false result is still treated as a
      // failure.
      if (!(socketChannel.connect(alias))) {
        throw new ConnectException("connection not completed");
      }
      TransmitterManager.removeTimeoutForWriteOperation();
    } catch (Exception e) {
      TransmitterManager.removeTimeoutForWriteOperation();
      Logger.logProblem("Could not open socket to " + addr + ": " + e);
      try {
        socketChannel.close();
      } catch (Exception e2) {}
      socketChannel = null;
      // Starts the same no-retry window that transmit checks.
      lastFailTime = System.currentTimeMillis();
      problem = e;
    }

    // Clear any interruption flag left by the socket operations
    Thread.currentThread();
    Thread.interrupted();

    return problem;
  }
}
