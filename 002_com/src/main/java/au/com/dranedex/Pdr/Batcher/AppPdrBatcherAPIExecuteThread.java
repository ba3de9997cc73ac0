/*
 * Sends one "execute thread" command to a running batcher's web API and turns the result into the
 * process exit status. Options are parsed first. The port, API key and HTTPS choice fall back to
 * the properties file and key configuration when they are not given on the command line. The URL
 * and body are built and posted with HMAC authentication, and any reply other than 200 is raised
 * as an exception carrying the response body. Exceptions inside the outer try are logged by its
 * catch, which leaves the exit status at 1.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthHMAC;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
*
* Console application used to send a request to the PDRBatcher API to execute the specified thread
*
*/
public class AppPdrBatcherAPIExecuteThread 
{
	private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherAPIExecuteThread.class);
	
	public static void main(String[] args) throws Exception
	{
        // Starts at failure so that any exception leaving the try block exits with 1; it becomes 0
        // only after a 200 response.
        int exitVal = 1;  // return success (0) or failure (1) ?
	    
        try
        {
            // Define the command line options
            Options options = new Options();
            // Thread ID is the only required option, so parsing fails when -t is absent.
            options.addRequiredOption("t", "thread", true, "Thread ID to execute");
            options.addOption("c", "configuration", true, "The properties configuration file");            
            options.addOption("h", "host", true, "The host on which the applications is running");
            options.addOption("p", "port", true, "The port on which the applications web services are exposed");
            options.addOption("a", "api", true, "The aPI key to access the applications web services");
            

            CommandLineParser parser = new DefaultParser();
            CommandLine commandLine = null;

            try {
            	
                // Parse errors, including a missing -t, print the message and usage and exit with
                // 1 before any option value is read.
                commandLine = parser.parse(options, args);
                
            } catch (Exception e) 
            {
            	System.out.println( e.getMessage() );
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp( "AppPdrBatcherAPIExecuteThread", options );
                System.exit(1);
                
            }
            
            // Extract the parameters entered at the command prompt
            
	        String threadIdentifier = commandLine.getOptionValue("thread");
	        // Checked before any key or network work, so a call such as -t abc fails at once with
	        // this message.
	        if (!Util.isInteger(threadIdentifier))
	        	throw new Exception("Thread ID Parameter must be an integer");

	        Properties props = new Properties();
	        
	        // Without -c the batcher's default properties file is used.
	        String propertiesFile = commandLine.getOptionValue("configuration", pdrBatcher.PROPERTIES_FILE);
	        if(!Util.isBlank(propertiesFile))
	        {
	            try
	            {
	                // A file that cannot be loaded is ignored and props stays empty, so the port
	                // and HTTPS settings must then come from the command line or be left unset.
	                props = Util.getPropertiesObject(propertiesFile);
	            } catch(Exception ex) {}
	        }
	        // Defaults to localhost when -h is absent.
	        String host = commandLine.getOptionValue("host", "localhost");
	        if (Util.isBlank(host))
	        	throw new Exception("Host is not defined");

	        // A -p value takes precedence over web_server_port from the properties; if neither is
	        // present the default passed is null.
	        String port = commandLine.getOptionValue("port", Util.getProperty(props, "web_server_port", null));
	        if (Util.isBlank(port))
	        	throw new Exception("Port is not defined");
	        if (!Util.isInteger(port))
	        	throw new Exception("Port parameter must be an integer");
	        
	        // The key configuration is loaded before the HMAC key is read, and that key is the
	        // default when -a is absent.
	        KeyManager km = KeyManager.getInstance();
	        km.loadKeyConfiguration();
	        String apiKey = commandLine.getOptionValue("api", km.getHMACKey());
	        if (Util.isBlank(apiKey))
	        	throw new Exception("API key is not defined");

	        // Check if anything has been configured in the HTTPs keystore file. If nothing is configured, the 
	        // web client will initiate connection over HTTP, otherwhise it will fallback to HTTPs
	        
	        boolean insecureConnection = Util.isBlank(Util.getProperty(props, "web_server_https_keystore_file", null));
	        
	        // Load the certificate manager with the contents of the configuration file if creating at secure web client    
            if (!insecureConnection)
            {
                // Certificate settings are read from the web_server-prefixed properties and set on
                // the shared certificate manager before the client is built, so the https request
                // below has them available.
                CertificateStoreConfig  certConfig = CertificateManager.loadConfigFromProperties(props, "web_server");
                CertificateManager.getInstance().setCertStoreConfig(certConfig);
            }

            // Proxy host and port not used at the moment
	        String proxyServer = null;
	        Integer proxyPort = null;
            
	        // Connection and transfer timeouts not used at the moment
	        Integer timeoutConnectSecs = null;
	        Integer timeoutTransferSecs = null;

	        StringBuilder sb = new StringBuilder();
            sb.append((insecureConnection) ? "http://" : "https://");
	        sb.append(host);
	        sb.append(":");
	        sb.append(port);
	        sb.append("/api/app/control");
	        
	        // For example, -t 5 gives the body action=execute&thread_id=5, which is sent as plain
	        // text.
	        String httpBody = "action=execute&thread_id=" + threadIdentifier;
	        
	        WebClient webClient = new WebClient()
	                .setTimeoutConnectionSecs(timeoutConnectSecs)
	                .setTimeoutTransferSecs(timeoutTransferSecs)
	                .setProxy(proxyServer, proxyPort)
	                .setUseDefaultSSLContext(false);
	        
	        // Each request is signed with HMAC using the API key chosen above.
	        webClient.setAuthProvider(new WebClientAuthHMAC().setAPIKey(apiKey));

	        // Initiate call to the applications web API
	        
	        WebHttpResponse response = webClient.doPost(sb.toString(), null, WebContent.MediaType.TEXT_PLAIN, httpBody);
	        
	        // Any status other than 200, including other 2xx codes, counts as a failure, and the
	        // response body becomes the logged error message.
	        if (response.ReturnCode != 200)
	        {
	        	throw new Exception(response.Body);
	        }
	        
	        // Must be success
	        
	        exitVal = 0;            		        
	        
	        // On success the server's response body is logged as the result.
	        Util_Logger.info(logger, response.Body);
        
        } catch (Exception ex) {
        	
        	Util_Logger.errorNoRaise(logger, "Error calling batcher thread execution API: " + ex.getMessage(), ex);
        }
        
        // Single exit point for every run that got past option parsing.
        System.exit(exitVal);
	}
}
