package au.com.dranedex.Pdr.Monitor;

import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorConfig;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Monitor.API.WebAPIApplication;
import au.com.dranedex.Pdr.Monitor.API.WebAPIApplicationLogger;
import au.com.dranedex.Pdr.Monitor.API.WebAPIApplicationLoggerSummary;
import au.com.dranedex.Pdr.Monitor.API.WebAPIApplicationPerformance;
import au.com.dranedex.Pdr.Monitor.API.WebAPIApplicationPerformanceDetail;
import au.com.dranedex.Pdr.Monitor.API.WebAPIApplicationServices;
import au.com.dranedex.Pdr.Monitor.API.WebAPIApplicationThroughput;
import au.com.dranedex.Pdr.Monitor.API.WebAPIDataInterchangePerfFileIdList;
import au.com.dranedex.Pdr.Monitor.API.WebAPIDataInterchangePerfSLAConfigList;
import au.com.dranedex.Pdr.Monitor.API.WebAPIDataInterchangePerformance;
import au.com.dranedex.Pdr.Monitor.API.WebAPIDataInterchangePerformanceSummary;
import au.com.dranedex.Pdr.Monitor.API.WebAPIDataInterchangeSLA;
import au.com.dranedex.Pdr.Monitor.API.WebAPIDataSLA;
import au.com.dranedex.Pdr.Monitor.API.WebAPILatestDataConfig;
import au.com.dranedex.Pdr.Monitor.API.WebAPIMarketnetStatus;
import au.com.dranedex.Pdr.Monitor.API.WebAPIMonitorThreadStatus;
import au.com.dranedex.Pdr.Monitor.API.WebAPIMonitorThreads;
import au.com.dranedex.Pdr.Monitor.API.WebAPISourceCheck;
import au.com.dranedex.Pdr.Monitor.API.WebAPISources;
import au.com.dranedex.Pdr.Monitor.API.WebAPISystem;
import au.com.dranedex.Pdr.Monitor.API.WebAPISystemConfig;
import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollector;
import au.com.dranedex.Pdr.Monitor.Collectors.pdrMonitorCollectorManager;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Threading.threadMonitorCheckInt;
import au.com.dorrodor.Common.Threading.threadMonitorStatusItem;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry object. The constructor does all setup and sets the ready flag last, and run()
 * keeps reloading configuration until stop() clears that flag.
 */
public class pdrMonitor implements Runnable, threadMonitorCheckInt, ApplicationInt
{
  private static Logger logger = LoggerFactory.getLogger(pdrMonitor.class);

  // *************************************************************************
  //
  //                 C L A S S   C O N S T A N T S
  //
  // *************************************************************************

  /**
   * The java <b>config</b> system property can be used to set the configuration
   * file name.
   */
  public static final String CONFIGURATION_FILE = System.getProperty("config", "pdrMonitor.xml");      
  public static final String APP_NAME = "pdrMonitor";
  public static final String VERSION = "1.2.0";

  // *************************************************************************
  //
  //                 P R I V A T E   D A T A
  //
  // *************************************************************************
  private volatile boolean itsIsReady = false;

  // *************************************************************************
  //
  //                 P U B L I C   M E T H O D S
  //
  // *************************************************************************

  public pdrMonitor(ConfigWrapper configWrapper) throws Exception
  {
    // Instantiate the log handler and start listening for log messages.
    pdrMonitorManager monitorManager = pdrMonitorManager.getInstance();
    // The log record cache size comes from the monitor section of the configuration, so
    // configWrapper.Monitor must be non-null when this constructor runs.
    pdrMonitorConfig config = new pdrMonitorConfig();
    config.itsMaxCacheRecords = configWrapper.Monitor.LogRecordCacheSize;
    config.enableListener = true;
    monitorManager.init(config);
    // The manager is initialised before it is given the app details, so the listener is active
    // when this app registers.
    monitorManager.setAppDetails(this); // Tell manager about our app.
    
    // Initialise our pdrMonitorConfigManager
    pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
    // The configuration is set before loadFromDatabase below, which runs against the configuration
    // set here.
    configManager.setConfig(configWrapper);
    
    // Validate DB tables
    DbHandler dbHandler = DbManager.getDbHandler();
    Connection conn = null;
    try
    {
      // Check the monitor management tables.
      try
      {
        conn = DbManager.getDbConnection();
      }
      catch (Exception e)
      {
        // A failure to connect is only a warning. Table validation is skipped and startup carries
        // on without a database.
        DbManager.freeDbConnection(conn); // May be null.
        Util_Logger.warning(logger, "Unable to get connection to database to validate PDR_MONITOR_* management tables exist");
        conn = null;
      }
      if (conn != null)
      {
        // Only PDR_MONITOR_SOURCE is checked, as a proxy for the whole PDR_MONITOR_* set.
        if (!dbHandler.checkTableExists(conn, null, "PDR_MONITOR_SOURCE"))
          throw new Exception("Detected missing PDR_MONITOR_* management tables. Please run SQL script to create management tables in database");
        DbManager.freeDbConnection(conn);
      }
    } // End of try block to validate DB data
    catch (Exception e)
    {
      // The missing-table exception is caught here and logged. It does not stop construction.
      DbManager.freeDbConnection(conn);
      Util_Logger.error(logger, "Error validating database: " + e.getMessage(), e);
    } // End of catch block for error validating DB data
    
    // Load remaining configuration from the database
    try
    {
      configManager.loadFromDatabase();
    }
    catch (Exception e)
    {
      // A failed load is logged without raising, and the two-minute reload in run() will retry it.
      Util_Logger.errorNoRaise(logger, "Error initialising monitor configuration from database: " + e.getMessage(), e);
    }
    
    // The handlers from the API package are registered first, then each handler class is added
    // explicitly.
    WebServer.getInstance().addHandlersFromPackage("au.com.dranedex.Pdr.Monitor.API");
    WebServer.getInstance().addHandler(WebAPIApplicationServices.class);    
    WebServer.getInstance().addHandler(WebAPIApplicationPerformance.class);    
    WebServer.getInstance().addHandler(WebAPIApplicationPerformanceDetail.class);    
    WebServer.getInstance().addHandler(WebAPIApplicationLogger.class);    
    WebServer.getInstance().addHandler(WebAPIApplication.class);
    WebServer.getInstance().addHandler(WebAPISystem.class);
    WebServer.getInstance().addHandler(WebAPISystemConfig.class);
    WebServer.getInstance().addHandler(WebAPISources.class);    
    WebServer.getInstance().addHandler(WebAPISourceCheck.class);    
    WebServer.getInstance().addHandler(WebAPIDataInterchangePerformance.class);    
    WebServer.getInstance().addHandler(WebAPIDataInterchangePerfSLAConfigList.class);
    WebServer.getInstance().addHandler(WebAPIApplicationLoggerSummary.class);    
    WebServer.getInstance().addHandler(WebAPIDataInterchangePerformanceSummary.class);    
    WebServer.getInstance().addHandler(WebAPILatestDataConfig.class);    
    WebServer.getInstance().addHandler(WebAPIMonitorThreads.class);        
    WebServer.getInstance().addHandler(WebAPIMonitorThreadStatus.class);        
    WebServer.getInstance().addHandler(WebAPIMarketnetStatus.class);   
    WebServer.getInstance().addHandler(WebAPIDataInterchangeSLA.class);    
    WebServer.getInstance().addHandler(WebAPIApplicationThroughput.class);    
    WebServer.getInstance().addHandler(WebAPIDataSLA.class);
    WebServer.getInstance().addHandler(WebAPIDataInterchangePerfFileIdList.class);
    
    // Setup regular job to purge old monitor data.
    final ConfigWrapper cfg = configWrapper;
    // This is a single daemon thread, so the purge job never keeps the JVM alive after the other
    // threads end.
    ScheduledExecutorService pdrMonitorJobExecutor = Executors.newScheduledThreadPool(1, 
      new ThreadFactory() 
      {
        public Thread newThread(Runnable r) 
        {
          Thread t = Executors.defaultThreadFactory().newThread(r);
          t.setName("MONITOR_DATA_PURGE");
          t.setDaemon(true);
          return t;
        }
      }
    );
    // The first purge runs one minute after startup, then again 1440 minutes (one day) after each
    // run finishes.
    pdrMonitorJobExecutor.scheduleWithFixedDelay(new Runnable() 
      {
        public void run()
        {
          pdrMonitor.purgeData(cfg);          
        }
      }, 1, 1440, TimeUnit.MINUTES);
    
    // Register with thread monitor
    threadMonitor.getInstance().addCheck(this);
    
    // Start the check of the collectors for service outages.
    pdrMonitorCollectorManager.getInstance().configure(configWrapper);
    threadMonitor.getInstance().addThreadManaged(pdrMonitorCollectorManager.getInstance(), "COLLECTOR_MANAGER", true);
    
    // This is set only after every setup step has completed, so getIsReady() is false during
    // construction.
    this.itsIsReady = true;
  } // End of constructor
  
  /**
   * Returns if the monitor is REALLY ready.
   */
  public boolean getIsReady()
  {
    return this.itsIsReady;
  }
  
  // Application interface methods

  public String getAppName()
  {
    return APP_NAME;
  }
  
  public String getAppVersion()
  {
    return VERSION;
  }  
  
  /**
   * This always returns null. Callers get no Properties from this application.
   */
  public Properties getConfiguration()
  {
    return null;
  }  
  
  public void stop()
  {
    // Clearing the flag ends the loop in run() within about one sleep interval.
    this.itsIsReady = false;
    pdrMonitorCollectorManager.getInstance().stop();
    for (pdrMonitorCollector collector : pdrMonitorCollectorManager.getInstance().getHandlers())
    {
      collector.stop();
    }
  }
  
  public void finaliseShutdown()
  {    
  }

  // threadMonitorCheckInt interface methods
  
  public boolean getCheckIsAvailable()
  {
    // This always reports unavailable, with no timestamp and a zero business cycle.
    return false;
  }
  
  public Date getCheckTimestamp()
  {
    return null;
  }
  
  public int getCheckBusinessCycleSeconds()
  {
    return 0;
  }
  
  public String getCheckDescription()
  {
    return "pdrMonitor";
  }
  
  public boolean getCheckIsFatal()
  {
    // The check is marked fatal to the thread monitor.
    return true;
  }

  public void resetThread()
  {
  }  
  
  /**
   * Builds a tree with the root "pdrMonitor" and one "Threads" node holding each collector's
   * report.
   */
  public threadMonitorStatusItem getStatusReport()
  {
    threadMonitorStatusItem statusRoot = new threadMonitorStatusItem("pdrMonitor");
    threadMonitorStatusItem status = new threadMonitorStatusItem("Threads");
    for (pdrMonitorCollector collector : pdrMonitorCollectorManager.getInstance().getHandlers())
    {
      status.addItem(collector.getStatusReport());
    }
    statusRoot.addItem(status);
    return statusRoot;
  } 
  
  // *************************************************************************
  //
  //                 P R I V A T E   M E T H O D S
  //
  // *************************************************************************

  /**
   * Deletes rows from the table whose date column is older than the retention days.
   */
  private static void purgeDataTable(String tableName, String dateCol, Integer retentionDays)
  {
    Connection conn = null;
    Statement stmt = null;
    try
    {
      DbHandler dbHandler = DbManager.getDbHandler();
      conn = DbManager.getDbConnection();
      stmt = conn.createStatement();
      // The offset is negated with abs, so a negative retention still deletes rows older than that
      // many days.
      String sql = "delete from " + tableName + " where " + dateCol + " < " + dbHandler.getSqlDate(Util.dateOffset(new Date(), -Math.abs(retentionDays), Calendar.DATE));
      int loggerDelCount = stmt.executeUpdate(sql);
      stmt.close();
      // The delete is committed explicitly, which implies the pooled connections are not in
      // auto-commit mode.
      conn.commit();
      Util_Logger.info(logger, "Purged " + loggerDelCount + " rows from " + tableName+ ", retention days = " + retentionDays);
    } // End of try block to run purge on table
    catch (Exception e)
    {
      // An error on one table is logged and swallowed, so purging of the next table still runs.
      Util_Logger.errorNoRaise(logger, "Error executing data purge on " + tableName + ": " + e.getMessage(), e);
    } // End of catch block for errors purging table
    finally
    {
      DbManager.freeDbConnection(conn, stmt);
    } // End of finally block to cleanup db     
  }
  
  /**
   * Delete data off monitor tables older than configured.
   */
  private static void purgeData(ConfigWrapper cfg)
  {
    // Nothing is purged when the monitor data configuration is absent. Each table is skipped if
    // its own retention setting is null.
    if (cfg.Monitor != null && cfg.Monitor.Data != null)
    {
      Util_Logger.info(logger,"Starting data purge operation");
      
      // Purge log messages
      if (cfg.Monitor.Data.RetentionLogDays != null)
      {
        purgeDataTable("PDR_MONITOR_LOG_MESSAGES", "EVENT_DATE", cfg.Monitor.Data.RetentionLogDays);
      }
      
      // Purge performance data
      if (cfg.Monitor.Data.RetentionPerfDays != null)
      {
        purgeDataTable("PDR_MONITOR_PERFORMANCE", "END_DATE", cfg.Monitor.Data.RetentionPerfDays);
      }
      
      Util_Logger.info(logger,"Completed data purge operation");
    } // End of if, monitor data config present?
  } // End of method to perform daily purge of old monitor data.
  
  // Runnable interface methods ***************************************************************
  
  public void run()
  { 
    // With a 1000 ms sleep, the counter must pass 120000, so a reload happens about every 121
    // seconds. There is no reload at startup because the constructor already loaded.
    int msToReload = 0;
    int msInterval = 1000;
    int msReloadInterval = (120 * 1000);
    while (itsIsReady)
    {
      if (msToReload > msReloadInterval)
      {
        // Reload config from database
        pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
        try
        {
          configManager.loadFromDatabase();
        }
        catch (Exception e)
        {
          Util_Logger.errorNoRaise(logger, 
            "Error refreshing monitor configuration from database: " + e.getMessage(), e);
        }
        msToReload = 0;
      }
      try
      {
        Util_Logger.debug(logger, "Sleeping for " + msInterval + "ms in monitor");
        // An interrupt is ignored. The loop only ends when itsIsReady is false.
        Thread.sleep(msInterval);
      }
      catch (Exception e)
      {
      }
      
      msToReload += msInterval;
    } // End of while, application is still active.
  } // End of main run method
  
} // End of pdrMonitor class
