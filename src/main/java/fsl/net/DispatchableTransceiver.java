/*
 * Server-side transceiver that registers and unregisters with dispatchers, answers their dispatch
 * queries, and manages HTTP polling of incoming-message sources. When a QueryDispatchMessage
 * arrives, the user callback decides whether to serve the client. On acceptance it sends an
 * AcceptDispatchMessage to the dispatcher and a LookupSuccessMessage straight to the client along
 * the reversed lookup path, and records the client's next hop in recipientsFromCorrespondents.
 * startReceivingMessages and stopReceivingMessages keep a per-URL count of correspondents, so each
 * HTTP URL is connected for its first user and disconnected when its count falls back to zero;
 * calls to them must therefore be paired per correspondent.
 */
package fsl.net;

import fsl.util.Logger;

import java.util.HashMap;

class DispatchableTransceiver
  extends ClientServerTransceiver
{
//
// Attributes
//
  private DispatchableTransceiverUser dispatchable;
  /**
   * Entries are set back to zero rather than removed, so a URL that is no longer polled stays in
   * the map with count 0.
   */
  private HashMap<URL, Integer> usageCountForSenders = new HashMap<>(); // to count how many correspondents use each URL

//
// Construction
//

  public DispatchableTransceiver(String type, String identifier, int minSendThreads, int maxSendThreads,
                                 int receiveThreads, DispatchableTransceiverUser user)
  {
    super(type, identifier, minSendThreads, maxSendThreads, receiveThreads, user);

    // Keeps the same user under its narrower type, so the dispatch callbacks can be called without
    // casts.
    dispatchable = user;
  }

//
// Methods
//

  public void registerWithDispatcher(Address dispatcher, Address[] path)
    throws Exception
  {
    // Sent at once rather than queued; a send failure propagates to the caller.
    sendNow(new Communicator.RegisterDispatchableMessage(address, path, dispatcher,
                                                         getMessageIdentifier()));
  }

  public void unregisterWithDispatcher(Address dispatcher, Address[] path)
    throws Exception
  {
    sendNow(new Communicator.UnregisterDispatchableMessage(address, path, dispatcher,
                                                           getMessageIdentifier()));
  }

//
// Methods - Polling Source Counters
//

  public void startReceivingMessages(Address correspondent, Address recipient)
  {
    int counter;
    Integer entry;
    Exception exception;

    // Only http sources are counted and polled; correspondents on any other protocol leave the map
    // untouched.
    if (recipient.url.protocol.toLowerCase().equals("http"))
    {
      entry = usageCountForSenders.get(recipient.url);
      // Example: two correspondents on the same URL produce counts 1 and then 2, and only the
      // first of these triggers connect.
      counter = (entry == null ? 1 : entry.intValue() + 1);

      usageCountForSenders.put(recipient.url, counter);

      if (counter == 1) // we only begin polling the URL if this is the first correspondent using the URL as a pollable source; otherwise it's already happening
      {
        exception = ReceiverManager.connect(HTTP_RECEIVER_PARAMS, recipient.url);
        if (exception != null)
        {
          Logger.logProblem("Could not begin polling " + recipient.url +
                            "for messages; this will make it impossible " +
                            "to receive messages via this source: " +
                            exception);
        }
      }
    }
  }

  public void stopReceivingMessages(Address correspondent)
  {
    int counter;
    Integer entry;
    Exception exception;
    // The recipient comes from the map filled when the client was accepted, not from an argument.
    // A correspondent with no entry is logged and ignored.
    Address recipient = recipientsFromCorrespondents.get(correspondent);

    if (recipient == null)
    {
      Logger.logBug("No relayer entry for " + correspondent + " found; cannot " +
                    "decrement URL usage counter.", new Exception());
      return;
    }

    if (recipient.url.protocol.toLowerCase().equals("http"))
    {
      entry = usageCountForSenders.get(recipient.url);
      // A missing or non-positive count is clamped to zero, which still leads to the disconnect
      // below.
      if (entry == null) // shouldn't happen, but isn't horrible
      {
        Logger.logBug("No URL usage counter entry for " + correspondent + " found; cannot decrement URL usage counter.", new Exception());
        counter = 0;
      }
      else if (entry.intValue() < 1) // shouldn't happen, but isn't horrible
      {
        Logger.logBug("Negative URL usage counter entry for " + correspondent + ".", new Exception());
        counter = 0;
      }
      else // things are good
      {
        // Example: a count of 2 becomes 1 and polling continues; a count of 1 becomes 0 and the
        // URL is disconnected.
        counter = entry.intValue() - 1;
      }

      usageCountForSenders.put(recipient.url, counter);
      
      if (counter == 0) // we only end polling the URL if this is the last correspondent using the URL as a pollable source; otherwise it's still in use
      {
        exception = ReceiverManager.disconnect(HTTP_RECEIVER_PARAMS, recipient.url);
        if (exception != null)
        {
          Logger.logProblem("Could not end polling " + recipient.url +
                            "for messages; this will make it impossible " +
                            "to receive messages via this source: " +
                            exception);
        }
      }
    }
  }

//
// Methods - Messaging
//

  // -----------------------------------------------------------------------
  /**
   * @see ClientServerTransceiver
   */

  @Override
  boolean handleReceivedMessage(Communicator.Message message)
  {
    // The base class gets the first chance at every message. Returning false here passes the
    // message on as unhandled.
    if (super.handleReceivedMessage(message))
    {
      return true;
    }

    if (message instanceof Communicator.DispatcherShuttingDownMessage)
    {
      dispatchable.handleDispatcherShuttingDown(message.source);
      return true;
    }

    if (message instanceof Communicator.QueryDispatchMessage)
    {
      Communicator.QueryDispatchMessage queryMessage = (Communicator.QueryDispatchMessage)message;

      // The original path must hold at least two entries, because its second-to-last entry is
      // passed as the previous target.
      if (dispatchable.allowDispatchToClient(queryMessage.source,
                                             queryMessage.client, 
                                             queryMessage.originalPath[queryMessage.originalPath.length - 2],
                                             queryMessage.clientInfo))
      {
        // The dispatcher is answered with the ID of its own query, while the client receives the
        // ID of its original lookup so it can match the reply.
        notifyDispatcherOfRequestAcceptance(queryMessage.source,
                                            queryMessage.id, queryMessage.type);
        notifyClientOfRequestAcceptance(queryMessage.client,
                                        queryMessage.originalID,
                                        queryMessage.originalPath,
                                        queryMessage.type);
      }
      else
      {
        notifyDispatcherOfRequestRejection(queryMessage.source,
                                           queryMessage.id, queryMessage.type);
      }
      return true;
    }

    return false;
  }

//
// Methods - Dispatch Negotiation
//

  void notifyDispatcherOfRequestAcceptance(Address dispatcher, int id,
                                           String type)
  {
    Communicator.AcceptDispatchMessage newMessage =
      new Communicator.AcceptDispatchMessage(address, dispatcher, id, type);

    try
    {
      sendNow(newMessage);
    }
    catch (Exception e)
    {
      Logger.logProblem("Unable to notify dispatcher " + dispatcher +
                        " of request acceptance (ID: " + id + ", type: " +
                        type + "): " + e);
      // The failure is handed to the user as a broken dispatcher connection instead of being
      // rethrown, so handling of the received message still completes.
      dispatchable.handleBrokenConnectionToDispatcher(dispatcher, e);
    }
  }

  void notifyDispatcherOfRequestRejection(Address dispatcher, int id,
                                          String type)
  {
    Communicator.RejectDispatchMessage newMessage =
      new Communicator.RejectDispatchMessage(address, dispatcher, id, type);

    try
    {
      sendNow(newMessage);
    }
    catch (Exception e)
    {
      Logger.logProblem("Unable to notify dispatcher " + dispatcher +
                        " of request rejection (ID: " + id + ", type: " +
                        type + "): " + e);
      // Same failure handling as for an acceptance.
      dispatchable.handleBrokenConnectionToDispatcher(dispatcher, e);
    }
  }

  void notifyClientOfRequestAcceptance(Address client, int originalID,
                                       Address[] originalPath, String type)
  {
    Communicator.LookupSuccessMessage newMessage;
    Address[] path = new Address[originalPath.length];

    // Example: an original path of [A, B, C] becomes [this, B, A]. The last original entry is
    // replaced by this transceiver and the remaining entries are reversed.
    path[0] = address;
    for (int i = 1; i < path.length; i++)
    {
      path[i] = originalPath[originalPath.length - (i + 1)];
    }

    // The write is guarded by the recipients lock, so other code that touches
    // recipientsFromCorrespondents must hold the same lock.
    synchronized (recipients)
    {
      recipientsFromCorrespondents.put(client, path[1]); // path is the original path reversed, with this transceiver in place of its last entry; path[1] is the hop before it
    }

    newMessage = new Communicator.LookupSuccessMessage(address, path, client, originalID, type);
    
    try
    {
      sendNow(newMessage);
    }
    catch (Exception e)
    {
      Logger.logProblem("Unable to notify new client " + client + 
                        " of lookup success (ID: " + originalID + ", type: " +
                        type + "): " + e);
      // Only the send is reported as a broken client connection; the mapping recorded above
      // remains in place.
      dispatchable.handleBrokenConnection(client, e);
    }
  }
}
