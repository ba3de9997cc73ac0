package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.AppDatabaseUpgrade;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point for pdrMonitor database connection test app - check the database can be reached
 */
public class AppPdrMonitorDatabaseConnectionTest extends AppDatabaseUpgrade
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorDatabaseConnectionTest.class);

    /**
     * Test connecting to the database with the credentials in the pdrMonitor configuration
     * 
     * @param args Any command line arguments. Optionally the service configuration file to use
     * @throws Exception Any exceptions that cause the process to abort
     */
    public static void main( String[] args ) throws Exception
    {
        String configFile = pdrMonitor.CONFIGURATION_FILE;
        // Only exactly one argument overrides the configuration file; zero or two or more
        // arguments fall back to the default file.
        if ( args != null )
        {
            if( args.length == 1 )
                configFile = args[0];
        }
        
        ApplicationManager appManager = ApplicationManager.getInstance();
        appManager.init( AppPdrMonitorDatabaseConnectionTest.class.getSimpleName(), "1.3.1", AppPdrMonitorDatabaseConnectionTest.class, configFile, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().createClientCertificateStore() );

        boolean ok = false;
        Connection connection = null;
        try
        {
            // The flag is set only after a connection is obtained, so any failure leaves the exit
            // code at 1.
            connection = DbManager.getDbConnection();
            ok = true;
            Util_Logger.info( logger, "Successfully connected to database using credentials in " + configFile );
        }
        catch(Exception e)
        {
            Util_Logger.errorNoRaise( logger, "Error connecting to database: " + e.getMessage(), e );
        }
        finally
        {
            // Runs whether or not the connection succeeded, so the connection may be null here.
            DbManager.freeDbConnection( connection );
        }
        
        // Shutdown happens before exit so started services stop even on a failed connection.
        appManager.shutdown();
        System.exit( ok ? 0 : 1 );
    }
}
