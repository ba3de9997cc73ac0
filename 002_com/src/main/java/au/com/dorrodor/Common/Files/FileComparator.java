package au.com.dorrodor.Common.Files;

import java.util.Comparator;

// ----------------------------
// Retrieve a file name comparator based on an input string
// ----------------------------
public class FileComparator
{
  public static final String COMPARE_NAME   = "NAME";
  public static final String COMPARE_NEWEST = "NEWEST";
  public static final String COMPARE_OLDEST = "OLDEST";

  //Default sort by filename
  public static Comparator getComparator (String theOrder)
  {
    // Name order is the default for null or any text other than NEWEST or OLDEST.
    Comparator result = new fileNameComparator ();
    
    // The match ignores case, so "newest" and "Newest" both select newest first.
    if (theOrder != null)
      if (theOrder.equalsIgnoreCase (COMPARE_NEWEST))
        //Sort newest file first
        result = new fileNewestComparator ();
      else if (theOrder.equalsIgnoreCase (COMPARE_OLDEST))
        //Sort by oldest file first
        result = new fileOldestComparator ();
      
    return result;
  }
}
