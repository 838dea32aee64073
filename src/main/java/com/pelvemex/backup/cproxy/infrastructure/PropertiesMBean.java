package com.pelvemex.backup.cproxy.infrastructure;

/**
 * Standard MBean interface. Its name must stay the implementing class name plus "MBean" for
 * registration to work.
 */
public interface PropertiesMBean {
  int getStatsReportPeriodSec();
  void setStatsReportPeriodSec(int statsReportPeriodSec);
  
  int getMaxJobCountSystem();
  void setMaxJobCountSystem(int maxJobCountSystem );
  
  int getMaxJobCountPerChannel();
  void setMaxJobCountPerChannel(int maxJobsChannel);
  
  int getNumAsyncIoThreads();  // read only, no setter
  
  int getChannelCheckIntervalSec();
  void setChannelCheckIntervalSec(int channelCheckIntervalSec);

  // a channel counts as inactive after this time
  int getChannelMaxInactiveSec();
  void setChannelMaxInactiveSec(int maxChannelInactive);
}
