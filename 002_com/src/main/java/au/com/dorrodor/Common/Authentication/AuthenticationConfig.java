/*
 * Authentication and authorisation settings, held in public fields and mapped by XStream to the
 * XML element Authentication. If the admin role or the user, role and grant table names are
 * missing, they fall back to fixed defaults.
 */
package au.com.dorrodor.Common.Authentication;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ObjectStreamException;

/**
 * Class AuthenticationConfig
 * User and role authentication configuration
 */
@XStreamAlias("Authentication")
@SuppressFBWarnings(
        value = "PA_PUBLIC_PRIMITIVE_ATTRIBUTE",
        justification = "Configuration class consumed by trusted code, encapsulation of properties is not really required")
public class AuthenticationConfig
{
  // Variables
  public String IdentityProvider;
  public String AuthorisationProvider;
  public String AdminRole;
  public String DbSchema;
  public String DbTableUsers;
  public String DbTableRoles;
  public String DbTableUserGrants;
  /**
   * This is a primitive int, so it reads 0 when not configured, unlike the nullable Integer
   * settings.
   */
  public int CacheExpiryTimeMins;
  public String PasswordEncryptionKey;
  public Integer MaxTokenLifeMins;
  public Integer TokenExpiryMins;
  public Integer TokenEvictionCycleMins;
  public String ActiveDirectoryDomainName;
  public String PasswordValidationRegex;
  public Integer PasswordExpiryDays;
  public Integer PasswordExpiryWarningDays;

  //
  // CONSTRUCTOR
  //

  public AuthenticationConfig()
  {
    setDefaultValues();
  }

  private void setDefaultValues()
  {
    if (AdminRole == null)
    {
      AdminRole = "PDR_ADMIN";
    }
    
    if (DbTableUsers == null)
    {
      DbTableUsers = "PDR_MONITOR_USERS";
    }
    
    if (DbTableRoles == null)
    {
      DbTableRoles = "PDR_MONITOR_ROLES";
    }
    
    if (DbTableUserGrants == null)
    {
      DbTableUserGrants = "PDR_MONITOR_USER_GRANTS";
    }
  }
  
  /**
   * XStream fills fields without running the constructor, so this hook applies the defaults again
   * after reading. Values already set are kept, because only null fields are filled.
   */
  protected Object readResolve() throws ObjectStreamException 
  {
    setDefaultValues();
    
    return this;
  }
  
}
