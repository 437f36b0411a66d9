package fsl.net;

/** This interface abstracts the function of classes which use {ClientTransceiver}s on behalf of clients. */
public interface ClientTransceiverUser extends ClientServerTransceiverUser {
}
