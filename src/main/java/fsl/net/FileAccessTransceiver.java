package fsl.net;

import fsl.util.Logger;

import java.io.File;

/**
 * A FileAccessTransceiver may be used to send messages to and receive messages
 * from Objects running behind the Fluke middleware that wish to perform file
 * I/O operations.
 */
public final class FileAccessTransceiver extends DispatchUserTransceiver
{
  private FileAccessTransceiverUser fileAccessUser; // same as "user" above, so just here for type-safety
  
  public FileAccessTransceiver(String type, String identifier, FileAccessTransceiverUser user)
  { super(type, identifier,
          0, 1, 0,
          user);
    // Holds the same object as the user given to super, typed so the shutdown callback needs no
    // cast.
    fileAccessUser = user;
  }
  
  public void unregisterWithFileAccessController(Address endpoint) throws Exception
  { Communicator.UnregisterFileAccessUserMessage ufaum =
      new Communicator.UnregisterFileAccessUserMessage(address, endpoint, getMessageIdentifier());
    // sendNow expects no reply, so only its routing exceptions are absorbed. Other failures are
    // thrown to the caller.
    try
    { sendNow(ufaum); }
    catch (Exception e)
    { if (   e instanceof TooManyTargetsException
          || e instanceof OffPathException)
        Logger.logBug("SHOULDN'T HAPPEN.", e);
      else
        throw e;
    }
  }
  
  /**
   * Sends a FileLockRequestMessage with the given identifier and a unique
   * nonce. An appropriate timeout should be chosen that the FileAccessController
   * will be able to respond within provided it processes this request as quickly
   * as is possible.
   * 
   * @param contactPoint
   * @param file
   * @param write
   * @param timeoutInSeconds
   * @return true if the lock was granted, false otherwise
   * @throws Exception
   */
  public boolean lock(Address contactPoint, File file, boolean write, int timeoutInSeconds)
    throws Exception
  { Communicator.FileLockRequestMessage flrm =
      new Communicator.FileLockRequestMessage(address, contactPoint, getMessageIdentifier(), file, write);
    // Starts null so that a send ended by a logged exception reaches the result check with no
    // reply.
    Communicator.QueryResponseMessage qrm = null;
    // Only DuplicateIdentifierException and OffPathException are logged and absorbed here. Every
    // other exception propagates to the caller.
    try
    { qrm = sendAndWaitForResponse(flrm, timeoutInSeconds); }
    catch (Exception e)
    { if (   e instanceof DuplicateIdentifierException // we generate a new one each time (the super class can suffer as well)
          || e instanceof OffPathException) // shouldn't happen as we formed endpoints in a path correctly
        Logger.logBug("SHOULDN'T HAPPEN.", e);
      else
        throw e;
    }
    // Any reply other than a grant counts as a refusal. This includes a null qrm, left when a
    // logged exception ended the send, so that case returns false instead of throwing.
    return qrm instanceof Communicator.FileLockGrantedMessage;
  }
  
  /**
   * Sends a FileUnlockMessage.
   * 
   * @param contactPoint
   * @param file
   * @throws Exception
   */
  public void unlock(Address contactPoint, File file) throws Exception
  { Communicator.FileUnlockMessage fum =
      new Communicator.FileUnlockMessage(address, contactPoint, getMessageIdentifier(), file);
    // Unlocking gives no confirmation. Returning normally only means no unabsorbed exception was
    // thrown.
    try
    { sendNow(fum); }
    catch (Exception e)
    { if (   e instanceof TooManyTargetsException
          || e instanceof OffPathException) // shouldn't happen as we formed endpoints in a path correctly
        Logger.logBug("SHOULDN'T HAPPEN.", e);
      else
        throw e;
    }
  }
  
  /**
   * Sends a FileReadRequestMessage with the given identifier and a unique
   * nonce. An appropriate timeout should be chosen that the FileAccessController
   * will be able to respond within provided it processes this request as quickly
   * as is possible.
   * 
   * @param contactPoint
   * @param file
   * @param timeoutInSeconds
   * @return contents of the file on success, null otherwise
   * @throws Exception
   */
  public byte[] read(Address contactPoint, File file, int timeoutInSeconds) throws Exception
  { Communicator.FileReadRequestMessage frrm =
      new Communicator.FileReadRequestMessage(address, contactPoint, getMessageIdentifier(), file);
    Communicator.QueryResponseMessage qrm = null;
    try
    { qrm = sendAndWaitForResponse(frrm, timeoutInSeconds); }
    catch (Exception e)
    { if (   e instanceof DuplicateIdentifierException // we generate a new one each time (the super class can suffer as well)
          || e instanceof OffPathException) // shouldn't happen as we formed endpoints in a path correctly
        Logger.logBug("SHOULDN'T HAPPEN.", e);
      else
        throw e;
    }
    // Null means failure, whether the reply was of another type or no reply was kept. A successful
    // read returns the contents as sent, which may be an empty array.
    if (qrm instanceof Communicator.FileReadSucceededMessage)
      return ((Communicator.FileReadSucceededMessage)qrm).contents;
    else
      return null;
  }
  
  /**
   * Sends a FileWriteRequestMessage with the given identifier and a unique
   * nonce. An appropriate timeout should be chosen that the FileAccessController
   * will be able to respond within provided it processes this request as quickly
   * as is possible.
   * 
   * @param contactPoint
   * @param file
   * @param contents
   * @param timeoutInSeconds
   * @return true on success, false otherwise
   * @throws Exception
   */
  public boolean write(Address contactPoint, File file, byte[] contents, int timeoutInSeconds)
    throws Exception
  { Communicator.FileWriteRequestMessage frrm =
      new Communicator.FileWriteRequestMessage(address, contactPoint, getMessageIdentifier(), file, contents);
    Communicator.QueryResponseMessage qrm = null;
    try
    { qrm = sendAndWaitForResponse(frrm, timeoutInSeconds); }
    catch (Exception e)
    { if (   e instanceof DuplicateIdentifierException // we generate a new one each time (the super class can suffer as well)
          || e instanceof OffPathException) // shouldn't happen as we formed endpoints in a path correctly
        Logger.logBug("SHOULDN'T HAPPEN.", e);
      else
        throw e;
    }
    // As in lock, a null or non-success reply yields false rather than an exception.
    return qrm instanceof Communicator.FileWriteSucceededMessage;
  }
  
  /**
   * Sends a FileDeleteRequestMessage with the given identifier and a unique
   * nonce. An appropriate timeout should be chosen that the FileAccessController
   * will be able to respond within provided it processes this request as quickly
   * as is possible.
   * 
   * @param contactPoint
   * @param file
   * @param timeoutInSeconds
   * @return true on success, false otherwise
   * @throws Exception
   */
  public boolean delete(Address contactPoint, File file, int timeoutInSeconds) throws Exception
  { Communicator.FileDeleteRequestMessage frrm =
      new Communicator.FileDeleteRequestMessage(address, contactPoint, getMessageIdentifier(), file);
    Communicator.QueryResponseMessage qrm = null;
    try
    { qrm = sendAndWaitForResponse(frrm, timeoutInSeconds); }
    catch (Exception e)
    { if (   e instanceof DuplicateIdentifierException // we generate a new one each time (the super class can suffer as well)
          || e instanceof OffPathException) // shouldn't happen as we formed endpoints in a path correctly
        Logger.logBug("SHOULDN'T HAPPEN.", e);
      else
        throw e;
    }
    // As in lock, a null or non-success reply yields false rather than an exception.
    return qrm instanceof Communicator.FileDeleteSucceededMessage;
  }
  
  /**
   * Handles messages specific to the FileAccess application.
   */
  @Override
  boolean handleReceivedMessage(Communicator.Message message)
  { if (super.handleReceivedMessage(message))
      return true;
    else if (message instanceof Communicator.FileAccessControllerShuttingDownMessage)
    { fileAccessUser.handleFileAccessControllerShuttingDown(message.source);
      // Returning true marks the message as handled. The super class is asked first, so its
      // messages never reach this branch.
      return true;
    }
    else
    { Logger.logProblem("Received unexpected message " + message + ", so discarding it.");
      // False reports the message as unhandled after it has been logged and dropped.
      return false;
    }
  }
}
