package fsl.net;

/**
 * Descriptive constants for networking code for the transceiver for the
 * Raw protocol.
 */
interface RawCommunicator
{

    /**
     * The size of an integer, in bytes.
     */
    public static final int INTEGER_SIZE =
        Integer.SIZE / Byte.SIZE;

    /**
     * The header (an integer) that subsequently sent raw messages must
     * match; otherwise, the connection is corrupt and must be closed,
     * in order to keep the buffer clean.
     */
    public static final Integer HEADER = 1234567890;

}
