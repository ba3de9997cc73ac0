/*
 * Checks how configuration values resolve ${source:name} expressions. Sources covered are a
 * properties-file vault once vaults are configured, system properties, the environment, dates,
 * decryption and an overridden hook for custom names. The vault manager is a shared instance, so
 * each test turns it off afterwards.
 */
package au.com.dorrodor.Common.Application;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.Java.Util;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigurationValueResolverTest
{
  @TempDir
  Path dir;

  @AfterEach
  void disableVaults() throws Exception
  {
    // Passing null turns the vaults off again, so later tests see vault expressions unresolved.
    ApplicationDataVaultManager.getInstance().configure(null);
  }

  @Test
  void settingsResolveFromThePropertiesFileVault() throws Exception
  {
    Path vault = dir.resolve("secrets.properties");
    Files.writeString(vault, "DB_PASSWORD=s3cret\nOTHER=o\n");
    Properties settings = new XProperties();
    // Backslashes are replaced because Properties.load reads them as escapes and would strip them
    // from a Windows path.
    settings.load(new StringReader("data_vaults=local\n"
                                   + "data_vault_local_provider=PROPERTIES_FILE\n"
                                   + "data_vault_local_reference=" + vault.toString().replace("\\", "/") + "\n"
                                   + "db_password=${vault:DB_PASSWORD}\n"
                                   + "db_url=jdbc:mariadb://${sys:resolver.host}/pdr?user=${vault:OTHER}\n"
                                   + "missing=${vault:NONE}\n"));
    // Set after loading, which works because sys expressions are resolved when a value is read,
    // not when it is loaded.
    System.setProperty("resolver.host", "127.0.0.1");

    // before the vaults are configured a vault value stays as written
    assertEquals("${vault:DB_PASSWORD}", settings.getProperty("db_password"));

    ApplicationDataVaultManager vaults = ApplicationDataVaultManager.getInstance();
    vaults.configure(ApplicationDataVaultManager.loadConfigFromProperties(settings));
    assertTrue(vaults.isEnabled());
    // Once vaults are configured, reading db_password returns the vault value, and db_url resolves
    // a system property and a vault value in one string.
    assertEquals("s3cret", Util.getProperty(settings, "db_password", null));
    assertEquals("jdbc:mariadb://127.0.0.1/pdr?user=o", settings.getProperty("db_url"));
    // A vault name the file lacks is left as written.
    assertEquals("${vault:NONE}", settings.getProperty("missing"));

    assertNull(ApplicationDataVaultManager.loadConfigFromProperties(new Properties()));
    settings.setProperty("data_vault_local_reference", dir.resolve("none.properties").toString());
    // A vault file that does not exist makes configure throw, and so does the unknown provider
    // name below.
    assertThrows(Exception.class, () -> vaults.configure(ApplicationDataVaultManager.loadConfigFromProperties(settings)));
    settings.setProperty("data_vault_local_provider", "NO_SUCH_VAULT");
    assertThrows(Exception.class, () -> vaults.configure(ApplicationDataVaultManager.loadConfigFromProperties(settings)));
  }

  @Test
  void expressionsOfEachSourceAndTheirFailures() throws Exception
  {
    ConfigurationValueResolver resolver = new ConfigurationValueResolver();
    KeyManager.getInstance().loadKeyConfiguration();
    System.setProperty("resolver.secret", Crypt.getInstance().encrypt("plain"));
    System.setProperty("resolver.name", "x");

    // decrypt: turns the system property's encrypted value back into plain.
    assertEquals("a-plain-x", resolver.resolveValue("a-${sys:decrypt:resolver.secret}-${sys:resolver.name}", false));
    assertEquals(System.getenv("PATH"), resolver.resolveValue("${env:PATH}", false));
    assertEquals("d" + Util.dateToStr(new Date(), "yyyyMMdd"), resolver.resolveValue("d${date:today:yyyyMMdd}", false));
    assertEquals(Util.dateToStr(Util.dateOffset(new Date(), -2, java.util.Calendar.DATE), "yyyy-MM-dd"),
        resolver.resolveValue("${date:today-2:yyyy-MM-dd}", false));
    // resolution stops at the first expression that does not resolve
    assertEquals("x${sys:resolver.none}${sys:resolver.name}", resolver.resolveValue("${sys:resolver.name}${sys:resolver.none}${sys:resolver.name}", false));
    assertEquals("${sys:resolver.name", resolver.resolveValue("${sys:resolver.name", false));
    // x is not encrypted text, so decryption fails and the expression is kept.
    assertEquals("${sys:decrypt:resolver.name}", resolver.resolveValue("${sys:decrypt:resolver.name}", false));

    // custom variables resolve through the override, and a cycle stops at the depth limit
    ConfigurationValueResolver custom = new ConfigurationValueResolver()
    {
      @Override
      public String resolveExternalVariable(String theName, int theLevel)
      {
        // Passing theLevel on lets the resolver count how deeply each round is nested.
        return theName.equals("loop") ? resolveValue("<${loop}>", false, theLevel) : null;
      }
    };
    // Each round wraps one more <...> around ${loop}; five rounds run before the limit leaves the
    // innermost ${loop} as written.
    assertEquals("<<<<<${loop}>>>>>", custom.resolveValue("${loop}", false));
  }
}
