/*
 * Encrypts and decrypts text with AES in GCM mode, using a 256-bit key hashed from the seed.
 * encrypt puts a fresh random IV in front of the output and decrypt splits it off again, so both
 * must use the same IV_LENGTH and TAG_BITS. A changed text or a different key makes doFinal throw
 * instead of returning wrong text.
 */
package au.com.dorrodor.Common.Cryptography;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/GCM with a key derived (SHA-256) from the seed. The encrypted text is the Base64 of a
 * random 12 byte IV followed by the cipher text and its tag.
 */
class CryptProviderAES implements CryptProviderInt
{
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;
  private final SecretKeySpec itsKey;
  private final SecureRandom itsRandom = new SecureRandom();

  CryptProviderAES(String theSeed)
  {
    try
    {
      // SHA-256 gives 32 bytes, hence AES-256. The same seed always gives the same key.
      byte[] key = MessageDigest.getInstance("SHA-256").digest(theSeed.getBytes(StandardCharsets.UTF_8));
      itsKey = new SecretKeySpec(key, "AES");
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public String encrypt(String thePlainText) throws Exception
  {
    byte[] iv = new byte[IV_LENGTH];
    // A fresh IV on every call makes two encryptions of the same text differ.
    itsRandom.nextBytes(iv);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, itsKey, new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(thePlainText.getBytes(StandardCharsets.UTF_8));
    // Output length is 12 IV bytes, plus the plain text bytes, plus 16 tag bytes; for example, 5
    // bytes of text give 33 bytes before Base64.
    return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
  }

  @Override
  public String decrypt(String theCipherText) throws Exception
  {
    byte[] data = Base64.getDecoder().decode(theCipherText);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The first 12 bytes are the IV. The remainder, tag included, goes to doFinal.
    cipher.init(Cipher.DECRYPT_MODE, itsKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
    return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
  }
}
