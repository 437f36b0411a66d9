/*
 * Manages the client's baselines and keeps their distance-and-bearing display in step with a
 * toggle. The value can come from local toggle events or from set actions received by broadcast.
 * Each change is pushed to every baseline under a lock on the item list, then the display is
 * repainted and the markers saved.
 */
package fsl.tools.baseline;

import fsl.broadcast.BroadcastParticipant;
import fsl.gui.ComponentManager;
import fsl.tools.MarkerClient;
import fsl.tools.MarkerClientUser;
import fsl.tools.PersistentGlyphList;
import fsl.tools.scribble.ScribbleCoordConverter;
import fsl.util.DisplayProperties;

import java.awt.Point;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * A container for baselines that tracks their drawing location. A
 * baseline typically has only two points, even though it has the same
 * drawing capabilities as other markers.
 */
@SuppressWarnings("unchecked")
public class BaselineClient extends MarkerClient implements BaselineCommandUser {

    private static final String[] NAMES = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J" };

    private ComponentManager componentManager;
    /**
     * Starts as modify and is not reassigned in this class.
     */
    private String editMode = B_SELECT_MODIFY;

    /**
     * Applies the current toggle state to baselines the superclass has already loaded.
     */
    public BaselineClient(PersistentGlyphList pGList,MarkerClientUser msu, JPanel drawArea, DisplayProperties dpIn,
                          ComponentManager componentManagerIn, String localizationName) throws Exception {

        super("baseline",pGList,msu, drawArea, dpIn, localizationName);
    
        componentManager = componentManagerIn;

        boolean showDistanceBearing = componentManager.getToggle(B_SHOW_DISTANCE_BEARING_TOGGLE);
        ArrayList lineItems = items();
        synchronized (lineItems) {
            for (int i=0;i<lineItems.size();i++) {
                ((Baseline)lineItems.get(i)).setShowDistanceBearingInfo(showDistanceBearing);
            }
        }
    }

    /**
     * No tooltip text is offered for baselines.
     */
    public String getDescriptiveTextFor(Point point, int type, ScribbleCoordConverter cc) {

        return null;
    }

    /**
     * Returns false for every command, so none is treated as handled here.
     */
    public boolean handleCommandEvent(String commandName, Object source) {

        // Baselines cannot be cleared.
        return false;
    }

    /**
     * The toggle is applied locally and, through doSet, passed on as a setting.
     */
    public boolean handleToggleEvent(String toggleName, boolean value,
                                     Object source) {

        if (toggleName.equals(B_SHOW_DISTANCE_BEARING_TOGGLE)) {
            setShowDistanceBearing(value,true);
        }
        else 
            return false;

        return true;
    }
    /**
     * Only the modify mode is accepted. Add, delete or any other choice returns false, and
     * editMode is left unchanged either way.
     */
    public boolean handleChoiceEvent(String choiceName, String value,
                                     Object source) {
        if (choiceName.equals(B_SELECT_CHOICE)) {
            if (!value.equals(B_SELECT_MODIFY))
                return false;
        }
        else 
            return false;

        return true;
    }

    /**
     * Activating enables every component with the baseline prefix; deactivating leaves them as
     * they are.
     */
    public void setActive(boolean active) {

        super.setActive(active);

        if (active) {
            componentManager.setAllEnabled(PREFIX, true);
        }
    }

    protected String getLegend() {

        return "Interactive Baselines";
    }

    protected String getMarkerType() {

        return "baseline";
    }

    /**
     * Add maps to 1, modify to 2 and anything else to 3; since editMode stays at modify, this
     * gives 2.
     */
    protected int getEditMode() {

        return editMode.equals(B_SELECT_ADD) ? 1 : editMode.equals(B_SELECT_MODIFY) ? 2 : 3;
    }

    /**
     * A received setting is applied with doSet false, so it is not sent back out.
     */
    protected void performPostActionTasks(BroadcastParticipant.Action action) {

        super.performPostActionTasks(action);

        if ((action instanceof BroadcastParticipant.SetAction) && ((BroadcastParticipant.SetAction)action).getName().equals(BaselineServer.SHOW_DISTANCE_BEARING_PARAMETER)) {
            setShowDistanceBearing(((Boolean)((BroadcastParticipant.SetAction)action).getValue()).booleanValue(),false);
        }
    }

    protected void setShowDistanceBearing(boolean showDistanceBearing,boolean doSet) {

        ArrayList lineItems = items();
        synchronized (lineItems) {
            for (int i=0;i<lineItems.size();i++)
                ((Baseline)lineItems.get(i)).setShowDistanceBearingInfo(showDistanceBearing);
        }

        display.repaint();

        saveMarkers();

        // The name sent matches BaselineServer.SHOW_DISTANCE_BEARING_PARAMETER, which
        // performPostActionTasks checks for.
        if (doSet) set("show distance bearing", new Boolean(showDistanceBearing));
    }
}
