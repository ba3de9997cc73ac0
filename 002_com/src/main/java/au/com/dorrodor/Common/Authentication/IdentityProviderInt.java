package au.com.dorrodor.Common.Authentication;

import java.util.Date;
import java.util.List;

/**
 * Contract for a pluggable user store. IdentityProviderDB reads settings stored by configure, so
 * configure must run before its other methods.
 */
public interface IdentityProviderInt
	{
	/**
	 * Get the identifier for the identity provider
	 * @return the id
	 */
	String getId();
	
	/**
	 * Does this identity provider manage passwords
	 * @return true, if it manages password storage, else false
	 */
	boolean managesPasswords();
	
	
	/**
	 * Authenticate a users credentials
	 * @param username
	 * @param password
	 * @return an instance of IdentityPrincipal if login is successful, else null  
	 */
	IdentityPrincipal authenticateUser(String username, String password);
	
	
	/**
	 * Change a users password
	 * @param username The user account for which to change the password
	 * @param newPassword The new password
	 * @return A message, normally confirming that the password has been changed   
	 * @throws Exception
	 * @see managesPasswords
	 */
	String resetPassword(String username, String newPassword) throws Exception;
	
	/**
	 * Check if a password meets the rules 
	 * @param password the password to test
	 * @return true if password meets the configured standards
	 */
	boolean checkPasswordComplexityRules(String password);
	
	/**
	 * Configure the identity provider with the AuthenticationConfig
	 * @param ac
	 */
	
	void configure(AuthenticationConfig ac) throws Exception;
	
	
	/**
	 * Load data required for the IdentityProvider
	 */
	void loadData();
	
	
	/**
	 * Get the date when the password for this account is going to expire - if the current date is earlier than the expiry warning date configured this will return null
	 * @param ip
	 * @return Date, the date when the password for this account is going to expire 
	 */
	Date getPasswordExpiryWarning(IdentityPrincipal ip);
	
	
	/**
	 * Get the list of roles from the identity store    
	 * @return A List(IdentityRole)
	 */
	List<IdentityRole> getRoles();
	
	
	
	/**
	 * Update the roles in the identity store    
	 * @param roles List of roles
	 * @return a list of counts of the number of rows that got updated, inserted or deleted
	 */
	int[] updateRoles(List<IdentityRole> roles) throws Exception;
	
	
	
	
	/**
	 * Get the list of users from the identity store    
	 * @return A List(IdentityPrincipal)
	 */
	List<IdentityPrincipal> getUsers();
	
	
	/**
	 * Adds the given principal to the identity store, throwing on failure.
	 */
	void createUser(IdentityPrincipal ip) throws Exception;

	
	
	
	}
