package fsl.net;

/**
 * An exception that occurs while attempting to deliver a message.  This
 * class gives such exceptions the ability to produce descriptions tailored
 * to the situation.
 */
public abstract class MessageException extends Exception
{

    /**
     * Returns a description of the exception appropriate for end-users.
     *
     * Connecting refers to whether or not this is an initial connection or
     * an ongoing communication attempt (e.g. getting a new graph).  Role
     * is the role of the destination machine of the failed transmission attempt
     * (e.g. "server").
     */
    public String getDescription(boolean connecting, String role)
    {

        return toString();

    }

}
