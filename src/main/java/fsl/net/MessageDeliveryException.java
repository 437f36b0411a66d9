package fsl.net;

/**
 * An exception that occurs while attempting to deliver a message.
 */
public abstract class MessageDeliveryException extends MessageException
{

    /**
     * The point in the path at which the failure occurred (this is usually
     * also where it was discovered).
     */
    protected Address failurePoint;

    /**
     * Creates a new delivery exception with the given failure point.
     */
    public MessageDeliveryException(Address failurePoint)
    {

        this.failurePoint = failurePoint;

    }

    /**
     * Returns the point in the path at which the failure occurred.
     */
    public Address getFailurePoint()
    {

        return failurePoint;

    }

}
