/*
 * Exercises IdentityProviderDB against a MariaDB database, db_auth, both through the
 * AuthenticationManager singleton and directly. setUp rebuilds the user, role and grant tables
 * once, seeds the PDR_ADMIN and VIEWER roles, and points the DbManager pool at the database.
 * config supplies an authorisation provider, a hexadecimal password key and a password rule. The
 * first test covers user creation, salted hashing, sign-in, authorisation and password change. The
 * second covers key checks, complexity, expiry warnings, the unsalted digest form and resets.
 */
package au.com.dorrodor.Common.Authentication;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.AppConfiguration;
import au.com.dorrodor.Common.Database.DatabaseConfig;
import au.com.dorrodor.Common.Database.DbHandlerMetadataManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IdentityProviderDBTest
{
  /** Grants every role the action asks for, as an application's provider would. */
  public static class Roles implements AuthorisationProviderInt
  {
    /**
     * Every context and action requires VIEWER, so a session passes READ only if its user was
     * granted VIEWER. A new mutable list is returned on each call.
     */
    public List<String> resolveRole(String theContext, AuthorisationActionEnum theAction)
    {
      return new ArrayList<>(List.of("VIEWER"));
    }

    public String resolveRolesToContext(String theKey, String theUser, String theAdminRole, List<IdentityRole> theRoles)
    {
      // The context is the user id unchanged.
      return theUser;
    }
  }

  static AuthenticationConfig config()
  {
    AuthenticationConfig ac = new AuthenticationConfig();
    ac.IdentityProvider = IdentityProviderDB.class.getName();
    ac.AuthorisationProvider = Roles.class.getName();
    // The key is 32 hexadecimal digits. The second test shows that a shorter key, or one with a
    // non-hex character, is refused.
    ac.PasswordEncryptionKey = "00112233445566778899AABBCCDDEEFF";
    // The rule means at least one digit and at least eight characters. For example, abcdefg1
    // passes, abcdefgh has no digit and abc1 is too short.
    ac.PasswordValidationRegex = "(?=.*[0-9]).{8,}";
    // A password expires 30 days after it was changed, and a warning starts 5 days before that.
    ac.PasswordExpiryDays = 30;
    ac.PasswordExpiryWarningDays = 5;
    return ac;
  }

  static IdentityPrincipal user(String theId, String thePassword, int theActive)
  {
    IdentityPrincipal ip = new IdentityPrincipal();
    ip.User_Id = theId;
    ip.Password = thePassword;
    ip.Is_Active = theActive;
    // Both dates are set to now, so a fresh user is neither expired nor inside the warning window.
    ip.CreationDate = new Date();
    ip.PasswordChangedDate = new Date();
    return ip;
  }

  @BeforeAll
  static void setUp() throws Exception
  {
    try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?user=root"); Statement s = c.createStatement())
    {
      s.execute("drop database if exists db_auth");
      s.execute("create database db_auth");
      s.execute("create table db_auth.PDR_MONITOR_USERS (USER_ID varchar(30) primary key, PASSWORD varchar(128), IS_ACTIVE int,"
                + " CREATION_DATE datetime, PASSWORD_CHANGED_DATE datetime)");
      s.execute("create table db_auth.PDR_MONITOR_ROLES (ROLE_ID varchar(30) primary key, IS_ACTIVE int)");
      // The composite key allows one grant row per user and role.
      s.execute("create table db_auth.PDR_MONITOR_USER_GRANTS (USER_ID varchar(30), ROLE_ID varchar(30), IS_ACTIVE int, primary key (USER_ID, ROLE_ID))");
      s.execute("insert into db_auth.PDR_MONITOR_ROLES values ('PDR_ADMIN', 1), ('VIEWER', 1)");
    }
    AppConfiguration app = new AppConfiguration();
    app.Database = new DatabaseConfig();
    app.Database.URL = "jdbc:mariadb://127.0.0.1:3306/db_auth?user=root";
    DbManager.initDbPool(app);
    // Cached table metadata is cleared, so column details are read from the freshly created
    // tables.
    DbHandlerMetadataManager.getInstance().clearCache();
  }

  @Test
  void usersLogInWithTheirHashedPasswordAndChangeIt() throws Exception
  {
    AuthenticationManager am = AuthenticationManager.getInstance();
    // The manager must be configured before createUser, because configure sets the provider, key
    // and rules that createUser uses.
    am.configure(config());
    IdentityPrincipal ann = user("ann", "secret123", 1);
    IdentityRole viewer = new IdentityRole();
    viewer.Role_Id = "VIEWER";
    viewer.Is_Active = 1;
    ann.Roles.add(viewer);
    am.createUser(ann);
    // Only ann is created active, so bob's later sign-in fails on being inactive, not on his
    // password.
    am.createUser(user("admin", "admin1234", 0));
    am.createUser(user("bob", "bobby1234", 0));
    am.createUser(user("cat", "secret123", 0));

    // the store holds a salted hash of the password, never the password, and not the same for the same password
    IdentityPrincipal stored = find(am.getUsers(), "ANN");
    assertNotEquals("secret123", stored.Password);
    assertNotEquals(find(am.getUsers(), "CAT").Password, stored.Password);
    // ADMIN stays active and keeps the admin role
    IdentityPrincipal admin = find(am.getUsers(), "ADMIN");
    assertEquals(1, admin.Is_Active);
    assertEquals("PDR_ADMIN", admin.Roles.get(0).Role_Id);

    // Signing in as Ann matches the stored id ANN, because ids are looked up regardless of case.
    IdentitySession session = am.authenticateUser("Ann", "secret123");
    assertNotNull(session.SessionKey);
    assertTrue(am.checkAuthorisation(session.SessionKey, "/api/x", false, "ctx", AuthorisationActionEnum.READ));
    // With the flag argument true, the same check is refused for this user.
    assertFalse(am.checkAuthorisation(session.SessionKey, "/api/x", true, "ctx", AuthorisationActionEnum.READ));
    // A failed sign-in returns a session whose SessionKey is null; it neither returns null nor
    // throws. The three cases are a wrong password, an inactive user and an unknown user.
    assertNull(am.authenticateUser("ann", "wrong1234").SessionKey);
    assertNull(am.authenticateUser("bob", "bobby1234").SessionKey);
    assertNull(am.authenticateUser("nobody", "secret123").SessionKey);

    // A change is refused when the new password breaks the rule or the old password is wrong. A
    // successful change returns a message that includes the new expiry.
    assertThrows(Exception.class, () -> am.updatePassword(session.SessionKey, "ann", "secret123", "short"));
    assertThrows(Exception.class, () -> am.updatePassword(session.SessionKey, "ann", "wrong1234", "longer1234"));
    assertTrue(am.updatePassword(session.SessionKey, "ann", "secret123", "longer1234").contains(", expires "));
    // A separate provider reloaded from the database proves the new hash was stored and the old
    // password no longer signs in.
    IdentityProviderDB provider = new IdentityProviderDB();
    provider.configure(config());
    provider.loadData();
    assertNotNull(provider.authenticateUser("ANN", "longer1234"));
    assertNull(provider.authenticateUser("ANN", "secret123"));
  }

  @Test
  void passwordRulesKeysAndExpiry() throws Exception
  {
    AuthenticationConfig ac = config();
    ac.PasswordEncryptionKey = "0011";
    assertThrows(Exception.class, () -> new IdentityProviderDB().configure(ac));
    ac.PasswordEncryptionKey = "0011223344556677889900112233445G";
    assertThrows(Exception.class, () -> new IdentityProviderDB().configure(ac));

    IdentityProviderDB provider = new IdentityProviderDB();
    provider.configure(config());
    assertTrue(provider.checkPasswordComplexityRules("abcdefg1"));
    assertFalse(provider.checkPasswordComplexityRules("abcdefgh"));
    assertFalse(provider.checkPasswordComplexityRules("abc1"));
    // createUser applies the complexity rule too.
    assertThrows(Exception.class, () -> provider.createUser(user("weak", "weak", 1)));

    provider.createUser(user("old", "oldpass123", 1));
    IdentityPrincipal old = find(provider.getUsers(), "OLD");
    assertNull(provider.getPasswordExpiryWarning(old));
    old.PasswordChangedDate = null;
    assertNull(provider.getPasswordExpiryWarning(old));
    // The password was changed 27 days ago, so expiry falls on day 30, 3 days away. That is inside
    // the 5-day window, so the warning is the expiry date, the change date plus 30.
    old.PasswordChangedDate = Util.dateOffset(new Date(), -27, Calendar.DATE);
    assertEquals(Util.dateOffset(old.PasswordChangedDate, 30, Calendar.DATE), provider.getPasswordExpiryWarning(old));
    assertNotNull(provider.authenticateUser("old", "oldpass123"));
    // a password stored unsalted, as the keyed SHA-256 digest, still signs in
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    // The unsalted form is a SHA-256 digest of the decoded key bytes followed by the password
    // bytes, stored as hex.
    md.update(Hex.decodeHex(config().PasswordEncryptionKey));
    old.Password = Hex.encodeHexString(md.digest("oldpass123".getBytes()));
    assertNotNull(provider.authenticateUser("old", "oldpass123"));
    // At 31 days the password is past its 30-day expiry, so sign-in returns null.
    old.PasswordChangedDate = Util.dateOffset(new Date(), -31, Calendar.DATE);
    assertNull(provider.authenticateUser("old", "oldpass123"));

    // A reset checks the rule first and fails for an unknown user. A successful reset lets the
    // user sign in with the new password.
    assertThrows(Exception.class, () -> provider.resetPassword("old", "nodigits"));
    assertThrows(Exception.class, () -> provider.resetPassword("ghost", "valid1234"));
    provider.resetPassword("old", "valid1234");
    assertNotNull(provider.authenticateUser("old", "valid1234"));
  }

  static IdentityPrincipal find(List<IdentityPrincipal> theUsers, String theId)
  {
    // The id must match exactly, and stored ids are upper case. A missing id throws, which fails
    // the test.
    return theUsers.stream().filter(u -> u.User_Id.equals(theId)).findFirst().orElseThrow();
  }
}
