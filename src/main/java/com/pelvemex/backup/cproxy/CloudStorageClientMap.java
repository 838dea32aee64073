/*
 * Pools one storage client per cloud context, with a reference count and a last-use time for each.
 * allocate reuses the pooled client or builds one for the context's cloud type, counting the
 * caller in. release counts the caller out and restarts the idle clock. purgeOldUnusedClients
 * removes clients that have no users and have sat idle past a limit, and hands them back. All
 * public methods synchronize on the map, and both TreeMaps always hold the same keys.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudStorageType;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

class CloudStorageClientMap {

    private static class State {
        int refcount = 0;
        LocalDateTime lastUsedTime = LocalDateTime.now();
    }
    /**
     * TreeMap orders and matches keys through CloudContext's natural ordering, so two contexts
     * that compare equal share one client.
     */
    private TreeMap<CloudContext, State> stateMap = new TreeMap<CloudContext, State>();
    private TreeMap<CloudContext, CloudStorageClient> clientMap = new TreeMap<CloudContext, CloudStorageClient>();

    // Must be called only under lock
    private synchronized CloudStorageClient doGet(CloudContext ctx) {
        if (!clientMap.containsKey(ctx)) {
            return null;
        }
        CloudStorageClient client = clientMap.get(ctx);
        State state = stateMap.get(ctx);
        state.refcount++;
        state.lastUsedTime = LocalDateTime.now();

        return client;
    }

    // Must be called only under lock; NOP in case of multiple inserts,
    // doesn't overwrite.
    private synchronized void doPut(CloudContext ctx, CloudStorageClient client, State state) {
        if (clientMap.containsKey(ctx)) {
            return;
        }
        clientMap.put(ctx, client);
        stateMap.put(ctx, state);
    }

    public synchronized CloudStorageClient allocate(CloudContext ctx) throws Exception {
        CloudStorageClient client = doGet(ctx);
        if (client != null) {
            return client;
        }
        // A new State starts at refcount 0, and the second doGet raises it to 1 for this caller.
        // If makeNew throws, nothing is stored.
        doPut(ctx, makeNew(ctx), new State());
        return doGet(ctx);
    }

    public synchronized void release(CloudContext ctx, CloudStorageClient client) {
        assert(client == clientMap.get(ctx));
        State state = stateMap.get(ctx);
        assert state.refcount > 0;
        state.refcount--;
        // Refreshing lastUsedTime here means idle time counts from the last release, not from the
        // last allocate.
        state.lastUsedTime = LocalDateTime.now();
    }

    public synchronized List<CloudStorageClient> purgeOldUnusedClients(LocalDateTime curTime,
            long maxUnusedDurationMs) {
        List<CloudStorageClient> result = new ArrayList<CloudStorageClient>();
        // Contexts are collected first and removed in a second loop, because removing from
        // clientMap while iterating its keySet would throw ConcurrentModificationException.
        List<CloudContext> reapList = new ArrayList<CloudContext>();
        for (CloudContext ctx : clientMap.keySet()) {
            State state = stateMap.get(ctx);
            long unusedMs = ChronoUnit.MILLIS.between(state.lastUsedTime, curTime);
            // Example: refcount 0, last used at 10:00:00 and curTime 10:05:00 give 300000 ms,
            // which is above a 60000 ms limit, so the client is reaped. A client still held
            // (refcount above 0) stays however old it is.
            if ((state.refcount == 0) && (unusedMs > maxUnusedDurationMs)) {
                reapList.add(ctx);
            }
        }
        for (CloudContext ctx : reapList) {
            CloudStorageClient client = clientMap.get(ctx);
            result.add(client);
            clientMap.remove(ctx);
            stateMap.remove(ctx);
        }
        return result;
    }
    
    // Mostly for unittesting
    public synchronized int size() {
        return clientMap.size();
    }

    private static CloudStorageClient makeNew(CloudContext cloudContext) throws Exception {
        if (cloudContext.CloudKind == CloudStorageType.AWS) {
            return new AwsCloudStorageClient(cloudContext.U.getAws(), cloudContext.clientConfig);
        } else if (cloudContext.CloudKind  == CloudStorageType.IBM_PUBLIC_COS) {
            return new AwsCloudStorageClient(cloudContext.U.getS3Clone(), cloudContext.clientConfig, true);
        } else if (cloudContext.CloudKind  == CloudStorageType.S3CLONE) {
            return new AwsCloudStorageClient(cloudContext.U.getS3Clone(), cloudContext.clientConfig, false);
        } else if (cloudContext.CloudKind == CloudStorageType.FSERV) {
            return new FsCloudStorageClient(cloudContext.U.getFserv());
        } else if (cloudContext.CloudKind == CloudStorageType.TEST) {
            return new FakeCloudStorageClient(cloudContext.U.getTest());
        } else {
            throw new IllegalArgumentException("Invalid cloud type " + cloudContext);
        }
    }

}
