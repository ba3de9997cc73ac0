/*
 * Runs one embedded HTTP or HTTPS server for API and document access. Callers build a
 * WebServerConfig with loadConfigFromProperties, pass it to init, register API handler classes
 * with addHandler or addHandlersFromPackage, and call start. start binds /api to WebHandlerAPI and
 * / to WebHandlerDocument and serves requests on a fixed pool of daemon threads. The config held
 * in itsConfig is shared with other classes through getConfig. As a key listener, the server
 * writes a new HMAC key into that config when the key manager reports one.
 */
package au.com.dorrodor.Common.Web;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.KeyListenerInt;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Authentication.KeyTypeEnum;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ClassInfo;
import io.github.classgraph.ScanResult;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebServer implements KeyListenerInt {  

	/**
	 * HTTP method names used to ask handler wrappers for their methods; only GET and POST paths
	 * are logged at registration.
	 */
	public static final String GET = "GET";
	public static final String POST = "POST";
	public static final String PUT = "PUT";

	public static final String HTTP_HEADER_TIMESTAMP = "X-TIMESTAMP";
	public static final String HTTP_HEADER_AUTHORIZATION = "AUTHORIZATION";
	public static final String HTTP_HEADER_UUID = "X-UUID";
	public static final String HTTP_HEADER_SIGNATURE = "X-SIGNATURE";	
	
	private static Logger logger = LoggerFactory.getLogger(WebServer.class);
	private HttpServer server;
	
	/**
	 * Registered API handler wrappers keyed by fully qualified class name, so addHandler wraps
	 * each class only once; it is a plain HashMap with no synchronisation.
	 */
	public Map<String, WebHandlerAPIWrapper> itsHandlers = new HashMap<String, WebHandlerAPIWrapper>();
	/**
	 * Set only by init, and only when the port is positive; while false, start just logs that the
	 * server is disabled.
	 */
	private boolean itsIsEnabled = false;
	/**
	 * Stays null until init receives a config with a positive port.
	 */
	private WebServerConfig itsConfig;
	
	private WebServer() {
	  // Intentionally left empty to enforce use of getInstance()
	}
	
	// Use initialisation on demand holder to allow for lazy initialisation of singleton
	private static class SingletonHolder {
	  /**
	   * The holder class is initialised on the first getInstance call, and the JVM's class
	   * initialisation creates exactly one instance even under concurrent calls.
	   */
	  private static WebServer instance = new WebServer();
	}
	
	public static WebServer getInstance()
	{
	  return SingletonHolder.instance;
	}

	@Override
	public KeyTypeEnum getKeyType() {
		// Tells the key manager which kind of key this listener wants.
		return KeyTypeEnum.HMAC;
	}
	
	@Override
	public void updatedKey(String theKeyValue, Date theModifiedDate) throws ApplicationException {
		// Key updates are ignored until a config is stored and while authentication is off;
		// otherwise the new key and its file date overwrite the shared config in place.
		if (itsConfig != null && itsConfig.EnableAuthentication) {
			itsConfig.API_KEY = theKeyValue;
			itsConfig.keyFileLastModifiedDate = theModifiedDate;
			
			Util_Logger.info(logger, "Detected new HMAC key");		
		}
	}
	
	/**
	 * Builds one log line listing a handler's paths for one HTTP method. For two GET methods at /a
	 * and /b it gives '    GET : /a , /b'; with no methods it gives an empty string.
	 */
	private String getPathSummary(WebHandlerAPIWrapper wh, String theRequestType) {
		StringBuilder aSummary = new StringBuilder();
		
		List<WebHandlerAPIWrapperMethod> aMethods = wh.getMethods(theRequestType);
		
		if (aMethods!=null) {
			for (WebHandlerAPIWrapperMethod wm : aMethods) {
				if (aSummary.length()==0) {
					aSummary.append("    ");
					aSummary.append(theRequestType);
					aSummary.append(" : ");
				} else {
					aSummary.append(" , ");
				}
				aSummary.append(wm.getPath());
			}
		}
		
		return aSummary.toString();
	}
	
	/**
	 * Registering the same class again does nothing. A new wrapper is built once, and its GET and
	 * POST paths are logged at debug level.
	 */
	public void addHandler(Class theHandler) {
		// Define for each method a handler
		if (!itsHandlers.containsKey(theHandler.getName())) {
			WebHandlerAPIWrapper aHandlerWrapper = new WebHandlerAPIWrapper(theHandler);
			itsHandlers.put(theHandler.getName(), aHandlerWrapper);
			
			Util_Logger.debug(logger, "Registered Web Server API handler " + theHandler.getName());
			
			String aGetPathsSummary = getPathSummary(aHandlerWrapper, GET);		
			if (!Util.isBlank(aGetPathsSummary)) {
				Util_Logger.debug(logger, aGetPathsSummary);
			}
		
			String aPostPathsSummary = getPathSummary(aHandlerWrapper, POST);		
			if (!Util.isBlank(aPostPathsSummary)) {
				Util_Logger.debug(logger, aPostPathsSummary);
			}	
		}		
	}
	
	/**
	 * Uses ClassGraph to scan the package for classes with any method annotated WebGET or WebPOST,
	 * and registers each one. A class with both annotations is found twice, and addHandler skips
	 * the second. A failure for one class is logged and the scan goes on; a failure of the scan
	 * itself is logged, not thrown.
	 */
	public void addHandlersFromPackage(String thePackage) {
		try {
			Util_Logger.info(logger, "Scanning classes from " + thePackage + " to auto-detect web handlers");
			
			try(ScanResult scanResult =
		            new ClassGraph().verbose(false).enableAllInfo()           
		                .acceptPackages(thePackage)
		                .scan()) {
		          for (ClassInfo routeClassInfo : scanResult.getClassesWithMethodAnnotation(WebGET.class.getName())) {
		        	  try {
		        		  // Class.forName loads and initialises the class through this class's
		        		  // loader; a class that can't be loaded is logged and skipped.
		        		  addHandler(Class.forName(routeClassInfo.getName()));
		        	  } catch (Exception e) {
		        		  Util_Logger.errorNoRaise(logger, "Error registering web handler " + routeClassInfo.getName() + ": " + e.getMessage(), e);
		        	  }
		          }    
		          
		          for (ClassInfo routeClassInfo : scanResult.getClassesWithMethodAnnotation(WebPOST.class.getName())) {
		        	  try {
		        		  addHandler(Class.forName(routeClassInfo.getName()));
		        	  } catch (Exception e) {
		        		  Util_Logger.errorNoRaise(logger, "Error registering web handler " + routeClassInfo.getName() + ": " + e.getMessage(), e);
		        	  }
		          }    
		    }
			
			// The count includes handlers registered before this scan.
			Util_Logger.info(logger, "Completed auto detection of web handlers, " + itsHandlers.size() + " web handlers registered");		
		} catch (Exception e) {
			Util_Logger.errorNoRaise(logger, "Error auto-detecting web handlers: " + e.getMessage(), e);
		}
	}
	
	public List<WebHandlerAPIWrapper> getHandlers() {
		// Returns a new list, so callers can't change the registry through it, though the wrapper
		// objects are shared.
		return new ArrayList<WebHandlerAPIWrapper>(itsHandlers.values());		
	}
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP",justification="Configuration is consumed by trusted code")
	public WebServerConfig getConfig()	{
		return itsConfig;
	}
	
	/**
	 * Builds a config from web_server_* properties. A missing or non-integer port leaves Port at
	 * 0, which later makes init keep the server disabled. Boolean keys use 'true' as their
	 * fallback and are true only for a case-insensitive 'true', so 'yes' reads as false.
	 */
	public static WebServerConfig loadConfigFromProperties(Properties p) {
		WebServerConfig aReturn = new WebServerConfig();
		
		// Load certificate manager for HTTPS
		aReturn.HTTPS = CertificateManager.loadConfigFromProperties(p, "web_server");
		
		String aParameterValue = Util.getProperty(p, "web_server_port", null);		
		if (Util.isInteger(aParameterValue)) { aReturn.Port = Integer.parseInt(aParameterValue); } else { Util_Logger.warning(logger, "Missing or invalid parameter web_server_port for API access web server"); }	
		
		aReturn.EnableAuthentication = Util.getProperty(p, "web_server_enable_authentication", "true").equalsIgnoreCase("true");
		
		aReturn.WWW_Root = Util.getProperty(p, "web_server_root_dir", null);	
		aReturn.WWW_Index = Util.getProperty(p, "web_server_index_file", null);
		
		aReturn.WebDocumentEnableCache = Util.getProperty(p, "web_server_enable_cache", "true").equalsIgnoreCase("true");
		aReturn.WebDocumentEnableSSI = Util.getProperty(p, "web_server_enable_SSI", "true").equalsIgnoreCase("true");
		
		aReturn.WebServiceCatalogEnable = Util.getProperty(p, "web_server_enable_catalog", "true").equalsIgnoreCase("true");
		
		// The property fallback here is 5 threads, while a config built without properties
		// defaults to 10; a non-integer value keeps that 10.
		aParameterValue = Util.getProperty(p, "web_server_no_threads", "5");
		if (Util.isInteger(aParameterValue)) { aReturn.NoThreads = Integer.valueOf(aParameterValue); } else { Util_Logger.warning(logger, "Missing or invalid parameter web_server_no_threads for API access web server"); }
		
		aReturn.ResponseHeaders = Util.getProperty(p, "web_server_response_headers", null);
		
		// A non-integer drift tolerance is ignored without a warning, and the config's 60-second
		// default stays.
		aParameterValue = Util.getProperty(p, "web_server_time_drift_tolerance_seconds", "60");
		if (Util.isInteger(aParameterValue)) { aReturn.TimeDriftToleranceSeconds = Integer.valueOf(aParameterValue); }
		
		// Configure Host Allow
		aParameterValue = Util.getProperty(p, "web_server_host_allow", null);
		// Comma-separated entries become ALLOW records. Blank entries, such as the gap in 'a,,b',
		// are skipped, and entries are not trimmed, so 'a, b' stores ' b'.
		if (!Util.isBlank(aParameterValue)) {
			String[] aHostEntries = aParameterValue.split(",");
			if (aHostEntries!=null) {
				for (String aHostEntry : aHostEntries) {
					if (!Util.isBlank(aHostEntry)) {					
						WebServerConfigIPAddress aAllowHost = new WebServerConfigIPAddress();
						aAllowHost.Address = aHostEntry;
						aAllowHost.Access = WebAccessEnum.ALLOW;
						aReturn.Hosts.add(aAllowHost);
					}
				}
			}
		}
		
		// Configure Host Deny
		aParameterValue = Util.getProperty(p, "web_server_host_deny", null);
		// Deny entries are appended after all allow entries, so Hosts lists the allows first, each
		// group in property order.
		if (!Util.isBlank(aParameterValue)) {
			String[] aHostEntries = aParameterValue.split(",");
			if (aHostEntries!=null) {
				for (String aHostEntry : aHostEntries) {
					if (!Util.isBlank(aHostEntry)) {					
						WebServerConfigIPAddress aDenyHost = new WebServerConfigIPAddress();
						aDenyHost.Address = aHostEntry;
						aDenyHost.Access = WebAccessEnum.DENY;
						aReturn.Hosts.add(aDenyHost);
					}
				}
			}
		}
		
		return aReturn;
	}
	
	@SuppressFBWarnings(value="EI_EXPOSE_REP2",justification="Method is consumed by trusted code")
	public void init(WebServerConfig wsc) throws IOException  {
		if (wsc != null) {			
			if (wsc.Port > 0) {
				itsConfig = wsc;
				itsIsEnabled = true;
			}
			if (!Util.isBlank(wsc.WWW_Root)) {
				wsc.WWW_Root = new File(wsc.WWW_Root).getCanonicalFile().getPath();
			}
		}
	}
	
	public void start() throws ApplicationException {		
		try {
			if (itsIsEnabled)  {				
				Util_Logger.info(logger, "Starting web server for API access");
				
				// Add ourselves as a listener for the HMAC key
				KeyManager.getInstance().addListener(this);
				
				server = null;
				
				// Use HTTP if no Keystore defined, otherwise fallback to HTTPS
				if (itsConfig.getHttpProtocol()) {
					// HTTP Configuration
					server = HttpServer.create(new InetSocketAddress(itsConfig.Port), 0);
				} else {
					// HTTPS is used when the HTTPS store config names a keystore file; the SSL
					// context is built from that store.
					CertificateUtilities cu = new CertificateUtilities();
					cu.setCertStoreConfig(itsConfig.HTTPS);
					SSLContext sslContext = cu.getSslContext();
					
					// HTTPS Configuration
					server = HttpsServer.create(new InetSocketAddress(itsConfig.Port), 0);
					
					((HttpsServer)server).setHttpsConfigurator (new HttpsConfigurator(sslContext) {
								// Runs as each HTTPS connection is set up. It allows every cipher
								// suite and protocol the context's engine enables and asks for no
								// client certificate. The final setSSLParameters call applies the
								// context's defaults, and per the JDK these take the place of the
								// individual settings made above.
								public void configure (HttpsParameters params) {
									try {
										// Initialise the SSL context
										SSLContext c = getSSLContext();
										SSLEngine engine = c.createSSLEngine();
										params.setNeedClientAuth(false);
										params.setCipherSuites(engine.getEnabledCipherSuites());
										params.setProtocols(engine.getEnabledProtocols());

										// Get the default parameters
										SSLParameters defaultSSLParameters = c.getDefaultSSLParameters();
										params.setSSLParameters(defaultSSLParameters);
									} catch (Exception e) {
										System.out.println("Failed to create HTTPS port");
									}
								}
							});
				}

				// HttpServer routes by longest matching prefix, so paths under /api go to the API
				// handler and everything else falls to the document handler.
				server.createContext("/api", new WebHandlerAPI());
				server.createContext("/", new WebHandlerDocument());
				
				// NoThreads daemon threads serve requests, so request threads don't keep the JVM
				// alive once all other threads end.
				ExecutorService e = Executors.newFixedThreadPool(itsConfig.NoThreads, new ThreadFactory() {
					@Override
					public Thread newThread(Runnable r) {
						Thread t = Executors.defaultThreadFactory().newThread(r);
						t.setDaemon(true);
						return t;
					}			
				});
				
				server.setExecutor(e);
				server.start();
				
				String aProtocol = itsConfig.getHttpProtocol() ? "http" : "https";
				
				Util_Logger.info(logger, "Started web server on URI " + aProtocol + "://" + getHostName() + ":" + itsConfig.Port);				
								
				// Logs which protection applies, checking an external authentication provider
				// first and the local HMAC key second. The key is logged with each character
				// replaced by '*', so only its length shows.
				AuthenticationManager am = AuthenticationManager.getInstance();
				if (am.isEnabled()) {
					// Authentication Provider Enabled
					Util_Logger.info(logger, "Web Server access is secured by " + am.getProviderId() + " provider");
				} else if (Util.isBlank(itsConfig.API_KEY)) {
					Util_Logger.warning(logger, "Web Server API key is not defined, access is insecure");
				} else {
					// Local HMAC
					Util_Logger.info(logger, "Web Server API key is [" + itsConfig.API_KEY.replaceAll(".", "*") + "]" + (itsConfig.keyFileLastModifiedDate != null ? ", Last Modified : " + Util.dateToStr(itsConfig.keyFileLastModifiedDate, "dd/MM/yyyy HH:mm:ss") : ""));
				}
				
				// Summary of web interfaces
				if (!Util.isBlank(itsConfig.WWW_Root) && !Util.isBlank(itsConfig.WWW_Index)) {
					Util_Logger.info(logger, "Web browser interfaces available at URL " + aProtocol + "://" + getHostName() + ":" + itsConfig.Port + itsConfig.WWW_Index);	
				}
			} else {
				Util_Logger.info(logger, "Web server for API access is disabled");
			}
		} catch (Exception e) {
			Util_Logger.error(logger, "Error starting web server: " + e.getMessage(), e);			
		}
	}
	
	public boolean getIsEnabled() {
		return itsIsEnabled;
	}
	
	/**
	 * server stays null if start never ran or failed before creating it; stop(1) waits at most one
	 * second for open exchanges.
	 */
	public void stop() {		
		if (server != null) {
			Util_Logger.info(logger, "Stopping web server");
			server.stop(1);
		}
	}
	
	/**
	 * Used only for the URLs in start's log lines, and falls back to 'localhost' when the local
	 * name can't be resolved.
	 */
	private String getHostName() {
		String aReturn = "localhost";
		try {
			aReturn = InetAddress.getLocalHost().getCanonicalHostName();
		} catch (Exception e) {			
			// No logging required, localhost can be defaulted back to localhost string
		}
		return aReturn;		
	}
	
	/**
	 * Lists the HTTPS keystore's certificates in the log; does nothing when no config or no HTTPS
	 * store config is present.
	 */
	public void logCertificates() {
		try {
			if (itsConfig != null && itsConfig.HTTPS != null) {				
				CertificateUtilities cu = new CertificateUtilities();
				cu.setCertStoreConfig(itsConfig.HTTPS);
				cu.logCertificates("Web Server");
			}
		} catch (Exception e) {				
			Util_Logger.errorNoRaise(logger, "Error listing certificates from keystore [" + itsConfig.HTTPS + "]: " + e.getMessage(), e);
		}		
	}
}
