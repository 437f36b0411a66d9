package fsl.tools.baseline;

import fsl.net.Address;
import fsl.tools.MarkerServer;
import fsl.util.Logger;
import fsl.util.StandardInputProcessor;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A server that shares baselines among clients. A
 * baseline typically has only two points, even though it has the same
 * drawing capabilities as other markers.
 */
@SuppressWarnings("unchecked")
public class BaselineServer extends MarkerServer {

    public static final String TYPE_NAME = "baseline";

    // Client to server communication strings.
    public static final String SHOW_DISTANCE_BEARING_PARAMETER = "show distance bearing";

    private static final String[] PARAMETER_NAMES = { SHOW_DISTANCE_BEARING_PARAMETER };  
    private static final Class[] PARAMETER_CLASSES = { Boolean.class };
    private static final Serializable[] PARAMETER_VALUES = { new Boolean(false) };

    public static void main(String args[]) {

        Logger.initialize(TYPE_NAME, System.getProperty("fxc.home", "../../..") + "/fsl/data/logs");

        ArrayList addresses = getAddresses(args);

        BaselineServer mrs = null;
        try {
            mrs = new BaselineServer(addresses);
        } catch (Exception e) {
            Logger.logBug("Error creating BaselineServer.", e);
            System.exit(1);
        }
        Logger.logDebug("Baseline server ready for clients.");

        StandardInputProcessor sip = new StandardInputProcessor(mrs);
        sip.run();
    }

    /**
     * Create a BaselineServer at the given addresses.
     */
    public BaselineServer(ArrayList<Address> addresses) throws Exception {

        super(addresses, TYPE_NAME, Baseline.class, PARAMETER_NAMES, PARAMETER_CLASSES, PARAMETER_VALUES);
    }

    protected String getMarkerType() {

        return TYPE_NAME;
    }
}
