/*
 * Binds the shared cloud loader I/O behaviour to the protocol name "AZURE" and adds nothing else
 * to it.
 */
package au.com.dranedex.Pdr.Loader.IO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrLoaderDataIOAzure extends pdrLoaderDataIOCloudBase
  {
    private static Logger logger = LoggerFactory.getLogger (pdrLoaderDataIOAzure.class);
    
    public pdrLoaderDataIOAzure ()
      {
        super ("AZURE");
      }
  }
