package fsl.tools.scribble;

import fsl.broadcast.BroadcastParticipant;
import fsl.broadcast.BroadcastServer;
import fsl.net.Address;
import fsl.net.ClientInfo;
import fsl.tools.glyph.ChoiceAction;
import fsl.tools.glyph.Cursor;
import fsl.tools.glyph.Glyph;
import fsl.util.FXAAppInputProcessor;
import fsl.util.FXAApplication;
import fsl.util.Logger;
import fsl.util.StandardInputProcessor;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serves as the freehand input server for a collaboration with 
 * ScribbleEditor clients.
 */
public class ScribbleServer extends BroadcastServer implements FXAApplication  {

    /**
     * The type name by which scribble servers register themselves.
     */
    public static final String TYPE_NAME = "scribble";
    /**
     * The name of the cursor position parameter.
     */
    public static final String CURSOR_PARAMETER = "cursor position";
    /**
     * The name of the command parameter used to save a KMZ file.
     */
    public static final String SAVE_KMZ_COMMAND_PARAMETER = "save KMZ";
    /**
     * The cursor parameter's initial value and the cursor's starting location both use this point,
     * so they begin in agreement.
     */
    private static final ScribbleCoordinate CURSOR_LOCATION = new ScribbleCoordinate(-105.70835876464844, 38.97657775878906);
    /**
     * The names of the parameter that are registered by this server.
     */
    private static final String [] PARAMETER_NAMES = new String [] {CURSOR_PARAMETER, SAVE_KMZ_COMMAND_PARAMETER};
    /**
     * The types for each of the parameters.
     */
    private static final Class [] PARAMETER_CLASSES = new Class [] {ScribbleCoordinate.class, Boolean.class};
    /**
     * The initial values for each of the parameters.
     */
    private static final Serializable [] PARAMETER_VALUES = new Serializable [] {ScribbleServer.CURSOR_LOCATION, new Boolean(false)};

    /**
     * Indicates if this server is running as a managed FXA application, rather than as a standalone application.
     */
    private boolean fxaApp;
    /**
     * The cursor.
     */
    private Cursor cursor = null;
    private String dgmFileName = null;
    
    public static void main(String [] args) {
        boolean fxaApp = false;
        // When fxc.home is not set, logs go under "../../.." relative to the working directory.
        Logger.initialize("scribble", System.getProperty("fxc.home", "../../..") + "/fsl/data/logs");
        ArrayList<Address> addresses = getAddresses(args);

        // Create the server and launch it
        ScribbleServer server = null;
        try {
            server = new ScribbleServer(!fxaApp, addresses);
        }
        catch(Exception e) {
            // Without a server there is nothing to run, so the process exits with status 1.
            fsl.util.Logger.logBug("Error creating ScribbleServer.",e);
            System.exit(1);
        }
        Logger.logDebug("Scribble server ready for clients.");
        StandardInputProcessor standardInputProcessor = null;
        if (fxaApp) {
            standardInputProcessor = new StandardInputProcessor(server);
        }
        else
            standardInputProcessor = new FXAAppInputProcessor(server);
        // Enter the standard input processor's main user-interface event loop
        standardInputProcessor.run();   
    }

    public ScribbleServer(boolean fxaApp, ArrayList<Address> addresses) throws Exception {
        // The three parameter arrays are matched by index, so each name, type and initial value
        // must stay at the same position in all three.
        super(addresses, TYPE_NAME, System.getProperty("fxc.identifier"), Glyph.class, PARAMETER_NAMES, PARAMETER_CLASSES, PARAMETER_VALUES);
        HashMap<String, Cursor.Type> cursorAttributes = new HashMap<String, Cursor.Type>();
        cursorAttributes.put("cursorType", Cursor.Type.ARROW);
        HashMap<String,ChoiceAction> choiceActions = new HashMap<String,ChoiceAction>();
        // The default colour is stored as space-separated RGB components, which gives "255 255 0"
        // for yellow.
        choiceActions.put("color", new ChoiceAction("color", "Color", null,
                                                    Color.yellow.getRed() + " " + Color.yellow.getGreen() + " " + Color.yellow.getBlue()));
        choiceActions.put("size",
                          new ChoiceAction("size", "Size", null,
                                           Double.toString(1.0)));
        cursor = new Cursor(cursorAttributes, choiceActions);
        cursor.setLocation(CURSOR_LOCATION);
        this.fxaApp = fxaApp;
        // This comes last so the cursor and the flag are set before the server is marked
        // initialized.
        setInitialized();
    }
    public void scaleChanged(int scale) {
        fsl.util.Logger.logDebug("Scale changed to " + scale + ".");
        synchronized(items()) {
          
        }
    }
    public void loadModeChanged(int loadMode) {}
    public void makeVisible() {}
    public void dataExported(String filename) {}
  
    /**
     * Closing standard input shuts the server down.
     */
    public void standardInputClosed() { finish(); }
    
    protected boolean canClientRegister(Address address, ClientInfo clientInfo) { return true; } 
  
    /**
     * Clients may not modify items; every other kind of action is accepted.
     */
    protected boolean isActionAllowed(Address address, BroadcastParticipant.Action action) { return (!(action instanceof BroadcastParticipant.ModificationAction)); } 
    
    protected boolean shouldBroadcast(Address address, BroadcastParticipant.Action action) { return true; } 
    
    protected void performPostActionTasks(Address address, BroadcastParticipant.Action action) {
        if (action instanceof BroadcastParticipant.SetAction) {
            
            // When a client sets the cursor parameter, the server's own cursor is moved to match.
            if (((BroadcastParticipant.SetAction)action).getName().equals(CURSOR_PARAMETER)) {
                if (((BroadcastParticipant.SetAction)action).getName().equals(CURSOR_PARAMETER)) {
                    // Locking the cursor keeps this update from interleaving with other code that
                    // holds the same lock.
                    synchronized(cursor) {
                        // The cast relies on the cursor parameter being registered with
                        // ScribbleCoordinate as its type; a value of any other type would throw
                        // ClassCastException here.
                        cursor.setLocation((ScribbleCoordinate)((BroadcastParticipant.SetAction)action).getValue());
                    }
                }
            }
        }
        if (!fxaApp)
            return;
    }
}
