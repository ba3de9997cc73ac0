package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// An active directory identity provider. Verifies integrity
// of login credentials against the directory and uses internal support
// in the identity provider base class to manage roles
// for the user.
public class IdentityProviderAD extends IdentityProviderBase
{
	private static Logger logger = LoggerFactory.getLogger(IdentityProviderAD.class);

	public IdentityProviderAD()
    { }

	public String getId()
	{
		return "ACTIVE_DIRECTORY";
	}

    /**
     * Passwords live in the directory, so password reset and update calls are no-ops in
     * AuthenticationManager.
     */
    public boolean managesPasswords()
    {
        return false;
    }

    @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
    public void configure(AuthenticationConfig ac) throws Exception
    {
        super.configure(ac);

        if (Util.isBlank(authConfig.ActiveDirectoryDomainName))
            throw new Exception("Missing parameter for ActiveDirectoryDomainName");
    }

    public String resetPassword(String Username, String theNewPassword) throws Exception
    {
        throw new java.lang.UnsupportedOperationException("Reset password not supported for Active Directory");
    }

	/**
	 * Credentials are checked by opening and closing a directory connection; the role and active
	 * flag come from the cached database users. A directory failure, an unknown user or an
	 * inactive user all give null.
	 */
	public IdentityPrincipal authenticateUser(String Username, String Password)
	{
        IdentityPrincipal user = null;

		try
        {
            ActiveDirectory.getConnection(Username, Password, authConfig.ActiveDirectoryDomainName).close();

            // User assumed to be authenticated if makes prior line without exception.
            
            user = identityConfig.Users.get(Username.toUpperCase().trim());
            if (user != null)
            {
                // User may pass an authentication check, but be flagged as inactive,
                //so if they are they need to get null returned
                if (Util.intToBoolean(user.Is_Active)) {
                    return user;
                }
                else {
                    user = null;
                }
            }
        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, "Error processing user login: " + e.getMessage(), e);
        }

		return user;
	}
}
