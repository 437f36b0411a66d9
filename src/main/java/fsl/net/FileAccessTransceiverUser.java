package fsl.net;

public interface FileAccessTransceiverUser extends EndpointTransceiverUser
{
  /**
   * Informs the user that a FileAccessController is shutting down.
   * 
   * @param fileAccessController
   */
  public void handleFileAccessControllerShuttingDown(Address fileAccessController);
}
