/*
 * Runs the s3bench Client as a child JVM through TestSupport.start and judges it by its exit
 * status, its log file and the per-phase latency files in its working folder. The main test starts
 * a server child and benchmarks the TEST profile against it, checking that each phase wrote
 * percentiles and that no acme-s3bench- bucket is left. It then runs the client again with an
 * FSERV profile set up to fail. The last test needs no server; it checks that -C 0 is refused with
 * exit status 1 and a log message.
 */
package com.pelvemex.backup.cproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.backup.s3bench.Client;
import com.pelvemex.ipc.generated.ListBucketsRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The s3bench Client program run as a child JVM against a server in another.
 */
public class S3BenchClientTest {

    /**
     * A fresh temporary folder for each test, deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Process runClient(File dir, String... args) throws Exception {
        // The client gets no extra JVM arguments, and the 120 s bound turns a hung client into a
        // test failure.
        Process client = TestSupport.start(dir, Collections.emptyList(), Client.class.getName(), args);
        assertTrue(client.waitFor(120, TimeUnit.SECONDS));
        return client;
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void benchmarkRunsItsPhasesAndRemovesItsBucket() throws Exception {
        int port = TestSupport.freePort();
        Process server = TestSupport.startServer(tmp.newFolder(), port, Collections.emptyList());
        try {
            File dir = tmp.newFolder();
            Process client = runClient(dir, "-P", Integer.toString(port), "-p", "TEST",
                    "-t", "1", "-b", "4096");
            // The client's log is the assertion message, so a non-zero exit shows what it printed.
            assertEquals(read(new File(dir, Client.class.getName() + ".log")), 0,
                    client.exitValue());
            // Each phase writes a file named after itself with the .latency suffix in the client's
            // working folder.
            for (String phase : new String[] {"post", "put", "get"}) {
                assertTrue(read(new File(dir, phase + ".latency")).contains("Percentile"));
            }
            // Uses a fresh connection to the same server; any bucket left with the acme-s3bench-
            // prefix means the benchmark did not clean up.
            for (String bucket : TestSupport.connect(port).ListBuckets(new ListBucketsRequest(
                    TestSupport.testContext("acme99", "acme99"))).Buckets) {
                assertTrue(bucket, !bucket.startsWith("acme-s3bench-"));
            }

            // FSERV cannot write keys under a missing folder: the failed POST phase exits 1.
            File fsDir = tmp.newFolder();
            File credentials = new File(fsDir, "fserv.json");
            // Maps the profile FS to an FSERV store whose TopDir is an empty folder, so the -k
            // sub/ prefix names a folder that does not exist there.
            Files.write(credentials.toPath(), ("{\"FS\": {\"Type\": \"FSERV\", \"TopDir\": \""
                    + tmp.newFolder().getPath() + "\"}}").getBytes(StandardCharsets.UTF_8));
            Process failed = runClient(fsDir, "-P", Integer.toString(port), "-c",
                    credentials.getPath(), "-p", "FS", "-t", "1", "-b", "16", "-k", "sub/");
            assertEquals(1, failed.exitValue());
        } finally {
            // Destroyed in finally, so the server JVM never outlives a failed assertion.
            server.destroy();
        }
    }

    @Test
    public void zeroConcurrencyIsRefused() throws Exception {
        File dir = tmp.newFolder();
        Process client = runClient(dir, "-C", "0");
        assertEquals(1, client.exitValue());
        assertTrue(read(new File(dir, Client.class.getName() + ".log"))
                .contains("Invalid concurrency"));
    }
}
