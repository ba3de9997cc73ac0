package au.com.dorrodor.Common.Cryptography;

/**
 * Creates the cipher provider for a seed (the hash key of the key file).
 */
public class CryptProviderFactory
{
  private CryptProviderFactory()
  {
    // Static factory only
  }

  /**
   * Every call builds a new CryptProviderAES from the seed; no provider is cached or shared
   * between calls.
   */
  public static CryptProviderInt getProvider(String theSeed)
  {
    return new CryptProviderAES(theSeed);
  }
}
