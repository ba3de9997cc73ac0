/*
 * Holds one shared Properties set for the process. getInstance returns the lazily created
 * singleton. configure either stores a ready Properties object or loads one from a classpath
 * resource, and the getProperty methods pass lookups to Util against whichever set was stored
 * last. A configure call must come before any lookup, since the properties stay null until then.
 */
package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class ConfigurationManager
 * Singleton
 */
@SuppressFBWarnings(
        value = "EI_EXPOSE_REP",
        justification = "Application configuration is consumed by trusted code")
public class ConfigurationManager
{
  // Variables
  private static Logger logger = LoggerFactory.getLogger(ConfigurationManager.class);
  private Properties itsConfig;

  // 
  // CONSTRUCTOR
  // 
  private ConfigurationManager()
  {
    // Singleton
  }

  private static class SingletonHolder 
  {
    private static ConfigurationManager instance = new ConfigurationManager();
  }

  public static ConfigurationManager getInstance()
  {
    return SingletonHolder.instance;
  }

  // 
  // PUBLIC METHODS
  //
  public void configure(Properties theConfig)
  {
    itsConfig = theConfig;
  }
  
  public void configure(String thePropertiesFile) throws ApplicationException
  {
    try
    {
      try (InputStream tmp = ClassLoader.getSystemResourceAsStream(thePropertiesFile))
      {
        itsConfig = new XProperties();
        itsConfig.load(tmp);
      }
    } 
    catch(Exception ex)
    {
      // Any load failure, including a missing resource, is only logged. By this point itsConfig
      // already holds the new XProperties, which may be empty or only partly filled.
      Util_Logger.error(logger, "Error reading properties file " + thePropertiesFile+ ": " + ex.getMessage(), ex);
    }
  }
  
  public String getProperty(String thePropName) throws IOException, ApplicationException
  {
    return Util.getProperty(itsConfig,thePropName);
  }
  
  public String getProperty(String thePropName, String theDefault)
  {
    return Util.getProperty(itsConfig,thePropName, theDefault);
  }

  public Properties getProperties()
  {
    return itsConfig;
  }
}
