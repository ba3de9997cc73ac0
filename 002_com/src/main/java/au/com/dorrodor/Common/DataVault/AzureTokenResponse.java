package au.com.dorrodor.Common.DataVault;

/**
 * Managed identity token; expires_on is in epoch seconds.
 */
class AzureTokenResponse {
    String access_token;
    /**
     * Epoch seconds; as a Date this is new Date(expires_on * 1000L).
     */
    long expires_on;
}
