/*
 * Running sums, in the trackers' time units, of the same four request intervals that
 * LatencySummaryPerOpType records as histograms, for one batch of requests. It holds plain totals
 * with no reset, so each batch needs a fresh instance.
 */
package com.pelvemex.backup.cproxy;

class PerBatchLatencySummary {
    private long sumSubmitWorkLatency;
    private long sumCloudLatency;
    private long sumRespondWaitLatency;
    private long sumCproxyLatency;

    PerBatchLatencySummary() {
        this.sumSubmitWorkLatency = 0;
        this.sumCloudLatency = 0;
        this.sumRespondWaitLatency = 0;
        this.sumCproxyLatency = 0;
    }
    void updatePerBatchLatencySummary(ReqLatencyTracker reqLatencyTracker) {
        // For timestamps 100, 130, 400 and 420, this adds 30, 270, 20 and 320, and the last is the
        // sum of the other three.
        sumSubmitWorkLatency += reqLatencyTracker.getReqSubmitCloud()-reqLatencyTracker.getReqRecv();
        sumCloudLatency += reqLatencyTracker.getRespRecvCloud()-reqLatencyTracker.getReqSubmitCloud();
        sumRespondWaitLatency += reqLatencyTracker.getRespSent()-reqLatencyTracker.getRespRecvCloud();
        sumCproxyLatency += reqLatencyTracker.getRespSent()-reqLatencyTracker.getReqRecv();
    }

    long getSumSubmitWorkLatency() {
        return sumSubmitWorkLatency;
    }

    long getSumCloudLatency() {
        return sumCloudLatency;
    }

    long getSumRespondWaitLatency() {
        return sumRespondWaitLatency;
    }

    long getSumCproxyLatency() {
        return sumCproxyLatency;
    }

    @Override
    public String toString() {
        return "PerBatchLatencySummary{" +
                "sumSubmitWorkLatency=" + sumSubmitWorkLatency +
                ", sumCloudLatency=" + sumCloudLatency +
                ", sumRespondWaitLatency=" + sumRespondWaitLatency +
                ", sumCproxyLatency=" + sumCproxyLatency +
                '}';
    }
}
