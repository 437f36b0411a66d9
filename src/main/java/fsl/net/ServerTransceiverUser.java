/*
 * Marker type for the callbacks a ServerTransceiver calls on its user.
 */
package fsl.net;

public interface ServerTransceiverUser extends DispatchableTransceiverUser {

}
