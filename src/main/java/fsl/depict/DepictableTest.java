/*
 * Stress-tests a depictable server by connecting many clients to it at once. main reads a client
 * count, an optional delay in milliseconds and an optional host, then hands them to the
 * constructor. The constructor builds that many collaborative DepictableClient objects, each
 * paired with a User that logs its events, and connects them one at a time to the same server URL.
 * It then blocks until a byte arrives on standard input, disconnects each client that has a
 * server, and exits.
 */
package fsl.depict;

import fsl.net.ClientInfo;
import fsl.net.URL;
import fsl.util.LatLong;
import fsl.util.Logger;
import fsl.util.ProductInfo;

import java.io.File;

/**
 * Tests the ability of a large number of clients to simultaneously connect
 * to a registry.
 *
 */
public class DepictableTest {

	/**
	 * Test callback sink: each method either writes one verbose log line prefixed with the
	 * client's name or does nothing, so the log shows which client saw which server event.
	 */
	private class User implements DepictableClientUser {
		String name;
		public User (String name) {
			this.name = name;
		}
		public void depictableServerDisconnected
				(Exception exception) {
			Logger.logVerbose (name +
					": disconnected: " + exception);
		}
		public void connectionFailed (Exception exception) {
		}
		public void depictableDelivered (long productKey,
				long mapKey, boolean isMap, int frameIndex,
				Depictable d, boolean finished) {
			Logger.logVerbose (name +
					": depict delivered: " + productKey +
					" (" + frameIndex + ").");
		}
		public void loadingProduct (long key, long mapKey, 
				ProductInfo info,
				boolean needMaps, boolean visible, 
				boolean replace) {
			Logger.logVerbose (name +
					": loading product: " + key);
		}
		public void depictablesCleared (long primaryKey) {
			Logger.logVerbose (name +
					": depictables cleared");
		}
		public void loadComplete (long key) {
			Logger.logVerbose (name +
					": load complete: " + key);
		}
		public void loadFailed (long key) {
			Logger.logVerbose (name +
					": load failed: " + key);
		}
		public void productToggled (long key, boolean visible) {
		}
		public void productRemoved (long key) {
		}
		public void toolSet (RunningTools info) {
		}
		public void mapsSet (VisibleMaps b) {
		}
		public void mapFileUpdated (File mapFile) {
		}
		public void animationEnabled (boolean animate) {
		}
		public void combineImagesEnabled (boolean combine) {
		}
		public void startingWithLoopLengthSet (int length) {
		}
		public void finishedWithLoopLengthSet (int length) {
		}
		public void frameIndexSet (int frameIndex) {
		}
		public void scaleSet (String scale) {
		}
		public void zoomSet (float zoom, LatLong zoomLatLong) {
		}
		public void loadModeSet (String loadMode) {
		}
		public void wfoSet (String wfo) {
		}
		public void depictableServerReset() {
		}
	}

	/**
	 * Simple main method for testing the client.
	 */
	public static void main (String[] args) {

		// Check for the correct number of parameters.
		Logger.initialize ("testManyClients");
		System.setProperty ("fxc.executable.type", "client");
		int numberOfClients = 0, delayBetween = 0;
		URL serverURL = null;
		// With fewer than one or more than four arguments the program logs the usage text and
		// exits with status 1.
		if (args.length < 1 || args.length > 4) {
			Logger.logProblem ("wrong # args: should be " +
				"\"numberOfClients ?delayBetweenInMilliseconds? " +
				"?serverURL?\".");
			System.exit (1);
		}
		try {
			// Text that is not an integer, such as "ten", makes parseInt throw, which ends the
			// program with status 1.
			numberOfClients = Integer.parseInt (args[0]);
		}
		catch (Exception e) {
			Logger.logProblem ("bad number of clients: " +
					"must be positive integer");
			System.exit (1);
		}
		if (args.length > 1) {
			try {
				delayBetween = Integer.parseInt (args[1]);
			}
			catch (Exception e) {
				Logger.logProblem ("bad delay between " +
						"connects: must be " +
						"nonnegative integer");
				System.exit (1);
			}
		}
		else
			delayBetween = 0;
		if (args.length > 2) {
			try {
				// The third argument is taken as a host with port 1099; without it, URL(1099) is
				// used, which the error message ties to the local host.
				serverURL = new URL (args[2],
					1099);
			}
			catch (Exception e) {
				Logger.logProblem ("bad server address: " +
					"must be valid host name");
				System.exit (1);
			}
		}
		else {
			try {
				serverURL = new URL (1099);
			}
			catch (Exception e) {
				Logger.logProblem ("cannot get local host " +
					"address");
				System.exit (1);
			}
		}
		// All work happens in the constructor, which ends the program through System.exit.
		new DepictableTest (numberOfClients,
			delayBetween, serverURL);
	}

	/**
	 * Constructor which initializes everything and starts up
	 * the connection process.
	 */
	public DepictableTest (int nClients, int delayBetween,
			URL controllerURL) {

		// A slot stays null when its client's construction throws below.
		DepictableClient[] clients = new DepictableClient[nClients];

		// Create the requested number of clients.
		for (int i = 0; i < nClients; i++) {
			try {
				// Passing true makes each client collaborative, so after connecting it copies the
				// server's shared settings to its User.
				clients[i] = new DepictableClient (new User (
					"Client " + i), true);
			}
			catch (Exception e) {
				Logger.logEvent ("CLIENT " + i +
					" WAS NOT CREATED: " + e);
			}
		}

		// Have each client attempt to connect with the server.
		for (int i = 0; i < nClients; i++) {
			// The pause comes before every connect, including the first; for example, three
			// clients with a delay of 500 gives 1.5 seconds of waiting in all.
			if (delayBetween > 0) {
				try {
					Thread.currentThread();
					Thread.sleep (delayBetween);
				}
				catch (Exception e) {
					Logger.logBug ("Sleep interrupted.",
						e);
				}
			}
			try {
				clients[i].connect (new URL[]
					{ controllerURL }, null,
					new ClientInfo ("Client " + i),
					1, 0, false, false);
				// A non-null server() after connect is taken as a successful connection.
				if (clients[i].server() != null)
					Logger.logEvent ("CLIENT " + i +
						" CONNECTED SUCCESSFULLY!");
				else
					Logger.logEvent ("CLIENT " + i +
						" COULD NOT CONNECT " +
						"TO SERVER");
			}
			catch (Exception e) {
				Logger.logEvent ("CLIENT " + i +
					" COULD NOT CONNECT " +
					"TO SERVER: " + e);
			}
		}

		// Wait for the user to hit return (standard in input).
		System.err.print ("HIT RETURN TO SHUT DOWN CLIENTS:  ");
		try {
			// Blocks until one byte is read, normally the return key.
			System.in.read();
		}
		catch (Exception e) {
			Logger.logBug ("Could not read stdin.", e);
		}

		// Have each client disconnect.
		for (int i = 0; i < nClients; i++)
			if (clients[i].server() != null)
				clients[i].disconnect();
		// Exiting also stops any threads the clients still have running.
		System.exit (0);
	}
}
