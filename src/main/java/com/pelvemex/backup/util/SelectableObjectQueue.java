package com.pelvemex.backup.util;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;

/**
 * Allows a selector to check for pending reads - this class particularly helps
 * with the enqueuing of Objects in a multithreaded fashion based on a
 * pipe/selectableChannel based notification mechanism. A selector that registers
 * OP_READ on the selectableChannel representing the consumer endpoint of
 * the pipe will be notified when there is activity on the producer endpoint of
 * the pipe.
 */
public class SelectableObjectQueue {
    private Pipe pipe = null;
    private ObjectStash stash = null;

    /**
     * Only the source end is non-blocking, so it can be registered with a selector. The sink stays
     * blocking.
     */
    public SelectableObjectQueue() throws IOException {
        this.pipe = Pipe.open();
        this.pipe.source().configureBlocking(false);
        this.stash = new ObjectStash();
    }

    /**
     * The object is stashed before its id enters the pipe, so a reader woken by the pipe always
     * finds it.
     */
    public void Enqueue(Object object) throws IOException {
        long sequenceId = stash.Add(object);
        try {
            ByteBuffer wBuf = ByteBuffer.allocate(Long.BYTES);
            wBuf.clear();
            wBuf.putLong(sequenceId);
            wBuf.flip();
            int nb = pipe.sink().write(wBuf);
            // A short write is treated as failure, because the reader expects exactly 8 bytes per
            // object.
            if (nb != Long.BYTES) {
                throw new IOException();
            }
        } catch (Exception e) {
            // On any failure the entry is dropped, so no object stays stashed without its id in
            // the pipe.
            stash.Remove(sequenceId);
            throw e;
        }
    }

    public SelectableChannel GetSelectableChannel() {
        return this.pipe.source();
    }

    /**
     * The source is non-blocking, so with nothing pending the read returns 0 bytes and this
     * throws. Call only after the selector reports the channel readable.
     */
    public Object Dequeue() throws IOException {
        long sequenceId;
        ByteBuffer rBuf = ByteBuffer.allocate(Long.BYTES);
        rBuf.clear();
        int nb = pipe.source().read(rBuf);
        if (nb != Long.BYTES) {
            throw new IOException();
        }
        rBuf.flip();
        sequenceId = rBuf.getLong();
        return stash.Remove(sequenceId);
    }
}
