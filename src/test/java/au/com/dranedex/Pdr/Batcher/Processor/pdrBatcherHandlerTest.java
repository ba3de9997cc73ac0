/*
 * Tests pdrBatcherHandler in three ways. selectFiles runs against a fixed listing to check masks,
 * mask mode, order and the per-cycle limit. executeCycle runs on a local thread whose source file
 * disappears between selection and handling. Two threads pass a file through an EHUB queue served
 * by EHubStandIn. The cycle tests configure the FilesystemManager singleton from Properties with
 * batcher_thread_N_ keys, start it before any handler runs, and stop it in finally.
 */
package au.com.dranedex.Pdr.Batcher.Processor;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.FilesystemManager;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;
import au.com.dranedex.Pdr.Batcher.pdrBatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.EHubStandIn;

class pdrBatcherHandlerTest
{
  /**
   * Every entry gets the same size of 10, so only name, type and modified time can tell the files
   * apart during selection.
   */
  private static fsFileInfo file(String theName, long theModified, fsFileTypeEnum theType)
  {
    fsFileInfo f = new fsFileInfo();
    f.setFilename(theName);
    f.setFileType(theType);
    f.setModifiedDate(new Date(theModified), true);
    f.setSize(10L);
    return f;
  }

  /**
   * Listing from newest to oldest: b.csv, a.CSV, c_tmp.csv, d.zip, and the directory e.csv. A null
   * mask, mode or order is passed through unchanged, and the result is reduced to file names.
   */
  private static List<String> select(String theInc, String theExc, String theMode, String theOrder, int theMax) throws Exception
  {
    pdrBatcherHandlerConfig c = new pdrBatcherHandlerConfig();
    c.IncludeFileMask = theInc;
    c.ExcludeFileMask = theExc;
    c.FileMaskMode = theMode;
    c.ProcessOrder = theOrder;
    c.MaxFilesPerCycle = theMax;
    List<fsFileInfo> files = List.of(file("b.csv", 3000, fsFileTypeEnum.FILE), file("a.CSV", 2000, fsFileTypeEnum.FILE),
        file("c_tmp.csv", 1000, fsFileTypeEnum.FILE), file("d.zip", 500, fsFileTypeEnum.FILE), file("e.csv", 100, fsFileTypeEnum.DIRECTORY));
    List<String> names = new ArrayList<>();
    for (fsFileInfo f : new pdrBatcherHandler(c).selectFiles(files))
      names.add(f.getFilename());
    return names;
  }

  @Test
  void masksPickTheFilesAndTheOrderSortsThem() throws Exception
  {
    // With no exclude mask and OLDEST order, the directory e.csv is dropped even though its name
    // matches, a.CSV matches *.csv, and the files run by time 1000, 2000, 3000.
    assertEquals(List.of("c_tmp.csv", "a.CSV", "b.csv"), select("*.csv", null, null, "OLDEST", 0), "directories never, case ignored");
    assertEquals(List.of("b.csv", "a.CSV"), select("*.csv", "*_tmp*", "AND", "NEWEST", 0));
    // Under EXCLUSIVE a file caught by both masks is kept, whereas AND drops c_tmp.csv.
    assertEquals(List.of("b.csv", "a.CSV", "c_tmp.csv"), select("*.csv", "*_tmp*", "EXCLUSIVE", "NEWEST", 0), "an include wins");
    // A null include mask with excludes a* and c* leaves d.zip and b.csv, sorted by name in
    // reverse.
    assertEquals(List.of("d.zip", "b.csv"), select(null, "a*,c*", null, "NAME_REVERSE", 0));
    assertEquals(List.of("a.CSV", "b.csv"), select("*.csv", null, null, "NAME", 2), "at most 2 a cycle");
    assertThrows(Exception.class, () -> select(null, null, null, "BIGGEST", 0));
    assertThrows(Exception.class, () -> select(null, null, "OR", null, 0));
  }

  /** A listed LOCAL file that another instance moved away before it was locked is skipped: nothing sent, nothing created */
  @Test
  void aListedFileGoneBeforeItIsLockedIsSkipped(@TempDir Path tmp) throws Exception
  {
    Properties p = new Properties();
    p.setProperty("batcher_data_sources", "local");
    p.setProperty("batcher_thread_1_source_data_source", "local");
    p.setProperty("batcher_thread_1_target_data_sources", "local");
    for (String dir : new String[] {"source", "target", "archive", "error", "temp"})
      p.setProperty("batcher_thread_1_" + dir + "_dir", Files.createDirectories(tmp.resolve(dir)).toString());
    // Kept so that the override below can delete the file after super.selectFiles has already
    // listed it.
    Path moved = Files.writeString(tmp.resolve("source/a.csv"), "a,1");
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    try
    {
      fsMgr.configure("handlertest", "1.0", "batcher", p);
      fsMgr.start();
      new pdrBatcherHandler(pdrBatcher.loadThreadConfig(p, 1))
      {
        @Override
        public List<fsFileInfo> selectFiles(Collection<fsFileInfo> theFiles) throws Exception
        {
          List<fsFileInfo> files = super.selectFiles(theFiles);
          Files.delete(moved);
          return files;
        }
      }.executeCycle();
      // The temp directory is not checked; the other four stay empty, so the vanished file left no
      // target copy, no archive entry and no error entry.
      for (String dir : new String[] {"source", "target", "archive", "error"})
        assertEquals(0, tmp.resolve(dir).toFile().list().length, dir);
    }
    finally
    {
      fsMgr.stop();
    }
  }

  /** A thread sends a file to an EHUB queue, another reads it back under its output_filename_mask */
  @Test
  void threadsSendToAnEHubAndReadItsMessagesUnderTheirOutputFilenameMask(@TempDir Path tmp) throws Exception
  {
    Properties p = new Properties();
    p.setProperty("batcher_data_sources", "local,hub");
    p.setProperty("batcher_hub_mode", "EHUB");
    p.setProperty("batcher_hub_auth_provider", "BASIC");
    p.setProperty("batcher_hub_basic_auth_username", "batcher");
    p.setProperty("batcher_hub_basic_auth_password", "hubpass");
    // Each row gives thread number, source data source, source dir, target data sources and target
    // dir: thread 1 moves files from in to the hub's queue, and thread 2 moves them from queue to
    // out.
    String[][] threads = {{"1", "local", tmp.resolve("in").toString(), "hub", "queue"}, {"2", "hub", "queue", "local", tmp.resolve("out").toString()}};
    for (String[] t : threads)
    {
      p.setProperty("batcher_thread_" + t[0] + "_source_data_source", t[1]);
      p.setProperty("batcher_thread_" + t[0] + "_source_dir", t[2]);
      p.setProperty("batcher_thread_" + t[0] + "_target_data_sources", t[3]);
      p.setProperty("batcher_thread_" + t[0] + "_target_dir", t[4]);
      p.setProperty("batcher_thread_" + t[0] + "_temp_dir", tmp.resolve("tmp" + t[0]).toString());
    }
    // Only thread 2 names its outputs; the assertion expects {docId} to give 1 for the single
    // message and the .json extension to be kept.
    p.setProperty("batcher_thread_2_output_filename_mask", "EHUB_{docId}");
    Files.writeString(Files.createDirectories(tmp.resolve("in")).resolve("m.json"), "{\"m\":1}");
    Files.createDirectories(tmp.resolve("out"));
    FilesystemManager fsMgr = FilesystemManager.getInstance();
    try (EHubStandIn hub = new EHubStandIn(0, "BASIC", "batcher", "hubpass"))
    {
      hub.start();
      // Set only after start, once the hub's real port is known, and before configure so that the
      // hub data source is built with it.
      p.setProperty("batcher_hub_url", "http://127.0.0.1:" + hub.getPort());
      fsMgr.configure("hubtest", "1.0", "batcher", p);
      fsMgr.start();
      // Thread 1 finishes its cycle before thread 2 runs, so the message is already in the queue
      // when thread 2 reads it.
      new pdrBatcherHandler(pdrBatcher.loadThreadConfig(p, 1)).executeCycle();
      new pdrBatcherHandler(pdrBatcher.loadThreadConfig(p, 2)).executeCycle();
      assertEquals("{\"m\":1}", Files.readString(tmp.resolve("out/EHUB_1.json")));
      assertEquals(0, tmp.resolve("in").toFile().list().length);
    }
    finally
    {
      fsMgr.stop();
    }
  }
}
