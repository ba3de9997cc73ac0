package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point class for pdrMonitor application
 */
public class AppPdrMonitor
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitor.class);

    /**
     * Main entry point for the pdrMonitor application
     * 
     * @param arg Any command-line arguments - none are required for the pdrMonitor application at present
     * @throws Exception Any exceptions that cause the application to abort
     */
    public static void main( String[] arg ) throws Exception
    {
        //  Start up application here
        ApplicationManager appManager = ApplicationManager.getInstance();
        // The config wrapper returned by init is the only source of settings passed to the
        // monitor; the start options here bring up database, web server, messaging and
        // authentication before the monitor is built.
        ConfigWrapper wrapper = (ConfigWrapper)appManager.init( "pdrMonitor", "1.3.1", AppPdrMonitor.class, pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().startWebServer().startDistributedMessaging().startAuthenticationManager().createClientCertificateStore() );
        
        wrapper.AppClass = AppPdrMonitor.class;

        pdrMonitor monitor = null;
        try
        {
            // Any constructor failure ends the process with exit code -1, so the later thread
            // registration never sees a null monitor.
            monitor = new pdrMonitor( wrapper );
        }
        catch ( Exception ex )
        {
            Util_Logger.errorNoRaise( logger, "Error starting pdrMonitor: " + ex.getMessage() );
            Util_Logger.info( logger, "Startup of pdrMonitor aborted" );
            System.exit(-1);
        }

        threadMonitor monitorThread = threadMonitor.getInstance();
        // The monitor is registered with the thread monitor before shutdown registration, so both
        // manage the same instance.
        monitorThread.addThreadManaged( monitor, "monitor", false );
        appManager.registerWithShutdown( monitor );
        // Runs the thread checks on this calling thread.
        monitorThread.checkThreads();
}

    /**
     * Stop the pdrMonitor application
     */
    public static void stop( String[] arg ) throws Exception
    {
        //  Stop application here
        ApplicationManager.getInstance().shutdown();
    }
    
}
