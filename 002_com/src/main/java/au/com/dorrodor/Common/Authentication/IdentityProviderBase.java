/*
 * Shared identity-provider logic that caches users, roles and grants read from three database
 * tables named in the configuration. configure stores the config and checks the optional password
 * key. loadData must then run before getUsers or getRoles return anything but null. updateRoles
 * and createUser upsert through DbManager, commit and call loadData so the cache shows their
 * changes, while subclasses supply authentication and may override the password hooks.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// A base class for common functions required by most
// identity providers.
public abstract class IdentityProviderBase implements IdentityProviderInt
{
	private static Logger logger = LoggerFactory.getLogger(IdentityProviderBase.class);

    /**
     * Set by configure; every database method reads its schema and table names from it.
     */
    protected AuthenticationConfig authConfig;

    /**
     * Built by loadData and replaced whole, never edited in place by this class; null until the
     * first successful load.
     */
    protected AuthIdentityConfig identityConfig;

    @SuppressFBWarnings(value="EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
    public void configure(AuthenticationConfig ac) throws Exception
    {
        authConfig = ac;
		// A blank key is allowed. Otherwise the key must be exactly 32 characters long and pass
		// Util.isHex.
		if (!Util.isBlank(authConfig.PasswordEncryptionKey))
		{
			if (authConfig.PasswordEncryptionKey.length() != 32)
					throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");

				if (!Util.isHex(authConfig.PasswordEncryptionKey))
					throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
		}
    }

	/**
	 * Synchronized so that reloads from the cache task and from writes do not interleave. Users
	 * are keyed by their upper-cased, trimmed id, so ' jsmith ' becomes 'JSMITH'. Each grant is
	 * attached to its user through the same normalisation, and grants for unknown users are
	 * dropped.
	 */
	public synchronized void loadData()
	{
		Connection db = null;

		try 
		{
			db = DbManager.getDbConnection();

			String usersListOrdered = "select * from " + DbManager.getDbHandler().getTableReference(authConfig.DbSchema, authConfig.DbTableUsers);
			List<IdentityPrincipal> users = DbManager.selectObjects(db, IdentityPrincipal.class, authConfig.DbSchema, authConfig.DbTableUsers, usersListOrdered);

			String rolesListOrdered = "select * from " + DbManager.getDbHandler().getTableReference(authConfig.DbSchema, authConfig.DbTableRoles);
			List<IdentityRole> roles = DbManager.selectObjects(db, IdentityRole.class, authConfig.DbSchema, authConfig.DbTableRoles, rolesListOrdered);

			String grantsListOrdered = "select * from " + DbManager.getDbHandler().getTableReference(authConfig.DbSchema, authConfig.DbTableUserGrants);
			List<IdentityGrants> grants = DbManager.selectObjects(db, IdentityGrants.class, authConfig.DbSchema, authConfig.DbTableUserGrants, grantsListOrdered);

			AuthIdentityConfig _identityConfig = new AuthIdentityConfig();

			for (IdentityPrincipal user : users)
				_identityConfig.Users.put(user.User_Id.toUpperCase().trim(), user);

			for (IdentityGrants grant : grants)
			{
				IdentityPrincipal user = _identityConfig.Users.get(grant.User_Id.toUpperCase().trim());
				if (user != null)
					user.Roles.add(grant);
			}

			for (IdentityRole role : roles)
				_identityConfig.Roles.add(role);

			// Published only when fully built, so readers see either the old cache or the new one.
			// If any query fails, the catch leaves the previous cache in place.
			identityConfig = _identityConfig;

			Util_Logger.info(logger, "Loaded " + identityConfig.Users.size() + " users from database");
			Util_Logger.info(logger, "Loaded " + identityConfig.Roles.size() + " roles from database");
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, "Error loading user data from database: " + e.getMessage(), e);
		}
		finally 
		{
            DbManager.freeDbConnection(db);
        }
	}

	/**
	 * Returns the cached list itself rather than a copy, or null before the first load.
	 */
	public List<IdentityRole> getRoles()
    {
        List<IdentityRole> result = null;

        if (identityConfig != null)
            result = identityConfig.Roles;

        return result;
    }

    /**
     * Returns the per-role counts from upsertObjects, or null if the write fails. On success the
     * cache is reloaded, so getRoles sees the change.
     */
    public int[] updateRoles(List<IdentityRole> theRoles) throws Exception
    {
        int retval[] = null;

        Connection db = null;

        try 
		{
            db = DbManager.getDbConnection();
            retval = DbManager.upsertObjects(db, IdentityRole.class, authConfig.DbSchema, authConfig.DbTableRoles, theRoles);

			db.commit();

			loadData();
        }
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error creating new role: " + e.getMessage(), e);
        }
		finally 
		{
			DbManager.freeDbConnection(db);
        }

        return retval;
    }

    public List<IdentityPrincipal> getUsers()
    {
        List<IdentityPrincipal> results = null;

        if (identityConfig != null)
		{
            // A new list over the cached users, so callers can change the list without touching
            // the cache.
            results = new ArrayList<IdentityPrincipal>(identityConfig.Users.values());
		}

        return results;
    }

    /**
     * Hook for subclasses. createUser stores its result as the user's Password, and this base
     * version returns null.
     */
    protected String createNewUserPassword(String thUserId, String thePassword) throws Exception
    {
        return null;
    }

	// Password complexity rule support - the base provider does not have
	//direct password management capabilities so there are no rules to check,
	//however the capability is supported in the identity provider interface,
	//if testing for compliance just return true.
	public boolean checkPasswordComplexityRules(String thePassword)
	{
		return true;
	}
	
	// Password expiry support - the base provider does not have
	//direct password management capabilities so there are no expiry rules to check.
	public Date getPasswordExpiryWarning(IdentityPrincipal p)
	{
		return null;
	}
	
    /**
     * Normalises the id, turns each role into a grant bound to that id, and applies the ADMIN
     * rules. It then upserts the user and its grants on one connection, commits once and reloads
     * the cache. Failures go to Util_Logger.error and skip the commit.
     */
    public void createUser(IdentityPrincipal ip) throws Exception
    {
        if (ip != null)
        {
            // Normalise the principal id before it is used as the key
            ip.User_Id = ip.User_Id.toUpperCase().trim();

            ip.Password = createNewUserPassword(ip.User_Id, ip.Password);

            List<IdentityGrants> updated = new ArrayList<IdentityGrants>();

            for (IdentityRole r : ip.Roles)
            {
                IdentityGrants g = new IdentityGrants();
                g.Role_Id = r.Role_Id;
                g.Is_Active = r.Is_Active;
                g.User_Id = ip.User_Id;

                updated.add(g);
            }

            // The user with id ADMIN is always saved active and always holds an active AdminRole
            // grant. For example, 'admin' saved inactive with no roles is stored as 'ADMIN' with
            // Is_Active 1 and one added AdminRole grant set to 1.
            if (ip.User_Id.equalsIgnoreCase("ADMIN"))
            {
                if (Util.intToBoolean(ip.Is_Active) == false)
                {
                    ip.Is_Active = 1;

                    Util_Logger.warning(logger, "ADMIN user can not be set inactive, re-enabling ADMIN user before saving user record");
                }

                // Records whether the submitted roles already include AdminRole; if they don't,
                // one is appended below.
                boolean adminRolePresent = false;
                for (IdentityGrants grant : updated)
                    if (grant.Role_Id.equalsIgnoreCase(authConfig.AdminRole))
                    {
                        if (Util.intToBoolean(grant.Is_Active) == false)
                        {
                            grant.Is_Active = 1;

                            Util_Logger.warning(logger, 
                                                "Role [" 
                                                + authConfig.AdminRole 
                                                + "] can not be disabled for ADMIN user, re-enabling before saving user record");
                        }
                        adminRolePresent = true;
                    }

                if (!adminRolePresent)
                {
                    IdentityGrants g = new IdentityGrants();
                    g.Role_Id = authConfig.AdminRole;
                    g.Is_Active = 1;
                    g.User_Id = ip.User_Id;
    
                    updated.add(g);

                    Util_Logger.warning(logger, 
                                        "Role [" 
                                        + authConfig.AdminRole 
                                        + "] can not be removed from ADMIN user, adding before saving user record");
                }
            }

			Connection db = null;

			try 
			{
				db = DbManager.getDbConnection();
				DbManager.upsertObject(db, IdentityPrincipal.class, authConfig.DbSchema, authConfig.DbTableUsers, ip);
				DbManager.upsertObjects(db, IdentityGrants.class, authConfig.DbSchema, authConfig.DbTableUserGrants, updated);

				// Both upserts share this single commit.
				db.commit();

				loadData();
			}
			catch (Exception e)
			{
				Util_Logger.error(logger, "Error creating new user: " + e.getMessage(), e);
			}
			finally 
			{
				DbManager.freeDbConnection(db);
			}
        }
    }
}
