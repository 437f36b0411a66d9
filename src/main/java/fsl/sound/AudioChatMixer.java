package fsl.sound;

import fsl.util.Logger;

import java.util.ArrayList;

/** Audio Chat Mixer
 */
class AudioChatMixer {

  // INSTANCE DATA

  /** Whether to use simple (well, naive) mixing algorithm or complex.	*/
  private boolean simpleMixing;

  /** Client input buffers.	*/
  private ArrayList<byte[]> clientBuffers;

  /** The buffer to use as the source for creating the mixed output sample of interest, if simple mixing is the current mixing mode.	*/
  private byte[] controlBuffer;

  /** Mixed sample buffer.	*/
  private byte[] mixedSampleBuffer;

  /** Used to accumulate average buffer contents.	*/
  private int[] averageBuffer;


  // CONSTRUCTORS

  /**	Constructor.
   *
   * @param simpleMixing  Whether or not to use simple (well, naive) mixing algorithm.
   */
  public AudioChatMixer(final boolean simpleMixing) {
    this.simpleMixing = simpleMixing;
    clientBuffers = new ArrayList<>();
    mixedSampleBuffer = new byte[AudioChatServer.BUFFER_SIZE];
    averageBuffer = new int[AudioChatServer.BUFFER_SIZE];
  }


  // PUBLIC FUNCTIONS

  /**	Adds a client's input sample buffer.
   *
   * @param clientBuffer  The client's input sample buffer.
   */
  public synchronized void addClient(final byte[] clientBuffer) {
    Logger.logVerbose("Adding a client.");
    clientBuffers.add(clientBuffer);
    // If this is the only client, set as control.
    if (clientBuffers.size() == 1) {
      controlBuffer = clientBuffer;
    }
  }


  /**	Removes a client's input sample buffer.
   *
   * @param clientBuffer  The client's input sample buffer.
   */
  public synchronized void removeClient(final byte[] clientBuffer) {
    Logger.logVerbose("Removing a client.");
    clientBuffers.remove(clientBuffer);
    if (clientBuffer == controlBuffer) {
      // If there are any remaining clients, set new control client.
      if(clientBuffers.size() > 0) {
        controlBuffer = clientBuffers.get(0);
      } else {
        controlBuffer = null;
      }
    }
  }


  /**	Returns the mixed sample for the given client's buffer.
   *
   * @param clientBuffer  Client's buffer.
   *
   * @return  The mixed sample buffer.
   */
  public synchronized byte[] getMixedSample(final byte[] clientBuffer) {
    if (simpleMixing) {
      return getSimpleMix(clientBuffer);
    } else {
      return getComplexMix(clientBuffer);
    }
  }


  // PRIVATE FUNCTIONS

  /**	Returns the simple mix of all buffers.
   * Simple mixing does not complicate matters with having a special, different sound
   * mix for each client.
   *
   * @param clientBuffer  Client's buffer.
   *
   * @return  Simple mixed sample buffer.
   */
  private byte[] getSimpleMix(final byte[] clientBuffer) {
    int clientCount;
    int i, j;
    byte[] inputBuffer;

    // If the given client's buffer is the control client, do the work to create the common mixed sample, otherwise just return previous one.
    if (clientBuffer == controlBuffer) {

      // Get number of clients.
      clientCount = clientBuffers.size();

      // Average all buffers.
      // - Zero the average sample buffer.
      for (j = 0; j < averageBuffer.length; j++)
        averageBuffer[j] = 0;
      // - Add sample from each client buffer to average sample buffer.
      for (i = 0; i < clientCount; i++) {
        // - Point to one client sample buffer
        inputBuffer = clientBuffers.get(i);
        // - Add from this buffer to accumulator
        for (j = 0; j < averageBuffer.length; j++)
          averageBuffer[j] += inputBuffer[j];
      }

      // Divide average buffer sum by number of buffers to get final mixed sample.
      // - Convert to bytes for sample playback.
      for (j = 0; j < mixedSampleBuffer.length; j++)
        mixedSampleBuffer[j] = (byte) (averageBuffer[j] / clientCount);
    }

    return mixedSampleBuffer;
  }


  /**	Returns the complex mix of all other buffers.
   * Complex mixing means that a special mix is generated for each client,
   * containing all sounds except for that client's own sound.
   *
   * @param clientBuffer  Client's buffer.
   *
   * @return  Complex mixed sample buffer.
   */
  private byte[] getComplexMix(final byte[] clientBuffer) {
    int clientCount;
    int i, j;
    byte[] inputBuffer;
    int divisor;

    // Get number of clients.
    clientCount = clientBuffers.size();

    // Are there enough other clients than just the one whose mix we are getting?
    if (clientCount > 1) {

      // Average all buffers.
      // - Zero the average sample buffer.
      for (j = 0; j < averageBuffer.length; j++)
        averageBuffer[j] = 0;
      // - Add sample from each client buffer to average sample buffer, with exception of client buffer whose mix we are getting.
      for (i = 0; i < clientCount; i++) {
        // - Point to one client sample buffer
        inputBuffer = clientBuffers.get(i);
        // - Is this not the buffer we are getting the mix for?
        if (inputBuffer != clientBuffer) {
          // - Add from this buffer to accumulator
          for (j = 0; j < averageBuffer.length; j++)
            averageBuffer[j] += inputBuffer[j];
        }
      }

      // Divide average buffer sum by number of buffers minus one to get final mixed sample.
      // - Convert to bytes for sample playback.
      divisor = clientCount - 1;
      for (j = 0; j < mixedSampleBuffer.length; j++)
        mixedSampleBuffer[j] = (byte) (averageBuffer[j] / divisor);
    } else {
      // Give silence.
      for (j = 0; j < mixedSampleBuffer.length; j++)
        mixedSampleBuffer[j] = 0;
    }

    return mixedSampleBuffer;
  }


} // class AudioChatMixer
