package fsl.net;

/**
 * An exception that occurs while attempting to deliver a message to any
 * of its targets.
 */
public abstract class MessageDeliveryTargetsException extends MessageDeliveryException
{

    /**
     * The address of the targets to which delivery was to be attempted.
     */
    protected Address[] targets;

    /**
     * Creates a new delivery exception with the given failure point and
     * targets.
     */
    public MessageDeliveryTargetsException(Address failurePoint, Address[] targets)
    {

        super(failurePoint);
        this.targets = targets;

    }

    /**
     * Returns the addresses of the targets at which delivery should have
     * occurred.
     */
    public Address[] getTargets()
    {

        return targets;

    }

}
