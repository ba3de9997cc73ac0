package au.com.dorrodor.Common.FileSystem;

import java.util.Date;

/** Represent an Oauth access token for accessing a google resource */
class GoogleOauthToken {

	/**
	 * This is the absolute time at which the token expires.
	 */
	public Date expiryDate;
	public String access_token;
	public String token_type;
	public long error_count;

}
