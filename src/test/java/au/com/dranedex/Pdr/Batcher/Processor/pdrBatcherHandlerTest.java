package au.com.dranedex.Pdr.Batcher.Processor;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.FileSystem.fsFileTypeEnum;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class pdrBatcherHandlerTest
{
  private static fsFileInfo file(String theName, long theModified, fsFileTypeEnum theType)
  {
    fsFileInfo f = new fsFileInfo();
    f.setFilename(theName);
    f.setFileType(theType);
    f.setModifiedDate(new Date(theModified), true);
    f.setSize(10L);
    return f;
  }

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
    assertEquals(List.of("c_tmp.csv", "a.CSV", "b.csv"), select("*.csv", null, null, "OLDEST", 0), "directories never, case ignored");
    assertEquals(List.of("b.csv", "a.CSV"), select("*.csv", "*_tmp*", "AND", "NEWEST", 0));
    assertEquals(List.of("b.csv", "a.CSV", "c_tmp.csv"), select("*.csv", "*_tmp*", "EXCLUSIVE", "NEWEST", 0), "an include wins");
    assertEquals(List.of("d.zip", "b.csv"), select(null, "a*,c*", null, "NAME_REVERSE", 0));
    assertEquals(List.of("a.CSV", "b.csv"), select("*.csv", null, null, "NAME", 2), "at most 2 a cycle");
    assertThrows(Exception.class, () -> select(null, null, null, "BIGGEST", 0));
    assertThrows(Exception.class, () -> select(null, null, "OR", null, 0));
  }
}
