package au.com.dorrodor.Common.Java;

/**
 * One change for propertiesFileUpdater: set Name to Value; a name that is not in the file yet is
 * inserted after the line of InsertAfter (or appended when that is blank or absent).
 */
public class propertiesFileEntry
{
  /**
   * Name and InsertAfter are keys, matched exactly. Value is escaped when written.
   */
  public String Name;
  public String Value;
  public String InsertAfter;
}
