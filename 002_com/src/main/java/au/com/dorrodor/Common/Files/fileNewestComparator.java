/*
 * Orders files newest first: the arguments to Long.compare are swapped, so a larger last-modified
 * time sorts earlier.
 */
package au.com.dorrodor.Common.Files;

import java.io.File;
import java.util.Comparator;

// ----------------------------
// Sort files newest (last modified) first
// ----------------------------
public class fileNewestComparator implements Comparator<File>
{
  @Override
  public int compare (File theFirst, File theSecond)
  {
    return Long.compare (theSecond.lastModified (), theFirst.lastModified ());
  }
}
