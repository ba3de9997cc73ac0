package au.com.dorrodor.Common.Authentication;

import java.util.List;

// An interface defining the capabilities required to support
// resolution of access rights between a functional area of 
// the application (context) and an access action 
// (can read, write, delete) to a list of required identity 
// roles.
public interface AuthorisationProviderInt
{
    /**
     * Returns the roles, any one of which grants theAction in theContext; AuthenticationManager
     * appends the admin role to this list, so it must be mutable.
     */
    public List<String> resolveRole(String theContext, AuthorisationActionEnum theAction) throws Exception;
    /**
     * Produces the context description for a user's roles within a session.
     */
    public String resolveRolesToContext(String SessionKey, 
                                        String User_Id, 
                                        String AdminRole, 
                                        List<IdentityRole> theRoles) throws Exception;
}
