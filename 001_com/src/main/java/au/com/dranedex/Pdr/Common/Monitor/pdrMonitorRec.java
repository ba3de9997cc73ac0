/*
 * Abstract serialisable base for monitor records, holding the transaction, host, application and
 * thread fields shared by log and performance records. The host, app name, version and instance id
 * setters are protected, reachable from subclasses and this package. pdrMonitorManager.addRecord
 * uses them to overwrite those four fields on every record passed to it. ThreadId, PdrMonitorId
 * and TransactionId have public setters and are left to the caller.
 */
package au.com.dranedex.Pdr.Common.Monitor;

import java.io.Serializable;

public abstract class pdrMonitorRec implements Serializable
{
   private Integer PdrMonitorId;
   private String TransactionId;
   private String HostName;
   private String AppName;
   private String AppVersion;
   private String AppInstanceId;
   private String ThreadId;

   public pdrMonitorRec()
   {
   }

   public String getHostName()
   {
      return HostName;
   }

   protected void setHostName(String HostName)
   {
      this.HostName = HostName;
   }

   public String getAppName()
   {
      return AppName;
   }

   protected void setAppName(String AppName)
   {
      this.AppName = AppName;
   }

   public String getAppVersion()
   {
      return AppVersion;
   }

   protected void setAppVersion(String AppVersion)
   {
      this.AppVersion = AppVersion;
   }

   public String getAppInstanceId()
   {
      return AppInstanceId;
   }

   protected void setAppInstanceId(String AppInstanceId)
   {
      this.AppInstanceId = AppInstanceId;
   }

   public String getThreadId()
   {
      return ThreadId;
   }

   public void setThreadId(String ThreadId)
   {
      this.ThreadId = ThreadId;
   }

   public Integer getPdrMonitorId()
   {
      return PdrMonitorId;
   }

   public void setPdrMonitorId(Integer PdrMonitorId)
   {
      this.PdrMonitorId = PdrMonitorId;
   }

   public String getTransactionId()
   {
      return TransactionId;
   }

   public void setTransactionId(String TransactionId)
   {
      this.TransactionId = TransactionId;
   }
}
