package au.com.dorrodor.Common.CSV;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Writes comma separated records: put each value, then nl to end the record. A value holding a
 * comma, quote or line break is quoted, its quotes doubled; null is written empty.
 */
public class CsvWriter implements AutoCloseable
{
  private final PrintWriter itsWriter;
  private boolean itsFirstValue = true;

  public CsvWriter(Writer theWriter)
  {
    // An existing PrintWriter is used as it is rather than wrapped again.
    itsWriter = theWriter instanceof PrintWriter ? (PrintWriter) theWriter : new PrintWriter(theWriter);
  }

  public void put(String theValue)
  {
    if (!itsFirstValue)
      itsWriter.print(',');
    itsFirstValue = false;
    // A null value still writes its separator, so later columns stay in place.
    if (theValue == null)
      return;
    if (theValue.indexOf(',') >= 0 || theValue.indexOf('"') >= 0 || theValue.indexOf('\n') >= 0 || theValue.indexOf('\r') >= 0)
      itsWriter.print('"' + theValue.replace("\"", "\"\"") + '"');
    else
      itsWriter.print(theValue);
  }

  public void nl()
  {
    // Records end with CRLF whatever the platform's line separator.
    itsWriter.print("\r\n");
    itsFirstValue = true;
  }

  public void flush()
  {
    itsWriter.flush();
  }

  @Override
  public void close()
  {
    itsWriter.close();
  }
}
