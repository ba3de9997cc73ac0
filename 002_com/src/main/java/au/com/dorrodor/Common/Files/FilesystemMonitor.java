/*
 * Watches disk usage for a configured set of paths through one shared instance. configure keeps
 * only entries whose path exists and stores the config only if at least one remains.
 * loadConfigFromProperties builds such a config from a comma-separated list of names, each name
 * keying its own path, threshold and interval properties. doFreeSpaceCheck walks the stored
 * entries, skips those not yet due, reads space figures from the file store holding each path, and
 * logs at error, warning or info level by threshold. getStatus returns the same figures for every
 * readable path, with no thresholds or timing.
 */
package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.net.URI;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesystemMonitor
{
   private static Logger logger = LoggerFactory.getLogger(FilesystemMonitor.class);

   /**
    * Null until configure accepts a config with at least one existing path, and getStatus() and
    * doFreeSpaceCheck return empty or early while it is null; a later configure call that leaves
    * no valid path does not clear it, so the previous config stays active.
    */
   private FilesystemMonitorConfig Config;

   private FilesystemMonitor()
   {
   }

   /**
    * The holder class is loaded on the first getInstance call, so the instance is created lazily
    * and JVM class initialisation creates it once.
    */
   private static class SingletonHolder
   {
      private static FilesystemMonitor instance = new FilesystemMonitor();
   }

   public static FilesystemMonitor getInstance()
   {
      return SingletonHolder.instance;
   }

   /**
    * Replaces the list on the caller's own config object with the filtered list, so the caller
    * sees the filtering too; path existence is tested here once, not on each later check.
    */
   public void configure(FilesystemMonitorConfig theConfig)
   {
      if (theConfig == null || theConfig.Filesystem == null)
         return;

      /** Filter out all invalid filesystem paths. */
      List<FilesystemMonitorAlert> list=new ArrayList<FilesystemMonitorAlert>();
      for (FilesystemMonitorAlert fs : theConfig.Filesystem) {
         if (fs.Path != null && new File(fs.Path).exists()) {
            list.add(fs);
         } else {
            Util_Logger.warning(logger, "Ignoring file system monitoring for " +
            		                      "invalid path " + fs.Path);
         }
      }
      theConfig.Filesystem = list;

      if (theConfig.Filesystem.size() > 0) {
         this.Config = theConfig;
         Util_Logger.info(logger, "Loaded " + Config.Filesystem.size() + " filesystem monitoring configurations");
      }
   }

   /**
    * Example: filesystem_monitor_configurations=root,data makes two entries, the first read from
    * filesystem_monitor_root_path, _warning_pct, _alert_pct and _check_interval_minutes. Values
    * that Util.isInteger rejects stay null, which turns off that threshold or the interval; blank
    * names are skipped, and a missing path is dropped later by configure.
    */
   public static FilesystemMonitorConfig loadConfigFromProperties(Properties p) throws ApplicationException
   {
      FilesystemMonitorConfig config = new FilesystemMonitorConfig();
      String cfgs = Util.getProperty(p, "filesystem_monitor_configurations", null);
      if (! Util.isBlank(cfgs)) {
         String [] list = Util.getColumns(cfgs, ',');
         if (list != null)
         {
            for (String s : list) {
               if (Util.isBlank(s))
                  continue;
               FilesystemMonitorAlert fs = new FilesystemMonitorAlert();
               fs.Path = Util.getProperty(p, "filesystem_monitor_" + s + "_path", null);
               String pct = Util.getProperty(p, "filesystem_monitor_" + s + "_warning_pct", null);
               if (Util.isInteger(pct))
                  fs.WarningPct = Integer.valueOf(pct);
               pct = Util.getProperty(p, "filesystem_monitor_" + s + "_alert_pct", null);
               if (Util.isInteger(pct))
                  fs.AlertPct = Integer.valueOf(pct);
               pct = Util.getProperty(p, "filesystem_monitor_" + s + "_check_interval_minutes", null);
               if (Util.isInteger(pct))
                  fs.CheckIntervalMinutes = Integer.valueOf(pct);
               config.Filesystem.add(fs);
            }
         }
      }
      return config;
   }

   private FilesystemStatus getStatus(FilesystemMonitorAlert fsm)
   {
      FilesystemStatus fs = null;

      FileStore store = null;
      try {
         // Resolving against the root leaves an absolute path unchanged and makes a relative one
         // relative to the root.
         store = Files.getFileStore(Paths.get(new URI("file:///")).resolve(fsm.Path));

         long totalBytes = store.getTotalSpace();
         // Used space counts everything not unallocated, while free space is the usable figure,
         // which may be smaller, so used plus available can fall short of total: total 100,
         // unallocated 30, usable 25 gives used 70 and available 25.
         long usedBytes = store.getTotalSpace() - store.getUnallocatedSpace();
         long freeBytes = store.getUsableSpace();

         fs = new FilesystemStatus(fsm.Path, store.name());
         fs.setTotalBytes(totalBytes);
         fs.setUsedBytes(usedBytes);
         fs.setAvailBytes(freeBytes);

      } catch (Exception e) {
         Util_Logger.warning(logger, "Unable to check filesystem at " +
                                        fsm.Path + ": " + e.getMessage(), e);
         fs = null;
      }

      return fs;
   }

   public List<FilesystemStatus> getStatus()
   {
      List<FilesystemStatus> list = new ArrayList<FilesystemStatus>();
      if (Config == null)
         return list;

      for (FilesystemMonitorAlert fsm : Config.Filesystem) {
         FilesystemStatus fs = getStatus(fsm);
         if (fs != null)
            list.add(fs);
      }

      return list;
   }

   public void doFreeSpaceCheck()
   {
      if (Config == null)
         return;

      for (FilesystemMonitorAlert fsm : Config.Filesystem)
      {
         boolean checkNow = false;

         // A path without an interval is checked on every call.
         if (fsm.LastChecked == null || fsm.CheckIntervalMinutes == null)
            checkNow = true;
         else {
            // With an interval of 15, a path last checked 20 minutes ago is due.
            Date minimumCheckTime = Util.dateOffset(new Date(), -fsm.CheckIntervalMinutes.intValue(), Calendar.MINUTE);
            if (fsm.LastChecked.before(minimumCheckTime))
               checkNow = true;
         }

         if (!checkNow)
            continue;

         FilesystemStatus fs = getStatus(fsm);
         if (fs == null)
            continue;

         // Fractions are scaled to percent and compared strictly: 0.905 full becomes 90.5, which
         // exceeds a threshold of 90, while exactly 90.0 does not; the alert test is checked first
         // below, so it wins over the warning.
         boolean isAlert = false;
         if (fsm.AlertPct != null)
            if ((fs.getPercentFull()*100) > fsm.AlertPct.intValue())
               isAlert = true;

         boolean isWarning = false;
         if (fsm.WarningPct != null)
            if ((fs.getPercentFull()*100) > fsm.WarningPct.intValue())
               isWarning = true;

         String d= fs.getDisplayName();
         String u= Util.formatBytes(fs.getUsedBytes());
         String t= Util.formatBytes(fs.getTotalBytes());
         String p= String.format("%.1f%s", (fs.getPercentFull()*100), "%");
         // Each threshold string is logged only when its threshold is set and exceeded, so a null
         // threshold never reaches a log line.
         String pw= String.format("%d%s", fsm.WarningPct, "%");
         String pa= String.format("%d%s", fsm.AlertPct, "%");

         if (isAlert)
            Util_Logger.errorNoRaise(logger, "Filesystem [" + d + "] Used space above " + pa + " threshold: Used=" + u + ", Total=" + t + ", UsedPct=" + p);
         else if (isWarning)
            Util_Logger.warning(logger, "Filesystem [" + d + "] Used space above " + pw + " threshold: Used=" + u + ", Total=" + t + ", UsedPct=" + p);
         else
            Util_Logger.info(logger, "Filesystem [" + d + "] Used=" + u + ", Total=" + t + ", UsedPct=" + p);

         // Stamped only after a successful read, so a path whose status could not be read stays
         // due and is retried on the next call.
         fsm.LastChecked = new Date();
      }
   }
}
