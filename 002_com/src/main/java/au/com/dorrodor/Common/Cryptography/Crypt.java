package au.com.dorrodor.Common.Cryptography;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Authentication.KeyListenerInt;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Authentication.KeyTypeEnum;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Performs password encryption and decryption.
 * Implemented as a singleton so we only perform initialisation once
 *
 */
public final class Crypt implements KeyListenerInt {
    private static Logger logger = LoggerFactory.getLogger(Crypt.class);
    private CryptProviderInt secObject;
    private String itsSeed;

    private static class SingletonHolder {
        private static Crypt instance = new Crypt();
    }

    /**
     * Lazy holder idiom: the instance is built on first call, and class initialisation makes
     * construction happen once even under concurrent callers.
     */
    public static Crypt getInstance() {
        return SingletonHolder.instance;
    }

    @SuppressFBWarnings(value = "DMI_HARDCODED_ABSOLUTE_FILENAME", justification = "Required for docker")
    private Crypt() {

        try {

            // Register at the Key Manager
            KeyManager.getInstance().addListener(this);

        } catch (Exception e) {
            Util_Logger.errorNoRaise(logger, "Error initialising Crypt provider: " + e.getMessage(), e);
        }
    }

    // Define the key type we are interested in
    @Override
    public KeyTypeEnum getKeyType() {
        return KeyTypeEnum.HASH;
    }

    // Key update received
    @Override
    public void updatedKey(String theKeyValue, Date theModifiedDate) throws ApplicationException {
        // The seed is stored even when blank, so getSeed can return a blank value while secObject
        // still holds the previous provider.
        itsSeed = theKeyValue;

        // A blank key keeps any earlier provider rather than clearing it; until a non-blank key
        // arrives secObject stays null.
        if (!Util.isBlank(itsSeed)) {
            secObject = CryptProviderFactory.getProvider(itsSeed);
        } else {
            Util_Logger.error(logger, "Error initialising Crypt provider, unable to retrieve encryption key");
        }
    }

    /**
     * Initialise the secObject with our seed
     */
    public void setSeed(String theSeed) {
        // Bypasses the Key Manager and does not update itsSeed, so getSeed keeps reporting the
        // last key received from the manager.
        secObject = CryptProviderFactory.getProvider(theSeed);
    }

    /**
     * Returns the seed value received from the Key Manager
     * @return seed value to use
     */
    public String getSeed() {
        return itsSeed;
    }

    /**
     * Encrypt the string provided
     * @param toEncrypt string to encrypt
     * @return encrypted string
     * @throws ApplicationException 
     */
    public String encrypt(String toEncrypt) throws ApplicationException {
        // Returns null on any failure, including a null secObject when no key has been received;
        // callers must check for null.
        String result = null;

        try {
            result = secObject.encrypt(toEncrypt);
        } catch (Exception e) {
            Util_Logger.error(logger, "Error processing encrypt: " + e.getMessage(), e);
        }
        return result;
    }

    /**
     * Decrypt the string provided
     * @param toDecrypt string to decrypt
     * @return decrypted string
     * @throws ApplicationException 
     */
    public String decrypt(String toDecrypt) throws ApplicationException {
        // Same contract as encrypt: null is returned when decryption fails or no provider has been
        // set.
        String result = null;

        try {
            result = secObject.decrypt(toDecrypt);
        } catch (Exception e) {
            Util_Logger.error(logger, "Error processing decrypt: " + e.getMessage(), e);
        }
        return result;
    }

    public static void main(String[] args) throws ApplicationException {
        try {
            // Key configuration must load before getInstance is used so the registered listener
            // can receive the HASH key.
            KeyManager.getInstance().loadKeyConfiguration();

            Crypt instance = Crypt.getInstance();
            // Expects the plain text as the first argument; with no arguments the array access
            // throws and is logged by the catch below.
            System.out.println("Passwd - encrypting - " + args[0]);
            String s = instance.encrypt(args[0]);
            System.out.println("Returns - " + s);
            System.out.println("Decrypting - " + instance.decrypt(s));

        } catch (Exception e) {
            Util_Logger.error(logger, "Error processing encrypt: " + e.getMessage(), e);
        }
    }
}
