package au.com.dorrodor.Common.Files;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("Filesystem")
public class FilesystemMonitorAlert
{
   /** An absolute path */
   public String Path;
   /** The percent of filesystem space (used/total) when a warning alert is raised */
   public Integer WarningPct;
   /** The percent of filesystem space (used/total) when a high severity alert is raised */
   public Integer AlertPct;
   /** The interval in minutes at which space usage should be checked */
   public Integer CheckIntervalMinutes;
   /** The last time this filesystem was checked */
   public Date LastChecked;
}
