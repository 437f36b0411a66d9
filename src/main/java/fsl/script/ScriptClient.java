/*
 * Connects to a script server obtained from a dispatcher, requests named script runs, and passes
 * results and server events on to a ScriptClientUser. connect first disconnects, then builds a
 * route from this client's own address through any repeaters to the dispatcher and asks the
 * transceiver for a "scriptServer" dispatchable, whose address is kept in server. Every use of
 * server except in respondToPing happens under serverLock. Delivery failures and shutdown notices
 * clear server, so later execution requests are refused until connect succeeds again.
 */
package fsl.script;

import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.net.ClientTransceiver;
import fsl.net.ClientTransceiverUser;
import fsl.net.URL;
import fsl.util.Logger;

import java.io.Serializable;

public final class ScriptClient implements ClientTransceiverUser {

    private ScriptClientUser user;
    /**
     * Null means not connected; requestScriptExecution refuses to send while it is null.
     */
    private Address server = null;
    private Object serverLock = new Object();
    private ClientTransceiver transceiver = null;

    public final class UnavailableOrRejectedException extends Exception {
        public UnavailableOrRejectedException(String message) {
            super(message);
        }
    }

    public ScriptClient(ScriptClientUser user) throws Exception {
        this.user = user;
        // Exceptions from creating the transceiver propagate out of this constructor.
        this.transceiver = new ClientTransceiver("scriptClient", null, this);
    }

    public void handleMessageArrival(Address sender, Serializable message) {
        if (message instanceof ScriptServer.ShutDownMessage) {
            synchronized (this.serverLock) {
                // Messages are accepted only from the current server; anything from another or
                // stale address is logged and dropped.
                if (sender.equals(this.server)) {
                    // The user is notified before server is cleared, while serverLock is still
                    // held.
                    this.user.handleScriptServerShuttingDown();
                    this.server = null;
                } else {
                    Logger.logProblem("Unknown server " + sender + " sent " +
                        "unexpected shutdown message; ignoring.");
                }
            }
        } else if (message instanceof ScriptServer.ExecutionMessage) {
            synchronized (this.serverLock) {
                if (sender.equals(this.server)) {
                    ScriptServer.ExecutionMessage execMessage =
                        (ScriptServer.ExecutionMessage)message;
                    // The id echoed back lets the user match this output to the
                    // requestScriptExecution call that asked for it.
                    this.user.handleScriptOutputArrival(execMessage.command,
                        execMessage.id, execMessage.executionDenied,
                        execMessage.exitCode, execMessage.output);
                } else {
                    Logger.logProblem("Unknown server " + sender + " sent " +
                        "unexpected script output; ignoring.");
                }
            }
        } else {
            Logger.logProblem("Received unexpected message " + message +
                " from " + sender + "; ignoring.");
        }
    }

    public Serializable handleQueryArrival(Address sender, Serializable query) {
        Logger.logBug("Unexpected query message from " + sender +
            " containing " + query + " arrived; discarding.", null);
        return null;
    }

    public void handleBrokenConnection(Address serverAddress, Exception error) {
    }

    public boolean respondToPing(Address endpoint) {
        // Reads the field once without locking, so the null check and the comparison use the same
        // value.
        Address server = this.server;
        return ((server != null) && endpoint.equals(server));
    }

    public void handleMessageDeliveryFailure(Address[] recipients,
        Address sender, Serializable message, Exception error) {
        // Failure of an execution request or an unregister is treated as losing the server: the
        // user is told and the connection is forgotten.
        if (message instanceof ScriptServer.ExecutionMessage ||
            message instanceof ScriptServer.UnregisterMessage) {
            this.user.handleScriptServerError(error);
            synchronized (this.serverLock) {
                this.server = null;
            }
        // failures of other messages to the dispatcher or script server are ignored
        } else if (!(recipients[0].type.equals("dispatcher")) &&
            !recipients[0].type.equals("scriptServer")) {
            Logger.logProblem("Message with unrecognized body " + message +
                " failed to be delivered to " + recipients[0] + ": " + error);
        }
    }

    public Exception connect(URL[] masterServerURLs, String username,
        ClientInfo clientInfo) {
        // Unregisters from any previous server, so at most one server is held at a time.
        this.disconnect();

        // Example: two master URLs give [own address, repeater(url0), dispatcher(url1)]; one URL
        // gives [own address, dispatcher(url0)], so the last entry is the dispatcher.
        Address[] recipients = new Address[masterServerURLs.length + 1];
        for (int i = 0; i < recipients.length; i++) {
            if (i == 0) {
                recipients[i] = this.transceiver.getAddress();
            } else {
                recipients[i] = new Address(masterServerURLs[i -1],
                    (i == (recipients.length - 1) ? "dispatcher" : "repeater"));
            }
        }

        synchronized (this.serverLock) {
            try {
                Logger.logDebug("Requesting scriptServer from " +
                    recipients[recipients.length - 1] + ".");
                // Holding serverLock here makes arriving server messages wait until server has
                // been assigned.
                this.server = this.transceiver.getDispatchable(
                    recipients[recipients.length - 1], recipients,
                    "scriptServer", username, clientInfo, false, 30);
            } catch (Exception e) {
                Logger.logProblem("A problem occurred while trying to " +
                    "connect to the server: " + e);
                // The failure is returned rather than thrown, and server keeps the null left by
                // disconnect.
                return e;
            }
        }

        return null; // connect attempt succeeded
    }

    public boolean disconnect() {
        synchronized (this.serverLock) {
            boolean result = (this.server != null);
            if (result) {
                Logger.logDebug("Disconnecting from server.");
                try {
                    // Even if sending the unregister fails, the failure is only logged and server
                    // is still cleared.
                    this.transceiver.sendNow(this.server,
                        new ScriptServer.UnregisterMessage());
                } catch (Exception e) {
                    Logger.logProblem("A problem occurred while trying to " +
                        "disconnect from the server: " + e);
                }
                this.server = null;
            }
            return result;
        }
    }

    public boolean requestScriptExecution(String name, int id) {
        synchronized (this.serverLock) {
            if (this.server == null) {
                Logger.logProblem("Cannot request script execution because " +
                    "not connected to a server.");
                return false;
            } else {
                // Output arrives later through handleMessageArrival; true only means the request
                // was handed to the transceiver.
                this.transceiver.send(this.server,
                    new ScriptServer.ExecutionMessage(name, id));
                return true;
            }
        }
    }

}
