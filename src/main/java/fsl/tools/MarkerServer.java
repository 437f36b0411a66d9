package fsl.tools;

import fsl.broadcast.BroadcastItem;
import fsl.broadcast.BroadcastParticipant;
import fsl.broadcast.BroadcastServer;
import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.util.Logger;
import fsl.util.StandardInputReceiver;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 *  This is an abstract (do not use directly) server for the general
 *  markers work.  Most of the functionality is common to all
 *  marker tools.  However a lot of configuration work is done elsewhere.
 */
public abstract class MarkerServer extends BroadcastServer
    implements StandardInputReceiver {
    protected PersistentGlyphList persistentList = null;
    // An object that manages saving and restoring marker lists from disk.


    public MarkerServer(ArrayList<Address> masterAddresses,
        String serverName, Class markerClass, String[] serverKeys,
        Class[] serverClasses, Serializable[] serverConfigs)
        throws Exception {
        super(masterAddresses, serverName,
            System.getProperty("fxc.identifier"),
            markerClass, serverKeys, serverClasses,
            serverConfigs);

        // Get the saved list.  If not found, get the default list and
        // save that as well.

        persistentList =
            PersistentGlyphList.create(
                new File(System.getProperty("fxc.home", "../../../") +
                    "/fsl/data/state/" + getMarkerType() +
                    System.getProperty("fxc.file.id", "") +
                    "Server.state"));
        if (persistentList.get().size() == 0) {
            Logger.logVerbose("Could not find " + getMarkerType() +
                " values; " +
                "using defaults instead.");
            PersistentGlyphList defaultHolder =
                PersistentGlyphList.create(
                    new File(System.getProperty("fxc.home", "../../../") +
                        "/fsl/data/state/" + getMarkerType() +
                        "Default.state"));

            if (defaultHolder.get().size() == 0)
                Logger.logProblem("Could not find default " +
                    getMarkerType() + " values.");
            else
                persistentList.set(defaultHolder.get());
        }

        setInitialized();

        // The saved markers are added only once the broadcast server
        // is fully initialized.
        ArrayList list = persistentList.get();
        for (int i = 0; i < list.size(); i++)
            add(null, (BroadcastItem)list.get(i));
    }

    public void standardInputClosed()
    {
        finish();
    }




    /**
     *  Returns the name of this kind of marker.
     *
     *  @return A String with the name of this kind of marker.
     */
    protected abstract String getMarkerType();



    protected boolean canClientRegister(Address client, ClientInfo info)
    {
        return true;
    }

    protected boolean isActionAllowed(Address client, BroadcastParticipant.Action action)
    {
        return ! (action instanceof BroadcastParticipant.ModificationAction) &&
        ! (action instanceof BroadcastParticipant.MultipleReorderAction);
    }

    protected boolean shouldBroadcast(Address invoker, BroadcastParticipant.Action action)
    {
        return true;
    }

    protected void performPostActionTasks(Address invoker, BroadcastParticipant.Action action)
    {
        if (action instanceof BroadcastParticipant.AdditionAction || action instanceof
            BroadcastParticipant.ReplacementAction ||
            action instanceof BroadcastParticipant.RemovalAction || action instanceof
            BroadcastParticipant.ClearAction) {

            // To do this, you must lock first on the list before performing
            // any operation on it!

            ArrayList list = items();
            synchronized(list) {
                if (! persistentList.set(list))
                    Logger.logProblem("Could not save " + getMarkerType() +
                        " to disk.");
            }
        }
    }
}
