/*
 * Checks that CloudStorageClientFactory hands one client to contexts that compare equal, keeps a
 * client while it is allocated, and drops unused clients idle past the limit, so the next allocate
 * builds a new one.
 */
package com.pelvemex.backup.cproxy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.generated.CloudContext;

import java.time.LocalDateTime;
import java.util.List;

import org.junit.Test;

public class CloudStorageClientFactoryTest {

    @Test
    public void equalContextsShareOneClientUntilPurged() throws Exception {
        CloudContext released = TestSupport.testContext("acme99", "acme99");
        // The retry counts differ, so released and held are unequal contexts and get separate
        // clients, as the purge result below confirms.
        released.clientConfig.numErrorRetries = 7;
        CloudContext held = TestSupport.testContext("acme99", "acme99");
        held.clientConfig.numErrorRetries = 8;

        CloudStorageClient shared;
        try (AutoCloseableCloudStorageClient first = CloudStorageClientFactory.allocate(released);
             AutoCloseableCloudStorageClient second =
                     CloudStorageClientFactory.allocate(released.deepCopy())) {
            shared = first.getClient();
            assertSame(shared, second.getClient());
        }
        try (AutoCloseableCloudStorageClient inUse = CloudStorageClientFactory.allocate(held)) {
            // At the present moment nothing is old enough; two minutes later, with a 60000 ms
            // limit, the released client is purged and the allocated one is not.
            assertTrue(CloudStorageClientFactory.purgeOldUnusedClients(LocalDateTime.now(), 60000)
                    .isEmpty());
            List<CloudStorageClient> purged = CloudStorageClientFactory.purgeOldUnusedClients(
                    LocalDateTime.now().plusMinutes(2), 60000);
            assertTrue(purged.contains(shared));
            assertFalse(purged.contains(inUse.getClient()));
        }
        try (AutoCloseableCloudStorageClient again = CloudStorageClientFactory.allocate(released)) {
            assertNotSame(shared, again.getClient());
        }
    }
}
