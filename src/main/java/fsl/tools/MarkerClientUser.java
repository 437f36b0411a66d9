package fsl.tools;

/**
 *  Any tool, applet, or other class that wants to use a MarkerClient
 *  object must inherit from this interface, which extends the
 *  ToolUser interface.
 */
public interface MarkerClientUser extends ToolUser {
    /**
     *  This method can be used to display dialogs to the user,
     *  indicating that the marker server has exhibited some error
     *  and has possibly disconnected. It should also shut down the
     *  tool, if it is running in a state where it makes sense.
     *
     *  @param tool The marker tool that encountered the error.
     *  @param msg A String describing the problem that was encountered.
     */
    public void markerServerDisconnected(MarkerClient tool, String msg);
}
