/*
 * Benchmarks an S3 store end to end against one new, randomly named bucket in us-west-2. run
 * checks the options that JCommander parsed and fills one random block. It puts objects under
 * fresh random keys until the run time elapses, overwrites each one once, reads each back and
 * compares it with the block, then deletes the objects and the bucket. It ends by self-testing the
 * LZ4 and AES-CBC helpers on a short string. Compression comes before encryption on the way out
 * and after decryption on the way back. A key-to-length map is the only state carried between the
 * phases.
 */
package example;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.jpountz.lz4.LZ4Compressor;
import net.jpountz.lz4.LZ4Factory;
import net.jpountz.lz4.LZ4FastDecompressor;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class S3Bench {

    // Size of a block (object) within a file
    private static final int BLOCK_SIZE = 1 * 1024 * 1024;

    //
    // Input parameters
    //
    @Parameter(names = { "--Concurrency", "-C" }, description = "Number of concurrent S3 API calls")
    private int concurrency = 1;

    /**
     * Prepended as given to every generated key, and the empty default leaves each key as a bare
     * decimal number.
     */
    @Parameter(names = { "--key-prefix", "-k" }, description = "Key prefix")
    private String keyPrefix = "";

    @Parameter(names = { "--compress", "-c" }, description = "Perform Compression (lz4)")
    private boolean compress = false;

    @Parameter(names = { "--encrypt", "-e" }, description = "Perform encryption (AES 128)")
    private boolean encrypt = false;

    /**
     * Number of bytes in the random block that every object is built from, and run rejects values
     * below 1.
     */
    @Parameter(names = { "--block", "-b" }, description = "Block (object) size (default 1M)")
    private int blockSize = BLOCK_SIZE;

    @Parameter(names = { "--debug", "-v" }, description = "Enable debug/verbose logging")
    private boolean debug = false;

    /**
     * Bounds only the first put loop; the overwrite, verify and delete phases run after it however
     * long they take.
     */
    @Parameter(names = { "--runtime", "-t" }, description = "Runtime in seconds (put phase)")
    private int runSec = 60;

    /**
     * When set, main prints usage and returns before run is called.
     */
    @Parameter(names = "--help", help = true)
    private boolean help;

    /**
     * Bit length of the random integer behind each key, so keys are decimal numbers below 2^160,
     * which is at most 49 digits.
     */
    private static final int OBJECT_KEY_LEN = 160;

    public static void main(String[] args) {
        S3Bench main = new S3Bench();
        // Parses args directly into the annotated fields of main, and a parsing error is thrown
        // here, outside the try below.
        JCommander jCommander = new JCommander(main, args);

        if (main.help) {
            jCommander.usage();
            return;
        }

        try {
            // Any failure is logged as fatal and ends the process with exit status 1.
            main.run();
        }
        catch (Exception e) {
            // Any exception from run, including an invalid option value, ends the process with
            // exit status 1.
            logger.fatal(e);
            System.exit(1);
        }
    }

    private void run() throws Exception {
        if (concurrency < 1) {
            throw new IllegalArgumentException("Invalid concurrency specified");
        }

        if (blockSize < 1) {
            throw new IllegalArgumentException("Invalid block size specified");
        }

        if (runSec < 1) {
            throw new IllegalArgumentException("Invalid run duration sepcified");
        }

        logger.info("===========================================");
        logger.info("Starting S3Bench");
        logger.info("  concurrency: " + concurrency);
        logger.info("  key prefix: " + keyPrefix);
        logger.info("  compress: " + compress);
        logger.info("  encrypt: " + encrypt);
        logger.info("  block size: " + blockSize);
        logger.info("  debug: " + debug);
        logger.info("  run time (sec): " + runSec);
        logger.info("===========================================");

        // A 16-character ASCII string gives a 16-byte, 128-bit AES key.
        String aesStringKey = "0123456789ABCDEF";
        byte[] aesKey = aesStringKey.getBytes(StandardCharsets.US_ASCII);

        // Every object in the run has this same content, which is why the verify phase can compare
        // each read against buf.
        byte[] buf = new byte[blockSize];
        // generate random buffer of size 'blocksize'
        Random rand = new Random();
        rand.nextBytes(buf);

        AmazonS3 s3Client = newS3Client();
        // The random UUID suffix gives each run its own bucket name.
        String bucketName = "s3bench-" + UUID.randomUUID();
        createBucket(s3Client, bucketName);

        // put new objects until the run time expires
        HashMap<String, Integer> keyMap = new HashMap<String, Integer>();
        // Wall-clock deadline in milliseconds, so the default 60 seconds means now plus 60000.
        long endTime = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(runSec);
        while (System.currentTimeMillis() < endTime) {
            String key = keyPrefix + generateKey();
            // A repeated random key is skipped rather than put twice, so each map entry stands for
            // one object.
            if (keyMap.containsKey(key)) {
                continue;
            }

            keyMap.put(key, buf.length); // mark this key as in use. Also, index object size for bookkeeping
            // objData starts as a reference to buf itself, but compress and encrypt return new
            // arrays, so buf keeps its original bytes for the later comparison.
            byte[] objData = buf;

            if (compress) {
                objData = compress(objData);
            }

            if (encrypt) {
                objData = encrypt(objData, aesKey);
            }

            putObject(s3Client, bucketName, key, objData);
        }

        // overwrite every object once more
        for (Map.Entry<String, Integer> entry : keyMap.entrySet())
        {
            String key = entry.getKey();
            int len = entry.getValue();
            // Checked only when the JVM runs with assertions enabled, and every entry was stored
            // with buf.length.
            assert len == buf.length;

            byte[] objData = buf;
            if (compress) {
                objData = compress(objData);
            }

            if (encrypt) {
                objData = encrypt(objData, aesKey);
            }

            putObject(s3Client, bucketName, key, objData);
        }

        // verify getObject - ensure the stored content matches
        for (Map.Entry<String, Integer> entry : keyMap.entrySet())
        {
            String key = entry.getKey();
            int len = entry.getValue();

            InputStream objIn = getObject(s3Client, bucketName, key);
            // Reads the whole object into memory in chunks of READ_BUFLEN.
            byte[] objData = inputStreamToBytes(objIn);

            // Decryption comes before decompression, the reverse of the put order, because
            // encryption was applied to the already compressed bytes.
            if (encrypt) {
                objData = decrypt(objData, aesKey);
            }

            if (compress) {
                // len is the stored uncompressed size, which the fast decompressor needs exactly,
                // and with the default block it is 1048576.
                objData = decompress(objData, len);
            }

            // A mismatch is logged as fatal, but the loop continues and the run still ends
            // normally.
            if (Arrays.equals(objData, buf) == false) {
                logger.fatal("Get content mismatch for key: " + key);
            }
        }

        // delete objects
        for (Map.Entry<String, Integer> entry : keyMap.entrySet())
        {
            String key = entry.getKey();
            deleteObject(s3Client, bucketName, key);
        }

        // Runs only after every object is deleted, because S3 deletes only empty buckets.
        deleteBucket(s3Client, bucketName);

        // test the encryption and compression routines
        String itsy = "Itsy bisty spider went up the water sprout";
        byte[] inBuf = itsy.getBytes(StandardCharsets.US_ASCII);
        // The self-test uses a 42-byte ASCII string and runs whatever the --compress and --encrypt
        // flags are set to.
        byte[] compBuf = compress(inBuf);
        byte[] decompBuf = decompress(compBuf, inBuf.length);
        if (Arrays.equals(inBuf, decompBuf))
        {
            logger.info("compression and decompression are working");
        }
        else
        {
            logger.fatal("error in compression and/or decompression");
            logger.fatal(String.format("orig buf: %s, len: %d", new String(inBuf, StandardCharsets.US_ASCII), inBuf.length));
            logger.fatal(String.format("comp buf: %s, len: %d", new String(compBuf, StandardCharsets.US_ASCII), compBuf.length));
            logger.fatal(String.format("decomp buf: %s, len: %d", new String(decompBuf, StandardCharsets.US_ASCII), decompBuf.length));
        }

        // Errors from this self-test are caught and logged here, so they never reach main or set
        // exit status 1.
        try {
            byte[] cipherBuf = encrypt(inBuf, aesKey);
            byte[] plainBuf = decrypt(cipherBuf, aesKey);
            if (Arrays.equals(inBuf, plainBuf))
            {
                logger.info("encryption and decryption are working");
            }
            else
            {
                logger.fatal("error in encryption and/or decryption");
            }
        }
        catch (Exception e) {
            logger.fatal(e);
        }
    }

    /***** Helper methods *****/
    private static final Random objKeyGen = new Random();
    private static final int READ_BUFLEN = 8 * 1024;

    private static String generateKey() {
        // A uniformly random non-negative integer of up to 160 bits, written in base 10.
        return new BigInteger(OBJECT_KEY_LEN, objKeyGen).toString();
    }

    private static AmazonS3 newS3Client() {
        logger.info("Initializing the s3 client");
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        try
        {
            // Binding to the wildcard address leaves the choice of local interface to the system,
            // and if this fails the client is built without a local address.
            InetAddress inetAddress = InetAddress.getByName("0.0.0.0");
            clientConfiguration.setLocalAddress(inetAddress);
        }
        catch (Exception e) {
            logger.error("Error setting local address " + e);
        }
        // No credentials are passed, so the SDK looks them up through its default provider chain.
        AmazonS3 s3Client = new AmazonS3Client(clientConfiguration);

        // set region
        Region usWest2 = Region.getRegion(Regions.US_WEST_2);
        // Every request from this client goes to us-west-2, including createBucket.
        s3Client.setRegion(usWest2);
        return s3Client;
    }

    private static void createBucket(AmazonS3 s3Client, String name) {
        logger.info("Creating bucket: " + name);
        s3Client.createBucket(name);
    }

    private static void deleteBucket(AmazonS3 s3Client, String name) {
        logger.info("Deleting bucket: " + name);
        s3Client.deleteBucket(name);
    }

    private static void putObject(AmazonS3 s3Client, String bucketName, String key, byte[] buf) {
        logger.info("Putting object key: " + key + ", bucket: " + bucketName);

        // Create InputStream
        InputStream in = new ByteArrayInputStream(buf);

        // Create metadata
        ObjectMetadata md = new ObjectMetadata();
        // Giving the length up front lets the SDK send the stream without first buffering it to
        // learn its size.
        md.setContentLength(buf.length);

        // Put object
        s3Client.putObject(bucketName, key, in, md);
    }

    private static InputStream getObject(AmazonS3 s3Client, String bucketName, String key) {
        logger.info("Getting object key: " + key + ", bucket: " + bucketName);

        S3Object obj = s3Client.getObject(bucketName, key);
        return obj.getObjectContent();
    }

    private static byte[] inputStreamToBytes(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] data = new byte[READ_BUFLEN];
        int nRead;
        // read returns -1 only at end of stream, and a short read just appends fewer bytes, so the
        // whole object is collected however it arrives.
        while ((nRead = in.read(data, 0, data.length)) != -1) {
            out.write(data, 0, nRead);
        }
        out.flush();
        return out.toByteArray();
    }

    private static void deleteObject(AmazonS3 s3Client, String bucketName, String key) {
        logger.info("Deleting the object key: " + key + ", bucket: " + bucketName);
        s3Client.deleteObject(bucketName, key);
    }

    //
    // Create static instances as these are threadsafe.
    // Use different compression level or compression algorithm based on
    // what compression type you need
    //
    private static LZ4Factory lzFactory = LZ4Factory.fastestInstance();
    private static LZ4Compressor compressor = lzFactory.fastCompressor();
    private static LZ4FastDecompressor decompressor = lzFactory.fastDecompressor();

    private byte[] compress(byte[] inBuf) {
        // Sizes dst for the worst case so that compression cannot run out of room, and the result
        // is then trimmed to compressedLength.
        int maxDstLen = compressor.maxCompressedLength(inBuf.length);
        byte[] dst = new byte[maxDstLen];
        int uncompressedLength = inBuf.length;
        int compressedLength = compressor.compress(inBuf, 0, uncompressedLength, dst, 0, dst.length);
        return Arrays.copyOf(dst, compressedLength);
    }

    private byte[] decompress(byte[] inBuf, int uncompLen) {
        //
        // decompression requires buffer to be the exact size of the
        // decompressed data. Therefore, we create the exact-sized buffer
        //
        return decompressor.decompress(inBuf, uncompLen);
    }

    /**
     * Output layout is IV followed by ciphertext. With a 16-byte AES block, a 42-byte input gives
     * 16 + 48 = 64 bytes, because PKCS5 padding rounds 42 up to 48.
     */
    private static byte[] encrypt(byte[] inBuf, byte[] key) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        // No IV is supplied, so the provider generates a random one, which is why it has to be
        // read back with getIV and stored with the output.
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // prepend the IV (initialization vector) generated by the cipher
        byte[] iv = cipher.getIV();
        out.write(iv);

        // append the ciphertext
        byte[] cipherText = cipher.doFinal(inBuf);
        out.write(cipherText);
        return out.toByteArray();
    }

    /**
     * Expects the layout that encrypt writes, so input shorter than one block leaves no IV to
     * read.
     */
    private static byte[] decrypt(byte[] inBuf, byte[] key) throws Exception {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");

        // parse out the iv from inBuf
        byte[] iv = Arrays.copyOfRange(inBuf, 0, cipher.getBlockSize());
        // The IV must be the same one used for encryption, otherwise the first block decrypts
        // wrongly and the padding check may fail.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

        // parse out ciphertext from inBuf
        byte[] cipherText = Arrays.copyOfRange(inBuf, cipher.getBlockSize(), inBuf.length);

        // return decrypted cipher text
        return cipher.doFinal(cipherText);
    }

    /***** Logging *****/
    private static final Logger logger = LogManager.getLogger(S3Bench.class.getName());
}
