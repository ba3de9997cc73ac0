package au.com.dorrodor.Common.Authentication;

// A user-role assignment.
public class IdentityGrants extends IdentityRole
{
    /**
     * The user this role grant belongs to, stored alongside the inherited role fields.
     */
    public String User_Id;
}
