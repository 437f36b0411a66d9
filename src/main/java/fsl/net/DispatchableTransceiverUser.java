package fsl.net;

interface DispatchableTransceiverUser
  extends ClientServerTransceiverUser
{
//
// Methods
//

  public void handleDispatcherShuttingDown(Address dispatcher);

  public boolean allowDispatchToClient(Address lastRecipient, Address client,
                                       Address previousTarget, ClientInfo info); // return true if client is acceptable to use as a destination

  public void handleBrokenConnectionToDispatcher(Address dispatcher,
                                                 Exception exception);
}
