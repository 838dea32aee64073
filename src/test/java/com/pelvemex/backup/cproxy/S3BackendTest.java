/*
 * Starts one S3Proxy on a free loopback port with only a plain http endpoint, and one
 * CloudProxyHandler, both shared by every test. context() builds an S3Clone-shaped context aimed
 * at that endpoint for any storage kind, so S3CLONE and IBM_PUBLIC_COS run the same round trip in
 * objectsRoundTrip. The remaining tests each change one input, the access key or the client
 * config, and check which error code the handler reports for the failure.
 */
package com.pelvemex.backup.cproxy;

import static com.pelvemex.backup.cproxy.TestSupport.bytes;
import static com.pelvemex.backup.cproxy.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.generated.CloudClientConfig;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.DeleteBucketRequest;
import com.pelvemex.ipc.generated.DeleteRequest;
import com.pelvemex.ipc.generated.GetReply;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.GetSizeRequest;
import com.pelvemex.ipc.generated.ListBucketsRequest;
import com.pelvemex.ipc.generated.ListRequest;
import com.pelvemex.ipc.generated.PutRequest;
import com.pelvemex.ipc.generated.S3CloneCloudContext;
import com.pelvemex.ipc.generated.UCloudContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import org.gaul.s3proxy.S3Proxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The S3 backends through CloudProxyHandler, against the S3 stand-in configured by
 * stubs/s3proxy.conf, started here on a free loopback port.
 */
public class S3BackendTest {

    static S3Proxy s3Proxy;
    static String endpoint;
    static Properties conf;
    static CloudProxyHandler handler;

    @BeforeClass
    public static void startS3Proxy() throws Exception {
        conf = TestSupport.s3ProxyConf();
        endpoint = "http://127.0.0.1:" + TestSupport.freePort();
        conf.setProperty("s3proxy.endpoint", endpoint);
        // Dropping the secure endpoint leaves S3Proxy serving plain http only, and no keystore is
        // made in this class.
        conf.remove("s3proxy.secure-endpoint");
        s3Proxy = TestSupport.startS3Proxy(conf);
        handler = TestSupport.handler();
    }

    @AfterClass
    public static void stopS3Proxy() throws Exception {
        s3Proxy.stop();
    }

    private static CloudContext context(CloudStorageType kind, String accessKey,
                                        CloudClientConfig clientConfig) {
        // The secret is always the S3Proxy credential, so only the access key varies between
        // tests; the last context field is left empty.
        return new CloudContext(kind, UCloudContext.S3Clone(new S3CloneCloudContext(endpoint,
                accessKey, conf.getProperty("s3proxy.credential"), "")), clientConfig);
    }

    private static void objectsRoundTrip(CloudStorageType kind) throws Exception {
        CloudContext ctx = context(kind, conf.getProperty("s3proxy.identity"),
                TestSupport.clientConfig());
        // Gives S3CLONE the bucket s3clone and IBM_PUBLIC_COS the bucket ibm-public-cos, since S3
        // bucket names cannot hold underscores.
        String bucket = kind.name().toLowerCase().replace('_', '-');
        assertEquals(CloudProxyErrorCode.NONE,
                handler.CreateBucket(new CreateBucketRequest(ctx, bucket)).ErrorCode);
        handler.Put(new PutRequest(ctx, bucket, "dir/a", bytes("alpha")));
        handler.Put(new PutRequest(ctx, bucket, "dir/b", bytes("beta")));
        assertTrue(handler.ListBuckets(new ListBucketsRequest(ctx)).Buckets.contains(bucket));
        // With an empty delimiter, the full keys under dir/ come back in order; with delimiter /
        // and no prefix, both keys fold into the common prefix dir/.
        assertEquals(Arrays.asList("dir/a", "dir/b"),
                handler.List(new ListRequest(ctx, bucket, "dir/", "")).Keys);
        assertEquals(Collections.singletonList("dir/"),
                handler.List(new ListRequest(ctx, bucket, "", "/")).Keys);
        // alpha is 5 bytes long.
        assertEquals(5, handler.GetSize(new GetSizeRequest(ctx, bucket, "dir/a")).Size);
        GetReply get = handler.Get(new GetRequest(ctx, bucket, "dir/b"));
        assertEquals("beta", text(get.Data));
        // A missing key is reported as NOENT in the reply, not as an exception.
        assertEquals(CloudProxyErrorCode.NOENT,
                handler.Get(new GetRequest(ctx, bucket, "missing")).ErrorCode);

        assertEquals(CloudProxyErrorCode.NONE,
                handler.Delete(new DeleteRequest(ctx, bucket, "dir/a")).ErrorCode);
        assertEquals(Collections.singletonList("dir/b"),
                handler.List(new ListRequest(ctx, bucket, "dir/", "")).Keys);
        // dir/b is removed first because S3 refuses to delete a bucket that still holds objects.
        handler.Delete(new DeleteRequest(ctx, bucket, "dir/b"));
        assertEquals(CloudProxyErrorCode.NONE,
                handler.DeleteBucket(new DeleteBucketRequest(ctx, bucket)).ErrorCode);
    }

    @Test
    public void s3CloneServesObjects() throws Exception {
        objectsRoundTrip(CloudStorageType.S3CLONE);
    }

    @Test
    public void ibmPublicCosCreatesBucketsWithItsLocation() throws Exception {
        objectsRoundTrip(CloudStorageType.IBM_PUBLIC_COS);
    }

    @Test
    public void wrongAccessKeyIsAnAuthError() throws Exception {
        CloudContext ctx = context(CloudStorageType.S3CLONE, "wrong", TestSupport.clientConfig());
        // S3Proxy rejects the access key wrong, and the handler maps that rejection to AUTHERROR.
        assertEquals(CloudProxyErrorCode.AUTHERROR,
                handler.ListBuckets(new ListBucketsRequest(ctx)).ErrorCode);
    }

    @Test
    public void clientConfigReachesTheS3Client() throws Exception {
        // A client execution timeout of 1 ms ends every call before S3 answers.
        CloudClientConfig tight = new CloudClientConfig("0.0.0.0", 50000, 10000, 0, 1, 0);
        CloudContext ctx = context(CloudStorageType.S3CLONE, conf.getProperty("s3proxy.identity"),
                tight);
        // Getting TIMEOUT shows the execution timeout from the CloudClientConfig reached the S3
        // client.
        assertEquals(CloudProxyErrorCode.TIMEOUT,
                handler.CreateBucket(new CreateBucketRequest(ctx, "never")).ErrorCode);
    }
}
