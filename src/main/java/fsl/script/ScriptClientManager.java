/*
 * Sits between GUI users and one ScriptClient: users register, ask for scripts to run, and get
 * each result back under the integer key they were given, plus a notice whenever the server link
 * comes up or goes down. Each request gets a key from a counter, recorded in two maps kept in
 * step: key to requesting user, and user to its set of keys. Both maps are guarded by the lock on
 * the requester set. A successful connect must come before requests are accepted, while
 * disconnect, a server error or a server shutdown empties both maps and tells every registered
 * user it is disconnected.
 */
package fsl.script;

import fsl.gui.ClientCommunicator;
import fsl.net.MessageException;
import fsl.net.URL;
import fsl.util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JOptionPane;

public class ScriptClientManager implements ScriptClientUser {

    /**
     * Callback interface for anything that sends script requests through this manager.
     */
    public interface User {

        /**
         * Receives the result for an id that requestScriptExecution returned to this user.
         */
        public void handleScriptOutputArrival(String command, int id,
            boolean executionDenied, int exitCode, String output);

        public void handleConnection(boolean isConnected);

    }

    /**
     * Created in the constructor with this manager as the target of its result and error
     * callbacks.
     */
    private ScriptClient client = null;
    private boolean isConnected = false;
    private ClientCommunicator clientCommunicator = null;
    /**
     * Besides holding registered users, this set is the lock object for both maps below.
     */
    private HashSet<User> requesters = new HashSet<User>();
    /**
     * Starts at 0 and grows by one per request; it is not reset on disconnect, so keys stay
     * distinct across reconnects.
     */
    private int identifier = 0;
    private HashMap<Integer, User> requestersByIdentifier =
        new HashMap<Integer, User>();
    private HashMap<User, HashSet<Integer>> identifiersByRequester =
        new HashMap<User, HashSet<Integer>>();

    public ScriptClientManager(ClientCommunicator clientCommunicator) {
        this.clientCommunicator = clientCommunicator;
        try {
            this.client = new ScriptClient(this);
        } catch (Exception e) {
            Logger.logBug("Script client did not initialize properly.", e);
        }
    }

    public boolean isConnected() {
        return this.isConnected;
    }

    public void register(User user) {
        synchronized (this.requesters) {
            this.requesters.add(user);
        }
    }

    /**
     * Also drops every pending key of the user, so output that later arrives for those keys is
     * logged as cancelled rather than delivered.
     */
    public void unregister(User user) {
        synchronized (this.requesters) {
            this.requesters.remove(user);
            HashSet<Integer> identifiers = this.identifiersByRequester.remove(
                user);
            if (identifiers != null) {
                Iterator<Integer> i = identifiers.iterator();
                while (i.hasNext()) {
                    this.requestersByIdentifier.remove(i.next());
                }
            }
        }
    }

    public boolean connect(URL[] urls) {
        // Disconnecting first empties both maps and sends every user a false notification before
        // any true one from this attempt.
        this.disconnect();

        Exception connectException = null;
        if (urls != null) {
            connectException = this.client.connect(urls, null,
                this.clientCommunicator.getClientInfo());
        }
        // A null url array counts as a failed attempt, so the warning dialog is still shown.
        this.isConnected = (urls != null && connectException == null);
        if (!this.isConnected) {
            String description = null;
            // Only a MessageException carries a readable description; any other exception,
            // including null from a null url array, gets a generic text and is logged as a bug.
            if (connectException instanceof MessageException) {
                description = ((MessageException)connectException).getDescription(
                    true, "script server");
            } else {
                description = "The attempt to connect to the script server " +
                    "has failed; please see the log for details.";
                Logger.logBug("Exception received is not MessageException.",
                    connectException);
            }
            String errorMessage = description + "\n\nScripts will not be " +
                "able to be run remotely for the duration of this session.";
            this.clientCommunicator.showMessageDialog(errorMessage,
                JOptionPane.WARNING_MESSAGE);
        } else {
            // Users are copied under the lock and notified outside it, so a callback can register
            // or unregister without iterating a set that is changing.
            HashSet<User> cloneOfUsers = null;
            synchronized (this.requesters) {
                cloneOfUsers = new HashSet<User>(this.requesters);
            }
            Iterator<User> i = cloneOfUsers.iterator();
            while (i.hasNext()) {
                i.next().handleConnection(true);
            }
        }
        return this.isConnected;
    }

    public void disconnect() {
        this.client.disconnect();

        this.isConnected = false;
        HashSet<User> cloneOfUsers = null;
        synchronized (this.requesters) {
            this.requestersByIdentifier.clear();
            this.identifiersByRequester.clear();
            cloneOfUsers = new HashSet<User>(this.requesters);
        }
        Iterator<User> i = cloneOfUsers.iterator();
        while (i.hasNext()) {
            i.next().handleConnection(false);
        }
    }

    public int requestScriptExecution(User sender, String command) {
        if (!this.isConnected) {
            Logger.logProblem("Cannot request script execution when not " +
                "connected to a script server.");
            // -1 is never a real key, since keys count up from 0.
            return -1;
        }

        // The first request of a session returns 0, the next 1, and so on.
        Integer key = new Integer(this.identifier++);
        synchronized (this.requesters) {
            this.requestersByIdentifier.put(key, sender);
            HashSet<Integer> identifiers = this.identifiersByRequester.get(
                sender);
            if (identifiers == null) {
                identifiers = new HashSet<Integer>();
                identifiers.add(key);
                this.identifiersByRequester.put(sender, identifiers);
            } else {
                identifiers.add(key);
            }
        }

        this.client.requestScriptExecution(command, key);

        return key.intValue(); // we're using the key as a unique identifier
    }

    /**
     * Cancelling only forgets the key here; no message is sent to the client, so the script may
     * still finish and its output is then discarded as cancelled.
     */
    public boolean cancelScriptExecution(User sender, int id) {
        Integer key = new Integer(id);
        // Ownership is checked by reference; an unknown id maps to null, which never matches a
        // non-null sender, so the call returns false.
        if (this.requestersByIdentifier.get(key) == sender) {
            synchronized (this.requesters) {
                this.requestersByIdentifier.remove(key);
                HashSet<Integer> identifiers = this.identifiersByRequester.get(
                    sender);
                if (identifiers != null) {
                    identifiers.remove(key);
                }
            }
            return true;
        } else {
            Logger.logProblem("Cannot cancel script execution because user " +
                "does not own identifier " + id + ".");
            return false;
        }
    }

    /**
     * Invoked by the ScriptClient when a script finishes.
     */
    public void handleScriptOutputArrival(String command, int id,
        boolean executionDenied, int exitCode, String output) {
        Integer key = new Integer(id);
        User requester = null;
        synchronized (this.requesters) {
            // Removing the key means each result is delivered to at most one user, and only once.
            requester = this.requestersByIdentifier.remove(key);
        }
        if (requester == null) {
            Logger.logEvent("Cannot find a user that requested the " +
                "execution of script \"" + command + "\" that has " +
                "completed, so assuming script was cancelled.");
        } else {
            synchronized (this.requesters) {
                HashSet<Integer> identifiers =
                    this.identifiersByRequester.get(requester);
                if (identifiers != null) {
                    identifiers.remove(key);
                }
            }
            // The user's callback runs outside the lock, like the connection notices.
            requester.handleScriptOutputArrival(command, id, executionDenied,
                exitCode, output);
        }
    }

    /**
     * Same clearing and notification as disconnect, but the client is not told to disconnect; the
     * description is requested with false here, where connect passes true.
     */
    public void handleScriptServerError(Exception e) {
        this.isConnected = false;
        HashSet<User> cloneOfUsers = null;
        synchronized (this.requesters) {
            this.requestersByIdentifier.clear();
            this.identifiersByRequester.clear();
            cloneOfUsers = new HashSet<User>(this.requesters);
        }
        Iterator<User> i = cloneOfUsers.iterator();
        while (i.hasNext()) {
            i.next().handleConnection(false);
        }
        String description = null;
        if (e instanceof MessageException) {
            description = ((MessageException)e).getDescription(false,
                "script server");
        } else {
            description = "The attempt to communicate with the script " +
                "server has failed; please see the log for details.";
            Logger.logBug("Exception received is not MessageException.", e);
        }
        String errorMessage = description + "\n\nScripts will not be able " +
            "to be run remotely for the remainder of this session.";
        this.clientCommunicator.showMessageDialog(errorMessage,
            JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Handles the server announcing shutdown: users are notified as in disconnect, then one fixed
     * warning is shown.
     */
    public void handleScriptServerShuttingDown() {
        this.isConnected = false;
        HashSet<User> cloneOfUsers = null;
        synchronized (this.requesters) {
            this.requestersByIdentifier.clear();
            this.identifiersByRequester.clear();
            cloneOfUsers = new HashSet<User>(this.requesters);
        }
        Iterator<User> i = cloneOfUsers.iterator();
        while (i.hasNext()) {
            i.next().handleConnection(false);
        }
        String errorMessage = "The script " +
            "server is shutting down, and thus scripts will not be able " +
            "to be run remotely for the remainder of this session.";
        this.clientCommunicator.showMessageDialog(errorMessage,
            JOptionPane.WARNING_MESSAGE);
    }

}
