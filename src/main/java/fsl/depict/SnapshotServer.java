/*
 * RMI contract letting clients ping the server and request a snapshot file for a frame.
 */
package fsl.depict;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;

public interface SnapshotServer extends Remote {
	public void ping() throws RemoteException;
	public File getSnapshot(int frame) throws RemoteException;
}
