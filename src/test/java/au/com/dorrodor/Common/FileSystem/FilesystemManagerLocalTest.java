/*
 * Exercises the LOCAL data source, the send-inactivity failover signals and FilePurgeThread on
 * files created under a JUnit temp directory. The helpers create directories and write files with
 * a chosen modification time. One helper also renders a listing as comma-joined names, sorted by a
 * named comparator from fsFileComparatorManager. Each test starts the FilesystemManager singleton
 * through start, and the AfterEach hook stops it, so every test configures it afresh.
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Files.FileMaskSpecification;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesystemManagerLocalTest
{
  @TempDir
  Path tmp;

  /**
   * configure must come before start, since start works from the settings given here.
   */
  private static FilesystemManager start(Properties theSettings) throws Exception
  {
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    fsMgr.configure("fstest", "1.0", "fs", theSettings);
    fsMgr.start();
    return fsMgr;
  }

  @AfterEach
  void stop()
  {
    FilesystemManager.getInstance().stop();
  }

  private File dir(String theName)
  {
    File f = tmp.resolve(theName).toFile();
    f.mkdirs();
    return f;
  }

  /**
   * The modification time is set after the write, because writing the file would otherwise stamp
   * it with the current time.
   */
  private static void file(File theDir, String theName, String theText, long theModified) throws Exception
  {
    File f = new File(theDir, theName);
    Files.writeString(f.toPath(), theText);
    f.setLastModified(theModified);
  }

  /**
   * A Map's iteration order carries no meaning, so the values are sorted by the named comparator
   * to get a string the tests can compare.
   */
  private static String names(Map<String, fsFileInfo> theListing, String theOrder) throws Exception
  {
    List<fsFileInfo> files = new ArrayList<>(theListing.values());
    files.sort(fsFileComparatorManager.getInstance().getComparator(theOrder));
    StringBuilder sb = new StringBuilder();
    for (fsFileInfo f : files)
      sb.append(sb.length() == 0 ? "" : ",").append(f.getFilename());
    return sb.toString();
  }

  @Test
  void localDataSourceListsGetsPutsRenamesAndDeletes() throws Exception
  {
    File in = dir("in"), out = dir("out"), work = dir("work");
    // Ages in milliseconds: b.csv is the oldest at 3000 ms back, then c_test.csv at 2000, then
    // a.csv at 1000, while d.txt and e.csv.part are current.
    long now = System.currentTimeMillis();
    file(in, "b.csv", "bb", now - 3000);
    file(in, "a.csv", "aaa", now - 1000);
    file(in, "c_test.csv", "c", now - 2000);
    file(in, "d.txt", "d", now);
    file(in, "e.csv.part", "partial", now);
    Properties p = new Properties();
    // The names carry a space after the comma, and the upper-case lookup below still finds the
    // source configured as local.
    p.setProperty("fs_data_sources", "local, internal");
    p.setProperty("fs_local_temp_file_extension", ".part");
    FilesystemManager fsMgr = start(p);
    assertTrue(fsMgr.getIsReady());
    assertEquals("LOCAL", fsMgr.getDataSource("LOCAL").getProtocol());

    fsConnectionFactoryInt factory = fsMgr.getDataSourceFactory(fsMgr.getDataSource("local").getProtocol());
    fsConnectionInt conn = factory.getConnection("local");
    FileMaskSpecification mask = new FileMaskSpecification();
    mask.setExcludeFileMask("*_test*");
    // Two filters apply together: the server mask *.csv drops d.txt and e.csv.part, and accept
    // drops c_test.csv through the *_test* exclude, which leaves a.csv and b.csv.
    fsConnectionFileFilter filter = new fsConnectionFileFilter()
    {
      @Override
      public boolean accept(fsFileInfo theFile)
      {
        return mask.checkFileMask(theFile.getFilename());
      }
    };
    filter.setServerDirectoryListingFileMask("*.csv");
    Map<String, fsFileInfo> listing = conn.listFiles(in.getPath(), filter, null);
    assertEquals("a.csv,b.csv", names(listing, "NAME"));
    // OLDEST puts b.csv (3000 ms old) before a.csv (1000 ms old), and NEWEST reverses that.
    // SIZE:DESCENDING puts a.csv (3 bytes) before b.csv (2 bytes).
    assertEquals("b.csv,a.csv", names(listing, "OLDEST"));
    assertEquals("a.csv,b.csv", names(listing, "NEWEST"));
    assertEquals("a.csv,b.csv", names(listing, "SIZE:DESCENDING"));

    fsFileInfo local = conn.getFile(listing.get("a.csv"), work.getPath());
    assertEquals("aaa", Files.readString(Path.of(local.getPath())));
    // The check compares whole seconds, so the fetched copy has to keep the source's modification
    // time only to the second.
    assertEquals((now - 1000) / 1000, local.getModifiedDate().getTime() / 1000);
    // Passing true moves the work copy into out, as the next two assertions show.
    assertTrue(conn.putFile(local, out.getPath(), true, null).getProcessSuccess());
    assertFalse(new File(work, "a.csv").exists());
    assertArrayEquals(new String[] { "a.csv" }, out.list());

    // Moves out/a.csv back into in under the name a2.csv.
    conn.renameFile(out.getPath(), "a.csv", in.getPath(), "a2.csv");
    // writeData creates w.csv straight from bytes, with a modification time a minute in the past.
    conn.writeData(out.getPath(), "w.csv", "w".getBytes(), new Date(now - 60000), null);
    assertEquals("w", Files.readString(out.toPath().resolve("w.csv")));
    conn.deleteFile(listing.get("b.csv"));
    // After b.csv is deleted, in holds a.csv and a2.csv under the filter, and NAME_REVERSE puts
    // a2.csv first because '2' sorts after '.'.
    assertEquals("a2.csv,a.csv", names(conn.listFiles(in.getPath(), filter, null), "NAME_REVERSE"));
    assertTrue(conn.exists(in.getPath(), "a2.csv"));
    assertFalse(conn.exists(in.getPath(), "b.csv"));
    factory.freeConnection(conn);
    // The internal data source is served by a local-filesystem connection.
    assertTrue(fsMgr.getInternalConnection() instanceof fsConnectionLocal);
  }

  @Test
  void inactivityFailoverIsSignalledAndBadFailoverSettingsStopTheStart() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("fs_data_sources", "local,backup");
    // A timeout of 1 and zero failover seconds, with backup named as the data source to fail over
    // to.
    p.setProperty("fs_local_send_inactivity_timeout", "1");
    p.setProperty("fs_local_send_inactivity_failover_secs", "0");
    p.setProperty("fs_local_send_inactivity_failover_data_source", "backup");
    FilesystemManager fsMgr = start(p);
    List<String> signals = new ArrayList<>();
    fsMgr.registerInactvityListener(new fsInactivityEventListenerInt()
    {
      public void activateBackupDataSource(String theDataSource) { signals.add("on:" + theDataSource); }
      public void deactivateBackupDataSource(String theDataSource) { signals.add("off:" + theDataSource); }
    });
    fsMgr.performInactivityCheck();
    // Before any send activity is recorded, a check raises no signal.
    assertTrue(signals.isEmpty());
    fsMgr.updateSendActivity("local", 1, 2.0);
    // The 20 ms sleep lets the timeout of 1 pass after the recorded send.
    Thread.sleep(20);
    fsMgr.performInactivityCheck();
    fsMgr.performInactivityCheck();
    // The two checks after the timeout give three signals for backup, in the order on, off, on.
    assertEquals(List.of("on:backup", "off:backup", "on:backup"), signals);
    // The single file passed to updateSendActivity is counted against local.
    assertEquals(1, fsMgr.getDataSource("local").getTotalFilesSent());
    fsMgr.stop();

    // The same settings with a failover target that is not among the data sources make start
    // throw.
    p.setProperty("fs_local_send_inactivity_failover_data_source", "nowhere");
    assertThrows(Exception.class, () -> start(p));
  }

  @Test
  void purgeKeepsTheNewestFilesWithinTheLimits() throws Exception
  {
    File logs = dir("logs");
    long now = System.currentTimeMillis();
    // Four 5-byte logs, f1 to f4, which are one to four hours old, plus keep.txt at 99 hours old,
    // which the *.log mask does not cover.
    for (int i = 1; i <= 4; i++)
      file(logs, "f" + i + ".log", "12345", now - i * 3600000L);
    file(logs, "keep.txt", "x", now - 99 * 3600000L);
    Properties p = new Properties();
    p.setProperty("fs_data_sources", "internal");
    start(p);
    // The purge settings go into the properties after the manager has started and are read only by
    // FilePurgeThread.
    p.setProperty("filesystem_purge_configurations", "logs");
    p.setProperty("filesystem_purge_logs_directory", logs.getPath());
    // With max_files 2 under *.log, the two newest logs (f1 and f2) stay and f3 and f4 go, while
    // keep.txt survives despite its age because it is outside the mask.
    p.setProperty("filesystem_purge_logs_max_files", "2");
    p.setProperty("filesystem_purge_logs_mask_inc", "*.log");
    FilePurgeThread purge = new FilePurgeThread(p);
    assertTrue(purge.getHasConfiguration());
    purge.runChecks();
    assertEquals(List.of("f1.log", "f2.log", "keep.txt"), List.of(logs.list()).stream().sorted().toList());
    // Without filesystem_purge_configurations, the thread reports that it has no configuration.
    assertFalse(new FilePurgeThread(new Properties()).getHasConfiguration());
  }
}
