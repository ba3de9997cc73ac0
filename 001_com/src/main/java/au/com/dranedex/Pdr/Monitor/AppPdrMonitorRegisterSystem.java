package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystem;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSystemGrants;

import java.util.ArrayList;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point class for pdrMonitor system group registration application.
 * <p>
 * A system group is a collection of deployed applications that are grouped together (for
 * reporting purposes only) with other deployed applications.
 */
public class AppPdrMonitorRegisterSystem
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorRegisterSystem.class);

    /**
     * Main entry point for the pdrMonitor system group registration/configuration application.
     * Register or update a system group to the pdrMonitor. The configured authentication admin
     * role is granted view and configure access to the system group.
     * <p>
     * The parameters are as follows...
     * <p>
     * <pre>
     * -system The new or existing system group identifier to create/modify
     * -active Whether the system is marked as active (Y/N)
     * </pre>
     * @param args The command line arguments
     * @throws Exception Any exceptions that cause the application to abort
     */
    public static void main( String[] args ) throws Exception
    {
        //  Get the command line if available
        Options opts = new Options();
        opts.addRequiredOption( "s", "system", true, "The system group to create" );
        opts.addOption( "a", "active", true, "Whether the system group is set active (true) or inactive (false)" );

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
            cmdFormatter.printHelp( AppPdrMonitorRegisterSystem.class.getSimpleName(), opts );
            System.exit( 1 );
        }

        //  Start up application here
        ApplicationManager appManager = ApplicationManager.getInstance();
        ConfigWrapper wrapper = (ConfigWrapper)appManager.init( AppPdrMonitorRegisterSystem.class.getSimpleName(), "1.3.1", AppPdrMonitorRegisterSystem.class, pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions().startDatabase().createClientCertificateStore() );

        try
        {
            String system = cmdLine.getOptionValue( "system" );
            String strActive = cmdLine.getOptionValue( "active", null );
            Boolean active = null;
            // Active stays null when omitted so an existing system keeps its current state.
            if ( !Util.isBlank( strActive ) )
                active = strActive.equalsIgnoreCase( "true" ) || strActive.equalsIgnoreCase( "yes" )|| strActive.equalsIgnoreCase( "y" );

            pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
            configManager.setConfig( wrapper, false );
            // Systems must be loaded before the lookup so an existing system is updated, not
            // duplicated.
            configManager.loadFromDatabase();

            boolean newSystem = false;
            pdrMonitorSystem appSystem = null;
            // System ids match ignoring case; the last match wins if several exist.
            for( pdrMonitorSystem existing : configManager.getSystems() )
                if ( existing.System_Id.equalsIgnoreCase( system ) )
                    appSystem = existing;

            if ( appSystem == null )
            {
                appSystem = new pdrMonitorSystem();
                appSystem.System_Id = system;
                newSystem = true;
                Util_Logger.info( logger, "Registering new monitor system " + appSystem.System_Id );
            }
            
            if ( active != null )
                appSystem.Is_Active = Util.booleanToInt( active );

            // set wrapper.Authentication.AdminRole grants to read/write
            boolean isAuthAdminGranted = false;
            // Every existing grant for the admin role, matched ignoring case, is raised to view
            // and configure access.
            if (appSystem.Grants != null) {
                for (pdrMonitorSystemGrants existingGrant : appSystem.Grants) {                    
                    if (existingGrant.Role_Id.equalsIgnoreCase(wrapper.Authentication.AdminRole)) {
                        isAuthAdminGranted = true;
                        existingGrant.Can_Configure = Util.booleanToInt(true);
                        existingGrant.Can_View = Util.booleanToInt(true);
                    }
                }
            }
            
            // Adds one admin grant only when none existed, so running this again does not
            // duplicate grants.
            if (!isAuthAdminGranted) {
                pdrMonitorSystemGrants grant = new pdrMonitorSystemGrants();
                grant.System_Id = system;
                grant.Role_Id = wrapper.Authentication.AdminRole; 
                grant.Can_Configure = Util.booleanToInt(true);
                grant.Can_View = Util.booleanToInt(true);

                // A system with no grant list gets a new one before the admin grant is added.
                if (appSystem.Grants == null)
                    appSystem.Grants = new ArrayList<>();
                appSystem.Grants.add(grant);
            }            
            // save the system to the database
            configManager.saveSystem(appSystem);

            if ( newSystem )
                Util_Logger.info( logger, "Registered new monitor system " + appSystem.System_Id );
            else
                Util_Logger.info( logger, "Updated existing monitor system " + appSystem.System_Id );
        }
        catch ( Exception ex )
        {
            // Any failure, including save errors, ends with exit code 1.
            Util_Logger.errorNoRaise( logger, "Error registering application to monitor: " + ex.getMessage(), ex );
            System.exit( 1 );
        }
        System.exit( 0 );
    }
}
