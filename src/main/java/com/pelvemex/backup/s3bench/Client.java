/*
 * Benchmarks an object store reached through a Thrift proxy service on localhost. It creates a
 * uniquely named bucket, runs a timed write phase, a rewrite phase and a verifying read phase,
 * then deletes every written object and the bucket. Each phase keeps up to the configured number
 * of requests in flight by starting one thread per request, and those threads report back through
 * a queue whose channel the main thread waits on with a Selector. keyMap is filled only during the
 * timed phase and is the shared list of keys that the later phases and the cleanup walk. Latencies
 * are gathered on the main thread into one histogram, which is reset per phase and written to a
 * file; each phase's bandwidth is derived from the key count, block size and elapsed time.
 */
package com.pelvemex.backup.s3bench;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.pelvemex.backup.util.SelectableObjectQueue;
import com.pelvemex.backup.util.TaskReturn;
import com.pelvemex.ipc.generated.AwsCloudContext;
import com.pelvemex.ipc.generated.CloudClientConfig;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudProxy;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.CloudStorageType;
import com.pelvemex.ipc.generated.CreateBucketReply;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.DeleteBucketReply;
import com.pelvemex.ipc.generated.DeleteBucketRequest;
import com.pelvemex.ipc.generated.DeleteReply;
import com.pelvemex.ipc.generated.DeleteRequest;
import com.pelvemex.ipc.generated.FservCloudContext;
import com.pelvemex.ipc.generated.GetReply;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.PutReply;
import com.pelvemex.ipc.generated.PutRequest;
import com.pelvemex.ipc.generated.S3CloneCloudContext;
import com.pelvemex.ipc.generated.TestCloudContext;
import com.pelvemex.ipc.generated.UCloudContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.HdrHistogram.Histogram;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class Client {
	/**
	 * Default object size, 1048576 bytes; every object in a run is written from one buffer of
	 * blockSize bytes.
	 */
	private static final int BLOCK_SIZE = 1024 * 1024;
    /**
     * Divisor turning nanosecond latencies into whole milliseconds for debug logs; integer
     * division truncates, so 1999999 ns logs as 1 ms.
     */
    private static final int NS_PER_MS = (1000 * 1000);

	private static final Logger logger = LogManager.getLogger(Client.class.getName());

	/**
	 * Field names looked up in the selected provider's JSON credentials object; the TYPE field is
	 * compared against the type names below to pick a branch in getCloudContext.
	 */
	private static final String REGION = "Region";
	private static final String ACCESS_KEY = "AccessKey";
    private static final String SECRET_KEY = "SecretKey";
	private static final String ENDPOINT = "EndPoint";
	private static final String TOPDIR = "TopDir";
    private static final String TYPE = "Type";
	private static final String AWS = "AWS";
	private static final String S3CLONE = "S3CLONE";
    private static final String IBM_PUBLIC_COS = "IBM_PUBLIC_COS";
    private static final String TEST = "TEST";
	private static final String FSERV = "FSERV";

    /**
     * Upper bound on requests in flight in every phase; checkArgs rejects values below 1. Each
     * in-flight request runs on its own new thread.
     */
    @Parameter(names = {"--concurrency", "-C"}, description = "Number of concurrent S3 API calls")
    private int concurrency = 2;

    /**
     * Prepended to each generated key; generateObjectKey cuts prefix plus random digits to 160
     * characters.
     */
    @Parameter(names = {"--key-prefix", "-k"}, description = "Key prefix")
    private String keyPrefix = "";

    @Parameter(names = {"--block", "-b"}, description = "Block (object) size (default 1M)")
    private int blockSize = BLOCK_SIZE;

    /**
     * Length of the timed write phase only; the rewrite and read phases run until every key has
     * been handled. getCloudContext lowers it to at most 3 for the TEST provider type.
     */
    @Parameter(names = {"--runtime", "-t"}, description = "Runtime in seconds (put phase)")
    private int runSec = 60;
    
    /**
     * Port of the Thrift proxy on localhost; every pooled connection, including mainClient, opens
     * a socket to it.
     */
    @Parameter(names = {"--port", "-P"}, description = "Thrift server port number (default 9096")
    private int portNumber = 9096;
    
    /**
     * Top-level key selecting one entry in the credentials JSON; that entry's Type field, not this
     * name, decides how the context is built.
     */
    @Parameter(names = {"--provider", "-p"}, description = "Unique identifier for the Cloud provider instance (Default AWS). Eg: Ceph, Cleversafe")
    private String providerName = AWS;

	/**
	 * When left null, getCredentials loads credentials.json from the classpath instead.
	 */
	@Parameter(names = {"--credentials", "-c"}, description = "Credentials file (JSON)")
	private String credentialFileName = null;

	private final String defaultCredentialFile = "credentials.json";

    @Parameter(names = "--help", help = true)
    private boolean help = false;

	/**
	 * Random bytes filled once in run; every put sends this buffer and every get is compared with
	 * it.
	 */
	private byte[] dataBuf;
	private ThriftClientPool clientPool;
	/**
	 * Connection used by the main thread for bucket create/delete and object deletes; it is taken
	 * from the pool and never released, so worker tasks never receive it.
	 */
	private CloudProxy.Client mainClient;
    /**
     * Keys written during the timed phase, mapped to their byte length; the put, get and cleanup
     * loops iterate its keys, and bandWidth uses its size.
     */
    HashMap<String,Integer> keyMap;
    
    /**
     * Built once in run and attached to every request sent to the proxy.
     */
    private CloudContext cloudContext;
    /**
     * Request latencies in nanoseconds, recorded only on the main thread from task results and
     * reset before each phase.
     */
    Histogram histogram;
    

    
    /**
     * JCommander fills the annotated fields from args before help is checked; any exception from
     * run is logged and ends the process with status 1.
     */
    public static void main(String[] args) {
        Client jct = new Client();
        JCommander jCommander = new JCommander(jct, args);
        jCommander.setProgramName("com.pelvemex.com.s3bench.Client");

        if (jct.help) {
            jCommander.usage();
            return;
        }

        try {
            jct.run();
        } catch (Exception e) {
            logger.fatal(e);
            e.printStackTrace();
            System.exit(1);
        }
    }

	/**
	 * Rejects non-positive concurrency, block size and runtime, then reads the credentials file to
	 * confirm an entry for providerName exists, all before any connection is opened; for example
	 * -C 0 fails here with an IllegalArgumentException.
	 */
	private void checkArgs() throws 
		IllegalArgumentException, IOException, ParseException, URISyntaxException
	{
		if (concurrency < 1) {
            throw new IllegalArgumentException("Invalid concurrency specified: " + concurrency);
        }

        if (blockSize < 1) {
            throw new IllegalArgumentException("Invalid block size specified: " + blockSize);
        }

        if (runSec < 1) {
            throw new IllegalArgumentException("Invalid run duration (sec) specified: " + runSec);
        }

		JSONObject allCredentials = getCredentials(credentialFileName);

        if (!allCredentials.containsKey(providerName)) {
            throw new IllegalArgumentException("Could not find credentials for object store instance specified: " + providerName);
        }
    }
	
	/**
	 * Parses the whole file as one JSON object; the cast fails with a ClassCastException when the
	 * top-level JSON value is an array or a scalar.
	 */
	private JSONObject getCredentials(String fileName) throws 
		IOException, ParseException, URISyntaxException
	{		
		JSONParser parser = new JSONParser();

		if (fileName == null) {
			// Finds the default credential file in classpath
			ClassLoader classLoader = getClass().getClassLoader();
			// getResource returns null when credentials.json is not on the classpath, which ends
			// in a NullPointerException. The URL is only a readable file path when the resource
			// is a plain file, not a jar entry.
			fileName = new File(classLoader.getResource(defaultCredentialFile).toURI()).getPath();
		}

		// Now that we have filename
		try (FileReader fileReader = new FileReader(fileName)) {
			// try-with-resources closes the reader whether parsing succeeds or throws a
			// ParseException.
			return (JSONObject) parser.parse(fileReader);
		}
	}
	
	/**
	 * Writes the percentile table, replacing any existing file of that name in the working
	 * directory; the ratio 1000.0 divides each nanosecond value, so the file shows microseconds.
	 */
	private void printHistogram(Histogram histogram, String filename) throws Exception {
		File file = new File(filename);
		file.createNewFile();
		FileOutputStream fout = new FileOutputStream(file);
    	final PrintStream out = new PrintStream(fout);
    	histogram.outputPercentileDistribution(out, 1000.0);
    	out.close();
	}

	/**
	 * Rereads the credentials file and maps the entry's Type to one of five context kinds, all
	 * sharing one client config. A missing Type reads as null, matches no branch and ends in the
	 * unsupported-option exception.
	 */
	private CloudContext getCloudContext() throws Exception {
		JSONObject allCred =  getCredentials(credentialFileName);
		JSONObject cred = (JSONObject)allCred.get(providerName);

		String providerType = (String) cred.get(TYPE);
        
        
        // Fixed client settings sent with every context regardless of provider type, including 3
        // error retries and zero for two of the timeouts.
        CloudClientConfig clientConfig = new CloudClientConfig();
        clientConfig.sourceIpAddress = "0.0.0.0";
        clientConfig.perRequestTimeout = 0;
        clientConfig.socketConnectTimeout = 10000;
        clientConfig.clientExecTimeout = 0;
        clientConfig.socketTimeout = 50000;
        clientConfig.numErrorRetries = 3;
		
		
        if (Objects.equals(providerType, AWS)) {
            AwsCloudContext awsCloudContext = new AwsCloudContext(
                    (String) cred.get(REGION),
                    (String) cred.get(ACCESS_KEY),
                    (String) cred.get(SECRET_KEY));
            
            UCloudContext uc = UCloudContext.Aws(awsCloudContext);
            return new CloudContext(CloudStorageType.AWS, uc, clientConfig);
        }
        else if (Objects.equals(providerType, S3CLONE)) {
			S3CloneCloudContext cloudContext = new S3CloneCloudContext(
				(String)cred.get(ENDPOINT),
                	    (String) cred.get(ACCESS_KEY),
                	    (String) cred.get(SECRET_KEY),
				"");
            
            UCloudContext uc = UCloudContext.S3Clone(cloudContext);
            return new CloudContext(CloudStorageType.S3CLONE, uc, clientConfig);
        }
        else if (Objects.equals(providerType, IBM_PUBLIC_COS)) {
            S3CloneCloudContext cloudContext = new S3CloneCloudContext(
                    (String)cred.get(ENDPOINT),
                    (String) cred.get(ACCESS_KEY),
                    (String) cred.get(SECRET_KEY),
                    "");
            
            UCloudContext uc = UCloudContext.S3Clone(cloudContext);
            return new CloudContext(CloudStorageType.IBM_PUBLIC_COS, uc, clientConfig);
        }
        else if (Objects.equals(providerType, TEST)) {
            // Besides building the context, this branch caps runSec at 3. The cap takes effect
            // because run calls this before the timed phase, though the startup log has already
            // printed the requested runtime.
            TestCloudContext testCloudContext = new TestCloudContext(
            		(String) cred.get(ACCESS_KEY),
            		(String) cred.get(SECRET_KEY));
            
            // Limit test duration to 3 sec
            runSec = Math.min(runSec, 3);
            
            UCloudContext uc = UCloudContext.Test(testCloudContext);
            return new CloudContext(CloudStorageType.TEST, uc, clientConfig);
        }
        else if (Objects.equals(providerType, FSERV)) {
			
			// Needs only the TopDir field; the access and secret keys are not read for this type.
			FservCloudContext fservCloudContext = new FservCloudContext(
				(String)cred.get(TOPDIR));
			
			UCloudContext uc = UCloudContext.Fserv(fservCloudContext);
			return new CloudContext(CloudStorageType.FSERV, uc, clientConfig);
		}
		else {
			throw new Exception("Unsupported cloud storage option: " + providerType);
		}
    }


    /**
     * Bytes per second for a phase, assuming every key in keyMap moved blockSize bytes during it.
     * Example: 100 keys of 1048576 bytes in 2000000000 ns gives 104857600 / 2e9 * 1e9 = 52428800
     * B/s.
     */
    private float bandWidth(long nanoSec) {
    	assert(nanoSec > 0);
    	final long nanoSecInSec = TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS);
    	final float totalBytes = (float)(blockSize) * keyMap.size();
    	final float bw = ((totalBytes / (float)nanoSec) * nanoSecInSec);
    	return bw;
	}
    
    /**
     * Picks the largest decimal unit (powers of 1000, not 1024) that is not above the value;
     * 52428800 is below 1e9 but not below 1e6, so it prints about 52.4288MBps.
     */
    private String bandWidthString(float bw) {
    	assert(bw > 0);
    	final float KB = 1000;
    	final float MB = 1000 * 1000;
    	final float GB = 1000 * 1000 * 1000;
    	if (bw < KB) {
    		return Float.toString(bw) + "Bps";
    	}
    	else if (bw < MB) {
    		return Float.toString(bw / KB) + "KBps";
    	}
    	else if (bw < GB) {
    		return Float.toString(bw / MB) + "MBps";
    	}
    	else {
    		return Float.toString(bw / GB) + "GBps";
    	}    
    }

	/**
	 * Order matters: arguments are checked before any connection is opened, the pool and
	 * mainClient must exist before createBucket, and the timed phase must fill keyMap before the
	 * rewrite and read phases walk it.
	 */
	private void run() throws Exception {                      
		checkArgs();

        logger.info("===========================================");
        logger.info("Starting S3Bench");
        logger.info("  concurrency: " + concurrency);
        logger.info("  key prefix: " + keyPrefix );
        logger.info("  block size: " + blockSize);
        logger.info("  run time (sec): " + runSec);
        logger.info("  cloud storage provider name: " + providerName);
        if (credentialFileName != null)
        {
            logger.info("  credential file: " + credentialFileName);
        }

        logger.info("===========================================");

		// One block, so the buffer is exactly blockSize bytes; random contents let the read phase
		// detect data that came back altered.
		final int numBlocks = 1;
        dataBuf = new byte[numBlocks * blockSize];
        new Random().nextBytes(dataBuf);

        // Allocate opens a socket right away, so an unreachable proxy fails the run before any
        // bucket is created.
        clientPool = new ThriftClientPool("localhost", portNumber);
		mainClient = clientPool.Allocate();

		cloudContext = getCloudContext();
        // The random UUID suffix gives each run its own bucket, so separate runs do not collide.
        final String bucketName = "acme-s3bench-" + UUID.randomUUID();
        createBucket(bucketName);
    	
        keyMap = new HashMap<>();
        // Holds a phase failure so that cleanup still runs before the failure is rethrown.
        Exception ioFailure = null;
        
        try {
        	//histogram needs to track up to 60 minute worth of latencies in ns and needs 3 significant digits
            histogram = new Histogram(TimeUnit.MINUTES.toNanos(60), 3);
            histogram.reset();
	    	logger.info("====== Starting Concurrent POST loop ======");
        	// Elapsed time spans the whole phase, including the final drain of in-flight requests,
        	// so bandwidth reflects wall time rather than summed per-request latencies.
        	long startNs = System.nanoTime();
        	timedPostLoop(bucketName);        	
        	long latencyNs = System.nanoTime() - startNs;
        	float bw = bandWidth(latencyNs);
        	printHistogram(histogram, "post.latency");
	    	logger.info("====== End of Concurrent POST loop" + ", bw: " + bandWidthString(bw) + " ======");
        	
        	histogram.reset();
        	logger.info("====== Starting Concurrent PUT loop ======");
        	startNs = System.nanoTime();
        	// Rewrites the same keys with the same data; unlike the timed phase, this one ends
        	// when every key is done, not on a timer.
        	putLoop(bucketName);
        	latencyNs = System.nanoTime() - startNs;
        	bw = bandWidth(latencyNs);
        	printHistogram(histogram, "put.latency");
	    	logger.info("====== End of Concurrent PUT loop" + ", bw: " + bandWidthString(bw) + " ======");

	    	histogram.reset();
        	logger.info("====== Start of Concurrent GET loop ======");
        	startNs = System.nanoTime();        	
        	// Reads every key back and checks its content; a mismatch surfaces as an exception
        	// caught below.
        	getLoop(bucketName);
        	latencyNs = System.nanoTime() - startNs;
        	bw = bandWidth(latencyNs);
        	printHistogram(histogram, "get.latency");
	    	logger.info("====== End of Concurrent GET loop" + ", bw: " + bandWidthString(bw) + " ======");

        } catch (Exception e) {
            logger.warn("IO operations (POST/PUT/GET) failed: " + e.getMessage(), e);
            ioFailure = e;
        }
        // Objects are deleted before the bucket, because S3-style stores refuse to delete a
        // non-empty bucket. A phase's failure is rethrown after the cleanup, so the run exits 1.
        deleteAllObjects(bucketName);
        // A delete failure propagates from here, so an exception from cleanup is what run reports.
        deleteBucket(bucketName);
        if (ioFailure != null) {
            throw ioFailure;
        }

	}
	

    /**
     * Takes the timer's single result off its queue; any exception it carries is logged and
     * rethrown on the main thread.
     */
    private void processTimeUp(SelectableObjectQueue timerQ) throws Exception {
        TimerTask.ReturnType ret = TimerTask.ReturnType.class.cast(timerQ.Dequeue());
        if (ret.wasExceptionRaised()) {
            Exception e = ret.getException();
            logger.fatal("Timer completed with exception: " + e.getMessage(), e);
            throw e;
        }
        logger.debug("Timer completed");
    }
    
    /**
     * Called once per readiness of the put queue: it dequeues one task result and rethrows a
     * task's exception on the main thread. It records the latency here, so the histogram is only
     * written by this thread.
     */
    private PutReply processPutDone(SelectableObjectQueue putQ, Histogram latencyHistogram) throws Exception {
        PutTask.ReturnType ret = PutTask.ReturnType.class.cast(putQ.Dequeue());
        if (ret.wasExceptionRaised()) {
            Exception e = ret.getException();
            logger.fatal("PutTask completed with exception: " + e.getMessage(), e);
            throw e;
        }
        logger.debug("PutTask completed");
    	latencyHistogram.recordValue(ret.LatencyNs);
        return ret.Reply;
    }
    
    /**
     * Same flow as processPutDone for read results: dequeue one result, rethrow its exception,
     * otherwise record its latency.
     */
    private GetReply processGetDone(SelectableObjectQueue getQ, Histogram latencyHistogram) throws Exception {
        GetTask.ReturnType ret = GetTask.ReturnType.class.cast(getQ.Dequeue());
        if (ret.wasExceptionRaised()) {
            Exception e = ret.getException();
            logger.fatal("GetTask completed with exception: " + e.getMessage(), e);
            throw e;
        }
        logger.debug("GetTask completed");
    	latencyHistogram.recordValue(ret.LatencyNs);
        return ret.Reply;
    }
    
    /**
     * Any error code other than NONE aborts run before keyMap is created, so no cleanup is
     * attempted for this bucket.
     */
    private void createBucket(String bucketName) throws Exception {
        CreateBucketRequest createBucketRequest = new CreateBucketRequest(cloudContext, bucketName);
        CreateBucketReply createBucketReply = mainClient.CreateBucket(createBucketRequest);
        if (createBucketReply.ErrorCode != CloudProxyErrorCode.NONE) {
            throw new Exception("CreateBucket failed, msg " + createBucketReply.ErrorMsg);
        }
    }
    
	/**
	 * Deletes keys one by one on mainClient; the first failure stops the walk and leaves the
	 * remaining objects and the bucket in place.
	 */
	private void deleteAllObjects(String bucketName) throws Exception {
	
		for (Map.Entry<String, Integer> entry : keyMap.entrySet()) {
			String key = entry.getKey();
			
			DeleteRequest deleteRequest = new DeleteRequest(cloudContext, bucketName, key);
		    DeleteReply deleteReply = mainClient.Delete(deleteRequest);
				        
		    if (deleteReply.ErrorCode != CloudProxyErrorCode.NONE) {
		        throw new Exception("Del failed, msg: " + deleteReply.ErrorMsg);
		    }
		}
	}
	
	/**
	 * Called only after deleteAllObjects has finished without throwing.
	 */
	private void deleteBucket(String bucketName) throws Exception {
		DeleteBucketRequest deleteBucketRequest = new DeleteBucketRequest(cloudContext, bucketName);
		DeleteBucketReply deleteBucketReply = mainClient.DeleteBucket(deleteBucketRequest);
		if (deleteBucketReply.ErrorCode != CloudProxyErrorCode.NONE) {
			throw new Exception("Delete Bucket failed, msg: " + deleteBucketReply.ErrorMsg);
		}
	}
	
    /**
     * Keeps exactly concurrency puts in flight until the timer fires, then stops starting new ones
     * and drains the rest. Each put uses a fresh key that is recorded in keyMap before the request
     * starts, so cleanup sees it even if that put fails. With -C 2 and -t 60 it starts two puts
     * and tops back up to two after each completion until 60 s pass.
     */
    private void timedPostLoop(String bucketName) throws Exception {

        SelectableObjectQueue timerQ = new SelectableObjectQueue();
        SelectableObjectQueue postQ = new SelectableObjectQueue();

        // Both queues share one Selector, so a single select wakes for either the timer or a put
        // completion; the SelectionKeys tell them apart.
        Selector postSelector = Selector.open();
        SelectionKey timerSelectKey = timerQ.GetSelectableChannel().register(postSelector, SelectionKey.OP_READ);
        SelectionKey putSelectKey = postQ.GetSelectableChannel().register(postSelector, SelectionKey.OP_READ);

        // The countdown starts only now, so bucket creation and setup time are not part of the
        // timed phase.
        TimerTask timerTask = new TimerTask(runSec, timerQ);
        Thread timerThread = new Thread(timerTask);
        timerThread.start();

        // numLiveIos counts started puts whose results have not yet been dequeued; it must never
        // go negative.
        boolean timeUp = false;
        int numLiveIos = 0;
        while (true) {
            if (timeUp && numLiveIos <= 0) {
                break;
            }

            if ((timeUp) || (numLiveIos >= concurrency)) {
                // Wait for an IO to complete
            } else {
                // Fill up to the configured concurrency
                while (numLiveIos < concurrency) {
                    boolean uniqueKeyGenerated = false;
                    String objectKey = null;

                    // Redraws on a collision with an earlier key, so no object is overwritten
                    // within the phase and keyMap.size() equals the number of objects written.
                    while (!uniqueKeyGenerated) {
                        objectKey = generateObjectKey();
                        if (keyMap.containsKey(objectKey)) {
                            continue;
                        } else {
                            uniqueKeyGenerated = true;
                        }
                    }

                    keyMap.put(objectKey, dataBuf.length);
                    PutRequest request = new PutRequest(cloudContext, bucketName, objectKey,
                    			ByteBuffer.wrap(dataBuf));
                    PutTask putTask = new PutTask(clientPool, request, postQ);
                    Thread t = new Thread(putTask);
                    t.start();

                    numLiveIos++;
                }
            }

            // Blocks until at least one queue channel is readable; a zero return goes back to the
            // top and re-evaluates the exit and fill conditions.
            int readyChannels = postSelector.select();
            if (readyChannels == 0) {
                continue;
            }

            Set<SelectionKey> selectionKeySet = postSelector.selectedKeys();
            Iterator<SelectionKey> iter = selectionKeySet.iterator();
            while (iter.hasNext()) { 
                SelectionKey key = iter.next(); 
                                
                if (!key.isReadable()) {
                    throw new Exception("Non OP_READ select wakeup");
                }

                // The timer posts only one result, so a second timer wakeup is treated as an error
                // rather than ignored.
                if (key == timerSelectKey) {
                    if (timeUp) {
                        throw new Exception("Repeated timeUp event");
                    }
                    processTimeUp(timerQ);
                    timeUp = true;
                } else if (key == putSelectKey) {
                    PutReply reply = processPutDone(postQ, histogram);
                    if (reply.ErrorCode != CloudProxyErrorCode.NONE) {
                        throw new Exception("Put failed, msg: " + reply.ErrorMsg);
                    }
                    // Decrements before checking, so a completion with no matching started put
                    // shows up as -1 and aborts the phase.
                    if (--numLiveIos < 0) {
                        throw new Exception("Negative numLiveIos");
                    }
                } else {
                    throw new Exception("Select triggered an invalid key");
                }
                
                // The Selector never clears selectedKeys itself, so without this removal a handled
                // key would be processed again on the next pass.
                iter.remove();
            }
        }
        postSelector.close();
      // Leaving the loop requires the time to be up and no puts to remain.
      if (timeUp && numLiveIos == 0) {
            return;
        }
        else {
            throw new Exception("logic error, time is not up, and/or there are live ios");
        }

    }

    /**
     * Rewrites every key from the timed phase using the same buffer, at most concurrency at a time
     * and with no timer. It ends once the iterator is exhausted and all results have been
     * dequeued. Keys are sent in HashMap iteration order.
     */
    private void putLoop(String bucketName) throws Exception {

    	SelectableObjectQueue putQ = new SelectableObjectQueue();
    	Selector putSelector = Selector.open();
        SelectionKey putSelectKey = putQ.GetSelectableChannel().register(putSelector, SelectionKey.OP_READ);

     	int numLiveIos = 0;
     	Iterator<Map.Entry<String, Integer>> putkeyMapIterator = keyMap.entrySet().iterator();
        while (true) {
        	//will keep going until keyMap is exhausted and there are no in-flight IOs
        	if (putkeyMapIterator.hasNext() == false && numLiveIos <= 0) {
                break;
            }

        	if ((putkeyMapIterator.hasNext()) && (numLiveIos < concurrency)) {
        		// Starts tasks until either the keys run out or the in-flight limit is reached;
        		// with 5 keys and -C 2, the first pass starts 2 tasks and each completion frees
        		// one slot.
        		while ((putkeyMapIterator.hasNext()) && (numLiveIos < concurrency)) {
        			Map.Entry<String, Integer> pair = putkeyMapIterator.next();
        			String objectKey = pair.getKey();
        		  
                    PutRequest request = new PutRequest(cloudContext, bucketName, objectKey,
                			ByteBuffer.wrap(dataBuf));
                    PutTask putTask = new PutTask(clientPool, request, putQ);
                    Thread t = new Thread(putTask);
                    t.start();
                    numLiveIos++;
        		}
            } else {
                // Wait for an IO to complete
            }

            // Same wait as in the timed phase, but only the put queue is registered here.
            int readyChannels = putSelector.select();
            if (readyChannels == 0) {
                continue;
            }

            Set<SelectionKey> selectionKeySet = putSelector.selectedKeys();
            Iterator<SelectionKey> iter = selectionKeySet.iterator();

            while (iter.hasNext()) { 
                SelectionKey key = iter.next(); 
                
                if (!key.isReadable()) {
                    throw new Exception("Non OP_READ select wakeup");
                }

                if (key == putSelectKey) {
                    PutReply reply = processPutDone(putQ, histogram);
                    if (reply.ErrorCode != CloudProxyErrorCode.NONE) {
                        throw new Exception("Put failed, msg: " + reply.ErrorMsg);
                    }
                    if (--numLiveIos < 0) {
                        throw new Exception("Negative numLiveIos");
                    }
                } else {
                    throw new Exception("Select triggered an invalid key");
                }
                                
                iter.remove();
            }
            
        }
        putSelector.close();
        if (numLiveIos == 0) {
            return;
        }
        else {
            throw new Exception("logic error, there are live ios after put loop");
        }
    }    

    /**
     * Reads back every key under the same concurrency bound. Each GetTask checks the returned
     * bytes against dataBuf, which matches every object because every put sent that buffer.
     */
    private void getLoop(String bucketName) throws Exception {
		
    	SelectableObjectQueue getQ = new SelectableObjectQueue();
        
    	Selector getSelector = Selector.open();
        SelectionKey getSelectKey = getQ.GetSelectableChannel().register(getSelector, SelectionKey.OP_READ);
               
     	int numLiveIos = 0;
     	Iterator<Map.Entry<String, Integer>> getkeyMapIterator = keyMap.entrySet().iterator();
        while (true) {
        	if (getkeyMapIterator.hasNext() == false && numLiveIos <= 0) {
                break;
            }
        	if ((getkeyMapIterator.hasNext()) && (numLiveIos < concurrency)) {
        		while ((getkeyMapIterator.hasNext()) && (numLiveIos < concurrency)) { 
                	Map.Entry<String, Integer> pair = getkeyMapIterator.next(); 
		        		
                	String objectKey = pair.getKey();
                                        
      			    GetRequest request = new GetRequest(cloudContext, bucketName, objectKey);

		    		// All GetTasks receive the same dataBuf array and only read it, so the
		    		// comparison needs no per-key copy.
		    		GetTask getTask = new GetTask(clientPool, request, dataBuf, getQ);
		            Thread t = new Thread(getTask);
		            t.start();
		            	            
		    		numLiveIos++;
		        }       
            }

            int readyChannels = getSelector.select();
            if (readyChannels == 0) {
                continue;
            }

            Set<SelectionKey> selectionKeySet = getSelector.selectedKeys();
            Iterator<SelectionKey> iter = selectionKeySet.iterator();

            while (iter.hasNext()) { 
                SelectionKey key = iter.next(); 
                
                if (!key.isReadable()) {
                    throw new Exception("Non OP_READ select wakeup");
                }

                if (key == getSelectKey) {
                    GetReply reply = processGetDone(getQ, histogram);
                    if (reply.ErrorCode != CloudProxyErrorCode.NONE) {
                        throw new Exception("Get failed, msg: " + reply.ErrorMsg);
                    }
                    if (--numLiveIos < 0) {
                        throw new Exception("Negative numLiveIos");
                    }
                } else {
                    throw new Exception("Select triggered an invalid key");
                }
                
                iter.remove();
            }
        }
        getSelector.close();
       
        if (numLiveIos == 0) {
            return;
        }
        else {
            throw new Exception("logic error, there are live ios after get loop");
        }

    }
    
    /**
     * Used both as the bit length of the random number and as the maximum key length in
     * characters.
     */
    private final int OBJECT_KEY_LEN = 160;
    private final Random objKeyGen = new Random();

    /**
     * A 160-bit non-negative random number prints as up to 49 decimal digits. The key is then cut
     * to 160 characters, so with a 120-character prefix the last 9 of 49 digits are dropped.
     */
    private String generateObjectKey() {
        String key =  keyPrefix + new BigInteger(OBJECT_KEY_LEN, objKeyGen).toString();
        return key.substring(0, Math.min(key.length(), OBJECT_KEY_LEN));
    }


	/**
	 * Sleeps runSec seconds on its own thread, then posts one result to the timer queue, which
	 * wakes the selector in timedPostLoop. An interrupt cuts the sleep short but still posts the
	 * result, so the phase ends early instead of hanging.
	 */
	private class TimerTask implements Runnable {
        private int ttlSec;
        private SelectableObjectQueue doneQ;

        class ReturnType extends TaskReturn {
            ReturnType(Exception e) {
                super(e);
            }
        }

        TimerTask(int ttlSec, SelectableObjectQueue doneQ) {
            this.ttlSec = ttlSec;
            this.doneQ = doneQ;
        }

        /**
         * A failed enqueue exits the whole process with status 1 rather than leaving the main loop
         * without a timer result.
         */
        private void sendDone() {
            try {
                doneQ.Enqueue(new ReturnType(null));
            } catch (Exception e) {
                logger.fatal("Enqueue failed: " + e.getMessage(), e);
                System.exit(1);
            }
        }

        public void run() {
            String threadName = Thread.currentThread().getName();
            logger.debug("TimerTask started, thread: " + threadName);
            try {
                TimeUnit.SECONDS.sleep(ttlSec);
            } catch (InterruptedException e) {
                logger.fatal("Timer task sleep interrupted: " + e.getMessage(), e);
                // Restores the interrupt flag that the interrupted sleep cleared.
                Thread.currentThread().interrupt();
            }
            sendDone();
        }
    }

	/**
	 * Runs one put on a pooled connection and posts one result whether the put succeeds or throws
	 * an Exception, so the main loop's live count stays balanced.
	 */
	private class PutTask implements Runnable {
        private ThriftClientPool clientPool;
        private PutRequest request;
        private SelectableObjectQueue doneQ;

        class ReturnType extends TaskReturn {
            PutReply Reply;
            long LatencyNs;

            ReturnType(PutReply reply, long latencyNs, Exception e) {
                super(e);
                Reply = reply;
                LatencyNs = latencyNs;
            }
        }

        PutTask(ThriftClientPool clientPool, PutRequest request, SelectableObjectQueue doneQ) {
            this.clientPool = clientPool;
            this.request = request;
            this.doneQ = doneQ;
        }

        private void sendDone(PutReply reply, long latencyNs, Exception x) {
            try {
                doneQ.Enqueue(new ReturnType(reply, latencyNs, x));
            } catch (Exception e) {
                logger.fatal("Enqueue failed: " + e.getMessage(), e);
                System.exit(1);
            }
        }

        public void run() {
            String threadName = Thread.currentThread().getName();
            logger.debug("PutTask started, thread: " + threadName);

            CloudProxy.Client client = null;

            try {
                client = clientPool.Allocate();

                logger.debug("Starting put");

                // Latency covers only the proxy call, not the connection setup in Allocate.
                long startNs = System.nanoTime();
                PutReply putReply = client.Put(request);
                long latencyNs = System.nanoTime() - startNs;

                logger.debug("Put returned, latency (ms): " + (latencyNs / NS_PER_MS));
                // A non-NONE code becomes an exception here, so processPutDone rethrows it and the
                // loops' own reply checks see only successful replies.
                if (putReply.ErrorCode != CloudProxyErrorCode.NONE) {
                    throw new Exception("Put failed, msg: " + putReply.ErrorMsg);
                }
                sendDone(putReply, latencyNs, null);
            } catch (Exception e) {
                sendDone(null, 0, e);
            }
            finally {
                // Returns the connection to the pool even when the call failed, and later tasks
                // reuse it.
                if (client != null) {
                    clientPool.Release(client);
                }
            }
        }
    }

    /**
     * Runs one get on a pooled connection, verifies the returned bytes and posts one result,
     * carrying either the reply and latency or the exception.
     */
    class GetTask implements Runnable {
        private ThriftClientPool clientPool;
        private GetRequest request;
        private byte[] dataForCompare;
        private SelectableObjectQueue doneQ;

        class ReturnType extends TaskReturn {
            GetReply Reply;
            long LatencyNs;

            ReturnType(GetReply reply, long latencyNs, Exception e) {
                super(e);
                Reply = reply;
                LatencyNs = latencyNs;
            }
        }

        GetTask(ThriftClientPool clientPool, GetRequest request, byte[] data, SelectableObjectQueue doneQ) {
            this.clientPool = clientPool;
            this.request = request;
            this.dataForCompare = data;
            this.doneQ = doneQ;
        }

        private void sendDone(GetReply reply, long latencyNs, Exception x) {
            try {
                doneQ.Enqueue(new ReturnType(reply, latencyNs, x));
            } catch (Exception e) {
                logger.fatal("Enqueue failed: " + e.getMessage(), e);
                System.exit(1);
            }
        }

        public void run() {
            String threadName = Thread.currentThread().getName();
            logger.debug("GetTask started, thread: " + threadName);

            CloudProxy.Client client = null;

            try {
                client = clientPool.Allocate();

                logger.debug("Starting get");

                long startNs = System.nanoTime();
                GetReply getReply = client.Get(request);
                long latencyNs = System.nanoTime() - startNs;

                logger.debug("Get returned, latency (ms): " + (latencyNs / NS_PER_MS));

                if (getReply.ErrorCode != CloudProxyErrorCode.NONE) {
                    throw new Exception("Get failed, msg: " + getReply.ErrorMsg);
                }

               // Copies the readable bytes of the reply buffer; get advances the buffer's
               // position, so Data is consumed after this.
               byte[] getBytes = new byte[getReply.Data.remaining()];
               getReply.Data.get(getBytes);

                // Length and content must both match, so a short read of a 1048576-byte object
                // fails here.
                if (!Arrays.equals(getBytes, dataForCompare)) { 
                    throw new Exception("Get failed to return correct data");
                }

                sendDone(getReply, latencyNs, null);
            } catch (Exception e) {
                sendDone(null, 0, e);
            }
            finally {
                if (client != null) {
                    clientPool.Release(client);
                }
            }
        }
    }

	/**
	 * Grows on demand. Allocate reuses a released connection when one is free and otherwise opens
	 * a new socket, so the pool ends up about as large as the peak number of tasks holding a
	 * connection at once.
	 */
	private class ThriftClientPool {
        ReentrantLock listLock;
        private LinkedList<CloudProxy.Client> list;
        private String host;
        private int port;

        ThriftClientPool(String host, int port) {
            this.host = host;
            this.port = port;
            list = new LinkedList<CloudProxy.Client>();
            listLock = new ReentrantLock();
        }

        CloudProxy.Client Allocate() throws Exception {
            try {
                // The lock guards only the list; the socket below is opened after the lock is
                // released, so a slow connect does not block releases.
                listLock.lock();
                if (list.size() > 0) {
                    CloudProxy.Client client = list.remove();
                    logger.debug("Returning a preallocated client: " + client + ", host: " + host + ", port: " + port);
                    return client;
                }
            } finally {
                listLock.unlock();
            }

            // A connect failure throws out of Allocate, and a task reports it as its result.
            TTransport transport = new TSocket(host, port);
            transport.open();

            TProtocol protocol = new TBinaryProtocol(transport);

            CloudProxy.Client client = new CloudProxy.Client(protocol);
            logger.debug("Returning a newly allocated client: " + client + ", host: " + host + ", port: " + port);
            return client;
        }

        /**
         * Adds the client at the tail while Allocate takes from the head, so idle connections are
         * reused in first-in, first-out order.
         */
        void Release(CloudProxy.Client client) {
            try {
                listLock.lock();
                list.add(client);
            } finally {
                listLock.unlock();
            }
        }
    }

}
