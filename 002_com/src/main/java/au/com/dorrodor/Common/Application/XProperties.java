package au.com.dorrodor.Common.Application;

import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;

import java.util.Properties;

/**
 * The properties type of the application's settings and key files. A value is read with its
 * ${...} expressions resolved (see ConfigurationValueResolver), the data vaults included once
 * they are configured.
 */
public class XProperties extends Properties
{
  private static final long serialVersionUID = 1L;

  @Override
  public String getProperty(String theKey)
  {
    // The value is resolved on every read, not stored resolved. Vault references are resolved only
    // once the vault manager reports it is enabled.
    return new ConfigurationValueResolver().resolveValue(super.getProperty(theKey),
        ApplicationDataVaultManager.getInstance().isEnabled());
  }
}
