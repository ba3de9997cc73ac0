/*
 * Keeps users in identityConfig.Users, keyed by upper-cased user id, and checks logins against the
 * password hashes stored there. Every hash, new or checked, goes through encyptPassword. Logins
 * must find the user active, a matching hash and an unexpired password. resetPassword writes the
 * new hash and change date back to the configured users table through DbManager. It commits and
 * then frees the connection.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.MessageDigest;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityProviderDB extends IdentityProviderBase
	{
	private static Logger logger = LoggerFactory.getLogger(IdentityProviderDB.class);
	/**
	 * Salt length passed to KeyManager.generateKey; the result is later hex-decoded, so it must
	 * come back as hex.
	 */
	private static final int PASSWORD_SALT_BITS = 128;
	/**
	 * PBKDF2 iteration count for salted hashes; changing it stops existing salted passwords from
	 * matching.
	 */
	private static final int PASSWORD_HASH_ITERATIONS = 210000;

	@Override
	public String getId()
		{
		return "LOCAL_IDENTITY_STORE";
		}

	@Override
	public boolean managesPasswords()
		{
		return true;
		}

	@Override
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2", justification="Method is consumed by trusted code")
	public void configure(AuthenticationConfig ac) throws Exception
		{
		super.configure(ac);
		
		// The key is optional, but when set it must be 32 hex digits, which decode to 16 bytes.
		if (!Util.isBlank(this.authConfig.PasswordEncryptionKey))
			{
			if (this.authConfig.PasswordEncryptionKey.length() != 32) throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
			if (!Util.isHex(this.authConfig.PasswordEncryptionKey)) throw new Exception("Invalid parameter PasswordEncryptionKey, needs to be 32 digit hexadecimal key");
			}
		}

	
	
	
	
	@Override
	public String resetPassword(String Username, String theNewPassword) throws Exception
		{
		IdentityPrincipal ip = null;
		
		if (Util.isBlank(Username)) throw new Exception("Missing Username");
		if (Util.isBlank(theNewPassword)) throw new Exception("Missing Password");

		// The lookup trims and upper-cases the name, so the map must be keyed that way.
		ip = identityConfig.Users.get(Username.toUpperCase().trim());
		if (ip == null) throw new Exception("Unknown user " + Username);
		
		if (!this.checkPasswordComplexityRules(theNewPassword)) throw new Exception("Password does not meet complexity rules");
		
		// A null stored value makes encyptPassword draw a fresh salt, so a user with an unsalted
		// legacy hash moves to the salt$hash form here.
		ip.Password = this.encyptPassword(theNewPassword, null);
		ip.PasswordChangedDate = new Date();
		
		Connection connection = null;
		try
			{
			connection = DbManager.getDbConnection();
			// The commit runs only if the update succeeds; the finally block frees the connection
			// either way.
			DbManager.updateObject(connection, IdentityPrincipal.class, this.authConfig.DbSchema, this.authConfig.DbTableUsers, ip);
			connection.commit();
			
			Util_Logger.info(logger, "Successfully updated password for user " + Username);
			StringBuilder msg = new StringBuilder();
			msg.append("Successfully updated password for user ");
			msg.append(Username);
			 
			// Expiry is counted from now, which matches the change date just set; with 90 days the
			// message shows the date 90 days ahead.
			if (this.authConfig.PasswordExpiryDays != null)
				{
				Date expiryDate = Util.dateOffset(new Date(), this.authConfig.PasswordExpiryDays, Calendar.DATE);
				msg.append(", expires ");
				msg.append(Util.dateToStr(expiryDate, "dd/MM/yyyy HH:mm:ss"));
				}
			
			return msg.toString();
			}
		
		finally
			{
			DbManager.freeDbConnection(connection);
			}
		}
	
	
	
	
	@Override
	public boolean checkPasswordComplexityRules(String thePassword)
		{
		boolean result = true;
		

		// With no regex set, every password passes; String.matches needs the whole password to
		// match, not just part of it.
		if (!Util.isBlank(this.authConfig.PasswordValidationRegex))
			{
			result = false;
			if (thePassword.matches(this.authConfig.PasswordValidationRegex)) result = true; 
			}
		
		return result;
		}
	
	@Override
	public Date getPasswordExpiryWarning(IdentityPrincipal ip)
		{
		Date expires = null;
		// Returns null unless both settings and the user's change date are present.
		if ((this.authConfig.PasswordExpiryDays == null)||(this.authConfig.PasswordExpiryWarningDays == null)||(ip.PasswordChangedDate == null)) return expires;
		
		Date expiryDate = Util.dateOffset(ip.PasswordChangedDate, this.authConfig.PasswordExpiryDays, Calendar.DATE); 
		// With a change on day 0, expiry of 90 and warning of 14, expiry is day 90 and warnings
		// start after day 76. The method returns the expiry date from then on, even after it has
		// passed.
		Date warnDate = Util.dateOffset(expiryDate, 0-this.authConfig.PasswordExpiryWarningDays, Calendar.DATE);
		if (warnDate.before(new Date())) expires = expiryDate;
		return expires;
		}
	
	
	
	/**
	 * Hashes a password to be stored, or, given the stored value, to be compared with it. A stored
	 * value is salt$hash: PBKDF2 of the password with a random salt followed by the key. A stored
	 * value without a '$' was written unsalted, as the keyed SHA-256 digest of the password.
	 */
	private String encyptPassword(String thePassword, String theStoredPassword) throws Exception
		{
		String result = null;
		try
			{
			if ((theStoredPassword != null) && (theStoredPassword.indexOf('$') < 0))
				{
				MessageDigest md = MessageDigest.getInstance("SHA-256");
				
				// The key bytes go in before the password, giving SHA-256 of the key followed by
				// the password bytes in the platform default charset.
				if (!Util.isBlank(this.authConfig.PasswordEncryptionKey)) md.update(Hex.decodeHex(this.authConfig.PasswordEncryptionKey.toCharArray()));
				
			    result = Hex.encodeHexString(md.digest(thePassword.getBytes()));
				}
			else
				{
				// To check a password, the salt is reused from the stored value's text before the
				// '$'.
				String salt = (theStoredPassword == null) ? KeyManager.generateKey(PASSWORD_SALT_BITS) : theStoredPassword.substring(0, theStoredPassword.indexOf('$'));
				// The hex key is joined to the hex salt before decoding, so the PBKDF2 salt is the
				// salt bytes followed by the key bytes.
				String saltAndKey = salt + (Util.isBlank(this.authConfig.PasswordEncryptionKey) ? "" : this.authConfig.PasswordEncryptionKey);
				PBEKeySpec spec = new PBEKeySpec(thePassword.toCharArray(), Hex.decodeHex(saltAndKey.toCharArray()), PASSWORD_HASH_ITERATIONS, 256);
				// The 256-bit derived key becomes 64 hex digits after the '$'.
				result = salt + "$" + Hex.encodeHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
				}
			}
		catch (Exception e)
			{
			// Errors are logged and null is returned in place of a hash.
			Util_Logger.error(logger, "Error encrypting password: " + e.getMessage(), e);
			}
		return result;
		}
	
	
	@Override
	public IdentityPrincipal authenticateUser(String Username, String Password)
		{
		IdentityPrincipal result = null;

		try
			{
			// A null Username throws here; the catch below logs it and the method returns null.
			IdentityPrincipal user = identityConfig.Users.get(Username.toUpperCase().trim());
			if (user != null)
				{
				if (Util.intToBoolean(user.Is_Active))
					{
					// Hashing with the stored value as template reuses its format and salt, so
					// equal strings mean the password is right.
					if (encyptPassword(Password, user.Password).equals(user.Password)) 
						{
						if ((user.PasswordChangedDate != null)&&(this.authConfig.PasswordExpiryDays != null))
							{
							Date expiryDate = Util.dateOffset(user.PasswordChangedDate, this.authConfig.PasswordExpiryDays, Calendar.DATE); 
							// Login is refused as soon as the expiry moment is no longer in the
							// future.
							if (expiryDate.after(new Date())) 
								result = user;			// Success!
							else
								Util_Logger.warning(logger, "Detected login for user [" + user.User_Id + "] with expired password");
							}
						else
							result = user;		// Success!
						}
					else
						Util_Logger.info(logger, "Detected incorrect password for user [" + Username + "]");
					}
				else
					Util_Logger.info(logger, "Detected login request for inactive user [" + Username + "]");
				}
			else
				Util_Logger.info(logger, "Detected login request for unknown user [" + Username + "]");
			}
		catch (Exception e)
			{
			// Any error counts as a failed login, and null is returned.
			Util_Logger.errorNoRaise(logger, "Error processing user login: " + e.getMessage(), e);
			}
			
		return result;
		}
	



	
	
	@Override
	protected String createNewUserPassword(String theUserId, String thePassword) throws Exception
		{
		String result = null;
		
		// A blank password keeps the stored hash of the user found by upper-cased id; unlike the
		// other lookups, this one does not trim.
		if (Util.isBlank(thePassword))
			{
			IdentityPrincipal user = this.identityConfig.Users.get(theUserId.toUpperCase());
			result = user.Password;
			}
		else
			{
			if (!this.checkPasswordComplexityRules(thePassword)) throw new Exception("Password does not meet complexity rules");
			// Each new password gets its own random salt.
			result = this.encyptPassword(thePassword, null);
			}

		return result;
		}

		
	
	
	
	}
