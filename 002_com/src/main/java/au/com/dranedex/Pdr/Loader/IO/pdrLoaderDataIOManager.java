/*
 * Holds one instance per data IO protocol and, once configured, the single provider the loader
 * works with. The lone manager is built on the first getInstance call and registers four providers
 * keyed by upper-cased protocol name. configure asks the FilesystemManager for its internal
 * protocol, looks up that provider and configures it; until then getProvider() returns null.
 */
package au.com.dranedex.Pdr.Loader.IO;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderDataIOManager
  {
  private static Logger logger = LoggerFactory.getLogger(pdrLoaderDataIOManager.class);
  private Map<String, pdrLoaderDataIOInt> itsProviders;
  private pdrLoaderDataIOInt itsDataIO;

  private pdrLoaderDataIOManager()
    {
    itsProviders = new HashMap<>();
    // register providers
    registerProvider(new pdrLoaderDataIOFiles());
    registerProvider(new pdrLoaderDataIOAzure());
    registerProvider(new pdrLoaderDataIOAWS());
    registerProvider(new pdrLoaderDataIOGoogle());
    }

  /**
   * The holder defers building the manager until getInstance first touches it, and JVM class
   * initialisation makes that creation happen once.
   */
  private static class SingletonHolder
    {
    private static pdrLoaderDataIOManager instance = new pdrLoaderDataIOManager();
    }

  public static pdrLoaderDataIOManager getInstance()
    {
    return (SingletonHolder.instance);
    }

  public void registerProvider(pdrLoaderDataIOInt theProvider)
    {
    // Keys are upper-cased, so "aws" and "AWS" share a slot, and a second provider with the same
    // protocol replaces the first.
    itsProviders.put(theProvider.getProtocol().toUpperCase(), theProvider);
    }

  private pdrLoaderDataIOInt getProvider(String theProtocol) throws Exception
    {
    pdrLoaderDataIOInt pldioi = null;
    if (Util.isBlank(theProtocol))
      throw new Exception("Missing parameter theProtocol in pdrLoaderDataIOManager");

    pldioi = itsProviders.get(theProtocol.toUpperCase());
    // An unknown protocol is logged and yields null rather than an exception; only a blank one
    // throws.
    if (pldioi == null)
      Util_Logger.error(logger, "Unsupported IO provider protocol [" + theProtocol + "]");
    return pldioi;
    }

  @SuppressFBWarnings(value = "EI_EXPOSE_REP", justification = "Intended to be a factory class")
  public pdrLoaderDataIOInt getProvider()
    {
    return itsDataIO;
    }

  public void configure(Properties theConfig) throws Exception
    {
    itsDataIO = getProvider(FilesystemManager.getInstance().getInternalProtocol());
    itsDataIO.configure(theConfig);
    }

  }
