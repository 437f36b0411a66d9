package fsl.tools.glyph;

import java.awt.Graphics;
import java.awt.Point;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.TimeZone;

/**
 * The <code>ApproachLine</code> class represents a variation of a line
 * that denotes an approach rendered in a display format.
 */
public class ApproachLine extends Line {
    /**
     * The hashmap key identifying the time this approach line was created (first seen).
     */
    public static final String FRAME_TIME = "frameTime";

    /**
     * The hashmap key identifying the starting time of the approach.
     */
    public static final String START_TIME = "startTime";

    /**
     * The hashmap key identifying the ending time of the approach.
     */
    public static final String END_TIME = "endTime";

    /**
     * The hashmap key identifying the number of frames of the approach.
     */
    public static final String NUMBER_OF_FRAMES = "numFrames";

    /**
     * The hashmap key identifying the text description of the approach.
     */
    public static final String TEXT_DESCRIPTION = "textDescription";

    /**
     * The set of allowable editing actions.
     */
    protected static final EnumSet<Glyph.EditingAction> ALLOWABLE_EDITS = EnumSet.of(Glyph.EditingAction.COLOR, Glyph.EditingAction.DURATION);

    /**
     * Get the date from a hash map, given a key.
     * @param key  the key
     * @param ht  the hash map
     * @return  the date, if found and of the correct type; <code>null</code> otherwise
     */
    protected static Date getTimeStamp(String key, HashMap<String, Object> ht) {
        Object dt = ht.get(key);
        if (dt != null && dt instanceof Date) {
            return (Date) dt;
        } else {
            return null;
        }
    }

    /**
     * Get the number of frames from a hash map.
     * @param ht  the hash map
     * @return  the number of frames, if available and properly typed; <code>0</code> otherwise
     */
    protected static int getNumberOfFrames(HashMap<String, Object> ht) {
        Object obj = ht.get(NUMBER_OF_FRAMES);
        if (obj != null && obj instanceof Integer) {
            int nf = ((Integer) obj).intValue();
            return nf < 0 ? 0 : nf;
        } else {
            return 0;
        }
    }

    /**
     * Get the duration in a hash map with specific configuration actions.
     * @param cfgActions  the configuration actions
     * @return  the duration value, if it is a valid value; <code>0</code> otherwise
     */
    protected static int getDuration(HashMap<String, ConfigAction> cfgActions) {
        ChoiceAction chcAct = getChoiceAction("duration", cfgActions);
        if (chcAct == null) {
            // no duration setting available
            return 0;
        } else {
            return convertStringToInteger(chcAct.getValue(), 0, 360000, 0);
        }
    }

    /**
     * The creation time for an arrival.
     */
    protected Date frameTime;

    /**
     * The starting time for the arrival.
     */
    protected Date startTime;

    /**
     * The final time for the arrival.
     */
    protected Date endTime;

    /**
     * The number of frames for the arrival.
     */
    protected int numFrames;

    /**
     * The text description for the arrival.
     */
    protected String textDescription;

    /**
     * The duration of the approach in minutes.  This is specifically an override for the arrival duration.
     */
    protected int duration;

    /**
     * Creates an approach line.  The hash map will contain arbitrary key-value pairs (e.g.,
     * frameTime --> java.util.Date, startTime --> java.util.Date, etc.).
     * @param properties  the approach line properties
     * @param cfgActions  the settable configuration actions for the approach line
     */
    public ApproachLine(HashMap<String, Object> properties, HashMap<String, ConfigAction> cfgActions) {
        super(properties, cfgActions);

        frameTime = getTimeStamp(FRAME_TIME, properties);
        startTime = getTimeStamp(START_TIME, properties);
        endTime = getTimeStamp(END_TIME, properties);
        numFrames = getNumberOfFrames(properties);

        textDescription = (String) properties.get(TEXT_DESCRIPTION);

        duration = getDuration(cfgActions);
    }

    /**
     * Overrides equals to check for like content.
     * @param obj  the other approach to check, if it is an approach
     * @return  <code>true</code> if all of the vital characteristics are equal; <code>false</code> otherwise
     */
    @Override
    public boolean equals(Object obj) {
        return super.equals(obj) && obj instanceof ApproachLine
                && frameTime.equals(((ApproachLine) obj).frameTime)
                && startTime.equals(((ApproachLine) obj).startTime)
                && endTime.equals(((ApproachLine) obj).endTime)
                && numFrames == ((ApproachLine) obj).numFrames
                && textDescription.equals(((ApproachLine) obj).textDescription)
                && duration == ((ApproachLine) obj).duration;
    }

    /**
     * Gets an internal description of the override, built from the text description,
     * the color, the frame time and the duration of the arrival.
     * @return  the description key for the specific approach
     */
    public String getOverrideDescription() {
        java.text.SimpleDateFormat dateFmt = new java.text.SimpleDateFormat("yyyyMMdd_HHmm");
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        return textDescription + ", "
                + (this.color.getRed() < 16 ? "0" : "") + Integer.toHexString(this.color.getRed()).toUpperCase()
                + (this.color.getGreen() < 16 ? "0" : "") + Integer.toHexString(this.color.getGreen()).toUpperCase()
                + (this.color.getBlue() < 16 ? "0" : "") + Integer.toHexString(this.color.getBlue()).toUpperCase()
                + ", " + dateFmt.format(this.frameTime)
                + ", " + this.duration;
    }

    /**
     * Gets a string representation of the times and frames.
     * @return  the string representation of the times and frames
     */
    public String getTimesAndFrames() {
        java.text.SimpleDateFormat dateFmt = new java.text.SimpleDateFormat("yyyyMMdd_HHmm");
        dateFmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFmt.format(startTime) + " " + dateFmt.format(endTime) + " " + numFrames;
    }

    /**
     * Get the duration of the approach in minutes.
     * @return  the duration in minutes
     */
    public int getDuration() {
        return duration;
    }

    /**
     * Get the maximum duration in minutes that this overridden approach should be able to assume.
     * @return  the maximum duration in minutes
     */
    public int getMaxDuration() {
        return (int)((endTime.getTime() - frameTime.getTime()) / (1000 * 60));
    }

    /**
     * Set the approach duration in minutes.
     * @param val  the override approach duration in minutes
     */
    public void setDuration(int val) {
        duration = val;
    }

    /**
     * Start the editing action.  The editing action has been prepared but not yet
     * dispatched to the implementation.  At this point, the graph can take some
     * preliminary action based on the mouse controls to prepare for the edit action.
     * @param action  the prepared editing action
     * @param cfgAction  the configuration action for the edit
     * @param mouseEvent  the mouse event that provoked the action
     * @param graphics  the graphics interface to the canvas
     * @param coordMgr  the coordinate interface to the canvas
     * @return true if the editing action has been completed; false otherwise
     */
    @Override
    public boolean startEdit(Glyph.EditingAction action, ConfigAction cfgAction, MouseEvent mouseEvent, Graphics graphics, CoordConverter coordMgr) {
        if (action == Glyph.EditingAction.DURATION) {
            setDuration(convertStringToInteger(((ChoiceAction) cfgAction).getValue(), 0, getMaxDuration(), 0));
            return false;
        } else {
            return super.startEdit(action, cfgAction, mouseEvent, graphics, coordMgr);
        }
    }

    /**
     * Gets the valid editing actions that this arrival is allowed to receive.
     * @return  the set of allowable edits
     */
    @Override
    protected Set<Glyph.EditingAction> getValidEditingActions() {
        return ALLOWABLE_EDITS;
    }

    /**
     * A class that is allowed to override the standard dynamic configuration action
     * that is generated will be given a chance to alter it.
     * @param action  the editing action
     * @param defAction  the default action to return if no other actions are to be used
     * @param mouseEvent  the point of the mouse event that provoked the state change/edit
     * @param graphics  the graphics object
     * @param coordMgr  the coordinate manager
     * @param allowDefault  <code>true</code> if the default action is acceptable; <code>false</code> if the default should not be used
     * @return  the dynamic configuration action, <code>null</code> is returned if the action is unavailable or invalid.
     */
    @Override
    protected ConfigAction getConfiguredEditingAction(Glyph.EditingAction action, ConfigAction defAction, Point mouseEvent, Graphics graphics, CoordConverter coordMgr, boolean allowDefault) {
        if (action == Glyph.EditingAction.DURATION) {
            ChoiceAction chcAct = (ChoiceAction) defAction.clone();
            chcAct.setValue(Integer.toString(duration));
            return chcAct;
        } else {
            return super.getConfiguredEditingAction(action, defAction, mouseEvent, graphics, coordMgr, allowDefault);
        }
    }
}
