package au.com.dorrodor.Common.Authentication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class AuthIdentityConfig
 * Structured configuration of users and roles
 */
class AuthIdentityConfig
{
  //Variables
  public Map<String, IdentityPrincipal> Users;
  /**
   * Public and mutable; callers fill these collections directly.
   */
  public List<IdentityRole> Roles;

  //
  // CONSTRUCTOR
  //
  public AuthIdentityConfig()
  {
    // Users are keyed by name in a HashMap, so a duplicate name replaces the earlier entry.
    Users = new HashMap<String, IdentityPrincipal>();
    Roles = new ArrayList<IdentityRole>();
  }
  
}
