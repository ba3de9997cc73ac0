package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSourceCheck;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point class for pdrMonitor configuration application.
 * <p>
 * The pdrMonitor assumes that all application servers have the same API key at the monitored
 * deployment level, however, given in case this is not true configuration can be performed at
 * the individual server level. Some providers may also choose to have different keys for the
 * pdrInput and pdrOutput servers deployed at a site.
 */
public class AppPdrMonitorRegisterSource
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorRegisterSource.class);

    /**
     * Main entry point for the pdrMonitor configuration application. Supports
     * registration of a new application server or update of an existing app server. In both cases
     * the server must be reachable from the pdrMonitor when protected by an API key.
     * <p>
     * The parameters are as follows...
     * <p>
     * <pre>
     * -host The host name or IP address for the pdrInput or pdrOutput application instance
     * -port The port number used by the application's cmd web server
     * -key The API access key for communication with the pdrInput or pdrOutput server
     * -system The system identifier associated with the pdrInput or pdrOutput application
     * -active Whether the pdrInput or pdrOutput app server is marked as active (Y/N)
     * -autoactive Whether the pdrInput or pdrOutput app server will be managed automatically (Y/N)
     * -encrypted Whether the pdrInput or pdrOutput server host and cmd port are https for API access (Y/N)
     * </pre>
     * @param args The command line arguments
     * @throws Exception Any exceptions that cause the application to abort
     */
    @SuppressWarnings({"PMD.AtLeastOneConstructor"})
    @SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="Fields populated by JSON serialisations")
    public static void main( String[] args ) throws Exception
    {
        //  Get the command line if available
        Options opts = new Options();
        // Host and port are required, so parsing fails and help is printed when either is missing.
        opts.addRequiredOption( "h", "host", true, "The host where the application is deployed" );
        opts.addRequiredOption( "p", "port", true, "The port number on which the application API services are exposed" );
        opts.addOption( "k", "key", true, "The API access key" );
        opts.addOption( "s", "system", true, "The system the application is associated with" );
        opts.addOption( "a", "active", true, "Whether the application is set active (true) or inactive (false)" );
        opts.addOption( "e", "encrypted", true, "Whether the application uses encrypted communication" );
        opts.addOption( "aa", "autoactive", true, "Whether the application active status is managed automatically (true) or manually (false)" );

        CommandLineParser cmdParser = new DefaultParser();
        CommandLine cmdLine = null;
        try
        {
            cmdLine = cmdParser.parse( opts, args );
        }
        catch ( Exception ex )
        {
            System.out.println( ex.getMessage() );
            HelpFormatter cmdFormatter = new HelpFormatter();
            cmdFormatter.printHelp( AppPdrMonitorRegisterSource.class.getSimpleName(), opts );
            System.exit( 1 );
        }

        //  Start up application here
        ApplicationManager appManager = ApplicationManager.getInstance();
        ConfigWrapper wrapper = (ConfigWrapper)appManager.init( AppPdrMonitorRegisterSource.class.getSimpleName(), "1.3.1", AppPdrMonitorRegisterSource.class, pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().createClientCertificateStore() );

        try
        {
            String host = cmdLine.getOptionValue( "host" );
            // A non-numeric port throws here and is reported through the catch below with exit
            // code 1.
            int port = Integer.parseInt( cmdLine.getOptionValue( "port" ) );
            String key = cmdLine.getOptionValue( "key", null );
            String system = cmdLine.getOptionValue( "system", null );
            String strActive = cmdLine.getOptionValue( "active", null );
            String strAuto = cmdLine.getOptionValue( "autoactive", null );
            // Flags stay null when not given so an existing source keeps its stored value; any
            // non-blank value other than true, yes or y means false.
            Boolean active = null;
            if ( !Util.isBlank( strActive ) )
                active = strActive.equalsIgnoreCase( "true" ) || strActive.equalsIgnoreCase( "yes" )|| strActive.equalsIgnoreCase( "y" );
            String strEncrypted = cmdLine.getOptionValue( "encrypted", null );
            Boolean encrypted = null;
            if ( !Util.isBlank( strEncrypted ) )
                encrypted = strEncrypted.equalsIgnoreCase( "true" ) || strEncrypted.equalsIgnoreCase( "yes" ) || strEncrypted.equalsIgnoreCase( "y" );
            Boolean autoActive = null;
            if ( !Util.isBlank( strAuto ) )
                autoActive = strAuto.equalsIgnoreCase( "true" ) || strAuto.equalsIgnoreCase( "yes" ) || strAuto.equalsIgnoreCase( "y" );

            pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
            configManager.setConfig( wrapper, false );
            // Sources must be loaded from the database before the lookup, or every call would
            // register a new source.
            configManager.loadFromDatabase();

            boolean newSource = false;
            pdrMonitorSource appSource = null;
            // Matching is by hostname, ignoring case, and exact port; with duplicates the last
            // match wins.
            for( pdrMonitorSource source : configManager.getSources() )
                if ( source.Hostname.equalsIgnoreCase( host ) && source.Port == port )
                    appSource = source;

            // A new source needs both a key and a system; an existing one may be updated without
            // either.
            if ( appSource == null )
            {
                appSource = new pdrMonitorSource();
                appSource.Hostname = host;
                appSource.Port = port;
                if ( Util.isBlank( key ) )
                    throw new Exception( "API key parameter is required for registering a new application" );
                appSource.API_Key = key;
                if ( Util.isBlank( system ) )
                    throw new Exception( "System parameter is required for registering a new application" );
                appSource.System_Id = system;
                newSource = true;
                Util_Logger.info( logger, "Registering new application on host " + appSource.Hostname + " on port " + appSource.Port );
            }
            
            // For an existing source the key is replaced only when a non-blank key was supplied.
            if ( !Util.isBlank( key ) )
                appSource.API_Key = key;
            if ( active != null )
                appSource.IsActive = Util.booleanToInt( active );
            if ( encrypted != null )
                appSource.IsHttps = Util.booleanToInt( encrypted );
            if ( autoActive != null )
                appSource.IsAutoActive = Util.booleanToInt( autoActive );
            
            //  Validate the application settings with the application server
            pdrMonitorSourceCheck check = configManager.validateSource( appSource );
            appSource.Instance_Id = check.App.InstanceId;
            appSource.App_Name = check.App.Name;
            appSource.App_Version = check.App.Version;

            //  Save the application details to the database
            configManager.saveSource( appSource );
            // The monitor id is logged after saving so a new source shows its assigned id.
            if ( newSource )
                Util_Logger.info( logger, "Registered new application " + appSource.App_Name + " with PDR_MONITOR_ID " + appSource.pdr_monitor_id + " at host " + appSource.Hostname + " on port " + appSource.Port );
            else
                Util_Logger.info( logger, "Updated existing application " + appSource.App_Name + " registered with PDR_MONITOR_ID " + appSource.pdr_monitor_id + " at host " + appSource.Hostname + " on port " + appSource.Port );
        }
        catch ( Exception ex )
        {
            Util_Logger.errorNoRaise( logger, "Error registering application to monitor: " + ex.getMessage(), ex );
            System.exit( 1 );
        }
        System.exit( 0 );
    }
}
