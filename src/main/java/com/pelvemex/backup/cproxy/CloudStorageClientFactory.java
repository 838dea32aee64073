package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.CloudContext;

import java.time.LocalDateTime;
import java.util.List;

public class CloudStorageClientFactory {

    /**
     * One process-wide map, so all callers with an equal CloudContext share the same client
     * instance.
     */
    private static CloudStorageClientMap clientMap = new CloudStorageClientMap();

    // Just a wrapper, create a refcounting resource usage handle returned to
    // the caller. Allows it to use try-with-resources semantics.
    public static AutoCloseableCloudStorageClient allocate(CloudContext ctx) throws Exception {
        return new AutoCloseableCloudStorageClient(clientMap.allocate(ctx), ctx);
    }
    
    // Return the resource to the client pool, referencecount is decremented.
    public static void release(CloudContext ctx, CloudStorageClient client) {
        clientMap.release(ctx, client);
    }

    // For use by client resource reaper
    public static List<CloudStorageClient> purgeOldUnusedClients(LocalDateTime curTime,
            long maxUnusedDurationMs) {
        return clientMap.purgeOldUnusedClients(curTime, maxUnusedDurationMs);
    }

    // For unittest
    public static int size() {
        return clientMap.size();
    }

}
