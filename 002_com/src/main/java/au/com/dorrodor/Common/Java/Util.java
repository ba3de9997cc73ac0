package au.com.dorrodor.Common.Java;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.Files.FileMaskSpecification;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * General purpose static helpers shared by every application: blank checks, properties, dates,
 * delimited strings, wildcards.
 */
public class Util
{
  private Util()
  {
    // Static helpers only
  }

  // 
  // STRINGS
  // 
  public static boolean isBlank(String theValue)
  {
    // Whitespace only counts as blank.
    return theValue == null || theValue.trim().isEmpty();
  }

  /**
   * Returns theDefault when theValue is blank, else theValue.
   */
  public static String isBlank(String theValue, String theDefault)
  {
    return isBlank(theValue) ? theDefault : theValue;
  }

  public static String noNull(String theValue)
  {
    return theValue == null ? "" : theValue;
  }

  /**
   * Literal (not regular expression) replacement of every occurrence.
   */
  public static String replaceAll(String theValue, String theFind, String theReplace)
  {
    // An empty theFind returns theValue unchanged, because String.replace would put theReplace
    // between every character. A null theReplace removes the matches.
    if (theValue == null || theFind == null || theFind.isEmpty())
      return theValue;
    return theValue.replace(theFind, noNull(theReplace));
  }

  /**
   * Literal (not regular expression) replacement of the first occurrence.
   */
  public static String replaceFirst(String theValue, String theFind, String theReplace)
  {
    if (theValue == null || theFind == null || theFind.isEmpty())
      return theValue;
    int pos = theValue.indexOf(theFind);
    if (pos < 0)
      return theValue;
    // replaceFirst("a-b-c", "-", "+") gives "a+b-c".
    return theValue.substring(0, pos) + noNull(theReplace) + theValue.substring(pos + theFind.length());
  }

  public static boolean isInteger(String theValue)
  {
    if (isBlank(theValue))
      return false;
    try
    {
      // Whole numbers in the long range only, with surrounding spaces allowed. "1.0" and values
      // beyond Long.MAX_VALUE give false.
      Long.parseLong(theValue.trim());
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  public static boolean isDouble(String theValue)
  {
    if (isBlank(theValue))
      return false;
    try
    {
      // Also true for NaN, Infinity and exponent forms such as 1e3.
      Double.parseDouble(theValue.trim());
      return true;
    }
    catch (NumberFormatException e)
    {
      return false;
    }
  }

  public static boolean isHex(String theValue)
  {
    // No 0x prefix or sign. Any length is accepted, so the value may not fit an int or a long.
    return !isBlank(theValue) && theValue.matches("[0-9a-fA-F]+");
  }

  public static boolean intToBoolean(int theValue)
  {
    return theValue != 0;
  }

  public static int booleanToInt(boolean theValue)
  {
    return theValue ? 1 : 0;
  }

  /**
   * True for y, yes, true and 1, ignoring case; false for anything else, null included.
   */
  public static boolean strToBoolean(String theValue)
  {
    if (isBlank(theValue))
      return false;
    String v = theValue.trim().toLowerCase();
    return v.equals("y") || v.equals("yes") || v.equals("true") || v.equals("1");
  }

  /**
   * Splits a delimited line into its columns. A column that starts with a double quote runs to
   * the closing quote, so it may hold the delimiter; a doubled quote inside it stands for one
   * quote. Empty columns, trailing ones included, are kept. Null gives an empty array.
   */
  public static String[] getColumns(String theLine, char theDelimiter)
  {
    if (theLine == null)
      return new String[0];

    List<String> columns = new ArrayList<String>();
    StringBuilder column = new StringBuilder();
    boolean quoted = false;
    // A quote opens a quoted column only as the column's first character. Elsewhere it is kept as
    // text.
    boolean atStart = true;
    for (int i = 0; i < theLine.length(); i++)
    {
      char c = theLine.charAt(i);
      if (quoted)
      {
        if (c == '"')
        {
          // Inside quotes, "" gives one quote and a single quote closes the column. An unclosed
          // quote runs to the end of the line.
          if (i + 1 < theLine.length() && theLine.charAt(i + 1) == '"')
          {
            column.append('"');
            i++;
          }
          else
            quoted = false;
        }
        else
          column.append(c);
      }
      else if (c == theDelimiter)
      {
        columns.add(column.toString());
        column.setLength(0);
        atStart = true;
        continue;
      }
      else if (c == '"' && atStart)
        quoted = true;
      else
        column.append(c);
      // Text after a closing quote is appended: "ab"cd gives abcd.
      atStart = false;
    }
    // The last column is always added, so "a,b," gives three columns and an empty line gives one
    // empty column. For example x,"y,z","q""r" gives x / y,z / q"r.
    columns.add(column.toString());
    return columns.toArray(new String[0]);
  }

  /**
   * The columns of a delimited string as a list; blank gives an empty list.
   */
  public static List<String> getList(String theLine, char theDelimiter)
  {
    List<String> result = new ArrayList<String>();
    // Blank gives an empty list, unlike getColumns, which gives one empty column for "".
    if (!isBlank(theLine))
      result.addAll(Arrays.asList(getColumns(theLine, theDelimiter)));
    return result;
  }

  /**
   * Wildcard match: '*' stands for any run of characters and '?' for one; case is ignored.
   */
  public static boolean wildCardMatch(String theMask, String theValue)
  {
    if (theMask == null || theValue == null)
      return false;

    StringBuilder regex = new StringBuilder();
    for (char c : theMask.toCharArray())
    {
      if (c == '*')
        regex.append(".*");
      else if (c == '?')
        regex.append('.');
      else
        regex.append(Pattern.quote(String.valueOf(c)));
    }
    // matches() needs the whole value to match, and DOTALL lets * and ? match line breaks. "*.txt"
    // matches "A.TXT" but not "a.txt.bak".
    return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(theValue).matches();
  }

  /**
   * Include/exclude mask check of a file name, with the rules of FileMaskSpecification.
   */
  public static boolean checkFileMask(String theFilename, String[] theIncludeMask, String[] theExcludeMask,
                                      String theFileMaskMode) throws Exception
  {
    FileMaskSpecification spec = new FileMaskSpecification();
    // The masks are joined with commas. A null mask or a blank mode leaves the
    // FileMaskSpecification default in place.
    if (theIncludeMask != null)
      spec.setIncludeFileMask(String.join(",", theIncludeMask));
    if (theExcludeMask != null)
      spec.setExcludeFileMask(String.join(",", theExcludeMask));
    if (!isBlank(theFileMaskMode))
      spec.setFileMaskMode(theFileMaskMode);
    return spec.checkFileMask(theFilename);
  }

  /**
   * Human readable size, e.g. 512 B, 1.5 KB, 2.0 GB.
   */
  public static String formatBytes(long theBytes)
  {
    // Under 1024 the size is shown in whole bytes. Negative sizes also land here.
    if (theBytes < 1024)
      return theBytes + " B";
    String units = "KMGTPE";
    double value = theBytes;
    int unit = -1;
    // unit indexes "KMGTPE". Long.MAX_VALUE is about 8 EB, so E is never exceeded: 1536 gives 1.5
    // KB and 1048576 gives 1.0 MB.
    while (value >= 1024 && unit < units.length() - 1)
    {
      value /= 1024;
      unit++;
    }
    // Uses the default locale, so the decimal separator may be a comma.
    return String.format("%.1f %sB", value, units.charAt(unit));
  }

  /**
   * The path of a file name in the form of this platform.
   */
  public static String getFileUrl(String thePath)
  {
    // File converts separators to this platform's and drops duplicate and trailing ones.
    return new File(thePath).getPath();
  }

  // 
  // DATES
  // 
  public static String dateToStr(Date theDate, String theFormat)
  {
    if (theDate == null)
      return null;
    // A new SimpleDateFormat per call, as the class is not thread safe. Uses the default time
    // zone.
    return new SimpleDateFormat(theFormat).format(theDate);
  }

  /**
   * Parses strictly, so an impossible date such as 31/02/2024 is refused. Null gives null.
   */
  public static Date strToDate(String theDate, String theFormat) throws ParseException
  {
    if (theDate == null)
      return null;
    SimpleDateFormat fmt = new SimpleDateFormat(theFormat);
    fmt.setLenient(false);
    // parse reads only as far as the pattern needs, so text after a valid date is ignored.
    return fmt.parse(theDate);
  }

  /**
   * Adds theAmount of a Calendar field (Calendar.DATE, Calendar.MINUTE, ...) to a date.
   */
  public static Date dateOffset(Date theDate, int theAmount, int theCalendarField)
  {
    if (theDate == null)
      return null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(theDate);
    // Larger fields roll over: 31 Jan plus 1 DATE gives 1 Feb, and 31 Jan plus 1 MONTH gives the
    // last day of February. Negative amounts go back.
    cal.add(theCalendarField, theAmount);
    return cal.getTime();
  }

  /**
   * The start (midnight) of the day of a date.
   */
  public static Date dateTruncateTime(Date theDate)
  {
    if (theDate == null)
      return null;
    Calendar cal = Calendar.getInstance();
    cal.setTime(theDate);
    // Midnight in the default time zone.
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);
    return cal.getTime();
  }

  // 
  // PROPERTIES
  // 
  /**
   * A property that must be set; a missing one is an error.
   */
  public static String getProperty(Properties theProperties, String theName) throws ApplicationException
  {
    String value = theProperties == null ? null : theProperties.getProperty(theName);
    // Only an absent property, or null theProperties, is an error. An empty value is returned as
    // is.
    if (value == null)
      throw new ApplicationException("Missing configuration property [" + theName + "]");
    return value;
  }

  public static String getProperty(Properties theProperties, String theName, String theDefault)
  {
    // An empty value is returned, not theDefault.
    return theProperties == null ? theDefault : theProperties.getProperty(theName, theDefault);
  }

  /**
   * A property that must be set, from the named properties resource (see getPropertiesObject).
   */
  public static String getProperty(String thePropertiesFile, String theName) throws ApplicationException
  {
    try
    {
      return getProperty(getPropertiesObject(thePropertiesFile), theName);
    }
    catch (IOException e)
    {
      throw new ApplicationException("Unable to read " + thePropertiesFile + ": " + e.getMessage());
    }
  }

  /**
   * A property from the named properties resource, or theDefault when it or the resource is missing.
   */
  public static String getProperty(String thePropertiesFile, String theName, String theDefault)
  {
    try
    {
      return getProperty(getPropertiesObject(thePropertiesFile), theName, theDefault);
    }
    catch (IOException e)
    {
      // An unreadable or missing resource silently gives theDefault.
      return theDefault;
    }
  }

  /**
   * Loads a properties file: the named resource on the classpath, as ConfigurationManager reads
   * it, else the file at that path.
   */
  public static Properties getPropertiesObject(String thePropertiesFile) throws IOException
  {
    Properties result = new Properties();
    // The classpath is searched first, through the system class loader. A file path is used only
    // when no resource has that name.
    InputStream is = ClassLoader.getSystemResourceAsStream(thePropertiesFile);
    if (is == null)
      is = new FileInputStream(thePropertiesFile);
    // Closes whichever stream was opened. load on a stream reads ISO 8859-1.
    try (InputStream in = is)
    {
      result.load(in);
    }
    return result;
  }
}
