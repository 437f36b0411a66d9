/*
 * Collects written bytes in a ByteBuffer borrowed from a BufferManager, and returns buffers to it
 * instead of discarding them. When a write does not fit, a larger buffer is acquired, the written
 * bytes are copied over and the old buffer is released. getBuffer flips the buffer for reading,
 * reset empties it for reuse, and close hands it back, after which writes throw IOException.
 */
package fsl.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

// =====================================================================================
// This class provides a form of byte array output stream that will
// reuse byte arrays instead of putting them out for garbage collection
// and then reallocating them.

public class ByteBufferOutputStream extends OutputStream
    {
    // =================================================================================
    // Data members

    protected BufferManager bufferManager;
    /**
     * Position counts the bytes written until getBuffer flips it; null once closed.
     */
    protected ByteBuffer buffer;

    // =================================================================================
    // Constructors

    public ByteBufferOutputStream(int initialSize, BufferManager bufferManager)
        {
        if (initialSize < 0)
            throw new IllegalArgumentException("Negative initial size: "
                + initialSize);
        this.bufferManager = bufferManager;
        buffer = bufferManager.acquireBuffer(initialSize);
        }

    // =================================================================================
    // Write

    public void write(int b) throws IOException
        {
        if (buffer==null)
            throw new IOException("stream already closed");
        ensureCapacity(1);
        buffer.put((byte)b);
        }

    public void write(byte[] b, int off, int len) throws IOException
        {
        if (buffer==null)
            throw new IOException("stream already closed");
        // The off+len<0 test catches int overflow when off and len are both large.
        if (off<0 || off>b.length || len<0 || off+len>b.length || off+len<0)
            throw new IndexOutOfBoundsException();
        if (len == 0)
            return;
        ensureCapacity(len);
        buffer.put(b, off, len);
        }

    // =================================================================================
    // Public methods

    public void reset()
        {
        if (buffer != null)
            buffer.clear();
        }

    public ByteBuffer getBuffer()
        {
        // Flipping sets the limit to the bytes written and the position to zero, so size() returns
        // 0 afterwards.
        buffer.flip();
        return buffer;
        }

    public int size()
        {
        // Returns -1 to show that the stream is closed.
        return buffer==null? -1 : buffer.position();
        }

    public String toString()
        {
        return buffer == null?  super.toString() : buffer.toString();
        }

    public void close() throws IOException
        {
        if (buffer != null)
            bufferManager.releaseBuffer(buffer);
        buffer = null;
        }

    // =================================================================================
    // Private methods

    protected void ensureCapacity(int extraSpaceNeeded) throws IOException
        {
        if (buffer.remaining() < extraSpaceNeeded)
            {
            // With capacity 100, needing 50 gives 150 < 400, so 400; needing 350 gives 450 >= 400,
            // so 100 + 700 = 800.
            int newSize =
              buffer.capacity() + extraSpaceNeeded >= buffer.capacity() * 4?
                buffer.capacity() + extraSpaceNeeded * 2 : buffer.capacity() * 4;
            ByteBuffer oldBuffer = buffer;
            buffer = bufferManager.acquireBuffer(newSize);
            if (buffer == null)
                {
                // Restores the old buffer so its written bytes stay in place when no larger buffer
                // is available.
                buffer = oldBuffer;
                throw new IOException("No buffer of " + newSize + " bytes to grow into.");
                }
            // Flipping limits the copy to the bytes written so far.
            oldBuffer.flip();
            buffer.put(oldBuffer);
            bufferManager.releaseBuffer(oldBuffer);
            }
        }
    }
