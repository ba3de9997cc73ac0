/*
 * Turns an installer step's arguments into property updates and passes them to the common
 * properties file updater. Progress goes through UIProcessHandlerWithLogging to the installer
 * panel, or only to the logger when started from main with no handler. run splits the arguments
 * into name/value pairs and processFile drops null values and builds the update entries. Any
 * failure is logged and returned as false instead of being thrown.
 */
package au.com.dorrodor.izpack.install;

import au.com.dorrodor.Common.Java.propertiesFileEntry;

import com.izforge.izpack.panels.process.AbstractUIProcessHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Installer process step that sets properties in a properties file in place. args[0] is the
 * file; the remaining arguments are name/value pairs.
 */
public class propertiesFileUpdater
{
   private static final Logger logger = Logger.getLogger(propertiesFileUpdater.class.getName());

   public boolean run(AbstractUIProcessHandler handler, String[] args)
   {
      boolean result = false;
      UIProcessHandlerWithLogging uiProcessHandler = new UIProcessHandlerWithLogging(handler, logger);
      // Stays "Unknown" in the error message when reading args[0] throws, such as for an empty
      // argument array.
      String file = "Unknown";

      try
      {
         uiProcessHandler.startProcess("Property Update");
         file = args[0];
         // Integer division drops an unpaired trailing argument. With four arguments, (4 - 1) / 2
         // gives one pair from args[1] and args[2], and args[3] is ignored.
         int pairs = (args.length - 1) / 2;
         String[] names = new String[pairs];
         String[] values = new String[pairs];
         for (int i = 0; i < pairs; i++)
         {
            names[i] = args[1 + i * 2];
            values[i] = args[2 + i * 2];
            uiProcessHandler.logOutput("Updating " + names[i] + " ...");
         }
         processFile(file, names, values);
         result = true;
      }
      catch (Exception e)
      {
         uiProcessHandler.logOutput("Error processing updates to " + file + ": " + e.getMessage(), e);
      }
      finally
      {
         // Runs on success and on failure, so the panel's process is finished either way.
         uiProcessHandler.finishProcess();
      }
      return result;
   }

   /**
    * Sets each name to its value in the file; a null value (a name the source lacks) is skipped.
    */
   protected void processFile(String theFile, String[] theNames, String[] theValues) throws Exception
   {
      List<propertiesFileEntry> updates = new ArrayList<propertiesFileEntry>();
      for (int i = 0; i < theNames.length; i++)
      {
         if (theValues[i] == null)
            continue;
         propertiesFileEntry entry = new propertiesFileEntry();
         entry.Name = theNames[i];
         entry.Value = theValues[i];
         updates.add(entry);
      }
      new au.com.dorrodor.Common.Java.propertiesFileUpdater().run(theFile, updates);
   }

   public static void main(String[] args) throws Exception
   {
      // With no handler, progress reaches only the logger, and the boolean result is discarded.
      new propertiesFileUpdater().run(null, args);
   }
}
