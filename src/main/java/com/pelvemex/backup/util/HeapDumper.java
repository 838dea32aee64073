package com.pelvemex.backup.util;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Writes a heap dump in hprof format through the HotSpot diagnostic MXBean.
 */
public class HeapDumper {

    private static final Logger logger = LogManager.getLogger(HeapDumper.class.getName());

    /**
     * live true dumps only reachable objects. The file must not exist yet.
     */
    public static void dumpHeap(String fileName, boolean live) {
        try {
            HotSpotDiagnosticMXBean bean =
                    ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            bean.dumpHeap(fileName, live);
            logger.warn("Heap dump written to " + fileName);
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }
}
