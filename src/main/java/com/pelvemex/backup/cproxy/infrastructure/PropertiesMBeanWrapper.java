/*
 * Builds a Properties instance from a java.util.Properties source. load reads either the classpath
 * resource in test mode or the given file, then six reader methods each turn one key into an int.
 * A missing key falls back to its default with a warning. A value that is not an integer makes
 * Integer.parseInt throw NumberFormatException, which is not an IOException.
 */
package com.pelvemex.backup.cproxy.infrastructure;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class PropertiesMBeanWrapper {

  /**
   * A default is used for each key the file omits. The stats period is in seconds, since the stats
   * loop sleeps that many seconds times 1000.
   */
  private static final int DEFAULT_STATS_REPORT_PERIOD = 600;

  private static final int DEFAULT_MAX_JOB_SYSTEM = 40;

  private static final int DEFAULT_MAX_JOB_CHANNEL = 40;

  private static final int DEFAULT_NUM_ASYNC_IO_THREADS = 40;

  private static final int DEFAULT_CHANNEL_CHECK_INTERVAL_SEC = 60;

  private static final int DEFAULT_CHANNEL_MAX_INACTIVE_SEC = 600;

  private final static Logger logger = LogManager.getLogger(InfrastructureFactory.infrastructureLogName);

  private int readStatsReportPeriodProperty(java.util.Properties properties) {
    // The key is statsReportPeriod, without the Sec suffix of the field it fills. For example,
    // statsReportPeriod=300 yields 300, and no entry yields 600.
    String prop = properties.getProperty("statsReportPeriod");
    if (prop != null) {
      return Integer.parseInt(prop);
    }
    logger.warn("Property statsReportPeriod not defined in properties file.");
    return DEFAULT_STATS_REPORT_PERIOD;
  }

  private int readMaxJobCountSystemProperty(java.util.Properties properties) {
    String prop = properties.getProperty("maxJobCountSystem");
    if (prop != null) {
      return Integer.parseInt(prop);
    }
    logger.warn("Property maxJobCountSystem not defined in properties file.");
    return DEFAULT_MAX_JOB_SYSTEM;
  }

  private int readMaxJobCountPerChannelProperty(java.util.Properties properties) {
    String prop = properties.getProperty("maxJobCountPerChannel");
    if (prop != null) {
      return Integer.parseInt(prop);
    }
    logger.warn("Property maxJobCountPerChannel not defined in properties file.");
    return DEFAULT_MAX_JOB_CHANNEL;
  }

  private int readNumAsyncIoThreadsProperty(java.util.Properties properties) {
    String prop = properties.getProperty("numAsyncIoThreads");
    if (prop != null) {
      return Integer.parseInt(prop);
    }
    logger.warn("Property numAsyncIoThreads not defined in properties file.");
    return DEFAULT_NUM_ASYNC_IO_THREADS;
  }
  
  private int readChannelCheckIntervalSecProperty(java.util.Properties properties) {
    String prop = properties.getProperty("channelCheckIntervalSec");
    if (prop != null) {
      return Integer.parseInt(prop);
    }
    logger.warn("Property channelCheckIntervalSec not defined in properties file.");
    return DEFAULT_CHANNEL_CHECK_INTERVAL_SEC;
  }
  
  private int readChannelMaxInactiveSecProperty(java.util.Properties properties) {
    String prop = properties.getProperty("channelMaxInactiveSec");
    if (prop != null) {
      return Integer.parseInt(prop);
    }
    logger.warn("Property channelMaxInactiveSec not defined in properties file.");
    return DEFAULT_CHANNEL_MAX_INACTIVE_SEC;
  }
  
  public PropertiesMBean load(String propertiesFilePath, boolean isPelvemexTest) throws IOException {

    java.util.Properties p = new java.util.Properties();

    if (isPelvemexTest) {
      // Test mode ignores propertiesFilePath and reads cproxy.properties from the classpath
      // instead.
      try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream("cproxy.properties")) {
        p.load(inputStream);
      }

    } else {
      // try-with-resources closes the stream even if parsing fails. A missing file throws
      // FileNotFoundException, which is an IOException the caller handles.
      try (FileInputStream fis = new FileInputStream(propertiesFilePath)) {
        p.load(fis);
      }
    }
    // Arguments are evaluated left to right, so missing-key warnings appear in constructor order,
    // and that order must match the Properties constructor's parameters.
    PropertiesMBean propertiesMBean = new Properties(readStatsReportPeriodProperty(p), readMaxJobCountSystemProperty(p), readMaxJobCountPerChannelProperty(p), readNumAsyncIoThreadsProperty(p), readChannelCheckIntervalSecProperty(p), readChannelMaxInactiveSecProperty(p));

    return propertiesMBean;
  }

}
