/*
 * Builder of flags that tell ApplicationManager.init which services to start. Every flag starts
 * false, and each public method sets one flag to true and returns this for chaining, for example
 * buildStartOptions().startDatabase().startWebServer(). The protected getters are read by
 * ApplicationManager in the same package. No method clears a flag.
 */
package au.com.dorrodor.Common.Application;

public class ApplicationManagerStartupOptions {
  
  private boolean startDatabase = false;
  private boolean startWebServer = false;
  private boolean startDistributedMessaging = false;
  /**
   * The shorter init overload never sets this, so authentication is not configured on that path.
   */
  private boolean startAuthenticationManager = false;
  private boolean startFileSystemMonitor = false;
  private boolean startFileSystemManager = false;
  /**
   * init copies this into the certificate store's AllowToCreate.
   */
  private boolean createClientCertificateStore = false;
  
  /**
   * Also decides whether the web server gets the database status handler.
   */
  protected boolean getStartDatabase() {
    return startDatabase;
  }
  protected boolean getStartWebServer() {
    return startWebServer;
  }
  protected boolean getStartDistributedMessaging() {
    return startDistributedMessaging;
  }
  protected boolean getStartAuthenticationManager() {
    return startAuthenticationManager;
  }
  protected boolean getStartFileSystemMonitor() {
    return startFileSystemMonitor;
  }
  protected boolean getStartFileSystemManager() {
    return startFileSystemManager;
  }
  protected boolean getCreateClientCertificateStore() {
    return createClientCertificateStore;
  }
  
  public ApplicationManagerStartupOptions startDatabase() {
    startDatabase = true;
    return this;
  }
  public ApplicationManagerStartupOptions startWebServer() {
    startWebServer = true;
    return this;
  }
  public ApplicationManagerStartupOptions startDistributedMessaging() {
    startDistributedMessaging = true;
    return this;
  }
  public ApplicationManagerStartupOptions startAuthenticationManager() {
    startAuthenticationManager = true;
    return this;
  }
  public ApplicationManagerStartupOptions startFileSystemMonitor() {
    startFileSystemMonitor = true;
    return this;
  }
  public ApplicationManagerStartupOptions startFileSystemManager() {
    startFileSystemManager = true;
    return this;
  }
  public ApplicationManagerStartupOptions createClientCertificateStore() {
    createClientCertificateStore = true;
    return this;
  }
  
}
