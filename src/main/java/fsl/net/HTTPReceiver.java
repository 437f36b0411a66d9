/*
 * Implements the receiving side of a long-polling HTTP exchange over a non-blocking SocketChannel.
 * The write method sends an empty-bodied POST carrying a request ID and this receiver's URL. The
 * read method parses the servlet's reply and deserializes the Java-serialized envelope in its
 * body. Each connection has a Receptor that keeps the partial header bytes, the body buffer and
 * the values parsed from the FXC- response headers between calls, since read and write may each be
 * called many times before a header or body is complete. Buffers come from the inherited
 * bufferManager and are released once the body has been deserialized or the receptor is deleted. A
 * static request counter is shared by all instances; write advances it and read only logs it.
 */
package fsl.net;

import fsl.util.ByteBufferInputStream;
import fsl.util.Logger;
import fsl.util.SystemProperties;

import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;

/**
 * This class is used by a long-polling HTTP client to receive an object from an
 * HTTP servlet after a POST request has been made.
 */

class HTTPReceiver extends Receiver implements Receiver.LongPolling, HTTPCommunicator {
  /**
   * Holds the URL this receiver is reachable at; write sends it URL-encoded in the FXC-Relayer-URL
   * header, and equals compares only that URL.
   */
  public static class Parameters extends Receiver.Parameters {
    public URL url;

    public Parameters(URL url) {
      this.url = url;
    }

    public boolean equals(Object other) {
      if (!(other instanceof Parameters))
        return false;

      return this.url.equals(((Parameters) other).url);
    }

    public String toString() {
      return "HTTP receiver";
    }

  }

  /**
   * Per-connection state for one channel. headerBuffer collects raw response bytes until the blank
   * line ending the header is seen; the remaining fields are filled from the header and read back
   * once the body has been deserialized, so they describe the most recent response on this
   * channel.
   */
  public class Receptor extends Receiver.BidirectionalReceptor {
    protected ByteBuffer headerBuffer = bufferManager.acquireBuffer(65536);   // enough for an HTTP header
    protected int resultCode = -1;
    protected String resultDescription = null;
    protected Address recipient = null;
    /**
     * Null when the FXC-Targets header carried "-"; recipient is likewise null when FXC-Recipient
     * carried "-".
     */
    protected Address[] targets = null;
    /**
     * The five deliveryFailure fields belong together: read checks that all or none of their
     * headers were present, and a non-null deliveryFailureDescription is what marks a response as
     * a delivery failure.
     */
    protected int deliveryFailureMessageID = -1;
    protected Address[] deliveryFailureFailedTargets = null;
    protected Address deliveryFailureLastRecipient = null;
    protected Address deliveryFailureFailedRecipient = null;
    protected String deliveryFailureDescription = null;

    public Receptor(SocketChannel channel, URL url) {
      super(channel, url);
    }

    /**
     * A partly read header leaves headerBuffer's position above zero, so the read counts as
     * unfinished even when the inherited check says otherwise.
     */
    public boolean isNotFinishedWithRead() { return super.isNotFinishedWithRead() || headerBuffer.position() > 0; }

    public void prepareForDeletion() {
      super.prepareForDeletion();
      // The field is cleared before the buffer is released, so a second call finds null and does
      // not hand the same buffer back to the manager twice.
      ByteBuffer buffer = headerBuffer;
      headerBuffer = null;
      if (buffer != null)
        bufferManager.releaseBuffer(buffer);
    }

    public long getReadTimeout() { return READ_WRITE_TIMEOUT; }
    public long getWriteTimeout() { return READ_WRITE_TIMEOUT; }

  }

  private static final int READ_WRITE_TIMEOUT = 60;
  /**
   * Read once from the fxc.transceiver.httprestart system property, defaulting to 1.
   */
  private static final int EXPLICIT_CONNECTION_RESTART_INTERVAL = SystemProperties.getPropertyAsInteger("fxc.transceiver.httprestart", 1);

  /**
   * ISO-8859-1 maps each byte to exactly one char, so indexes into the decoded header string are
   * also byte offsets in headerBuffer; read relies on this when it positions the buffer at
   * endOfHeader + 4.
   */
  private static Charset charSet = Charset.forName("ISO-8859-1");
  /**
   * Shared by all receivers and connections; write stamps it into FXC-Request-ID and then
   * increments it, so the value logged by read is the ID the next request will get.
   */
  private static long requestID = 0;

  public HTTPReceiver(Parameters params) {
    super(params);
  }

  public boolean shouldRestartDeadConnection(URL sourceURL) { return true; }
  public int getExplicitConnectionRestartInterval() { return EXPLICIT_CONNECTION_RESTART_INTERVAL; }
  public Receptor createReceptor(SocketChannel channel, URL sourceURL) { return new Receptor(channel, sourceURL); }

  /**
   * Advances one connection by at most two channel reads: first into headerBuffer until the header
   * is complete, then into a body buffer sized from Content-Length. A malformed header returns
   * ReadResult(false). An I/O failure, end of stream, non-200 result or oversized header returns a
   * no-argument ReadResult. A complete body returns a ReadResult carrying the envelope. A header
   * and body that arrive together are handled in one call, because the body step follows the
   * header step without returning.
   */
  public ReadResult read(Receiver.Receptor baseReceptor) {
    int bytesRead = 0;
    Receptor receptor = (Receptor) baseReceptor;
    boolean moreMessagesInBuffer = false;
    int bufferPosition = 0;

    int expectedLength = -1;

    // buffer stays null until a header with a positive Content-Length has been parsed, so this
    // branch runs for every header chunk.
    if (receptor.buffer == null) {   // if we haven't seen the beginning of the HTTP response yet
      int count;
      try {
        // SocketChannel.read returns -1 at end of stream; turning that into an exception sends it
        // down the same path as an I/O error.
        if ((count = receptor.channel.read(receptor.headerBuffer)) == -1)
          throw new Exception("end of stream reached");
      } catch (Exception e) {
        Logger.logVerbose("Read failed for channel " + receptor.channel + " (request ID = " + requestID + "): " + e);
        return new ReadResult();
      }

      // Nothing arrived on this non-blocking read; zero bytes are reported and the next call tries
      // again.
      if (count == 0) {
        Logger.logVerbose("Read " + count + " bytes (request ID = " + requestID + ").");
        return new ReadResult(count);
      }

      bytesRead += count;

      // Saved because flip and decode move the position; if the header is still incomplete, it is
      // restored so the next read appends after the bytes already held.
      int position = receptor.headerBuffer.position();

      receptor.headerBuffer.flip();
      // The whole buffer is decoded on each call, including any body bytes after the header, and
      // the search for the blank line restarts from the beginning.
      String header = charSet.decode(receptor.headerBuffer).toString();
      int endOfHeader = header.indexOf("\r\n\r\n");

      if (endOfHeader != -1) {
        // Lines are matched by prefix; a line matching none is ignored, and a later valid line
        // with the same prefix overwrites the earlier value.
        String[] headerLines = header.split("\r\n");

        boolean resultCodeFound = false;   // first line of response header
        boolean contentLengthFound = false;
        boolean recipientFound = false;
        boolean targetsFound = false;
        boolean deliveryFailureMessageIDFound = false;
        boolean deliveryFailureFailedTargetsFound = false;
        boolean deliveryFailureLastRecipientFound = false;
        boolean deliveryFailureFailedRecipientFound = false;
        boolean deliveryFailureDescriptionFound = false;

        // get the result code, the content length, and the intended recipient and targets, which the HTTP response should have

        for (int i = 0; i < headerLines.length; i++) {
          int whitespaceIndex;

          // Example: "HTTP/1.1 200 OK" has its first space at index 8 and the next at 12, giving
          // resultCode 200 from characters 9 to 11 and resultDescription "OK". A status line
          // without a second space makes substring throw, which is logged and leaves
          // resultCodeFound false.
          if (headerLines[i].startsWith("HTTP/1.1")) {
            try {
              int nextWhitespaceIndex = headerLines[i].indexOf(" ");
              whitespaceIndex = headerLines[i].indexOf(" ", nextWhitespaceIndex + 1);
              receptor.resultCode = Integer.parseInt(headerLines[i].substring(nextWhitespaceIndex + 1, whitespaceIndex));
              receptor.resultDescription = headerLines[i].substring(whitespaceIndex + 1);
              resultCodeFound = true;
            }
            catch (Exception e) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get response result from \"" + headerLines[i] + "\".", e);
              continue;
            }
          }
          else if (headerLines[i].startsWith("Content-Length:")) {
            try {
              whitespaceIndex = headerLines[i].indexOf(" ");
              // Everything after the first space is parsed, so "Content-Length: 42" gives 42;
              // trailing text makes parseInt throw, and negative values are rejected so they never
              // size a buffer.
              expectedLength = Integer.parseInt(headerLines[i].substring(whitespaceIndex + 1));
              if (expectedLength < 0)
                throw new Exception("bad integer " + expectedLength);
              contentLengthFound = true;
            }
            catch (Exception e) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get content length from \"" + headerLines[i] + "\".", e);
              continue;
            }
          }
          else if (headerLines[i].startsWith("FXC-Recipient:")) {
            if ((whitespaceIndex = headerLines[i].indexOf(" ")) == -1) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC recipient header.", new Exception("no whitespace delimiter found"));
              continue;
            }
            // A value of "-" means the servlet sent no recipient; the field then stays null but
            // still counts as found.
            if (!headerLines[i].substring(whitespaceIndex + 1).trim().equals("-")) {
              receptor.recipient = Address.convertURLEncodedStringToAddress(headerLines[i].substring(whitespaceIndex + 1));
              if (receptor.recipient == null) {
                Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC recipient header.", new Exception("unable to convert address string \"" + headerLines[i].substring(whitespaceIndex + 1) + "\""));
                continue;
              }
            }
            recipientFound = true;
          }
          else if (headerLines[i].startsWith("FXC-Targets:")) {
            if ((whitespaceIndex = headerLines[i].indexOf(" ")) == -1) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC targets header.", new Exception("no whitespace delimiter found"));
              continue;
            }
            if (!headerLines[i].substring(whitespaceIndex + 1).trim().equals("-")) {
              // As with the recipient, "-" leaves targets null but counts as found; any other
              // value must decode to an address array.
              receptor.targets = Address.convertURLEncodedStringToAddresses(headerLines[i].substring(whitespaceIndex + 1));
              if (receptor.targets == null) {
                Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC targets header.", new Exception("unable to convert addresses string \"" + headerLines[i].substring(whitespaceIndex + 1) + "\""));
                continue;
              }
            }
            targetsFound = true;
          }
          else if (headerLines[i].startsWith("FXC-Delivery-Failure-ID:")) {
            try {
              whitespaceIndex = headerLines[i].indexOf(" ");
              receptor.deliveryFailureMessageID = Integer.parseInt(headerLines[i].substring(whitespaceIndex + 1));
              deliveryFailureMessageIDFound = true;
            }
            catch (Exception e) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure message ID from \"" + headerLines[i] + "\".", e);
              continue;
            }
          }
          else if (headerLines[i].startsWith("FXC-Delivery-Failure-Failed-Targets:")) {
            if ((whitespaceIndex = headerLines[i].indexOf(" ")) == -1) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure failed targets header.", new Exception("no whitespace delimiter found"));
              continue;
            }
            // Unlike FXC-Targets, the delivery failure address headers accept no "-" placeholder;
            // the value must decode, or the header counts as missing.
            if ((receptor.deliveryFailureFailedTargets = Address.convertURLEncodedStringToAddresses(headerLines[i].substring(whitespaceIndex + 1))) == null) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure failed targets header.", new Exception("unable to convert addresses string \"" + headerLines[i].substring(whitespaceIndex + 1)));
              continue;
            }
            deliveryFailureFailedTargetsFound = true;
          }
          else if (headerLines[i].startsWith("FXC-Delivery-Failure-Last-Recipient:")) {
            if ((whitespaceIndex = headerLines[i].indexOf(" ")) == -1) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure last recipient header.", new Exception("no whitespace delimiter found"));
              continue;
            }
            if ((receptor.deliveryFailureLastRecipient = Address.convertURLEncodedStringToAddress(headerLines[i].substring(whitespaceIndex + 1))) == null) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure last recipient header.", new Exception("unable to convert address string \"" + headerLines[i].substring(whitespaceIndex + 1)));
              continue;
            }
            deliveryFailureLastRecipientFound = true;
          }
          else if (headerLines[i].startsWith("FXC-Delivery-Failure-Failed-Recipient:")) {
            if ((whitespaceIndex = headerLines[i].indexOf(" ")) == -1) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure failed recipient header.", new Exception("no whitespace delimiter found"));
              continue;
            }
            if ((receptor.deliveryFailureFailedRecipient = Address.convertURLEncodedStringToAddress(headerLines[i].substring(whitespaceIndex + 1))) == null) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure failed recipient header.", new Exception("unable to convert address string \"" + headerLines[i].substring(whitespaceIndex + 1)));
              continue;
            }
            deliveryFailureFailedRecipientFound = true;
          }
          else if (headerLines[i].startsWith("FXC-Delivery-Failure-Description:")) {
            if ((whitespaceIndex = headerLines[i].indexOf(" ")) == -1) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure description header.", new Exception("no whitespace delimiter found"));
              continue;
            }

            try {
              // The description is URL-encoded in the header, so it is decoded as UTF-8 before
              // use.
              receptor.deliveryFailureDescription = URLDecoder.decode(headerLines[i].substring(whitespaceIndex + 1), "UTF-8");
            } catch (Exception e) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure description from \"" + headerLines[i] + "\".", e);
              continue;
            }

            if (receptor.deliveryFailureDescription == null) {
              Logger.logBug("SHOULDN'T HAPPEN: Could not get FXC delivery failure description header.", new Exception("unable to convert address string \"" + headerLines[i].substring(whitespaceIndex + 1)));
              continue;
            }

            deliveryFailureDescriptionFound = true;
          }

        }

        // Both values must be present for the body length to be known. The message names the
        // response result whenever the result code is missing, even if the content length is
        // missing too.
        if (!contentLengthFound || !resultCodeFound) {
          Logger.logProblem("Could not find " + (resultCodeFound ? "content length" : "response result") + "; channel will be closed (request ID = " + requestID + ").");
          return new ReadResult(false);   // shut down channel; it doesn't make sense to keep reading for this request!
        }

        // if the result is not 200, fail

        if (receptor.resultCode != 200) {
          // Unlike the header errors above, a non-200 result returns a plain ReadResult, and the
          // log text says the connection will be reopened if possible.
          Logger.logProblem("Attempt to receive serialized object from HTTP servlet failed; the connection will " +
                             "be reopened if possible.  The problem was: request not accepted by HTTP servlet; response was " +
                             "code " + receptor.resultCode + " (" + receptor.resultDescription + ") (request ID = " + requestID + ").");
          return new ReadResult();
        }

        // if delivery failure parameters were supplied in response header, verify that they all were

        if (!(deliveryFailureMessageIDFound == deliveryFailureFailedTargetsFound &&
              deliveryFailureMessageIDFound == deliveryFailureLastRecipientFound &&
              deliveryFailureMessageIDFound == deliveryFailureFailedRecipientFound &&
              deliveryFailureMessageIDFound == deliveryFailureDescriptionFound)) {
          // Reached when the five delivery failure flags are not all equal, for example an ID
          // header without a description; only all-present or all-absent is accepted. In the
          // all-absent case the description is reset to null below, because later code treats a
          // non-null description as the delivery failure marker and the field may still hold a
          // value from an earlier response on this channel.
          Logger.logProblem("Only some parameters for delivery failure message to be constructed have been found; channel will be closed (request ID = " + requestID + ").");
          return new ReadResult(false);   // shut down channel; it doesn't make sense to keep reading for this request!
        }
        else if (!deliveryFailureMessageIDFound)
          receptor.deliveryFailureDescription = null;

        // A positive length means a body follows, and only then are the recipient and targets
        // headers required.
        if (expectedLength > 0) {
          if (!recipientFound || !targetsFound) {
            Logger.logProblem("Could not find " + (recipientFound ? "targets" : "recipient") + "; channel will be closed (request ID = " + requestID + ").");
            return new ReadResult(false);   // shut down channel; it doesn't make sense to keep reading for this request!
          }

          // create buffer to read body of message


          receptor.buffer = bufferManager.acquireBuffer(expectedLength);


          // read content of any body of message that was part of the header buffer

          receptor.headerBuffer.position(endOfHeader + 4);   //length of header divider

          // Bytes past the four-byte blank line already belong to the body, so they are moved into
          // the body buffer before the channel is read again. Example: with the blank line
          // starting at index 96 and 130 bytes read, bytes 100 to 129 are copied.
          if (receptor.headerBuffer.position() < receptor.headerBuffer.limit()) {
            receptor.buffer.put(receptor.headerBuffer);
          }
        }
        else {
          // With a zero-length body no buffer is allocated and no envelope is produced. The result
          // instead flags more messages, with bufferPosition set to headerBuffer's position, which
          // decode has already moved to the end of the bytes read.
          moreMessagesInBuffer = true;
          bufferPosition = receptor.headerBuffer.position();
        }

        // Clearing here also resets the position to zero, so isNotFinishedWithRead stops counting
        // the header as pending.
        receptor.headerBuffer.clear();   // reuse the buffer (indicate ready-to-fill)
      }
      else {   // header not completely read yet

        // After flip the limit is the number of bytes held. Equal to capacity means all 65536
        // bytes are used without finding the blank line, so no further read could complete the
        // header.
        if (receptor.headerBuffer.limit() == receptor.headerBuffer.capacity()) {
          Logger.logBug("SHOULDN'T HAPPEN.", new Exception("HTTP response header larger than maximum buffer capacity of " + receptor.headerBuffer.capacity() + "; channel must be closed."));
          return new ReadResult();
        }

        receptor.headerBuffer.clear();   // reuse the buffer (indicate ready-to-fill)
        receptor.headerBuffer.position(position);
      }

    }

    // Entered right after the header step when a body is expected, or on later calls while the
    // body is still incomplete.
    if (receptor.buffer != null) {   // accumulate message body
      int count;
      try {
        if ((count = receptor.channel.read(receptor.buffer)) == -1)
          throw new Exception("end of stream reached");
      } catch (Exception e) {
        Logger.logVerbose("Read failed for channel " + receptor.channel + " (request ID = " + requestID + "): " + e);
        return new ReadResult();
      }

      // A zero-byte read ends the call only while the body is short; if the header's leftover
      // bytes already filled it, deserialization proceeds even though nothing new was read.
      if (receptor.buffer.remaining() != 0 && count == 0) {
        Logger.logVerbose("Read " + count + " bytes (request ID = " + requestID + ").");
        return new ReadResult(bytesRead);   // keep channel open
      }

      bytesRead += count;

      if (receptor.buffer.remaining() == 0) {
        ByteBuffer temp = receptor.buffer;
        // Clearing the field first means the next read starts on a new header, whatever happens
        // during deserialization.
        receptor.buffer = null;   // message body is complete

        // Captured before flip. Position equals limit here, so this is the extent of the filled
        // body, and it is passed along in the result.
        int limit = temp.limit();

        // at this point, the object in the buffer is ready to deserialize...

        temp.flip();
        Communicator.Envelope envelope = null;

        try {
          ByteBufferInputStream is = new ByteBufferInputStream(temp);
          ObjectInputStream ois = new ObjectInputStream(is);
          // The filter from Communicator is set before readObject, so it screens what the stream
          // deserializes.
          ois.setObjectInputFilter(Communicator.MESSAGE_FILTER);
          envelope = (Communicator.Envelope) ois.readObject();
          ois.close();
        }
        catch (Exception e) {
          // On failure envelope stays null, the buffer is still released, and the method falls
          // through to the final return with no envelope.
          Logger.logProblem("Deserialization error occurred on channel " + receptor.channel + ": " + e);
        }

        bufferManager.releaseBuffer(temp);

        if (envelope != null) {
          {

            // A delivery failure response lists the failed targets in its own header, and that
            // list replaces the ordinary targets list for the check below.
            Address[] targets = receptor.deliveryFailureDescription != null ? receptor.deliveryFailureFailedTargets : receptor.targets;

            // because the HTTP servlet might have narrowed the targets list, check that the targets list sent as
            // header is no larger than the one in the message

            if (envelope.message instanceof Communicator.BasicMessage) {
              // Example: a message built for 5 targets with a header listing 3 is narrowed to
              // those 3; a header listing more than 5 is logged, and the message keeps its own
              // list.
              int currentSize = ((Communicator.BasicMessage) (envelope.message)).targets.length;
              if (currentSize < targets.length)
                Logger.logBug("SHOULDN'T HAPPEN.", new Exception("Targets list sent as header by HTTP servlet is larger than original targets list for message."));
              else if (currentSize > targets.length) {   // HTTP servlet narrowed the targets list
                Logger.logVerbose("Narrowing targets list for message from " + currentSize + " to " + targets.length + ".");
                ((Communicator.BasicMessage) envelope.message).targets = targets;
              }
            }
            else if (targets.length > 1)
              Logger.logBug("SHOULDN'T HAPPEN.", new Exception("Targets list sent as header by HTTP servlet is greater than 1 for a single-target message."));

            if (receptor.deliveryFailureDescription != null) {

              // get the body of the message we failed to deliver

              Serializable object =
                envelope.message instanceof Communicator.BasicQueryResponseMessage ?
                ((Communicator.BasicQueryResponseMessage) envelope.message).body :
                envelope.message instanceof Communicator.BasicMessage ?
                ((Communicator.BasicMessage) envelope.message).body :
                null;

              // The body recovered above, which is null for other message types, is carried into
              // the DeliveryFailureMessage together with this exception naming the last recipient
              // and the decoded description.
              HTTPMessageDeliveryException e = new HTTPMessageDeliveryException(receptor.deliveryFailureLastRecipient, receptor.deliveryFailureDescription);

              // Sender and receiver are swapped so the failure notice is addressed to the sender
              // of the undelivered message.
              Address temp2 = envelope.receiver;
              envelope.receiver = envelope.sender;
              envelope.sender = temp2;

              envelope.message =
                 new Communicator.DeliveryFailureMessage(receptor.deliveryFailureLastRecipient, envelope.message.source, receptor.deliveryFailureMessageID,
                                            receptor.deliveryFailureFailedTargets, receptor.deliveryFailureLastRecipient,
                                            receptor.deliveryFailureFailedRecipient, object, e);
            }
            else {
              // For an ordinary message the envelope's old receiver becomes its sender, and the
              // recipient from FXC-Recipient becomes the receiver; that recipient is null when the
              // header was "-".
              envelope.sender = envelope.receiver;
              envelope.receiver = receptor.recipient;
            }
            Logger.logVerbose("Received message (request ID = " + requestID + ").");
            return new ReadResult(bytesRead, envelope, limit);
          }
        }
      }
    }

    // Reached for an incomplete header or body, a zero-length body, or a failed deserialization.
    return new ReadResult(bytesRead, moreMessagesInBuffer, bufferPosition);
  }

  /**
   * Sends the long-poll request: a POST with Content-Length 0, so the request carries no body and
   * the servlet's reply is handled by read. The request is rebuilt only when writeBuffer is null
   * or none of it has been written (position 0), so a partial write resumes where it stopped
   * rather than restarting.
   */
  public WriteResult write(Receiver.Receptor baseReceptor) {
    int bytesWritten = 0;
    Receptor receptor = (Receptor) baseReceptor;

    // put HTTP request into buffer

    if (receptor.writeBuffer == null || receptor.writeBuffer.remaining() == receptor.writeBuffer.limit()) {
      StringBuffer buffer = new StringBuffer(1024);

      buffer.append("POST " + receptor.url.file + " " + "HTTP/1.1" + "\r\n");   // request first line
      buffer.append("Content-Type: application/octet-stream\r\n");
      // Host is the numeric address and port of the resolved socket address rather than a host
      // name.
      buffer.append("Host: " + receptor.url.socketAddress.getAddress().getHostAddress() + ":" + receptor.url.socketAddress.getPort() + "\r\n");
      buffer.append("Cache-Control: no-cache\r\n");
      buffer.append("Pragma: no-cache\r\n");
      buffer.append("Content-Length: 0\r\n");
      // The post-increment stamps the current shared ID and advances it for the next request from
      // any receiver.
      buffer.append("FXC-Request-ID: " + requestID++ + "\r\n");
      // The URL sent is this receiver's own URL from its Parameters, not the URL of the connection
      // being written to.
      buffer.append("FXC-Relayer-URL: " + URL.convertURLToURLEncodedString(((Parameters) params).url) + "\r\n\r\n");    // the blank line ends the request header

      // ISO-8859-1 gives one byte per char, so the buffer length equals the length of the header
      // text.
      receptor.writeBuffer = charSet.encode(buffer.toString());
    }

    try {
      if ((bytesWritten = receptor.channel.write(receptor.writeBuffer)) == -1)
        throw new Exception("end of stream reached");
    } catch (Exception e) {
      Logger.logVerbose("Write failed for channel " + receptor.channel + ": " + e);
      return new WriteResult();
    }

    if (receptor.writeBuffer.remaining() == 0) {
      // Rewinding a fully written buffer puts its position back at 0, which makes the check above
      // build a fresh request with a new ID on the next call; the limit reported is the total
      // request size.
      receptor.writeBuffer.rewind();
      return new WriteResult(bytesWritten, receptor.writeBuffer.limit());
    }

    // Partial write: the buffer keeps its position, so the next call continues sending from there.
    return new WriteResult(bytesWritten);
  }

}
