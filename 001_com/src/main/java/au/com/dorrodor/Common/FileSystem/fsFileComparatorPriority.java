package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

/**
 * Priority is the last character of the name before the first underscore, e.g. "REPORTH_1.csv"
 * gives H.
 */
public class fsFileComparatorPriority extends fsFileComparatorBase
{
   // The sort order is that all high priority files are sorted first, then medium, then low. It is unspecified
   // what order files with an unknown priority are relative to this. (Probably unknown first)
   private final static String SORT_ORDER = "HML";

   public fsFileComparatorPriority()
   {
      super(true);
   }
   
   @Override
   public String getId()
   {
      return fsFileComparatorManager.COMPARE_PRIORITY;
   }

   @Override
   public boolean requiresTimestamp()
   {
      return false;
   }

   /**
    * Throws if the name is empty before the first underscore.
    */
   private String getPriorityFromFilename(fsFileInfo f)
   {
      String cols[] = Util.getColumns(f.getName(), '_');
      return cols[0].substring(cols[0].length() - 1).toUpperCase();
   }

   @Override
   public int compare(fsFileInfo theFile1, fsFileInfo theFile2)
   {
      int rc = 0;
      fsFileInfo file1 = isAscending() ? theFile1 : theFile2;
      fsFileInfo file2 = isAscending() ? theFile2 : theFile1;

      // Files and directories are kept apart (files before directories in ascending order).
      rc = Boolean.valueOf(file1.isDirectory()).compareTo(file2.isDirectory());
      if (rc == 0)
      {
         // Then use priority.
         String p1 = getPriorityFromFilename(file1);
         String p2 = getPriorityFromFilename(file2);
         // An unknown letter gives index -1, so such files sort before H in ascending order.
         rc = SORT_ORDER.indexOf(p1) - SORT_ORDER.indexOf(p2); 
      }
      return rc;
   }
}
