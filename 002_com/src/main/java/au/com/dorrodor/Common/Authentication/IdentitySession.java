/*
 * Carries a session key and the password expiry date for a login.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.Date;

public class IdentitySession
	{
	public String SessionKey;
	public Date PasswordExpiry;
	}
