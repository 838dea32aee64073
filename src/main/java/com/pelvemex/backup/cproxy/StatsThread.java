/*
 * Runs a blocking loop that, once per interval, logs CPU, heap and non-heap statistics and then
 * the latency summary, until stopStatsThread clears the flag.
 */
package com.pelvemex.backup.cproxy;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class StatsThread implements Runnable {

    private static final Logger logger = LogManager.getLogger(StatsThread.class.getName());
    /**
     * This field is static, so constructing another StatsThread or calling setStatsIntervalSec
     * changes the interval for every instance from the next sleep on.
     */
    private static long statsIntervalSec;
    private boolean runStatsThread;

    StatsThread(long sampleIntervalSec) {
        statsIntervalSec = sampleIntervalSec;
        runStatsThread = true;
    }

    static void setStatsIntervalSec(long v) {
        statsIntervalSec = v;
    }

    void stopStatsThread() {
        runStatsThread = false;
    }

    @Override
    public void run() {
        System.gc();
        while (runStatsThread) {
            // Sleep drift accumulates across iterations
            try {
                // Seconds are multiplied by 1000L as a long, so 600 gives 600000 ms with no int
                // overflow. An interrupt is only logged, and the loop carries on.
                Thread.sleep(statsIntervalSec * 1000L);
            } catch (InterruptedException e) {
                logger.debug(e.getLocalizedMessage());
                e.printStackTrace();
            }

            OperatingSystemMXBean osMxBean = ManagementFactory.getOperatingSystemMXBean();
            MemoryMXBean mMxBean = ManagementFactory.getMemoryMXBean();

            ProcStats procStats = new ProcStats(osMxBean, mMxBean);

            logger.info(procStats.getCpuStats());
            logger.info(procStats.getHeapMemoryStats());
            logger.info(procStats.getNonHeapMemoryStats());

            GlobalLatencySummary.printAndReset(logger);
        }

    }
}
