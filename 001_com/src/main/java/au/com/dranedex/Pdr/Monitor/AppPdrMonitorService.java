/*
 * Runs the monitor as a Windows service under winrun4j, with the same start options as the console
 * entry point. serviceMain builds the pdrMonitor, hands it to the thread monitor and the
 * application manager, then starts a background thread that runs the thread checks. It then waits
 * for the shutdown flag inherited from AbstractService, shuts the application manager down and
 * returns 0. Startup exceptions are wrapped in ServiceException, but a failing pdrMonitor
 * constructor exits the process instead.
 */
package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entrypoint class, used when pdrMonitor is run as a windows service
 */
public class AppPdrMonitorService extends AbstractService
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorService.class);

    @SuppressFBWarnings(value="DM_EXIT", justification="Fatal configuration error requires exit from application")
   public int serviceMain( String[] args ) throws ServiceException 
    {
        //  Start up application here
        try
        {
            ApplicationManager appManager = ApplicationManager.getInstance();
            ConfigWrapper wrapper = (ConfigWrapper)appManager.init( "pdrMonitor", "1.3.1", AppPdrMonitor.class, pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().startWebServer().startDistributedMessaging().startAuthenticationManager().createClientCertificateStore() );

            pdrMonitor app = null;
            try
            {
                app = new pdrMonitor( wrapper );
            }
            catch ( Exception ex )
            {
                Util_Logger.errorNoRaise( logger, "Error starting pdrMonitor: " + ex.getMessage() );
                Util_Logger.info( logger, "Startup of pdrMonitor aborted" );
                // Exiting here means the service never reaches the keep-alive loop.
                System.exit(-1);
            }
        
            threadMonitor thread = threadMonitor.getInstance();
            thread.addThreadManaged( app, "monitor", false );
            
            appManager.register( app );
            
            //Run the thread monitor checks in the background
            Thread checkThread = new Thread(thread);
            // As a daemon, the check thread does not hold the JVM open after serviceMain returns.
            checkThread.setDaemon( true );
            checkThread.setName( "thread_check" );
            checkThread.start();
            // Keep alive until shutdown
            while( !shutdown )
            {
                try
                {
                    // Polls once a second, so a shutdown request can take up to about a second to
                    // act on. Interrupts are ignored, so only the flag ends the loop.
                    Thread.sleep( 1000 );
                }
                catch ( InterruptedException ignore )
                {
                }
            }

            appManager.shutdown();
            return 0;
        }
        catch ( Exception ex )
        {
            throw new ServiceException( ex );
        }
    }
}
