package au.com.dranedex.Pdr.Common.Monitor;

/**
 * Settings of pdrMonitorManager.init. Without an overflow directory the records are kept in memory
 * only, at most itsMaxCacheRecords of each type.
 */
public class pdrMonitorConfig
{
   public String itsAppInstanceId;
   public String itsOverflowDir;
   /**
    * The cap applies to each record type separately.
    */
   public int itsMaxCacheRecords;
   public boolean enableListener;
}
