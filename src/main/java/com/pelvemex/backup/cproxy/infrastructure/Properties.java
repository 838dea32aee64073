/*
 * Keeps the tunable cProxy settings in memory and exposes them as a standard MBean. JMX clients
 * read each value through its getter and change it through its setter, and each change is logged
 * at debug level. Standard MBean rules tie this class to the interface named Properties plus
 * MBean, so renaming either makes registration fail as not compliant.
 */
package com.pelvemex.backup.cproxy.infrastructure;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

class Properties implements PropertiesMBean {
  /**
   * The values are stored boxed, but the getters unbox them, so a null passed to the constructor
   * would throw on the first read. PropertiesMBeanWrapper.load passes only parsed ints.
   */
  private Integer statsReportPeriodSec;
  private Integer maxJobCountSystem;
  private Integer maxJobCountPerChannel;
  private Integer numAsyncIoThreads;
  private Integer channelCheckIntervalSec;
  private Integer channelMaxInactiveSec;
  
  private final static Logger logger = LogManager.getLogger(InfrastructureFactory.infrastructureLogName);

  /**
   * The parameter order must match the argument order in PropertiesMBeanWrapper.load. All six are
   * Integers, so a swap would still compile.
   */
  public Properties(Integer statsReportPeriodSec, Integer maxJobCountSystem, Integer maxJobCountPerChannel, Integer numAsyncIoThreads,Integer channelCheckIntervalSec, Integer channelMaxInactiveSec) { 
    this.statsReportPeriodSec = statsReportPeriodSec;
    this.maxJobCountSystem = maxJobCountSystem;
    this.maxJobCountPerChannel = maxJobCountPerChannel;
    this.numAsyncIoThreads = numAsyncIoThreads;
    this.channelCheckIntervalSec = channelCheckIntervalSec;
    this.channelMaxInactiveSec = channelMaxInactiveSec;
  }

  @Override
  public int getStatsReportPeriodSec() {
    return statsReportPeriodSec;
  }

  @Override
  public void setStatsReportPeriodSec(int statsReportPeriodSec) {
    logger.debug("CLOUDREPL: MBean setStatsReportPeriodSec: " + statsReportPeriodSec);
    this.statsReportPeriodSec = statsReportPeriodSec;
  }
  
  @Override
  public int getMaxJobCountSystem() {
    return maxJobCountSystem;
  }

  @Override
  public void setMaxJobCountSystem(int maxJobCountSystem) {
    logger.debug("CLOUDREPL: MBean setMaxJobCountSystem: " + maxJobCountSystem);
    this.maxJobCountSystem = maxJobCountSystem;
  }

  @Override
  public int getMaxJobCountPerChannel() {
    return maxJobCountPerChannel;
  }

  @Override
  public void setMaxJobCountPerChannel(int maxJobCountPerChannel) {
    logger.debug("CLOUDREPL: MBean setMaxJobCountPerChannel: " + maxJobCountPerChannel);
    this.maxJobCountPerChannel = maxJobCountPerChannel;
  }

  @Override
  public int getNumAsyncIoThreads() {  // read only, no setter
    return numAsyncIoThreads;
  }
  
  @Override
  public int getChannelCheckIntervalSec() {
    return channelCheckIntervalSec;
  }

  @Override
  public void setChannelCheckIntervalSec(int channelCheckIntervalSec) {
    logger.debug("CLOUDREPL: MBean channelCheckIntervalSec: " + channelCheckIntervalSec);
    this.channelCheckIntervalSec = channelCheckIntervalSec;
  }

  @Override
  public int getChannelMaxInactiveSec() {
    return channelMaxInactiveSec;
  }

  @Override
  public void setChannelMaxInactiveSec(int channelMaxInactiveSec) {
    logger.debug("CLOUDREPL: MBean channelMaxInactiveSec: " + channelMaxInactiveSec);
    this.channelMaxInactiveSec = channelMaxInactiveSec;
  }
  
  @Override
  public String toString() { 
    return "Properties"
        + "{statsReportPeriodSec=" + statsReportPeriodSec
        + ", maxJobCountSystem=" + maxJobCountSystem 
        + ", maxJobCountPerChannel=" + maxJobCountPerChannel
        + ", numAsyncIoThreads=" + numAsyncIoThreads
        + ", channelCheckIntervalSec=" + channelCheckIntervalSec
        + ", channelMaxInactiveSec=" + channelMaxInactiveSec 
        + '}';
  }
  
}
