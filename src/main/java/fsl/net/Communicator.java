package fsl.net;

import fsl.util.Logger;

import java.io.File;
import java.io.ObjectInputFilter;
import java.io.Serializable;

//-----------------------------------------------------------------------------
// Services
//-----------------------------------------------------------------------------

/**
 * <p>
 * The Communicator interface defines additional communication-related elements
 * which you'll find useful when planning your network services.
 * </p>
 *
 *
 */
public interface Communicator
{
  //---------------------------------------------------------------------------
  // Class: Message
  //---------------------------------------------------------------------------
  /**
   * A message is a serializable structure which is used to pass data between
   * parties in the system. Messages are exchanged among Components in the same
   * host application and between host applications.
   * <p>
   * Each message has a source address, which is the address associated with the
   * source Component (not the Component's communication host application). This
   * allows message recipients to fully identify message senders within the
   * system hierarchy. A message should also include data that the recipient
   * needs to determine how to respond (if a response is appropriate). For this
   * reason, it's recommended that all messages that need a response also
   * include, if appropriate, some sort of callback or correlation ID number so
   * that message sender(s) can track the completion of the transactions they
   * start. Note that messages never include a destination because a recipient
   * could be a local Component or might be located on a remote host system
   * which the sender is unaware of.
   * </p>
   * <p>
   * Note that subclasses must <b>cannot</b> include transient fields, as
   * messages are sent to recipients using an instance of the Java
   * serialization mechanism. Of course, it's possible to exploit the original
   * definition of transience to add transient attributes to <b>BasicMessage</b>
   * instances, although they will of course not be available to recipients when
   * remote. However, the class will allow them for any local message delivery,
   * and so if you find the need to send some complex data locally, you might
   * find transient fields handy as long as you handle their non-availability
   * for remote communication.
   * </p>
   *
   *
   */

  public abstract class Message
    implements Serializable, Cloneable
  {
  //
  // Attributes
  //
    public Address source;  // sender of message
    public int id; // generated ID

  //
  // Construction
  //

    public Message(Address source, int id)
    {
      this.source = source;
      this.id = id;
    }
  }

  // ===========================================================================
  /**
   * A Basic Message is a message designed to send a serializable structure to
   * a particular recipient Component. A basic message could be a request for
   * data, a response to a request, a notification of some sort, the data
   * required to serialize some complex data - whatever you want.
   */

  public class BasicMessage
    extends Message
  {
  //
  // Attributes
  //
    public Address[] targets; // recipients
    public Serializable body; // message body
    public boolean sendWhenIdle = false; // whether to wait until Component is idle to send

  //
  // Construction
  //

    public BasicMessage(Address s, Address[] r, int id, Serializable b)
    {
      super(s, id);
      targets = r;
      body = b;
    }

    public BasicMessage(Address s, Address r, int id, Serializable b)
    {
      super(s, id);
      targets = new Address[] {r};
      body = b;
    }

    public BasicMessage(Address s, Address[] r, int id, boolean swi, Serializable b)
    {
      super(s, id);
      targets = r;
      sendWhenIdle = swi;
      body = b;
    }

    public BasicMessage(Address s, Address r, int id, boolean swi, Serializable b)
    {
      super(s, id);
      targets = new Address[] {r};
      sendWhenIdle = swi;
      body = b;
    }

  //
  // Methods
  //

  /**
   * Creates a cloned instance of this class with a different set of targets.
   */

    public Message getCopyForTargets(Address[] targs)
    {
      BasicMessage result = null;

      try
      {
        result = (BasicMessage)clone();
        result.targets = targs;
      }
      catch (Exception e)
      {
        Logger.logBug("Clone error.", e); // this shouldn't happen, as Message implements Cloneable
      }

      return result;
    }

    /**
     * Returns a string representation of this class's fields for debugging.
     */

    public String toString()
    {
      StringBuffer buffer = new StringBuffer();

      buffer.append(this.getClass().toString());
      buffer.append(" (ID ");
      buffer.append(id);
      buffer.append(") from ");
      buffer.append(source.toString());
      buffer.append(" to ");
      for (int i = 0; i < targets.length; i++)
      {
        buffer.append(targets[i].toString());
        if (i < targets.length - 1)
        {
          buffer.append("; ");
        }
      }
      if (sendWhenIdle)
      {
        buffer.append(" (low priority)");
      }
      buffer.append(" containing ");
      buffer.append(body.toString());

      return buffer.toString();
    }
  }

  // ===========================================================================
  /**
   * A QueryResponse Message is a message sent in response to another message,
   * usually indicating that an event occurred (and referencing that event).
   * Query messages used by the transceiver service classes are assigned IDs and
   * the response to those messages references those IDs, so that the querying
   * Component can keep track of which responses belong to which queries.
   */

  public abstract class QueryResponseMessage
    extends Message
  {
  //
  // Attributes
  //
    public Address target; // requester
    public boolean response = false; // <strong>true></strong> if this is a response

  //
  // Construction
  //

    public QueryResponseMessage(Address s, Address t, int id)
    {
      super(s, id);
      target = t;
    }

    public QueryResponseMessage(Address s, Address t, int id, boolean r)
    {
      super(s, id);
      target = t;
      response = r;
    }

    public String toString()
    {
      return this.getClass().toString() + " (" + (response ? "response " : "") +
             "ID " + id + ") from " + source + " to " + target;
    }
  }

  // ===========================================================================
  /**
   * A BasicQueryResponse Message is a QueryResponse Message which passes a
   * serializable structure from a recipient Component back to a sender
   * Component.
   */

  public class BasicQueryResponseMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //
    public Serializable body; // message body

  //
  // Construction
  //

    public BasicQueryResponseMessage(Address s, Address t, int id, Serializable b)
    {
      super(s, t, id);
      body = b;
    }

    public BasicQueryResponseMessage(Address s, Address t, int id, boolean r,
                                     Serializable b)
    {
      super(s, t, id, r);
      body = b;
    }

    public String toString()
    {
      return super.toString() + " containing " + body.toString();
    }
  }

  // ===========================================================================
  /**
   * A Ping Message is a QueryResponse Message which is used by an intended
   * recipient to determine whether a target Component is still reachable. A
   * failure to deliver a Ping Message only indicates that a target is
   * <b>not</b> reachable; a successful delivery does not necessarily indicate
   * that the remote target is reachable (the DeliveryFailureMessage class
   * handles such duties).
   */

  public class PingMessage
    extends QueryResponseMessage
  {
  //
  // Construction
  //

    public PingMessage(Address s, Address t, int id)
    {
      super(s, t, id);
    }

    public PingMessage(Address s, Address t, int id, boolean r)
    {
      super(s, t, id, r);
    }
  }

  // ===========================================================================
  /**
   * A FileAccessControllerShuttingDown Message is a QueryResponse Message that
   * indicates the sender of the message (which must be a FileAccessController)
   * is shutting down.
   */

  public class FileAccessControllerShuttingDownMessage
    extends QueryResponseMessage
  {
  //
  // Construction
  //

    public FileAccessControllerShuttingDownMessage(Address s, Address t, int id)
    {
      super(s, t, id);
    }
  }

  // ===========================================================================
  /**
   * A Delivery Failure Message is a QueryResponse Message which indicates that
   * a delivery failed, either because the receiving host application could not
   * find the recipient specified in the message or because the recipient
   * Component threw an exception while delivering the message.
   */

  public class DeliveryFailureMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //
    public Address[] failedTargets; // originally set targets of message that failed; note that not all targets necessarily failed, as some might have been local so not go through the transceiver
    public Address lastRecipient; // place along path where failure occurred
    public Address failedRecipient; // targeted recipient
    public Serializable body; // contents of failed message
    public Exception exception; // error that caused failure

  //
  // Construction
  //

    public DeliveryFailureMessage(Address s, Address t, int id,
                                  Address[] fT, Address lR, Address fR,
                                  Serializable b, Exception e)
    {
      super(s, t, id);

      failedTargets = fT;
      lastRecipient = lR;
      failedRecipient = fR;
      body = b;
      exception = e;
    }

    public String toString()
    {
      StringBuffer buffer = new StringBuffer();

      buffer.append(super.toString());
      buffer.append(" indicating that message with ID ");
      buffer.append(id);
      buffer.append(" failed to be delivered to ");
      for (int i = 0; i < failedTargets.length; i++)
      {
        buffer.append(failedTargets[i].toString());
        if (i < failedTargets.length - 1)
        {
          buffer.append("; ");
        }
      }
      if (body != null)
      {
        buffer.append(" containing ");
        buffer.append(body.toString());
      }
      buffer.append(": ");
      buffer.append(lastRecipient.toString());
      if (failedRecipient == null)
      {
        buffer.append(" could not find recipient: ");
      }
      else
      {
        buffer.append(" could not deliver to ");
        buffer.append(failedRecipient.toString());
        buffer.append(":");
      }
      buffer.append(exception);

      return buffer.toString();
    }
  }

  // ===========================================================================
  /**
   * A DispatcherShuttingDown Message is a QueryResponse Message that indicates
   * the sender of the message (which must be a Dispatcher) is shutting down.
   */

  public class DispatcherShuttingDownMessage
    extends QueryResponseMessage
  {
  //
  // Construction
  //

    public DispatcherShuttingDownMessage(Address s, Address t, int id)
    {
      super(s, t, id);
    }
  }

  // ===========================================================================
  /**
   * A Pathed Message is a QueryResponse Message which tracks its path as it
   * travels through Remote Dispatchers. Note that paths do not include the
   * final recipient in the path (thus one can use an empty-length path to show
   * whether a message has ever traversed a Dispatcher).
   */

  public abstract class PathedMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //
    public Address[] path;

  //
  // Construction
  //

    public PathedMessage(Address s, Address[] pt, Address t, int id)
    {
      super(s, t, id);
      path = pt;
    }

    public PathedMessage(Address s, Address[] pt, Address t, int id, boolean r)
    {
      super(s, t, id, r);
      path = pt;
    }

    public String toString()
    {
      StringBuffer buffer = new StringBuffer();

      buffer.append(super.toString());
      buffer.append(" via path ");
      for (int i = 0; i < path.length; i++)
      {
        buffer.append(path[i].toString());
        if (i < path.length - 1)
        {
          buffer.append(" -> ");
        }
      }

      return buffer.toString();
    }
  }

  // ===========================================================================
  /**
   * A Register Dispatchable Message is a Pathed Message which is sent to a
   * Remote Dispatcher to register the originating ClientServerTransceiver as a
   * Dispatchable.
   */

  public class RegisterDispatchableMessage
    extends PathedMessage
  {
  //
  // Construction
  //

    public RegisterDispatchableMessage(Address s, Address[] pt, Address t,
                                       int id)
    {
      super(s, pt, t, id);
    }

    public String toString()
    {
      return super.toString() + " registering server";
    }
  }

  // ===========================================================================
  /**
   * An Unregister Dispatchable Message is a Pathed Message which is sent to a
   * Remote Dispatcher to unregister the originating ClientServerTransceiver as
   * a former Dispatchable which might want to act as a Dispatchable again in
   * the future.
   */

  public class UnregisterDispatchableMessage
    extends PathedMessage
  {
  //
  // Construction
  //

    public UnregisterDispatchableMessage(Address s, Address[] pt, Address t,
                                         int id)
    {
      super(s, pt, t, id);
    }

    public String toString()
    {
      return super.toString() + " unregistering server";
    }
  }

  // ===========================================================================
  /**
   * A Lookup Message is a Pathed Message sent to a Dispatcher to indicate that
   * a client needs a service of a certain type which the Dispatcher might
   * currently or eventually have.
   */

  public class LookupMessage
    extends PathedMessage
  {
  //
  // Attributes
  //
    public String type;
    public String identifier;
    public ClientInfo clientInfo;
    public boolean wait;

  //
  // Construction
  //

    public LookupMessage(Address s, Address[] pt, Address t, int id,
                         String ty, String i, ClientInfo cI, boolean w)
    {
      super(s, pt, t, id);
      type = ty;
      identifier = i;
      clientInfo = cI;
      wait = w;
    }

    public String toString()
    {
      StringBuffer buffer = new StringBuffer();

      buffer.append(super.toString());
      buffer.append(" requesting ");
      buffer.append(type);
      if (identifier != null)
      {
        buffer.append(" (");
        buffer.append(identifier);
        buffer.append(")");
      }
      buffer.append(" for client ");
      buffer.append(clientInfo);

      if (wait)
      {
        buffer.append(" (client will wait for availability)");
      }

      return buffer.toString();
    }
  }

  // ===========================================================================
  /**
   * A Lookup Success Message is a Pathed Message sent to a client to indicate
   * that a previously issued Lookup Message from that client has been
   * successful and a server of the requested type assigned to the client.
   */

  public class LookupSuccessMessage
    extends PathedMessage
  {
  //
  // Attributes
  //

    public String type;

  //
  // Construction
  //

    public LookupSuccessMessage(Address s, Address[] pt, Address t, int id,
                                String ty)
    {
      super(s, pt, t, id, true);
      type = ty;
    }

    public String toString()
    {
      return super.toString() + " indicating success of lookup of type " + type;
    }
  }

  // ===========================================================================
  /**
   * A Lookup Failure Message is a QueryResponse Message sent to a client to
   * indicate that a previously issued Lookup Message from that client has
   * failed and no server of the requested type can be assigned to the client.
   */

  public class LookupFailureMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public String type;
    public Exception description;

  //
  // Construction
  //

    public LookupFailureMessage(Address s, Address t, int id, String ty, Exception d)
    {
      super(s, t, id, true);
      type = ty;
      description = d;
    }

    public String toString()
    {
      return super.toString() + " indicating failure of lookup of type " + type + " (" + description + ")";
    }
  }

  // ===========================================================================
  /**
   * A QueryDispatch Message is a QueryResponse Message sent between
   * ClientServerTransceiver/Dispatcher pairs which a decentralized dispatcher
   * uses to ask a ClientServerTransceiver to determine whether it can act as a
   * server to a client which previously asked the dispatcher for a server of
   * said ClientServerTransceiver's type.
   */

  public class QueryDispatchMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public int originalID;
    public Address[] originalPath;
    public Address client;
    public ClientInfo clientInfo;
    public String type;

  //
  // Construction
  //

    public QueryDispatchMessage(Address s, Address t, int id, int oID,
                                Address[] oP, Address c, ClientInfo cI,
                                String ty)
    {
      super(s, t, id);
      originalID = oID;
      originalPath = oP;
      client = c;
      clientInfo = cI;
      type = ty;
    }

    public String toString()
    {
      return super.toString() + " requesting dispatch to client " + client + " (" + clientInfo + ") in response to original client message ID " + originalID + " asking for server of type " + type;
    }
  }

  // ===========================================================================
  /**
   * An AcceptDispatch Message is a QueryResponse Message sent between
   * ClientServerTransceiver/Dispatcher pairs which a dispatchable sends to a
   * decentralized dispatcher if a dispatch request is accepted.
   */

  public class AcceptDispatchMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public String type;

  //
  // Construction
  //

    public AcceptDispatchMessage(Address s, Address t, int id, String ty)
    {
      super(s, t, id, true);
      type = ty;
    }

    public String toString()
    {
      return super.toString() + " accepting dispatch request for server of type " + type;
    }
  }

  // ===========================================================================
  /**
   * A RejectDispatch Message is a QueryResponse Message sent between
   * ClientServerTransceiver/Dispatcher pairs which a dispatchable sends to a
   * decentralized dispatcher if a dispatch request is rejected.
   */

  public class RejectDispatchMessage
    extends QueryResponseMessage
  {
  //
  // Attribues
  //

    public String type;

  //
  // Construction
  //

    public RejectDispatchMessage(Address s, Address t, int id, String ty)
    {
      super(s, t, id, true);
      type = ty;
    }

    public String toString()
    {
      return super.toString() + " rejecting dispatch request for server of type " + type;
    }
  }

  // ===========================================================================
  /**
   * A FileLockRequest Message is a QueryResponse Message used to request a
   * particular type of lock over a file, as specified by File Locks.
   */

  public class FileLockRequestMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;
    public boolean write;

  //
  // Construction
  //

    public FileLockRequestMessage(Address s, Address t, int id, File f, boolean w)
    {
      super(s, t, id);
      file = f;
      write = w;
    }

    public String toString()
    {
      return super.toString() + " requesting " + (write ? "read/write" : "read") + " lock of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileLockGranted Message is a QueryResponse Message sent to a client to
   * indicate that a previously issued File Lock Request from that client has
   * been successful and the requested lock granted.
   */

  public class FileLockGrantedMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileLockGrantedMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id, true);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " granting lock of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileLockDenied Message is a QueryResponse Message sent to a client to
   * indicate that a previously issued File Lock Request from that client has
   * failed and the requested lock has not been granted.
   */

  public class FileLockDeniedMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileLockDeniedMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id, true);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " denying lock of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileUnlock Message is a QueryResponse Message sent to a File Access
   * Controller to indicate that Component of host application has finished
   * using a locked file. If this message is received from the Component which
   * owns the lock, the lock is released by the File Access Controller. If not,
   * no action is performed by the File Access Controller, as it assumes that
   * the locking party has either died or messed up releasing the file.
   */

  public class FileUnlockMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileUnlockMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " unlocking file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileReadRequest Message is a QueryResponse Message sent to a File Access
   * Controller to request the contents of a file.
   */

  public class FileReadRequestMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileReadRequestMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " requesting read of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileReadSucceeded Message is a QueryResponse Message sent to the
   * requester to indicate that a previously issued Read Request from that
   * client has been successful. The message includes the contents of the
   * requested file.
   */

  public class FileReadSucceededMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;
    public byte[] contents;

  //
  // Construction
  //

    public FileReadSucceededMessage(Address s, Address t, int id, File f, byte[] c)
    {
      super(s, t, id, true);
      file = f;
      contents = c;
    }

    public String toString()
    {
      return super.toString() + " indicating read success of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileReadFailed Message is a QueryResponse Message sent to the
   * requester to indicate that a previously issued Read Request from that
   * client has failed and the requested file not read.
   */

  public class FileReadFailedMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileReadFailedMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id, true);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " indicating read failure of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileWriteRequest Message is a QueryResponse Message sent to a File Access
   * Controller to request that the controller overwrite a file.
   */

  public class FileWriteRequestMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;
    public byte[] contents;

  //
  // Construction
  //

    public FileWriteRequestMessage(Address s, Address t, int id, File f, byte[] c)
    {
      super(s, t, id);
      file = f;
      contents = c;
    }

    public String toString()
    {
      return super.toString() + " requesting write of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileWriteSucceeded Message is a QueryResponse Message sent to the
   * requester to indicate that a previously issued Write Request from that
   * client has been successful and the requested data stored to the file.
   */

  public class FileWriteSucceededMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileWriteSucceededMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id, true);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " indicating write success of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileWriteFailed Message is a QueryResponse Message sent to the
   * requester to indicate that a previously issued Write Request from that
   * client has failed and the file not overwritten.
   */

  public class FileWriteFailedMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileWriteFailedMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id, true);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " indicating write failure of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileDeleteRequest Message is a QueryResponse Message sent to a File
   * Access Controller to request that the controller delete a file.
   */

  public class FileDeleteRequestMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileDeleteRequestMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " requesting deletion of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileDeleteSucceeded Message is a QueryResponse Message sent to the
   * requester to indicate that a previously issued Delete Request from that
   * client has been successful and the requested file deleted.
   */

  public class FileDeleteSucceededMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileDeleteSucceededMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id, true);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " indicating deletion success of file " + file;
    }
  }

  // ===========================================================================
  /**
   * A FileDeleteFailed Message is a QueryResponse Message sent to the requester
   * to indicate that a previously issued Delete Request from that client has
   * failed and the file not deleted.
   */

  public class FileDeleteFailedMessage
    extends QueryResponseMessage
  {
  //
  // Attributes
  //

    public File file;

  //
  // Construction
  //

    public FileDeleteFailedMessage(Address s, Address t, int id, File f)
    {
      super(s, t, id, true);
      file = f;
    }

    public String toString()
    {
      return super.toString() + " indicating deletion failure of file " + file;
    }
  }

  // ===========================================================================
  /**
   * An UnregisterFileAccessUser Message is a QueryResponse Message sent between
   * ClientServerTransceiver/File Access Controller pairs which a dispatchable
   * sends to a File Access Controller if the File Access Users contained by
   * that dispatchable are to be deregistered with the controller.
   */

  public class UnregisterFileAccessUserMessage
    extends QueryResponseMessage
  {
  //
  // Construction
  //

    public UnregisterFileAccessUserMessage(Address s, Address t, int id)
    {
      super(s, t, id);
    }
  }

  /**
   * The classes that received bytes may hold: messages are made of FXC's own
   * classes and the Java platform's, so any other class is refused before it
   * is built.
   */
  ObjectInputFilter MESSAGE_FILTER =
    ObjectInputFilter.Config.createFilter("fsl.**;java.**;javax.**;!*");

  // ===========================================================================
  /**
   * An Envelope is an object sent from one Transceiver to a
   * host system's URL which contains the Message for the target Component and
   * the Addresses for both the sender and receiver Components.
   */

  public class Envelope
    implements Serializable
  {
  //
  // Attributes
  //
    public Address sender;
    public Address receiver;
    public Message message;

  //
  // Construction
  //

    public Envelope(Address s, Address r, Message m)
    {
      sender = s;
      receiver = r;
      message = m;
    }
  }
}
