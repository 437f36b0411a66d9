package fsl.tools.scribble;

import fsl.gui.UserCommunicator;
import fsl.net.ClientInfo;
import fsl.script.ScriptClientManager;

import java.io.File;

/**
 * The interface defining communications between a ScribbleClient and the
 * application using it.
 *
 */
public interface ScribbleClientUser extends UserCommunicator {
    /**
     * Get the script client manager.
     */
    public ScriptClientManager getScriptClientManager();

    /**
     * Get information about the client.
     */
    public ClientInfo getClientInfo();

    /**
     * Inform the user of a disconnect from the drawing server.
     *
     * @param client The client that got disconnected.
     * @param server   Server or host name.
     * @param datafeed Whether this is a disconnection from the datafeed
     *                 channel.
     */
    public void drawingServerDisconnected(ScribbleClient client,
                                          String server, boolean datafeed);

    /**
     * Modify a product file name to be a name suitable for getting D2D weather
     * file contents for a given ScribbleClient.
     *
     * @param name The name of a text or raster product file.
     * @return a possibly modified file name.
     */
    public File getD2DProductFileName(File name);

    /**
     * Return the unique element of the sub tool bar identifier prefix that
     * distinguishes the actual tool bar actions from similar ones for other
     * ScribbleClient instances.
     *
     * @return The prefix.
     */
    public String getSubToolBarChoicePrefix();

    /**
     * Write a file to the remote server.
     *
     * @param contents the contents of the file
     * @param filename the file name to write
     * @param overwrite Whether to overwrite an existing file.
     * @return Whether the file was written.
     */
    public boolean writeRemotely(byte[] contents, File filename,
                                 int overwrite);

    /**
     * Get whether we are connected to a server.
     *
     * @return Whether connected.
     */
    public boolean isConnected();

    /**
     * Increment the frame index.
     */
    public void incrementFrameIndex();

}
