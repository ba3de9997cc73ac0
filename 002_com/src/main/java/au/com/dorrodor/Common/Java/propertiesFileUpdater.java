/*
 * Reads the whole file into a list of lines, applies each entry in list order to that list, then
 * writes every line back in one step, so the file is unchanged if an exception is thrown before
 * the write. Entries share the list, so a later entry can replace, or be inserted after, a key
 * that an earlier entry in the same run has just added.
 */
package au.com.dorrodor.Common.Java;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Sets properties in a properties file in place, keeping its other lines, comments and order.
 */
public class propertiesFileUpdater
{
  public void run(String thePropertiesFile, List<propertiesFileEntry> theUpdates) throws Exception
  {
    Path path = Paths.get(thePropertiesFile);
    List<String> lines = new ArrayList<String>(Files.readAllLines(path, StandardCharsets.ISO_8859_1));

    for (propertiesFileEntry entry : theUpdates)
    {
      String line = entry.Name + "=" + escape(entry.Value);
      // Only the first line that sets the key is replaced, and it is replaced as a whole; any
      // later line with the same key keeps its old value.
      int pos = findKey(lines, entry.Name);
      if (pos >= 0)
        lines.set(pos, line);
      else
      {
        // When InsertAfter is blank or names no key in the file, the new line is added at the end.
        int after = Util.isBlank(entry.InsertAfter) ? -1 : findKey(lines, entry.InsertAfter);
        if (after >= 0)
          lines.add(after + 1, line);
        else
          lines.add(line);
      }
    }
    Files.write(path, lines, StandardCharsets.ISO_8859_1);
  }

  /**
   * The index of the line that sets theKey, or -1; comments are skipped.
   */
  private int findKey(List<String> theLines, String theKey)
  {
    for (int i = 0; i < theLines.size(); i++)
    {
      String line = theLines.get(i).trim();
      if (line.startsWith("#") || line.startsWith("!"))
        continue;
      int end = 0;
      // The key ends at the first '=', ':', space or tab, so "a.b = 1", "a.b:1" and "a.b 1" all
      // match key a.b.
      while (end < line.length() && "=: \t".indexOf(line.charAt(end)) < 0)
        end++;
      if (line.substring(0, end).equals(theKey))
        return i;
    }
    return -1;
  }

  private String escape(String theValue)
  {
    StringBuilder result = new StringBuilder();
    for (char c : Util.noNull(theValue).toCharArray())
    {
      if (c == '\\')
        result.append("\\\\");
      else if (c == '\n')
        result.append("\\n");
      else if (c == '\r')
        result.append("\\r");
      else if (c > 0xFF)
        result.append(String.format("\\u%04x", (int) c));
      else
        result.append(c);
    }
    return result.toString();
  }
}
