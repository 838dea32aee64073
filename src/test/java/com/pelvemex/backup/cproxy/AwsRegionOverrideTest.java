package com.pelvemex.backup.cproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.generated.AwsCloudContext;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudProxy;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.DeleteBucketRequest;
import com.pelvemex.ipc.generated.DeleteRequest;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.PutRequest;
import com.pelvemex.ipc.generated.UCloudContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.gaul.s3proxy.S3Proxy;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The AWS kind and example.S3Bench, which name only a region, reach the S3 stand-in's https
 * endpoint through a copy of stubs/regions.xml that points at the port picked here.
 */
public class AwsRegionOverrideTest {

    /**
     * A class rule, so the keystore, the regions file and every child's working folder last for
     * the whole class and are deleted after it.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static S3Proxy s3Proxy;
    /**
     * Holds the S3Proxy identity and credential, which the tests pass to the SDK as the AWS access
     * key and secret key.
     */
    static Properties conf;
    /**
     * Arrays.asList gives a fixed-size list, which is why runS3Bench copies it into an ArrayList
     * before adding the key properties.
     */
    static List<String> jvmArgs;

    @BeforeClass
    public static void startS3Proxy() throws Exception {
        conf = TestSupport.s3ProxyConf();
        File keystore = new File(tmp.getRoot(), "s3proxy.jks");
        Process keytool = new ProcessBuilder(
                Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-noprompt", "-alias", "s3proxy", "-keyalg", "RSA",
                "-keystore", keystore.getPath(), "-storepass", "s3proxy", "-keypass", "s3proxy",
                "-dname", "CN=127.0.0.1", "-validity", "2").inheritIO().start();
        // A non-zero exit means there is no keystore, so setup fails here before S3Proxy is
        // started against a missing file.
        assertEquals(0, keytool.waitFor());
        int securePort = TestSupport.freePort();
        // The plain endpoint gets a port of its own that nothing else refers to; only the secure
        // port is kept, because the regions file must name it.
        conf.setProperty("s3proxy.endpoint", "http://127.0.0.1:" + TestSupport.freePort());
        conf.setProperty("s3proxy.secure-endpoint", "https://127.0.0.1:" + securePort);
        conf.setProperty("s3proxy.keystore-path", keystore.getPath());
        s3Proxy = TestSupport.startS3Proxy(conf);

        File regions = new File(tmp.getRoot(), "regions.xml");
        String xml = new String(Files.readAllBytes(Paths.get("stubs/regions.xml")),
                StandardCharsets.UTF_8);
        Files.write(regions.toPath(), xml.replace("127.0.0.1:8443", "127.0.0.1:" + securePort)
                .getBytes(StandardCharsets.UTF_8));
        jvmArgs = Arrays.asList(
                "-Dcom.amazonaws.regions.RegionUtils.fileOverride=" + regions.getPath(),
                "-Dcom.amazonaws.sdk.disableCertChecking=true");
    }

    @AfterClass
    public static void stopS3Proxy() throws Exception {
        s3Proxy.stop();
    }

    @Test
    public void awsKindServesObjectsInItsRegion() throws Exception {
        int port = TestSupport.freePort();
        // A fresh working folder and port for each test keep server children from sharing files or
        // ports.
        Process server = TestSupport.startServer(tmp.newFolder(), port, jvmArgs);
        try {
            CloudProxy.Client client = TestSupport.connect(port);
            // US-WEST-2 reaches S3Proxy only if the regions-file override took effect in the child
            // JVM, which is what this test proves.
            CloudContext ctx = new CloudContext(CloudStorageType.AWS,
                    UCloudContext.Aws(new AwsCloudContext("US-WEST-2",
                            conf.getProperty("s3proxy.identity"),
                            conf.getProperty("s3proxy.credential"))),
                    TestSupport.clientConfig());
            assertEquals(CloudProxyErrorCode.NONE,
                    client.CreateBucket(new CreateBucketRequest(ctx, "aws-bucket")).ErrorCode);
            client.Put(new PutRequest(ctx, "aws-bucket", "k", TestSupport.bytes("aws data")));
            assertArrayEquals("aws data".getBytes(StandardCharsets.UTF_8),
                    client.Get(new GetRequest(ctx, "aws-bucket", "k")).getData());
            client.Delete(new DeleteRequest(ctx, "aws-bucket", "k"));
            assertEquals(CloudProxyErrorCode.NONE,
                    client.DeleteBucket(new DeleteBucketRequest(ctx, "aws-bucket")).ErrorCode);
        } finally {
            // Destroyed in finally, so a failed assertion never leaves the server JVM running.
            server.destroy();
        }
    }

    /** Runs example.S3Bench with the given secret key, checks its exit status, returns its log. */
    private static String runS3Bench(int exitStatus, String secretKey, String... benchArgs)
            throws Exception {
        File dir = tmp.newFolder();
        List<String> args = new ArrayList<>(jvmArgs);
        // The SDK's default credential chain reads these as well as the environment variables.
        args.add("-Daws.accessKeyId=" + conf.getProperty("s3proxy.identity"));
        args.add("-Daws.secretKey=" + secretKey);
        Process bench = TestSupport.start(dir, args, "example.S3Bench", benchArgs);
        // The timed waitFor returns false if the bench is still running after 120 s, failing the
        // test instead of hanging it.
        assertTrue(bench.waitFor(120, TimeUnit.SECONDS));
        String log = new String(Files.readAllBytes(new File(dir, "example.S3Bench.log").toPath()),
                StandardCharsets.UTF_8);
        // The log text is the assertion message, so a wrong exit status shows what the bench
        // printed.
        assertEquals(log, exitStatus, bench.exitValue());
        return log;
    }

    @Test
    public void s3BenchVerifiesCompressionAndEncryption() throws Exception {
        String log = runS3Bench(0, conf.getProperty("s3proxy.credential"),
                "-t", "1", "-b", "4096", "-c", "-e");
        // Seeing the bucket deletion in the log means the run reached its cleanup step.
        assertTrue(log, log.contains("Deleting bucket: s3bench-"));
        assertFalse(log, log.contains("Get content mismatch"));
        assertTrue(log, log.contains("compression and decompression are working"));
        assertTrue(log, log.contains("encryption and decryption are working"));
    }

    @Test
    public void s3BenchHelpRunsNothingAndAFailureExitsNonZero() throws Exception {
        // With --help before -t, the bench must print usage and exit 0 without creating any
        // bucket.
        String help = runS3Bench(0, conf.getProperty("s3proxy.credential"), "--help", "-t", "1");
        assertTrue(help, help.contains("Usage"));
        assertFalse(help, help.contains("Creating bucket"));

        // A secret key that S3Proxy rejects must make the bench exit with status 1.
        runS3Bench(1, "wrong-credential", "-t", "1");
    }
}
