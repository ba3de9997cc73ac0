/*
 * Orders files by name alone with case-sensitive String.compareTo, so "B.txt" sorts before
 * "a.txt".
 */
package au.com.dorrodor.Common.Files;

import java.io.File;
import java.util.Comparator;

// ----------------------------
// Sort files by name
// ----------------------------
public class fileNameComparator implements Comparator<File>
{
  @Override
  public int compare (File theFirst, File theSecond)
  {
    return theFirst.getName ().compareTo (theSecond.getName ());
  }
}
