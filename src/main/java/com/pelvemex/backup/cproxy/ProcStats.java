package com.pelvemex.backup.cproxy;

import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;

class ProcStats {
    private double processCpuLoad; // CPU used by the cproxy java process.
    private double systemCpuLoad;  // Includes cproxy CPU usage and other user/system process usage.
    private MemoryUsage heapMemoryUsage, nonHeapMemoryUsage;

    // Use to check if we were able to get CPU stats.
    private boolean cpuStatsAvailable;

    /**
     * This is a snapshot taken at construction. The values never refresh, so build a new instance
     * for current figures.
     */
    ProcStats(OperatingSystemMXBean operatingSystemMXBean, MemoryMXBean memoryMXBean) {
        // We want to get the CPU usage, this requires using sun provided extension
        // of OperatingSystemMXBean, which may not be available on every JVM.
        // Without it, no CPU stats are reported.
        if (operatingSystemMXBean instanceof com.sun.management.OperatingSystemMXBean) {
            // Get raw values as is.
            com.sun.management.OperatingSystemMXBean osBean
                    = (com.sun.management.OperatingSystemMXBean) operatingSystemMXBean;
            // Both loads are fractions from 0 to 1, or negative when the platform cannot supply
            // them.
            processCpuLoad = osBean.getProcessCpuLoad();
            systemCpuLoad = osBean.getSystemCpuLoad();
            cpuStatsAvailable = true;
        } else {
            cpuStatsAvailable = false;
        }

        heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
        nonHeapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
    }

    String getCpuStats() {
        String statSummary = "";
        if (cpuStatsAvailable) {
            // Fractions become percentages, for example 0.1234 becomes "12.34%" for the process
            // and "12.3%" for the system. A negative load prints as a negative percent.
            statSummary += "CPU: cproxy:" +
                    String.format("%.2f", processCpuLoad * 100) + "%" +
                    ", user+system:" +
                    String.format("%.1f", systemCpuLoad * 100) + "%";
        } else {
            statSummary += "CPU: CPU Stats not available for this machine.";
        }

        return statSummary;
    }

    String getHeapMemoryStats() {
        return "Memory: Heap:   " + heapMemoryUsage;
    }

    String getNonHeapMemoryStats() {
        return "Memory: NonHeap:" + nonHeapMemoryUsage;
    }

    @Override
    public String toString() {
        return getCpuStats()+'\n' +
                getHeapMemoryStats() + '\n' +
                getNonHeapMemoryStats();
    }
}
