/*
 * Runs the batcher as a Windows service through WinRun4J. serviceMain starts the same manager
 * services as the console entry point, builds and registers a pdrBatcher, and runs the thread
 * monitor on its own thread. It then polls the shutdown flag inherited from AbstractService once a
 * second. When the flag is set, it shuts the manager down and returns 0. A failure building
 * pdrBatcher exits the process with -1, and other exceptions are wrapped in ServiceException.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This class contains the main entry point for the pdrBatcher application running 
 * as a Windows service using the WinRun4J library. 
 * Uses the ApplicationManager to configure start up parameters and manage processing 
 * and object shutdown during application exit
 * 
 */
public class AppPdrBatcherService extends AbstractService 
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherService.class);
    
    
    @SuppressFBWarnings(value = "DM_EXIT", justification = "Fatal configuration error requires exit from application")
	public int serviceMain(String[] args) throws ServiceException
    {
        try
        {
            ApplicationManager appMgr = ApplicationManager.getInstance();
            appMgr.init(pdrBatcher.PROPERTIES_FILE, "pdrBatcher", "7.6.1.3", "batcher", AppPdrBatcherService.class, appMgr.buildStartOptions()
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
           
            // Uses register rather than registerWithShutdown; here the manager's shutdown is
            // called explicitly after the poll loop ends.
            appMgr.register(objBatcher);
           
            threadMonitor objTM = threadMonitor.getInstance();
            // The monitor runs on a non-daemon thread named thread_check, which keeps the JVM
            // alive by itself while serviceMain waits in the loop.
            Thread thTM = new Thread(objTM);
            thTM.setDaemon(false);
            thTM.setName("thread_check");
            thTM.start();
            
            // Interruptions are ignored, so only the shutdown flag ends the loop; a stop request
            // can take up to about a second to be noticed.
            while(!shutdown)
            {
                try 
                {
                    Thread.sleep(1000);
                } catch (InterruptedException e) { }
            }
            
            appMgr.shutdown();
            return 0;
        }
        catch(Exception e)
        {
            throw new ServiceException(e);
        }
    }
}
