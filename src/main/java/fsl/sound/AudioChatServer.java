package fsl.sound;

import fsl.util.Logger;
import fsl.util.StandardInputProcessor;
import fsl.util.StandardInputReceiver;
import fsl.util.SystemProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/** Audio chat server that accepts client connections,
 * and sends each client a mix of the clients' audio buffers.
 */
public class AudioChatServer
        implements StandardInputReceiver
{

  // CLASS DATA

  /** The default port to use if the fxc.socket.port property is not set.	*/
  static final int DEFAULT_PORT = 1202;

  /** Number of samples to receive and then play.	*/
  static final int BUFFER_SIZE = 1024;

  /** Sample rate of sound data, in samples per second.	*/
  static final int SAMPLES_PER_SECOND = 8000;


  // INSTANCE DATA

  /** The mixer object.   */
  private AudioChatMixer mixer;

  /** Listening socket.	   */
  private ServerSocket serverSocket;


  // INNER CLASS: ClientSecretary

  /** The secretary for interaction with the client; spawned to handle a single client.
   */
  class ClientSecretary
          implements Runnable
  {

    // INSTANCE DATA

    /** The socket stream from which to read sample buffers to receive from the client.   */
    private BufferedInputStream inStream;

    /** The socket stream to which the server mixes and writes sound samples to reply back to the client.   */
    private BufferedOutputStream outStream;

    /** The audio chat mixer.    */
    private AudioChatMixer mixer;

    /** The buffer for storing incoming sound samples.   */
    private byte[] buffer;


    // CONSTRUCTORS
    /** Constructor.
     *
     * @param socket  The socket to the client.
     * @param mixer   The audio chat mixer.
     */
    public ClientSecretary(final Socket socket, final AudioChatMixer mixer) {

      // If either stream cannot be obtained, the failure is only logged and the secretary is still
      // built.
      try {
        // Get buffered socket streams.
        inStream = new BufferedInputStream(socket.getInputStream(), BUFFER_SIZE);
        outStream = new BufferedOutputStream(socket.getOutputStream(), BUFFER_SIZE);
      } catch (Exception e) {
        Logger.logBug("Could not get socket stream.", e);
      }

      // Remember the mixer reference.
      this.mixer = mixer;
      // Allocate the incoming sound sample buffer.
      buffer = new byte[BUFFER_SIZE];
    }


    // RUNNABLE INTERFACE

    /** Services the one client.
     */
    public void run() {

      // Add this buffer as client to the mixer.
      mixer.addClient(buffer);

      // The loop sends one mix back for each full 1024-byte buffer received, so replies keep pace
      // with the client's own send rate.
      try {
        // Servicing loop:
        // - Read as many bytes as there is room for in the buffer.
        while (fillBuffer()) {
          // - Write out the sound mix.
          outStream.write(mixer.getMixedSample(buffer));
        }
      } catch (Exception e) {
        // Any exception ends servicing for this client only, and the cleanup below still runs.
        Logger.logProblem("Socket closed unexpectedly: " + e);
      }

      // The buffer stays registered with the mixer until both streams are closed, whether the loop
      // ended at end of stream or on an exception.
      Logger.logVerbose("Client secretary finished.");

      // Close the socket streams, which also closes the socket.
      try {
        outStream.close();
      } catch (Exception e) {
        Logger.logProblem("Could not close socket output stream: " + e);
      }
      try {
        inStream.close();
      } catch (Exception e) {
        Logger.logProblem("Could not close socket input stream: " + e);
      }

      // Remove this buffer as client to the mixer.
      mixer.removeClient(buffer);

    } // run()

    /** Reads from the client until the buffer is full.
     *
     * @return  False if the stream ended before the buffer was filled.
     */
    private boolean fillBuffer() throws java.io.IOException {
      // A single read may return fewer bytes than asked for, so reads repeat until all 1024 bytes
      // are in place.
      int offset = 0;
      while (offset < buffer.length) {
        int count = inStream.read(buffer, offset, buffer.length - offset);
        if (count == -1) {
          // A partial buffer at end of stream is dropped and never mixed.
          return false;
        }
        offset += count;
      }
      return true;
    }


  } // class ClientSecretary


  // CONSTRUCTORS

  /** Constructor.
   *
   * @param simpleMixing  Whether or not to use simple mixing.
   */
  public AudioChatServer(final boolean simpleMixing) {

    // Create the mixer.
    mixer = new AudioChatMixer(simpleMixing);

    // Open up a socket to listen for clients on.
    serverSocket = null;
    // Starts at 0 so the error message has a value if the property lookup itself throws.
    int port=0;
    try {
      // Uses the fxc.socket.port property, or 1202 if it is not set.
      port = SystemProperties.getPropertyAsInteger("fxc.socket.port", DEFAULT_PORT);
      serverSocket = new ServerSocket(port);
    } catch (Exception e) {
      Logger.logBug("Could not listen on port " + port + ".", e);
      // The server cannot work without a listening socket, so the process exits with status 1.
      System.exit(1);
    }

    // Accepting runs on its own thread so the constructor returns and main can go on to read
    // standard input.
    new Thread(
            new Runnable() {
              public void run() {

                // Loop forever accepting client connections and spawning secretaries.
                Socket clientSocket = null;
                ClientSecretary secretary = null;
                while (true) {
                  Logger.logDebug("Listening for new client connection.");
                  try {
                    // Accept a client.
                    clientSocket = serverSocket.accept();
                    // Disables Nagle's algorithm so small audio writes are sent at once instead of
                    // being held back to coalesce.
                    clientSocket.setTcpNoDelay(true);
                    // The socket buffers are sized to one 1024-byte block, as a hint to the OS.
                    clientSocket.setSendBufferSize(BUFFER_SIZE);
                    clientSocket.setReceiveBufferSize(BUFFER_SIZE);
                  } catch (Exception e) {
                    Logger.logBug("Could not accept client.", e);
                  }
                  Logger.logDebug("Received new socket connection from " + clientSocket.getInetAddress() + ":" + clientSocket.getPort() + ".");

                  // Spawn a secretary thread to handle interaction with a single client.
                  new Thread(
                          new ClientSecretary(clientSocket, mixer),
                          "AudioChatServer Client Servicer")
                          .start();
                }
              }
            },
            "AudioChatServer Socket Accepter")
            .start();
  }


  // STATIC FUNCTIONS

  /** The main() function, which starts an AudioChatServer object.
   *
   */
  public static void main(final String[] args) {

    // Initialize the logging system, giving app name and log dir.
    Logger.initialize("sound", System.getProperty("fxc.home", "../..") + "/fsl/data/logs");

    // Use simple mixing rather than complex?
    boolean simpleMixing = false;
    for (int i = 0; i < args.length; i++) {
      // This is the only flag recognized, and any other arguments are ignored.
      if (args[i].equals("-simplemixing")) {
        simpleMixing = true;
        break;
      }
    }

    // Create the audio chat server.
    AudioChatServer server = new AudioChatServer(simpleMixing);

    // Log start-up.
    Logger.logDebug("Audio chat server ready for clients.");

    // Start up the standard input processor for dealing with incoming commands from a parent process.
    new StandardInputProcessor(server).run();
  }


  // PUBLIC FUNCTIONS

  // STANDARD INPUT RECEIVER INTERFACE

  /** Callback from the standard input processor to notify the upper layer that standard input has been closed.  */
  public void standardInputClosed() {
    // When the parent process closes standard input, the whole server stops, client threads
    // included.
    System.exit(0);
  }


}
