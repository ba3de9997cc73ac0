/*
 * Registers the shared cloud data IO behaviour under the protocol name GOOGLE, adding nothing to
 * its base.
 */
package au.com.dranedex.Pdr.Loader.IO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderDataIOGoogle extends pdrLoaderDataIOCloudBase
  {
  private static Logger logger = LoggerFactory.getLogger(pdrLoaderDataIOGoogle.class);

  public pdrLoaderDataIOGoogle()
    {
    super("GOOGLE");
    }

  }
