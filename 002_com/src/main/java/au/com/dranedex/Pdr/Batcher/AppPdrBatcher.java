/*
 * Starts the batcher as a console process. The application manager is set up with file system, web
 * server, distributed messaging and file system monitor services. A pdrBatcher is then built,
 * registered for shutdown, and the thread monitor check runs. If building pdrBatcher fails, the
 * error is logged and the process exits with -1. stop asks the same singleton manager to shut
 * down.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This class represents the start-up and shutdown routines for the PDR Batcher Application.
 * Uses the ApplicationManager to configure start up parameters and manage processing 
 * and object shutdown during application exit
 * 
 *
 */
public class AppPdrBatcher 
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrBatcher.class);

	public static void main(String[] args) throws Exception
	{	    
        ApplicationManager appMgr = ApplicationManager.getInstance();
        appMgr.init(pdrBatcher.PROPERTIES_FILE, "pdrBatcher", "7.6.1.3", "batcher", AppPdrBatcher.class, appMgr.buildStartOptions()
                .startFileSystemManager()
    			.startWebServer()
                .startDistributedMessaging()
                .startFileSystemMonitor());
        
        pdrBatcher objBatcher = null;
        
        try
        {
            objBatcher = new pdrBatcher();
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, "Error starting pdrBatcher: " + e.getMessage());
            Util_Logger.info(logger, "Startup of pdrBatcher aborted");
            System.exit(-1);
        }
       
        // The batcher is handed to the manager's shutdown handling only here, because a
        // construction failure has already ended the process.
        appMgr.registerWithShutdown(objBatcher);  

		
        threadMonitor.getInstance().checkThreads();
	}
	
	public static void stop(String[] args) throws Exception
	{
        ApplicationManager appMgr = ApplicationManager.getInstance();
        appMgr.shutdown();
	}	
}
