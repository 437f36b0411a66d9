/*
 * Runs a broadcast session whose shared state is a table of fourteen named parameters plus a list
 * of DepictablesRequest items, and turns accepted changes to that state into calls on one or two
 * DepictableProvider instances. Clients propose actions. isActionAllowed filters them, and
 * performPostActionTasks maps additions, replacements, removals, clears and parameter sets onto
 * loads, unloads, resets and settings of the providers. The providers answer through the inner
 * receiver classes, which write each loaded depictable back into its request with modify. Before
 * doing so they check it against a loop length tracker that records each loop length change as it
 * is set and as the main provider acknowledges it. Client requests for background map files are
 * answered directly with packed copies of files from the map directory. Admission is limited to
 * one client at a time in private mode, or by group rules in collaborative mode.
 */
package fsl.depict;

import fsl.broadcast.BroadcastParticipant;
import fsl.broadcast.BroadcastServer;
import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.net.ClientServerTransceiver;
import fsl.util.ConfigTable;
import fsl.util.Configurator;
import fsl.util.LatLong;
import fsl.util.LocalizationInfo;
import fsl.util.Logger;
import fsl.util.MapInfo;
import fsl.util.Packer;
import fsl.util.ScaleInfo;
import fsl.util.StandardInputProcessor;
import fsl.util.StandardInputReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The program started by the depiction daemon in order to load depictables
 * on a client's behalf.  This server provides central storage of all of the
 * loaded depictables, but other than that, this application is mainly a
 * "wrapper" around the class {@link DepictableProvider} which does the real
 * work.
 * <p>
 * This server talks to its clients using the {@link fsl.broadcast} package.
 * Standard input is read in order to detect the end of the parent program;
 * once it is closed, the server finishes.
 *
 * <p><br><b><u>Private sessions</u></b>
 * <p>
 * In a private session, only one client is allowed to participate at a time,
 * and {@link #canClientRegister canClientRegister} is used to make sure that
 * any extra connection attempt is rejected.  When the client disconnects,
 * the session is cleared and the tool parameter is reset, so that the next
 * client sees a fresh start.
 *
 * <p><br><b><u>Collaborative sessions</u></b>
 * <p>
 * In a collaborative session, multiple clients are allowed to connect at one
 * time, sharing the session parameters (loop length, frame index, scale,
 * zoom, tools and so on).  If a CollabGroups.txt file is present, a client is
 * only admitted if one of its groups is allowed by the users already
 * registered.  URL depictables are only loaded in collaborative sessions.
 */
public class DepictableServer extends BroadcastServer
                              implements StandardInputReceiver {

/* Constants ................................................................ */

    public static final String COLLABORATIVE_TYPE_NAME = "collaborativeDepict";
    /**
     * Exactly one of these two names is picked through COLLAB_MODE, both for Logger.initialize and
     * as the session type passed to the superclass constructor.
     */
    public static final String PRIVATE_TYPE_NAME = "privateDepict";

    /**
     * These strings are the keys of parameters() and the names carried by a SetAction;
     * isActionAllowed and performPostActionTasks match on them with equals, so renaming a constant
     * changes which branch a set reaches.
     */
    public static final String TOOL_PARAMETER = "active tools";
    public static final String VISIBLE_MAPS_PARAMETER = "visible maps";
    public static final String PRIMARY_MAP_KEY_PARAMETER = "primaryMapKey";
    public static final String ANIMATION_PARAMETER = "animation";
    public static final String IMAGE_COMBINE_PARAMETER = "combineImages";
    public static final String LOOP_LENGTH_PARAMETER = "loop length";
    public static final String FRAME_INDEX_PARAMETER = "frame index";
    public static final String SCALE_PARAMETER = "scale";
    public static final String ZOOM_PARAMETER = "zoom";
    public static final String LOAD_MODE_PARAMETER = "load mode";
    public static final String WFO_PARAMETER = "WFO";
    public static final String MAP_FILES_PARAMETER = "map files";
    public static final String MAP_TIMESTAMPS_PARAMETER = "map timestamps";
    public static final String RESTART_PROVIDER_PARAMETER = "restart provider";

    /**
     * The names, PARAMETER_CLASSES and PARAMETER_VALUES are parallel arrays handed together to the
     * superclass, so any entry must sit at the same index in all three; for example index 5 is the
     * loop length, typed Integer and starting at 8.
     */
    private static final String[] PARAMETER_NAMES = { ANIMATION_PARAMETER,
                                                      IMAGE_COMBINE_PARAMETER,
                                                      TOOL_PARAMETER,
                                                      VISIBLE_MAPS_PARAMETER,
                                                      PRIMARY_MAP_KEY_PARAMETER,
                                                      LOOP_LENGTH_PARAMETER,
                                                      FRAME_INDEX_PARAMETER,
                                                      SCALE_PARAMETER,
                                                      ZOOM_PARAMETER,
                                                      LOAD_MODE_PARAMETER,
                                                      WFO_PARAMETER,
                                                      MAP_FILES_PARAMETER,
                                                      MAP_TIMESTAMPS_PARAMETER,
                                                      RESTART_PROVIDER_PARAMETER
                                                    };

    /**
     * Each class is the type the value under the same-index name must have; the code below casts
     * parameters().get results to exactly these types, such as Integer for the frame index and
     * LocalizationInfo for the WFO.
     */
    private static final Class[] PARAMETER_CLASSES
                                     = {Boolean.class,
                                        Boolean.class,
                                        RunningTools.class,
                                        VisibleMaps.class,
                                        Long.class,
                                        Integer.class,
                                        Integer.class,
                                        String.class,
                                        ZoomParameters.class,
                                        String.class,
                                        LocalizationInfo.class,
                                        String[].class,
                                        long[].class,
                                        Boolean.class
                                       };

    /**
     * Static fields initialize in textual order, so this localization must stay above the scale,
     * map directory, zoom and parameter values that read it.
     */
    private static final LocalizationInfo INITIAL_LOCALIZATION
               = LocalizationInfo.getLocalizationInfo(Configurator.getConfigurator().get(
                                                                       "FXCLOCALIZATION"));
    /**
     * With a configured default of 5 and a localization offering 3 scales, 5 >= 3 selects scale 0,
     * while a default of 2 selects scale 2.
     */
    private static final ScaleInfo INITIAL_SCALE
                     // Fall back to the first scale if the configured default is out of range
               = (Configurator.getConfigurator().getAsInteger("DEFAULTSCALE")
                                                           >= INITIAL_LOCALIZATION.getScaleCount()
                 ? INITIAL_LOCALIZATION.getScale(0)
                 : INITIAL_LOCALIZATION.getScale(Configurator.getConfigurator().getAsInteger("DEFAULTSCALE")));

    /**
     * With fxc.home unset the path is relative to the working directory,
     * ../../fsl/data/depictables/backgrounds/ followed by the localization identifier, so each
     * localization has its own set of background files.
     */
    private static final File MAP_DIRECTORY = new File(System.getProperty("fxc.home", "../..")
                                                      +"/fsl/data/depictables/backgrounds/"
                                                      +INITIAL_LOCALIZATION.getIdentifier());
    /**
     * The filter keeps only regular files, so subdirectories are never offered to clients;
     * File.list returns null when the directory is absent or cannot be read, and main treats that
     * as fatal.
     */
    private static final String[] MAP_FILES
                                   = MAP_DIRECTORY.list(new FilenameFilter() {
                                                          public boolean accept(File directory, String name) {
                                                              return (new File(directory, name)).isFile();
                                                          }
                                                        });
    /**
     * Kept parallel to MAP_FILES, so entry i is the last-modified time of file i; both are
     * published as parameters so they reach clients together, and this is null exactly when
     * MAP_FILES is null.
     */
    private static long[] MAP_TIMESTAMPS;
    static {
        // Runs right after MAP_FILES is filled, since static initializers execute in source order.
        if (MAP_FILES == null)
        {
            MAP_TIMESTAMPS = null;
        }
        else
        {
            MAP_TIMESTAMPS = new long[MAP_FILES.length];
            for (int mapNum=0; mapNum<MAP_FILES.length; mapNum++)
            {
                MAP_TIMESTAMPS[mapNum] = (new File(MAP_DIRECTORY, MAP_FILES[mapNum]))
                                                        .lastModified();
            }
        }
    }

    /**
     * Read from the ZOOMFORSCALE configuration entry of the initial scale and localization; a
     * missing or malformed entry gives a default ZoomParameters rather than failing class loading.
     */
    private static final ZoomParameters INITIAL_ZOOM_PARAMETERS
                                                 = getZoomParameters(INITIAL_LOCALIZATION,
                                                                     INITIAL_SCALE);
    private static final RunningTools INITIAL_RUNNING_TOOLS;
    /**
     * Fixed for the life of the process, this flag decides the log name and the session type. It
     * also decides whether urlProvider and the unacknowledged-change lists exist, and how
     * registration and clears behave.
     */
    private static final boolean COLLAB_MODE;
    static {
        // Check mode property before setting log level & file below
        String collabMode = System.getProperty("fxc.session.collaborative", "false").trim().toLowerCase();
        // The property is trimmed and lowercased first, so " TRUE " or "Yes" selects collaborative
        // mode, while any other text, including the default "false", leaves the session private.
        COLLAB_MODE = (collabMode.equals("true") ||
                       collabMode.equals("yes") ||
                       collabMode.equals("1"));

        // Initialize the log under the name of the session type
        Logger.initialize(COLLAB_MODE ? COLLABORATIVE_TYPE_NAME
                                      : PRIVATE_TYPE_NAME);
        // This single instance is the value every reset of the tool parameter uses, in
        // canClientRegister, after unregistration and on collaborative clears, so changes made to
        // it below carry into each reset.
        INITIAL_RUNNING_TOOLS = new RunningTools();

        String drawingAutostart = System.getProperty("fxc.autostart.drawing",
                                                     "false").trim().toLowerCase();
        // The drawing autostart property is honoured only in collaborative mode and uses the same
        // true, yes or 1 test; it calls setTool and setActive with tool number 1 on the shared
        // initial tools object.
        if (COLLAB_MODE && (drawingAutostart.equals("true") ||
                            drawingAutostart.equals("yes") ||
                            drawingAutostart.equals("1")))
        {
            INITIAL_RUNNING_TOOLS.setTool(1, true, true);
            INITIAL_RUNNING_TOOLS.setActive(1);
        }
    }

    /**
     * Initial session values in name order. They include loop length 8, frame index 0, load mode
     * "Valid time seq", and the initial scale's identifier and zoom. The primary map key is the
     * first default map key that MapInfo reports for the initial localization and scale.
     */
    private static final Serializable[] PARAMETER_VALUES
                                            = { new Boolean(false),
                                                new Boolean(false),
                                                INITIAL_RUNNING_TOOLS,
                                                new VisibleMaps(
                                                               INITIAL_LOCALIZATION.getIdentifier(),
                                                               INITIAL_SCALE.getIdentifier()),
                                                new Long(MapInfo.getMapInfo()
                                                    .getDefaults(INITIAL_LOCALIZATION.getIdentifier(),
                                                                 INITIAL_SCALE.getIdentifier())[0]),
                                                new Integer(8),
                                                new Integer(0),
                                                new String(INITIAL_SCALE.getIdentifier()),
                                                INITIAL_ZOOM_PARAMETERS,
                                                new String("Valid time seq"),
                                                INITIAL_LOCALIZATION,
                                                MAP_FILES,
                                                MAP_TIMESTAMPS,
                                                new Boolean(false)
                                              };


    /**
     * Sent by a client to ask for background map files by name; handleMessageArrival answers it
     * directly with one MapFileUpdateMessage per file that could be copied, packed and read back.
     */
    static class MapFilesRequestMessage implements Serializable {
        String [] fileNames;

        public MapFilesRequestMessage(String[] fileNames) {
            this.fileNames = fileNames;
        }

        public String toString() {
            return "requesting " + fileNames.length + " map file(s)";
        }
    }

    /**
     * Carries one map file by name together with the bytes produced by the GZIP packer, sent only
     * to the client that asked.
     */
    static class MapFileUpdateMessage implements Serializable {
        String fileName;
        byte[] data;

        public MapFileUpdateMessage(String fileName, byte[] data) {
            this.fileName = fileName;
            this.data = data;
        }

        public String toString() {
            return "updating map file " + fileName;
        }
    }



/* Interface ................................................................ */

/* Public Methods ........................................................... */

    public static void main(String[] args) {
        File groups = null;

        // Both arrays are built when the class loads, and null means the map directory could not
        // be listed, so the server exits with status 1 before any argument is parsed.
        if (MAP_FILES == null || MAP_TIMESTAMPS == null)
        {
            Logger.logProblem("Fatal error: map files were not found at startup.");
            System.exit(1);
        }

        // Get the user list file, if there is any
        groups = getUserListFile(args);

        // Strip the user list arguments before parsing the addresses
        String[] clientOnlyArgs = removeUserListArgs(args);

        // Addresses are parsed only from the arguments left after the user list arguments are
        // stripped.
        ArrayList addresses = getAddresses(clientOnlyArgs);

        DepictableServer server = null;
        try {
            // Any exception from the constructor is logged and ends the process with status 1.
            server = new DepictableServer(addresses, groups);
        }
        catch (Exception exc) {
            Logger.logBug("Error creating DepictableServer.", exc);
            System.exit(1);
        }
        // From here the main thread blocks in the standard input loop; when input closes,
        // standardInputClosed ends the server.
        Logger.logDebug("Depictable server ready for clients.");

        // The main thread now becomes the loop reading standard input
        (new StandardInputProcessor(server)).run();
    }
    // main


    public void standardInputClosed() {
        // Invoked through the StandardInputProcessor started in main; closing standard input is
        // the only shutdown signal this class reacts to.
        finish();
    }
    // standardInputClosed



    public void handleMessageArrival(Address origin, Serializable message) {
        // Map file requests are answered here and never reach the superclass, so they change no
        // shared parameter or item and go back only to the requesting client.
        if (message instanceof MapFilesRequestMessage)
        {
            sendMapFilesToClient(origin, ((MapFilesRequestMessage)message).fileNames);
        }
        else
        {
            super.handleMessageArrival(origin, message);
        }
    }
    // handleMessageArrival


    protected void sendMapFilesToClient(Address client, String[] fileNames) {
        // One packer serves every file of the request. Each file is copied to a fresh temporary
        // file, packed there, read back into memory and sent. A failure at any step skips just
        // that file.
        Packer packMachine = Packer.getPacker(Packer.GZIP);
        File decompressed;
        FileInputStream input = null;
        FileOutputStream output = null;
        int bytesRead;
        byte[] inBuffer = new byte[1024];
        File compressed = null;
        byte[] data;
        int length;

        for (int i=0; i<fileNames.length; i++)
        {
            try
            {
                // A name such as sub/a or ../a resolves to a parent other than MAP_DIRECTORY and
                // fails this check, as does a missing name or a directory, so only files lying in
                // the map directory itself can be sent.
                decompressed = new File(MAP_DIRECTORY, fileNames[i]);
                // Only plain files directly inside the map directory may be sent
                if (!MAP_DIRECTORY.equals(decompressed.getParentFile()) || !decompressed.isFile())
                {
                    throw new Exception("not a file in the map directory");
                }
                // encodeData is later given only this temporary copy, never the file in
                // MAP_DIRECTORY.
                compressed = File.createTempFile("map", "gz");
                input = new FileInputStream(decompressed);
                output = new FileOutputStream(compressed);
                // Copies in 1024 byte chunks until read returns -1 at end of file.
                while ((bytesRead=input.read(inBuffer)) > 0)
                {
                    output.write(inBuffer, 0, bytesRead);
                }
                input.close();
                output.close();
            }
            catch (Exception exc)
            {
                // Either stream may still be null here, or be the already closed stream of an
                // earlier file; the empty catches absorb the resulting exceptions so the next file
                // is still tried.
                try { input.close(); } catch (Exception exc2) {}
                try { output.close(); } catch (Exception exc2) {}
                Logger.logProblem("Could not copy map file " + fileNames[i] +
                                  " to temp directory, so " + client + " will " +
                                  "not be receiving this file.  The problem was: " +
                                  exc);
                // The client simply receives no update for this name; nothing is sent to tell it
                // the file failed.
                continue;
            }

            // The temporary file is handed to the GZIP packer and only then read back whole, so
            // whatever encodeData leaves in the file is what the client receives.
            packMachine.encodeData(compressed);

            // Read the compressed file into memory
            try
            {
                // The length is cast to int and zero is treated as an error, so a file that packs
                // to zero bytes is skipped rather than sent empty.
                length = (int)compressed.length();
                if (length <= 0) { throw new Exception("0 length file"); }
                input = new FileInputStream(compressed);
                data = new byte[length];
                input.read(data);
                input.close();
            }
            catch (Exception exc)
            {
                // Only the input stream is opened in this step, so only it needs closing before
                // skipping the file.
                try { input.close(); } catch (Exception exc2) {}
                Logger.logProblem("Could not read in compressed version of map file " +
                                  fileNames[i] + ", so " + client + " will not " +
                                  "be receiving this file.  The problem was: " +
                                  exc);
                continue;
            }

            // Delete the temporary compressed file
            try
            {
                // The bytes are already in memory, so the temporary file can be removed before
                // sending; if removal throws, the problem is logged and the file is still sent.
                compressed.delete();
            }
            catch (Exception exc)
            {
                Logger.logProblem("Could not delete temporary file holding " +
                                  "compressed version of the map file " +
                                  fileNames[i] + ": " + exc);
            }

            ((ClientServerTransceiver)transceiver()).sendWhenIdle(client,
                                                 new MapFileUpdateMessage(fileNames[i],
                                                                          data));
        }
        // Asks the JVM to reclaim the per-file buffers once every file of the request has been
        // handed to sendWhenIdle.
        System.gc();
    }
    // sendMapFilesToClient


    protected void updateCurrentGroups() {
        // These are only used for the 1st user found without the "*" group
        String[] groups = null;
        Address[] users = null;

        // Nothing needs to be done if there are no group restrictions in
        // force, as there will not be in private session mode
        if (groupsForUsers == null) { return; }

        // Walks the registered clients until it finds one whose groups lack "*". That user's
        // groups, filtered by the users after it, become currentGroups. For clients A with {*}, B
        // with {red, blue} and C with {blue} in that order, A is skipped and users becomes [C].
        // Red is dropped because C lacks it and blue is kept, giving {blue}.
        HashMap clients = clients();
        int clientNum;
        Iterator clientIter = clients.keySet().iterator();
        Address temp = null;
        for (clientNum=0; clientNum<clients.size(); clientNum++)
        {
            temp = (Address)clientIter.next();
            // The following assumes that every registered user has an
            // entry in the group file
            groups = groupsForUsers.get(((ClientInfo)clients.get(temp)).getName());
            // A user with no entry in groupsForUsers counts as having no groups, so it never
            // passes the "*" test; if it is the first such user, currentGroups ends up empty and
            // only newcomers listing "*" are admitted.
            if (groups == null) { groups = new String[0]; }
            int groupNum;
            for (groupNum=0; groupNum<groups.length; groupNum++)
            {
                if (groups[groupNum].equals("*")) { break; }
            }
            // groupNum stops short of the length only when "*" was found, meaning this user
            // accepts anyone, so the search moves on to the next client.
            if (groupNum != groups.length) { continue; }
            // Size minus position minus one counts the clients the iterator has not yet returned;
            // with 4 clients and the match at position 1 that is 2. Earlier clients all had "*",
            // so they cannot restrict any group and are not checked.
            users = new Address[clients.size()-clientNum-1];
            for (int userNum=0; userNum<users.length; userNum++)
            {
                if (!clientIter.hasNext()) { break; }
                users[userNum] = (Address)clientIter.next();
            }
            break;
        }

        // Finding no client without "*", which includes having no clients at all, leaves
        // currentGroups null, and canClientRegister reads null as no restriction.
        if (users == null)
        {
            currentGroups = null;
            return;
        }
        else if (currentGroups == null)
        {
            // Created on first need; otherwise the existing set is cleared and refilled in place.
            currentGroups = new HashSet();
        }
        else
        {
            currentGroups.clear();
        }

        // Add all groups of the 1st user breaking the "*" rule, but
        // only if the other users are consistent (i.e., all allow
        // the group for that user)
        for (int groupNum=0; groupNum<groups.length; groupNum++)
        {
            // A group survives only if every later user either lists it or lists "*". The inner
            // loop stops at the first element that matches or is "*", and running off the end of a
            // user's groups means that user rejects the group.
            int userNum;
            for (userNum=0; userNum<users.length; userNum++)
            {
                String[] userGroups = groupsForUsers.get(((ClientInfo)clients.get(
                                                                            users[userNum])).getName());
                int groupNum2;
                for (groupNum2=0; groupNum2<userGroups.length; groupNum2++)
                {
                    if (groups[groupNum].equals(userGroups[groupNum2])) { break; }
                    if (userGroups[groupNum2].equals("*")) { break; }
                }
                if (groupNum2 == userGroups.length) { break; }
            }
            // userNum reaches the end only when no later user rejected the group.
            if (userNum == users.length)
            {
                currentGroups.add(groups[groupNum]);
            }
        }
    }
    // updateCurrentGroups


/* Protected Methods ........................................................ */

    protected boolean canClientRegister(Address client, ClientInfo info) {
        HashMap clients;
        Address otherClient = null;
        boolean result = false;

        if (COLLAB_MODE)
        {
            // With no current restriction anyone may join. Otherwise the newcomer must appear in
            // the group file and list either "*" or one of currentGroups. With currentGroups
            // {blue}, a user listing {red, *} joins and one listing only {red} is refused.
            if (currentGroups == null) { return true; }
            String[] userGroups = groupsForUsers.get(info.getName());
            if (userGroups == null) { return false; }
            for (int groupNum=0; groupNum<userGroups.length; groupNum++)
            {
                if (userGroups[groupNum].equals("*") ||
                    currentGroups.contains(userGroups[groupNum])) { return true; }
            }
            return false;
        }
        else
        {
            // Private admission keeps at most one client. Any existing client is pinged outside
            // the lock with the value 15. If the ping throws, that client is unregistered, and the
            // slot counts as free only if the map is empty at the second, locked check.
            clients = clients();
            synchronized (clients)
            {
                if (clients.size() > 0)
                {
                    otherClient = (Address)clients.keySet().iterator().next();
                }
            }

            // A responsive existing client keeps the session and the newcomer is refused; an
            // unresponsive one is removed so the newcomer can take its place.
            if (otherClient != null)
            {
                // This could take a while, so we don't want to do it in a
                // synchronized block
                try
                {
                    transceiver().ping(otherClient, 15);
                }
                catch (Exception exc)
                {
                    Logger.logDebug("Cannot ping client, so client will be unregistered.");
                    unregister(otherClient);
                }
            }

            // We do the check again in case a client registered or unregistered
            // while we were doing the ping
            synchronized (clients)
            {
                // The newcomer starts from a cleared item list and the initial tools, so nothing
                // from a previous client carries over.
                if (clients.size() == 0)
                {
                    // Reset everything for the new client
                    clear(null);
                    set(null, TOOL_PARAMETER, INITIAL_RUNNING_TOOLS);
                    result = true;
                }
                else
                {
                    result = false;
                }
            }
            return result;
        }
    }
    // canClientRegister


    protected void performPostRegistrationTasks(Address address,
                                                ClientInfo client) {
        // Admitting a client can narrow the groups later newcomers may have, so the rule is
        // recomputed after every registration.
        updateCurrentGroups();
    }
    // performPostRegistrationTasks


    protected void performPreUnregistrationTasks(Address address,
                                                 ClientInfo client) {
        // Here we must remove any depictables that were provided by this client.
        HashMap clientSuppliedCopy = new HashMap(clientSuppliedProducts);
        // Iterating a copy keeps the loop independent of removals from clientSuppliedProducts,
        // which the RemovalAction branch of performPostActionTasks makes for each key removed
        // here.
        Set depictKeysOfClientProducts = clientSuppliedCopy.keySet();
        Iterator keyIter = depictKeysOfClientProducts.iterator();
        while (keyIter.hasNext())
        {
            Long depictKey = (Long)keyIter.next();
            if (((Address)clientSuppliedCopy.get(depictKey)).equals(address))
            {
                // Only requests added with fulfiller 0 are recorded, so requests loaded by the
                // providers stay in the session; each matching request is removed with the
                // departing client as origin and a request built from the key alone.
                remove(address, new DepictablesRequest(depictKey.longValue()));
            }
        }
    }
    // performPreUnregistrationTasks


    protected void performPostUnregistrationTasks(Address address,
                                                  ClientInfo client) {
        // The departed user may have been the one that limited currentGroups, so the rule is
        // recomputed.
        updateCurrentGroups();

        // In private mode the session belongs to the departed client alone, so its items are
        // cleared and the tools reset for whoever comes next.
        if (!COLLAB_MODE)
        {
            clear(null);
            set(null, TOOL_PARAMETER, INITIAL_RUNNING_TOOLS);
        }
    }
    // performPostUnregistrationTasks


    /**
     * Remember the tool parameter before it changes, allow only the server
     * to set the WFO and map file parameters, and deny all reorders.
     */
    protected boolean isActionAllowed(Address origin,
                                      BroadcastParticipant.Action proposedAction) {
        // Any set other than the three server-only parameters falls through to the final test and
        // is allowed, as are additions, replacements, removals and clears; only a
        // MultipleReorderAction is refused there.
        if (proposedAction instanceof BroadcastParticipant.SetAction)
        {
            String paramName = ((BroadcastParticipant.SetAction)proposedAction)
                                                 .getName();
            if (paramName.equals(TOOL_PARAMETER))
            {
                oldToolParameter = (RunningTools)parameters().get(TOOL_PARAMETER);
            }
            else if (paramName.equals(WFO_PARAMETER) ||
                     paramName.equals(MAP_FILES_PARAMETER) ||
                     paramName.equals(MAP_TIMESTAMPS_PARAMETER))
            {
                // Only the server is allowed to change this parameter
                return (origin == null);
            }
        }

        // Deny all reorders of data.
        return !(proposedAction instanceof BroadcastParticipant.MultipleReorderAction);
    }
    // isActionAllowed


    protected boolean shouldBroadcast(Address origin,
                                      BroadcastParticipant.Action allowedAction) {
        // Returns true for every origin and action, so no allowed action is held back from
        // broadcasting.
        return true;
    }
    // shouldBroadcast


    protected void performPostActionTasks(Address origin,
                                          BroadcastParticipant.Action newAction) {
        // Additions with fulfiller 2 are loaded by the main provider and those with fulfiller 3 by
        // urlProvider. Fulfiller 0 marks a product supplied by a client, which is only recorded.
        // Any other fulfiller value triggers nothing here.
        if (newAction instanceof BroadcastParticipant.AdditionAction)
        {
            // Handle "load" request depending on what type of depictable
            // provider is serving this kind of product.
            DepictablesRequest depictInfo
               = (DepictablesRequest)((BroadcastParticipant.AdditionAction)newAction).getItem();
            if (depictInfo.getFulfiller() == 2)
            {
                // The map argument is 0 when no maps are needed, 1 when only one map is, and 2
                // otherwise; needMaps true with onlyOneMap false passes 2. Additions always pass
                // false as the final flag.
                provider.getDepictables(depictInfo.getKey(),
                                        depictInfo.getMapKey(),
                                        depictInfo.getInfo(),
                                        depictInfo.getMarker(),
                                        depictInfo.needMaps()
                                        ? (depictInfo.onlyOneMap()
                                           ? 1
                                           : 2)
                                        : 0,
                                        depictInfo.getTime(),
                                        false);
            }
            else if (depictInfo.getFulfiller() == 3)
            {
                // urlProvider exists only in collaborative mode, so a fulfiller 3 request in a
                // private session is logged with a stack trace and not loaded.
                if (urlProvider == null)
                {
                    Logger.logBug("Non-collaborative server asked to load URL depictable.",
                                  new Exception());
                    return;
                }
                urlProvider.getDepictables(depictInfo.getKey(),
                                           depictInfo.getMapKey(),
                                           depictInfo.getInfo(),
                                           depictInfo.getMarker(),
                                           depictInfo.needMaps()
                                           ? (depictInfo.onlyOneMap()
                                              ? 1
                                              : 2)
                                           : 0,
                                           depictInfo.getTime(),
                                           false);
            }
            else if (depictInfo.getFulfiller() == 0)
            {
                // Remember which client supplied this product
                clientSuppliedProducts.put(depictInfo.getKey(), origin);
            }
        }

        else if (newAction instanceof BroadcastParticipant.ReplacementAction)
        {
            DepictablesRequest oldDepictInfo
                 = (DepictablesRequest)((BroadcastParticipant.ReplacementAction)newAction).getOldItem();
            DepictablesRequest depictInfo
               = (DepictablesRequest)((BroadcastParticipant.ReplacementAction)newAction).getNewItem();

            // sameKey becomes the flag passed last to the provider. It is true when the new
            // request keeps the old key, whereas an addition always passes false.
            boolean sameKey = (depictInfo.getKey() == oldDepictInfo.getKey());

            if (depictInfo.getFulfiller() == 2)
            {
                provider.getDepictables(depictInfo.getKey(),
                                        depictInfo.getMapKey(),
                                        depictInfo.getInfo(),
                                        depictInfo.getMarker(),
                                        depictInfo.needMaps()
                                        ? (depictInfo.onlyOneMap()
                                           ? 1
                                           : 2)
                                        : 0,
                                        depictInfo.getTime(),
                                        sameKey);
            }
            else if (depictInfo.getFulfiller() == 3)
            {
                if (urlProvider == null)
                {
                    Logger.logBug("Non-collaborative server asked to load URL depictable.",
                                  new Exception());
                    return;
                }
                urlProvider.getDepictables(depictInfo.getKey(),
                                           depictInfo.getMapKey(),
                                           depictInfo.getInfo(),
                                           depictInfo.getMarker(),
                                           depictInfo.needMaps()
                                           ? (depictInfo.onlyOneMap()
                                              ? 1
                                              : 2)
                                           : 0,
                                           depictInfo.getTime(),
                                           sameKey);
            }
            else if (depictInfo.getFulfiller() == 0)
            {
                // The replacement may carry a new key, so move the entry
                clientSuppliedProducts.remove(new Long(oldDepictInfo.getKey()));
                clientSuppliedProducts.put(depictInfo.getKey(), origin);
            }
        }

        else if (newAction instanceof BroadcastParticipant.RemovalAction)
        {
            // Handle "unload" request
            DepictablesRequest depictInfo
               = (DepictablesRequest)((BroadcastParticipant.RemovalAction)newAction).getItem();

            // Removal drops the client-supplied record, if any, and asks both providers to unload
            // the key whatever its fulfiller was. The new Long matches the key stored at addition
            // because Long compares by value.
            clientSuppliedProducts.remove(new Long(depictInfo.getKey()));

            provider.unload(depictInfo.getKey(), false);
            if (urlProvider != null)
            {
                urlProvider.unload(depictInfo.getKey(), false);
            }
        }

        else if (newAction instanceof BroadcastParticipant.ClearAction)
        {
            // A clear empties the client-supplied records and resets the main provider. It then
            // pushes the current loop length, frame index, WFO, scale and load mode into it. The
            // tracker is reset to that same loop length while its lock is held, as in
            // restartProvider.
            clientSuppliedProducts.clear();
            provider.reset();

            // Bring the reset provider back in line with the current parameters
            HashMap params = parameters();
            int loopLength;
            synchronized (loopLengthTracker)
            {
                loopLength = ((Integer)params.get(LOOP_LENGTH_PARAMETER)).intValue();
                loopLengthTracker.reset(loopLength);
                provider.setLoopLength(loopLength);
            }
            int frameIndex = ((Integer)params.get(FRAME_INDEX_PARAMETER)).intValue();
            provider.setFrameIndex(frameIndex);
            provider.setWFO(((LocalizationInfo)params.get(WFO_PARAMETER)).getIdentifier());
            String scale = (String)params.get(SCALE_PARAMETER);
            String loadMode = (String)params.get(LOAD_MODE_PARAMETER);

            // The unacknowledged lists exist only in collaborative mode, and a clear starts them
            // empty again.
            if (COLLAB_MODE)
            {
                scaleChangesNotAcknowledged.clear();
                loadModeChangesNotAcknowledged.clear();
            }

            provider.setScale(scale);
            provider.setLoadMode(loadMode);
            // urlProvider is reset too, but receives only the loop length and frame index, the
            // same two values the constructor gives it.
            if (urlProvider != null)
            {
                urlProvider.reset();
                urlProvider.setLoopLength(loopLength);
                urlProvider.setFrameIndex(frameIndex);
            }

            // A collaborative clear also restores the default zoom of the current scale and the
            // initial tools, both set with a null origin, the server's own.
            if (COLLAB_MODE)
            {
                set(null, "zoom", getZoomParameters(scale));
                set(null, TOOL_PARAMETER, INITIAL_RUNNING_TOOLS);
            }
        }

        else if (newAction instanceof BroadcastParticipant.SetAction)
        {
            BroadcastParticipant.SetAction setter = (BroadcastParticipant.SetAction)newAction;
            String property = setter.getName();
            if (property.equals(LOOP_LENGTH_PARAMETER))
            {
                // A new loop length is written into every request first, then forwarded to the
                // providers only when it differs from the tracker's latest value. Starting from 8,
                // setting 12 records a change and tells both providers, while setting 12 again
                // forwards nothing.
                int loopLength = ((Integer)setter.getValue()).intValue();

                ArrayList depictRequests = items();
                synchronized (depictRequests)
                {
                    for (int reqNum=0; reqNum<depictRequests.size(); reqNum++)
                    {
                        ((DepictablesRequest)depictRequests.get(reqNum)).setLength(loopLength);
                    }
                }

                boolean newChangeInitiated = false;

                synchronized (loopLengthTracker)
                {
                    Logger.logDebug("New loop length of " + loopLength + " has been set.");
                    if (loopLengthTracker.getLatestLoopLength() != loopLength)
                    {
                        newChangeInitiated = true;
                        // changeInitiated records the new length as not yet acknowledged; while an
                        // increase is unacknowledged, receiveDepictable drops every incoming
                        // depictable.
                        loopLengthTracker.changeInitiated(loopLength, null);
                    }
                }

                if (newChangeInitiated)
                {
                    provider.setLoopLength(loopLength);
                    if (urlProvider != null)
                    {
                        urlProvider.setLoopLength(loopLength);
                    }
                }
            }
            else if (property.equals(IMAGE_COMBINE_PARAMETER))
            {
                // Image combining goes to the main provider only.
                provider.setImageCombine(((Boolean)setter.getValue()).booleanValue());
            }
            else if (property.equals(TOOL_PARAMETER))
            {
                // Nothing to do for the tool parameter
            }
            else if (property.equals(FRAME_INDEX_PARAMETER))
            {
                // Frame index changes reach both providers.
                provider.setFrameIndex(((Integer)setter.getValue()).intValue());
                if (urlProvider != null)
                {
                    urlProvider.setFrameIndex(((Integer)setter.getValue()).intValue());
                }
            }
            else if (property.equals(WFO_PARAMETER))
            {
                // Only a null origin may set the WFO, per isActionAllowed, and only the main
                // provider receives it.
                provider.setWFO(((LocalizationInfo)setter.getValue()).getIdentifier());
            }
            else if (property.equals(SCALE_PARAMETER))
            {
                String newScale = (String)setter.getValue();

                if (COLLAB_MODE)
                {
                    // In collaborative mode each scale set is appended to the unacknowledged list
                    // before the provider is told; load mode sets below follow the same pattern.
                    scaleChangesNotAcknowledged.add(newScale);
                }

                provider.setScale(newScale);
            }
            else if (property.equals(LOAD_MODE_PARAMETER))
            {
                String newLoadMode = (String)setter.getValue();

                if (COLLAB_MODE)
                {
                    loadModeChangesNotAcknowledged.add(newLoadMode);
                }

                provider.setLoadMode(newLoadMode);
            }
            else if (property.equals(RESTART_PROVIDER_PARAMETER))
            {
                // A true value clears the session, rebuilds the provider and then sets the
                // parameter back to false. That false set re-enters this branch and does nothing,
                // so the next true is again a change.
                if (((Boolean)setter.getValue()).booleanValue())
                {
                    // Only a change to true triggers a restart
                    clear(null);
                    restartProvider();
                    set(null, RESTART_PROVIDER_PARAMETER, new Boolean(false));
                }
            }
       }
    }
    // performPostActionTasks


    protected void performFinalCleanupTasks() {
        // provider is null after a failed restart and urlProvider is null in private mode, hence
        // both checks.
        if (provider != null)
        {
            provider.finish();
        }
        if (urlProvider != null)
        {
            urlProvider.finish();
        }
    }
    // performFinalCleanupTasks



/* Private Methods ........................................................... */

    private static ZoomParameters getZoomParameters(LocalizationInfo localization,
                                                    ScaleInfo scale) {
        // The entry is looked up as ZOOMFORSCALE_ plus the scale's canonical number, an underscore
        // and the localization identifier; a missing entry or any parse error yields the
        // no-argument ZoomParameters.
        ZoomParameters zoomer = null;

        // The zoom is configured as "<zoom level> <lat> <lon>", with commas
        // also allowed as separators
        String zoomLine
                   = Configurator.getConfigurator()
                                 .get("ZOOMFORSCALE_"+scale.getCanonicalNumber()+"_"+
                                      localization.getIdentifier());

        if (zoomLine == null)
        {
            zoomer = new ZoomParameters();
        }
        else
        {
            // Commas become spaces and runs of whitespace split the line. The entry "4, 40.5,
            // -105.0" gives the tokens 4, 40.5 and -105.0, read as zoom level, latitude and
            // longitude. Tokens after the third are ignored.
            String[] dataItems = zoomLine.replace(',', ' ').split("\\s+");
            try
            {
                zoomer = new ZoomParameters(
                                    Integer.parseInt(dataItems[0]),
                                    new LatLong(
                                          Float.parseFloat(dataItems[1]),
                                          Float.parseFloat(dataItems[2])));
            }
            catch (Exception exc)
            {
                // Fewer than three tokens, a non-numeric token, or leading whitespace, which makes
                // the first token empty, all land here with the default.
                zoomer = new ZoomParameters();
            }
        }
        return zoomer;
    }
    // getZoomParameters


    private ZoomParameters getZoomParameters(String scale) {
        // Defaults are computed once per scale identifier from the current WFO parameter and
        // afterwards served from defaultZoomForScales.
        ZoomParameters zoomer = defaultZoomForScales.get(scale);
        if (zoomer == null)
        {
            LocalizationInfo localization = (LocalizationInfo)parameters().get(WFO_PARAMETER);
            zoomer = getZoomParameters(localization, localization.getScale(scale));
            defaultZoomForScales.put(scale, zoomer);
        }
        return zoomer;
    }
    // getZoomParameters


    private void restartProvider() {
        // The old provider is finished and dropped. The thread then pauses two seconds and
        // requests garbage collection before the replacement is built; an interrupted sleep is
        // ignored.
        provider.finish();
        provider = null;
        try
        {
            Thread.currentThread();
            Thread.sleep(2000L);
        }
        catch (Exception exc) {}
        System.gc();
        try
        {
            // If construction fails, provider stays null, the failure is logged and no parameters
            // are pushed; performFinalCleanupTasks copes with the null.
            provider = new DepictableProvider(1,
                                              new ComprehensiveReceiver(),
                                              true);
        }
        catch (Exception exc)
        {
            Logger.logBug("Restart of provider failed.", exc);
            return;
        }

        // Bring the new provider in line with the current parameters
        HashMap params = parameters();
        // The fresh provider gets the current loop length, frame index, WFO, scale and load mode,
        // and the tracker is reset to that loop length under its lock. Only the main provider is
        // replaced; urlProvider keeps running.
        synchronized (loopLengthTracker)
        {
            int loopLength = ((Integer)params.get(LOOP_LENGTH_PARAMETER)).intValue();
            loopLengthTracker.reset(loopLength);
            provider.setLoopLength(loopLength);
        }
        int frameIndex = ((Integer)params.get(FRAME_INDEX_PARAMETER)).intValue();
        provider.setFrameIndex(frameIndex);
        provider.setWFO(((LocalizationInfo)params.get(WFO_PARAMETER)).getIdentifier());
        String scale = (String)params.get(SCALE_PARAMETER);
        String loadMode = (String)params.get(LOAD_MODE_PARAMETER);
        provider.setScale(scale);
        provider.setLoadMode(loadMode);
    }
    // restartProvider


    private DepictableProvider provider;
    /**
     * Created only in collaborative mode, for fulfiller 3 requests, and fed by a BasicReceiver, so
     * its loop length callbacks are only logged; it stays null in private mode, and every use
     * checks for that.
     */
    private DepictableProvider urlProvider = null;
    /**
     * Records loop lengths as they are set and acknowledged. It is also the lock held when this
     * class resets it or records a change, and when receiveDepictable reads it.
     */
    private LoopLengthTracker loopLengthTracker;
    /**
     * Allocated only in collaborative mode, so every use is guarded by COLLAB_MODE; each scale or
     * load mode set is appended, and a clear empties both lists.
     */
    private LinkedList<String> scaleChangesNotAcknowledged;
    private LinkedList<String> loadModeChangesNotAcknowledged;

    /**
     * Maps a request key to the address of the client that added it with fulfiller 0, so that
     * client's products can be removed when it unregisters.
     */
    private HashMap<Long, Address> clientSuppliedProducts;

    // The tool parameter as it was before the latest tool change
    private RunningTools oldToolParameter = new RunningTools();

    /**
     * Maps a user name to its groups from CollabGroups.txt. It stays null in private mode, without
     * the file, or when the file has no lines, and null disables all group checks.
     */
    private HashMap<String, String[]> groupsForUsers = null;
    /**
     * Groups a newcomer may list to be admitted, as computed by updateCurrentGroups; null means
     * any user may register.
     */
    private HashSet<String> currentGroups = null;

   /**
    * Cache of the default zoom parameters, keyed by scale identifier.
    */
    private HashMap<String, ZoomParameters> defaultZoomForScales = new HashMap<String, ZoomParameters>();


    /**
     * @param addresses  the addresses for this server
     * @param groups  the user list file, passed on to the superclass
     */
    public DepictableServer(ArrayList<Address> addresses, File groups) throws Exception {
        // The superclass receives the session type, the fxc.identifier property and
        // DepictablesRequest as item class. It also receives the three parallel parameter arrays
        // and the group file.
        super(addresses, (COLLAB_MODE ? COLLABORATIVE_TYPE_NAME
                                      : PRIVATE_TYPE_NAME),
              System.getProperty("fxc.identifier"),
              DepictablesRequest.class,
              PARAMETER_NAMES, PARAMETER_CLASSES, PARAMETER_VALUES,
              groups);

        clientSuppliedProducts = new HashMap<Long, Address>();
        // The main provider, created with 1, reports through a ComprehensiveReceiver, so its loop
        // length callbacks acknowledge changes to loopLengthTracker.
        provider = new DepictableProvider(1,
                                          new ComprehensiveReceiver(),
                                          true);
        if (COLLAB_MODE)
        {
            urlProvider
                 = new DepictableProvider(4,
                                          new BasicReceiver(),
                                          true);
        }

        // Set the provider's loop length, frame index, etc. to the default/initial
        // values known by this server.
        HashMap params = parameters();

        int loopLength = ((Integer)params.get(LOOP_LENGTH_PARAMETER)).intValue();
        // The tracker starts at the loop length parameter, 8 in PARAMETER_VALUES.
        loopLengthTracker = new LoopLengthTracker(loopLength);

        if (COLLAB_MODE)
        {
            scaleChangesNotAcknowledged = new LinkedList<String>();
            loadModeChangesNotAcknowledged = new LinkedList<String>();
        }

        // The main provider is given loop length, frame index, WFO, scale and load mode from the
        // parameters. In collaborative mode the initial scale and load mode are also queued as
        // unacknowledged, just like any later set.
        provider.setLoopLength(loopLength);
        provider.setFrameIndex(((Integer)params.get(FRAME_INDEX_PARAMETER)).intValue());
        provider.setWFO(((LocalizationInfo)params.get(WFO_PARAMETER)).getIdentifier());
        String scale = (String)params.get(SCALE_PARAMETER);
        if (COLLAB_MODE)
        {
            scaleChangesNotAcknowledged.add(scale);
        }
        provider.setScale(scale);
        String loadMode = (String)parameters().get(LOAD_MODE_PARAMETER);
        if (COLLAB_MODE)
        {
            loadModeChangesNotAcknowledged.add(loadMode);
        }
        provider.setLoadMode(loadMode);

        if (urlProvider != null)
        {
            // urlProvider takes only loop length and frame index, matching what clears push to it.
            urlProvider.setLoopLength(loopLength);
            urlProvider.setFrameIndex(((Integer)params.get(FRAME_INDEX_PARAMETER)).intValue());
        }


        // Load the group restrictions of a collaborative session, if a
        // group file exists
        if (COLLAB_MODE)
        {
            // The group file sits under fxc.home, default ../.., at
            // fsl/data/config/CollabGroups.txt, and is read only in collaborative mode.
            File collabFile
                     = new File((System.getProperty("fxc.home", "../..")+
                                 "/fsl/data/config"),
                                 "CollabGroups.txt");

            if (!collabFile.exists())
            {
                Logger.logVerbose("No group file found; no group restrictions will be in force.");
            }
            else
            {
                ConfigTable table = new ConfigTable(collabFile);

                // An empty file is ignored, leaving groupsForUsers null and admission
                // unrestricted.
                if (table.getLineCount() == 0)
                {
                    Logger.logVerbose("Ignoring group file; no group restrictions will be in force.");
                }
                else
                {
                    groupsForUsers = new HashMap<String, String[]>();
                    for (int rowNum=0; rowNum<table.getLineCount(); rowNum++)
                    {
                        // Each line is a user name followed by its groups. Blank lines are
                        // skipped, and a lone name is reported with a 1-based line number and
                        // skipped. A line "U red *" maps U to {red, *}, and a later line for the
                        // same user replaces the earlier one.
                        if (table.getColumnCount(rowNum) == 0) { continue; }
                        if (table.getColumnCount(rowNum) == 1)
                        {
                            Logger.logVerbose("Ignoring line "+(rowNum+1)+
                                              " because no groups are specified for " +
                                              "user " + table.getCell(rowNum, 0) + ".");
                        }
                        else
                        {
                            String[] userGroups = new String[table.getColumnCount(rowNum)-1];
                            for (int colNum=0; colNum<userGroups.length; colNum++)
                            {
                                userGroups[colNum] = table.getCell(rowNum, colNum+1);
                            }
                            groupsForUsers.put(table.getCell(rowNum, 0), userGroups);
                        }
                    }
                }
            }
        }

        // Marks the server initialized only after the providers, tracker and group table are in
        // place.
        setInitialized();

        // If there are synch files to create at startup, create them
        // now.
        String synchFiles = System.getProperty("fxc.synch.files");
        // fxc.synch.files is a semicolon-separated list of paths. Each is created if absent, and
        // StringTokenizer skips empty tokens, so "a;;b" creates two files. A failure is logged
        // without stopping the rest.
        if (synchFiles != null && !synchFiles.equals(""))
        {
            StringTokenizer toker = new StringTokenizer(synchFiles, ";");
            while (toker.hasMoreTokens())
            {
                File syncher = new File(toker.nextToken());
                try
                {
                    syncher.createNewFile();
                }
                catch (Exception exc)
                {
                    Logger.logBug("Could not create synch file \""+
                                  syncher+"\"; skipping file.", exc);
                }
            }
        }
    }
    // DepictableServer


    protected class BasicReceiver implements DepictableReceiver {


        /**
         * As an inner class the receiver reads the server's parameters, items and
         * loopLengthTracker directly, so it needs no state of its own.
         */
        public BasicReceiver() {
        }


        /* Interface Methods ........................................... */

        public void receiveDepictable(long requestKey, boolean isMap,
                                      int frameIndex, Depictable depict) {
            // Each depictable passes four checks in turn: tracker state, frame range, request
            // existence and duplicate legend. Only then is it written into its request as a
            // one-slot modification.
            HashMap params = parameters();
            ArrayList requests = items();
            int effectiveIndex = 0;

            // Make sure we only send the current frame range
            int currentLoopLength;
            synchronized (loopLengthTracker)
            {
                // Any loop length increase the main provider has not yet acknowledged stops every
                // depictable here, whatever its frame.
                if (loopLengthTracker.unacknowledgedIncreasesPending() > 0)
                {
                    // The depictable was loaded for an older loop length
                    Logger.logDebug("Received obsolete depictable which will not be forwarded "+
                                    "to clients (loop length has increased at least once.");
                    return;
                }
                currentLoopLength = ((Integer)params.get(LOOP_LENGTH_PARAMETER)).intValue();
                int receivedLoopLength = loopLengthTracker.getEffectiveLoopLength();
                // When the loop in effect is longer than the current one, frames shift down by the
                // difference so the last frames line up. With 12 in effect and 8 current, frame 11
                // becomes 7 and frame 5 becomes 1, while frame 2 becomes -2 and is dropped.
                if (receivedLoopLength > currentLoopLength)
                {
                    effectiveIndex = frameIndex - (receivedLoopLength-currentLoopLength);
                    if (effectiveIndex < 0)
                    {
                        Logger.logDebug("Received obsolete depictable which will not be forwarded "+
                                        "to clients (loop length in effect is "+receivedLoopLength+
                                        ", while latest loop length is "+currentLoopLength+").");
                        return;
                    }
                }
                else
                {
                    effectiveIndex = frameIndex;
                }
            }

            // currentLoopLength was read inside the lock, so this range check uses the same value
            // as the shift; with no shrink and length 8, frame 8 or above is dropped.
            if (effectiveIndex >= currentLoopLength)
            {
                Logger.logDebug("eceived depictable for index "+effectiveIndex+
                                ", but loop length is "+currentLoopLength+", so ignoring.");
                return;
            }

            // If we received this before a clear (for example), then we must
            // ignore it
            int index = requests.indexOf(new DepictablesRequest(requestKey));
            // indexOf compares a request built from the key alone against the items, so a request
            // removed or cleared since the load began is not found and its depictable is dropped.
            if (index == -1)
            {
                Logger.logDebug("Received depictable for depict key "+requestKey+
                                ", but request with this key cannot be "+
                                "found, so ignoring.");
                return;
            }
            DepictablesRequest match = (DepictablesRequest)requests.get(index);

            // refKey is the request's map key; it decides whether products are duplicate-checked
            // and is copied into the modification.
            long refKey = match.getMapKey();

            // Ignore a depictable identical to the one already cached; products
            // with a map key of -2 or -3 are not checked
            Depictable oldDepict = null;
            // Maps are always checked against the cached map at this index; an equal legend counts
            // as the same depictable.
            if (isMap)
            {
                oldDepict = match.getMapDepictable(effectiveIndex);
            }
            else if (refKey != -2L && refKey != -3L)
            {
                oldDepict = match.getDepictable(effectiveIndex);
            }
            if (oldDepict != null &&
                oldDepict.getLegend().equals(depict.getLegend()))
            {
                Logger.logDebug("Received depictable for depict key "+requestKey+
                                " index "+effectiveIndex+", but depictable is "+
                                "the same as what is already at this index "+
                                "for this request, so ignoring.");
                return;
            }

            // The modification carries an array of the current loop length with only this index
            // filled, placed as the map array or the product array depending on isMap, and is
            // applied with DEPICTABLE_CHANGE.
            Depictable[] depictArr = new Depictable[currentLoopLength];
            depictArr[effectiveIndex] = depict;

            DepictablesRequest modification;
            if (isMap)
            {
                modification = new DepictablesRequest(requestKey,
                                                      refKey,
                                                      null,
                                                      depictArr);
            }
            else
            {
                modification = new DepictablesRequest(requestKey,
                                                      refKey,
                                                      depictArr,
                                                      null);
            }

            // The origin is null, since these Depictables did not come
            // from a client.
            Logger.logVerbose("New " + depict + " being cached.");
            modify(null, modification, DepictablesRequest.DEPICTABLE_CHANGE);
        }
        // receiveDepictable


        public void finishedWithLoad(long requestKey, boolean isMap,
                                     int status) {
            // Only a failed load changes state: a status other than COMPLETE sends a key-only
            // request with DEPICTABLE_ERROR through modify with a null origin.
            Logger.logDebug("Load of " + requestKey +
                            (isMap ? " map " : " product ") +
                            (status == COMPLETE
                             ? "completed successfully." : " encountered an error."));

            // On a failed load, remove the request for all clients
            if (status != COMPLETE)
            {
                DepictablesRequest dummyRequest = new DepictablesRequest(requestKey);

                modify(null, dummyRequest, DepictablesRequest.DEPICTABLE_ERROR);
            }
        }
        // finishedWithLoad


        public void finishedWithUnload(long requestKey, boolean isMap) {
            // This and the remaining callbacks only log; ComprehensiveReceiver overrides
            // startingWithLoopLengthSet to feed the tracker.
            Logger.logDebug("Unload of " + requestKey + " completed.");
        }
        // finishedWithUnload


        public void startingWithLoopLengthSet(int latestValue) {
            Logger.logDebug("Loop length will be set to " + latestValue + ".");
        }
        // startingWithLoopLengthSet


        public void finishedWithLoopLengthSet(int latestValue) {
            Logger.logDebug("Loop length set to " + latestValue + ".");
        }
        // finishedWithLoopLengthSet


        public void finishedWithFrameIndexSet(int latestValue) {
            Logger.logDebug("Frame index set to " + latestValue + ".");
        }
        // finishedWithFrameIndexSet


        public void finishedWithScaleSet(String newScale) {
            Logger.logDebug("Scale set to " + newScale + ".");
        }
        // finishedWithScaleSet


        public void finishedWithWFOSet(String newWFO) {
            Logger.logDebug("WFO set to " + newWFO + ".");
        }
        // finishedWithWFOSet


        public void finishedWithLoadModeSet(String newLoadMode) {
            Logger.logDebug("Load mode set to " + newLoadMode + ".");
        }
        // finishedWithLoadModeSet



        public void finishedWithReset() {
            Logger.logDebug("Reset complete.");
        }
        // finishedWithReset


    }
    // class BasicReceiver


    protected class ComprehensiveReceiver extends DepictableServer.BasicReceiver {


        /**
         * Used for the main provider only, so its acknowledgments alone decide when
         * receiveDepictable resumes after a loop length increase.
         */
        public ComprehensiveReceiver() {
            super();
        }


        /* Interface Methods ........................................... */

       /**
        * Acknowledge the loop length change to the tracker.
        *
        * @param newLength the new loop length
        */
        public void startingWithLoopLengthSet(int newLength) {
            // This is the only call to changeAcknowledged in the class, the counterpart of
            // changeInitiated in the loop length branch of performPostActionTasks;
            // receiveDepictable drops depictables while unacknowledgedIncreasesPending is above
            // zero.
            loopLengthTracker.changeAcknowledged(newLength);
        }
        // startingWithLoopLengthSet


    }
    // class ComprehensiveReceiver
}
// DepictableServer
