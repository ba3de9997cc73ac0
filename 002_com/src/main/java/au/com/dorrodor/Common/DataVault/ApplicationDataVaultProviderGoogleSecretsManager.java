/*
 * Reads secrets from Google Secret Manager using an access token obtained from the compute
 * metadata server. initialise stores the settings and fetches a token at once, throwing when none
 * is obtained. getToken handles only auth methods beginning with VMMI. It asks the metadata server
 * for the configured service account's token, and that response also sets the expiry. getValue
 * fetches a new token when none is held or it has expired. It then requests the latest version of
 * the key under the Reference prefix with a bearer token and Base64-decodes the payload, returning
 * null on any failure.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;
import au.com.dorrodor.Common.Web.WebRequestConfig;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationDataVaultProviderGoogleSecretsManager implements ApplicationDataVaultProviderInt {

  private static Logger logger = LoggerFactory.getLogger(ApplicationDataVaultProviderGoogleSecretsManager.class);

  private static final String ID = "GOOGLE_SECRETS_MANAGER";

  private static final String AUTH_METHOD_VMMI = "VMMI";

  private DataVault Config;
  private ApplicationDataVaultToken Token;

  public ApplicationDataVaultProviderGoogleSecretsManager() {
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public void initialise(DataVault theConfig) throws Exception {
    if (Util.isBlank(theConfig.Reference)) {
      Util_Logger.error(logger, "URL reference is not defined for Google Key Vault [" + theConfig.Name + "]");
    }
    if (Util.isBlank(theConfig.AuthMethod)) {
      Util_Logger.error(logger, "Auth Method is not defined for Google Key Vault [" + theConfig.Name + "]");
    }

    this.Config = theConfig;
    this.Token = getToken();
    if (this.Token == null) {
      throw new Exception("Failed to intialise Google Key Vault [" + this.Config.Name + "]");
    }
  }

  private ApplicationDataVaultToken getToken() {
    ApplicationDataVaultToken token = null;
    // The comparison upper-cases the setting, so "vmmi" or any value starting with VMMI matches.
    // Any other method only logs and returns null, which makes initialise throw.
    if (Config.AuthMethod.toUpperCase().startsWith(AUTH_METHOD_VMMI)) {
      HttpURLConnection connection = null;
      String serviceAccount = Util.isBlank(Config.ServiceContext, "default");
      try {
        URL theUrl = new URL(
            Util.isBlank(Config.MetadataURL, "http://metadata.google.internal") + "/computeMetadata/v1/instance/service-accounts/" + serviceAccount + "/token");
        connection = WebHelper.getHttpURLConnection(theUrl, "GET", new WebRequestConfig() {
          @Override
          public void configure(HttpURLConnection huc) {
            // The metadata server answers only requests that carry the Metadata-Flavor: Google
            // header.
            huc.setRequestProperty("Metadata-Flavor", "Google");
          }
        });
        WebHttpResponse response = WebHelper.readResponse(connection);
        if (response.ReturnCode != HttpURLConnection.HTTP_OK) {
          throw new Exception("HTTP Response code " + response.ReturnCode);
        }
        // expires_in is a lifetime in seconds, so a response with 3599 makes the token count as
        // expired just under an hour after this call.
        GoogleTokenResponse tokenResponse = JsonUtilities.fromJson(response.Body, GoogleTokenResponse.class);
        token = new ApplicationDataVaultToken(tokenResponse.access_token,
            Util.dateOffset(new Date(), tokenResponse.expires_in, Calendar.SECOND));
        connection.disconnect();
      } catch (Exception e) {
        Util_Logger.errorNoRaise(logger,
            "Error extracting managed identity token for Google Key Vault: " + e.getMessage(), e);
      } finally {
        // The finally block also closes the connection when the request or parsing fails part way.
        if (connection != null) {
          // Disconnect
          connection.disconnect();
        }
      }
    } else {
      Util_Logger.errorNoRaise(logger, "Detected unsupported Auth_Method [" + Config.AuthMethod
          + "] in Google Key Vault [" + Config.Name + "] configuration");
    }
    return token;
  }

  @SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by JSON serialisation")
  @Override
  public String getValue(String theKey) {
    String value = null;
    // Check token validity
    if (Token == null) {
      Token = getToken();
    } else if (Token.isExpired()) {
      Token = getToken();
    }
    if (Token == null) {
      Util_Logger.errorNoRaise(logger,
          "Unable to extract Google Key Vault secret [" + theKey + "] as authorisation token is unavailable");
    } else {
      HttpURLConnection connection = null;
      try {
        // Retrieve Google Key Vault value
        String apiKey = Util.isBlank(Config.API_Key, "DEFAULT_API_KEY");
        // The key is appended straight to Reference without URL-encoding, so Reference must end
        // with the separator before the secret name. For example, Reference
        // ".../projects/p/secrets/" and key "db" give
        // ".../secrets/db/versions/latest:access?key=..." with the API key or the fallback text in
        // the query.
        URL theUrl = new URL(Config.Reference + theKey + "/versions/latest:access?key=" + apiKey);
        // The configurer sets the headers on the connection before the request is sent. It reads
        // the Token field at that moment, so it uses the token refreshed above.
        connection = WebHelper.getHttpURLConnection(theUrl, "GET", new WebRequestConfig() {
          @Override
          public void configure(HttpURLConnection huc) {
            huc.setRequestProperty("Accept", "application/json");
            huc.setRequestProperty("Authorization", "Bearer " + Token.getToken());
          }
        });
        WebHttpResponse response = WebHelper.readResponse(connection);
        if (response.ReturnCode != HttpURLConnection.HTTP_OK) {
          throw new Exception("HTTP Response code " + response.ReturnCode);
        }
        // GoogleSecretResponse is filled by JSON mapping, so a response without payload raises an
        // exception that the catch below turns into a null result.
        GoogleSecretResponse secretResponse = JsonUtilities.fromJson(response.Body, GoogleSecretResponse.class);
        // Secret Manager returns the secret bytes Base64-encoded in payload.data; the decoded
        // bytes become a String in the platform default charset.
        value = new String(Base64.getDecoder().decode(secretResponse.payload.data));
        Util_Logger.info(logger,
            "Successfully extracted secret [" + theKey + "] from Google Key Vault [" + Config.Name + "])");
        connection.disconnect();
      } catch (Exception e) {
        Util_Logger.errorNoRaise(logger,
            "Unable to extract Google Key Vault secret [" + theKey + "]: " + e.getMessage(), e);
      } finally {
        if (connection != null) {
          // Disconnect
          connection.disconnect();
        }
      }
    }
    return value;
  }
}
