package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Common.Monitor.pdrMonitorManager;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;

import java.util.Date;
import java.util.Properties;

import org.slf4j.LoggerFactory;

/**
 * An application monitored by the tests, reporting as the Loader and Batcher do: its web server
 * and monitor agent are set by t11_agent.properties on the classpath. It reports one performance
 * record and a warning, then a warning every two seconds.
 *
 *   T11Agent <application name>
 */
public class T11Agent implements ApplicationInt
{
  static String itsName;

  public String getAppName() { return itsName; }
  public String getAppVersion() { return "7.5.0"; }
  public Properties getConfiguration() { return ConfigurationManager.getInstance().getProperties(); }
  public void stop() { }
  public void finaliseShutdown() { }

  public static void main(String[] args) throws Exception
  {
    itsName = args[0];
    ApplicationManager am = ApplicationManager.getInstance();
    am.init("t11_agent.properties", itsName, "7.5.0", "t11agent", T11Agent.class, am.buildStartOptions().startWebServer().startFileSystemManager());
    T11Agent app = new T11Agent();
    pdrMonitorManager.getInstance().init(app.getConfiguration());
    pdrMonitorManager.getInstance().setAppDetails(app);
    am.register(app);

    pdrPerformanceRec rec = new pdrPerformanceRec();
    Date now = new Date();
    rec.setFilename("PUBLIC_T11_" + itsName + ".csv");
    rec.setFileId("T11AGENT");
    rec.setStartDate(new Date(now.getTime() - 1000));
    rec.setEndDate(now);
    rec.setContentCreationDate(now);
    rec.setJobType("TRANSACTIONAL");
    rec.setJobSize(10);
    rec.setJobSizeUnits(pdrPerformanceJobSizeUnits.ROWS);
    pdrMonitorManager.getInstance().addRecord(rec);
    for (int i = 0; ; i++)
    {
      Util_Logger.warning(LoggerFactory.getLogger(T11Agent.class), "t11 " + itsName + " warning " + i);
      Thread.sleep(2000);
    }
  }
}
