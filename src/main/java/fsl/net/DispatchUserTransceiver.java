/*
 * Asks a dispatcher for a server of a given type on behalf of this endpoint. getDispatchable sends
 * a LookupMessage stamped with this transceiver's address and a fresh message identifier, then
 * blocks until a response arrives or the timeout passes. A LookupSuccessMessage yields the address
 * of the component that answered; any other response is cast to LookupFailureMessage and its
 * exception is thrown.
 */
package fsl.net;

import fsl.util.Logger;

abstract class DispatchUserTransceiver
  extends EndpointTransceiver
{
//
// Construction
//

  public DispatchUserTransceiver(String type, String identifier, int minSendThreads, int maxSendThreads,
                                 int receiveThreads, EndpointTransceiverUser user)
  {
    super(type, identifier, minSendThreads, maxSendThreads, receiveThreads, user);
  }

//
// Methods - Utility
//

  public Address getDispatchable(Address dispatcher, Address[] path, 
                                 String type, String id,
                                 ClientInfo info, boolean wait, int timeout)
    throws Exception
  {
    Communicator.QueryResponseMessage response = null;
    Communicator.LookupMessage message =
      new Communicator.LookupMessage(address, path, dispatcher,
                                     getMessageIdentifier(), type, id,
                                     info, wait);

    try
    {
      response = sendAndWaitForResponse(message, timeout);
    }
    catch (Exception e)
    {
      if (e instanceof DuplicateIdentifierException || e instanceof OffPathException)
      {
        Logger.logBug("SHOULDN'T HAPPEN.", e); // this should NEVER happen!
      }
      else
      {
        throw e;
      }
    }

    if (response instanceof Communicator.LookupSuccessMessage)
    {
      // The source here is the server that accepted the client, which is not necessarily the
      // dispatcher the lookup was addressed to.
      return response.source;
    }
    else
    {
      throw ((Communicator.LookupFailureMessage)response).description;
    }
  }
}
