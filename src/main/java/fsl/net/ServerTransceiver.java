/*
 * Server-side transceiver that queues outgoing messages through sendLater and accepts only the
 * incoming messages that its dispatchable superclass handles. Each outgoing message carries this
 * transceiver's own address as its source and a fresh number from getMessageIdentifier.
 */
package fsl.net;

import fsl.util.Logger;

import java.io.Serializable;

public final class ServerTransceiver extends DispatchableTransceiver {

  public ServerTransceiver (String type, String alias, int minSendThreads,
                            int maxSendThreads, int receiveThreads,
                            ServerTransceiverUser user) {
    super(type, alias, minSendThreads, maxSendThreads, receiveThreads, user);
  }


  public void send (Address[] targets, Serializable body) {
    sendLater(new Communicator.BasicMessage(address, targets,
                                            getMessageIdentifier(), body));
  }


  /**
   * Differs from send only in the extra true argument passed to BasicMessage.
   */
  public void sendWhenIdle (Address[] targets, Serializable body) {
    sendLater(new Communicator.BasicMessage(address, targets,
                                            getMessageIdentifier(),
                                            true, body));
  }


  /**
   * Returns false, after logging, for any message the superclass does not claim.
   */
  boolean handleReceivedMessage (Communicator.Message message) {
    // If this was a dispatcher-related message, then handle it
    if (super.handleReceivedMessage (message)) {
      return true;
    }

    // Otherwise, we forget about it
    Logger.logProblem("Received unexpected message " + message + ", " +
                      "so discarding it.");
    return false;
  }
}
