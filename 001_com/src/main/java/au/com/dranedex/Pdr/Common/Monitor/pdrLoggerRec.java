package au.com.dranedex.Pdr.Common.Monitor;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

/**
 * A warning or error logged by the application, stored by pdrMonitor in PDR_MONITOR_LOG_MESSAGES.
 */
@XStreamAlias(value="logger")
@SuppressFBWarnings
({
   "EI_EXPOSE_REP", // May expose internal representation by returning reference to mutable object
   "EI_EXPOSE_REP2" // May expose internal representation by incorporating reference to mutable object
})
public class pdrLoggerRec extends pdrMonitorRec
{
   // These are the only level strings pdrMonitorLogger puts in LogLevel.
   public final static String LEVEL_ERROR = "ERROR";
   public final static String LEVEL_WARNING = "WARNING";

   private Date EventDate;
   private String LogLevel;
   private String Message;
   private String UUID;
   private boolean Acknowledged;

   // Leaves every field null and Acknowledged false.
   public pdrLoggerRec()
   {
   }

   /**
    * A record of now, with a new random UUID.
    */
   public pdrLoggerRec(String theLogLevel, String theMessage)
   {
      EventDate = new Date();
      LogLevel = theLogLevel;
      Message = theMessage;
      // acknowledgements are matched on this UUID, so each record gets its own random one rather
      // than one derived from its content.
      UUID = java.util.UUID.randomUUID().toString();
   }

   public String getMessage()
   {
      return Message;
   }

   public void setMessage(String theMessage)
   {
      Message = theMessage;
   }

   public String getUUID()
   {
      return UUID;
   }

   public void setAcknowledged(boolean theAcknowledged)
   {
      Acknowledged = theAcknowledged;
   }
}
