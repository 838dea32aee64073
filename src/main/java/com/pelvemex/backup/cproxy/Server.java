/*
 * Starts the cProxy process. It parses command-line options into static fields, installs a
 * process-wide uncaught exception handler, loads the properties and registers them over JMX. It
 * then serves CloudProxy Thrift calls on a background thread while the main thread runs the stats
 * loop. The properties must be loaded before the handler and the stats loop are built, because
 * both run after InfrastructureFactory has been initialised. A fatal failure during startup or
 * serving ends the process with exit code 1.
 */
package com.pelvemex.backup.cproxy;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.pelvemex.backup.cproxy.infrastructure.InfrastructureFactory;
import com.pelvemex.backup.cproxy.infrastructure.PropertiesMBean;
import com.pelvemex.ipc.generated.CloudProxy;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TServerTransport;

/* cProxy Server
 * Serves CloudProxy requests on a Thrift thread pool server and periodically logs process stats.
 * The -T option runs cproxy in test mode, loading cproxy.properties from the classpath.
 */
public class Server {

  @Parameter(names = {"--port", "-P"}, description = "Thrift server port number (default 9096")
  private static int portNumber = 9096;

  @Parameter(names = {"--statInterval", "-I"}, description = "Start Report Interval in ms ( default 60000ms )")
  private static int statInterval = 60000;

  @Parameter(names = {"--propertiesFile", "-F"}, description = "Properties file to read properties from")
  private static String propertiesFilePath = "cproxy.properties";

  @Parameter(names = {"--pelvemexTest", "-T"}, description = "Run cproxy in test mode")
  private static boolean isPelvemexTest = false;

  @Parameter(names = {"--help"}, help = true)
  private static boolean help = false;

  private static final Logger logger = LogManager.getLogger(Server.class.getName());

  private static CloudProxyHandler handler;
  private static CloudProxy.Processor processor;

  /**
   * Exposes the loaded properties under a fixed object name on the platform MBean server, so they
   * can be read and changed over JMX. A failure, such as a second registration under the same
   * name, is logged and startup carries on without the MBean.
   */
  private static void registerMBean(PropertiesMBean propertiesMBean) {
    String propMBeanObjName = "com.cproxy.properties:type=Properties";
    try {
      MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

      ObjectName propMxBeanName = new ObjectName(propMBeanObjName);

      mBeanServer.registerMBean(propertiesMBean, propMxBeanName);
      logger.info("Successfully registered MBean " + propMBeanObjName);
    } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException e) {
      logger.warn("Failed registering MBean " + propMBeanObjName);
      e.printStackTrace();
    }
  }

  public static void main(String[] args) {

    Server jct = new Server();
    // Parsing fills the annotated static fields, and unknown options or bad values make JCommander
    // throw before anything else starts.
    JCommander jCommander = new JCommander(jct, args);
    jCommander.setProgramName("com.pelvemex.backup.cproxy.Server");
    if (help) {
      jCommander.usage();
      return;
    }

    // The handler is installed before the properties are read. Any unchecked exception from here
    // on, including a malformed number in the properties file, ends in the handler's dumps and
    // exit code 2.
    UncaughtExceptionHandler uncaughtExceptionHandler = new UncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);

    try {
      PropertiesMBean propertiesMBean = InfrastructureFactory.initPropertiesMBean(propertiesFilePath, isPelvemexTest);
      registerMBean(propertiesMBean);
    } catch (IOException e) {
      logger.warn("Failed to load properties file " + propertiesFilePath + e.getMessage(), e);
      // Nothing else can be configured without properties, so main returns before any server
      // thread exists.
      return;
    }

    try {
      handler = new CloudProxyHandler();
      processor = new CloudProxy.Processor<CloudProxyHandler>(handler);

      // serve() blocks, so the Thrift server gets its own thread and the main thread stays free
      // for the stats loop.
      Runnable server = new Runnable() {
        @Override
        public void run() {
          server(processor);
        }
      };
      (new Thread(server)).start();

      PropertiesMBean propertiesMBean = InfrastructureFactory.getPropertiesMBean();
      // run() is called directly rather than on a new thread, so main stays in the stats loop. The
      // period comes from the properties, for example 600 seconds by default.
      StatsThread st = new StatsThread(propertiesMBean.getStatsReportPeriodSec());
      st.run();
    } catch (Exception e) {
      logger.fatal("cProxy encountered a FATAL exception, exiting" + e.getMessage(), e);
      System.exit(1);
    }

  }

  /**
   * Binds the listening socket and hands each connection to the thread pool. If the port cannot be
   * bound, for example because it is taken, control lands in the catch and the process exits with
   * code 1.
   */
  private static void server(CloudProxy.Processor processor) {
    try {
      TServerTransport serverTransport = new TServerSocket(portNumber);
      logger.info("Starting cProxy ThreadPool Thrift Server on port " + portNumber);

      TThreadPoolServer.Args args = new TThreadPoolServer.Args(serverTransport);
      args.processor(processor);
      TServer server = new TThreadPoolServer(args);
      server.serve();
      logger.warn("Finished cProxy Thrift Server");
    } catch (Exception e) {
      logger.fatal("cProxy encountered a FATAL exception, exiting" + e.getMessage(), e);
      System.exit(1);
    }

  }

}
