package au.com.dorrodor.Common.Certificate;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Java.propertiesFileEntry;
import au.com.dorrodor.Common.Java.propertiesFileUpdater;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebServer;
import au.com.dorrodor.Common.Web.WebServerConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Command-line tool that picks a server or client keystore from a properties or XML configuration
 * and runs exactly one certificate action on it.
 */
public class AppCertificateManager {

    public static final String VERSION = "1.0.0"; 
    
    // Configuration parm for web server port
    private final static String PARAM_WEBSERVER_PORT = "web_server_port";
    // Configuration parm for instance identifier, which can be used for certificate
    private final static String PARAM_INSTANCE_IDENTIFIER = "instance_identifier";

    private static Logger logger = LoggerFactory.getLogger(AppCertificateManager.class);

    /**
     * Implement the List certificates request
     * @param theCertType The Certificate type
     */
    private static void listCertificates(CertificateManager certMgr, String theCertType)
    {
        certMgr.logCertificates(theCertType);
    }
    
    /**
     * Implement the remove certificate request
     * @param theCmd The command line
     * @throws Exception
     */
    private static void removeCertificate(CertificateManager certMgr, CommandLine theCmd) throws Exception
    {
        certMgr.removeCertificate(theCmd.getOptionValue("remove"));
    }
    
    /**
     * Update the properties file with key fields for a certificate
     * @param csc
     * @param thePropertiesFile
     * @param thePrefix
     * @param insertAfter
     * @throws Exception
     */
    private static void updatePropertiesFile(CertificateStoreConfig csc, String thePropertiesFile, String thePrefix, String insertAfter) throws Exception
    {
        // Update fields in the propeties file and change format
        propertiesFileUpdater fu = new propertiesFileUpdater();
        // The keystore type entry is inserted after the file entry, so the file entry must be
        // added first.
        List<propertiesFileEntry> updates = new ArrayList<propertiesFileEntry>();
        
        propertiesFileEntry fileEntry = new propertiesFileEntry();
        fileEntry.Name = thePrefix+"_https_keystore_file";
        fileEntry.Value = csc.KeyStoreFile;
        fileEntry.InsertAfter = insertAfter;
        updates.add(fileEntry);

        fileEntry = new propertiesFileEntry();
        fileEntry.Name = thePrefix+"_https_keystore_type";
        fileEntry.Value = csc.KeyStoreType;
        fileEntry.InsertAfter = thePrefix+"_https_keystore_file";
        updates.add(fileEntry);

        
        fu.run(thePropertiesFile,updates);        
    }
    
    /**
     * Implement the create certificate store command
     * @param theCmd The command line
     * @param theApplication The application name
     * @param theInstanceIdentifier The Web Server Instance Identifier
     * @param csc The Certificate Store Configuration
     * @param thePropertiesFile The properties file for config
     * @param thePrefix The property file prefix
     * @param theWebserverPort The Web Server Port
     * @throws Exception
     */
    private static void createCertificate(CertificateManager certMgr, CommandLine theCmd, String theApplication, String theInstanceIdentifier, 
                                          CertificateStoreConfig csc, String thePropertiesFile, String thePrefix, String theWebserverPort) throws Exception
    {
        // Get configuration
        if (Util.isBlank(theInstanceIdentifier))
        {
            throw new Exception("Missing configuration for "+PARAM_INSTANCE_IDENTIFIER+" in "+thePropertiesFile);
        }
        if (Util.isBlank(theWebserverPort))
        {
            throw new Exception("Missing configuration for "+PARAM_WEBSERVER_PORT+" in "+thePropertiesFile);            
        }
        
        // Get required parameters for specific action
        String validityOption = theCmd.getOptionValue("validity");
        // The integer check runs before the blank check. A missing -validity may therefore report
        // as invalid rather than missing, depending on Util.isInteger's handling of null.
        if (!Util.isInteger(validityOption))
        {
            throw new Exception("Invalid option -validity, parameter must be an integer");
        }
        if (Util.isBlank(validityOption))
        {
            throw new Exception("Missing option -validity to specify the certificate end in elapsed days");
        }
        int validityElapsedDays = Integer.parseInt(validityOption);
        
        String extendedInfo = theCmd.getOptionValue("ext",null);
    
        // Create the certificate
        certMgr.createCertificate(theApplication+"_"+theInstanceIdentifier+"_"+theWebserverPort+"_"+
                                  Util.dateToStr(new Date(), "yyyyMMddHHmmss"),validityElapsedDays,extendedInfo);
        
        // The keystore entries are written back only for a store generated by default. A
        // configured store leaves the properties file unchanged.
        if (csc.AllowToCreate)
        {
            // The new entries are placed after web_server_port for create, but after
            // instance_identifier for import.
            updatePropertiesFile(csc, thePropertiesFile, thePrefix, PARAM_WEBSERVER_PORT);
        }        
    }
    
    /**
     * Implement the import certificate command
     * @param theCmd Command line
     * @param csc The Certificate Store Configuration
     * @param thePropertiesFile The properties file for config
     * @param thePrefix The property file prefix
     * @throws Exception
     */
    private static void importCertificate(CertificateManager certMgr, CommandLine theCmd, CertificateStoreConfig csc, String thePropertiesFile, String thePrefix) throws Exception
    {
        String nm = theCmd.getOptionValue("import");
    
        // Get required parameters for specific action
        String alias = theCmd.getOptionValue("alias");
        if (Util.isBlank(alias))
        {
            throw new Exception("Missing option -alias to specify the certificate alias for import");
        }
        
        certMgr.importCertificate(nm,alias);
        if (csc.AllowToCreate)
        {
            updatePropertiesFile(csc, thePropertiesFile, thePrefix, PARAM_INSTANCE_IDENTIFIER);
        }
    }

    /**
     * Implement the importCertificateToChain command
     * @param theCmd The command line
     * @throws Exception
     */
    private static void importCertificateToChain(CertificateManager certMgr, CommandLine theCmd) throws Exception
    {
        String chainfiles = theCmd.getOptionValue("chain");
    
        // Get required parameters for specific action
        String alias = theCmd.getOptionValue("alias");
        if (Util.isBlank(alias))
        {
            throw new Exception("Missing option -alias to specify the certificate alias for import");
        }
        
        // -chain takes a comma-separated list of certificate files.
        certMgr.addCertificatesToChain(alias,Util.getList(chainfiles, ','));
    }

    /**
     * Import the response from a Root CA to a certificate signing request
     */
    private static void importCertificateSignRequestReply(CertificateManager certMgr, CommandLine theCmd) throws Exception
    {
        String replyFile = theCmd.getOptionValue("reply");
        
        // Get required parameters for specific action
        String alias = theCmd.getOptionValue("alias");
        if (Util.isBlank(alias))
        {
            throw new Exception("Missing option -alias to specify for importing cert signing request response");
        }
        
        certMgr.importCertificateSignRequestReply(alias,replyFile);     
    }
    
    /**
     * Implement the export certificate command
     * @param theCmd The command line
     * @throws Exception
     */
    private static void exportCertificate(CertificateManager certMgr, CommandLine theCmd) throws Exception
    {
        String nm = theCmd.getOptionValue("export");
    
        // Get required parameters for specific action
        String alias = theCmd.getOptionValue("alias");
        if (Util.isBlank(alias))
        {
            throw new Exception("Missing option -alias to specify for exporting a certificate");
        }
        
        certMgr.exportCertificate(alias,nm);
    }

    /**
     * Implement the create certificate signing request command
     * @param theCmd The command line
     * @throws Exception
     */
    private static void createCertificateSigningRequest(CertificateManager certMgr, CommandLine theCmd) throws Exception
    {
        String nm = theCmd.getOptionValue("certsignreq");
    
        // Get required parameters for specific action
        String alias = theCmd.getOptionValue("alias");
        if (Util.isBlank(alias))
        {
            throw new Exception("Missing option -alias to specify for exporting a certificate");
        }

        certMgr.createCertificateSigningRequest(alias,nm);
    }

    /**
     * Load the keystore parameters
     * @param thePropertiesFile The CertificateStore config file
     * @param isPropertiesConfig Is this a Properties file config
     * @param c The Application configuration, if in use
     * @param p The Properties, if in use
     * @param isServer Is this a Web Server specific certificate
     * @param thePrefix The prefix to use to load keys
     * @param theCmd The command line params
     * @param theCertType The Certificate Type
     * @param allowToCreateConfig Allow the config to be created and added to properties file
     */
    private static CertificateStoreConfig loadCertStoreConfig(String thePropertiesFile, boolean isPropertiesConfig, 
                                                              AppConfiguration c, Properties p, boolean isServer, 
                                                              String thePrefix, CommandLine theCmd, String theCertType,
                                                              boolean allowToCreateConfig) throws Exception
    {
        CertificateStoreConfig store = null;                    
        // Check if the storage details are included in the configuration to use for keystore
        if (isPropertiesConfig)
        {
            store = CertificateManager.loadConfigFromProperties(p,thePrefix);
        }
        else
        {
            // With XML configuration the store comes from the parsed config object, and the prefix
            // is used only in messages.
            store = isServer ? c.WebServer.HTTPS : c.CertificateStore;
        }
        
        // A null prefix gives unprefixed key names such as "https_keystore_file".
        String keyNm = thePrefix == null ? "" : thePrefix+"_";
        String certKeyStoreKey = keyNm+"https_keystore_file";
        String certStorePasswordKey = keyNm+"https_store_password";
        String certKeyPasswordKey = keyNm+"https_key_password";
        
        // A missing store is only tolerated for create or import with a properties file. Every
        // other action needs a configured keystore.
        if (store == null)
        {
            // there must be a keystore file defined for the operation to work
            if (allowToCreateConfig)
            {
                // Default keystore name is [properties file base name].cert_[cert type].[keystore type]
                store = new CertificateStoreConfig();
                store.AllowToCreate = true;
                File certificateStoreFile = new File(thePropertiesFile);
                // The default name is derived from the properties file name without its last
                // extension. For example, "app.properties", type "Server" and store type "JKS"
                // give "app.cert_server.jks". A file name without a dot makes lastIndexOf return
                // -1 and substring throw.
                store.KeyStoreFile = certificateStoreFile.getName().substring(0,certificateStoreFile.getName().lastIndexOf("."))+
                                     ".cert_"+theCertType.toLowerCase()+"."+
                                     store.KeyStoreType.toLowerCase();
                Util_Logger.info(logger,"Generated default name for keystore file ["+store.KeyStoreFile+"]");
            }
            else
            {
                throw new Exception("Missing definition for ["+certKeyStoreKey+"] in "+thePropertiesFile);
            }
        }                                              
        
        // Get the required keystore file name
        if (Util.isBlank(store.KeyStoreFile))
        {
            // The -keystore option is used only when the configuration names no keystore file. A
            // configured file takes precedence.
            store.KeyStoreFile = theCmd.getOptionValue("keystore");
        }
        else
        {
            Util_Logger.info(logger,"Using ["+certKeyStoreKey+"] from properties file");
        }
        
        if (Util.isBlank(store.KeyStoreFile))
        {
            throw new Exception("keystore parameter must be supplied as no definition for ["+certKeyStoreKey+"] in "+thePropertiesFile);
        }
                        
        if (!Util.isBlank(store.StorePassword))
        {
            Util_Logger.info(logger,"Using ["+certStorePasswordKey+"] from properties file");
        }
        if (!Util.isBlank(store.KeyPassword))
        {
            Util_Logger.info(logger,"Using ["+certKeyPasswordKey+"] from properties file");
        }
        
        return store;
    }

    /**
     * Command line tool to manage certificates in keystores
     * @param args Command line parameters
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        
        ApplicationManager appMgr = ApplicationManager.getInstance();
    
        try
        {
            // Form the options available on the command line
    
            Options options = new Options();
 
            OptionGroup gp = new OptionGroup();
            gp.setRequired(true);
            gp.addOption(new Option("s", "server", false, "Web Server keystore"));
            gp.addOption(new Option("c", "client", false, "Client keystore"));
            options.addOptionGroup(gp);
            
            gp = new OptionGroup();
            gp.setRequired(true);
            gp.addOption(new Option("l", "list", false, "List certificates"));
            gp.addOption(new Option("r", "remove", true, "Remove certificate from keystore"));
            gp.addOption(new Option("cr", "create", false, "Create certificate and add to keystore"));
            gp.addOption(new Option("i", "import", true, "Import certificate and add to keystore"));
            gp.addOption(new Option("ch", "chain", true, "Import certificate and add to chain in keystore"));
            gp.addOption(new Option("rp", "reply", true, "Import CA reply from certificate signing request"));
            gp.addOption(new Option("e", "export", true, "Export certificate to file"));
            gp.addOption(new Option("sr", "certsignreq", true, "Create certificate signing request"));
            options.addOptionGroup(gp);
            
            options.addOption("al","alias",true,"The alias of a certificate");
            options.addRequiredOption("ap","application",true,"The application name");
            options.addOption("cn","configuration",true,"The properties configuration file");
            options.addRequiredOption("d","defaultconfiguration",true,"The default properties configuration file");
            options.addOption("v","validity",true,"The validity days");
            options.addOption("k","keystore",true,"The keystore filename");
            options.addOption("x","ext",true,"The X509 extension attributes");
    
            CommandLineParser parser = new DefaultParser();
            CommandLine line = null;
            try {
                line = parser.parse(options, args);
            }
            catch (Exception e)
            {
                System.out.println(e.getMessage());
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp(AppCertificateManager.class.getName(), options);
                // The process exits here, so line is never null past this point.
                System.exit(1);
            }
            
            // The application
            String application = line.getOptionValue("application");
            
            // The configuration file, falling back to the default configuration file
            String defaultPropertiesFile = line.getOptionValue("configuration",line.getOptionValue("defaultconfiguration",null));
            // The configuration type is decided by extension alone. Anything other than
            // .properties or .xml is rejected below.
            boolean isPropertiesConfig = defaultPropertiesFile.toLowerCase().endsWith(".properties");
            boolean isXmlConfig = defaultPropertiesFile.toLowerCase().endsWith(".xml");
            
            // Start Application Context
            AppConfiguration config = null;
            if (isPropertiesConfig)
            {
                config = appMgr.init(defaultPropertiesFile, "AppCertificateManager", VERSION, application,
                                     AppCertificateManager.class, appMgr.buildStartOptions());
            }  
            else if (isXmlConfig)
            {
                config = appMgr.init("AppCertificateManager",VERSION,AppCertificateManager.class,
                                     defaultPropertiesFile,
                                     AppConfiguration.class,null,appMgr.buildStartOptions());
            }
            else
            {
                throw new Exception("Unsupported configuration file type ["+defaultPropertiesFile+"]");
            }
             
            Properties p = null;
            if (isPropertiesConfig)
            {
                p = Util.getPropertiesObject(defaultPropertiesFile);
            }
            // Without a properties file the identifier defaults to "WEB" and the port to "0".
            // Properties that are absent give null, which createCertificate rejects.
            String instanceIdentifier = p != null ? p.getProperty(PARAM_INSTANCE_IDENTIFIER) : "WEB";
            String webServerPort = p != null ? p.getProperty(PARAM_WEBSERVER_PORT) : "0";
            
            // Determine if the type is for a Web Server or Client
            boolean certTypeIsServer = false;
            boolean certTypeIsClient = false;
            if (line.hasOption("server"))
            {
                certTypeIsServer = true;
            }
            else if (line.hasOption("client"))
            {
                certTypeIsClient = true;
            }
            // Setup keystore based on Parent Certificate
            // Note for Create Certificate and Import Certificate a root certificate is not required
            // but is required for every other operation
            boolean allowToCreateConfig = false;
            // Only create and import may generate a keystore configuration, and only with a
            // properties file.
            if (line.hasOption("create") || line.hasOption("import"))
            {
                if (isPropertiesConfig)
                {
                    allowToCreateConfig = true; 
                }
            }
            
            // When -server is not given, -client is implied, because that option group is
            // required.
            String certType = "Trusted";
            // The Table prefix to use
            String prefix = "client";
            if (certTypeIsServer)
            {
                certType = "Server";   
                prefix = "web_server";
            }
            
            WebServerConfig webServerConfig = null;
            if (isPropertiesConfig)
            {
                webServerConfig = WebServer.loadConfigFromProperties(p);
            }
            else if (isXmlConfig)
            {
                webServerConfig = config.WebServer;
            }
            
            // If type is Web Server, ensure we can configure web server
            if (certTypeIsServer && webServerConfig.Port <= 0)
            {
                throw new Exception("Application is not configured to support web services, no definition for [web_server_port] in "+defaultPropertiesFile);
            }
            
            CertificateStoreConfig store = loadCertStoreConfig(defaultPropertiesFile, isPropertiesConfig, config, 
                                                                p, certTypeIsServer, prefix, line, certType,allowToCreateConfig);
                                       
            // Setup the certificate manager 
            CertificateManager certMgr = CertificateManager.getInstance();
            // The store must be set on the shared manager before any action runs.
            certMgr.setCertStoreConfig(store);
            
            if (line.hasOption("list"))
            {
                listCertificates(certMgr, certType);
            }
            else if (line.hasOption("remove"))
            {
                removeCertificate(certMgr, line);
            }
            else if (line.hasOption("create"))
            {
                createCertificate(certMgr, line, application, instanceIdentifier, store, defaultPropertiesFile, prefix, webServerPort);
            }
            else if (line.hasOption("import"))
            {
                importCertificate(certMgr, line, store, defaultPropertiesFile, prefix);
            }
            else if (line.hasOption("chain"))
            {
                // This check needs the explicit client flag, as certTypeIsServer alone would not
                // exclude other cases.
                if (!certTypeIsClient)
                {
                    throw new Exception("Chain option is only valid for a Client based keystore");
                }
                importCertificateToChain(certMgr, line);
            }
            else if (line.hasOption("reply"))
            {
                importCertificateSignRequestReply(certMgr, line);
            }
            else if (line.hasOption("export"))
            {
                exportCertificate(certMgr, line);
            }
            else if (line.hasOption("certsignreq"))
            {
                createCertificateSigningRequest(certMgr, line);
            }
                
        }
        catch (Exception ex)
        {
            // Errors are logged without rethrowing, so shutdown below always runs.
            Util_Logger.errorNoRaise(logger,"Error managing certificates: "+ex.getMessage(),ex);
        }
        
        appMgr.shutdown();
    }
}
