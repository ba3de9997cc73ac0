/*
 * Orders files oldest first by last-modified milliseconds; File.lastModified gives 0 for a missing
 * file, so such files sort first.
 */
package au.com.dorrodor.Common.Files;

import java.io.File;
import java.util.Comparator;

// ----------------------------
// Sort files oldest (last modified) first
// ----------------------------
public class fileOldestComparator implements Comparator<File>
{
  @Override
  public int compare (File theFirst, File theSecond)
  {
    return Long.compare (theFirst.lastModified (), theSecond.lastModified ());
  }
}
