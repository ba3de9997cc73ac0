package au.com.dorrodor.Common.Application;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.DataVault.ApplicationDataVaultManager;
import au.com.dorrodor.Common.Java.Util;

import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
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
    ApplicationDataVaultManager.getInstance().configure(null);
  }

  @Test
  void settingsResolveFromThePropertiesFileVault() throws Exception
  {
    Path vault = dir.resolve("secrets.properties");
    Files.writeString(vault, "DB_PASSWORD=s3cret\nOTHER=o\n");
    Properties settings = new XProperties();
    settings.load(new StringReader("data_vaults=local\n"
                                   + "data_vault_local_provider=PROPERTIES_FILE\n"
                                   + "data_vault_local_reference=" + vault.toString().replace("\\", "/") + "\n"
                                   + "db_password=${vault:DB_PASSWORD}\n"
                                   + "db_url=jdbc:mariadb://${sys:t3.host}/pdr?user=${vault:OTHER}\n"
                                   + "missing=${vault:NONE}\n"));
    System.setProperty("t3.host", "127.0.0.1");

    // before the vaults are configured a vault value stays as written
    assertEquals("${vault:DB_PASSWORD}", settings.getProperty("db_password"));

    ApplicationDataVaultManager vaults = ApplicationDataVaultManager.getInstance();
    vaults.configure(ApplicationDataVaultManager.loadConfigFromProperties(settings));
    assertTrue(vaults.isEnabled());
    assertEquals("s3cret", Util.getProperty(settings, "db_password", null));
    assertEquals("jdbc:mariadb://127.0.0.1/pdr?user=o", settings.getProperty("db_url"));
    assertEquals("${vault:NONE}", settings.getProperty("missing"));

    assertNull(ApplicationDataVaultManager.loadConfigFromProperties(new Properties()));
    settings.setProperty("data_vault_local_reference", dir.resolve("none.properties").toString());
    assertThrows(Exception.class, () -> vaults.configure(ApplicationDataVaultManager.loadConfigFromProperties(settings)));
    settings.setProperty("data_vault_local_provider", "NO_SUCH_VAULT");
    assertThrows(Exception.class, () -> vaults.configure(ApplicationDataVaultManager.loadConfigFromProperties(settings)));
  }

  @Test
  void aCloudVaultCreatedFromSettingsAnswersAfterTheFirstVault() throws Exception
  {
    HttpServer conjur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    conjur.createContext("/", x ->
    {
      String path = x.getRequestURI().getRawPath();
      String auth = x.getRequestHeaders().getFirst("Authorization");
      String body = null;
      if (path.equals("/authn/acct/host%2Fapp/authenticate") && new String(x.getRequestBody().readAllBytes()).equals("api-key"))
        body = "session";
      else if (path.equals("/secrets/acct/variable/CLOUD_KEY")
               && ("Token token=\"" + Base64.getEncoder().encodeToString("session".getBytes()) + "\"").equals(auth))
        body = "from-conjur";
      byte[] out = (body == null ? "no" : body).getBytes(StandardCharsets.UTF_8);
      x.sendResponseHeaders(body == null ? 404 : 200, out.length);
      x.getResponseBody().write(out);
      x.close();
    });
    conjur.start();
    try
    {
      Path vault = dir.resolve("secrets.properties");
      Files.writeString(vault, "LOCAL_KEY=local\n");
      Properties settings = new XProperties();
      settings.setProperty("data_vaults", "local,cloud");
      settings.setProperty("data_vault_local_provider", "PROPERTIES_FILE");
      settings.setProperty("data_vault_local_reference", vault.toString());
      settings.setProperty("data_vault_cloud_provider", "CONJUR");
      settings.setProperty("data_vault_cloud_reference", "http://127.0.0.1:" + conjur.getAddress().getPort());
      settings.setProperty("data_vault_cloud_service_context", "acct");
      settings.setProperty("data_vault_cloud_auth_login", "host/app");
      settings.setProperty("data_vault_cloud_api_key", "api-key");
      settings.setProperty("data_vault_cloud_expiry_seconds", "60");
      settings.setProperty("both", "${vault:LOCAL_KEY}+${vault:CLOUD_KEY}");
      ApplicationDataVaultManager.getInstance().configure(ApplicationDataVaultManager.loadConfigFromProperties(settings));
      assertEquals("local+from-conjur", settings.getProperty("both"));

      settings.setProperty("data_vault_cloud_api_key", "wrong");
      assertThrows(Exception.class,
          () -> ApplicationDataVaultManager.getInstance().configure(ApplicationDataVaultManager.loadConfigFromProperties(settings)));
    }
    finally
    {
      conjur.stop(0);
    }
  }

  @Test
  void expressionsOfEachSourceAndTheirFailures() throws Exception
  {
    ConfigurationValueResolver resolver = new ConfigurationValueResolver();
    KeyManager.getInstance().loadKeyConfiguration();
    System.setProperty("t3.secret", Crypt.getInstance().encrypt("plain"));
    System.setProperty("t3.name", "x");

    assertEquals("a-plain-x", resolver.resolveValue("a-${sys:decrypt:t3.secret}-${sys:t3.name}", false));
    assertEquals(System.getenv("PATH"), resolver.resolveValue("${env:PATH}", false));
    assertEquals("d" + Util.dateToStr(new Date(), "yyyyMMdd"), resolver.resolveValue("d${date:today:yyyyMMdd}", false));
    assertEquals(Util.dateToStr(Util.dateOffset(new Date(), -2, java.util.Calendar.DATE), "yyyy-MM-dd"),
        resolver.resolveValue("${date:today-2:yyyy-MM-dd}", false));
    // resolution stops at the first expression that does not resolve
    assertEquals("x${sys:t3.none}${sys:t3.name}", resolver.resolveValue("${sys:t3.name}${sys:t3.none}${sys:t3.name}", false));
    assertEquals("${sys:t3.name", resolver.resolveValue("${sys:t3.name", false));
    assertEquals("${sys:decrypt:t3.name}", resolver.resolveValue("${sys:decrypt:t3.name}", false));

    // custom variables resolve through the override, and a cycle stops at the depth limit
    ConfigurationValueResolver custom = new ConfigurationValueResolver()
    {
      @Override
      public String resolveExternalVariable(String theName, int theLevel)
      {
        return theName.equals("loop") ? resolveValue("<${loop}>", false, theLevel) : null;
      }
    };
    assertEquals("<<<<<${loop}>>>>>", custom.resolveValue("${loop}", false));
  }
}
