package au.com.dorrodor.Common.Cryptography;

/**
 * A cipher that Crypt uses for the secrets in the configuration.
 */
public interface CryptProviderInt
{
  /**
   * Implementations may throw any Exception, so callers of encrypt and decrypt must handle it.
   */
  String encrypt(String thePlainText) throws Exception;

  String decrypt(String theCipherText) throws Exception;
}
