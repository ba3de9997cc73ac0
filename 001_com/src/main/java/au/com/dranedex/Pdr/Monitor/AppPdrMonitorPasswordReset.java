package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point class for the pdrMonitor password reset update application
 */
public class AppPdrMonitorPasswordReset
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorPasswordReset.class);

    /**
     * Main entry point for the pdrMonitor user password reset application.
     * Update or reset the password for the given user. Can optionally use a stored encrypted password.
     * @param arg Command-line parameters contains username followed by password 
     * @throws Exception Any exceptions that cause the application to abort
     */
    public static void main( String[] arg ) throws Exception
    {
        // Missing or short arguments exit with -1 before any services are started.
        if ( arg == null )
        {
            System.err.println( "Missing command line parameters: [Username] [Password] [Encrypted, optional, default = N]" );
            System.exit( -1 );
        }
        else if ( arg.length < 2 )
        {
            // Echoes the first argument and the argument count to help diagnose the bad call.
            if ( arg.length > 0 )
                System.err.println( arg[0] );
            System.err.println( arg.length );
            System.err.println( "Invalid command line parameters: [Username] [Password] [Encrypted, optional, default = N]" );
            System.exit( -1 );
        }
        else
        {
            //  Start up application here
            ApplicationManager appManager = ApplicationManager.getInstance();
            appManager.init( AppPdrMonitorPasswordReset.class.getSimpleName(), "1.3.1", AppPdrMonitorPasswordReset.class, pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().startAuthenticationManager().createClientCertificateStore() );

            try
            {
                String password = arg[1];
                // The third argument only matters when it is y, yes or true, ignoring case; any
                // other value leaves the password as given.
                if ( arg.length >= 3 )
                {
                    String encrypted = arg[2];
                    if ( encrypted.equalsIgnoreCase( "y" ) || encrypted.equalsIgnoreCase( "yes" ) || encrypted.equalsIgnoreCase( "true" ))
                        password = Crypt.getInstance().decrypt( arg[1] );
                }
                // The first argument is the username; errors are logged and the process
                // exits with code -1.
                AuthenticationManager.getInstance().resetPassword( arg[0], password );
            }
            catch ( Exception ex )
            {
                Util_Logger.errorNoRaise( logger, "Error updating user password: " + ex.getMessage(), ex );
                System.exit( -1 );
            }
        }
        System.exit( 0 );
    }
}
