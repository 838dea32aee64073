/*
 * Carries one request's timestamps (received, submitted to the cloud, cloud response received,
 * response sent) plus its operation type. The constructor sets the first stamp, leaves the rest at
 * zero and sets the type to NONE. All setters must run before the tracker reaches the latency
 * summaries, which subtract consecutive stamps; GlobalLatencySummary drops trackers still typed
 * NONE.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.ipc.generated.OperationType;

class ReqLatencyTracker {
   private long reqRecv;
   private long reqSubmitCloud;
   private long respRecvCloud;
   private long respSent;
   private OperationType reqType;

   ReqLatencyTracker(long reqRecv) {
        this.reqRecv = reqRecv;
        this.reqSubmitCloud = 0;
        this.respRecvCloud = 0;
        this.respSent = 0;
        this.reqType = OperationType.NONE;
   }

    public void setReqSubmitCloud(long reqSubmitCloud) {
        this.reqSubmitCloud = reqSubmitCloud;
    }

    public void setRespRecvCloud(long respRecvCloud) {
        this.respRecvCloud = respRecvCloud;
    }

    public void setRespSent(long respSent) {
        this.respSent = respSent;
    }

    public void setReqType(OperationType reqType) {
        this.reqType = reqType;
    }

    public long getReqRecv() {
        return reqRecv;
    }

    public long getReqSubmitCloud() {
        return reqSubmitCloud;
    }

    public long getRespRecvCloud() {
        return respRecvCloud;
    }

    public long getRespSent() {
        return respSent;
    }

    public OperationType getReqType() {
        return reqType;
    }

    @Override
    public String toString() {
        return "ReqLatencyTracker{" +
                "reqRecv=" + reqRecv +
                ", reqSubmitCloud=" + reqSubmitCloud +
                ", respRecvCloud=" + respRecvCloud +
                ", respSent=" + respSent +
                ", reqType=" + reqType +
                '}';
    }
}
