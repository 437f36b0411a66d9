package fsl.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

//
// Controller that starts and talks to the map
// generator process (mapGen)
//

public class MapProducer
{

  private Process       mapGenProcess = null;
  private BufferedReader mapGenReader = null;
  private boolean		exitLoop = false;
  /**
   * Only records the last value sent to mapGen.
   */
  private int		frameCount = 1;

  private static String path="../support/";


  /**
   * Creates a new <code>MapProducer</code> instance.
   *
   */
  public MapProducer()
  {


    try {

      mapGenProcess =
            Runtime.getRuntime().exec( path+"mapGen" );

      mapGenReader = 
            new BufferedReader(
              new InputStreamReader( mapGenProcess.getInputStream() ) );

    }
    catch( IOException e ) {
      System.err.println( "MapGenerator: Can't start mapGen process" );
    }

    // Start a thread to dump the error output to System.err
    final BufferedReader errReader =
            new BufferedReader(
            new InputStreamReader(mapGenProcess.getErrorStream()));

    // Drains mapGen's stderr so the child does not block on a full pipe. exitLoop is checked only
    // after a line arrives, so shutdown waits for the next stderr line and then exits with status
    // 2.
    new Thread() {
      public void run() {
        while( true ) {
          String line = null;

          try {
            line = errReader.readLine();
          }
          catch( IOException e ) {
            System.err.println("Error while reading error output: " + e);
            System.exit(1);
          }

          if( line == null ) {
            System.err.println("EOF on error output from map gen process");
            break;
          }
          System.err.println("Received from map gen process; \"" + line + "\"");
          if (exitLoop) {
            System.err.println("Exiting map generation");
            mapGenProcess.destroy();
            System.exit(2);
          }
        }
      }
    }.start();

    try {
      // Consume the first line of output from mapGen
      mapGenReader.readLine();
    }
    catch( IOException e ) {
      System.err.println( "Can't read from mapGen" );
    }
  }

  public void finalize() {
    System.err.println("Destroying mapGen process");
    // Asks the stderr thread to exit the JVM on its next line of input.
    exitLoop = true;
    mapGenProcess.destroy();
  }

  // Note: In order to eliminate the need for interlocks in this
  // code, you should not call read() on this pipe
  // outside of the export() call

  public void clear() {

    send("clear");
  }

  public void load(
          long key,
          int maxFuture,
          boolean doPrelim,
          int validTimeSeq ) {

    // doPrelim is sent as "true" or "false".
    send("load " + key + " maxfuture " + maxFuture + " " + doPrelim + " valid_time_seq " + validTimeSeq);

  }

  public void setPreferredFrameCount( int preferredFrameCount ) {
    frameCount = preferredFrameCount;
    send("set_preferred_frame_count " + frameCount);
  }

  public void setScale( int scale ) {
    send("set_scale " + scale);
  }

  /**
   * Synchronized together with send(), so one export command and its reply are not interleaved
   * with another. Reads until "EOF" or end of stream, and returns the last file named, or null if
   * none.
   */
  synchronized public File export( String format ) {

    // Make command to map gen process
    send("export " + format);

    // Get list of files created
    File lastFile = null;
    try {
      String f;
      while( (f = mapGenReader.readLine()) != null &&
                 !f.equals("EOF") ) {
        lastFile = new File( f );
      }
    }
    catch( IOException e ) {
      System.err.println("Error reading export file from map generator: " + e);
      System.exit(1);
    }

    return lastFile;
  }

  synchronized void send( String message ) {
    // Add newline to mark end of command
    String command = message + "\n";

    try {
      mapGenProcess.getOutputStream().write( command.getBytes() );
      mapGenProcess.getOutputStream().flush();
    }
    catch( IOException e ) {
      System.err.println("Error sending command \"" + message +
                             "\" to map generator: " + e);
      System.exit(1);
    }
  }

}
