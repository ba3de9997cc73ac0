package au.com.dorrodor.Common.CSV;

import au.com.dorrodor.Common.Java.Util;

/**
 * Comma separated line parser; a quoted value may hold commas and doubled quotes.
 */
public class Csv
{
  public String[] parse(String theLine)
  {
    // Splitting, including any quote handling, is left to Util.getColumns.
    return Util.getColumns(theLine, ',');
  }
}
