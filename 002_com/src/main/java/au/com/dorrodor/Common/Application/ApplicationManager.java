package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.API.WebAPIAppAbout;
import au.com.dorrodor.Common.API.WebAPIAppConfiguration;
import au.com.dorrodor.Common.API.WebAPIAppStatus;
import au.com.dorrodor.Common.API.WebAPIAuthentication;
import au.com.dorrodor.Common.API.WebAPIAuthenticationRoles;
import au.com.dorrodor.Common.API.WebAPIAuthenticationUsers;
import au.com.dorrodor.Common.API.WebAPIAuthorisation;
import au.com.dorrodor.Common.API.WebAPIDatabaseStatus;
import au.com.dorrodor.Common.API.WebAPIFileSystemStatus;
import au.com.dorrodor.Common.API.WebAPIPasswordUpdate;
import au.com.dorrodor.Common.API.WebAPIServerStatus;
import au.com.dorrodor.Common.API.WebAPIServicesCatalog;
import au.com.dorrodor.Common.API.WebAPIWebCertificateManagement;
import au.com.dorrodor.Common.API.WebAPIWebHMACKeyManagement;
import au.com.dorrodor.Common.Alerting.AlertConfig;
import au.com.dorrodor.Common.Alerting.AlertManager;
import au.com.dorrodor.Common.Authentication.AuthenticationConfig;
import au.com.dorrodor.Common.Authentication.AuthenticationManager;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Certificate.CertificateManager;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.DataVault.DataVault;
import au.com.dorrodor.Common.DataVault.DataVaultConfig;
import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Files.FilesystemMonitor;
import au.com.dorrodor.Common.Files.FilesystemMonitorAlert;
import au.com.dorrodor.Common.Files.FilesystemMonitorConfig;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Network.DistributedMessagingConfig;
import au.com.dorrodor.Common.Network.DistributedMessagingManager;
import au.com.dorrodor.Common.Scheduler.JobSchedulerManager;
import au.com.dorrodor.Common.Threading.threadMonitor;
import au.com.dorrodor.Common.Web.WebAccessEnum;
import au.com.dorrodor.Common.Web.WebProxyConfig;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dorrodor.Common.Web.WebServerConfig;
import au.com.dorrodor.Common.Web.WebServerConfigIPAddress;
import au.com.dorrodor.Common.XML.XmlUtilities;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomReader;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import sun.misc.Signal;

/**
 * Manages base application functionality. Reads the configuration and starts
 * the configured services. Singleton class
 */

@SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Application configuration is consumed by trusted code")
public class ApplicationManager {
  private static Logger logger = LoggerFactory.getLogger(ApplicationManager.class);

  private ApplicationInt itsApplication;
  private List<ApplicationExtensionInt> itsExtensions;
  private Date itsStartDate = new Date();
  private String itsAppName;
  private String itsAppVersion;
  private String itsConfigPrefix;
  /**
   * Fixed for the life of the process, since the singleton is created once.
   */
  private UUID itsUUID = UUID.randomUUID();

  private ApplicationManager() {
    itsExtensions = new ArrayList<>();
  }
  
  /**
   * Instance holder class for lazy initialisation of singleton
   */
  private static class SingletonHolder {
    /**
     * The holder idiom defers construction until the first getInstance call, and class
     * initialisation makes that construction thread-safe.
     */
    private static ApplicationManager instance = new ApplicationManager();
  }

  /**
   * Return single instance
   * 
   * @return Application Manager
   */
  public static ApplicationManager getInstance() {
    return SingletonHolder.instance;
  }
  
  public ApplicationManagerStartupOptions buildStartOptions() {
    return new ApplicationManagerStartupOptions();
  }

  /**
   * Returns application start date
   * 
   * @return Start date
   */
  public Date getStartDate() {
    return itsStartDate;
  }

  /**
   * Returns application UUID
   * 
   * @return UUID
   */
  public UUID getUUID() {
    return itsUUID;
  }

  /**
   * Returns application extensions
   * 
   * @return Application extensions
   */
  public List<ApplicationExtensionInt> getExtensions() {
    // Returns the live list, not a copy.
    return itsExtensions;
  }

  /**
   * Initialises application from a properties file, starting the database,
   * web server, distributed messaging, file system monitor and file system
   * manager
   * 
   * @param theApplicationPropertiesFile
   *          Application properties file
   * @param theAppName
   *          Application name
   * @param theAppVersion
   *          Application version
   * @param theConfigPrefix
   *          Configuration prefix
   * @param theAppClass
   *          Application class
   * @throws Exception
   */
  public synchronized void init(String theApplicationPropertiesFile, String theAppName, String theAppVersion,
      String theConfigPrefix, Class theAppClass) throws Exception {
    // This overload starts every service except the authentication manager and does not create a
    // client certificate store.
    init(theApplicationPropertiesFile, theAppName, theAppVersion,
        theConfigPrefix, theAppClass, buildStartOptions()
        .startDatabase()
        .startWebServer()
        .startDistributedMessaging()
        .startFileSystemMonitor()
        .startFileSystemManager());
  }

  /**
   * Initialises application, binds the properties file to an AppConfiguration
   * object
   * 
   * @param theApplicationPropertiesFile
   *          Application properties file
   * @param theAppName
   *          Application name
   * @param theAppVersion
   *          Application version
   * @param theConfigPrefix
   *          Configuration prefix
   * @param theAppClass
   *          Application class
   * @param startOptions
   *          Services to start
   * @return AppConfiguration
   * @throws Exception
   */
  public AppConfiguration init(String theApplicationPropertiesFile,
      String theAppName, String theAppVersion, String theConfigPrefix,
      Class theAppClass, ApplicationManagerStartupOptions startOptions) throws Exception {

    // Sets the hostname and app_name system properties and the default time zone and locale before
    // any logging or configuration, so later code sees them.
    initPreConfig(theAppName);

    Util_Logger.info(logger, "Starting " + theAppName + " v" + theAppVersion + " with configuration file "
        + theApplicationPropertiesFile);

    itsAppName = theAppName;
    itsAppVersion = theAppVersion;
    itsConfigPrefix = theConfigPrefix;

    // load the key configuration
    KeyManager.getInstance().loadKeyConfiguration();

    ConfigurationManager cm = ConfigurationManager.getInstance();
    cm.configure(theApplicationPropertiesFile);
    Properties p = cm.getProperties();
    
    AppConfiguration c = new AppConfiguration();
    
    // Returns null when the properties hold no client certificate store settings. The block below
    // is then skipped.
    c.CertificateStore = CertificateManager.loadConfigFromProperties(p, "client");

    if (c.CertificateStore != null) {
      // if we did not actually get a certstore config, then don't try to configure it here
      c.CertificateStore.AllowToCreate = startOptions.getCreateClientCertificateStore();
      c.CertificateStore.setDefaultValues();
      
      CertificateManager.getInstance().setCertStoreConfig(c.CertificateStore);
    }

    // Vaults are configured before the remaining settings are read, so that values which depend on
    // a vault can be resolved.
    c.DataVaults = ApplicationDataVaultManager.loadConfigFromProperties(p);
    ApplicationDataVaultManager.getInstance().configure(c.DataVaults);

    c.AppName = theAppName;
    c.AppVersion = theAppVersion;
    c.AppClass = theAppClass;

    c.Alert = AlertManager.loadConfigFromProperties(p);

    // Web server and database settings are loaded only when requested. Otherwise they stay null
    // and initPostConfig skips them.
    if (startOptions.getStartWebServer()) {
      c.WebServer = WebServer.loadConfigFromProperties(p);
    }

    if (startOptions.getStartDatabase()) {
      c.Database = DbManager.loadConfigFromProperties(p);
    }

    c.FilesystemMonitor = FilesystemMonitor.loadConfigFromProperties(p);
    c.DistributedMessaging = DistributedMessagingManager.loadConfigFromProperties(p);
    c.AppExtensionClass = Util.getProperty(p, "application_extension_class", null);
    // The full property set is passed on, so FilesystemManager reads its own keys.
    c.FilesystemManager = p;
    c.WebProxy = WebProxyConfig.loadConfigFromProperties(p);
    c.LockManager = LockManager.loadConfigFromProperties(p);
    
    initPostConfig(c, startOptions);

    return c;
  }

  /**
   * Internal method to load configuration from an XML config file
   * 
   * @param theClass
   *          Application class
   * @param theConfigurationFile
   *          XML Configuration file name
   * @param theAppConfigurationClass
   *          Class of AppConfiguration
   * @param theOtherClasses
   *          Other classes to be unmarshalled
   * @param startOptions
   *          Services to start
   * @return AppConfiguration
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
	private AppConfiguration loadConfig(Class theClass, String theConfigurationFile,
      Class theAppConfigurationClass, List<Class> theOtherClasses, ApplicationManagerStartupOptions startOptions) throws Exception {

    // The configuration class must have a no-arg constructor, be AppConfiguration or a subclass of
    // it, and be found on the system class loader.
    AppConfiguration c = (AppConfiguration) theAppConfigurationClass.getDeclaredConstructor().newInstance();

    // read the configuration
    InputStream xXMLConfig = ClassLoader.getSystemResourceAsStream(theConfigurationFile);
    
    // do not resolve external entities or DTDs
    DocumentBuilderFactory xDBF = DocumentBuilderFactory.newInstance();
    // These three features keep the parser from fetching external entities or DTDs while reading
    // the configuration.
    xDBF.setFeature("http://xml.org/sax/features/external-general-entities", false);
    xDBF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    xDBF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

    Document d = xDBF.newDocumentBuilder().parse(xXMLConfig);
      
    XStream xXS = XmlUtilities.getConverter();
      
    // Each annotated class must be registered here or in theOtherClasses, otherwise its
    // XStreamAlias names are not recognised during unmarshal.
    xXS.processAnnotations(AppConfiguration.class);
    xXS.processAnnotations(WebServerConfig.class);
    xXS.processAnnotations(WebProxyConfig.class);
    xXS.processAnnotations(WebServerConfigIPAddress.class);
    xXS.processAnnotations(WebAccessEnum.class);
    xXS.processAnnotations(AlertConfig.class);
    xXS.processAnnotations(DatabaseConfig.class);
    xXS.processAnnotations(AuthenticationConfig.class);
    xXS.processAnnotations(FilesystemMonitorConfig.class);
    xXS.processAnnotations(FilesystemMonitorAlert.class);
    xXS.processAnnotations(DataVaultConfig.class);
    xXS.processAnnotations(DataVault.class);
    xXS.processAnnotations(DistributedMessagingConfig.class);
    xXS.processAnnotations(CertificateStoreConfig.class);

    // see if the app has configured anything here
    if (theOtherClasses != null) {
    	for (Class xOtherClass : theOtherClasses) {
    		xXS.processAnnotations(xOtherClass);
    	}
    }

    // The first pass resolves values without decryption, because the data vaults are not
    // configured yet.
    final ConfigurationValueResolver cvr = new ConfigurationValueResolver();

    // unmarshall the non-encrypted portion
    xXS.unmarshal(new DomReader(d) {
      @Override
      public String getValue() {
        String xVal = super.getValue();
        return cvr.resolveValue(xVal, false);
      }
    }, c);

    // A certificate store is needed before vault setup, so it is taken from the first pass.
    if (c.CertificateStore != null) {
      c.CertificateStore.setDefaultValues();
      c.CertificateStore.AllowToCreate = startOptions.getCreateClientCertificateStore();
      
      CertificateManager.getInstance().setCertStoreConfig(c.CertificateStore);
    }

    ApplicationDataVaultManager dvm = ApplicationDataVaultManager.getInstance();
    dvm.configure(c.DataVaults);

    // unmarshall again to resolve the encrypted property values
    if (dvm.isEnabled()) {
      // The second pass decodes the same document into the same object with decryption on,
      // overwriting values from the first pass. It runs only when a vault is enabled.
      xXS.unmarshal(new DomReader(d) {
        @Override
        public String getValue() {
          String xVal = super.getValue();
          return cvr.resolveValue(xVal, true);
        }
      }, c);
    }
      
    // Runs after both passes, so defaults see the final resolved values.
    c.applyDefaults();

    return c;
  }

  /**
   * Initialises application, binds XML configuration to an AppConfiguration
   * object
   * 
   * @param theAppName
   *          Application name
   * @param theAppVersion
   *          Application version
   * @param theAppClass
   *          Application class
   * @param theXMLConfiguration
   *          Name of the application XML configuration resource
   * @param theAppConfigClass
   *          Class of AppConfiguration
   * @param theOtherClasses
   *          List of other classes to be unmarshalled
   * @param startOptions
   *          Services to start
   * @return AppConfiguration
   * @throws Exception
   */
  public AppConfiguration init(String theAppName, String theAppVersion, Class theAppClass,
      String theXMLConfiguration, Class theAppConfigClass, List<Class> theOtherClasses,
      ApplicationManagerStartupOptions startOptions) throws Exception {

    initPreConfig(theAppName);

    Util_Logger.info(logger, "Starting " + theAppName + " v" + theAppVersion + " with configuration file "
        + theXMLConfiguration);

    itsAppName = theAppName;
    itsAppVersion = theAppVersion;

    // load the key configuration
    KeyManager.getInstance().loadKeyConfiguration();

    AppConfiguration c = loadConfig(theAppClass, theXMLConfiguration, theAppConfigClass, theOtherClasses, startOptions);

    c.AppName = theAppName;
    c.AppVersion = theAppVersion;
    c.AppClass = theAppClass;

    initPostConfig(c, startOptions);

    return c;
  }

  /**
   * Private method used for pre config initialisation
   * 
   * @throws Exception
   */
  private static void initPreConfig(String theAppName) throws Exception {
    // getLocalHost can throw UnknownHostException, which aborts init before anything starts.
    System.setProperty("hostname", InetAddress.getLocalHost().getHostName());
    System.setProperty("app_name", theAppName);
    // W3C XML Schema validation (Hazelcast's XML configuration) by the JDK's factory, which takes the
    // XXE protection properties, rather than by the xercesImpl one (kept for the aseXML parser)
    System.getProperties().putIfAbsent("javax.xml.validation.SchemaFactory:http://www.w3.org/2001/XMLSchema",
        "com.sun.org.apache.xerces.internal.jaxp.validation.XMLSchemaFactory");

    // initialise a default timezone and locale
    TimeZone.setDefault(TimeZone.getTimeZone("Australia/Brisbane"));
    Locale.setDefault(Locale.ENGLISH);

    // set the main thread's name for easier identification
    Thread.currentThread().setName(theAppName + "-Main");
  }

  /**
   * Private method used for post config initialisation
   * 
   * @param c
   *          Configuration
   * @param startOptions
   *          Services to start
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
	private void initPostConfig(AppConfiguration c, ApplicationManagerStartupOptions startOptions) throws Exception {

    // Proxy properties are set only when both host and port are present, and the same proxy is
    // used for http and https.
    if (c.WebProxy != null && !Util.isBlank(c.WebProxy.WebProxyHost) && c.WebProxy.WebProxyPort != null) {
      System.setProperty("http.proxyHost", c.WebProxy.WebProxyHost);
      System.setProperty("http.proxyPort", c.WebProxy.WebProxyPort);
      System.setProperty("https.proxyHost", c.WebProxy.WebProxyHost);
      System.setProperty("https.proxyPort", c.WebProxy.WebProxyPort);
    }

    // see if we have any extensions to load
    if (!Util.isBlank(c.AppExtensionClass)) {
      // The value is a comma-separated list of class names, and blank entries are skipped. An
      // unknown class or failed construction aborts init, while later initialise failures are only
      // logged.
      for (String xExt : Util.getColumns(c.AppExtensionClass, ',')) {

        if (!Util.isBlank(xExt)) {
          ApplicationExtensionInt xI = (ApplicationExtensionInt) Class.forName(xExt).getDeclaredConstructor()
              .newInstance();
          itsExtensions.add(xI);
          Util_Logger.info(logger, "Added extension library " + xI.name() + " " + xI.version());
        }
      }

    }

    // The database pool comes before the web server, which adds a database status handler.
    if (startOptions.getStartDatabase()) {
      DbManager.initDbPool(c);
    }
    
    threadMonitor.getInstance().setAppDetails(c);

    AlertManager.configureAlert(c);

    if (startOptions.getStartAuthenticationManager() && c.Authentication != null)
      AuthenticationManager.getInstance().configure(c.Authentication);

    if (startOptions.getStartFileSystemMonitor() && c.FilesystemMonitor != null)
      FilesystemMonitor.getInstance().configure(c.FilesystemMonitor);
    
    if (startOptions.getStartDistributedMessaging() && c.DistributedMessaging != null) {
      DistributedMessagingManager dmm = DistributedMessagingManager.getInstance();
      dmm.init(c.DistributedMessaging);
      dmm.start();
    }
    
    if (c.LockManager != null)
      LockManager.getInstance().configure(c.LockManager);

    // Handlers are added before start. Authentication handlers are added only when authentication
    // is configured, and certificate management only when HTTPS or a certificate store is present.
    if (startOptions.getStartWebServer() && c.WebServer != null) {
      WebServer ws = WebServer.getInstance();
      ws.init(c.WebServer);

      // default handlers
      ws.addHandler(WebAPIServerStatus.class);

      if (c.WebServer.WebServiceCatalogEnable)
        ws.addHandler(WebAPIServicesCatalog.class);

      if (startOptions.getStartDatabase())
        ws.addHandler(WebAPIDatabaseStatus.class);

      ws.addHandler(WebAPIAppStatus.class);
      ws.addHandler(WebAPIAppConfiguration.class);
      ws.addHandler(WebAPIAppAbout.class);
      ws.addHandler(WebAPIFileSystemStatus.class);

      if (c.Authentication != null) {
        ws.addHandler(WebAPIAuthentication.class);
        ws.addHandler(WebAPIAuthorisation.class);
        ws.addHandler(WebAPIAuthenticationRoles.class);
        ws.addHandler(WebAPIAuthenticationUsers.class);
        ws.addHandler(WebAPIPasswordUpdate.class);
      }

      if (c.WebServer.HTTPS != null || c.CertificateStore != null)
        ws.addHandler(WebAPIWebCertificateManagement.class);

      ws.addHandler(WebAPIWebHMACKeyManagement.class);

      ws.start();
    }
    
    if (startOptions.getStartFileSystemManager()) {
      FilesystemManager mgr = FilesystemManager.getInstance();
      mgr.configure(itsAppName, itsAppVersion, itsConfigPrefix, c.FilesystemManager);
      mgr.start();
    }

    // initialise the application extensions
    if (itsExtensions != null) {
      for (ApplicationExtensionInt xExt : itsExtensions) {
        try {
          xExt.initialise();
        } catch (Exception e) {
          Util_Logger.errorNoRaise(logger, "Error initialising application extension " + xExt.name() + ": "
              + e.getMessage(), e);
        }
      }
    }

  }

  /**
   * Finalises initialisation of application
   * 
   * @param theApp
   *          Application
   */
  public void register(ApplicationInt theApp) {
    // The start order follows list order, which is the order in application_extension_class.
    itsApplication = theApp;

    // start the application extensions
    if (itsExtensions != null) {
      for (ApplicationExtensionInt xExt : itsExtensions) {
        try {
          xExt.start();
        } catch (Exception e) {
          Util_Logger.errorNoRaise(logger, "Error starting application extension " + xExt.name() + ": "
              + e.getMessage(), e);
        }
      }
    }

  }

  /**
   * Finalises initialisation of application and adds shutdown hook. To use a
   * signal handler set a system property called shutdownSignal to a comma
   * separated list of signal names.
   * 
   * @param theApp
   *          Application
   */
  public void registerWithShutdown(ApplicationInt theApp) {
    register(theApp);

    // With no shutdownSignal set, a JVM shutdown hook is used. Otherwise only the named signals
    // trigger shutdown. Signal names the platform does not support throw IllegalArgumentException.
    String xShutdownSignal = System.getProperty("shutdownSignal");

    if (Util.isBlank(xShutdownSignal)) {
      Util_Logger.debug(logger, "Adding runtime shutdown hook");
      Runtime.getRuntime().addShutdownHook(new ApplicationShutdown());
    } else {
      SignalHandlerImpl xSI = new SignalHandlerImpl();

      for (String xSignal : Util.getColumns(xShutdownSignal, ',')) {
        Util_Logger.debug(logger, "Adding shutdown handler for signal [" + xSignal + "]");
        Signal.handle(new Signal(xSignal), xSI);
      }
    }

  }

  /**
   * Returns application
   * 
   * @return Application
   */
  public ApplicationInt getApplication() {
    return itsApplication;
  }

  /**
   * Returns configuration for application
   * 
   * @return Configuration
   */
  public Properties getConfiguration() {
    // Throws NullPointerException if called before register.
    return itsApplication.getConfiguration();
  }

  /**
   * Shuts down application
   * 
   * @param theApp
   */
  public void shutdown(ApplicationInt theApp) {
    // Extensions stop first, then the monitor, web server and scheduler. The application stops
    // before the monitored threads are woken, and finaliseShutdown runs after that wake-up.
    // Messaging stops last. A null theApp skips only its own steps.
    Util_Logger.info(logger, "Shutting down " + itsAppName + " service");

    // shutdown the application extensions
    if (itsExtensions != null) {
      for (ApplicationExtensionInt xExt : itsExtensions) {
        try {
          xExt.stop();
        } catch (Exception e) {
          Util_Logger.errorNoRaise(logger, "Error stopping application extension " + xExt.name() + ": "
              + e.getMessage(), e);
        }
      }
    }

    // shutdown thread monitor
    threadMonitor.getInstance().stop();
    
    // shutdown the web server
    WebServer.getInstance().stop();

    // shutdown the job scheduler
    JobSchedulerManager.getInstance().stop();

    // shutdown the application
    if (theApp != null) {
      theApp.stop();
    }

    // wake up the monitored threads
    threadMonitor.getInstance().wakeUpThreads();

    if (theApp != null)
      theApp.finaliseShutdown();

    // shutdown the background fs manager
    FilesystemManager.getInstance().stop();

    // shutdown the distributed messaging manager
    DistributedMessagingManager.getInstance().stop();
    
    Util_Logger.info(logger, itsAppName + " stopped");

  }

  /**
   * Shuts down the application
   */
  public void shutdown() {
    shutdown(itsApplication);
  }

}
