package au.com.dorrodor.Common.Application;

import java.util.Properties;

/**
 * Interface that should be implemented by all base applications
 */
public interface ApplicationInt {

  /**
   * Return application name
   * 
   * @return Application name
   */
  public String getAppName();

  /**
   * Return application version
   * 
   * @return Application version
   */
  public String getAppVersion();

  /**
   * Return application configuration
   * 
   * @return Application configuration
   */
  Properties getConfiguration();

  /**
   * Stop the application
   */
  void stop();
  
  /**
   * Finalise the application shutdown. Called after the application has been
   * stopped and the monitored threads have been woken up
   */
  void finaliseShutdown();

}
