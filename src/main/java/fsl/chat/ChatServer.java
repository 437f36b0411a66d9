package fsl.chat;

import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.broadcast.BroadcastServer;
import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.util.Logger;
import fsl.util.StandardInputProcessor;
import fsl.util.StandardInputReceiver;
import fsl.util.StateHolder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.swing.Timer;

/**
  An implementation of \code{BroadcastServer} specialized for Chat.
  <p>
  Stores the following parameters:
  <dl>
  <dt>\code{USERS_LIST}</dt>
  <dd>An \code{ArrayList} of \code{ClientInfo} instances describing users
    currently in the chat room.</dd>
  <dt>\code{CURRENT_TIME}</dt>
  <dd>A \code{Date} object refreshed by the server once it is more than 60
    seconds old.</dd>
  <dt>\code{RING_COUNTER}</dt>
  <dd>An \code{Integer} incremented by one any time a user requests
    that the audio bell is rung on one or more of the clients. A client
    responds to a change in this parameter by ringing the bell on the clients
    with audible notification options which permit this action.</dd>
  </dl>
  Also stores a conversation record. As a conversation develops, snippets are
  added to the end of this record. Whenever a user joins or leaves the chat
  room, such activity is recorded at the end of this record as well. At the end
  of a session, the server saves this record to the conversation file. Later
  sessions read in the record and repopulate their initial window with the
  record.
*/

public class ChatServer extends BroadcastServer
  implements StandardInputReceiver {

  /** String identifying the type of broadcast server in question. */
  public static final String TYPE_NAME = "chat";

  /**
    Parameter stored on the chat server: an \code{ArrayList} of
    \code{ClientInfo} objects describing the users currently connected. The
    server keeps this list correct at all clients.
  */
    
  public static final String USERS_LIST = "users list";

  /**
    Parameter corresponding to the current time on the server, reset by the
    server whenever it is more than 60 seconds old.
  */
    
  public static final String CURRENT_TIME = "current time";

  /**
    Parameter corresponding to number of times the bell should be
    rung on all clients with audible notification options enabled.
  */
    
  public static final String RING_COUNTER = "ring counter";

  /** Names of the parameters. */
  private static final String PARAMETER_NAMES[] =
    {USERS_LIST, CURRENT_TIME, RING_COUNTER};

  /** Classes of the parameters. */
  private static final Class PARAMETER_CLASSES[] =
    {ArrayList.class, Date.class, Integer.class};

  /** Default values of the parameters. */
  private static final Serializable PARAMETER_VALUES[] =
    {new ArrayList(), new Date(), new Integer(0)};

  /** Key to conversation record stored within state holder. */
  private static final String CONVERSATION_RECORD = "conversation";



  /**
    Creates and runs a new chat server.
    @param args arguments to the server.
  */
    
  public static void main(String args[]) {

    // Initialize the logger.
    Logger.initialize ("chat", System.getProperty("fxc.home", "../..")
      +"/fsl/data/logs");

    // Figure out user list file and addresses.
    File userListFile = getUserListFile(args);
    ArrayList addresses = getAddresses(removeUserListArgs(args));

    // Create the server and start reading standard input.
    ChatServer server = null;
    try {server = new ChatServer(addresses, userListFile);}
    catch (Exception e) {
      Logger.logBug ("Error creating ChatServer.", e);
      System.exit(1);
    }
    Logger.logDebug ("Chat server ready for clients.");
    new StandardInputProcessor(server).run();
  }

  /** State holder for preserving conversation across sessions. */
  private StateHolder stateHolder = null;



  /**
    Creates the chat server.
    @param addresses addresses at which server will listen for incoming
    connections.
    @param userListFile user list file, if any, named on the command-line.
    @throws Exception something goes wrong with creating the server.
  */
    
  public ChatServer(ArrayList<Address> addresses, File userListFile)
    throws Exception {

    // Create the broadcast server. Then set up a timer to, every 10 seconds,
    // refresh the current time parameter if it is more than 60 seconds old.
    super(addresses, TYPE_NAME, System.getProperty("fxc.identifier"),
      Snippet.class, PARAMETER_NAMES, PARAMETER_CLASSES, PARAMETER_VALUES,
      userListFile);
    int secondsToDelay = 10;
    new Timer(secondsToDelay*1000, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {

          // See what the current time is and how long it has occurred since the
          // current value has been set. See if it is more than 60 seconds off.
          Date now = new Date(), lastTime = (Date)parameters().get(
            CURRENT_TIME);
          if (now.getTime() - lastTime.getTime() > 60000) {

            // Time to update the current value parameter.
            set(null, CURRENT_TIME, now);
          }
        } catch (Exception ex) {
          Logger.logBug("Bug during timer action performance.", ex);
        }
      }
    }).start();

    // Read in any conversation record that's been saved from previous
    // sessions. Let clients begin to connect to this server.
    stateHolder = new StateHolder(new File(System.getProperty("fxc.home",
      "../..") +"/fsl/data/state/chatRecord.state"));
    ArrayList conversation =
      (ArrayList)stateHolder.get(this, CONVERSATION_RECORD);
    setInitialized();

    // Add the lines.
    if (conversation != null) {
      for (int i=0; i<conversation.size(); i++) {
        add(null, (BroadcastItem)conversation.get(i));
      }
    }
  }

  // @see fsl.util.StandardInputReceiver#standardInputClosed
  public void standardInputClosed() {

    // Finish the server.
    finish();
  }

  // @see BroadcastServer#canClientRegister
  protected boolean canClientRegister(Address address, ClientInfo
    clientInfo) {

    // Anybody, anywhere, any-when, is allowed to join the party.
    return true;
  }

  // @see BroadcastServer#performPostRegistrationTasks
  protected void performPostRegistrationTasks(Address address,
    ClientInfo clientInfo) {

    // Add a message to the conversation record.
    add(null, new Snippet(getUserChangeDescription(clientInfo, true), null,
      null, null));

    // Broadcast new usernames list to all clients.
    broadcastUserNames();
  }

  // @see BroadcastServer#performPostUnregistrationTasks
  protected void performPostUnregistrationTasks(Address address,
    ClientInfo clientInfo) {

    // Broadcast new usernames list to all clients.
    broadcastUserNames();

    // Add a message to the conversation record.
    add(null, new Snippet(getUserChangeDescription(clientInfo, false), null,
      null, null));
  }

  // @see BroadcastServer#isActionAllowed
  protected boolean isActionAllowed(Address address,
    BroadcastParticipant.Action action) {

    // Only addition, clearing and parameter setting are allowed.
    return action instanceof BroadcastParticipant.AdditionAction ||
      action instanceof BroadcastParticipant.ClearAction ||
      action instanceof BroadcastParticipant.SetAction;
  }

  // @see BroadcastServer#shouldBroadcast
  protected boolean shouldBroadcast(Address address,
    BroadcastParticipant.Action action) {

    // Always broadcast an action that gets allowed.
    return true;
  }

  // @see BroadcastServer#finish
  protected void performFinalCleanupTasks() {

    // Save conversation state and write state to file system.
    stateHolder.add(this, CONVERSATION_RECORD, items());
    stateHolder.save();
  }

  /** Broadcast usernames to all clients. */
  protected void broadcastUserNames() {
    HashMap map = clients();
    ArrayList list = new ArrayList(map.size());
    for (Object key: map.keySet()) list.add(map.get(key));
    set(null, USERS_LIST, list);
  }

  /**
    Returns a text description of the user joining / leaving the room now. The
    user "joins" if the boolean is true and "leaves" if the boolean is false.
  */
    
  protected String getUserChangeDescription(ClientInfo clientInfo,
    boolean joining) {

    // Create and return the text. Use "GMT" to prevent time weirdness.
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTimeZone(TimeZone.getTimeZone("GMT"));
    return '(' +clientInfo.getName()
      +(joining?" connected at ":" disconnected at ")
      +convertToString(cal.get(Calendar.MONTH)+1, 2) +'-'
      +convertToString(cal.get(Calendar.DATE), 2) +' '
      +convertToString(cal.get(Calendar.HOUR_OF_DAY), 2) +':'
      +convertToString(cal.get(Calendar.MINUTE), 2) +"Z)";
  }

  /**
    Converts an integer to a string of a certain number of places. The places
    must be 2, 3, or 4. Leading 0's are padded in front as necessary to get the
    specified number of places.
    @param number number to convert.
    @param places number of places.
    @return number in the form of a string.
  */
    
  protected String convertToString(int number, int places) {
    if (places == 2) {
      return (number < 10 ? "0" : "") +number;
    } else if (places == 3) {
      return (number < 10 ? "00" : (number < 100 ? "0" : "")) +number;
    } else if (places == 4) {
      return (number < 10 ? "000" : (number < 100 ? "00" : (number < 1000 ?
        "0" : ""))) +number;
    } else {
      Logger.logBug("Bad number of places " +places +'.', null);
    }
    return null;
  }
}
