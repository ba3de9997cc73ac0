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
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obtains a JWT token from the runtime environment and extracts a key:value pair
 * from the associated key vault. Only the specified key value is retrieved.
 * Supported authentication schemes are VMMI (Virtual Machine Managed Identity)
 * and CMI (Container Managed Identity, using the MSI_ENDPOINT and MSI_SECRET
 * environment variables).
 * In these schemes there is no requirement to supply service credentials (clientId, 
 * clientSecret etc). It is purely based on the runtime credentials of the associated
 * VM or container. The managed identity must be granted access to the vault.
 *
 */
public class ApplicationDataVaultProviderAzureKeyVault implements ApplicationDataVaultProviderInt {
    private static Logger logger = LoggerFactory.getLogger(ApplicationDataVaultProviderAzureKeyVault.class);
    private static final String ID = "AZURE_KEY_VAULT";
    private static final String AUTH_METHOD_VMMI = "VMMI";
    private static final String AUTH_METHOD_CMI = "CMI";
    
    private static final String CMI_ENV_MSI_ENDPOINT = "MSI_ENDPOINT";
    private static final String CMI_ENV_MSI_SECRET = "MSI_SECRET";
    
    private DataVault Config;
    private ApplicationDataVaultToken Token;

    private String msiEndpoint;
    private String msiSecret;

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public void initialise(DataVault theConfig) throws Exception {
        // Validate our config
        if (Util.isBlank(theConfig.Reference)) {
            // These checks only log. A null AuthMethod then throws at the equalsIgnoreCase call
            // below.
            Util_Logger.error(logger, "URL reference is not defined for Azure Key Vault ["+theConfig.Name+"]");
        }
        if (Util.isBlank(theConfig.AuthMethod)) {
            Util_Logger.error(logger, "Auth Method is not defined for Azure Key Vault ["+theConfig.Name+"]");
        }
        
        // The CMI endpoint and secret are read once at initialise; later environment changes are
        // not seen.
        if (theConfig.AuthMethod.equalsIgnoreCase(AUTH_METHOD_CMI)) {
            msiEndpoint = System.getenv(CMI_ENV_MSI_ENDPOINT);
            msiSecret = System.getenv(CMI_ENV_MSI_SECRET);
            
            if (Util.isBlank(msiEndpoint)) {
                Util_Logger.error(logger, "Unable to extract envionment variable [" + CMI_ENV_MSI_ENDPOINT + "] for Azure Key Vault [" + theConfig.Name + "]");
            }
            if (Util.isBlank(msiSecret)) {
                Util_Logger.error(logger, "Unable to extract envionment variable [" + CMI_ENV_MSI_SECRET + "] for Azure Key Vault [" + theConfig.Name + "]");
            }
        }

        // Get the bearer token
        Config = theConfig;
        Token = getToken();

        // Raise error if we failed to get the bearer token
        if (Token == null) {
            throw new Exception("Failed to intialise Azure Key Vault ["+Config.Name+"]");
        }
    }

    /**
     * Returns null on failure. AuthMethod must match VMMI or CMI exactly, ignoring case.
     */
    private ApplicationDataVaultToken getToken() {
        ApplicationDataVaultToken token = null;

            // Based on authentication method run the appropriate handler
            if (Config.AuthMethod.equalsIgnoreCase(AUTH_METHOD_VMMI)) {
                HttpURLConnection connection = null;
                try {
                    // Connect to the VMMI endpoint
                    connection = WebHelper.getHttpURLConnection(new URL(Util.isBlank(Config.MetadataURL, "http://169.254.169.254") + "/metadata/identity/oauth2/token?api-version=2018-02-01&resource=https%3A%2F%2Fvault.azure.net"), "GET", new WebRequestConfig() {
                        @Override
                        public void configure(HttpURLConnection huc) {
                            // The metadata service only answers requests that carry this header.
                            huc.setRequestProperty("Metadata", "true");
                        }
                    });
                    // Read the json response into an object
                    WebHttpResponse response = WebHelper.readResponse(connection);

                    // Raise error if we failed to get the token
                    if (response.ReturnCode != 200) {
                        throw new Exception("HTTP Response code " + response.ReturnCode);
                    }

                    // Extract the response object into a JSON object
                    AzureTokenResponse tokenResponse = JsonUtilities.fromJson(response.Body, AzureTokenResponse.class);

                    // Create a token object from this information
                    token = new ApplicationDataVaultToken(tokenResponse.access_token, new Date( tokenResponse.expires_on * 1000l));

                    // Disconnect
                    connection.disconnect();

                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, "Error extracting managed identity token for Azure Key Vault: " + e.getMessage(), e);

                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                
            } else if (Config.AuthMethod.equalsIgnoreCase(AUTH_METHOD_CMI)) {
                HttpURLConnection connection = null;
                try {
                    // Connect to the CMI endpoint
                    connection = WebHelper.getHttpURLConnection(new URL(msiEndpoint+"?api-version=2019-08-01&resource=https%3A%2F%2Fvault.azure.net"), "GET", new WebRequestConfig() {
                        @Override
                        public void configure(HttpURLConnection huc) {
                            // The identity secret from the environment authenticates this call in
                            // place of the Metadata header.
                            huc.setRequestProperty("X-IDENTITY-HEADER", msiSecret);
                        }
                    });
                    // Read the json response into an object
                    WebHttpResponse response = WebHelper.readResponse(connection);

                    // Raise error if we failed to get the token
                    if (response.ReturnCode != 200) {
                        throw new Exception("HTTP Response code " + response.ReturnCode);
                    }

                    // Extract the response object into a JSON object
                    AzureTokenResponse tokenResponse = JsonUtilities.fromJson(response.Body, AzureTokenResponse.class);

                    // Create a token object from this information
                    token = new ApplicationDataVaultToken(tokenResponse.access_token, new Date( tokenResponse.expires_on * 1000l));

                    // Disconnect
                    connection.disconnect();

                } catch (Exception e) {
                    Util_Logger.errorNoRaise(logger, "Error extracting managed identity token for Azure Key Vault: " + e.getMessage(), e);

                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                
            } else {
                Util_Logger.errorNoRaise(logger, "Detected unsupported Auth_Method [" + Config.AuthMethod + "] in Azure Key Vault ["+ Config.Name +"] configuration");
            }

            return token;
        }

    @Override
    @SuppressFBWarnings(value = "NP_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD", justification = "Objects populated by JSON serialisation")
    public String getValue(String theKey) {
        String secret = null;

        // Do we have a token
        if (Token == null) {
            // No - Try to obtain a bearer token
            Token = getToken();
            
        } else {
            // Is the token valid
            if (Token.isExpired()) {
                // No - Try to obtain a new bearer token
                Token = getToken();
            }
        }

        // Do we have a valid token
        if (Token == null) {
            Util_Logger.errorNoRaise(logger, "Unable to extract Azure Key Vault secret ["+theKey+"] as authorisation token is unavailable");
        } else {
            HttpURLConnection connection = null;
            try {
                // Connect to the key vault
                // URL builder e.g. https://keyvaultname.vault.azure.net/secrets/secretName?api-version=2016-10-01
                connection = WebHelper.getHttpURLConnection(new URL(Config.Reference + "/secrets/"+theKey+"?api-version=2016-10-01"), "GET", new WebRequestConfig() {
                    @Override
                    public void configure(HttpURLConnection huc) {
                        // The anonymous class reads the Token field when configure runs, not when
                        // it is created.
                        huc.setRequestProperty("Authorization", "Bearer " + Token.getToken());
                    }
                });
                
                // Read the json response into an object
                WebHttpResponse response = WebHelper.readResponse(connection);  
                // Raise error if we failed to get the secret
                if (response.ReturnCode != 200) {
                    throw new Exception("HTTP Response code " + response.ReturnCode);
                }                
                // Extract the response object into a JSON object
                AzureSecretResponse secretResponse = JsonUtilities.fromJson(response.Body, AzureSecretResponse.class);
                // Pull the required secret from this object
                secret = secretResponse.value;
                
                Util_Logger.info(logger, "Successfully extracted secret ["+theKey+"] from Azure Key Vault ["+Config.Name+"], value last updated "+
                        Util.dateToStr(new Date(secretResponse.attributes.updated * 1000l), "dd/MM/yyyy HH:mm:ss"));
                
                // Disconnect
                connection.disconnect();

            } catch (Exception e) {
                Util_Logger.errorNoRaise(logger, "Unable to extract Azure Key Vault secret ["+theKey+"]: " + e.getMessage(), e);

            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        return secret;
    }
}
