package au.com.dorrodor.Common.FileSystem;

/** Used for parsing Google Oauth JSON response */
class GoogleAuthResponse {
	/**
	 * Field names match the JSON keys of the token response.
	 */
	public String access_token;
	/**
	 * This is the token lifetime as returned by the response.
	 */
	public int expires_in;
	public String token_type;
}
