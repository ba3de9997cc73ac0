/*
 * Keeps an in-memory registry of session tokens in one shared manager, sends login, password, user
 * and role requests to an identity provider, and sends access checks to an authorisation provider.
 * configure must run first. It reads the token timings, builds both providers by reflection from
 * class names, has the identity provider load its data, and starts daemon tasks that evict stale
 * tokens and reload that data. authenticateUser adds a token to the map and validateToken
 * refreshes its last-access time, while expireTokens and createUser remove tokens.
 * checkAuthorisation and the user-id lookups resolve a session key through the same map.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Orchestrates user authentication, tracks identity
// tokens, and enforces authorisation against the
// configured providers.
public class AuthenticationManager
{
    private static Logger logger = LoggerFactory.getLogger(AuthenticationManager.class);

    /**
     * Live sessions keyed by SessionKey. A ConcurrentHashMap lets the eviction thread iterate
     * while request threads add and look up tokens, without ConcurrentModificationException.
     */
    private Map<String, AuthenticationToken> Tokens = new ConcurrentHashMap<String, AuthenticationToken>();
    private SecureRandom random = new SecureRandom();

    /**
     * Minutes, set by configure. A null config value falls back to 1440 for total life, 60 for
     * inactivity and 5 for the eviction cycle.
     */
    private int MaxTokenLifeMins;
    private int TokenExpiryMins;
    private int TokenEvictionCycleMins;
    private IdentityProviderInt IdentityProvider;
    private AuthorisationProviderInt AuthorisationProvider;
    /**
     * checkAuthorisation always accepts this role, and it is passed to the authorisation provider
     * when resolving contexts.
     */
    private String AdminRole;

    private AuthenticationManager() 
    { }

    /**
     * Holder idiom: the JVM initialises this class, and so builds the instance, on the first
     * getInstance call, and does so exactly once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static AuthenticationManager instance = new AuthenticationManager();
    }

    public static AuthenticationManager getInstance() 
    {
        return SingletonHolder.instance;
    }

    public void configure(AuthenticationConfig ac) throws Exception
    {
        Util_Logger.info(logger, "Initialising authentication manager");

        MaxTokenLifeMins = ac.MaxTokenLifeMins == null?1440:ac.MaxTokenLifeMins.intValue();
        TokenExpiryMins = ac.TokenExpiryMins == null?60:ac.TokenExpiryMins.intValue();
        TokenEvictionCycleMins = ac.TokenEvictionCycleMins == null?5:ac.TokenEvictionCycleMins.intValue();

        // The class name must name a type with an accessible no-argument constructor that
        // implements IdentityProviderInt. Otherwise reflection or the cast throws, and configure
        // stops before any task is scheduled.
        IdentityProvider = (IdentityProviderInt)Class.forName(ac.IdentityProvider).getDeclaredConstructor().newInstance();
        IdentityProvider.configure(ac);
        IdentityProvider.loadData();

        // The authorisation provider is only constructed here; it is given no configuration.
        AuthorisationProvider = (AuthorisationProviderInt)Class.forName(ac.AuthorisationProvider).getDeclaredConstructor().newInstance();

        AdminRole = ac.AdminRole;

        // Establish the scheduled task for triggering the expiration
        //of expired session tokens.
        Executors.newScheduledThreadPool(1, new ThreadFactory() 
        {
            public Thread newThread(Runnable r) 
            {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setName("AUTHENTICATION_TOKEN_MANAGER");
                // Daemon threads do not keep the JVM alive at shutdown.
                thread.setDaemon(true);
                return thread;
            }
        }).scheduleWithFixedDelay(new Runnable() 
        {
            public void run() 
            {
                // The first run comes one minute after configure. Later runs come
                // TokenEvictionCycleMins minutes after the previous run finishes, because
                // scheduleWithFixedDelay measures the gap from completion.
                AuthenticationManager.getInstance().expireTokens();
            }
        }, 1, TokenEvictionCycleMins, TimeUnit.MINUTES);

        // Establish the scheduled task to enforce reload of the identity
        //provider to ensure user cache is kept fresh. If no cache then
        //this is not required.
        if (ac.CacheExpiryTimeMins > 0)
        {
            Executors.newScheduledThreadPool(1, new ThreadFactory() 
            {
                public Thread newThread(Runnable r) 
                {
                    Thread thread = Executors.defaultThreadFactory().newThread(r);
                    thread.setName("IDENTITY_CACHE_MANAGER");
                    thread.setDaemon(true);
                    return thread;
                }
            }).scheduleWithFixedDelay(new Runnable() 
            {
                public void run() 
                {
                    // Reloads users, roles and grants on the same fixed-delay schedule, so
                    // database edits reach the cache without a restart.
                    AuthenticationManager.getInstance().IdentityProvider.loadData();
                }
            }, 1, ac.CacheExpiryTimeMins, TimeUnit.MINUTES);
        }
        else
            Util_Logger.warning(logger, "Missing Authenticaton configuration parameter CacheExpiryTimeMins, user cache will never expire");
    }

    public boolean isEnabled()
    {
        // True once configure has constructed the identity provider, even if that provider's own
        // configure then threw.
        return IdentityProvider != null;
    }

    private AuthenticationToken createToken(IdentityPrincipal theUser)
    {
        AuthenticationToken token = new AuthenticationToken();

        token.IssuedTo = theUser;
        token.Created = new Date();
        token.LastAccessed = token.Created;
        // 128 random bits as an unsigned hex string, upper-cased. BigInteger.toString drops
        // leading zeros, so a key has at most 32 characters; a value of 255 would give FF.
        token.SessionKey = (new BigInteger(128, random).toString(16)).toUpperCase();
        token.PasswordExpiryWarning = IdentityProvider.getPasswordExpiryWarning(theUser);

        Tokens.put(token.SessionKey, token);

        return token;
    }

    
    /**
     * Collects expired tokens first and removes them afterwards, so the loop never sees its own
     * removals. The continue makes sure a token that is both too old and idle is logged and listed
     * only once.
     */
    private void expireTokens()
    {
        Util_Logger.info(logger, "Validating authentication token registry");

        List<AuthenticationToken> ExpiredTokens = new ArrayList<AuthenticationToken>();

        Date now = new Date();

        for (AuthenticationToken token : Tokens.values())
        {
            // Each token has two deadlines: one offset from Created by MaxTokenLifeMins, which
            // catches tokens kept alive by use, and one offset from LastAccessed by
            // TokenExpiryMins, which catches idle ones.
            Date EvictionTime = Util.dateOffset(token.Created, this.MaxTokenLifeMins, Calendar.MINUTE);
            Date InactionExpiryTime = Util.dateOffset(token.LastAccessed, this.TokenExpiryMins, Calendar.MINUTE);

            if (now.after(EvictionTime))
            {
                Util_Logger.info(logger, "Expiring token issued to user " 
                                            + token.IssuedTo.User_Id 
                                            + ", maximum token life exceeded");

                ExpiredTokens.add(token);
                continue;
            }

            if (now.after(InactionExpiryTime))
            {
                Util_Logger.info(logger, "Expiring token issued to user " 
                                            + token.IssuedTo.User_Id 
                                            + ", token inactivity");

                ExpiredTokens.add(token);
            }
        }

        // Only the matching block in createUser also locks Tokens; the put and get calls elsewhere
        // do not take this lock.
        synchronized (Tokens)
        {
            for (AuthenticationToken token : ExpiredTokens)
                Tokens.remove(token.SessionKey);
        }
    }

    /**
     * Never returns false. A known key refreshes LastAccessed, which resets the inactivity
     * deadline, and an unknown key throws.
     */
    public boolean validateToken(String theSessionKey) throws Exception
    {
        int i = 0;

        AuthenticationToken token = Tokens.get(theSessionKey);

        if (token != null)
        {
            token.LastAccessed = new Date();
            return true;
        }
        else
            throw new Exception("Invalid token");
    }

    /**
     * Returns null for an unknown or already expired key. It leaves LastAccessed unchanged, so
     * authorisation checks do not extend a session.
     */
    private AuthenticationToken getTokenDetail(String theSessionKey) throws Exception
    {
        return Tokens.get(theSessionKey);
    }

    /**
     * Returns null and does nothing when the provider does not manage passwords. It checks no
     * session and no old password; updatePassword does those checks before calling it.
     */
    public String resetPassword(String Username, String NewPassword) throws Exception
    {
        String ResetPassword = null;

        if (IdentityProvider.managesPasswords())
        {
            Util_Logger.info(logger, "Resetting password for user [" + Username + "]");

            ResetPassword = IdentityProvider.resetPassword(Username, NewPassword);
        }

        return ResetPassword;
    }

    /**
     * Each check throws on failure, in this order: the session exists, its owner matches Username
     * ignoring case, OldPassword authenticates, and NewPassword passes the provider's complexity
     * rules. Only then is the reset delegated, and any error from the reset is replaced by a
     * generic message without its cause.
     */
    public String updatePassword(String theSessionKey, String Username, String OldPassword, String NewPassword) throws Exception
    {
        String UpdatePassword = null;

        if (IdentityProvider.managesPasswords())
        {
            AuthenticationToken	TokenDetail = getTokenDetail(theSessionKey);
            if (TokenDetail == null)
                throw new Exception("Invalid session");

            if (!TokenDetail.IssuedTo.User_Id.equalsIgnoreCase(Username))
                throw new Exception("Password update rejected, username does not match session");

            IdentityPrincipal	IssuedToCheck = IdentityProvider.authenticateUser(Username, OldPassword);
            if (IssuedToCheck == null)
                throw new Exception("Password update rejected, existing credentials are invalid");

            if (IdentityProvider.checkPasswordComplexityRules(NewPassword) == false)
                throw new Exception("Password update rejected, password does not meet complexity rules");

            try
            {
                UpdatePassword = resetPassword(Username, NewPassword);
            }
            catch (Exception e)
            {
                throw new Exception("Password update failed due to system error");
            }
        }

        return UpdatePassword;
    }

    /**
     * A wrong password does not throw; the returned session just has a null SessionKey, which
     * callers must check. Provider exceptions are logged and rethrown.
     */
    public IdentitySession authenticateUser(String Username, String Password) throws Exception
    {
        Util_Logger.info(logger, "Received login request for user " + Username);

        IdentitySession Session = new IdentitySession();

        try
        {
            IdentityPrincipal IssuedTo = IdentityProvider.authenticateUser(Username, Password);
            if (IssuedTo != null)
            {
                AuthenticationToken token = createToken(IssuedTo);
                Session.SessionKey = token.SessionKey;
                Session.PasswordExpiry = IdentityProvider.getPasswordExpiryWarning(IssuedTo);

                Util_Logger.info(logger, "Successfully logged in user " + Username + ", issued token");
            }
            else
                Util_Logger.warning(logger, "Failed login attempt for user " + Username);
        }
        catch (Exception e)
        {
            Util_Logger.warning(logger, "Error processing login attempt for user " + Username + ": " + e.getMessage(), e);
            throw e;
        }

        return Session;
    }

    public List<IdentityRole> getRoles()
    {
        return IdentityProvider.getRoles();
    }

    public String getProviderId()
    {
        return IdentityProvider.getId();
    }

    /**
     * A positive count logs the role as updated and anything else logs it as inserted. results[i]
     * is paired with theRoles.get(i), so the counts must follow input order. A null result logs
     * nothing.
     */
    public void updateRoles(List<IdentityRole> theRoles) throws Exception
    {
        int results[] = IdentityProvider.updateRoles(theRoles);
        if (results != null)
        {
            for (int i=0;i<results.length;i++)
            {
                if (results[i] > 0)
                    Util_Logger.info(logger, "Updated role " + theRoles.get(i).Role_Id);
                else
                    Util_Logger.info(logger, "Inserted role " + theRoles.get(i).Role_Id);
            }
        }
    }

    public List<IdentityPrincipal> getUsers()
    {
        return IdentityProvider.getUsers();
    }

    /**
     * Dates from an existing user with the same id, ignoring case, are carried over so that
     * re-saving keeps them. If no CreationDate results, the user gets the current time, and also
     * gets a PasswordChangedDate if the provider manages passwords.
     */
    public void createUser(IdentityPrincipal ip) throws Exception
    {
        if (ip != null)
        {
            for (IdentityPrincipal check : IdentityProvider.getUsers())
            {
                if (ip.User_Id.equalsIgnoreCase(check.User_Id))
                {
                    ip.CreationDate = check.CreationDate;
                    ip.PasswordChangedDate = check.PasswordChangedDate;
                }
            }

            if (ip.CreationDate == null)
            {
                ip.CreationDate = new Date();
                if (IdentityProvider.managesPasswords())
                    ip.PasswordChangedDate = new Date();
            }

            int count = 0;

            IdentityProvider.createUser(ip);

            if (ip.Roles != null) 
            {
                for (IdentityRole role : ip.Roles) 
                {
                    if (Util.intToBoolean(role.Is_Active))
                        count++;
                }
            }

            Util_Logger.info(logger, 
                            "Saved user " 
                            + ip.User_Id 
                            + " [" + (Util.intToBoolean(ip.Is_Active)?"Active":"Inactive") + "] with " 
                            + count + " active roles");

            // All sessions of the saved user are dropped, so changes to active state or roles take
            // effect from the next login.
            List<AuthenticationToken> toExpire = new ArrayList<AuthenticationToken>();

            for (AuthenticationToken token : Tokens.values())
            {
                if (token.IssuedTo.User_Id.equalsIgnoreCase(ip.User_Id))
                    toExpire.add(token);
            }

            synchronized (Tokens)
            {
                for (AuthenticationToken token : toExpire)
                    Tokens.remove(token.SessionKey);
            }
        }
    }

    /**
     * True at the first active role of the owner that matches any required name, ignoring case. No
     * roles, no active roles or a null required list give false.
     */
    private boolean checkRoles(List<String> requiredRoles, AuthenticationToken at)
    {
        if (at.IssuedTo.Roles != null)
        {
            for (IdentityRole role : at.IssuedTo.Roles)
            {
                if (!Util.intToBoolean(role.Is_Active))
                    continue;

                if (requiredRoles != null)
                {
                    for (String r : requiredRoles)
                        if (r.equalsIgnoreCase(role.Role_Id))
                            return true;
                }
            }
        }

        return false;
    }

    /**
     * Starts false, and stays false for an unknown session or any exception. With AdminAccessOnly
     * the list holds only AdminRole; otherwise AdminRole is appended to the provider's roles, so
     * an admin passes every check. theResource appears only in the denial message.
     */
    public boolean checkAuthorisation(String theSessionKey, String theResource, boolean AdminAccessOnly, String theContext, AuthorisationActionEnum theAction)
    {
        boolean granted = false;

        try 
        {
            List<String> requiredRoles = new ArrayList<String>();

            if (AdminAccessOnly == false)
                requiredRoles = AuthorisationProvider.resolveRole(theContext, theAction);

            requiredRoles.add(AdminRole);

            AuthenticationToken token = getTokenDetail(theSessionKey);
            if (token != null)
            {
                granted = checkRoles(requiredRoles, token);
                if (granted == false)
                    Util_Logger.warning(logger, "Denied access to [" + token.IssuedTo.User_Id + "] to resource [" + theResource + "]");
            }

        }
        catch (Exception e)
        {
            Util_Logger.errorNoRaise(logger, "Unable to perform authorisation: " + e.getMessage(), e);
        }

        return granted;
    }

    /**
     * Expects a live session key and returns a new String copy of the owner's id.
     */
    public String getdUserId(String theSessionKey) throws Exception
    {
        AuthenticationToken token = getTokenDetail(theSessionKey);

        return new String(token.IssuedTo.User_Id);
    }

    public String getAuthorisedContext(String theSessionKey) throws Exception
    {
        AuthenticationToken token = getTokenDetail(theSessionKey);

        return AuthorisationProvider.resolveRolesToContext(theSessionKey, token.IssuedTo.User_Id, AdminRole, token.IssuedTo.Roles);
    }

    /**
     * Returns a snapshot list that later map changes do not alter, although the token objects in
     * it are shared with the map.
     */
    public List<AuthenticationToken> getSessions()
    {
        List<AuthenticationToken> sessions = null;

        if (Tokens != null)
            sessions = new ArrayList<AuthenticationToken>(Tokens.values());

        return sessions;
    }

}
