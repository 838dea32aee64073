/*
 * Helpers shared by the proxy tests. `start` launches a main class in a child JVM, and
 * `startServer` and `connect` wait until a Thrift server accepts connections. Other helpers build
 * TEST and FSERV contexts on one client config, create a handler after properties load, start
 * S3Proxy from a properties file and convert between strings and UTF-8 buffers.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.backup.cproxy.infrastructure.InfrastructureFactory;
import com.pelvemex.ipc.generated.CloudClientConfig;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudProxy;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.FservCloudContext;
import com.pelvemex.ipc.generated.TestCloudContext;
import com.pelvemex.ipc.generated.UCloudContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

/**
 * Test helper: starts a program in a child JVM on the test classpath, as its main would run,
 * connects Thrift clients to a started server, builds contexts and an in-process handler.
 */
final class TestSupport {

    private TestSupport() {}

    static Process start(File dir, List<String> jvmArgs, String mainClass, String... args)
            throws IOException {
        List<String> cmd = new ArrayList<>();
        // The child runs the same Java installation and classpath as the test JVM. Its arguments
        // must follow the main class, because `java` passes everything after that name to the
        // program.
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        cmd.addAll(jvmArgs);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        cmd.addAll(Arrays.asList(args));
        // The child's working directory is `dir`, and stderr is merged into stdout, both written
        // to `dir/<mainClass>.log`.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, mainClass + ".log")).start();
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick an unused port, and try-with-resources closes the socket
        // before its number is returned.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts Server in test mode on a free port and returns once it accepts connections. */
    static Process startServer(File dir, int port, List<String> jvmArgs) throws Exception {
        Process server = start(dir, jvmArgs, Server.class.getName(), "-T", "-P",
                Integer.toString(port));
        // The probe connection only proves the server is listening, so its transport is closed at
        // once.
        connect(port).getInputProtocol().getTransport().close();
        return server;
    }

    static CloudProxy.Client connect(int port) throws Exception {
        // Each attempt opens a new TSocket, with retries every 200 ms. Once 60 seconds have
        // passed, the last TTransportException is rethrown.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            TSocket socket = new TSocket("127.0.0.1", port);
            try {
                socket.open();
                return new CloudProxy.Client(new TBinaryProtocol(socket));
            } catch (TTransportException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    static CloudClientConfig clientConfig() {
        return new CloudClientConfig("0.0.0.0", 50000, 10000, 0, 0, 3);
    }

    static CloudContext testContext(String accessKey, String secretKey) {
        return new CloudContext(CloudStorageType.TEST,
                UCloudContext.Test(new TestCloudContext(accessKey, secretKey)), clientConfig());
    }

    static CloudContext fservContext(File topDir) {
        return new CloudContext(CloudStorageType.FSERV,
                UCloudContext.Fserv(new FservCloudContext(topDir.getPath())), clientConfig());
    }

    /** A handler as Server builds it, after the test-mode properties are loaded. */
    static CloudProxyHandler handler() throws IOException {
        // Test-mode properties are initialized first, in the order Server uses, because the
        // handler is created after them.
        InfrastructureFactory.initPropertiesMBean(null, true);
        return new CloudProxyHandler();
    }

    /** The S3 stand-in's settings from stubs/s3proxy.conf. */
    static Properties s3ProxyConf() throws IOException {
        Properties conf = new Properties();
        // The relative path resolves against the test JVM's working directory.
        try (InputStream in = new FileInputStream("stubs/s3proxy.conf")) {
            conf.load(in);
        }
        return conf;
    }

    /** Starts S3Proxy with the given settings and returns once it serves. */
    static S3Proxy startS3Proxy(Properties conf) throws Exception {
        // The `jclouds.provider` value picks the jclouds backend, and the whole property set is
        // passed as overrides.
        BlobStoreContext blobStore = ContextBuilder.newBuilder(conf.getProperty("jclouds.provider"))
                .overrides(conf).build(BlobStoreContext.class);
        S3Proxy s3Proxy =
                S3Proxy.Builder.fromProperties(conf).blobStore(blobStore.getBlobStore()).build();
        s3Proxy.start();
        // Polls every 50 ms with no timeout, so the call blocks until the state reads "STARTED".
        while (!"STARTED".equals(s3Proxy.getState())) {
            Thread.sleep(50);
        }
        return s3Proxy;
    }

    static ByteBuffer bytes(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.UTF_8));
    }

    static String text(ByteBuffer data) {
        // Reading through `duplicate()` leaves the caller's buffer position untouched, so the same
        // reply data can be decoded again.
        byte[] b = new byte[data.remaining()];
        data.duplicate().get(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
