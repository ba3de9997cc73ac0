package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point for pdrMonitor database upgrade app - apply any outstanding database upgrades
 */
public class AppPdrMonitorDatabaseUpgrade extends AppDatabaseUpgrade
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorDatabaseUpgrade.class);

    /**
     * Apply any outstanding database upgrades for the pdrMonitor application to the database
     * 
     * @param args Any command line arguments, passed on to the upgrade processing
     * @throws Exception Any exceptions that cause the process to abort
     */
    public static void main( String[] args ) throws Exception
    {
        ApplicationManager appManager = ApplicationManager.getInstance();
        appManager.init( AppPdrMonitorDatabaseUpgrade.class.getSimpleName(), "1.3.1", AppPdrMonitorDatabaseUpgrade.class, pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().createClientCertificateStore() );

        // Exit code is 0 only when every outstanding upgrade applied; the upgrade result decides
        // it after shutdown.
        boolean ok = processUpgrade( args );
        appManager.shutdown();
        System.exit( ok ? 0 : 1 );
    }
}
