/*
 * Checks the static helpers for strict date parsing and calendar shifts, quoted column splitting,
 * case-insensitive wildcards, required and defaulted properties, literal string replacement and
 * yes/no booleans.
 */
package au.com.dorrodor.Common.Java;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationException;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class UtilTest
{
  @Test
  void datesParseStrictlyAndShiftByCalendarFields() throws Exception
  {
    Date d = Util.strToDate("28/02/2024 23:30:00", "dd/MM/yyyy HH:mm:ss");
    // 2024 is a leap year, so 23:30 on 28 February plus 30 minutes lands on 29 February, and plus
    // two days on 1 March.
    assertEquals("29/02/2024 00:00:00", Util.dateToStr(Util.dateOffset(d, 30, Calendar.MINUTE), "dd/MM/yyyy HH:mm:ss"));
    assertEquals("28/02/2024 00:00:00", Util.dateToStr(Util.dateTruncateTime(d), "dd/MM/yyyy HH:mm:ss"));
    assertEquals("01/03/2024", Util.dateToStr(Util.dateOffset(d, 2, Calendar.DATE), "dd/MM/yyyy"));
    // 31 February is refused rather than rolled into March, and text in another layout is refused
    // too.
    assertThrows(ParseException.class, () -> Util.strToDate("31/02/2024", "dd/MM/yyyy"));
    assertThrows(ParseException.class, () -> Util.strToDate("2024-02-01", "dd/MM/yyyy"));
    assertNull(Util.dateToStr(null, "dd/MM/yyyy"));
  }

  @Test
  void quotedColumnsKeepTheirDelimitersAndEmptyColumnsStay()
  {
    // Doubled quotes inside a quoted column become one quote, and the two trailing empty columns
    // are kept.
    assertArrayEquals(new String[] {"D", "a,b", "say \"hi\"", "", ""},
        Util.getColumns("D,\"a,b\",\"say \"\"hi\"\"\",,", ','));
    assertArrayEquals(new String[] {"db", "schema", "table"}, Util.getColumns("db.schema.table", '.'));
    assertEquals(0, Util.getColumns(null, ',').length);
    assertEquals(List.of("x", "y"), Util.getList("x|y", '|'));
    assertTrue(Util.getList("  ", ',').isEmpty());
  }

  @Test
  void wildcardsIgnoreCaseAndTakeRegexCharactersLiterally() throws Exception
  {
    assertTrue(Util.wildCardMatch("PUBLIC_*.CSV", "public_dispatch_2024.csv"));
    assertTrue(Util.wildCardMatch("10.1.?.*", "10.1.5.200"));
    // The dot is literal, so 10.11 does not fit 10.1 followed by a dot.
    assertFalse(Util.wildCardMatch("10.1.*", "10.11.0.1"));
    assertFalse(Util.wildCardMatch("a.b", "axb"));
    // the loader threads' mask arrays go through FileMaskSpecification's rules
    assertFalse(Util.checkFileMask("a_test.csv", new String[] {"*.csv"}, new String[] {"*_test*"}, "AND"));
  }

  @Test
  void propertiesRequiredOrDefaultedAndReadFromTheClasspath() throws Exception
  {
    Properties p = new Properties();
    p.setProperty("a", "1");
    assertEquals("1", Util.getProperty(p, "a"));
    // A missing key without a default throws; with a default, even a null Properties gives the
    // default.
    assertThrows(ApplicationException.class, () -> Util.getProperty(p, "b"));
    assertEquals("d", Util.getProperty(p, "b", "d"));
    assertEquals("d", Util.getProperty((Properties) null, "b", "d"));
    // conf/ is on the test classpath
    assertTrue(Util.isHex(Util.getProperty("pdr_key.properties", "hmac")));
    // A properties file not on the classpath also gives the default.
    assertEquals("none", Util.getProperty("no_such.properties", "x", "none"));
    assertThrows(ApplicationException.class, () -> Util.getProperty("pdr_key.properties", "missing"));
  }

  @Test
  void replacementsAreLiteralAndBooleansReadYesValues()
  {
    // The quote and the question mark are taken literally, and replaceFirst changes only the first
    // match.
    assertEquals("O''Brien", Util.replaceAll("O'Brien", "'", "''"));
    assertEquals("a = x and b = ?", Util.replaceFirst("a = ? and b = ?", "?", "x"));
    assertTrue(Util.strToBoolean("Yes"));
    assertFalse(Util.strToBoolean("no"));
  }
}
