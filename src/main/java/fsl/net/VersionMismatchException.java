/*
 * Reports that a message could not be delivered because one recipient on its route runs a
 * different serialization version, and records which recipient that was. getDescription checks
 * whether that recipient is one of the targets to choose between a server-side and a repeater-side
 * explanation for the user.
 */
package fsl.net;

public class VersionMismatchException extends MessageDeliveryTargetsException {

    protected Address mismatchedRecipient;

    public VersionMismatchException(Address sender, Address[] recipients,
        Address mismatchedRecipient) {
        super(sender, recipients);
        this.mismatchedRecipient = mismatchedRecipient;
    }

    public Address getMismatchedRecipient() {
        return this.mismatchedRecipient;
    }

    /**
     * Reads the version number from the recipient's URL, so this needs a non-null mismatched
     * recipient.
     */
    public String toString() {
        return "version mismatch with " + this.mismatchedRecipient + " (" +
            this.mismatchedRecipient.url.serializingVersionNumber + ") when " +
            "trying to send message sent to " + Address.toString(targets);
    }

    /**
     * Compares the mismatched recipient with each target using Address.equals; if none matches, it
     * is treated as a repeater on the route, and serverName is only inserted into the returned
     * text.
     */
    public String getDescription(boolean isClient, String serverName) {
        boolean mismatchedServer = false;
        for (int i = 0; i < this.targets.length; i++) {
            if (this.mismatchedRecipient.equals(this.targets[i])) {
                mismatchedServer = true;
                break;
            }
        }

        if (mismatchedServer) {
            return "A problem occurred while attempting to connect to the " +
                serverName + ".  The server is incompatible with this " +
                "client because they have different versions.\n\n" +
                "Please ensure that your FXC client software is of the " +
                "same version as that used by the server before attempting " +
                "to connect.";
        } else {
            return "A problem occurred while attempting to connect to the " +
                serverName + ".  The repeater (used to facilitate " +
                "communication between this client and the server) is " +
                "incompatible with this client because they have different " +
                "versions.\n\nPlease ensure that your FXC client software " +
                "is of the same version as that used by the server and any " +
                "intervening repeaters before attempting to connect.";
        }
    }

}
