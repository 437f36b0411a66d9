/*
 * Tracks state changes that must be confirmed in order. changeInitiated queues a change with an
 * object to wake. changeAcknowledged accepts only the oldest pending change, makes it the
 * effective state and calls notifyAll on that change's object. The change and notify lists stay
 * parallel, index for index, and reset empties both while setting a new effective state.
 */
package fsl.util;

import java.util.ArrayList;

// =====================================================================================
public class AcknowledgementTracker<E>
    {
    // =================================================================================
    // Data members

    protected E lastAcknowledged;
    protected ArrayList<E> unacknowledgedChanges;
    protected ArrayList<Object> toBeNotified;

    // =================================================================================
    // Constructor

    public AcknowledgementTracker(E lastAcknowledged)
        {
        this.lastAcknowledged = lastAcknowledged;
        unacknowledgedChanges = new ArrayList<E>();
        toBeNotified = new ArrayList<Object>();
        }

    // =================================================================================
    // Public methods

    public E getEffectiveState()
        {
        return lastAcknowledged;
        }

    public E getNextState()
        {
        if (unacknowledgedChanges.size() == 0)
            return null;
        else
            return unacknowledgedChanges.get(0);
        }

    /**
     * Returns the newest queued change, or the effective state when nothing is pending.
     */
    public E getLatestState()
        {
        synchronized(this)
            {
            if (unacknowledgedChanges.size() >0)
                return unacknowledgedChanges.get(unacknowledgedChanges.size() - 1);
            else
                return lastAcknowledged;
            }
        }

    public int unacknowledgedChangesPending()
        {
        return unacknowledgedChanges.size();
        }

    public synchronized void changeInitiated(E change, Object notifyObject)
        {
        unacknowledgedChanges.add(change);
        // Substituting the list itself gives null callers a sentinel that changeAcknowledged
        // recognises by identity.
        toBeNotified.add(notifyObject == null? toBeNotified : notifyObject);
            // the notified object needs to be non-null so that we can distinguish
            // from cases when nobody needs to be notified
        }

    public synchronized boolean changeAcknowledged(E lastAcknowledged)
        {
        // Only the head may be acknowledged, compared with equals. With A then B pending,
        // acknowledging B fails and leaves both queued.
        if ((unacknowledgedChanges.size() == 0)
          || !unacknowledgedChanges.get(0).equals(lastAcknowledged))
            {
            Logger.logDebug("Cannot acknowledge change because it cannot be found in the unacknowledged list.");
            return false;
            }
        else
            {
            unacknowledgedChanges.remove(0);
            this.lastAcknowledged = lastAcknowledged;
            // Removing from both lists at index 0 keeps each change paired with its notify object.
            Object notifyObject = toBeNotified.remove(0);
            if (notifyObject != toBeNotified)
                {
                // notifyAll requires holding the object's monitor, hence the nested synchronized
                // block.
                synchronized(notifyObject) { notifyObject.notifyAll(); }
                }
            return true;
            }
        }

    public synchronized void reset(E lastAcknowledged)
        {
        this.lastAcknowledged = lastAcknowledged;
        unacknowledgedChanges.clear();
        toBeNotified.clear();
        }
    }
