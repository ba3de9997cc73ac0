/*
 * User record built from the users table. Roles starts as an empty list, so grants can be appended
 * without a null check; Password carries JsonExclude.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.JSON.JsonExclude;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// A user identity.
public class IdentityPrincipal
{
    public String User_Id;
    @JsonExclude
    public String Password;
    public int Is_Active;
    public Date CreationDate;
    public Date PasswordChangedDate;
    public List<IdentityRole> Roles;

    public IdentityPrincipal()
    {
        Roles = new ArrayList<IdentityRole>();
    }
}
