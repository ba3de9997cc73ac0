/*
 * Captures what Crypt.main prints for one argument by swapping System.out, which is restored in
 * finally even if main throws. The test then checks that the Crypt singleton round-trips a value
 * and rejects a value encrypted by a provider built from another seed.
 */
package au.com.dorrodor.Common.Cryptography;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CryptTest
{
  @Test
  void commandEncryptsWithTheHashKeyAndRoundTrips() throws Exception
  {
    PrintStream out = System.out;
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
    try
    {
      Crypt.main(new String[] {"s3cret pass"});
    }
    finally
    {
      System.setOut(out);
    }
    String printed = buf.toString(StandardCharsets.UTF_8);
    // The printout must show the value decrypted back to the argument.
    assertTrue(printed.contains("Decrypting - s3cret pass"), printed);

    Crypt crypt = Crypt.getInstance();
    String encrypted = crypt.encrypt("s3cret pass");
    assertNotEquals("s3cret pass", encrypted);
    assertEquals("s3cret pass", crypt.decrypt(encrypted));
    // a value encrypted under another key does not decrypt
    String foreign = CryptProviderFactory.getProvider("other seed").encrypt("x");
    // Decrypting under the wrong key throws ApplicationException rather than returning a wrong
    // string.
    assertThrows(ApplicationException.class, () -> crypt.decrypt(foreign));
  }
}
