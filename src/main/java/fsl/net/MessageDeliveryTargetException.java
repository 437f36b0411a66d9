package fsl.net;

/**
 * An exception that occurs while attempting to deliver a message to one of
 * its targets.
 */
public abstract class MessageDeliveryTargetException extends MessageDeliveryException
{

    /**
     * The address of the target to which delivery was to be attempted.
     */
    protected Address target;

    /**
     * Creates a new delivery exception with the given failure point and
     * target.
     */
    public MessageDeliveryTargetException(Address failurePoint, Address target)
    {

        super(failurePoint);
        this.target = target;

    }

    /**
     * Returns the address of the target at which delivery should have occurred.
     */
    public Address getTarget()
    {

        return target;

    }

}
