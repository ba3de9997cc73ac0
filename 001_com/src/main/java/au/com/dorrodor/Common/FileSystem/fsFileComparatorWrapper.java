/*
 * Chains comparators into one. compare asks each in the order added and returns the first non-zero
 * result, so later ones only decide ties; with none added every pair compares equal.
 */
package au.com.dorrodor.Common.FileSystem;

import java.util.ArrayList;
import java.util.List;

public class fsFileComparatorWrapper extends fsFileComparatorBase
{
   private List<fsFileComparatorInt> itsComparators = new ArrayList<fsFileComparatorInt>();

   public fsFileComparatorWrapper()
   {
      super(true);
   }
   
   @Override
   public String getId()
   {
      return "WRAPPER";
   }

   @Override
   public boolean requiresTimestamp()
   {
      boolean requires = false;
      for (fsFileComparatorInt c : itsComparators)
      {
         // True when any chained comparator needs a timestamp; false for an empty chain.
         requires = requires || c.requiresTimestamp();
      }
      return requires;
   }

   public void addComparator(fsFileComparatorInt theComparator)
   {
      itsComparators.add(theComparator);
   }

   @Override
   public int compare(fsFileInfo file1, fsFileInfo file2)
   {
      int rc = 0;
      for (fsFileComparatorInt c : itsComparators)
      {
         rc = c.compare(file1, file2);
         if (rc != 0)
         {
            break;
         }
      }
      return rc;
   }
}
