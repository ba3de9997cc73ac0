/*
 * Checks the orders that fsFileComparatorManager builds from a text specification against four
 * fixed entries: three files with different names, sizes and times, plus one directory. sorted
 * sorts a copy of them by the named order and joins the names with spaces, so a whole ordering is
 * compared as one string. The order names are matched regardless of case, and "|" chains orders so
 * that later ones break ties.
 */
package au.com.dorrodor.Common.FileSystem;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.naming.ConfigurationException;

import org.junit.jupiter.api.Test;

class fsFileComparatorManagerTest
{
  private static fsFileInfo f(String theName, long theSize, long theModified, boolean isDirectory)
  {
    fsFileInfo f = new fsFileInfo();
    f.setFilename(theName);
    f.setSize(theSize);
    f.setModifiedDate(new Date(theModified), true);
    f.setFileType(isDirectory ? fsFileTypeEnum.DIRECTORY : fsFileTypeEnum.FILE);
    return f;
  }

  /**
   * Arrays.asList gives a fixed-size list, and sorted copies it before sorting, so FILES keeps its
   * given order for every call.
   */
  private static final List<fsFileInfo> FILES = Arrays.asList(
      f("bL_2.csv", 30, 1000, false), f("aH_1.csv", 10, 3000, false), f("cM_2.csv", 20, 2000, false), f("dir", 0, 500, true));

  private static String sorted(String theOrder) throws Exception
  {
    List<fsFileInfo> list = new ArrayList<>(FILES);
    list.sort(fsFileComparatorManager.getInstance().getComparator(theOrder));
    StringBuilder sb = new StringBuilder();
    for (fsFileInfo f : list)
      sb.append(sb.length() == 0 ? "" : " ").append(f.getFilename());
    return sb.toString();
  }

  @Test
  void ordersKeepFilesApartFromDirectories() throws Exception
  {
    assertEquals("aH_1.csv bL_2.csv cM_2.csv dir", sorted(null));
    assertEquals("dir cM_2.csv bL_2.csv aH_1.csv", sorted("NAME_REVERSE"));
    // By time, dir (500) is the oldest, yet it still comes last, and under NEWEST and
    // SIZE:DESCENDING it comes first, so a directory is not placed among the files.
    assertEquals("bL_2.csv cM_2.csv aH_1.csv dir", sorted("oldest"));
    // NEWEST:ascending still lists the newest file first: aH_1.csv (3000), then cM_2.csv (2000),
    // then bL_2.csv (1000).
    assertEquals("dir aH_1.csv cM_2.csv bL_2.csv", sorted("NEWEST:ascending"));
    assertEquals("dir bL_2.csv cM_2.csv aH_1.csv", sorted("SIZE:DESCENDING"));
  }

  @Test
  void priorityNameFilterAndChains() throws Exception
  {
    assertEquals("aH_1.csv cM_2.csv bL_2.csv dir", sorted("PRIORITY"));
    // Files matching the filter entries come first in entry order, with B* matching bL_2.csv
    // regardless of case, and the rest follow.
    assertEquals("cM_2.csv bL_2.csv aH_1.csv dir", sorted("NAME_FILTER:c*,B*"));
    List<fsFileInfo> ties = new ArrayList<>(Arrays.asList(f("xH_1", 1, 1000, false), f("yH_2", 1, 3000, false), f("zL_3", 1, 9000, false)));
    // yH_2 leads xH_1 by time, while zL_3, the newest of the three, still comes last, so NEWEST
    // only breaks the ties that PRIORITY leaves.
    ties.sort(fsFileComparatorManager.getInstance().getComparator("PRIORITY|NEWEST"));
    assertEquals("yH_2", ties.get(0).getFilename());
    assertEquals("zL_3", ties.get(2).getFilename());
    // A chain that names BIGGEST is rejected with a ConfigurationException.
    assertThrows(ConfigurationException.class, () -> fsFileComparatorManager.getInstance().getComparator("NAME|BIGGEST"));
  }
}
