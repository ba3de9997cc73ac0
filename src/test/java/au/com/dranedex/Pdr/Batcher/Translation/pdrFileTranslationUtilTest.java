/*
 * Tests pdrFileTranslationUtil. resolveConfig parses a pipe-separated chain of steps with dash
 * options into a TranslationSpec. transformSourceFile applies that chain to one file, writing into
 * an output directory or, when none is given, over the source. The tests check output names and
 * content, what happens to the source and to working files, and that malformed chains and reports
 * are refused.
 */
package au.com.dranedex.Pdr.Batcher.Translation;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dranedex.Pdr.Batcher.Processor.pdrBatcherHandlerConfigTranslator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class pdrFileTranslationUtilTest
{
  @TempDir
  Path dir;

  /**
   * A null output directory is passed through as null.
   */
  private List<fsFileInfo> translate(File theFile, String theSpec, Path theOutDir) throws Exception
  {
    pdrBatcherHandlerConfigTranslator cfg = new pdrBatcherHandlerConfigTranslator();
    cfg.TranslationSpec = pdrFileTranslationUtil.resolveConfig(theSpec, null);
    return pdrFileTranslationUtil.transformSourceFile(new fsFileInfo(theFile), cfg, theOutDir == null ? null : theOutDir.toString(), 0);
  }

  /** REPLACE is limited to the first lines when asked and keeps line endings; RENAME resolves tokens */
  @Test
  void replaceThenRenameWritesOneNewFileAndLeavesTheSource() throws Exception
  {
    File in = dir.resolve("int111_v5.csv").toFile();
    Files.writeString(in.toPath(), "a,current_date\r\ncurrent_date\r\n");
    Path out = Files.createDirectory(dir.resolve("out"));

    // -to_line 1 limits the replace to the first line, so the second current_date stays. {name}
    // expands to int111_v5, the name without its .csv extension.
    List<fsFileInfo> res = translate(in, "REPLACE -find current_date -replace curr_date -to_line 1|RENAME -name \"DWGM {name}.gascsv\"", out);
    assertEquals(1, res.size());
    assertEquals(out.resolve("DWGM int111_v5.gascsv").toString(), res.get(0).getPath());
    assertEquals("a,curr_date\r\ncurrent_date\r\n", Files.readString(Path.of(res.get(0).getPath())));
    assertEquals("a,current_date\r\ncurrent_date\r\n", Files.readString(in.toPath()));
    assertArrayEquals(new String[] {"DWGM int111_v5.gascsv"}, out.toFile().list(), "no working files are left");

    // Without -to_line both lines are rewritten, and with no output directory the rewrite lands in
    // the source file itself.
    res = translate(in, "REPLACE -find current_date -replace x", null);
    assertEquals(in.getPath(), res.get(0).getPath(), "no output directory: the source's");
    assertEquals("a,x\r\nx\r\n", Files.readString(in.toPath()));
  }

  @Test
  void nemCsvBecomesJsonGroupedByReport() throws Exception
  {
    File in = dir.resolve("PUBLIC_DISPATCHIS_1.CSV").toFile();
    Files.writeString(in.toPath(), "C,NEMP.WORLD,DISPATCHIS\nI,DISPATCH,PRICE,1,REGIONID,RRP\n"
        + "D,DISPATCH,PRICE,1,NSW1,\"1,5\"\nD,DISPATCH,PRICE,1,QLD1,2\nC,\"END OF REPORT\",4\n");
    List<fsFileInfo> res = translate(in, "NEMCSV_TO_JSON", dir);
    assertEquals("PUBLIC_DISPATCHIS_1.json", res.get(0).getFilename());
    assertEquals("{\"header\":[\"NEMP.WORLD\",\"DISPATCHIS\"],\"DISPATCH_PRICE\":[{\"REGIONID\":\"NSW1\",\"RRP\":\"1,5\"},"
        + "{\"REGIONID\":\"QLD1\",\"RRP\":\"2\"}]}", Files.readString(Path.of(res.get(0).getPath())));

    Files.writeString(in.toPath(), "C,x\nD,DISPATCH,PRICE,1,NSW1,1\n");
    Exception e = assertThrows(Exception.class, () -> translate(in, "NEMCSV_TO_JSON", dir));
    assertTrue(e.getMessage().contains("has no I row"), e.getMessage());
    Files.writeString(in.toPath(), "not a report\n");
    assertThrows(Exception.class, () -> translate(in, "NEMCSV_TO_JSON", dir));
    // Checked after the two failed runs, so working files beginning with .translate are removed on
    // failure too.
    assertEquals(0, dir.toFile().list((d, n) -> n.startsWith(".translate")).length, "working files are removed");
  }

  @Test
  void invalidChainsAreRefused()
  {
    // Each spec fails for its own reason: an unknown step, a missing -replace, -name without a
    // value, a non-numeric -to_line, an unknown option, or an empty step after the pipe.
    for (String spec : new String[] {"UPPERCASE", "REPLACE -find a", "RENAME -name", "REPLACE -find a -replace b -to_line x",
        "RENAME -mask x", "NEMCSV_TO_JSON|"})
      assertThrows(Exception.class, () -> pdrFileTranslationUtil.resolveConfig(spec, "ds"), spec);
  }
}
