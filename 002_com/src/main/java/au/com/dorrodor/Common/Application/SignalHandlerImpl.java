/*
 * Signal handler that logs the received signal, runs the application manager's shutdown, and then
 * exits the JVM.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Logging.Util_Logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

class SignalHandlerImpl implements SignalHandler 
{
  // Variables
  private static Logger logger = LoggerFactory.getLogger(SignalHandlerImpl.class);

  //
  // PUBLIC METHODS
  //
  @Override
  public synchronized void handle(Signal theSignal)
  {        
    Util_Logger.info(logger, "Detected signal [" + theSignal.getName() + "] with number [" + theSignal.getNumber() + "]");
    
    //
    // Initiate shutdown of application
    //
    ApplicationManager.getInstance().shutdown();
    
    // The exit status follows the shell convention of 128 plus the signal number, for example 143
    // for TERM (15).
    System.exit(128 + theSignal.getNumber());    
  }

}
