package au.com.dorrodor.Common.Authentication;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Binds to an Active Directory domain over LDAP as a user, which checks the user's password.
 */
public class ActiveDirectory {

    /**
     * A directory connection bound as user@domain on the domain's LDAP server; fails when the
     * credentials are refused or the password is empty
     */
    public static DirContext getConnection(String theUsername, String thePassword, String theDomainName) throws Exception {
        // LDAP takes a bind without a password as anonymous, which would check nothing
        if (thePassword == null || thePassword.isEmpty()) {
            throw new Exception("Missing password for " + theUsername);
        }
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        // No port is given, so the LDAP default port applies.
        env.put(Context.PROVIDER_URL, "ldap://" + theDomainName);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        // The principal uses the form user@domain, so theUsername is the bare account name.
        env.put(Context.SECURITY_PRINCIPAL, theUsername + "@" + theDomainName);
        env.put(Context.SECURITY_CREDENTIALS, thePassword);
        // Building the context performs the bind, so refused credentials surface here as an
        // exception. The caller owns the returned context and must close it.
        return new InitialDirContext(env);
    }
}
