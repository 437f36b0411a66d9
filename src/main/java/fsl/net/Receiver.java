package fsl.net;

import fsl.util.BufferManager;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

abstract class Receiver {

  /* CLASS: Parameters */
  public static abstract class Parameters {

  }


  /* CLASS: Receptor */
  /**
  * Used to store state for a receptor, which is an object that keeps
  * track of an open connection with a remote source, and actually
  * receives data from that remote source.  Instances are returned via a
  * createReceptor call and subsequently passed to the "read" method
  * defined here.
  */
  public abstract class Receptor {

    // Data associated with the receptor
    public SocketChannel channel;
    public URL url;


    /* method: Receptor
    Creates a receptor to encapsulate the given channel.
    */

    public Receptor (SocketChannel channel, URL url) {
      this.channel = channel;
      this.url = url;
    }


    /* inner method: getReceiver
    Yields a reference to the instance that created this receptor.
    */

    public Receiver getReceiver () {
      return Receiver.this;
    }


    /* method: getReadTimeout
    Gets the amount of time to allow for read operations during receive
    to complete, in milliseconds.  */

    public abstract long getReadTimeout ();


    /* method: isNotFinishedWithRead
    Indicates whether the read operation needs to be re-executed to finish
    processing data that's been partially read.
    */

    public boolean isNotFinishedWithRead () {
      return (buffer != null && buffer.position() > 0);
    }


    /* method: prepareForDeletion
    Gives the receptor a chance to clean up before it is deleted.

    This implementation will ensure the buffer field is set to null,
    and that the buffer is released to the BufferManager.

    If you override, make sure to call the super method in your subclass.
    */

    public void prepareForDeletion () {
      ByteBuffer buffer = this.buffer;
      this.buffer = null;
      if (buffer != null) {
        bufferManager.releaseBuffer(buffer);
      }
    }

    protected ByteBuffer buffer = null;

  }


  /* CLASS: BidirectionalReceptor */
  /**
  * Adds write-related stuff to the Receptor class, so that receptors
  * that support long-polling can write the response out to respond to
  * a poll.
  */
  public abstract class BidirectionalReceptor extends Receptor {

    protected ByteBuffer writeBuffer = null;


    /* method: BidirectionalReceptor
    Creates the receptor with the given channel and endpoint address.
    */

    public BidirectionalReceptor (SocketChannel channel, URL url) {
      super(channel, url);
    }


    /* method: getWriteTimeout
    Gets the amount of time to allow for write operations during receive
    to complete, in milliseconds.  */

    public abstract long getWriteTimeout ();


    /* method: isNotFinishedWithWrite
    Indicates whether the write operation needs to be re-executed to finish
    processing data that's been partially written.
    */

    public boolean isNotFinishedWithWrite () {
      return (writeBuffer != null && writeBuffer.position() > 0);
    }

  }


  /* CLASS: ReadResult */
  /**
  * Used to convey the state of the result of a read operation back to your
  * receive code.
  */
  public class ReadResult {

    public boolean closed = false,
                   reopen = true;
    public int bytesRead = 0;
    public Communicator.Envelope envelope = null;
    public int totalBytes = 0;
    public boolean noMessage = false;
    public boolean badProtocol = false;


    public ReadResult () {
      this.closed = true;
    }


    public ReadResult (boolean reopen) {
      this.closed = true;
      this.reopen = reopen;
    }


    public ReadResult (int bytesRead) {
      this.bytesRead = bytesRead;
    }


    public ReadResult (int bytesRead, Communicator.Envelope envelope,
                       int totalBytes) {
      this.bytesRead = bytesRead;
      this.envelope = envelope;
      this.totalBytes = totalBytes;
    }


    public ReadResult (int bytesRead, boolean noMessage, int totalBytes) {
      this.bytesRead = bytesRead;
      this.noMessage = noMessage;
      this.totalBytes = totalBytes;
    }


    public ReadResult (int bytesRead, boolean badProtocol) {
      this.bytesRead = bytesRead;
      this.badProtocol = badProtocol;
    }

  }


  /* CLASS: LongPolling */
  public static interface LongPolling {

    public static class WriteResult {

      public boolean closed = false;
      public int bytesWritten = 0;
      public boolean complete = false;
      public int totalBytes = 0;


      public WriteResult () {
        this.closed = true;
      }


      public WriteResult (int bytesWritten) {
        this.bytesWritten = bytesWritten;
      }


      public WriteResult (int bytesWritten, int totalBytes) {
        this.bytesWritten = bytesWritten;
        this.complete = true;
        this.totalBytes = totalBytes;
      }
    }


    public WriteResult write (Receptor r);

  }


  protected Parameters params;

  protected static BufferManager bufferManager = BufferManager.getBufferManager();


  /* method: Receiver
  Creates an initial state based on the given parameters.
  */

  public Receiver (Parameters params) {
    this.params = params;
  }


  /* method: getExplicitConnectionRestartInterval
  Gets the explicit connection restart interval for this receiver.

  This default implementation returns 0.
  */

  public int getExplicitConnectionRestartInterval () {
    return 0;
  }


  /* method: shouldRestartDeadConnection
  Determines whether the connection with the given url should be
  re-opened; the URL will be for a dead connection.
  */

  public abstract boolean shouldRestartDeadConnection (URL url);


  /* method: createReceptor
  Returns a receptor for the given channel and url.
  */

  public abstract Receptor createReceptor (SocketChannel chan, URL url);


  /* method: read
  Reads data from the given receptor and builds a ReadResult from it.
  */

  public abstract ReadResult read (Receptor r);


  /* method: toString
  Yields the string representation of the parameters used to initialize
  this receiver.
  */

  public String toString () {
    return params.toString();
  }

}
