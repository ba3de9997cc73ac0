/*
 * Holds comma-separated include and exclude filename wildcard lists plus a mode, and decides
 * whether a filename passes them. The setters split each list into an array that stays null until
 * it is given a non-blank value, and that null-or-set state drives every other method.
 * checkFileMask applies the masks to one name. getDirectoryListFileMask hands a single include
 * mask to a directory listing when nothing else needs filtering, and getMaskDescriptionForLog
 * renders the settings for logging.
 */
package au.com.dorrodor.Common.Files;

import au.com.dorrodor.Common.Java.Util;

// ----------------------------------------------------------------
// Include / exclude file mask + logic for general use on filename
// ----------------------------------------------------------------
public class FileMaskSpecification
{
  public  static final String FILE_MASK_MODE_EXCLUSIVE = "EXCLUSIVE";
  public  static final String FILE_MASK_MODE_AND       = "AND";
  /**
   * Null means no include list was set, and checkFileMask then treats every name as included.
   */
  private              String itsIncludeFileMask[]     = null;
  private              String itsExcludeFileMask[]     = null;
  /**
   * Defaults to EXCLUSIVE. setFileMaskMode stores the caller's spelling, so every comparison
   * against it uses equalsIgnoreCase.
   */
  private              String itsFileMaskMode          = FILE_MASK_MODE_EXCLUSIVE;
  
  // ----------------------------------------------------------------
  // Set the include file mask, comma separated
  // ----------------------------------------------------------------
  public void setIncludeFileMask (String theIncludeFileMask)
  {
    if (! Util.isBlank (theIncludeFileMask))
    {
      itsIncludeFileMask = theIncludeFileMask.split (",");
      // split drops trailing empty strings, so an input of only commas such as "," gives a
      // zero-length array. The -1 limit keeps them instead, giving two blank entries that
      // checkFileMask treats as matching everything.
      if (itsIncludeFileMask.length == 0)
        itsIncludeFileMask = theIncludeFileMask.split (",", -1);
    }
  }
  
  // ----------------------------------------------------------------
  // Set the exclude file mask, comma separated
  // ----------------------------------------------------------------
  public void setExcludeFileMask (String theExcludeFileMask)
  {
    // Blank input is ignored, so any list set earlier is kept.
    if (! Util.isBlank (theExcludeFileMask))
      itsExcludeFileMask = theExcludeFileMask.split (",");
  }
  
  // ----------------------------------------------------------------
  // Set how the include/exclude file masks work together
  // ----------------------------------------------------------------
  public void setFileMaskMode (String theFileMaskMode) throws Exception
  {    
    // Throws for a blank or unknown mode and leaves the previous mode unchanged. Matching is
    // case-insensitive, so "and" is accepted.
    if (Util.isBlank (theFileMaskMode))
      throw new Exception ("File mask mode is not defined");
    else if (theFileMaskMode.equalsIgnoreCase (FILE_MASK_MODE_EXCLUSIVE))
      itsFileMaskMode = theFileMaskMode;
    else if (theFileMaskMode.equalsIgnoreCase (FILE_MASK_MODE_AND))
      itsFileMaskMode = theFileMaskMode;
    else
      throw new Exception ("Unsupported file mask mode [" + theFileMaskMode + "]");
    
    itsFileMaskMode = theFileMaskMode;
  }
  
  // ----------------------------------------------------------------
  // Return a single file mask for passing to getDirectoryListing
  // ----------------------------------------------------------------
  public String getDirectoryListFileMask ()
  {
    String result = null;
    
    boolean includeOnly = false;
    boolean singleMask  = false;
    
    if (itsExcludeFileMask != null)
      includeOnly = (itsExcludeFileMask.length == 0);
    else
      includeOnly = true;
    
    // Example: include "*.txt" with no excludes returns "*.txt". Include "*.txt,*.csv", or any
    // non-empty exclude list, returns null.
    if (itsIncludeFileMask != null)
      singleMask = (itsIncludeFileMask.length == 1);
    
    //Can only send a mask to GetDirectoryListing if not using excludes and only one include
    if (includeOnly && singleMask)
      result = itsIncludeFileMask [0];
    
    return result;
  }
  
  // ----------------------------------------------------------------
  // Log a description of the file mask
  // ----------------------------------------------------------------
  @Override
  public String toString ()
  {
    return getMaskDescriptionForLog ();
  }
  
  /**
   * Returns an empty string for a null list. Otherwise it returns the type word and the masks
   * joined with commas, e.g. "Excluding a*,b*".
   */
  private String getMaskDescription (String theMaskType, String[] theFileMask)
  {
    StringBuilder result = new StringBuilder ();
    
    if (theFileMask != null)
    {
      result.append (theMaskType);
      result.append (" ");
    
      for (int i = 0; i < theFileMask.length; i++)
      {
        if (i > 0)
          result.append (",");
        
        result.append (theFileMask [i]);
      }
    }
    
    return result.toString ();
  }
  
  public String getMaskDescriptionForLog ()
  {
    StringBuilder result = new StringBuilder ();
    
    // The mode is shown only when both lists are set, because only then does it change
    // checkFileMask's result, e.g. "Including *.csv; Excluding a*; mask mode = EXCLUSIVE".
    if (itsIncludeFileMask == null && itsExcludeFileMask == null)
      result.append ("Including *");
    else if (itsIncludeFileMask != null && itsExcludeFileMask != null)
    {
      result.append (getMaskDescription ("Including", itsIncludeFileMask));
      result.append ("; ");
      result.append (getMaskDescription ("Excluding", itsExcludeFileMask));
      result.append ("; ");
      result.append ("mask mode = ");
      result.append (itsFileMaskMode);
    }
    else if (itsIncludeFileMask != null)
      result.append (getMaskDescription ("Including", itsIncludeFileMask));
    else if (itsExcludeFileMask != null)
      result.append (getMaskDescription ("Excluding", itsExcludeFileMask));
    
    return result.toString ();    
  }

  // ----------------------------------------------------------------------------------------------------------------
  // Wildcard file mask check
  //  - case insensitive
  //  - allow blank includes to match everything
  // ----------------------------------------------------------------------------------------------------------------
  public boolean checkFileMask (String theFilename)
  {
    boolean result = false;
    
    if (theFilename != null)
    {
      // The name is lowercased before matching, while the masks are passed as stored.
      theFilename = theFilename.toLowerCase ();
      
      boolean included = false;
      boolean includeHit = false;
  
      // Every include entry is tested, with no early exit. A blank entry, from input such as
      // ",*.txt", matches any name.
      if (itsIncludeFileMask != null)
        for (int i = 0; i < itsIncludeFileMask.length; i++)
        {
          //Support just a delimiter being supplied with no other mask
          if (Util.isBlank (itsIncludeFileMask [i]))
          {
            included = true;
            includeHit = true;
          }
          else if (Util.wildCardMatch (itsIncludeFileMask [i], theFilename))
          {
            included = true;
            includeHit = true;
          }
        }
      else
        included = true;
      
      
      boolean notExcluded = true;
      
      // Blank exclude entries are skipped, so they exclude nothing.
      if (itsExcludeFileMask != null)
        for (int i = 0; i < itsExcludeFileMask.length; i++)
        {
          if (! Util.isBlank (itsExcludeFileMask [i]))
            if (Util.wildCardMatch (itsExcludeFileMask [i], theFilename))
              notExcluded = false;
        }
      
      //Match on any include filter
      if (itsFileMaskMode.equalsIgnoreCase (FILE_MASK_MODE_EXCLUSIVE))
      {
        // When an include list is set, included and includeHit are set together, so EXCLUSIVE
        // returns included and ignores excludes. With no include list, only the excludes decide.
        // Example with include "*.csv" and exclude "a*": "a.csv" passes in EXCLUSIVE but fails in
        // AND, which needs an include match and no exclude match.
        result = included;
        
        //If no include matched, use the exclude to process anything else
        if (! includeHit)
          result = included && notExcluded;
      }
      else
        result = included && notExcluded;
    }
    
    // A null filename returns false.
    return result;
  }
}
