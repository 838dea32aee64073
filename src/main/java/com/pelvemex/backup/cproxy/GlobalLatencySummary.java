/*
 * Aggregates request latencies for the whole process by operation type. updateLatencyDiff routes
 * each finished tracker to the static GET or PUT summary, and printAndReset logs and clears both.
 * Concurrent callers depend on the synchronized methods of the per-type summaries.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.OperationType;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

//To control latency summary for all requests of given type.
public class GlobalLatencySummary {
    private static LatencySummaryPerOpType getOpLatencySummary  = new LatencySummaryPerOpType(OperationType.GET);
    private static LatencySummaryPerOpType putLatencySummary  = new LatencySummaryPerOpType(OperationType.PUT);

    static void updateLatencyDiff(ReqLatencyTracker reqLatencyTracker) {
        Logger logger = LogManager.getLogger(GlobalLatencySummary.class.getName());
       OperationType reqType = reqLatencyTracker.getReqType();

       if (reqType == OperationType.GET) {
           getOpLatencySummary.updateLatency(reqLatencyTracker);
       } else if (reqType == OperationType.PUT) {
           putLatencySummary.updateLatency(reqLatencyTracker);
       } else {
           // invalid request type.
           logger.warn("GlobalLatencySummary.updateLatencyDiff Invalid request type: " + reqType);
       }
    }

    static void printAndReset(Logger logger) {
        getOpLatencySummary.printAndReset(logger);
        putLatencySummary.printAndReset(logger);
    }
}
