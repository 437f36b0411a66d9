package fsl.util;

/**
 * holds the version of this build of FXC.  The serializing version number is
 * stamped into every network address and must be the same in every process
 * that talks to another; change it whenever a class sent over the network
 * changes.
 */
public final class Version {
	private static final String VERSION = "1.0";

	private static final long SERIALIZING_VERSION_NUMBER = 1L;

	private Version() {
	}

	/**
	 * Returns the version of this build, for display.
	 */
	public static String getVersion() {
		return VERSION;
	}

	/**
	 * Returns the number that identifies the network message formats of
	 * this build.
	 */
	public static long getSerializingVersionNumber() {
		return SERIALIZING_VERSION_NUMBER;
	}
}
