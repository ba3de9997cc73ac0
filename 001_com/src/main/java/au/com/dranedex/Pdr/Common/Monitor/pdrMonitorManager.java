/*
 * Singleton that caches monitor records in memory, with one list for log records and one for
 * performance records. When an overflow directory is configured, it spills them as XML transaction
 * files into that directory. init sets the instance id, overflow directory and cache size.
 * setAppDetails supplies the name, version and host that addRecord stamps onto each record. The
 * getLatest methods return XML either freshly flushed from memory or read back from the oldest
 * overflow file, and acknowledgeReceipt deletes a file by its transaction id. Each list is used as
 * its own lock, so adds, flushes and reads of one record type are serialised against each other.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.ApplicationInt;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsConnectionFileFilter;
import au.com.dorrodor.Common.FileSystem.fsConnectionInt;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dorrodor.Common.Files.FileUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrMonitorManager
{
   private static Logger logger = LoggerFactory.getLogger(pdrMonitorManager.class);
   public final static String TYPE_LOGGER = "logger";
   public final static String TYPE_PERF = "perf";

   /**
    * Both lists are assigned only in the constructor; every change to them in this class happens
    * while holding the list object's own monitor.
    */
   private volatile List<pdrMonitorRec> itsPerfRecords;
   private volatile List<pdrMonitorRec> itsLogRecords;
   private String itsAppName;
   private String itsAppVersion;
   private String itsAppInstanceId;
   private String itsHostname;
   /**
    * Blank means no overflow: caches are trimmed in memory and flushList writes nothing.
    */
   private String itsOverflowDir;
   private String itsTempDir;
   /**
    * From properties it defaults to 100; it is the flush batch size when an overflow directory
    * exists and the hard cap on cache size when none does.
    */
   private int itsMaxCacheRecords;
   /**
    * Gives the time prefix of every transaction id; its leading digit is what acknowledgeReceipt
    * checks.
    */
   private DateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
   /**
    * Last non-null UUID seen by checkUUID.
    */
   private String itsRemoteUUID;
   /**
    * Set only at the end of init; while false, stop does nothing.
    */
   private boolean itsHasValidConfig;

   private pdrMonitorManager()
   {
      itsPerfRecords = new ArrayList<pdrMonitorRec>();
      itsLogRecords = new ArrayList<pdrMonitorRec>();
      itsHasValidConfig = false;
   }

   /**
    * SingletonHolder is loaded on the first execution of pdrMonitorManager.getInstance()
    * or the first access to SingletonHolder.instance, not before.
    */
   private static class SingletonHolder
   {
      private static pdrMonitorManager instance = new pdrMonitorManager();
   }

   public static pdrMonitorManager getInstance()
   {
      return SingletonHolder.instance;
   }

   /**
    * A blank overflow directory counts as valid. A configured directory that does not exist, or
    * whose existence check throws, marks the configuration invalid. Listener and web handler
    * registration happen before the flag is stored, whatever its value.
    */
   public void init(pdrMonitorConfig theConfig) throws ApplicationException
   {
      boolean hasValidConfig = true;
      itsAppInstanceId = theConfig.itsAppInstanceId;
      itsOverflowDir = theConfig.itsOverflowDir;
      itsTempDir = System.getProperty("java.io.tmpdir");
      itsMaxCacheRecords = theConfig.itsMaxCacheRecords;
      if (!Util.isBlank(itsOverflowDir))
      {
         try
         {
            fsConnectionInt conn = FilesystemManager.getInstance().getInternalConnection();
            if (!conn.exists(itsOverflowDir,null))
            {
               Util_Logger.errorNoRaise(logger, "Detected missing peformance overflow directory ["+itsOverflowDir+"]");
               hasValidConfig = false;
            }
         }
         catch(Exception ex)
         {
            hasValidConfig = false;
         }
      }
      // The listener follows enableListener, not the directory check, so a missing directory does
      // not prevent it being added.
      if (theConfig.enableListener)
         Util_Logger.addListener(new pdrMonitorLogger());
      else
         Util_Logger.warning(pdrMonitorManager.logger, "Disabling pdrMonitor as performance_overflow_dir is not defined");
      WebServer ws = WebServer.getInstance();
      if (ws.getIsEnabled())
         ws.addHandlersFromPackage("au.com.dranedex.Pdr.Common.API");
      itsHasValidConfig = hasValidConfig;
      if (!itsHasValidConfig)
         Util_Logger.error(pdrMonitorManager.logger, "Detected invalid monitor configuation, aborting startup");
   }

   /**
    * instance_identifier defaults to empty, performance_overflow_dir to null and
    * performance_cache_max_queue_size to 100; a non-numeric size throws NumberFormatException. The
    * listener is enabled exactly when an overflow directory is given.
    */
   public void init(Properties theProperties) throws ApplicationException
   {
      pdrMonitorConfig config = new pdrMonitorConfig();
      config.itsAppInstanceId = Util.getProperty(theProperties, "instance_identifier", "");
      config.itsOverflowDir = Util.getProperty(theProperties,"performance_overflow_dir", null);
      config.itsMaxCacheRecords = Integer.parseInt(Util.getProperty(theProperties,"performance_cache_max_queue_size", "100"));
      config.enableListener = !Util.isBlank(config.itsOverflowDir);
      init(config);
   }

   /**
    * The host comes from the "hostname" system property; if it is unset, every record gets a null
    * host name.
    */
   public void setAppDetails(ApplicationInt theApplication)
   {
      itsHostname = System.getProperty("hostname");
      itsAppName = theApplication.getAppName();
      itsAppVersion = theApplication.getAppVersion();
   }

   /**
    * Uses whatever init and setAppDetails last stored, so records added before those calls carry
    * nulls.
    */
   private void updateRec(pdrMonitorRec theRec)
   {
      theRec.setAppName(itsAppName);
      theRec.setAppVersion(itsAppVersion);
      theRec.setAppInstanceId(itsAppInstanceId);
      theRec.setHostName(itsHostname);
   }

   /**
    * A null UUID is ignored. The first non-null UUID is stored silently, and a later one that
    * differs ignoring case logs a warning before replacing it.
    */
   public synchronized void checkUUID(String theUUID)
   {
      if (theUUID != null)
      {
         if (itsRemoteUUID!=null)
         {
            if (!itsRemoteUUID.equalsIgnoreCase(theUUID))
               Util_Logger.warning(logger,"Detected new pdrMonitor instance connecting to this application");
         }
         itsRemoteUUID = theUUID;
      }
   }

   /**
    * Records of any type other than log or performance are stamped but not cached.
    */
   public void addRecord(pdrMonitorRec theRec)
   {
      updateRec(theRec);
      List cache = null;
      String type = null;
      if (theRec instanceof pdrLoggerRec)
      {
         cache = itsLogRecords;
         type = TYPE_LOGGER;
      }
      else if (theRec instanceof pdrPerformanceRec)
      {
         cache = itsPerfRecords;
         type = TYPE_PERF;
      }
      if (cache != null)
      synchronized (cache)
      {
         cache.add(theRec);
         if (!Util.isBlank(itsOverflowDir))
         {
            // With max 100, adding the 201st record triggers flushList, which writes the oldest
            // 100 to a file and leaves 101 in the cache. If the flush fails it is logged and the
            // records stay cached.
            if (cache.size()>(2*itsMaxCacheRecords))
            {
               try
               {
                  // flushList locks the same list again; Java monitors are reentrant, so this
                  // nests without blocking.
                  flushList(type, cache, itsMaxCacheRecords);
               }
               catch(Exception ex)
               {
                  Util_Logger.errorNoRaise(logger,"Error flushing "+type+" data cache: "+ex.getMessage(), ex);
               }
            }
         }
         else
         {
            // Drops from the front, so the oldest records go first and the list keeps at most max
            // entries.
            while (cache.size()>itsMaxCacheRecords)
               cache.remove(0);
         }
      }
   }

   /**
    * Builds the name as appName_instanceId_transactionId.xml; checkOverflow's filter and
    * acknowledgeReceipt depend on this same layout.
    */
   private String getTransactionFilename(String theTransactionId)
   {
      return itsAppName+"_"+itsAppInstanceId+"_"+theTransactionId+".xml";
   }

   /**
    * Registers the annotations of the data set and both record types on the converter before
    * serialising, so log and performance data sets share this path.
    */
   private String serializeLogRecords(pdrMonitorDataSet theDataSet)
   {
      XStream xs = XmlUtilities.getConverter();
      xs.processAnnotations(pdrMonitorDataSet.class);
      xs.processAnnotations(pdrLoggerRec.class);
      xs.processAnnotations(pdrPerformanceRec.class);
      return xs.toXML(theDataSet);
   }

   /**
    * Builds the transaction id as the timestamp plus "_" plus the type. It is stored on the data
    * set before serialising and also names the file, so the same id later locates the file for
    * acknowledgeReceipt. Bytes use the platform default charset.
    */
   private String persistToFile(pdrMonitorDataSet theDataSet, String theType) throws Exception
   {
      String transactionId = formatter.format(new Date())+"_"+theType;
      theDataSet.setTransactionId(transactionId);
      String XML = serializeLogRecords(theDataSet);
      String filename = getTransactionFilename(transactionId);
      fsConnectionInt conn = FilesystemManager.getInstance().getInternalConnection();
      conn.writeData(itsOverflowDir, filename, XML.getBytes(), null, null);
      return XML;
   }

   /**
    * Matches files starting with the app and instance prefix and ending in "_" + type + ".xml",
    * both ignoring case. Returns null when none match.
    */
   private String checkOverflow(String theType) throws Exception
   {
      String XML = null;
      final String theFilePrefix = itsAppName+"_"+itsAppInstanceId;
      fsConnectionFileFilter filter = new fsConnectionFileFilter()
      {
         @Override
         public boolean accept(fsFileInfo theFile)
         {
            String suffix = "_"+theType+".xml";
            return ((theFile.getFilename().toLowerCase().startsWith(theFilePrefix.toLowerCase())) &&
                    (theFile.getFilename().toLowerCase().endsWith(suffix.toLowerCase())));
         }
      };
      fsConnectionInt conn = FilesystemManager.getInstance().getInternalConnection();
      Map files = conn.listFiles(itsOverflowDir, filter, null);
      fsFileInfo oldestFile = null;
      for (Object o : files.values())
      {
         fsFileInfo file = (fsFileInfo)o;
         if (oldestFile==null)
            oldestFile = file;
         else
         {
            // A strictly earlier modified date replaces the choice, so on equal dates the file met
            // first in the map's iteration is kept.
            if (oldestFile.getModifiedDate().after(file.getModifiedDate()))
               oldestFile = file;
         }
      }
      // Fetches the oldest file into the temp directory, reads it with the default charset and
      // deletes only the temp copy; the overflow file stays until acknowledgeReceipt removes it.
      if (oldestFile!=null)
      {
         String filePath = itsTempDir+"/"+oldestFile.getFilename();
         conn.getFile(oldestFile, itsTempDir);
         XML = new String(Files.readAllBytes(new File(filePath).toPath()));
         FileUtilities.deleteFile(filePath);
      }
      return XML;
   }

   /**
    * Flushes every cached record (-1 means no limit) for each type. Each type is caught
    * separately, so a failure on one does not stop the other. A file is written even when a cache
    * is empty.
    */
   public void stop()
   {
      if (itsHasValidConfig)
      {
         try
         {
            flushList(pdrMonitorManager.TYPE_LOGGER, itsLogRecords, -1);
         }
         catch(Exception ex)
         {
            Util_Logger.errorNoRaise(logger,"Error flushing log data to disk: "+ex.getMessage(), ex);
         }
         try
         {
            flushList(pdrMonitorManager.TYPE_PERF, itsPerfRecords, -1);
         }
         catch(Exception ex)
         {
            Util_Logger.errorNoRaise(logger,"Error flushing performance data to disk: "+ex.getMessage(), ex);
         }
      }
   }

   /**
    * The snapshot is taken from a copy of the list, so later removals from the live list do not
    * change what is serialised.
    */
   private pdrMonitorDataSet<pdrMonitorRec> buildMonitorDataSet(List<pdrMonitorRec> theRecList, int theMaxSize) throws Exception
   {
      pdrMonitorDataSet dataSet = new pdrMonitorDataSet<pdrMonitorRec>();
      int max = theRecList.size();
      // Any positive theMaxSize caps the batch at itsMaxCacheRecords rather than at theMaxSize
      // itself; zero or negative takes the whole list.
      if (theMaxSize>0)
         max = Math.min(theRecList.size(), itsMaxCacheRecords);
      // snapshot current list for serialisation
      dataSet.addData(new CopyOnWriteArrayList(theRecList).subList(0,max));
      return dataSet;
   }

   /**
    * Returns null and writes nothing when no overflow directory is set. Records are removed from
    * the list only after persistToFile returns, so a failed write leaves them cached for the next
    * attempt.
    */
   private String flushList(String theDataType, List<pdrMonitorRec> theRecList, int theMaxSize) throws Exception
   {
      String XML = null;
      if (!Util.isBlank(itsOverflowDir))
      synchronized (theRecList)
      {
         // snapshot current list for serialisation
         pdrMonitorDataSet toBeWritten = buildMonitorDataSet(theRecList, theMaxSize);
         // persist records to disk...
         XML = persistToFile(toBeWritten, theDataType);
         // now we can delete the written records from list
         for (pdrMonitorRec rec : (List<pdrMonitorRec>)toBeWritten.getMonitorRecs())
            theRecList.remove(rec);
         // The count logged is taken while still holding the list's lock, after the removals.
         Util_Logger.info(logger, "Flushed internal monitor cache for "+theDataType+" records, cache now has "+
                                  theRecList.size()+" records");
      }
      return XML;
   }

   /**
    * Holds the list's lock for the whole decision, so no add can slip in between the size check
    * and the flush.
    */
   private String getLatestRecs(String theType,  List<pdrMonitorRec> theRecList) throws Exception
   {
      String monitorXML = null;
      if (!Util.isBlank(itsOverflowDir))
      synchronized (theRecList)
      {
         // Cached records take priority: they are flushed, up to max, to a new file and that XML
         // is returned. The oldest overflow file is returned only when the cache is empty.
         if (theRecList.size()>0)
            monitorXML = flushList(theType, theRecList, itsMaxCacheRecords);
         else
            monitorXML = checkOverflow(theType);
      }
      else
      synchronized (theRecList)
      {
         // Without overflow, the whole cache is serialised but nothing is removed, so repeated
         // calls return the same records and no transaction id is set.
         pdrMonitorDataSet toBeWritten = buildMonitorDataSet(theRecList, -1);
         monitorXML = serializeLogRecords(toBeWritten);
      }
      return monitorXML;
   }

   public String getLatestPerfRecs() throws Exception
   {
      return getLatestRecs(TYPE_PERF,itsPerfRecords);
   }

   public String getLatestLogRecs() throws Exception
   {
      return getLatestRecs(TYPE_LOGGER,itsLogRecords);
   }

   /**
    * Returns the live cache, not a copy; this class synchronises on that same object for its own
    * changes.
    */
   @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Exposed mutable objects are to internal trusted code")
   public List<pdrMonitorRec> getCurrentLogRecs() throws Exception
   {
      return itsLogRecords;
   }

   /**
    * Copies the list under its lock, then sets flags on the shared record objects without holding
    * it. Each record takes the flag of the first ack whose UUID matches ignoring case, and the
    * result is the number of records matched. E.g. cached records with UUIDs A and B and acks for
    * b and C give 1. Blank record UUIDs and null ack UUIDs are skipped.
    */
   public int acknowledgeLogMessages(List<pdrLoggerRecAck> theAckRecList)
   {
      int recNo = 0;
      if ((theAckRecList!=null)&&(itsLogRecords!=null))
      {
         List<pdrMonitorRec> recs;
         synchronized (itsLogRecords)
         {
            recs = new ArrayList<pdrMonitorRec>(itsLogRecords);
         }
         for (pdrMonitorRec rec : recs)
         {
            if (rec instanceof pdrLoggerRec)
            {
               pdrLoggerRec logRec = (pdrLoggerRec)rec;
               if (!Util.isBlank(logRec.getUUID()))
               {
                  for (pdrLoggerRecAck ack : theAckRecList)
                  {
                     if (ack.UUID!=null)
                     {
                        if (logRec.getUUID().equalsIgnoreCase(ack.UUID))
                        {
                           logRec.setAcknowledged(ack.Acknowleged);
                           ++recNo;
                           break;
                        }
                     }
                  }
               }
            }
         }
      }
      return recNo;
   }

   /**
    * Deletes the overflow file for this transaction id and returns true. It returns false for an
    * id that does not start with a digit, for a file already gone, or for a failed delete. An
    * empty id throws from substring.
    */
   public boolean acknowledgeReceipt(String theTransactionId) throws Exception
   {
      boolean myResult = false;
      if (Util.isInteger(theTransactionId.substring(0,1)))
      {
         String filename = getTransactionFilename(theTransactionId);
         fsFileInfo file = new fsFileInfo();
         file.setFilename(filename);
         file.setDirectory(itsOverflowDir);
         file.setFileType(fsFileTypeEnum.FILE);
         fsConnectionInt conn = FilesystemManager.getInstance().getInternalConnection();
         if (conn.exists(file))
         {
            try
            {
               conn.deleteFile(itsOverflowDir, filename);
               Util_Logger.info(logger, "Processed acknowledgement receipt for TransactionId "+theTransactionId);
               myResult = true;
            }
            catch (Exception ex)
            {
               Util_Logger.error(logger, "Detected error acknowledging TransactionId " + theTransactionId + ": " + ex.getMessage(), ex);
            }
         }
         else
            Util_Logger.warning(logger, "Received acknowledgement receipt for TransactionId " + theTransactionId + " which has aready been acknowledged");
      }
      else
      {
         Util_Logger.error(logger, "Invalid TransactionId detected: " + theTransactionId);
      }
      return myResult;
   }
}
