/*
 * Adapts a ByteBuffer to the InputStream interface, reading from its current position up to its
 * limit and advancing the buffer's own position. The constructor marks the starting position, so
 * reset without a prior mark returns there. mark and reset use the buffer's mark and ignore
 * readlimit. Closing does nothing, and the buffer stays usable.
 */
package fsl.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

// =====================================================================================
public class ByteBufferInputStream extends InputStream
    {
    // =================================================================================
    // Data members

    protected ByteBuffer buffer;

    // =================================================================================
    // Constructor, with a byte buffer

    public ByteBufferInputStream(ByteBuffer buffer)
        {
        this.buffer = buffer;
        buffer.mark();
        }

    // =================================================================================
    // Basic methods

    public int read()
        { return buffer.hasRemaining()? (buffer.get() & 0xff) : -1; }

    /**
     * Masking with 0xff in read() returns a byte such as 0xFF as 255, keeping -1 free to signal
     * end of stream.
     */
    public int read(byte[] b, int off, int len)
        {
        if (b == null)
            throw new NullPointerException();
        // The off+len<0 test catches int overflow when both values are large.
        if (off<0 || off>b.length || len<0 || off+len>b.length || off+len<0)
            throw new IndexOutOfBoundsException();
        if (!buffer.hasRemaining())
            return -1;
        // Reads are clipped to what remains; a zero len with data remaining returns 0 without
        // touching the buffer.
        if (len > buffer.remaining())
            len = buffer.remaining();
        if (len > 0)
            buffer.get(b, off, len);
        return len;
        }

    public long skip(long n)
        {
        // A negative n leaves the position alone and is returned as is. Otherwise n is at most
        // remaining here, so the int cast keeps its value.
        if (n > buffer.remaining())
            n = buffer.remaining();
        if (n > 0)
            buffer.position(buffer.position() + (int)n);
        return n;
        }

    public int available()
        {
        return buffer.remaining();
        }

    // =================================================================================
    // Support for "mark" and "reset"

    public boolean markSupported()
        { return true; }

    public void mark(int readlimit)
        { buffer.mark(); }

    public void reset()
        { buffer.reset(); }

    // =================================================================================
    // Close

    public void close() throws IOException
        { }
    }
