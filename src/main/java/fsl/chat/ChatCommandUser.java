package fsl.chat;

/**
  An interface of strings to be shared between the chat server and clients, to
  communicate user actions to each other. In particular, users within the chat
  window client send commands back to the clients (telling them to perform
  various commands) by putting these strings in \code{ActionEvent}s and
  sending them. Here is what the command strings mean:
  <dl>
  <dt>\code{SET_USER_INFO}</dt>
  <dd>The user has clicked on a button to set their color, user name, and so
    forth.</dd>
  <dt>\code{EXIT}</dt>
  <dd>The user has chosen to exit the application.</dd>
  <dt>\code{CLEAR}</dt>
  <dd>The user has chosen to clear the viewing area of the window.</dd>
  <dt>\code{SAVE}</dt>
  <dd>The user has chosen to save the viewing area of the window.</dd>
  <dt>\code{AUDIBLE_NOTIFY_OPTIONS}</dt>
  <dd>The user has chosen to bring up the dialog box for setting options
    governing what kind of noise your computer will make when a message comes
    in.</dd>
  <dt>\code{RING_BELL}</dt>
  <dd>The user has chosen to ring the bell on all of the clients in the chat
    session. The bell will ring only on those computers with audible
    notification options which will allow it.</dd>
  <dt>\code{SERVER_CHOICE}</dt>
  <dd>The user selected another server host name from the menu.</dd>
  </dl>
*/
public interface ChatCommandUser {
  public static final String SERVER_CHOICE = "server";
  public static final String SET_USER_INFO = "setUserInfo";
  public static final String CLOSE = "close";
  public static final String EXIT = "exit";
  public static final String CLEAR = "clear";
  public static final String SAVE = "save";
  public static final String AUDIBLE_NOTIFY_OPTIONS = "audibleNotifyOptions";
  public static final String RING_BELL = "ringBell";
}
