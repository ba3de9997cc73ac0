/*
 * Holds the combined configuration of the application, one public field per service.
 * ApplicationManager fills it from a properties file, or by XStream unmarshalling of the XML
 * element aliased as Config. A null section means it was absent or not loaded, and
 * ApplicationManager checks several of these for null before starting the matching service.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Alerting.AlertConfig;
import au.com.dorrodor.Common.Authentication.AuthenticationConfig;
import au.com.dorrodor.Common.Certificate.CertificateStoreConfig;
import au.com.dorrodor.Common.DataVault.DataVaultConfig;
import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Files.FilesystemMonitorConfig;
import au.com.dorrodor.Common.Jobs.LockManagerConfig;
import au.com.dorrodor.Common.Network.DistributedMessagingConfig;
import au.com.dorrodor.Common.Web.WebProxyConfig;
import au.com.dorrodor.Common.Web.WebServerConfig;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Properties;

/**
 * Class that holds the application's cumulative configuration settings
 */
@XStreamAlias("Config")
public class AppConfiguration {

  public String AppName;
  public String AppVersion;
  public Class AppClass;
  /**
   * Defaults to 3600 (60 * 60) when a new instance is built.
   */
  public int ThreadStatusReportingInterval = 60 * 60;
  public AlertConfig Alert;
  public DatabaseConfig Database;
  public WebServerConfig WebServer;
  public AuthenticationConfig Authentication;
  public String AppExtensionClass;
  public FilesystemMonitorConfig FilesystemMonitor;
  public DataVaultConfig DataVaults;
  public DistributedMessagingConfig DistributedMessaging;
  /**
   * The properties-file path of ApplicationManager.init stores the whole property set here and
   * later passes it to FilesystemManager.configure.
   */
  public Properties FilesystemManager;
  public WebProxyConfig WebProxy;
  public LockManagerConfig LockManager;
  public CertificateStoreConfig  CertificateStore;
  
  /**
   * Apply default values to missing configuration settings
   */
  public void applyDefaults() {
  }
  
}
