/*
 * Per-session record, keyed by SessionKey and aged out by its Created and LastAccessed times.
 */
package au.com.dorrodor.Common.Authentication;

import java.util.Date;

class AuthenticationToken
{
    public String SessionKey;
    public IdentityPrincipal IssuedTo;
    public Date Created;
    public Date LastAccessed;
    public Date PasswordExpiryWarning;
}
