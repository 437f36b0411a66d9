/*
 * Pools direct ByteBuffers in fixed size classes from 256 bytes to 16777216 bytes so repeated I/O
 * can reuse them instead of allocating. A single shared instance is reached through
 * getBufferManager. acquireBuffer rounds a request up to the smallest size class, hands out an
 * idle pooled buffer or allocates a new one, marks it in use and limits it to the requested
 * amount. releaseBuffer finds the buffer by capacity and identity, marks it idle and clears it. A
 * buffer is reused only after it is released, and this code never removes buffers from the pool.
 */
package fsl.util;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

// =====================================================================================
public class BufferManager
    {
    // =================================================================================
    // Private nested class

    private class BufferAndUse
        {
        /**
         * Pairs a pooled buffer with its checked-out flag; the pool lists hold both idle and busy
         * entries.
         */
        public BufferAndUse(ByteBuffer buffer, boolean inUse)
            {
            this.buffer = buffer;
            this.inUse = inUse;
            }

        public ByteBuffer buffer;
        public boolean inUse;
        }

    // =================================================================================
    // Data members

    private static final int[] BUFFER_SIZES =
        { 256, 1024, 4096, 16384, 65536, 262144, 1048576, 4194304, 16777216 };

    static private BufferManager bufferManager = new BufferManager(BUFFER_SIZES);

    /**
     * Maps each size class to every buffer allocated at that size; all access is guarded by
     * synchronizing on this map.
     */
    private HashMap<Integer, ArrayList<BufferAndUse>> buffers = null;
    private int buffSizes[] = null;
    /**
     * Boxed copies of buffSizes, used as the map keys for each size class.
     */
    private Integer buffSizeIntegers[] = null;

    // =================================================================================
    // Get buffer manager statically

    public static BufferManager getBufferManager()
        {
        return bufferManager;
        }

    // =================================================================================
    // Constructor

    private BufferManager(int[] buffSizes)
        {
        this.buffSizes = buffSizes;
        buffers = new HashMap<Integer, ArrayList<BufferAndUse>>();
        buffSizeIntegers = new Integer[buffSizes.length];
        for (int i=0; i<buffSizes.length; i++)
            {
            buffSizeIntegers[i] = buffSizes[i];
            buffers.put(buffSizeIntegers[i], new ArrayList< BufferAndUse >());
            }
        }

    // =================================================================================
    // Public methods

    public ByteBuffer acquireBuffer(int amount)
        {
        int originalAmount = amount;

        // find the smallest buffer size that will do

        int bufferSizeIndex = 0;
        // Linear scan for the first class at least as large as the request; a 3000-byte request
        // skips 256 and 1024 and stops at 4096. Requests over 16777216 run off the end and get
        // null, so callers must handle null.
        while (bufferSizeIndex<buffSizes.length && amount>buffSizes[bufferSizeIndex])
            bufferSizeIndex++;
        if (bufferSizeIndex == buffSizes.length)
            return null;

        // try to reuse an existing buffer of that size

        int bufferSize = buffSizes[bufferSizeIndex];
        BufferAndUse buffAndUse = null;

        synchronized(buffers)
            {
            ArrayList< BufferAndUse > freeBuffers = buffers.get(buffSizeIntegers[bufferSizeIndex]);

            int i = 0;
            // Takes the first idle entry; if the loop ends without a break, i equals the list size
            // and every entry is busy.
            for (i=0; i<freeBuffers.size(); i++)
                {
                buffAndUse = freeBuffers.get(i);
                if (buffAndUse.inUse == false)
                    break;
                }
            if (i == freeBuffers.size())
                {
                // Allocating while holding the lock means the new entry cannot be handed out to
                // two callers.
                buffAndUse = new BufferAndUse(ByteBuffer.allocateDirect(bufferSize), false);
                freeBuffers.add(buffAndUse);
                Logger.logVerbose("Created new byte buffer of size " + bufferSize
                    + ", making a total of " + freeBuffers.size()
                    + (freeBuffers.size()==1? " reusable buffer " : " reusable buffers ")
                    + "of this size.");
                }

            buffAndUse.inUse = true;
            // The limit is the requested size, not the capacity, so a 3000-byte request yields a
            // buffer of capacity 4096 with limit 3000. Position is zero because a new buffer
            // starts there and a released one has been cleared.
            buffAndUse.buffer.limit(originalAmount);
            return buffAndUse.buffer;
            }
        }

    public void releaseBuffer(ByteBuffer buffer)
        {
        synchronized(buffers)
            {
            ArrayList< BufferAndUse > freeBuffers = null;

            // Finds the size class by capacity; a buffer whose capacity matches no class is
            // ignored.
            for (int i=0; i<buffSizes.length; i++)
                if (buffer.capacity() == buffSizes[i])
                    {
                    freeBuffers = buffers.get(buffSizeIntegers[i]);
                    break;
                    }

            if (freeBuffers != null)
                {
                int i = 0;
                for (i=0; i<freeBuffers.size(); i++)
                    if (freeBuffers.get(i).buffer == buffer)
                        {
                        freeBuffers.get(i).inUse = false;
                        buffer.clear();
                        break;
                        }
                }
            }
        }
    }
