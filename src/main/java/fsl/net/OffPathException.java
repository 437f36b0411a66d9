package fsl.net;

/**
 * A simple exception class that indicates that a repeater was unable to
 * deliver a message to a target because there was no path from it to the
 * target.
 */
public class OffPathException extends MessageDeliveryTargetException
{

    /**
     * Creates a new off path exception with the given failure point and
     * target.
     */
    public OffPathException(Address failurePoint, Address target)
    {

        super(failurePoint, target);

    }

    /**
     * Returns a message-cannot-be-delivered exception message.
     */
    public String toString()
    {

        return "message intended for " + target + " is off path (discovered by " + failurePoint + ")";

    }

}
