/*
 * Tracks one client's asynchronous operations under sequential ids. Add assigns the next id,
 * stores the request as in progress and starts a latency tracker for it. MarkDone moves the id
 * into the done map with its result. ExtractDoneList then drains the done map, closing each
 * tracker into the per-batch and global latency summaries. Close only checks whether the channel
 * may be closed and throws otherwise; it changes no state. Add, MarkDone, ExtractDoneList and
 * CurrentJobCount synchronize on the channel.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.AsyncOperationRequest;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.OperationDoneState;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Channel {
    static final int MAXJOBCOUNT = 50;

    private final String uuid;
    private final String clientId;
    private final Clock clock;
    /**
     * Ids start at 0 and increase by one on each Add, so an id is never reused for the life of the
     * channel.
     */
    private long sequenceSeed;
    /**
     * Updated only by Add, using the injected clock. attributes reports it.
     */
    private LocalDateTime lastUsedTime;
    private HashMap<Long, AsyncOperationRequest> inProgressQ;
    private HashMap<Long, OperationDoneState> doneQ;
    private HashMap<Long, ReqLatencyTracker> latencyTrackerMap;

    Channel(String uuid, String clientId, Clock clock) {
        this.uuid = uuid;
        this.clientId = clientId;
        this.clock = clock;
        this.sequenceSeed = 0;
        this.lastUsedTime = LocalDateTime.now(clock);
        this.inProgressQ = new HashMap<>();
        this.doneQ = new HashMap<>();
        this.latencyTrackerMap = new HashMap<>();
    }

    /**
     * Creates a tracker started at the current time if the id has none. A lookup after the result
     * was extracted therefore yields a fresh tracker rather than null.
     */
    synchronized ReqLatencyTracker getLatencyTracker(Long id) {
        if (!latencyTrackerMap.containsKey(id)) {
            latencyTrackerMap.put(id, new ReqLatencyTracker(System.nanoTime()));
        }

        return latencyTrackerMap.get(id);
    }

    long Add(AsyncOperationRequest asyncOp) {
        long id;
        synchronized(this) {
            lastUsedTime = LocalDateTime.now(clock);
            id = sequenceSeed++;
            inProgressQ.put(id, asyncOp);
            // Latency is measured with System.nanoTime, which is monotonic, rather than with the
            // injected clock.
            latencyTrackerMap.put(id, new ReqLatencyTracker(System.nanoTime()));
        }
        return id;
    }

    /**
     * The id is not checked against the in-progress map, so an id never added still lands in the
     * done map.
     */
    void MarkDone(long id, OperationDoneState doneState) {
        synchronized (this) {
            inProgressQ.remove(id);
            doneQ.put(id, doneState);
        }
    }

    /**
     * Not synchronized itself; the caller must hold the channel lock, as ExtractDoneList does.
     * Throws NullPointerException if jobId has no tracker. The tracker is removed with its result.
     */
    void updateLatencyOnDoneQDequeue(long jobId, PerBatchLatencySummary perBatchLatencySummary) {
        ReqLatencyTracker reqLatencyTracker = latencyTrackerMap.remove(jobId);
        reqLatencyTracker.setRespSent(System.nanoTime());
        perBatchLatencySummary.updatePerBatchLatencySummary(reqLatencyTracker);
        GlobalLatencySummary.updateLatencyDiff(reqLatencyTracker);
    }

    /**
     * Results come out in HashMap iteration order, not id order. Removing each entry through the
     * iterator means each result is returned once. While the lock is held, MarkDone calls wait
     * until the drain finishes.
     */
    List<OperationDoneState> ExtractDoneList(PerBatchLatencySummary perBatchLatencySummary) {
        List<OperationDoneState> list = new ArrayList<>();
        synchronized (this) {
            Iterator<Map.Entry<Long, OperationDoneState>> iter = doneQ.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Long, OperationDoneState> entry = iter.next();
                updateLatencyOnDoneQDequeue(entry.getKey(), perBatchLatencySummary);
                list.add(entry.getValue());
                iter.remove();
            }
        }
        return list;
    }

    /**
     * The checks run in a fixed order. In-progress jobs block closing even when force is set.
     * Uncollected results block closing unless force is set. The client id must match last. For
     * example, with nothing in progress, 3 uncollected results, force set and a matching id, Close
     * returns normally and leaves those 3 results in place. The uuid assert runs only with
     * assertions enabled.
     */
    void Close(String uuid, String clientId, boolean force) {
        assert this.uuid.equals(uuid);
        synchronized(this) {
            if (! inProgressQ.isEmpty()) {
                throw new CloudStorageException("active jobs in progress", CloudProxyErrorCode.BUSY);
            } else if (! doneQ.isEmpty() && ! force) {
                throw new CloudStorageException("operations pending collection", CloudProxyErrorCode.BUSY);
            } else if (clientId.compareTo(this.clientId) != 0) {
                String msg = String.format(
                                "client id mismatch, given: %s, expected: %s", clientId, this.clientId);
                throw new CloudStorageException(msg, CloudProxyErrorCode.INVAL);
            }
        }
    }

    String ClientId() {
        return clientId;
    }

    /**
     * Counts both running operations and finished ones whose results have not yet been collected.
     */
    int CurrentJobCount() {
        synchronized (this) {
            return inProgressQ.size() + doneQ.size();
        }
    }

    ChannelAttributes attributes() {
        return new ChannelAttributes(uuid, clientId, lastUsedTime);
    }
}
