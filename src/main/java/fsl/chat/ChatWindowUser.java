package fsl.chat;

import fsl.gui.UserCommunicator;
import fsl.net.ClientInfo;

/**
  A \code{UserCommunicator} for use with the chat client window. More actions
  are defined than is possible with just a \code{UserCommunicator}. They are
  defined in this interface.
*/

public interface ChatWindowUser extends UserCommunicator {

  /** Returns information identifying client, including screen name, etc. */
  public abstract ClientInfo getClientInfo();
}
