/*
 * Manual test program that starts a client transceiver and asks the dispatcher on local port 1129
 * for a "testServer" dispatchable through a repeater on local port 1128. It then logs the address
 * it gets back. The callbacks only log what arrives, echo each query back and answer every ping.
 */
package fsl.net;

import fsl.util.Logger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

class TestClient implements ClientTransceiverUser {

  public static void main (String[] args) {
    Logger.initialize("testClient");   // use to distinguish from other processes

    // Set before the transceiver is constructed, so the property is already in place while
    // construction runs.
    System.setProperty("fxc.executable.type", "client");

    InetAddress localhost = URL.getLocalHost();

    ClientTransceiver ct = null;
    try {
      ct = new ClientTransceiver("testClient", null, new TestClient());
    } catch (Exception e) {
      Logger.logBug("Transceiver construction problem.", e);
      // A setup failure ends the process with status -1, because every later step needs the
      // transceiver.
      System.exit(-1);
    }

    // Build the server dispatcher address
    Address serverDispatcher = new Address(new InetSocketAddress(localhost, 1129), "", "dispatcher");

    // Request a connection to a server of the specified type
    Address[] path = new Address[3];
    ClientInfo info = new ClientInfo("Sam");
    // The route runs in order from this client, through the repeater on port 1128, to the server
    // dispatcher.
    path[0] = ct.getAddress();
    path[1] = new Address(new InetSocketAddress(localhost, 1128), "", Repeater.TYPE_NAME);
    path[2] = serverDispatcher;

    Address server = null;
    try {
      // "testServer" matches the type that TestServer registers under with the same dispatcher.
      server = ct.getDispatchable(serverDispatcher, path, "testServer", null, info, false, 0);
    } catch (Exception e) {
      Logger.logBug("Dispatchable request problem.", e);
      System.exit(-1);
    }
    Logger.logVerbose("Address of received dispatchable is " + server + ".");
  }


  public void handleMessageArrival (Address source, Serializable message) {
    Logger.logVerbose("Received message " + message + " from " + source + ".");
  }


  public Serializable handleQueryArrival (Address source, Serializable query) {
    Logger.logVerbose("Received query " + query + " from " + source + "; " +
                      "responding with original query.");
    // Echoing the query unchanged lets a tester see the round trip in the sender's reply.
    return query;
  }


  public boolean respondToPing (Address source) {
    return true;
  }


  public void handleMessageDeliveryFailure (Address[] targets,
                                            Address failurePoint,
                                            Serializable body,
                                            Exception problem) {
    Logger.logVerbose("Received notification of message delivery " + "failure for " + body + ": " + problem);
  }


  public void handleBrokenConnection (Address server, Exception problem) {
    // Logged as a problem, not a bug, and nothing reconnects.
    Logger.logProblem("Handling broken connection to " + server + ": " + problem);
  }

}
