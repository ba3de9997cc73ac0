/*
 * Orders files by size in bytes, smallest first when ascending, after separating files from
 * directories; for descending the arguments are swapped so both levels reverse.
 */
package au.com.dorrodor.Common.FileSystem;

public class fsFileComparatorSize extends fsFileComparatorBase
{
   public fsFileComparatorSize()
   {
      super(true);
   }

   @Override
   public String getId()
   {
      return fsFileComparatorManager.COMPARE_SIZE;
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
         // Order by size.
         rc = Long.compare(file1.getSize(), file2.getSize());
      }
      return rc;
   }
}
