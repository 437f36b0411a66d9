package fsl.gui;

import fsl.net.ClientInfo;

/**
 *  <P> Helper interface for communicators that are to be clients. </P>
 */
public interface ClientCommunicator extends UserCommunicator {
    
    public ClientInfo getClientInfo();

}
