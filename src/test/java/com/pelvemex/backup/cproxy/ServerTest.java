/*
 * Launches the server once as a child JVM with remote JMX on its own loopback port, without
 * authentication or SSL, and keeps one Thrift client for every test. Tests drive the test backend
 * through that client and change MaxJobCountPerChannel on the running server through the
 * com.cproxy.properties MBean. A separate test starts a second server with a bad properties file
 * and checks that it exits with status 2 and leaves one hprof dump. The shared server is destroyed
 * after the class.
 */
package com.pelvemex.backup.cproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.generated.AsyncOperationRequest;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudProxy;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.CreateChannelRequest;
import com.pelvemex.ipc.generated.DeleteBucketRequest;
import com.pelvemex.ipc.generated.DeleteRequest;
import com.pelvemex.ipc.generated.GetReply;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.GetSizeRequest;
import com.pelvemex.ipc.generated.ListBucketsRequest;
import com.pelvemex.ipc.generated.ListReply;
import com.pelvemex.ipc.generated.ListRequest;
import com.pelvemex.ipc.generated.Operation;
import com.pelvemex.ipc.generated.OperationType;
import com.pelvemex.ipc.generated.PutRequest;
import com.pelvemex.ipc.generated.UOperation;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server started as its main runs it, in a child JVM, and driven over Thrift.
 */
public class ServerTest {

    /**
     * The root folder is the shared server's working folder, and the heap-dump test takes a
     * subfolder of it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static int port;
    static int jmxPort;
    static Process server;
    static CloudProxy.Client client;

    @BeforeClass
    public static void startServer() throws Exception {
        port = TestSupport.freePort();
        jmxPort = TestSupport.freePort();
        server = TestSupport.startServer(tmp.getRoot(), port, Arrays.asList(
                "-Dcom.sun.management.jmxremote.port=" + jmxPort,
                "-Dcom.sun.management.jmxremote.rmi.port=" + jmxPort,
                "-Dcom.sun.management.jmxremote.host=127.0.0.1",
                "-Djava.rmi.server.hostname=127.0.0.1",
                "-Dcom.sun.management.jmxremote.authenticate=false",
                "-Dcom.sun.management.jmxremote.ssl=false"));
        client = TestSupport.connect(port);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void objectsRoundTripOnTestBackend() throws Exception {
        CloudContext ctx = TestSupport.testContext("acme99", "acme99");
        assertEquals(CloudProxyErrorCode.NONE,
                client.CreateBucket(new CreateBucketRequest(ctx, "e2e")).ErrorCode);
        assertTrue(client.ListBuckets(new ListBucketsRequest(ctx)).Buckets.contains("e2e"));
        assertEquals(CloudProxyErrorCode.NONE,
                client.Put(new PutRequest(ctx, "e2e", "dir/one", TestSupport.bytes("first object"))).ErrorCode);
        assertEquals(CloudProxyErrorCode.NONE,
                client.Put(new PutRequest(ctx, "e2e", "other", TestSupport.bytes("second"))).ErrorCode);

        GetReply get = client.Get(new GetRequest(ctx, "e2e", "dir/one"));
        assertEquals(CloudProxyErrorCode.NONE, get.ErrorCode);
        assertArrayEquals("first object".getBytes(StandardCharsets.UTF_8), get.getData());
        // second is 6 bytes long.
        assertEquals(6, client.GetSize(new GetSizeRequest(ctx, "e2e", "other")).Size);

        ListReply list = client.List(new ListRequest(ctx, "e2e", "dir/", ""));
        // The prefix dir/ excludes the key other.
        assertEquals(Collections.singletonList("dir/one"), list.Keys);

        assertEquals(CloudProxyErrorCode.NONE,
                client.Delete(new DeleteRequest(ctx, "e2e", "dir/one")).ErrorCode);
        assertEquals(CloudProxyErrorCode.NONE,
                client.Delete(new DeleteRequest(ctx, "e2e", "other")).ErrorCode);
        assertEquals(CloudProxyErrorCode.NONE,
                client.DeleteBucket(new DeleteBucketRequest(ctx, "e2e")).ErrorCode);
        // Once deleted, the bucket no longer appears in ListBuckets.
        assertFalse(client.ListBuckets(new ListBucketsRequest(ctx)).Buckets.contains("e2e"));
    }

    @Test
    public void wrongTestSecretKeyComesBackAsErrorCode() throws Exception {
        CloudContext ctx = TestSupport.testContext("acme99", "wrong");
        // On the test backend a wrong secret comes back as IOFAIL in the reply, not as a thrown
        // exception.
        assertEquals(CloudProxyErrorCode.IOFAIL,
                client.CreateBucket(new CreateBucketRequest(ctx, "never")).ErrorCode);
    }

    @Test
    public void jmxChangesWhereAsyncOperationAnswersNoSpace() throws Exception {
        JMXServiceURL url = new JMXServiceURL(
                "service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi");
        try (JMXConnector jmx = JMXConnectorFactory.connect(url)) {
            MBeanServerConnection beans = jmx.getMBeanServerConnection();
            // The name must match the one the server registers, or setAttribute fails.
            ObjectName name = new ObjectName("com.cproxy.properties:type=Properties");
            // With a limit of 2, the same request sent three times with CallbackId 0 is accepted
            // twice and refused the third time, so repeated ids still count against the limit.
            beans.setAttribute(name, new Attribute("MaxJobCountPerChannel", 2));
            try {
                String channel = client.CreateChannel(new CreateChannelRequest("jmx")).ChannelUuid;
                GetSizeRequest getSize = new GetSizeRequest(
                        TestSupport.testContext("acme99", "acme99"), "none", "none");
                AsyncOperationRequest request = new AsyncOperationRequest(channel, "jmx",
                        new Operation(OperationType.GETSIZE, UOperation.GetSize(getSize)), 0);
                assertEquals(CloudProxyErrorCode.NONE, client.AsyncOperation(request).ErrorCode);
                assertEquals(CloudProxyErrorCode.NONE, client.AsyncOperation(request).ErrorCode);
                assertEquals(CloudProxyErrorCode.NOSPC, client.AsyncOperation(request).ErrorCode);
            } finally {
                // Reset in finally so later tests on the same server do not run with a limit of 2;
                // it is set to 40, not to a value read before the change.
                beans.setAttribute(name, new Attribute("MaxJobCountPerChannel", 40));
            }
        }
    }

    @Test
    public void nonNumericPropertyEndsServerWithHeapDump() throws Exception {
        File dir = tmp.newFolder();
        File props = new File(dir, "bad.properties");
        // abc cannot be parsed as the number statsReportPeriod needs.
        Files.write(props.toPath(), "statsReportPeriod=abc\n".getBytes(StandardCharsets.UTF_8));
        // Gets its own free port and folder, so it does not clash with the shared server.
        Process bad = TestSupport.start(dir, Collections.emptyList(), Server.class.getName(),
                "-F", props.getPath(), "-P", Integer.toString(TestSupport.freePort()));
        assertTrue(bad.waitFor(60, TimeUnit.SECONDS));
        // This failure must end the server with exit status 2.
        assertEquals(2, bad.exitValue());
        // Only cproxy-*.hprof files in this server's working folder count, and exactly one
        // non-empty dump must be there.
        File[] dumps = dir.listFiles((d, name) -> name.startsWith("cproxy-") && name.endsWith(".hprof"));
        assertEquals(1, dumps.length);
        assertTrue(dumps[0].length() > 0);
    }
}
