/*
 * Checks FileNameTokenResolver, which replaces {...} tokens with values taken from an fsFileInfo.
 * The values come from the file's name, extension, directory and modification time, from its event
 * parameters and API header values, and from its transaction metadata. Operation tokens (split,
 * if, uppercase, lowercase, first, date) work on those values. A token that cannot be resolved
 * throws ApplicationException. file builds the same fixture for every test.
 */
package au.com.dorrodor.Common.Files;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationException;
import au.com.dorrodor.Common.FileSystem.fsFileInfo;
import au.com.dorrodor.Common.Java.Util;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;

class FileNameTokenResolverTest
{
  private fsFileInfo file() throws Exception
  {
    fsFileInfo f = new fsFileInfo();
    f.setDirectory("/in");
    f.setFilename("NEM_REPORT_20240102.csv");
    f.setModifiedDate(Util.strToDate("20240102030405", "yyyyMMddHHmmss"), true);
    f.addEventParameter("eventTime", "2024-01-02T10:00:00.000+10:00");
    f.addEventParameter("urgent", "Y");
    f.addEventParameter("type", "ack");
    f.addEventParameter("empty", "");
    // docId is defined as {type} and so resolves to ack, while raw, whose value contains an
    // unmatched brace, is left out of the parameter list.
    f.addAPIHeaderValues("docId:{type},raw:x{y");
    return f;
  }

  @Test
  void fileEventAndTransactionValuesResolveIgnoringCase() throws Exception
  {
    fsFileInfo f = file();
    f.getTransactionMetaData().setMessageId("M1");
    f.addEventParameter("MessageId", "fromEvent");
    // Token names ignore case, the extension is returned without its dot, the modification time is
    // written as yyyyMMddHHmmss, and messageid comes from the transaction metadata (M1) rather
    // than the event parameter.
    assertEquals("NEM_REPORT_20240102-csv-/in-20240102030405-M1-ack",
        FileNameTokenResolver.process("{NAME}-{extension}-{directory}-{modified_date}-{messageid}-{docId}", f));
    assertFalse(FileNameTokenResolver.getParameterList(f).containsKey("raw"));
  }

  @Test
  void operationTokens() throws Exception
  {
    fsFileInfo f = file();
    // The name is split at underscores into NEM, REPORT and a digit string, so last takes the
    // digit string and index 1 takes REPORT.
    assertEquals("20240102", FileNameTokenResolver.process("{split:name:_:last}", f));
    assertEquals("REPORT", FileNameTokenResolver.process("{~split:name:_:1}", f));
    // urgent is set, which gives hi. type=NACK fails and gives lo. type=ACK matches ack regardless
    // of case, and its branch "type" is itself resolved to ack. REPORT names no parameter, so it
    // is lowercased as it stands.
    assertEquals("hi-lo-ack-ACK-report", FileNameTokenResolver.process(
        "{if:urgent:hi:lo}-{if:type=NACK:hi:lo}-{if:type=ACK:type:x}-{uppercase:type}-{lowercase:REPORT}", f));
    // first skips empty, whose value is blank, and missing, which is not defined, and takes type.
    assertEquals("ack", FileNameTokenResolver.process("{first:empty:missing:type}", f));
    Date eventTime = Util.strToDate("2024-01-02T10:00:00.000+10:00", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    // Adds three hours to the eventTime parameter before formatting.
    assertEquals(Util.dateToStr(Util.dateOffset(eventTime, 3, Calendar.HOUR_OF_DAY), "yyyyMMddHH"),
        FileNameTokenResolver.process("{date:eventTime:3:yyyyMMddHH}", f));
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, -1);
    c.add(Calendar.HOUR_OF_DAY, 2);
    // With no parameter name, the offsets apply to the current time: minus one day, then plus two
    // hours.
    assertEquals(Util.dateToStr(c.getTime(), "yyyyMMddHH"), FileNameTokenResolver.process("{date:-1:2:yyyyMMddHH}", f));
    // The one-argument form resolves date tokens without a file.
    assertEquals(Util.dateToStr(new Date(), "yyyy"), FileNameTokenResolver.process("{date:yyyy}"));
  }

  @Test
  void unresolvedOrInvalidTokensFail() throws Exception
  {
    fsFileInfo f = file();
    assertThrows(ApplicationException.class, () -> FileNameTokenResolver.process("a_{nothing}", f));
    // Index 9 is past the three pieces of the split name.
    assertThrows(ApplicationException.class, () -> FileNameTokenResolver.process("{split:name:_:9}", f));
    // An if token with only one branch cannot be resolved.
    assertThrows(ApplicationException.class, () -> FileNameTokenResolver.process("{if:urgent:a}", f));
    // date on a parameter that is not defined fails rather than falling back to the current time.
    assertThrows(ApplicationException.class, () -> FileNameTokenResolver.process("{date:missing:1:yyyy}", f));
  }
}
