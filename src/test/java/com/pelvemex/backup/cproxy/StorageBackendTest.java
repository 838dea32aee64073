/*
 * Tests one in-process CloudProxyHandler against a file-server (FSERV) backend rooted in a
 * temporary folder and against the TEST backend, checking the error codes and data that bucket and
 * object calls return. The handler is built once and shared by every test. The `get` and `put`
 * helpers assert a NONE error code, so test bodies only check values or deliberate failures. The
 * FSERV tests also cover revision history, path escapes, temp-file naming and the
 * eventual-consistency switch, which changes which stored revision a read returns.
 */
package com.pelvemex.backup.cproxy;

import static com.pelvemex.backup.cproxy.TestSupport.bytes;
import static com.pelvemex.backup.cproxy.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.DeleteBucketRequest;
import com.pelvemex.ipc.generated.DeleteRequest;
import com.pelvemex.ipc.generated.FileServerEventualConsistentParams;
import com.pelvemex.ipc.generated.GetReply;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.GetSizeRequest;
import com.pelvemex.ipc.generated.ListBucketsRequest;
import com.pelvemex.ipc.generated.ListRequest;
import com.pelvemex.ipc.generated.PutRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The FSERV and TEST backends through CloudProxyHandler.
 */
public class StorageBackendTest {

    /**
     * JUnit makes a new temporary root for each test, so each test's `newFolder("top")` gets an
     * empty directory and FSERV buckets never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static CloudProxyHandler handler;

    @BeforeClass
    public static void createHandler() throws Exception {
        // The properties must be loaded before the handler exists, so the handler is created
        // through TestSupport rather than constructed here.
        handler = TestSupport.handler();
    }

    private static String get(CloudContext ctx, String bucket, String key) throws Exception {
        GetReply reply = handler.Get(new GetRequest(ctx, bucket, key));
        // On failure, the backend's ErrorMsg becomes the assertion message, so the test report
        // shows the reason for the failed read.
        assertEquals(reply.ErrorMsg, CloudProxyErrorCode.NONE, reply.ErrorCode);
        return text(reply.Data);
    }

    private static void put(CloudContext ctx, String bucket, String key, String data)
            throws Exception {
        assertEquals(CloudProxyErrorCode.NONE,
                handler.Put(new PutRequest(ctx, bucket, key, bytes(data))).ErrorCode);
    }

    @Test
    public void fservStoresRevisionsAndReadsTheLatest() throws Exception {
        CloudContext ctx = TestSupport.fservContext(tmp.newFolder("top"));
        assertEquals(CloudProxyErrorCode.NONE,
                handler.CreateBucket(new CreateBucketRequest(ctx, "b1")).ErrorCode);
        // Creating an existing bucket is reported as IOFAIL rather than NONE.
        assertEquals(CloudProxyErrorCode.IOFAIL,
                handler.CreateBucket(new CreateBucketRequest(ctx, "b1")).ErrorCode);

        // Twelve writes to one key cover one- and two-digit values; for example, after "v10" both
        // the read and GetSize must reflect its 3 bytes, not an older 2-byte revision.
        for (int i = 1; i <= 12; i++) {
            put(ctx, "b1", "k", "v" + i);
            assertEquals("v" + i, get(ctx, "b1", "k"));
            assertEquals(("v" + i).length(),
                    handler.GetSize(new GetSizeRequest(ctx, "b1", "k")).Size);
        }
        put(ctx, "b1", "other", "x");
        // The prefix "k" must match only key "k" and not "other", and the twelve revisions still
        // count as one key.
        assertEquals(Arrays.asList("k"), handler.List(new ListRequest(ctx, "b1", "k", "")).Keys);
        assertEquals(Arrays.asList("b1"), handler.ListBuckets(new ListBucketsRequest(ctx)).Buckets);

        assertEquals(CloudProxyErrorCode.NONE,
                handler.Delete(new DeleteRequest(ctx, "b1", "k")).ErrorCode);
        // After Delete, a read of the key reports NOENT instead of falling back to an older
        // revision.
        assertEquals(CloudProxyErrorCode.NOENT,
                handler.Get(new GetRequest(ctx, "b1", "k")).ErrorCode);
        assertEquals(CloudProxyErrorCode.NONE,
                handler.DeleteBucket(new DeleteBucketRequest(ctx, "b1")).ErrorCode);
        assertTrue(handler.ListBuckets(new ListBucketsRequest(ctx)).Buckets.isEmpty());
    }

    @Test
    public void fservRejectsEscapingKeysAndMissingBuckets() throws Exception {
        CloudContext ctx = TestSupport.fservContext(tmp.newFolder("top"));
        handler.CreateBucket(new CreateBucketRequest(ctx, "b1"));
        // A key that would climb out of the bucket directory is refused with IOFAIL, while a
        // missing bucket gives NOENT.
        assertEquals(CloudProxyErrorCode.IOFAIL,
                handler.Put(new PutRequest(ctx, "b1", "../x", bytes("escape"))).ErrorCode);
        assertEquals(CloudProxyErrorCode.NOENT,
                handler.Put(new PutRequest(ctx, "missing", "k", bytes("data"))).ErrorCode);
    }

    @Test
    public void fservEventualConsistencyServesOlderRevisions() throws Exception {
        CloudContext ctx = TestSupport.fservContext(tmp.newFolder("top"));
        handler.CreateBucket(new CreateBucketRequest(ctx, "b1"));
        put(ctx, "b1", "k", "old");
        put(ctx, "b1", "k", "new");

        // With consistency relaxed over an hour-long window, both revisions are recent, and 200
        // reads must return exactly {"old", "new"}: each is served at least once and nothing else
        // ever appears.
        handler.UpdateFileServeEventualConsistencyParams(
                new FileServerEventualConsistentParams(ctx, true, 3600000));
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            seen.add(get(ctx, "b1", "k"));
        }
        assertEquals(new HashSet<>(Arrays.asList("old", "new")), seen);

        handler.UpdateFileServeEventualConsistencyParams(
                new FileServerEventualConsistentParams(ctx, false, 0));
        assertEquals("new", get(ctx, "b1", "k"));

        // Once every revision is synced, only the newest one is served.
        for (String data : new String[] {"r3", "r4-", "r5--", "r6---"}) {
            // The sleeps give each revision a distinct, strictly earlier time, so a zero-length
            // window counts all of them as synced; the values have lengths 2 to 5, so GetSize can
            // tell which revision it measured.
            Thread.sleep(5);
            put(ctx, "b1", "k", data);
        }
        Thread.sleep(5);
        handler.UpdateFileServeEventualConsistencyParams(
                new FileServerEventualConsistentParams(ctx, true, 0));
        for (int i = 0; i < 50; i++) {
            assertEquals("r6---", get(ctx, "b1", "k"));
            assertEquals(5, handler.GetSize(new GetSizeRequest(ctx, "b1", "k")).Size);
        }
    }

    @Test
    public void fservOverwriteLeavesAnObjectNamedLikeItsTempFileAlone() throws Exception {
        CloudContext ctx = TestSupport.fservContext(tmp.newFolder("top"));
        handler.CreateBucket(new CreateBucketRequest(ctx, "b1"));
        // Storing "k_tmp" first means two overwrites of "k" would corrupt it if their temporary
        // file used that same name.
        put(ctx, "b1", "k_tmp", "sibling");
        put(ctx, "b1", "k", "first");
        put(ctx, "b1", "k", "second");
        assertEquals("sibling", get(ctx, "b1", "k_tmp"));
        assertEquals("second", get(ctx, "b1", "k"));
    }

    @Test
    public void testBackendSizesAndMissingEntries() throws Exception {
        CloudContext ctx = TestSupport.testContext("acme99", "acme99");
        handler.CreateBucket(new CreateBucketRequest(ctx, "tb"));
        put(ctx, "tb", "k1", "hello");
        assertEquals(5, handler.GetSize(new GetSizeRequest(ctx, "tb", "k1")).Size);
        // Unlike FSERV reads, the TEST backend reports a missing key or bucket on delete as
        // IOFAIL.
        assertEquals(CloudProxyErrorCode.IOFAIL,
                handler.Delete(new DeleteRequest(ctx, "tb", "missing")).ErrorCode);
        assertEquals(CloudProxyErrorCode.IOFAIL,
                handler.DeleteBucket(new DeleteBucketRequest(ctx, "no-such-bucket")).ErrorCode);
    }
}
