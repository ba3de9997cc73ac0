/*
 * Orders files by last-modified date, earliest first when ascending, after separating files from
 * directories. For descending the arguments are swapped, which reverses both the grouping and the
 * date order.
 */
package au.com.dorrodor.Common.FileSystem;

public class fsFileComparatorModifiedDate extends fsFileComparatorBase
{
   public fsFileComparatorModifiedDate()
   {
      super(true);
   }

   @Override
   public String getId()
   {
      return fsFileComparatorManager.COMPARE_MODIFIED_DATE;
   }

   @Override
   public boolean requiresTimestamp()
   {
      return false;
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
         // Order by modified date.
         rc = file1.getModifiedDate().compareTo(file2.getModifiedDate());
      }
      return rc;
   }
}
