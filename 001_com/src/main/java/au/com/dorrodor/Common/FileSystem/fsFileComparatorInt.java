package au.com.dorrodor.Common.FileSystem;

import java.util.Comparator;

/**
 * Orders fsFileInfo entries, configured from a parameter string.
 */
public interface fsFileComparatorInt extends Comparator<fsFileInfo>{

     public String getId();
     
     public void setParameters(String theParameters);

     /**
      * Tells whether this comparator needs file timestamps to be populated.
      */
     public boolean requiresTimestamp();
}
