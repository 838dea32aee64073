/*
 * Logs a warning-level dump of every thread in the JVM, using the platform thread MXBean, which is
 * fetched lazily once and then shared by all calls. dumpThreads first makes sure the bean is set
 * and lists all live thread ids. For each thread it asks for up to 20 stack frames, then logs the
 * name, state, blocked and waited counts, lock details and stack. Checked exceptions are rethrown
 * wrapped in RuntimeException, and unchecked ones pass through unchanged.
 */
package com.pelvemex.backup.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ThreadDumper {

    private static final Logger logger = LogManager.getLogger(ThreadDumper.class.getName());
    /**
     * Declared volatile so that the double-checked initialization in initThreadMBean publishes the
     * bean safely to other threads.
     */
    private static volatile ThreadMXBean threadMBean = null;

    public static void dumpThreads() {
        initThreadMBean();

        try {
            final int STACK_DEPTH = 20;
            // Blocked and waited times only carry values when contention monitoring is enabled, so
            // this flag decides whether printThreadInfo logs them.
            boolean contention = threadMBean.isThreadContentionMonitoringEnabled();
            logger.warn("Process Thread Dump:");
            long[] threadIds = threadMBean.getAllThreadIds();
            logger.warn(threadIds.length + " active threads");
            for (long tid : threadIds)
            {
                // Returns null for a thread that ended after getAllThreadIds listed it, and
                // printThreadInfo logs such an entry as Inactive.
                ThreadInfo info = threadMBean.getThreadInfo(tid, STACK_DEPTH);
                printThreadInfo(info, contention);
            }
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    /**
     * For id 7 and name main this yields 7 (main), and with no name only the id is printed.
     */
    private static String getTaskName(long id, String name) {
        if (name == null) {
            return Long.toString(id);
        }
        return id + " (" + name + ")";
    }

    private static void printThreadInfo(ThreadInfo info, boolean contention) {
        if (info == null) {
            logger.warn("  Inactive");
            return;
        }
        logger.warn("Thread " + getTaskName(info.getThreadId(), info.getThreadName()) + ":");
        Thread.State state = info.getThreadState();
        logger.warn("  State: " + state);
        logger.warn("  Blocked count: " + info.getBlockedCount());
        logger.warn("  Waited count: " + info.getWaitedCount());
        if (contention) {
            logger.warn("  Blocked time: " + info.getBlockedTime());
            logger.warn("  Waited time: " + info.getWaitedTime());
        }
        if (state == Thread.State.WAITING) {
            logger.warn("  Waiting on " + info.getLockName());
        }
        else if (state == Thread.State.BLOCKED) {
            logger.warn("  Blocked on " + info.getLockName());
            logger.warn("  Blocked by " + getTaskName(info.getLockOwnerId(), info.getLockOwnerName()));
        }
        logger.warn("  Stack:");
        for (StackTraceElement frame: info.getStackTrace()) {
            logger.warn("    " + frame.toString());
        }
    }

    private static void initThreadMBean() {
        if (threadMBean == null)
        {
            synchronized(ThreadDumper.class)
            {
                if (threadMBean == null)
                {
                    threadMBean = getThreadMBean();
                }
            }
        }
    }

    private static ThreadMXBean getThreadMBean() {
        try {
            return ManagementFactory.getThreadMXBean();
        }
        catch (RuntimeException re) {
            throw re;
        }
        catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }
}
