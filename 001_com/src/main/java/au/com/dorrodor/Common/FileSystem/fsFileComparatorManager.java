/*
 * Turns a sort specification string into a file comparator. A lazily built singleton keeps a
 * registry of prototype comparators keyed by upper-cased id. getComparator splits the
 * specification on '|', and resolveComparator maps each "ID" or "ID:PARAMS" term, or an alias
 * keyword, to a fresh instance of the registered class with its parameters set. The results are
 * chained in a wrapper, so later terms only break ties left by earlier ones.
 */
package au.com.dorrodor.Common.FileSystem;

import au.com.dorrodor.Common.Java.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.ConfigurationException;

/**
 * Class used to manage comparators for sorting files.
 */
public class fsFileComparatorManager
{
   public static final String COMPARE_NAME         = "NAME";
   public static final String COMPARE_MODIFIED_DATE= "MODIFIED_DATE";
   public static final String COMPARE_PRIORITY     = "PRIORITY";
   public static final String COMPARE_SIZE         = "SIZE";
   public static final String COMPARE_NAME_FILTER  = "NAME_FILTER";
   /**
    * NEWEST, OLDEST and NAME_REVERSE are never registered; resolveComparator rewrites them to
    * MODIFIED_DATE or NAME with a direction parameter.
    */
   public static final String COMPARE_NEWEST       = "NEWEST";
   public static final String COMPARE_OLDEST       = "OLDEST";
   public static final String COMPARE_NAME_REVERSE = "NAME_REVERSE";

   public static final String PARAM_ASCENDING = "ASCENDING";
   public static final String PARAM_DESCENDING= "DESCENDING";

   private Map<String,fsFileComparatorInt> itsComparators = new HashMap<String,fsFileComparatorInt>();

   private fsFileComparatorManager()
   {
      this.registerComparator(new fsFileComparatorName());
      this.registerComparator(new fsFileComparatorModifiedDate());
      this.registerComparator(new fsFileComparatorPriority());
      this.registerComparator(new fsFileComparatorSize());
      this.registerComparator(new fsFileComparatorNameFilter());
   }

   private static class SingletonHolder
   {
      /**
       * Created when SingletonHolder is first loaded, which is the first getInstance call; JVM
       * class initialisation runs this once.
       */
      private static fsFileComparatorManager instance = new fsFileComparatorManager();
   }

   /**
    * Method used to get an instance of the singleton.
    * @return The instance.
    */
   public static fsFileComparatorManager getInstance()
   {
      return SingletonHolder.instance;
   }


   public void registerComparator(fsFileComparatorInt theComparator)
   {
      // Keys are upper-cased so lookups ignore case; registering another comparator with the same
      // id replaces the earlier one.
      itsComparators.put(theComparator.getId().toUpperCase(), theComparator);
   }

   private fsFileComparatorInt resolveComparator(String theId) throws ConfigurationException
   {
      String id = theId.toUpperCase();
      String parameters = null;
      // Only the first colon splits, so "NAME_FILTER:*.ctl,*.dat" gives id NAME_FILTER and
      // parameters "*.CTL,*.DAT". A colon at position 0 is not a separator, so ":X" stays one
      // unsupported id.
      int pos = theId.indexOf(":");
      if (pos > 0)
      {
         id = theId.substring(0, pos).toUpperCase();
         parameters = theId.substring(pos + 1).toUpperCase();
      }
      
      // Allow some shortcut special keywords to be used to avoid enforcing knowledge of
      // parameters.
      if (id.equalsIgnoreCase(COMPARE_NAME_REVERSE))
      {
         // Aliases override any given parameters, so "NEWEST:ASCENDING" still sorts by modified
         // date, descending.
         id = COMPARE_NAME;
         parameters = PARAM_DESCENDING;
      }
      else if (id.equalsIgnoreCase(COMPARE_NEWEST))
      {
         id = COMPARE_MODIFIED_DATE;
         parameters = PARAM_DESCENDING;
      }
      else if (id.equalsIgnoreCase(COMPARE_OLDEST))
      {
         id = COMPARE_MODIFIED_DATE;
         parameters = PARAM_ASCENDING;
      }

      fsFileComparatorInt comparator = itsComparators.get(id);
      if (comparator != null)
      {
         // Simple clone to avoid parameters from cross contaminating.
         try
         {
            // A new instance is made through the no-argument constructor on every call, so
            // parameters set here never reach other sort orders; a class without one surfaces as a
            // ConfigurationException.
            comparator = (fsFileComparatorInt)comparator.getClass().getDeclaredConstructor().newInstance();
         }
         catch(Exception e)
         {
            throw new ConfigurationException("Internal error creating sort comparator [" + id + "] : " + e.getMessage());
         }
         // parameters is null when the term had no colon and was not an alias.
         comparator.setParameters(parameters);
         return comparator;
      }
      else
      {
         throw new ConfigurationException("Unsupported file sort comparator [" + id + "]");
      }
   }

   public fsFileComparatorInt getComparator(String theOrder) throws ConfigurationException
   {
      fsFileComparatorWrapper comparator = new fsFileComparatorWrapper();
      if (!Util.isBlank(theOrder))
      {
         // For example "PRIORITY|NEWEST" gives a wrapper that orders by priority and breaks ties
         // by newest modified date.
         List<String> list = Util.getList(theOrder,'|');
         for (String compareId : list)
         {
            comparator.addComparator(resolveComparator(compareId));
         }
      }
      else
      {
         // Simple sort by name.
         comparator.addComparator(new fsFileComparatorName());
      }
      return comparator;
   }
}
