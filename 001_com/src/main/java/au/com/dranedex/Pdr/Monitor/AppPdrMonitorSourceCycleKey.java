package au.com.dranedex.Pdr.Monitor;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dranedex.Pdr.Monitor.Config.ConfigWrapper;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Application entry point class for cycling the HMAC key of a registered pdrMonitor source.
 */
public class AppPdrMonitorSourceCycleKey
{
    private static Logger logger = LoggerFactory.getLogger(AppPdrMonitorSourceCycleKey.class);

    /**
     * Main entry point for the HMAC key cycle application. Generates a new key and posts it
     * to the local pdrMonitor API for the given source.
     * <p>
     * The parameters are as follows...
     * <p>
     * <pre>
     * -source The source ID whose key is to be cycled
     * -bits The number of bits for the new key (default 64)
     * </pre>
     * @param args The command line arguments
     * @throws Exception Any exceptions that cause the application to abort
     */
    @SuppressWarnings({"deprecation", "PMD.AtLeastOneConstructor"})
    @SuppressFBWarnings(value="NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification="Fields populated by JSON serialisations")
    public static void main( String[] args ) throws Exception
    {
        //  Get the command line if available
        Options opts = new Options();
        opts.addRequiredOption( "s", "source", true, "The source ID to cycle" );
        opts.addOption( "b", "bits", true, "The number of bits for the key" );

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
            cmdFormatter.printHelp( AppPdrMonitorSourceCycleKey.class.getSimpleName(), opts );
            System.exit( 1 );
        }

        //  Start up application here
        ApplicationManager appManager = ApplicationManager.getInstance();
        // No extra services are started; the new key is only posted to the running monitor's web
        // API.
        ConfigWrapper wrapper = (ConfigWrapper)appManager.init( AppPdrMonitorSourceCycleKey.class.getSimpleName(), "1.3.1", AppPdrMonitorSourceCycleKey.class, pdrMonitor.CONFIGURATION_FILE, ConfigWrapper.class, null, appManager.buildStartOptions() );

        try
        {
            int id = Integer.parseInt( cmdLine.getOptionValue( "source" ) );
            // Bits defaults to 64; a non-numeric source or bits value fails with exit code 1.
            int bits = Integer.parseInt( cmdLine.getOptionValue( "bits", "64" ) );
            
            StringBuilder url = new StringBuilder();
            url.append( wrapper.WebServer.getHttpProtocol() ? "http" : "https" );
            url.append( "://localhost:" );
            url.append( wrapper.WebServer.Port );
            url.append( "/api/sources/" );
            url.append( id );
            url.append( "/hmackey" );
            
            String newkey = KeyManager.generateKey( bits );
            
            // The certificate store is set only for the HTTPS case, before the client is built.
            if ( !wrapper.WebServer.getHttpProtocol() )
            {
                CertificateManager.getInstance().setCertStoreConfig( wrapper.WebServer.HTTPS );
            }
            
            WebClient client = new WebClient().setTimeoutConnectionSecs( 10 ).setTimeoutTransferSecs( 10 ).setUseDefaultSSLContext( false );
            // The request is signed with this process's current HMAC key; the new key is the
            // request body.
            client.setAuthProvider( new WebClientAuthHMAC().setAPIKey( KeyManager.getInstance().getHMACKey() ) );
            WebHttpResponse response = client.doPost( url.toString(), null, WebContent.MediaType.TEXT_PLAIN, newkey );
            // Only a 200 response counts as success; any other response body becomes the error
            // message.
            if ( response.ReturnCode == 200 )
                Util_Logger.info( logger, response.Body );
            else
            {
                 throw new Exception( response.Body );
            }
        }
        catch ( Exception ex )
        {
            Util_Logger.errorNoRaise( logger, "Error cycling HMAC key: " + ex.getMessage(), ex );
            System.exit( 1 );
        }
        System.exit( 0 );
    }
}
