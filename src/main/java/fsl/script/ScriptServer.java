/*
 * Runs commands sent by clients over the dispatcher network, but only when the first word of the
 * command is a program named in a settings file read once at startup. The constructor loads that
 * list and registers with each dispatcher. Client connections and disconnections, reported through
 * the transceiver callbacks, add to and remove from a shared client set guarded by its own lock.
 * Each execution request from a connected client runs on its own thread and is sent back with its
 * result filled in. Closing standard input ends the server: it unregisters, notifies the clients
 * and exits.
 */
package fsl.script;

import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.net.ServerTransceiver;
import fsl.net.ServerTransceiverUser;
import fsl.net.URL;
import fsl.util.ConfigTable;
import fsl.util.Logger;
import fsl.util.StandardInputProcessor;
import fsl.util.StandardInputReceiver;
import fsl.util.SystemProperties;
import fsl.util.Version;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Server that runs scripts on its machine for script clients.  It registers
 * as "scriptServer" with the dispatchers named on its command line, runs
 * each command a client asks for if the command's program is listed in the
 * settings file fsl/data/config/ScriptServerCommands.txt (one program name a
 * line), and answers with the exit code and output of the command.  When its
 * standard input closes it tells its clients that it is shutting down.
 */
public class ScriptServer implements ServerTransceiverUser,
    StandardInputReceiver {

    /**
     * A request to run a command, sent by a client; the server sends it
     * back with the result fields filled in.
     */
    public static class ExecutionMessage implements Serializable {
        /**
         * The fields below the id are filled in by the server before the message is returned to
         * the client.
         */
        public String command;
        public int id;
        public boolean executionDenied = false;
        public int exitCode = 0;
        public String output = null;

        public ExecutionMessage(String command, int id) {
            this.command = command;
            this.id = id;
        }

        public String toString() {
            return "execution of \"" + command + "\" (ID " + id + ")";
        }
    }

    /** Notice to the clients that the server is shutting down. */
    public static class ShutDownMessage implements Serializable {
    }

    /** Notice from a client that it disconnects. */
    public static class UnregisterMessage implements Serializable {
    }

    /** Name of the settings file listing the programs that may be run. */
    public static final String COMMANDS_FILE = "ScriptServerCommands.txt";

    /**
     * The dispatchers, allowed programs and client set are all filled in by the constructor or the
     * callbacks below; shuttingDown is only read and written while holding the clients lock.
     */
    private ServerTransceiver transceiver;
    private HashSet<Address> dispatchers = new HashSet<Address>();
    private HashSet<Address> clients = new HashSet<Address>();
    private HashSet<String> allowedCommands = new HashSet<String>();
    private boolean shuttingDown = false;

    public static void main(String[] args) {
        String home = System.getProperty("fxc.home", "../..");
        Logger.initialize("script", home + "/fsl/data/logs");

        ScriptServer server = null;
        try {
            server = new ScriptServer(args,
                new File(home + "/fsl/data/config", COMMANDS_FILE));
        } catch (Exception e) {
            Logger.logBug("Error creating ScriptServer.", e);
            System.exit(1);
        }
        Logger.logDebug("Script server ready for clients.");
        // The processor reads standard input until it closes, then calls standardInputClosed,
        // which exits the process.
        new StandardInputProcessor(server).run();
    }

    /**
     * Reads the allowed programs and registers with the dispatchers given
     * (the local host at port fxc.dispatcher.port if none).
     */
    public ScriptServer(String[] dispatcherURLs, File commandsFile)
        throws Exception {
        Logger.logDebug("Starting script server (version " +
            Version.getVersion() + ").");
        ConfigTable table = new ConfigTable(commandsFile);
        for (int i = 0; i < table.getLineCount(); i++) {
            String[] tokens = table.getLine(i);
            // Only the first token of a line is kept, so anything after the program name is
            // ignored; lines for which the table returns no tokens are skipped.
            if (tokens != null) {
                this.allowedCommands.add(tokens[0]);
            }
        }
        Logger.logEvent("Commands allowed: " + this.allowedCommands + ".");

        this.transceiver = new ServerTransceiver("scriptServer",
            System.getProperty("fxc.identifier"), 1, 4, 2, this);

        ArrayList<Address> addresses = new ArrayList<Address>();
        ArrayList<URL> urls = URL.getURLs(dispatcherURLs, 1129);
        for (int i = 0; i < urls.size(); i++) {
            addresses.add(new Address(urls.get(i), "dispatcher"));
        }
        // If no dispatcher URLs are given, one local dispatcher is used at the port in
        // fxc.dispatcher.port, or 1129 if that property is unset.
        if (addresses.size() == 0) {
            addresses.add(new Address(SystemProperties.getPropertyAsInteger(
                "fxc.dispatcher.port", 1129), "dispatcher"));
        }
        // One path array is reused: slot 0 is this server's address and slot 1 is overwritten with
        // each dispatcher in turn.
        Address[] path = new Address[2];
        path[0] = this.transceiver.getAddress();
        for (int i = 0; i < addresses.size(); i++) {
            path[1] = addresses.get(i);
            try {
                this.transceiver.registerWithDispatcher(path[1], path);
                // A dispatcher is recorded only after it accepts the registration, so at shutdown
                // only those dispatchers are asked to unregister.
                this.dispatchers.add(path[1]);
                Logger.logDebug("Registered with " + path[1] + ".");
            } catch (Exception e) {
                Logger.logProblem("Connection to " + path[1] + " refused: " +
                    e);
            }
        }
    }

    public void standardInputClosed() {
        Logger.logDebug("Shutting down.");
        // The flag is set under the clients lock so that, once it is set, allowDispatchToClient
        // turns away new clients and handleMessageArrival drops any further execution requests.
        synchronized (this.clients) {
            this.shuttingDown = true;
        }

        Address[] path = new Address[2];
        path[0] = this.transceiver.getAddress();
        Iterator<Address> i = this.dispatchers.iterator();
        while (i.hasNext()) {
            path[1] = i.next();
            try {
                this.transceiver.unregisterWithDispatcher(path[1], path);
            } catch (Exception e) {
                Logger.logProblem("Unregistration with " + path[1] +
                    " refused: " + e);
            }
        }

        // The shutdown notice uses sendNow, and a client that cannot be reached is logged and
        // skipped so the remaining clients are still told.
        synchronized (this.clients) {
            i = this.clients.iterator();
            while (i.hasNext()) {
                Address client = i.next();
                try {
                    this.transceiver.sendNow(client, new ShutDownMessage());
                } catch (Exception e) {
                    Logger.logProblem("Could not tell " + client +
                        " of shutdown: " + e);
                }
            }
        }
        // The process ends here, so any script threads still running are cut off without replying.
        System.exit(0);
    }

    public boolean allowDispatchToClient(Address dispatcher, Address client,
        Address source, ClientInfo clientInfo) {
        synchronized (this.clients) {
            if (this.shuttingDown) {
                return false;
            }
            Logger.logEvent("Client " + client + " (" + clientInfo +
                ") connected.");
            // A client is added only when the connection is allowed; only requests from clients in
            // this set are run.
            this.clients.add(client);
            return true;
        }
    }

    public void handleMessageArrival(Address client, Serializable message) {
        if (message instanceof UnregisterMessage) {
            Logger.logEvent("Client " + client + " disconnected.");
            synchronized (this.clients) {
                this.clients.remove(client);
            }
        } else if (message instanceof ExecutionMessage) {
            synchronized (this.clients) {
                // A request is dropped if the server is shutting down or its sender never
                // connected or has since been removed after a broken connection or failed
                // delivery.
                if (this.shuttingDown || !this.clients.contains(client)) {
                    Logger.logProblem("Discarding " + message + " from " +
                        "unconnected client " + client + ".");
                    return;
                }
            }
            final Address requester = client;
            final ExecutionMessage execMessage = (ExecutionMessage)message;
            // Each command runs on a separate thread so a long command does not hold up this
            // handler; the same message object, now carrying the result, is sent back to the
            // requester.
            new Thread("Script " + execMessage.id) {
                public void run() {
                    execute(execMessage);
                    transceiver.send(requester, execMessage);
                }
            }.start();
        } else {
            Logger.logProblem("Received unexpected message " + message +
                " from " + client + "; ignoring.");
        }
    }

    /**
     * Runs the command of the message, if its program is allowed, and puts
     * the exit code and output (standard output and error) into it.
     */
    private void execute(ExecutionMessage message) {
        // The command is split on whitespace with no quote handling, so "echo 'a b'" becomes the
        // three words echo, 'a and b'.
        String[] words = message.command.trim().split("\\s+");
        // Only the program name is checked against the list; its arguments are passed through
        // unchanged.
        if (!this.allowedCommands.contains(words[0])) {
            Logger.logProblem("Denying " + message + ".");
            message.executionDenied = true;
            return;
        }
        Logger.logEvent("Running " + message + ".");
        try {
            // ProcessBuilder starts the program directly rather than through a shell, so pipes,
            // redirections and variables in the command are not interpreted.
            ProcessBuilder builder = new ProcessBuilder(words);
            // Merging standard error into standard output lets one read collect both streams in
            // the order they were written.
            builder.redirectErrorStream(true);
            Process process = builder.start();
            // Closing the process's input means a program that reads standard input gets end of
            // input at once instead of waiting.
            process.getOutputStream().close();
            // All output is read before waitFor, so the process cannot block on a full output pipe
            // while the server waits for it to exit. The bytes are decoded with the platform
            // default charset.
            message.output = new String(process.getInputStream().readAllBytes());
            message.exitCode = process.waitFor();
        } catch (Exception e) {
            Logger.logProblem("Could not run " + message + ": " + e);
            // A start or read failure, such as a program that cannot be found, is reported to the
            // client as exit code -1 with the exception's message as the output.
            message.exitCode = -1;
            message.output = e.getMessage();
        }
        Logger.logEvent("Finished " + message + " with exit code " +
            message.exitCode + ".");
    }

    public Serializable handleQueryArrival(Address client, Serializable query) {
        Logger.logProblem("Received unexpected query " + query + " from " +
            client + "; ignoring.");
        // Queries are not part of this protocol, so null is returned as the answer.
        return null;
    }

    public void handleBrokenConnection(Address client, Exception error) {
        Logger.logProblem("Connection to " + client + " broken: " + error);
        synchronized (this.clients) {
            this.clients.remove(client);
        }
    }

    public void handleMessageDeliveryFailure(Address[] recipients,
        Address sender, Serializable message, Exception error) {
        // Only the first recipient is named in the log, but every recipient is removed from the
        // client set.
        Logger.logProblem("Message " + message + " could not be delivered " +
            "to " + recipients[0] + ": " + error);
        synchronized (this.clients) {
            for (int i = 0; i < recipients.length; i++) {
                this.clients.remove(recipients[i]);
            }
        }
    }

    public boolean respondToPing(Address endpoint) {
        // The server answers every ping.
        return true;
    }

    public void handleDispatcherShuttingDown(Address dispatcher) {
        Logger.logEvent("Dispatcher " + dispatcher + " is shutting down.");
        // The dispatcher is forgotten so that shutdown does not try to unregister from it.
        this.dispatchers.remove(dispatcher);
    }

    public void handleBrokenConnectionToDispatcher(Address dispatcher,
        Exception error) {
        Logger.logProblem("Connection to " + dispatcher + " broken: " + error);
        this.dispatchers.remove(dispatcher);
    }

}
