/*
 * Runs a standalone RMI server that starts an rmiregistry child process, binds itself there as
 * SnapshotServer, and then passes its standard input to an FXAAppInputProcessor. A remote
 * getSnapshot call prints an export command on standard output and waits on exportLock until
 * dataExported records the returned path or the timeout passes. standardInputClosed sets the
 * shutdown flag and wakes any waiting caller. Once the processor's run returns, main destroys the
 * registry process and exits.
 */
package fsl.depict;

import fsl.util.FXAAppInputProcessor;
import fsl.util.FXAApplication;
import fsl.util.Logger;
import fsl.util.SystemProperties;
import fsl.util.Version;

import java.io.File;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * This class is an RMI server which can be contacted by clients within the same
 * RMI registry.  The server runs as its own instance of the JVM, and generally
 * asks FXA, as its client, for PNG snapshots.
 *<DL><DT><B>Command-line Arguments:</B></DT>
 *<DD>none</DD></DL>
 *<DL><DT><B>Command-line Examples:</B></DT>
 *<DT><DT><PRE>java fsl.depict.SnapshotServerImpl</PRE></DD></DL>
 */
public class SnapshotServerImpl
	extends UnicastRemoteObject
	implements FXAApplication, SnapshotServer
{
	/** How long, in milliseconds, FXA gets to answer an export request. */
	private static final long EXPORT_TIMEOUT = 30000;

	/**
	 * Stays false until binding and processor setup finish, so snapshot requests that arrive
	 * earlier get null.
	 */
	private boolean initialized = false;
	private boolean shuttingDown = false;
	/**
	 * Monitor shared by getSnapshot, dataExported and standardInputClosed; it guards exportedFile
	 * and shuttingDown.
	 */
	private Object exportLock = new Object();
	private File exportedFile = null;

	public static void main (String[] args) {
		Logger.initialize("snapshot");

		System.setSecurityManager(new RMISecurityManager());

		Process rmiProcess = null;
		int registryPort = SystemProperties.getPropertyAsInteger("fxc.registry.port",1099);
		try {
			rmiProcess = Runtime.getRuntime().exec("rmiregistry " + registryPort);
			// The pause gives the registry time to start before rebind; nothing checks that it
			// actually came up.
			Thread.currentThread().sleep(2000);
		} catch (Exception e) {
			Logger.logBug("Error trying to start RMI registry.",e);
			System.exit(1);
		}
		SnapshotServerImpl impl = null;
		try {
			impl = new SnapshotServerImpl();

			InetAddress inet = InetAddress.getLocalHost();
			Naming.rebind("rmi://" + inet.getHostAddress() + ":" + registryPort + "/SnapshotServer",impl);
			Logger.logDebug("Bound in registry.");
		} catch (Exception e) {
			Logger.logBug("Error creating SnapshotServerImpl.",e);
			System.exit(1);
		}

		Logger.logDebug("Snapshot server ready for clients.");

		FXAAppInputProcessor fxaip = new FXAAppInputProcessor(impl);
		impl.initialized = true;
		fxaip.run();

		try {
			rmiProcess.destroy();
		} catch (Exception e) {
			Logger.logBug("Error trying to stop RMI registry.",e);
			System.exit(1);
		}

		System.runFinalization();
		System.exit(0);
	}


	public SnapshotServerImpl() throws RemoteException {
		super(SystemProperties.getPropertyAsInteger("fxc.rmi.port",0)); /* port 0 signifies the default */
		Logger.logDebug("Starting snapshot server (version " + Version.getVersion() + ").");
	}



	public void ping() throws RemoteException { }

	/**
	 * The method-level lock allows only one request at a time, so at most one caller ever waits on
	 * exportLock. The result is null when the server is not ready, is shutting down, or gets no
	 * path within EXPORT_TIMEOUT.
	 */
	public synchronized File getSnapshot(int frame) throws RemoteException {
		synchronized (exportLock) {
			// Cleared first so a path from an earlier or late reply is never returned for this
			// request.
			exportedFile = null;
			if (!initialized) {
				Logger.logVerbose("Request for snapshot rejected, as server has not yet been fully initialized.");
				return null;
			}
			if (shuttingDown) {
				Logger.logVerbose("Request for snapshot rejected, as server is shutting down.");
				return null;
			}
			Logger.logDebug("Sending command \"@@-Export PNG\".");
			System.out.println("@@-Export PNG");
			System.out.flush();
			try {
				// Waiting releases exportLock, which lets dataExported or standardInputClosed
				// enter and wake this thread.
				exportLock.wait(EXPORT_TIMEOUT);
			} catch (Exception e) {
				Logger.logVerbose("Wait for export was interrupted.");
			}
			if (shuttingDown) Logger.logVerbose("Request for snapshot rejected, as server is shutting down.");
			return exportedFile;
		} // end sync
	}

	public void scaleChanged(int newScale) { }
	public void loadModeChanged(int newMode) { }
	public void makeVisible() { }
	public void dataExported(String path) {
		synchronized (exportLock) {
			Logger.logVerbose("Received export line from FXA: \"" + path + "\".");
			exportedFile = new File(path);
			// A single notify is enough because only one getSnapshot caller can be waiting.
			exportLock.notify();
		} // end sync
	}

	public void standardInputClosed() {
		Logger.logDebug("Shutting down.");
		synchronized(exportLock) {
			shuttingDown = true;
			exportLock.notifyAll();
			try {
				// Waiting up to two seconds releases the lock, giving a woken snapshot caller time
				// to return before shutdown continues.
				exportLock.wait(2000);
			} catch (Exception e) { }
		}
	}
}
