/*
 * Covers three kinds of file state. Named groups of a filename regex are turned into event
 * parameters. A local lock on a path is refused to a second fsFileInfo while the first holds it,
 * and a lock of the none kind always allows processing. InstanceLockManager writes a timestamp
 * into its lock file and deletes the file on release.
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.InstanceLockManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class fsFileInfoTest
{
  @TempDir
  Path tmp;

  @Test
  void filenameMaskGroupsBecomeEventParameters()
  {
    fsFileInfo f = new fsFileInfo();
    f.setFilename("NEM_Report_20240102.ZIP");
    // The pattern is lower case and the name upper case, yet the groups are captured, and the
    // market group is read back as MARKET.
    f.processFilenameMask("(?<market>[a-z]+)_report_(?<day>\\d{8})\\.zip");
    assertEquals("NEM", f.getEventData().getEventParameters().get("MARKET"));
    assertEquals("20240102", f.getEventData().getEventParameters().get("day"));
    fsFileInfo other = new fsFileInfo();
    other.setFilename("other.csv");
    other.processFilenameMask("(?<market>[a-z]+)_report_(?<day>\\d{8})\\.zip");
    // When the pattern does not match, the parameters stay null rather than becoming an empty map.
    assertNull(other.getEventData().getEventParameters());
  }

  @Test
  void aLockedFileCannotBeProcessedUnderASecondLock() throws Exception
  {
    File file = tmp.resolve("a.csv").toFile();
    fsFileInfo first = new fsFileInfo(file);
    new fsFileLockLocal().lockFile(first);
    assertTrue(first.canProcessLockCheck());
    fsFileInfo second = new fsFileInfo(file);
    // A second lock on the same path is taken while the first is held, and its check refuses
    // processing.
    new fsFileLockLocal().lockFile(second);
    assertFalse(second.canProcessLockCheck());
    // Releasing both locks frees the path for the tests that follow.
    first.releaseLock();
    second.releaseLock();
    fsFileInfo unlocked = new fsFileInfo(file);
    unlocked.setLockData(new fsFileLockNone());
    assertTrue(unlocked.canProcessLockCheck());
  }

  @Test
  void instanceLockIsHeldTouchedAndRemoved() throws Exception
  {
    String lockFile = tmp.resolve("app.lock").toString();
    assertTrue(InstanceLockManager.getInstance().setLock(lockFile));
    InstanceLockManager.getInstance().touchLockFile();
    // The lock file holds a timestamp in the form dd/dd/dddd dd:dd:dd.
    assertTrue(Files.readString(Path.of(lockFile)).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    InstanceLockManager.releaseLock();
    assertFalse(new File(lockFile).exists());
  }
}
