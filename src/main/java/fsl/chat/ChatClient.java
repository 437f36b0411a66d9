package fsl.chat;

import fsl.broadcast.BroadcastClient;
import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.net.URL;
import fsl.util.Logger;

import java.util.ArrayList;
import java.util.Date;

/**
  A \code{BroadcastClient} with capabilities specific to Chat.
*/

public class ChatClient extends BroadcastClient {

  /** The window in which the chat session is displayed. */
  protected ChatWindow window = null;



  /**
    Creates a client for connection to a chat server.
    @param window window in which chat session is displayed.
    @throws Exception there was a problem creating the client.
  */
    
  public ChatClient(ChatWindow window)
    throws Exception {

    // Create the broadcast client.
    super(ChatServer.TYPE_NAME, null);
    this.window = window;
  }

  /**
    Increments the ring counter by one.
  */
    
  public void ringBell() {
    set(ChatServer.RING_COUNTER, ((Integer)parameters()
      .get(ChatServer.RING_COUNTER)).intValue() + 1);
  }

  /**
    Returns the time on the server, as of the most recent update, or null if
    not connected.
  */
    
  public Date getServerTime() {

    // If we are not connected, return null.
    if (server() == null) return null;

    // Return the time.
    return (Date)parameters().get(ChatServer.CURRENT_TIME);
  }

  // @see BroadcastClient#handleServerError
  protected void handleServerError(BroadcastParticipant.Action action,
    Exception e) {
    Logger.logDebug("Error occurred while trying to talk to server: " +e);
    window.serverErrorOccurred(e);
  }

  // @see BroadcastClient#handleConnectionError
  protected void handleConnectionError(URL addressURL, Exception e) {
    Logger.logDebug("Error while connecting to " +addressURL +": " +e);
  }

  // @see BroadcastClient#performPostConnectionTasks
  protected void performPostConnectionTasks(URL addressURL) {
    window.updateUsers((ArrayList)parameters().get(ChatServer.USERS_LIST));
    window.clearDocument(false);
  }

  // @see BroadcastClient#performPostDisconnectionTasks
  protected void performPostDisconnectionTasks() {
    window.updateUsers(new ArrayList());
  }

  // @see BroadcastClient#performPostActionTasks
  protected void performPostActionTasks(BroadcastParticipant.Action action) {

    // Depending on type of action, do the following tasks.
    if (action instanceof BroadcastParticipant.AdditionAction) {
      window.addToDocument((Snippet)((BroadcastParticipant.AdditionAction)
        action).getItem(), true, false);
    } else if (action instanceof BroadcastParticipant.SetAction) {
      if (((BroadcastParticipant.SetAction)action).getName().equals(
        ChatServer.USERS_LIST)) {
        window.updateUsers((ArrayList)((BroadcastParticipant.SetAction)
          action).getValue());
      } else if (((BroadcastParticipant.SetAction)action).getName().equals(
        ChatServer.RING_COUNTER)) {
        window.bellMustBeRung();
      }
    } else if (action instanceof BroadcastParticipant.ClearAction) {
      window.clearDocument(false);
    } else if (action instanceof BroadcastParticipant.BatchPopulateAction) {
      BroadcastItem items[] =
        BroadcastParticipant.BatchPopulateAction.deserialize(
        ((BroadcastParticipant.BatchPopulateAction)action).getBatch(),
        ((BroadcastParticipant.BatchPopulateAction)action).isCompressed());
      if (items == null) return;
      Snippet snippets[] = new Snippet[items.length];
      for (int i=0; i<snippets.length; i++) {
        snippets[i] = (Snippet)items[i];
      }
      window.addToDocument(snippets, true);
    } else if (action instanceof BroadcastParticipant.ShutDownAction) {
      Logger.logEvent("The chat server is shutting down.");
      window.serverShuttingDown(); 
    }
  }

  // @see BroadcastClient#finalize
  protected void finalize() {
    disconnect();
  }
}
