/*
 * Hands out increasing sequence numbers under a lock and keeps each object in a concurrent map
 * under its number until Remove takes it out. This lets Add and Remove be called from different
 * threads.
 */
package com.pelvemex.backup.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Temporarily stores an object associating a unique sequence number to bind
 * them together.
 */
class ObjectStash {
    private ReentrantLock sequenceLock = new ReentrantLock();
    private long sequenceId = 0L;
    private ConcurrentHashMap<Long, Object> kvStore = new ConcurrentHashMap<Long, Object>();

    /**
     * Numbers start at 0, and each call returns the current value before incrementing it, so two
     * callers never get the same id.
     */
    private long getNewSequenceId() {
        sequenceLock.lock();
        long id;
        try {
            id = sequenceId;
            sequenceId++;
        } finally {
            sequenceLock.unlock();
        }
        return id;
    }

    public long Add(Object v) {
        long id = getNewSequenceId();
        kvStore.put(id, v);
        return id;
    }

    public Object Remove(long id) {
        return kvStore.remove(id);
    }
}
