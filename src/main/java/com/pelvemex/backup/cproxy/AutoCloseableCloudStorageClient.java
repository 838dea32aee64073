/*
 * Wraps a cloud storage client with the context it was obtained for, so that closing it returns
 * both to CloudStorageClientFactory.release.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.CloudContext;

public class AutoCloseableCloudStorageClient implements AutoCloseable {
    private CloudStorageClient client;
    private CloudContext ctx;
    private boolean open;

    AutoCloseableCloudStorageClient(CloudStorageClient client, CloudContext ctx) {
        this.client = client;
        this.ctx = ctx;
        this.open = true;
    }

    public CloudStorageClient getClient() {
        return client;
    }

    @Override
    public void close() throws Exception {
        synchronized (this) {
            // The open flag turns a second close into a no-op. After the first close, getClient
            // returns null.
            if (open) {
                CloudStorageClientFactory.release(ctx, client);
                client = null;
                ctx = null;
                open = false;
            }
        }
    }
}
