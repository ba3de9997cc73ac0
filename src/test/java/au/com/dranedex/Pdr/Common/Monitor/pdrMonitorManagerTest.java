/*
 * Brings up an application through ApplicationManager, hands it to pdrMonitorManager, and acts as
 * a collector against the endpoints under /api/monitor/. Records enter through addRecord or the
 * logger, come out of a GET on performance or logger as XStream XML, and leave only when their
 * transaction id is posted to receipt. Until that receipt arrives the same batch is offered again.
 * Beyond the cache size, records spill into overflow files, which are served after the cached
 * ones. All tests share one running application, so each test starts by draining both queues.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Application.ConfigurationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * An application of the test's making reports to the monitor: its records come out of the agent
 * endpoints as pdrMonitor's collectors call and read them.
 */
class pdrMonitorManagerTest
{
   static final String URL = "http://localhost:18601/api/monitor/";
   /**
    * Directory where the tests expect overflow batches; it is emptied before startup so that
    * counts of _perf.xml files start from zero.
    */
   static final File OVERFLOW = new File("target/agent_overflow");
   static WebClient itsClient;

   /**
    * Minimal application given to the manager and registered with ApplicationManager. Its name and
    * version are what the records are expected to carry, and its stop and finaliseShutdown do
    * nothing.
    */
   static class MonitoredApp implements ApplicationInt
   {
      public String getAppName() { return "monitoredApp"; }
      public String getAppVersion() { return "1.0"; }
      public Properties getConfiguration() { return ConfigurationManager.getInstance().getProperties(); }
      public void stop() { }
      public void finaliseShutdown() { }
   }

   @BeforeAll
   static void start() throws Exception
   {
      OVERFLOW.mkdirs();
      for (File f : OVERFLOW.listFiles())
         f.delete();
      ApplicationManager am = ApplicationManager.getInstance();
      // The start options bring up the web server that answers at URL and the file-system manager.
      am.init("monitored_app.properties", "monitoredApp", "1.0", "monitoredapp", MonitoredApp.class,
              am.buildStartOptions().startWebServer().startFileSystemManager());
      MonitoredApp app = new MonitoredApp();
      pdrMonitorManager manager = pdrMonitorManager.getInstance();
      manager.init(app.getConfiguration());
      manager.setAppDetails(app);
      am.register(app);
      // signed and identified as a collector is
      itsClient = new WebClient().setAuthProvider(new WebClientAuthHMAC().setAPIKey(KeyManager.getInstance().getHMACKey()));
      itsClient.setUUID(UUID.randomUUID());
   }

   @AfterAll
   static void stop()
   {
      ApplicationManager.getInstance().shutdown();
   }

   /** Nothing left over from an earlier test */
   @BeforeEach
   void drain() throws Exception
   {
      for (String type : new String[] {"logger", "performance"})
      {
         // Each batch found is acknowledged, and the receipt must answer "true"; otherwise the
         // same batch would come back and the loop would never end.
         for (pdrMonitorDataSet<?> set = poll(type); set != null; set = poll(type))
            assertEquals("true", receipt(set.getTransactionId()).Body);
      }
   }

   /** A GET of the collector, read with the collector's converter; null when there is nothing */
   static pdrMonitorDataSet<?> poll(String theType) throws Exception
   {
      WebHttpResponse r = itsClient.doGet(URL+theType, null);
      assertEquals(200, r.ReturnCode, r.Body);
      if ((r.Body == null) || r.Body.isBlank())
         return null;
      // The record class is chosen by endpoint, so the same parsing serves both queues.
      Class type = theType.equals("logger") ? pdrLoggerRec.class : pdrPerformanceRec.class;
      XStream xs = XmlUtilities.getConverter();
      // Default security refuses anything not allowed, so the monitor package, the data set and
      // the record type are allowed before parsing. The annotations are processed so that the XML
      // names map back to the classes.
      XStream.setupDefaultSecurity(xs);
      xs.allowTypesByWildcard(new String[] {pdrMonitorDataSet.class.getPackage().getName()+".**"});
      xs.allowTypes(new Class[] {pdrMonitorDataSet.class, type});
      xs.processAnnotations(pdrMonitorDataSet.class);
      xs.processAnnotations(type);
      return (pdrMonitorDataSet<?>)xs.fromXML(r.Body);
   }

   /**
    * Posts the transaction id as plain text; the tests expect the body "true" when a batch was
    * removed and "false" when nothing matched.
    */
   static WebHttpResponse receipt(String theTransactionId) throws Exception
   {
      return itsClient.doPost(URL+"receipt", null, WebContent.MediaType.TEXT_PLAIN, theTransactionId);
   }

   /**
    * Sets only filename and a job size of 10 rows; the tests expect the manager to fill in the
    * application name, instance id and version.
    */
   static pdrPerformanceRec perf(String theFilename)
   {
      pdrPerformanceRec rec = new pdrPerformanceRec();
      rec.setFilename(theFilename);
      rec.setJobSize(10);
      rec.setJobSizeUnits(pdrPerformanceJobSizeUnits.ROWS);
      return rec;
   }

   /**
    * Casts every record to pdrPerformanceRec, so it suits performance sets only.
    */
   static List<String> filenames(pdrMonitorDataSet<?> theSet)
   {
      List<String> names = new ArrayList<>();
      for (Object rec : theSet.getMonitorRecs())
         names.add(((pdrPerformanceRec)rec).getFilename());
      return names;
   }

   @Test
   void recordsAndWarningsComeOutOfTheEndpoints() throws Exception
   {
      pdrMonitorManager.getInstance().addRecord(perf("agent_a.csv"));
      Util_Logger.warning(LoggerFactory.getLogger(pdrMonitorManagerTest.class), "agent warning");

      pdrMonitorDataSet<?> perf = poll("performance");
      assertEquals(List.of("agent_a.csv"), filenames(perf));
      pdrPerformanceRec rec = (pdrPerformanceRec)perf.getMonitorRecs().get(0);
      assertEquals("monitoredApp", rec.getAppName());
      assertEquals("agent", rec.getAppInstanceId());
      assertEquals(pdrPerformanceJobSizeUnits.ROWS, rec.getJobSizeUnits());
      assertTrue(perf.getTransactionId().endsWith("_perf"));

      pdrMonitorDataSet<?> log = poll("logger");
      pdrLoggerRec warning = null;
      // Other log lines may share the batch, so the warning is found by its message.
      for (Object o : log.getMonitorRecs())
         if ("agent warning".equals(((pdrLoggerRec)o).getMessage()))
            warning = (pdrLoggerRec)o;
      assertNotNull(warning);
      assertNotNull(warning.getUUID());
      assertEquals("1.0", warning.getAppVersion());
   }

   @Test
   void unacknowledgedBatchIsSentAgainAcknowledgedIsNot() throws Exception
   {
      pdrMonitorManager.getInstance().addRecord(perf("agent_b.csv"));
      pdrMonitorDataSet<?> first = poll("performance");
      pdrMonitorDataSet<?> again = poll("performance");
      assertEquals(first.getTransactionId(), again.getTransactionId());
      assertEquals(List.of("agent_b.csv"), filenames(again));

      assertEquals("true", receipt(first.getTransactionId()).Body);
      assertNull(poll("performance"));
      // a second receipt finds nothing to remove
      assertEquals("false", receipt(first.getTransactionId()).Body);
   }

   @Test
   void invalidTransactionIdIsRefusedAndReported() throws Exception
   {
      // The id carries the performance suffix yet is refused, and the refusal logs an ERROR that
      // the logger endpoint serves straight away.
      WebHttpResponse r = receipt("x_perf");
      assertNotEquals(200, r.ReturnCode);
      String log = itsClient.doGet(URL+"logger", null).Body;
      assertTrue(log.contains("<LogLevel>ERROR</LogLevel>"), log);
      assertTrue(log.contains("Invalid TransactionId detected: x_perf"), log);
   }

   @Test
   void recordsPastTheCacheSizeOverflowToFilesAndComeBackInOrder() throws Exception
   {
      // the cache holds 3: the 7th record writes the oldest 3 to a file, the 10th the next 3
      for (int i = 1; i <= 10; i++)
      {
         pdrMonitorManager.getInstance().addRecord(perf("agent_"+i+".csv"));
         Thread.sleep(5);
      }
      assertEquals(2, OVERFLOW.list((d, n) -> n.endsWith("_perf.xml")).length);
      // what is still cached goes first, 3 at a time, then the overflow files from the oldest
      List<List<String>> batches = new ArrayList<>();
      // Each batch is acknowledged before the next poll; without that, the same batch would be
      // offered again and the loop would never end.
      for (pdrMonitorDataSet<?> set = poll("performance"); set != null; set = poll("performance"))
      {
         batches.add(filenames(set));
         assertEquals("true", receipt(set.getTransactionId()).Body);
      }
      assertEquals(List.of(List.of("agent_7.csv", "agent_8.csv", "agent_9.csv"), List.of("agent_10.csv"),
                           List.of("agent_1.csv", "agent_2.csv", "agent_3.csv"), List.of("agent_4.csv", "agent_5.csv", "agent_6.csv")), batches);
      // Acknowledging a batch that was read from an overflow file removes that file.
      assertEquals(0, OVERFLOW.list((d, n) -> n.endsWith("_perf.xml")).length);
   }

   @Test
   void stopWritesTheCacheToFilesThatAreServedAfterwards() throws Exception
   {
      pdrMonitorManager.getInstance().addRecord(perf("agent_c.csv"));
      // Stopping the manager writes the single cached record to one file, which the endpoint still
      // serves afterwards. The batch is not acknowledged here, so drain clears it before any later
      // test.
      pdrMonitorManager.getInstance().stop();
      assertEquals(1, OVERFLOW.list((d, n) -> n.endsWith("_perf.xml")).length);
      assertEquals(List.of("agent_c.csv"), filenames(poll("performance")));
   }
}
