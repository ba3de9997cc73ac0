/*
 * Serves secrets from a local properties file that initialise loads once, with Reference as the
 * file path and a missing file causing an exception. getValue returns null before initialise, for
 * a blank key, or when the key is absent.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.Java.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ApplicationDataVaultProviderPropertiesFile implements ApplicationDataVaultProviderInt {

  private static final String ID = "PROPERTIES_FILE";

  private Properties p = null;
  
  public ApplicationDataVaultProviderPropertiesFile() {
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public void initialise(DataVault theConfig) throws Exception {
    // p is assigned before the file check, so after a failed initialise lookups search an empty
    // set instead of returning at the null check.
    this.p = new XProperties();
    File file = new File(theConfig.Reference);
    if (!file.exists()) {
      throw new Exception("Unable to find data vault properties file " + theConfig.Reference);
    }
    try (InputStream stream = new FileInputStream(file)) {
      p.load(stream);
    }
  }

  @Override
  public String getValue(String theKey) {
    if (p == null) {
      return null;
    }
    if (Util.isBlank(theKey)) {
      return null;
    }
    return p.getProperty(theKey);
  }
}
