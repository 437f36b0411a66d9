/*
 * Manual test program that starts a server transceiver of type "testServer" and registers it with
 * the dispatcher on local port 1129, the type the test client requests. Its callbacks log each
 * event, echo queries back, answer every ping and approve every dispatch to a client. Broken
 * connections to the dispatcher and to clients arrive through separate callbacks, but both are
 * only logged.
 */
package fsl.net;

import fsl.util.Logger;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;

class TestServer implements ServerTransceiverUser {

  public static void main (String[] args) {
    Logger.initialize("testServer");   // use to distinguish from other processes

    InetAddress localhost = URL.getLocalHost();

    ServerTransceiver st = null;
    try {
      // By the constructor's parameter order, this allows 1 to 4 send threads and uses 2 receive
      // threads.
      st = new ServerTransceiver("testServer", null, 1, 4, 2, new TestServer());
    } catch (Exception e) {
      Logger.logBug("Transceiver construction problem.", e);
      System.exit(-1);
    }

    // Build the server dispatcher address
    Address serverDispatcher = new Address(new InetSocketAddress(localhost, 1129), "", "dispatcher");
    // Unlike the client's route, this one is direct: this server, then the dispatcher, with no
    // repeater between them.
    Address[] path = new Address[2];
    path[0] = st.getAddress();
    path[1] = serverDispatcher;
    try {
      st.registerWithDispatcher(serverDispatcher, path);
    } catch (Exception e) {
      Logger.logBug("Dispatcher registration problem.", e);
      // As with construction, a failed registration ends the process with status -1.
      System.exit(-1);
    }
    Logger.logVerbose("Registered with " + serverDispatcher + ".");
  }


  public void handleMessageArrival (Address source, Serializable message) {
    Logger.logVerbose("Received message " + message + " from " + source + ".");
  }


  public Serializable handleQueryArrival (Address source, Serializable query) {
    Logger.logVerbose("Received query " + query + " from " + source + "; " +
                      "responding with original query.");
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


  public void handleDispatcherShuttingDown (Address dispatcher) {
    Logger.logVerbose("Received notification that " + dispatcher + " is shutting down.");
  }


  public boolean allowDispatchToClient (Address dispatcher, Address targetClient, Address targetDispatchable, ClientInfo clientInfo) {
    Logger.logVerbose("Being asked by " + dispatcher + " to allow dispatch " + "to " + targetClient + " (" + clientInfo + "); allowing.");
    // Approves unconditionally; clientInfo is only logged, so the client's name never changes the
    // decision.
    return true;
  }


  public void handleBrokenConnectionToDispatcher (Address server, Exception problem) {
    Logger.logProblem("Handling broken connection to " + server + ": " + problem);
  }


  public void handleBrokenConnection (Address client, Exception problem) {
    Logger.logProblem("Handling broken connection to " + client + ": " + problem);
  }

}
