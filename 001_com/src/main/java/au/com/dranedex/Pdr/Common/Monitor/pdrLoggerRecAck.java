package au.com.dranedex.Pdr.Common.Monitor;

/**
 * Acknowledgement of one log record, matched on its UUID by pdrMonitorManager.acknowledgeLogMessages.
 */
public class pdrLoggerRecAck
{
   /**
    * The UUID of the pdrLoggerRec being acknowledged.
    */
   public String UUID;
   public boolean Acknowleged;
}
