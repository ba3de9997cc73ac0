package au.com.dorrodor.Common.DataVault;

/**
 * Metadata server access token; expires_in is in seconds.
 */
class GoogleTokenResponse {
    String access_token;
    /**
     * Seconds from now, not an instant, e.g. 3599 means just under an hour.
     */
    int expires_in;
}
