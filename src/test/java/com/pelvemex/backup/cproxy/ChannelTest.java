/*
 * Exercises the per-channel asynchronous queue: a client creates a channel, submits operations
 * tagged with CallbackIds, and polls FetchAsyncOpResults until the results come back. Each test
 * gets a fresh handler from TestSupport, while ctx names the test backend. The reaper and tracker
 * tests build ChannelList, ChannelReaper and Channel directly, using a fixed Clock so idle times
 * are exact. The last test captures a log4j logger to check that GlobalLatencySummary prints one
 * line per request type recorded since its previous print, and nothing when nothing was recorded.
 */
package com.pelvemex.backup.cproxy;

import static com.pelvemex.backup.cproxy.TestSupport.bytes;
import static com.pelvemex.backup.cproxy.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.pelvemex.backup.cproxy.infrastructure.InfrastructureFactory;
import com.pelvemex.ipc.generated.AsyncOperationRequest;
import com.pelvemex.ipc.generated.CloudContext;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;
import com.pelvemex.ipc.generated.CreateBucketRequest;
import com.pelvemex.ipc.generated.CreateChannelRequest;
import com.pelvemex.ipc.generated.DeleteChannelReply;
import com.pelvemex.ipc.generated.DeleteChannelRequest;
import com.pelvemex.ipc.generated.FetchAsyncOpResultsReply;
import com.pelvemex.ipc.generated.FetchAsyncOpResultsRequest;
import com.pelvemex.ipc.generated.GetAsyncOperationsCountRequest;
import com.pelvemex.ipc.generated.GetRequest;
import com.pelvemex.ipc.generated.GetSizeRequest;
import com.pelvemex.ipc.generated.ListRequest;
import com.pelvemex.ipc.generated.Operation;
import com.pelvemex.ipc.generated.OperationDoneState;
import com.pelvemex.ipc.generated.OperationType;
import com.pelvemex.ipc.generated.PutRequest;
import com.pelvemex.ipc.generated.UOperation;

import java.io.StringWriter;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Before;
import org.junit.Test;

/**
 * Channels, asynchronous operations, the channel reaper and the latency stats, through
 * CloudProxyHandler with the test-mode properties.
 */
public class ChannelTest {

    /**
     * Rebuilt before each test by createHandler.
     */
    CloudProxyHandler handler;
    final CloudContext ctx = TestSupport.testContext("acme99", "acme99");

    @Before
    public void createHandler() throws Exception {
        handler = TestSupport.handler();
    }

    /**
     * The returned ChannelUuid identifies the channel in every later call, and the same client
     * name must accompany it.
     */
    private String createChannel(String client) throws Exception {
        return handler.CreateChannel(new CreateChannelRequest(client)).ChannelUuid;
    }

    /**
     * Returns only the submission's ErrorCode; the operation's own outcome arrives later through
     * fetch.
     */
    private CloudProxyErrorCode submit(String channel, String client, OperationType kind,
                                       UOperation op, long callbackId) throws Exception {
        return handler.AsyncOperation(new AsyncOperationRequest(channel, client,
                new Operation(kind, op), callbackId)).ErrorCode;
    }

    /** Fetches until count results have come back, keyed by CallbackId. */
    private Map<Long, OperationDoneState> fetch(String channel, String client, int count)
            throws Exception {
        // Keyed by CallbackId, so a result that is seen again under the same id overwrites its
        // entry instead of counting twice.
        Map<Long, OperationDoneState> done = new HashMap<>();
        // The loop gives up after 10 s; the assertion below then fails if fewer than count results
        // arrived, or if more did.
        long deadline = System.currentTimeMillis() + 10000;
        while (done.size() < count && System.currentTimeMillis() < deadline) {
            FetchAsyncOpResultsReply reply =
                    handler.FetchAsyncOpResults(new FetchAsyncOpResultsRequest(channel, client));
            assertEquals(CloudProxyErrorCode.NONE, reply.ErrorCode);
            for (OperationDoneState state : reply.DoneList) {
                done.put(state.CallbackId, state);
            }
            // Waits 10 ms between polls so the loop does not spin while operations run.
            Thread.sleep(10);
        }
        assertEquals(count, done.size());
        return done;
    }

    @Test
    public void asyncOperationsComeBackWithTheirCallbackIds() throws Exception {
        String channel = createChannel("client-1");
        assertEquals(CloudProxyErrorCode.NONE, submit(channel, "client-1",
                OperationType.CREATE_BUCKET,
                UOperation.CreateBucket(new CreateBucketRequest(ctx, "async")), 1));
        assertEquals(OperationType.CREATE_BUCKET, fetch(channel, "client-1", 1).get(1L).Reply.OpKind);

        submit(channel, "client-1", OperationType.PUT,
                UOperation.Put(new PutRequest(ctx, "async", "a/k", bytes("payload"))), 2);
        // The PUT's outcome is read through the reply union U, separate from the submit's
        // ErrorCode.
        assertEquals(CloudProxyErrorCode.NONE,
                fetch(channel, "client-1", 1).get(2L).Reply.U.getPut().ErrorCode);

        submit(channel, "client-1", OperationType.GET,
                UOperation.Get(new GetRequest(ctx, "async", "a/k")), 3);
        submit(channel, "client-1", OperationType.LIST,
                UOperation.List(new ListRequest(ctx, "async", "a/", "")), 4);
        // The count is read without waiting, so it must include operations that have finished but
        // not been fetched; otherwise this would depend on timing.
        assertEquals(2, handler.GetAsyncOperationsCount(
                new GetAsyncOperationsCountRequest(channel, "client-1")).Count);
        Map<Long, OperationDoneState> done = fetch(channel, "client-1", 2);
        assertEquals("payload", text(done.get(3L).Reply.U.getGet().Data));
        // A LIST with prefix a/ and an empty delimiter returns the full key a/k.
        assertEquals(Collections.singletonList("a/k"), done.get(4L).Reply.U.getList().Keys);

        assertEquals(CloudProxyErrorCode.NONE,
                handler.DeleteChannel(new DeleteChannelRequest(channel, "client-1")).ErrorCode);
    }

    @Test
    public void channelErrorPaths() throws Exception {
        String channel = createChannel("owner");
        UOperation getSize = UOperation.GetSize(new GetSizeRequest(ctx, "none", "none"));
        // A client name other than the creator's gets INVAL both on submit and on fetch, while an
        // unknown channel id gets NOENT.
        assertEquals(CloudProxyErrorCode.INVAL,
                submit(channel, "intruder", OperationType.GETSIZE, getSize, 0));
        assertEquals(CloudProxyErrorCode.INVAL, handler.FetchAsyncOpResults(
                new FetchAsyncOpResultsRequest(channel, "intruder")).ErrorCode);
        assertEquals(CloudProxyErrorCode.NOENT,
                submit("no-such-channel", "owner", OperationType.GETSIZE, getSize, 0));

        // Reads the live limit from the properties MBean, so the test follows whatever value is
        // configured.
        int limit = InfrastructureFactory.getPropertiesMBean().getMaxJobCountPerChannel();
        // Ids 0 to limit-1 are all accepted and id limit is refused; with a limit of 40, ids 0 to
        // 39 pass and 40 gets NOSPC. The cap therefore counts finished but unfetched results too,
        // since some may end before the loop does.
        for (int i = 0; i < limit; i++) {
            assertEquals(CloudProxyErrorCode.NONE,
                    submit(channel, "owner", OperationType.GETSIZE, getSize, i));
        }
        assertEquals(CloudProxyErrorCode.NOSPC,
                submit(channel, "owner", OperationType.GETSIZE, getSize, limit));

        DeleteChannelReply busy;
        // Delete is retried while jobs still run; once they finish it still answers BUSY, with a
        // different message, until the results are fetched.
        do {
            busy = handler.DeleteChannel(new DeleteChannelRequest(channel, "owner"));
        } while (busy.ErrorMsg.equals("active jobs in progress"));
        assertEquals(CloudProxyErrorCode.BUSY, busy.ErrorCode);
        assertEquals("operations pending collection", busy.ErrorMsg);
        // After all limit results are fetched, the delete succeeds, and a second delete finds no
        // channel.
        fetch(channel, "owner", limit);
        assertEquals(CloudProxyErrorCode.NONE,
                handler.DeleteChannel(new DeleteChannelRequest(channel, "owner")).ErrorCode);
        assertEquals(CloudProxyErrorCode.NOENT,
                handler.DeleteChannel(new DeleteChannelRequest(channel, "owner")).ErrorCode);
    }

    @Test
    public void reaperDeletesOnlyChannelsIdlePastTheLimit() {
        Instant start = Instant.parse("2026-01-01T00:00:00Z");
        // The fixed clock stamps the channel with start as its last-use time, while the reaper's
        // own clock is unused because reapChannels receives the time directly.
        ChannelList channels = new ChannelList(Clock.fixed(start, ZoneOffset.UTC));
        channels.CreateChannel("client");
        ChannelReaper reaper = new ChannelReaper(60000, channels, Clock.systemUTC());

        // Exactly 60000 ms idle is kept and 60001 ms is reaped, so a channel must be idle strictly
        // longer than the limit.
        reaper.reapChannels(start.plusMillis(60000).atOffset(ZoneOffset.UTC).toLocalDateTime());
        assertEquals(1, channels.size());
        reaper.reapChannels(start.plusMillis(60001).atOffset(ZoneOffset.UTC).toLocalDateTime());
        assertEquals(0, channels.size());

        // A channel in use stays, and the channels after it are still reaped.
        for (int i = 0; i < 3; i++) {
            channels.CreateChannel("client");
        }
        // Get is never followed by a release here, so the busy channel is still in use when the
        // reaper runs; with the clock fixed, a refreshed last-use time cannot be what saves it.
        channels.Get(channels.CreateChannel("busy"));
        reaper.reapChannels(start.plusMillis(60001).atOffset(ZoneOffset.UTC).toLocalDateTime());
        assertEquals(1, channels.size());
    }

    @Test
    public void collectedResultsReleaseTheirLatencyTrackers() {
        Channel channel = new Channel("uuid", "client", Clock.systemUTC());
        long id = channel.Add(new AsyncOperationRequest());
        ReqLatencyTracker tracker = channel.getLatencyTracker(id);
        // After ExtractDoneList hands the result out, asking for the tracker by the same id yields
        // a different object, so the old tracker was dropped rather than kept.
        channel.MarkDone(id, new OperationDoneState());
        channel.ExtractDoneList(new PerBatchLatencySummary());
        assertNotSame(tracker, channel.getLatencyTracker(id));
    }

    @Test
    public void latencySummaryIsLoggedOncePerSampledPeriod() throws Exception {
        StringWriter log = new StringWriter();
        Logger logger = Logger.getLogger("latency-summary-test");
        // Additivity off keeps these lines out of the root logger's appenders, and the
        // WriterAppender collects them in log.
        logger.setAdditivity(false);
        logger.addAppender(new WriterAppender(new SimpleLayout(), log));
        // The summary is global, so this first print flushes what earlier tests recorded, and the
        // buffer is then cleared.
        GlobalLatencySummary.printAndReset(logger);
        log.getBuffer().setLength(0);

        // With nothing recorded since the last print, printing writes nothing.
        GlobalLatencySummary.printAndReset(logger);
        assertEquals("", log.toString());

        String channel = createChannel("stats");
        handler.CreateBucket(new CreateBucketRequest(ctx, "stats"));
        submit(channel, "stats", OperationType.PUT,
                UOperation.Put(new PutRequest(ctx, "stats", "k", bytes("v"))), 1);
        fetch(channel, "stats", 1);
        submit(channel, "stats", OperationType.GET,
                UOperation.Get(new GetRequest(ctx, "stats", "k")), 2);
        fetch(channel, "stats", 1);

        // A second print right after the first must add nothing, so any repeated line would appear
        // as a third entry.
        GlobalLatencySummary.printAndReset(logger);
        GlobalLatencySummary.printAndReset(logger);
        List<String> lines = new ArrayList<>();
        for (String line : log.toString().split("\n")) {
            // Strips the variable latency figures, so only the request-type prefix is compared.
            lines.add(line.replaceAll(" totalCproxyLatency.*", ""));
        }
        // GET comes before PUT although PUT ran first, so the printed order is not submission
        // order.
        assertEquals(List.of("INFO - AvgLatency: ReqType: GET", "INFO - AvgLatency: ReqType: PUT"),
                lines);
    }
}
