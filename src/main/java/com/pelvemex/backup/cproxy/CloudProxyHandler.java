/*
 * Serves the Thrift CloudProxy interface. The synchronous bucket and object calls each borrow a
 * cloud storage client for the request's context, run one storage operation, and turn the outcome
 * into a reply with an error code and message, so exceptions do not escape. Asynchronous work runs
 * through channels held in a shared ChannelList. AsyncOperation checks ownership and job limits,
 * records the job in the channel, and hands a WorkerTask to a fixed thread pool; the task calls
 * the same synchronous methods and stores the packed reply with MarkDone, where
 * FetchAsyncOpResults later collects it. A one-thread scheduled executor runs ChannelReaper
 * against the same ChannelList and clock at a fixed rate.
 */
package com.pelvemex.backup.cproxy;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.pelvemex.backup.cproxy.infrastructure.InfrastructureFactory;
import com.pelvemex.backup.util.CProxyUtil;
import com.pelvemex.ipc.generated.AsyncOperationReply;
import com.pelvemex.ipc.generated.AsyncOperationRequest;
import com.pelvemex.ipc.generated.CloudProxy;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.CreateBucketReply;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.CreateChannelReply;
import com.pelvemex.ipc.generated.CreateChannelRequest;
import com.pelvemex.ipc.generated.DeleteBucketReply;
import com.pelvemex.ipc.generated.DeleteBucketRequest;
import com.pelvemex.ipc.generated.DeleteChannelReply;
import com.pelvemex.ipc.generated.DeleteChannelRequest;
import com.pelvemex.ipc.generated.DeleteReply;
import com.pelvemex.ipc.generated.DeleteRequest;
import com.pelvemex.ipc.generated.FetchAsyncOpResultsReply;
import com.pelvemex.ipc.generated.FetchAsyncOpResultsRequest;
import com.pelvemex.ipc.generated.FileServerEventualConsistentParams;
import com.pelvemex.ipc.generated.GetAsyncOperationsCountReply;
import com.pelvemex.ipc.generated.GetAsyncOperationsCountRequest;
import com.pelvemex.ipc.generated.GetReply;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.GetSizeReply;
import com.pelvemex.ipc.generated.GetSizeRequest;
import com.pelvemex.ipc.generated.ListBucketsReply;
import com.pelvemex.ipc.generated.ListBucketsRequest;
import com.pelvemex.ipc.generated.ListReply;
import com.pelvemex.ipc.generated.ListRequest;
import com.pelvemex.ipc.generated.OperationDoneState;
import com.pelvemex.ipc.generated.OperationReply;
import com.pelvemex.ipc.generated.OperationType;
import com.pelvemex.ipc.generated.PutReply;
import com.pelvemex.ipc.generated.PutRequest;
import com.pelvemex.ipc.generated.UOperationReply;

import java.nio.ByteBuffer;
import java.time.Clock;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Each RPC method returns its failure as an error code inside the reply rather than throwing.
 * CloudStorageException keeps its own code, and any other exception becomes IOFAIL. Each channel
 * lookup through channelList.Get is paired with channelList.Put in a finally block.
 */
class CloudProxyHandler implements CloudProxy.Iface {

    private static final Logger logger =
            LogManager.getLogger(CloudProxyHandler.class.getName());

    //
    // Maintains a list of all channels that are currently open.
    //
    private final ChannelList channelList;

    //
    // This module reaps channels that have been inactive for some
    // period of time.
    // This module executes periodically in a dedicated thread.
    //
    private final ChannelReaper chanReaper;

    //
    // A executor for running chanReaper.
    //
    private final ScheduledExecutorService reaperExecutor;

    //
    // A executor that contains the API for executing io asynchronously.
    //
    private final Executor asyncIoExecutor;

    CloudProxyHandler() {
        //
        // Create the list where we will be storing all the
        // created channels.
        // Create a background thread that will reap channels
        // that have been inactive for quite a while.
        // This is essentially a form of garbage collection.
        //
        Clock clock = Clock.systemDefaultZone();
        // The same Clock instance goes to both ChannelList and ChannelReaper, so channel activity
        // times and the reaper's inactivity checks are measured against one time source.
        channelList = new ChannelList(clock);
        // The property is in seconds and is converted to milliseconds for the reaper. For example,
        // 600 seconds becomes 600000 ms of allowed inactivity.
        int channelMaxInactiveMs =
                InfrastructureFactory.getPropertiesMBean().getChannelMaxInactiveSec() * 1000;
        chanReaper = new ChannelReaper(channelMaxInactiveMs, channelList, clock);
        // Threads are daemon threads, so the reaper does not keep the JVM alive at shutdown. The
        // name format yields names such as the reaper's class name followed by "-thread-0".
        ThreadFactory reaperThreadFactory = new ThreadFactoryBuilder().
                setNameFormat(chanReaper.getClass().getName() + "-thread-%d").
                setDaemon(true).build();
        // A single core thread means reaper runs never execute concurrently with each other.
        reaperExecutor = new ScheduledThreadPoolExecutor(1, reaperThreadFactory);
        int channelCheckIntervalMs =
                InfrastructureFactory.getPropertiesMBean().getChannelCheckIntervalSec() * 1000;
        // The initial delay of 0 makes the first reap run at once. With a 60-second interval,
        // later runs start at 60000, 120000 ms and so on. If one run takes longer than the
        // interval, the next one starts late instead of overlapping.
        reaperExecutor.scheduleAtFixedRate(chanReaper, 0,
                channelCheckIntervalMs,
                TimeUnit.MILLISECONDS);

        // Worker threads are also daemons and get a distinct "-asyncio_thread-%d" suffix, so they
        // can be told apart from the reaper thread in thread dumps.
        ThreadFactory asyncIoThreadFactory = new ThreadFactoryBuilder().
                setNameFormat(CloudProxyHandler.class.getName() + "-asyncio_thread-%d").
                setDaemon(true).build();
        // The pool size is read once at construction, so changing the property later does not
        // resize it. Tasks beyond the pool size wait in the executor's unbounded queue. How many
        // can be waiting is bounded only by the job limits checked in AsyncOperation.
        asyncIoExecutor = Executors.newFixedThreadPool(
                InfrastructureFactory.getPropertiesMBean().getNumAsyncIoThreads(),
                asyncIoThreadFactory);
    }

    /**
     * try-with-resources returns the allocated client on every exit path, including the catch
     * branches. A CloudStorageException reply carries that exception's error code. Any other
     * failure, including one from allocate, is reported as IOFAIL. The message is e.toString(), so
     * it includes the exception class name.
     */
    @Override
    public CreateBucketReply CreateBucket(CreateBucketRequest request) throws TException {
        logger.trace("CreateBucket request " + CProxyUtil.toString(request));
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            acClient.getClient().CreateBucket(request.Bucket);
            return new CreateBucketReply(CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            logger.debug("CreateBucket failed: " + e.getMessage(), e);
            return new CreateBucketReply(e.GetErrorCode(), e.toString());
        } catch (Exception e) {
            logger.debug("CreateBucket failed: " + e.getMessage(), e);
            return new CreateBucketReply(CloudProxyErrorCode.IOFAIL, e.toString());
        }
    }

    /**
     * Same allocate/run/close pattern as CreateBucket. Only the bucket name from the request
     * reaches the storage client.
     */
    @Override
    public DeleteBucketReply DeleteBucket(DeleteBucketRequest request) throws TException {
        logger.trace("DeleteBucket request " + CProxyUtil.toString(request));
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            acClient.getClient().DeleteBucket(request.Bucket);
            return new DeleteBucketReply(CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            logger.debug("DeleteBucket failed: " + e.getMessage(), e);
            return new DeleteBucketReply(e.GetErrorCode(), e.toString());
        } catch (Exception e) {
            logger.debug("DeleteBucket failed: " + e.getMessage(), e);
            return new DeleteBucketReply(CloudProxyErrorCode.IOFAIL, e.toString());
        }
    }

    /**
     * On failure the bucket list in the reply is null. Callers must check the error code before
     * reading the list.
     */
    @Override
    public ListBucketsReply ListBuckets(ListBucketsRequest request) throws TException {
        // Only the request's context is logged here, not the whole request object.
        logger.trace("ListBucket request " + CProxyUtil.toString(request.Context));
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            List<String> buckets = acClient.getClient().ListBuckets();
            return new ListBucketsReply(buckets, CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            logger.debug("ListBucket failed: " + e.getMessage(), e);
            return new ListBucketsReply(null, e.GetErrorCode(),
                    e.toString());
        } catch (Exception e) {
            logger.debug("ListBucket failed: " + e.getMessage(), e);
            return new ListBucketsReply(null,
                    CloudProxyErrorCode.IOFAIL, e.toString());
        }
    }

    /**
     * Same error mapping as the other synchronous calls. AsyncOperation's worker path also comes
     * through here for PUT jobs.
     */
    @Override
    public PutReply Put(PutRequest request) throws TException {
        // The trace string is built even when trace logging is off, and this line is outside the
        // try. request.Data must therefore be non-null, or the exception reaches the Thrift caller
        // instead of becoming a reply code. remaining() is the byte count between the buffer's
        // position and limit.
        logger.trace("Put request, key: " + request.Key +
                ", bufLen: " + request.Data.remaining());
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            // The buffer is handed to the client as received, with its position and limit
            // unchanged by this method.
            acClient.getClient().Put(request.Bucket,
                    request.Key, request.Data);
            return new PutReply(CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            logger.debug("Put failed: " + e.getMessage(), e);
            return new PutReply(e.GetErrorCode(),
                    e.toString());
        } catch (Exception e) {
            logger.debug("Put failed: " + e.getMessage(), e);
            return new PutReply(CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    /**
     * On success the reply carries the buffer returned by the client. On any failure the data
     * field is null.
     */
    @Override
    public GetReply Get(GetRequest request) throws TException {
        logger.trace("Get request " + CProxyUtil.toString(request));
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            ByteBuffer data = acClient.getClient().Get(request.Bucket, request.Key);
            return new GetReply(data, CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            logger.debug("Get failed: " + e.getMessage(), e);
            return new GetReply(null, e.GetErrorCode(),
                    e.toString());
        } catch (Exception e) {
            logger.debug("Get failed: " + e.getMessage(), e);
            return new GetReply(null, CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    @Override
    public DeleteReply Delete(DeleteRequest request) throws TException {
        logger.trace("Delete request " + CProxyUtil.toString(request));
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            acClient.getClient().Delete(request.Bucket, request.Key);
            return new DeleteReply(CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            logger.debug("Delete failed: " + e.getMessage(), e);
            return new DeleteReply(e.GetErrorCode(),
                    e.toString());
        } catch (Exception e) {
            logger.debug("Delete failed: " + e.getMessage(), e);
            return new DeleteReply(CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    /**
     * A size of -1 marks failure. Callers must read the error code, because -1 is never a real
     * object size.
     */
    @Override
    public GetSizeReply GetSize(GetSizeRequest request) throws TException {
        logger.trace("GetSize request " + CProxyUtil.toString(request));
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            long size = acClient.getClient().GetSize(request.Bucket, request.Key);
            return new GetSizeReply(size, CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            // A storage-level failure is returned with its own error code and without a debug log
            // entry; the general branch below does log.
            return new GetSizeReply(-1, e.GetErrorCode(),
                    e.toString());
        } catch (Exception e) {
            logger.debug("GetSize failed: " + e.getMessage(), e);
            return new GetSizeReply(-1, CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    /**
     * Prefix and Delimiter are forwarded unchanged to the storage client, which decides how keys
     * are grouped. On failure the key list is null.
     */
    @Override
    public ListReply List(ListRequest request) throws TException {
        logger.trace("List request " + CProxyUtil.toString(request));
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(request.Context)) {
            List<String> keys = acClient.getClient().List(request.Bucket,
                    request.Prefix,
                    request.Delimiter );
            return new ListReply(keys, CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException e) {
            logger.debug("List failed: " + e.getMessage(), e);
            return new ListReply(null, e.GetErrorCode(),
                    e.toString());
        } catch (Exception e) {
            logger.debug("List failed: " + e.getMessage(), e);
            return new ListReply(null, CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    /**
     * ChannelList.CreateChannel receives the caller's ClientUuid and returns the new channel's id.
     * That id is the ChannelUuid expected by the later channel calls, which compare ClientUuid
     * with the channel's ClientId().
     */
    @Override
    public CreateChannelReply CreateChannel(CreateChannelRequest request)
            throws TException {
        logger.trace("CreateChannel request " + request.toString());
        try {
            String uuid = channelList.CreateChannel(request.ClientUuid);
            return new CreateChannelReply(uuid, CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException ce) {
            logger.debug("CreateChannel failed: " + ce.getMessage(), ce);
            // For a CloudStorageException only getMessage() is returned, while other exceptions
            // use toString().
            return new CreateChannelReply(null, ce.GetErrorCode(), ce.getMessage());
        } catch (Exception e) {
            logger.debug ("CreateChannel failed: " + e.getMessage(), e);
            return new CreateChannelReply(null, CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    /**
     * Unlike the other channel calls, this one does no Get/Put pairing here. The channel id, the
     * client id and the literal false are passed straight to ChannelList.DeleteChannel, which does
     * the removal.
     */
    @Override
    public DeleteChannelReply DeleteChannel(DeleteChannelRequest request) throws TException {
        logger.trace("CloseChannel request " + request.toString());
        try {
            channelList.DeleteChannel(request.ChannelUuid,
                    request.ClientUuid,
                    false);
            return new DeleteChannelReply(CloudProxyErrorCode.NONE,
                    "All is well");
        } catch (CloudStorageException ce) {
            logger.debug ("DeleteChannel failed: " + ce.getMessage(), ce);
            return new DeleteChannelReply(ce.GetErrorCode(), ce.getMessage());
        } catch (Exception e) {
            logger.debug ("DeleteChannel failed: " + e.getMessage(), e);
            return new DeleteChannelReply(CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    /**
     * Allows exactly the eight storage kinds that WorkerTask.run handles. Any other kind is
     * rejected with INVAL before a job is added to the channel, so a rejected request never takes
     * a job slot.
     */
    private void ValidateAsyncOp(OperationType opType)
            throws CloudStorageException {
        switch (opType) {
            case CREATE_BUCKET:
            case DELETE_BUCKET:
            case LIST_BUCKETS:
            case PUT:
            case GET:
            case GETSIZE:
            case DELETE:
            case LIST:
                break;
            default:
                throw new CloudStorageException("unsupported operation"
                        + opType, CloudProxyErrorCode.INVAL);
        }
    }

    //
    // Task that performs IO on behalf of client.
    // Once the IO is finished, the result is marked done in the channel.
    //
    class WorkerTask implements Runnable {
        /**
         * The original async request. Its Op union supplies the per-kind sub-request, and its
         * CallbackId is echoed back to the client in the done state.
         */
        private final AsyncOperationRequest request;
        private final Channel channel;
        /**
         * Id returned by channel.Add. It identifies this job both for the latency tracker and for
         * MarkDone.
         */
        private final long jobId;
        /**
         * Handler that performs the actual operation. AsyncOperation passes its own instance, so
         * async jobs reuse the synchronous methods and their error-to-reply mapping.
         */
        private final CloudProxy.Iface tHandler;

        WorkerTask(CloudProxy.Iface tHandler,
                   AsyncOperationRequest request,
                   Channel channel, long jobId) {
            this.tHandler = tHandler;
            this.request = request;
            this.channel = channel;
            this.jobId = jobId;
        }

        /**
         * Runs on an asyncIoExecutor thread. The synchronous handler methods turn storage failures
         * into reply codes, so a failed operation still produces a reply that is recorded with
         * MarkDone.
         */
        @Override
        public void run() {
            // Process a request on behalf of client.
            // Once the request is done, pack the result
            // and record it in the channel.
            try {
                // Exactly one branch of this union is set below, matching request.Op.OpKind.
                UOperationReply uOperationReply = new UOperationReply();
                switch (request.Op.OpKind) {
                    case CREATE_BUCKET: {
                        CreateBucketReply createBucketReply =
                                tHandler.CreateBucket(request.Op.U.getCreateBucket());
                        uOperationReply.setCreateBucket(createBucketReply);
                        break;
                    }
                    case DELETE_BUCKET: {
                        DeleteBucketReply deleteBucketReply =
                                tHandler.DeleteBucket(request.Op.U.getDeleteBucket());
                        uOperationReply.setDeleteBucket(deleteBucketReply);
                        break;
                    }
                    case LIST_BUCKETS: {
                        ListBucketsReply listBucketsReply =
                                tHandler.ListBuckets(request.Op.U.getListBuckets());
                        uOperationReply.setListBuckets(listBucketsReply);
                        break;
                    }
                    // Only PUT and GET stamp the job's latency tracker. The nanoTime readings
                    // taken just before and after the handler call bracket the time spent in the
                    // cloud call. nanoTime values are only meaningful as differences within this
                    // JVM.
                    case PUT: {
                        ReqLatencyTracker reqLatencyTrackerPut = channel.getLatencyTracker(jobId);
                        reqLatencyTrackerPut.setReqType(OperationType.PUT);
                        reqLatencyTrackerPut.setReqSubmitCloud(System.nanoTime());

                        // Put returns an error reply instead of throwing for storage failures, so
                        // the second timestamp below is set even when the upload fails.
                        PutReply putReply = tHandler.Put(request.Op.U.getPut());

                        reqLatencyTrackerPut.setRespRecvCloud(System.nanoTime());
                        uOperationReply.setPut(putReply);
                        break;
                    }
                    case GET: {
                        // Same timing pattern as PUT: the tracker for this jobId is typed as GET
                        // and stamped around the handler call.
                        ReqLatencyTracker reqLatencyTrackerGet = channel.getLatencyTracker(jobId);
                        reqLatencyTrackerGet.setReqType(OperationType.GET);
                        reqLatencyTrackerGet.setReqSubmitCloud(System.nanoTime());

                        GetReply getReply = tHandler.Get(request.Op.U.getGet());

                        reqLatencyTrackerGet.setRespRecvCloud(System.nanoTime());
                        uOperationReply.setGet(getReply);
                        break;
                    }
                    // GETSIZE, DELETE, LIST and the bucket operations are dispatched without
                    // touching the latency tracker.
                    case GETSIZE: {
                        GetSizeReply getSizeReply =
                                tHandler.GetSize(request.Op.U.getGetSize());
                        uOperationReply.setGetSize(getSizeReply);
                        break;
                    }
                    case DELETE: {
                        DeleteReply deleteReply =
                                tHandler.Delete(request.Op.U.getDelete());
                        uOperationReply.setDelete(deleteReply);
                        break;
                    }
                    case LIST: {
                        ListReply listReply = tHandler.List(request.Op.U.getList());
                        uOperationReply.setList(listReply);
                        break;
                    }
                    // AsyncOperation validates against the same eight kinds, so tasks it creates
                    // do not take this branch.
                    default:
                        throw new CloudStorageException("unsupported operation"
                                + request.Op.OpKind, CloudProxyErrorCode.INVAL);
                }

                // The reply is tagged with the operation kind and, in the done state, the client's
                // CallbackId, so the client can match each fetched result to the request it
                // issued.
                OperationReply operationReply =
                        new OperationReply(request.Op.OpKind, uOperationReply);
                OperationDoneState doneState = new OperationDoneState(operationReply,
                        request.CallbackId);
                // After this call the result is part of what the channel hands out through
                // ExtractDoneList in FetchAsyncOpResults.
                channel.MarkDone(jobId, doneState);
            } catch (Exception e) {
                // The exception is logged rather than rethrown, because an executor thread has no
                // caller to report it to.
                logger.debug("Uncaught exception in doAsyncOperation" + e.getMessage(), e);
            }
        }
    }

    //
    // A request comes in to add one more request to be processed
    // (asynchronously) by backend.
    //
    @Override
    public AsyncOperationReply AsyncOperation(AsyncOperationRequest request)
            throws TException {
        // The request goes through CProxyUtil.toString for logging instead of its own toString.
        logger.trace("AsyncOperation request " + CProxyUtil.toString(request));
        // Get handle to the channel.
        // Add this request to the jobs of this channel and queue it
        // for asynchronous processing.
        try {
            // If Get throws, the outer catch builds the reply and the Put below is not run. Once
            // Get succeeds, the inner finally always calls Put, even when ownership, validation or
            // the limit check throws.
            Channel channel = channelList.Get(request.ChannelUuid);
            try {
                // request.ClientUuid must be non-null. A null value makes equals throw, and the
                // outer catch reports that as IOFAIL.
                if (!request.ClientUuid.equals(channel.ClientId())) {
                    throw new CloudStorageException("client does not own channel",
                            CloudProxyErrorCode.INVAL);
                }

                // Validation comes before the limit check, so an unsupported kind reports INVAL
                // even on a full channel.
                ValidateAsyncOp(request.Op.OpKind);

                //
                // Reject the request once the per-channel or the
                // system-wide job limit has been reached.
                //
                int chanJobCount = channel.CurrentJobCount();
                int totalJobCount = channelList.CurrentJobCount();
                int maxJobCountSystem =
                        InfrastructureFactory.getPropertiesMBean().getMaxJobCountSystem();
                int maxJobCountPerChannel =
                        InfrastructureFactory.getPropertiesMBean().getMaxJobCountPerChannel();
                // Either limit is enough to reject. With a per-channel maximum of 64, a channel
                // already holding 64 jobs gets NOSPC even if the system-wide total is far below
                // its own maximum.
                if ((chanJobCount >= maxJobCountPerChannel) ||
                        totalJobCount >= maxJobCountSystem) {
                    String msg = String.format("cannot accept more jobs, " +
                            "chan jobs: %d, total: %d", chanJobCount, totalJobCount);
                    throw new CloudStorageException (msg, CloudProxyErrorCode.NOSPC);
                }
                // The job is counted against the channel from here on. Its id ties together the
                // latency tracker, the WorkerTask and the later MarkDone.
                long jobId = channel.Add(request);

                //
                // Queue the IO in a workerpool.
                // After IO is finished, the result is marked done in the channel.
                //
                WorkerTask workerTask = new WorkerTask(this, request, channel, jobId);
                // The reply is sent as soon as the task is queued. The operation's own result
                // reaches the client only through FetchAsyncOpResults.
                asyncIoExecutor.execute(workerTask);
                return new AsyncOperationReply(CloudProxyErrorCode.NONE,
                        "All is well");
            } finally {
                channelList.Put(request.ChannelUuid);
            }
        } catch (CloudStorageException ce) {
            logger.debug("AsyncOperation failed: " + ce.getMessage(), ce);
            return new AsyncOperationReply(ce.GetErrorCode(), ce.getMessage());
        } catch (Exception e) {
            logger.debug("AsycOperation failed: " + e.getMessage(), e);
            return new AsyncOperationReply(CloudProxyErrorCode.IOFAIL,
                    e.toString());
        }
    }

    //
    // The owner of the channel calls into fetchAsyncOpResults to
    // examine the list of async operations that have finished.
    //
    @Override
    public FetchAsyncOpResultsReply FetchAsyncOpResults(FetchAsyncOpResultsRequest request)
            throws TException {
        logger.trace("PollOperation request " + request.toString());
        try {
            // Same Get/Put pairing and ownership check as AsyncOperation. Only the client id
            // recorded on the channel may collect its results.
            Channel channel = channelList.Get(request.ChannelUuid);
            try {
                if (!request.ClientUuid.equals(channel.ClientId())) {
                    throw new CloudStorageException("client does not own channel",
                            CloudProxyErrorCode.INVAL);
                }
                // A fresh summary per call, filled in by ExtractDoneList with latency sums for the
                // done states it returns in this batch.
                PerBatchLatencySummary perBatchLatencySummary = new PerBatchLatencySummary();
                List<OperationDoneState> doneList = channel.ExtractDoneList(perBatchLatencySummary);
                logger.trace(perBatchLatencySummary);

                // The summed latencies are kept in nanoseconds and converted to milliseconds here.
                // TimeUnit.convert truncates, so 1999999 ns is reported as 1 ms. On failure every
                // latency field is 0 and the done list is null.
                return new FetchAsyncOpResultsReply(CloudProxyErrorCode.NONE,
                        "Success",
                        //milli seconds
                        TimeUnit.MILLISECONDS.convert(perBatchLatencySummary.getSumSubmitWorkLatency(),
                                TimeUnit.NANOSECONDS),
                        TimeUnit.MILLISECONDS.convert(perBatchLatencySummary.getSumCloudLatency(),
                                TimeUnit.NANOSECONDS),
                        TimeUnit.MILLISECONDS.convert(perBatchLatencySummary.getSumRespondWaitLatency(),
                                TimeUnit.NANOSECONDS),
                        TimeUnit.MILLISECONDS.convert(perBatchLatencySummary.getSumCproxyLatency(),
                                TimeUnit.NANOSECONDS),
                        doneList);
            } finally {
                channelList.Put(request.ChannelUuid);
            }
        } catch (CloudStorageException ce) {
            logger.debug("PollOperation failed: " + ce.getMessage(), ce);
            return new FetchAsyncOpResultsReply(ce.GetErrorCode(), ce.getMessage(), 0, 0, 0, 0,
                    null);
        } catch (Exception e) {
            logger.debug("PollOperation  failed: " + e.getMessage(), e);
            return new FetchAsyncOpResultsReply(CloudProxyErrorCode.IOFAIL,
                    e.toString(), 0, 0, 0, 0, null);
        }
    }

    //
    // The client uses this function to determine the number of outstanding
    // operations on the channel.
    //
    @Override
    public GetAsyncOperationsCountReply GetAsyncOperationsCount(GetAsyncOperationsCountRequest
                                                                        request)
            throws TException {
        logger.trace("GetAsyncOperations request " + request.toString());
        try {
            // The count is the same CurrentJobCount value that AsyncOperation compares against the
            // per-channel limit. A reply count of -1 marks failure.
            Channel channel = channelList.Get(request.ChannelUuid);
            try {
                if (!request.ClientUuid.equals(channel.ClientId())) {
                    throw new CloudStorageException("client does not own channel",
                            CloudProxyErrorCode.INVAL);
                }
                int chanJobCount = channel.CurrentJobCount();
                return new GetAsyncOperationsCountReply(CloudProxyErrorCode.NONE,
                        "Success", chanJobCount);
            } finally {
                channelList.Put(request.ChannelUuid);
            }
        } catch (CloudStorageException ce) {
            logger.debug("GetAsyncOperations failed: " + ce.getMessage(), ce);
            return new GetAsyncOperationsCountReply(ce.GetErrorCode(), ce.getMessage(), -1);
        } catch (Exception e) {
            logger.debug("GetAsyncOperations failed: " + e.getMessage(), e);
            return new GetAsyncOperationsCountReply(CloudProxyErrorCode.IOFAIL,
                    e.toString(), -1);
        }
    }

    //
    // Method for VM to update parameters related to simulate
    // eventual consistency.
    //
    @Override
    public void UpdateFileServeEventualConsistencyParams
    (FileServerEventualConsistentParams params){
        // The method returns nothing, so a failure shows up only in the debug log and the caller
        // cannot detect it.
        logger.trace("UpdateFileServeEventualConsistencyParams params "
                + params.toString());
        // The client is allocated from the params' context and closed when the try block ends,
        // like the storage calls above.
        try (AutoCloseableCloudStorageClient acClient =
                     CloudStorageClientFactory.allocate(params.Context)) {
            // The cast requires that the client allocated for this context is an
            // FsCloudStorageClient. Any other client type throws ClassCastException, which the
            // catch below only logs.
            FsCloudStorageClient client =
                    (FsCloudStorageClient)(acClient.getClient());
            // Passes the enable flag and the sync delay, in milliseconds, to the file-server
            // client's eventual consistency settings.
            client.adjustEventualConsistency(params.enableEventConsistency,
                    params.syncDelayMs);
        } catch (Exception e) {
            logger.debug("UpdateFileServeEventualConsistencyParams failed with "
                    + e.getMessage() + " params are " + params.toString(), e);
        }
    }

}
