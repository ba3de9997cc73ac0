package au.com.dranedex.Pdr.Common.Monitor;

import au.com.dorrodor.Common.Logging.LogListenerInt;

/**
 * Registered with Util_Logger by pdrMonitorManager.init: every warning and error logged through
 * Util_Logger becomes a pdrLoggerRec in the manager's cache.
 */
public class pdrMonitorLogger implements LogListenerInt
{
   @Override
   public void error(String theMessage)
   {
      // Every call makes a new record stamped now with a fresh UUID, so a repeated message is kept
      // as separate records.
      pdrMonitorManager.getInstance().addRecord(new pdrLoggerRec(pdrLoggerRec.LEVEL_ERROR, theMessage));
   }

   @Override
   public void warning(String theMessage)
   {
      pdrMonitorManager.getInstance().addRecord(new pdrLoggerRec(pdrLoggerRec.LEVEL_WARNING, theMessage));
   }
}
