/*
 * Runs AppHMACKeyManager through RunMain, with the temporary folder as the classpath list, so the
 * tool finds its key file there. With -s the tool prints the stored hmac key. With -c it replaces
 * the key with a new 32-character one and leaves the other entries and the comment line in place.
 * Run with no option, it exits with 1.
 */
package au.com.dorrodor.Common.Authentication;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.RunMain;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppHMACKeyManagerTest
{
  @TempDir
  Path dir;

  @Test
  void showsAndCyclesTheKeyOfTheKeyFileOnTheClasspath() throws Exception
  {
    // The key file is named by KeyManager.PROPERTY_KEY_FILE, which is the name the tool looks for
    // on the classpath.
    Path keyFile = dir.resolve(KeyManager.PROPERTY_KEY_FILE);
    Files.write(keyFile, List.of("# keys", "hmac=00112233445566778899AABBCCDDEEFF", "hash=ABCDEF"));
    List<String> cp = List.of(dir.toString());

    RunMain show = RunMain.run(cp, AppHMACKeyManager.class.getName(), "-s");
    assertEquals(0, show.exitCode, show.output);
    assertTrue(show.output.contains("[00112233445566778899AABBCCDDEEFF]"), show.output);

    RunMain cycle = RunMain.run(cp, AppHMACKeyManager.class.getName(), "-c");
    assertEquals(0, cycle.exitCode, cycle.output);
    Properties keys = new Properties();
    try (var in = Files.newInputStream(keyFile))
    {
      keys.load(in);
    }
    // The new key is read back from the rewritten file. It must also be the key that the tool
    // printed.
    String newKey = keys.getProperty("hmac");
    assertEquals(32, newKey.length());
    assertNotEquals("00112233445566778899AABBCCDDEEFF", newKey);
    assertEquals("ABCDEF", keys.getProperty("hash"));
    assertTrue(Files.readAllLines(keyFile).contains("# keys"));
    assertTrue(cycle.output.contains("New web server HMAC key is [" + newKey + "]"), cycle.output);

    assertEquals(1, RunMain.run(cp, AppHMACKeyManager.class.getName()).exitCode);
  }
}
