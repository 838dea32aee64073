/*
 * Holds the one shared PropertiesMBean for the process. initPropertiesMBean loads and stores it,
 * and getPropertiesMBean returns null until that has run or after resetPropertiesMBeanTestOnly.
 */
package com.pelvemex.backup.cproxy.infrastructure;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class InfrastructureFactory {

  public static final String infrastructureLogName = "infrastructure";
  private static PropertiesMBean propertiesMBean;
  
  private static final Logger logger = LogManager.getLogger(infrastructureLogName);

  public static PropertiesMBean initPropertiesMBean(String propertiesFilePath , boolean isPelvemexTest) throws IOException {

    PropertiesMBeanWrapper propertiesMBeanWrapper = new PropertiesMBeanWrapper();
    // Each call replaces the stored instance, so callers that fetched it earlier keep the old
    // object.
    propertiesMBean = propertiesMBeanWrapper.load(propertiesFilePath, isPelvemexTest);
    logger.debug("Loaded properties : " + propertiesMBean);
    return propertiesMBean;
  }

  public static PropertiesMBean getPropertiesMBean() {
    return propertiesMBean;
  }
  
  public static void resetPropertiesMBeanTestOnly() {
    propertiesMBean = null;
  }
}
