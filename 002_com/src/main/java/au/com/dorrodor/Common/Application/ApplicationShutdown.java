/*
 * Thread named "shutdown" that, when run, logs each live thread with its stack trace at debug
 * level and then asks the application manager to shut down.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Logging.Util_Logger;

import java.util.Arrays;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ApplicationShutdown extends Thread
{
  // Variables
  private static Logger logger = LoggerFactory.getLogger(ApplicationShutdown.class);

  //
  // CONSTRUCTOR
  //
  public ApplicationShutdown()
  {
    setName("shutdown");
  }

  //
  // PUBLIC METHODS
  //
   @Override
  public void run()
  {
    // getAllStackTraces is a static Thread method, so this snapshot covers every live thread.
    for (Map.Entry<Thread,StackTraceElement[]> thread : getAllStackTraces().entrySet()) 
    {
      Util_Logger.debug(logger, thread.getKey() + " : " + Arrays.toString(thread.getValue()));
    }

    ApplicationManager.getInstance().shutdown();
  }

}
