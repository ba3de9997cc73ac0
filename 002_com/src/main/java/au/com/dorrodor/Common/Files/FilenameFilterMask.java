package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Java.Util;

import java.io.File;
import java.io.FilenameFilter;

/** 
 * FilenameFilter that validates files based on a wildcard pattern
 */
public class FilenameFilterMask implements FilenameFilter
{
  private String itsMask; 
  
  public FilenameFilterMask (String theMask)
  {
    itsMask = theMask;
  }

  @Override
  public boolean accept (File theFile, String theName)
  {
    // Accepting folders lets recursive walks such as deleteRecursive descend into subfolders
    // whatever the mask.
    File test = new File (theFile, theName); //directories are always accepted, only files are checked against the mask
    
    if (test.isDirectory ())
      return true;
    
    return Util.wildCardMatch (itsMask, theName);
  }
}
