/*
 * Runs a server process sharing movable points among clients, built on MarkerServer with no
 * parameters of its own; main sets up logging, builds the server at the addresses taken from the
 * arguments, then hands the server to a standard input processor on the same thread.
 */
package fsl.tools.point;

import fsl.net.Address;
import fsl.tools.MarkerServer;
import fsl.util.Logger;
import fsl.util.StandardInputProcessor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A server that shares movable points among clients, and keeps them on
 * disk.
 */
@SuppressWarnings("unchecked")
public class PointServer extends MarkerServer {

    public static final String TYPE_NAME = "point";

    /**
     * The three arrays are parallel (name, class, value per parameter); all are empty.
     */
    private static final String[] PARAMETER_NAMES = { };
    private static final Class[] PARAMETER_CLASSES = { };
    private static final Serializable[] PARAMETER_VALUES = { };

    public static void main(String args[]) {

        Logger.initialize(TYPE_NAME, System.getProperty("fxc.home", "../../..") + "/fsl/data/logs");

        ArrayList addresses = getAddresses(args);

        PointServer mrs = null;
        try {
            mrs = new PointServer(addresses);
        } catch (Exception e) {
            Logger.logBug("Error creating PointServer.", e);
            // Exiting here keeps the input processor from ever getting a null server.
            System.exit(1);
        }
        Logger.logDebug("Point server ready for clients.");

        StandardInputProcessor sip = new StandardInputProcessor(mrs);
        sip.run();
    }

    /**
     * Create a PointServer at the given addresses.
     */
    public PointServer(ArrayList<Address> addresses) throws Exception {

        super(addresses, TYPE_NAME, MovablePoint.class, PARAMETER_NAMES, PARAMETER_CLASSES, PARAMETER_VALUES);
    }

    protected String getMarkerType() {

        return TYPE_NAME;
    }
}
