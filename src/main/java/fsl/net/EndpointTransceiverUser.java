/*
 * Callback contract for code using an endpoint transceiver: ping replies and delivery failures.
 */
package fsl.net;

import java.io.Serializable;

interface EndpointTransceiverUser {

    public boolean respondToPing(Address source);

    public void handleMessageDeliveryFailure(Address[] targets, Address intendedRecipient, Serializable body, Exception failure);

}
