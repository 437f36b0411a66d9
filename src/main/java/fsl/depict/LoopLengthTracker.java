package fsl.depict;

import fsl.util.AcknowledgementTracker;
import fsl.util.Logger;

/**
 * Class that tracks, determines the effective loop length, and allows for new
 * loop length values to be acknowledged.
 *
 */
public class LoopLengthTracker
{
    /**
     * Number of unacknowledged loop length increases.
     */
    protected int numUnacknowledgedIncreases;


    /**
     * Object that tracks the acknowledgment of this loop length.
     */
    protected AcknowledgementTracker<Integer> tracker;


    /**
     * Main constructor. The number of unacknowledged increases is 0.
     *
     * @param initialLoopLength The length of the loop at construction time.
     */
    public LoopLengthTracker(int initialLoopLength)
    {
        numUnacknowledgedIncreases = 0;
        tracker = new AcknowledgementTracker<Integer>(initialLoopLength);
    }


    /**
     * Return the effective loop length; i.e. the one that is in place.
     *
     * @return The effective loop length.
     */
    public int getEffectiveLoopLength()
    {
        return tracker.getEffectiveState();
    }


    /**
     * Return the latest loop length change that has been reported.
     *
     * @return The latest loop length change that has been reported.
     */
    public int getLatestLoopLength()
    {
        return tracker.getLatestState();
    }


    /**
     * Return the number of loop length changes that are not acknowledged.
     *
     * @return The number of unacknowledged loop length changes.
     */
    public int unacknowledgedChangesPending()
    {
        return tracker.unacknowledgedChangesPending();
    }


    /**
     * Return the number of unacknowledged increases that are pending.
     *
     * @return The number of unacknowledged increases.
     */
    public int unacknowledgedIncreasesPending()
    {
        return numUnacknowledgedIncreases;
    }


    /**
     * Queue a change request, having noted this loop length and the source of
     * the notification that it exists.
     *
     * @param newLoopLength The new loop length.
     * @param source The source of the new loop length.
     */
    public synchronized void changeInitiated(int newLoopLength, Object source)
    {
        Logger.logDebug("Before processing new loop length setting, there " +
            "are " + unacknowledgedChangesPending() + " loop length change(s) " +
            "found to be unacknowledged, loop length in effect is " +
            getEffectiveLoopLength() + ", and the number of loop " +
            "length increases is " + unacknowledgedIncreasesPending() + ".");
        if(getLatestLoopLength() < newLoopLength)
        {
            numUnacknowledgedIncreases++;
        }
        tracker.changeInitiated(newLoopLength, source);
        Logger.logDebug("After processing new loop length setting, there " +
            "are " + unacknowledgedChangesPending() + " loop length change(s) " +
            "found to be unacknowledged, loop length in effect is " +
            getEffectiveLoopLength() + ", and the number of loop " +
            "length increases is " + unacknowledgedIncreasesPending() + ".");
    }


    /**
     * Acknowledge this loop length change. There must be a change request,
     * and the next requested loop length must match the one provided in this
     * method argument.
     *
     * @param newLoopLength The new loop length that is being acknowledged.
     * @return Whether or not the loop length was matched to a change request.
     */
    public synchronized boolean changeAcknowledged(int newLoopLength)
    {
        Logger.logDebug("There are " + unacknowledgedChangesPending() +
            " loop length change(s) found to be unacknowledged, loop length" +
            " in effect is " + getEffectiveLoopLength() + ", " +
            "and the number of loop length increases is " +
            unacknowledgedIncreasesPending() + ".");
        if((unacknowledgedChangesPending() == 0) ||
            (tracker.getNextState() != newLoopLength))
        {
            Logger.logDebug("Cannot acknowledge change because it " +
                "cannot be found in the unacknowledged list.");
            return false;
        }
        if(newLoopLength > getEffectiveLoopLength())
        {
            // An increase is being acknowledged.
            numUnacknowledgedIncreases--;
        }
        tracker.changeAcknowledged(newLoopLength);
        Logger.logDebug("Having processed new length, there are now " +
            unacknowledgedChangesPending() + " loop length change(s) " +
            "that are still unacknowledged, loop length in effect " +
            "is now " + getEffectiveLoopLength() + ", and " +
            "the number of loop length increases is now " +
            unacknowledgedIncreasesPending() + ".");
        return true;
    }


    /**
     * Reset the loop length to a specific value and clear any unacknowledged
     * change request. Resets the number of unacknowledged increases to 0.
     *
     * @param resetValue Value to which to reset this loop length.
     */
    public synchronized void reset(int resetValue)
    {
        numUnacknowledgedIncreases = 0;
        tracker.reset(resetValue);
    }
}
