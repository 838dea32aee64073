/*
 * Keeps four HdrHistogram latency distributions for one operation type: one for each stage of a
 * request and one for the end-to-end total. updateLatency records values taken from
 * ReqLatencyTracker timestamps, toString reports means in milliseconds, and printAndReset logs and
 * clears. All three are synchronized on the instance, so recording and resetting never interleave.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.OperationType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.HdrHistogram.Histogram;
import org.apache.log4j.Logger;

class LatencySummaryPerOpType {
    private Histogram recvToSubmitCloud;
    private Histogram submitCloudToRecvCloud;
    private Histogram recvCloudToRespSent;
    private Histogram totalCproxyLatency;
    private OperationType reqType;

    LatencySummaryPerOpType(OperationType reqType) {
        this.reqType = reqType;
        // Each histogram tracks values up to one hour in nanoseconds with two significant digits,
        // and a recorded interval must lie between zero and that bound.
        this.recvToSubmitCloud = new Histogram(TimeUnit.MINUTES.toNanos(60), 2);
        this.submitCloudToRecvCloud = new Histogram(TimeUnit.MINUTES.toNanos(60), 2);
        this.recvCloudToRespSent = new Histogram(TimeUnit.MINUTES.toNanos(60), 2);
        this.totalCproxyLatency = new Histogram(TimeUnit.MINUTES.toNanos(60), 2);
    }

    synchronized void updateLatency(ReqLatencyTracker reqLatencyTracker) {
        // Each stage is the difference of two consecutive timestamps, and the total spans the
        // first to the last, so for every request the total equals the sum of the other three.
        recvToSubmitCloud.recordValue(reqLatencyTracker.getReqSubmitCloud()-reqLatencyTracker.getReqRecv());
        submitCloudToRecvCloud.recordValue(reqLatencyTracker.getRespRecvCloud()-reqLatencyTracker.getReqSubmitCloud());
        recvCloudToRespSent.recordValue(reqLatencyTracker.getRespSent()-reqLatencyTracker.getRespRecvCloud());
        totalCproxyLatency.recordValue(reqLatencyTracker.getRespSent()-reqLatencyTracker.getReqRecv());
    }

    @Override
    public synchronized String toString() {
        long nsToMs = 1000000;
        // Means are divided by 1,000,000 to convert nanoseconds to milliseconds and then
        // truncated; for example, a mean of 2,700,000 ns prints as 2ms.
        return "AvgLatency: ReqType: " + reqType.name() +
                " totalCproxyLatency :" + (int)(totalCproxyLatency.getMean()/nsToMs) +"ms" +
                " recvToSubmitCloud : " + (int)(recvToSubmitCloud.getMean()/nsToMs) +"ms" +
                " submitCloudToRecvCloud :" + (int)(submitCloudToRecvCloud.getMean()/nsToMs) +"ms" +
                " recvCloudToRespSent :" + (int)(recvCloudToRespSent.getMean()/nsToMs) +"ms";
    }

    synchronized void printAndReset(Logger logger) {
        // All four histograms are updated together, so the total's count shows whether anything
        // was recorded since the last reset; an idle interval logs nothing.
        if (totalCproxyLatency.getTotalCount() > 0) {
            logger.info(this.toString());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1000);
            PrintStream fout = new PrintStream(byteArrayOutputStream);
            // With a scaling ratio of 1.0 the percentile table keeps raw nanosecond values, and it
            // is logged at debug level.
            totalCproxyLatency.outputPercentileDistribution(fout, 1.0);
            logger.debug(byteArrayOutputStream.toString());

            recvToSubmitCloud.reset();
            submitCloudToRecvCloud.reset();
            recvCloudToRespSent.reset();
            totalCproxyLatency.reset();
        }
    }
}
