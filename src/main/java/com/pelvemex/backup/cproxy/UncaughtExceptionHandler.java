/*
 * Handles any uncaught exception by writing thread and heap dumps, logging the failing thread, and
 * ending the process with exit code 2.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.backup.util.HeapDumper;
import com.pelvemex.backup.util.ThreadDumper;

import java.lang.management.ManagementFactory;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler  {

  final static String HEAP_DUMP_FILE_PREFIX = "cproxy";
  final static String HEAP_DUMP_FILE_EXT = ".hprof";
  final static String SEPARATOR = "-";
  
  private final static Logger logger = LogManager.getLogger(UncaughtExceptionHandler.class.getName());

  @Override
  public void uncaughtException(Thread t, Throwable e) {
    ThreadDumper.dumpThreads();

    String processName = ManagementFactory.getRuntimeMXBean().getName();

    String fileName = HEAP_DUMP_FILE_PREFIX + SEPARATOR + processName + HEAP_DUMP_FILE_EXT;
    HeapDumper.dumpHeap(fileName, false);

    logger.fatal("uncaught exception in thread: " + t.getName() + ", exception " + e);
    System.exit(2);
  }
}
