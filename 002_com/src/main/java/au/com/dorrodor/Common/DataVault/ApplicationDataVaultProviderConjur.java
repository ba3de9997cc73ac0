/*
 * Fetches secrets from a Conjur server over HTTP. initialise copies the account, base URL, login,
 * API key and expiry seconds from the DataVault settings, then authenticates at once and throws if
 * no token comes back. getToken posts the API key as plain text to the authenticate endpoint and
 * wraps the response body in a token that expires the configured number of seconds later. getValue
 * fetches a new token when none is held or the held one has expired. It then GETs the variable
 * with the token Base64-encoded in the Authorization header and returns the body, or null on any
 * failure.
 */
package au.com.dorrodor.Common.DataVault;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;
import au.com.dorrodor.Common.Web.WebClient;
import au.com.dorrodor.Common.Web.WebClientAuthNone;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebHelper;
import au.com.dorrodor.Common.Web.WebHttpResponse;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationDataVaultProviderConjur implements ApplicationDataVaultProviderInt {

  private static Logger logger = LoggerFactory.getLogger(ApplicationDataVaultProviderConjur.class);

  private static final String ID = "CONJUR";

  private DataVault Config;
  private ApplicationDataVaultToken Token;
  private String itsAccount;
  private String itsURL;
  private String itsAuthLogin;
  private String itsAuthAPIKey;
  private Integer itsExpirySeconds;

  public ApplicationDataVaultProviderConjur() {
  }

  @Override
  public String getId() {
    return ID;
  }

  @Override
  public void initialise(DataVault theConfig) throws Exception {
    if (Util.isBlank(theConfig.ServiceContext)) {
      Util_Logger.error(logger,
          "ServiceContext (Account) is not defined for Conjur Key Vault [" + theConfig.Name + "]");
    }
    if (Util.isBlank(theConfig.Reference)) {
      Util_Logger.error(logger, "URL reference is not defined for Conjur Key Vault [" + theConfig.Name + "]");
    }
    if (Util.isBlank(theConfig.AuthLogin)) {
      Util_Logger.error(logger, "AuthLogin is not defined for Conjur Key Vault [" + theConfig.Name + "]");
    }
    if (Util.isBlank(theConfig.API_Key)) {
      Util_Logger.error(logger, "API_Key is not defined for Conjur Key Vault [" + theConfig.Name + "]");
    }
    if (theConfig.ExpirySeconds == null) {
      Util_Logger.error(logger, "ExpirySeconds is not defined for Conjur Key Vault [" + theConfig.Name + "]");
    }

    this.Config = theConfig;
    this.itsAccount = theConfig.ServiceContext;
    this.itsURL = theConfig.Reference;
    this.itsAuthLogin = theConfig.AuthLogin;
    this.itsAuthAPIKey = theConfig.API_Key;
    this.itsExpirySeconds = theConfig.ExpirySeconds;

    // Authenticating here makes a vault with bad settings fail during initialise rather than on
    // the first lookup; getToken signals failure by returning null, not by throwing, hence the
    // null check.
    this.Token = getToken();
    if (this.Token == null) {
      throw new Exception("Failed to intialise Conjur Key Vault [" + this.Config.Name + "]");
    }
  }

  private ApplicationDataVaultToken getToken() {
    ApplicationDataVaultToken token = null;
    try {
      // Only the login is URL-encoded; the base URL and account are joined as given, so a base URL
      // ending in a slash yields a double slash in the path.
      String authUrl = itsURL + "/authn/" + itsAccount + "/" + WebHelper.encode(itsAuthLogin) + "/authenticate";
      Util_Logger.debug(logger, "Conjur authentication URL is : " + authUrl);
      // Both timeouts are 10 seconds, and no client auth provider is used because the API key sent
      // as the request body is the credential.
      WebHttpResponse response = new WebClient().setTimeoutConnectionSecs(10).setTimeoutTransferSecs(10)
          .setUseDefaultSSLContext(false).setAuthProvider(new WebClientAuthNone())
          .doPost(authUrl, null, WebContent.MediaType.TEXT_PLAIN, itsAuthAPIKey);
      // Any status other than 200 becomes an exception carrying the response body, so the catch
      // below logs it and the method returns null.
      if (response.ReturnCode != 200) {
        throw new Exception(response.Body);
      }
      // The expiry is computed locally from the fetch time rather than read from the server: with
      // ExpirySeconds 480, a token fetched at 10:00:00 counts as expired from 10:08:00.
      token = new ApplicationDataVaultToken(response.Body,
          Util.dateOffset(new Date(), itsExpirySeconds, Calendar.SECOND));
      Util_Logger.info(logger, "Successfully retrieved Conjur access token");
    } catch (Exception e) {
      // The exception is not rethrown, so token stays null and callers must check for it.
      Util_Logger.errorNoRaise(logger, "Error requesting access token for Conjur: " + e.getMessage(), e);
    }
    return token;
  }

  @SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by JSON serialisation")
  @Override
  public String getValue(String theKey) {
    String value = null;
    // Check token validity
    if (Token == null) {
      // A token that is missing, or one that has expired, is fetched again here. If that fails,
      // Token becomes null and the next call tries again.
      Token = getToken();
    } else if (Token.isExpired()) {
      Token = getToken();
    }
    if (Token == null) {
      Util_Logger.errorNoRaise(logger,
          "Unable to extract Conjur secret [" + theKey + "] as authorisation token is unavailable");
    } else {
      try {
        // Retrieve Conjur Key Vault value
        String url = itsURL + "/secrets/" + itsAccount + "/variable/" + WebHelper.encode(theKey);
        Util_Logger.debug(logger, "Conjur authentication URL is : " + url);
        // A new client is built for every lookup, with the same 10 second timeouts as
        // authentication.
        WebClient client = new WebClient().setTimeoutConnectionSecs(10).setTimeoutTransferSecs(10)
            .setUseDefaultSSLContext(false).setAuthProvider(new WebClientAuthNone());
        Map<String, String> map = new HashMap<>();
        map.put("Content-Type", "application/json");
        // The raw token text is Base64-encoded into the Token token="..." form; getBytes uses the
        // platform default charset.
        map.put("Authorization",
            "Token token=\"" + Base64.getEncoder().encodeToString(Token.getToken().getBytes()) + "\"");
        WebHttpResponse response = client.doGet(url, map);
        if (response.ReturnCode != 200) {
          throw new Exception(response.Body);
        }
        // The body is returned as received, with no parsing.
        value = response.Body;
      } catch (Exception e) {
        Util_Logger.errorNoRaise(logger, "Unable to extract Conjur secret [" + theKey + "]: " + e.getMessage(), e);
      }
    }

    // This trace is written even when value is null, so it does not indicate success.
    Util_Logger.trace(logger, "Resolved Conjur secret [" + theKey + "]");
    return value;
  }
}
