package au.com.dorrodor.izpack.install;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Passes an installer process step's progress to the installer's panel, when there is one (a
 * step started from the command line has none), and always to the step's logger.
 */
public class UIProcessHandlerWithLogging
{
   private final AbstractUIProcessHandler itsHandler;
   private final Logger itsLogger;

   /**
    * theHandler may be null, but theLogger may not, since every call logs through it.
    */
   public UIProcessHandlerWithLogging(AbstractUIProcessHandler theHandler, Logger theLogger)
   {
      itsHandler = theHandler;
      itsLogger = theLogger;
   }

   public void startProcess(String theName)
   {
      itsLogger.info("Starting " + theName);
      if (itsHandler != null)
         itsHandler.startProcess(theName);
   }

   public void logOutput(String theMessage)
   {
      itsLogger.info(theMessage);
      if (itsHandler != null)
         itsHandler.logOutput(theMessage, false);
   }

   /**
    * Logged at SEVERE with the stack trace. The panel gets the message flagged as error output.
    */
   public void logOutput(String theMessage, Exception theException)
   {
      itsLogger.log(Level.SEVERE, theMessage, theException);
      if (itsHandler != null)
         itsHandler.logOutput(theMessage, true);
   }

   /**
    * Only the panel is told; nothing is logged.
    */
   public void finishProcess()
   {
      if (itsHandler != null)
         itsHandler.finishProcess();
   }
}
