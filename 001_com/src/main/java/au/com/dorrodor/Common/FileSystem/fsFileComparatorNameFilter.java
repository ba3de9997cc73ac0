/*
 * Orders files by the position of the first wildcard, in a comma-separated parameter list, that
 * their filename matches, always keeping files ahead of directories. compare does not consult
 * isAscending, so no direction parameter reverses this order.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.util.List;

public class fsFileComparatorNameFilter extends fsFileComparatorBase
{
   private List<String> SortOrder;

   public fsFileComparatorNameFilter()
   {
      super(false);
   }
   
   @Override
   public String getId()
   {
      return fsFileComparatorManager.COMPARE_NAME_FILTER;
   }

   @Override
   public boolean requiresTimestamp()
   {
      return false;
   }

   @Override
   public void setParameters(String theParameters)
   {
      if (theParameters != null)
      {
         // Parameters arrive upper-cased from the manager; a null argument leaves any earlier list
         // in place.
         SortOrder = Util.getList(theParameters, ',');
      }
   }

   private int getPriorityFromFilename(fsFileInfo f)
   {
      int priority = 0;
      if (this.SortOrder != null)
      {
         // With list "*.CTL,*.DAT" a match on the first wildcard gives 0, on the second 1, and a
         // name matching neither gets 3 (size + 1), sorting after every match; with no list every
         // file gets 0 and all compare equal.
         priority = this.SortOrder.size() + 1;
         int pos = 0;
         for (String wildcard : this.SortOrder)
         {
            if (Util.wildCardMatch(wildcard, f.getFilename()))
            {
               priority = pos;
               break;
            }
            pos++;
         }
      }
      return priority;
   }

   @Override
   public int compare(fsFileInfo theFile1, fsFileInfo theFile2)
   {
      int rc = 0;

      // Files are sorted before directories.
      rc = Boolean.valueOf(theFile1.isDirectory()).compareTo(theFile2.isDirectory());

      if (rc == 0)
      {
         // Then use priority.
         rc = this.getPriorityFromFilename(theFile1) - this.getPriorityFromFilename(theFile2); 
      }
      return rc;
   }
}
