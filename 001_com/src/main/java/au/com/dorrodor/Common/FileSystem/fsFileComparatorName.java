/*
 * Orders files by filename after separating files from directories; swapping the arguments for
 * descending reverses both levels.
 */
package au.com.dorrodor.Common.FileSystem;

public class fsFileComparatorName extends fsFileComparatorBase
{
   public fsFileComparatorName()
   {
      super(true);
   }
   
   @Override
   public String getId()
   {
      return fsFileComparatorManager.COMPARE_NAME;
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
         // String.compareTo is case-sensitive on UTF-16 code units, so "B.txt" sorts before
         // "a.txt" because 'B' is 66 and 'a' is 97.
         rc = file1.getFilename().compareTo(file2.getFilename());
      }
      return rc;
   }
}
