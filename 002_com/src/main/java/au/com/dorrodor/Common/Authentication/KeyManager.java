/*
 * Keeps one shared set of named keys read from a properties file and pushes key values to
 * listeners registered per KeyTypeEnum. loadKeyConfiguration replaces the held properties and
 * notifies listeners of keys whose values changed since the previous load, while addListener hands
 * a new listener the current value at once. updateHMACKey rewrites the HMAC entry in the file and
 * reloads it, so a rotation reaches listeners the same way.
 */
package au.com.dorrodor.Common.Authentication;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Application.XProperties;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Java.propertiesFileEntry;
import au.com.dorrodor.Common.Java.propertiesFileUpdater;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyManager
	{
	public static final String PROPERTY_KEY_FILE = "pdr_key.properties";

	private static Logger logger = LoggerFactory.getLogger(KeyManager.class);
	

	/**
	 * Null until the first successful load, which addListener checks before pushing values.
	 */
	private Properties Keys;
	private Map<KeyTypeEnum, List<KeyListenerInt>> Listeners = new HashMap<>();
	private Date keyFileLastModifiedDate;
	
	
	private KeyManager() {}
	
	private static class SingletonHolder 
	    {
		/**
		 * Built on the first getInstance call through class initialisation of the holder.
		 */
		private static KeyManager instance = new KeyManager();
	   	}
	  
	public static KeyManager getInstance() 
		{
		return SingletonHolder.instance;
		}
	
	

	
	
	
	
	/**
	 * A mounted secret at the fixed path wins over the classpath copy; null when neither exists,
	 * which both callers turn into an error.
	 */
	private File getKeyFile() throws URISyntaxException
		{
		File result = null;

		// In the case of docker we store the key file in a secret
		File secretFile = new File("/run/secrets/pdr_key");
		if (secretFile.exists())
			result = secretFile;
		else
			{
			// Try to find the key in the classpath
			URL url = ClassLoader.getSystemResource(PROPERTY_KEY_FILE);
			if (url != null) result = new File(url.toURI());
			}
		
		return result;
		}
		
	
	
	public synchronized void loadKeyConfiguration() throws ApplicationException
		{
		try
			{
			File f = getKeyFile();
			if (f == null) throw new Exception("Missing file");
			
			// Holds the previous properties so changed values can be detected after the reload.
			Properties newKeys = this.Keys;
			try (FileInputStream fs = new FileInputStream(f))
				{
				this.Keys = new XProperties();
				this.Keys.load(fs);
				}
			
			this.keyFileLastModifiedDate = new Date(f.lastModified());

			if (this.Listeners != null)
				{
				for (Map.Entry<Object,Object> key : this.Keys.entrySet())
					{
					// Each key counts as changed on the first load; afterwards only values
					// differing from the previous one, ignoring case, are pushed.
					boolean isrotated = newKeys == null;
					
					if (!isrotated)
						isrotated = !key.getValue().toString().equalsIgnoreCase(Util.noNull(newKeys.getProperty(key.getKey().toString())));
					
					if (isrotated)
						{
						// The upper-cased property name must match a KeyTypeEnum constant,
						// otherwise valueOf throws, the loop stops and the error is logged below.
						List<KeyListenerInt> keyListeners = this.Listeners.get(KeyTypeEnum.valueOf(key.getKey().toString().toUpperCase()));
						if (keyListeners != null)
							for (KeyListenerInt kl : keyListeners)
								kl.updatedKey(key.getValue().toString(), this.keyFileLastModifiedDate);
						}
					}
				}
			}
		catch (Exception ex)
			{
			// Log error but do not throw exception
			Util_Logger.error(logger, "Unable to load key configuration from [" + PROPERTY_KEY_FILE + "]: " + ex.getMessage());
				
			}
		}

	
	public void addListener(KeyListenerInt kl) throws ApplicationException
		{
		List<KeyListenerInt> keyListeners = this.Listeners.get(kl.getKeyType());
		if (keyListeners == null)
			{
			keyListeners = new ArrayList<>();
			this.Listeners.put(kl.getKeyType(), keyListeners);
			}
		keyListeners.add(kl);
		
		// A late listener gets the current value now instead of waiting for the next rotation.
		if (this.Keys != null)
		for (Map.Entry<Object,Object> key : this.Keys.entrySet())
			if (key.getKey().toString().equalsIgnoreCase(kl.getKeyType().toString()))
				kl.updatedKey(key.getValue().toString(), this.keyFileLastModifiedDate);
		}
	
	
	public String getHMACKey() throws Exception
		{
		String result = this.Keys.getProperty(KeyTypeEnum.HMAC.toString().toLowerCase());
		if (Util.isBlank(result)) throw new Exception("Missing HMAC key"); 
		return result;
		}
	
	
	public Date getKeyFileLastModifiedDate() {  return this.keyFileLastModifiedDate; }
	
	
	
	/**
	 * Generate a new random key, length defaults to 64 bits 
	 * @return hexadecimal key value
	 */
	public static String generateKey()
		{
		return generateKey(64);
		}
	
	
	
	/**
	 * Generate a new random key 
	 * @param NoBits length of key in bits, for example 64
	 * @return hexadecimal key value
	 */	
	public static String generateKey(int NoBits)
		{
	    SecureRandom random = new SecureRandom();
	    // The format zero-pads the random value to NoBits/4 upper-case hex digits, so 64 bits give
	    // 16 characters.
	    return String.format("%0" + (NoBits / 4) + "X", new BigInteger(NoBits, random));
		}
	
	
	public synchronized void updateHMACKey(String theNewKey) throws ApplicationException
		{
		try
			{
			File f = getKeyFile();
			if (f == null) throw new Exception("Missing file");

			String keyName = KeyTypeEnum.HMAC.toString().toLowerCase();
			String existingKey = this.Keys.getProperty(keyName);
			// The new value must match the current length, for example 16 hex characters for a
			// 64-bit key.
			if (existingKey.length() != theNewKey.length()) throw new Exception("Invalid key length [" + theNewKey.length() + "], key must be [" + existingKey.length() + "] hex characters");

			propertiesFileEntry pf = new propertiesFileEntry();
			pf.Name = keyName;
			pf.Value = theNewKey;
			
			propertiesFileUpdater pfu = new propertiesFileUpdater();
			// Rewrites only the hmac entry; the reload below then notifies HMAC listeners of the
			// new value.
			pfu.run(f.getPath(), Arrays.asList(pf));
			
			loadKeyConfiguration();
			}
		catch (Exception ex)
			{
			Util_Logger.error(logger, "Unable to rotate HMAC key: " + ex.getMessage());
			}
		
		}
		
	
	
	}
