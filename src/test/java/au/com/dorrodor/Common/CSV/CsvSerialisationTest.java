package au.com.dorrodor.Common.CSV;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class CsvSerialisationTest
{
  public static class Port
  {
    static final int VERSION = 1;
    private String name;
    private Date startDate;
    private int itsPortNo;
    private Boolean active;
    private transient String scratch;
  }

  private Port port(String theName, int theNo, Boolean theActive)
  {
    Port p = new Port();
    p.name = theName;
    // A fixed epoch time lets the read-back date be compared exactly.
    p.startDate = new Date(1700000000000L);
    p.itsPortNo = theNo;
    p.active = theActive;
    p.scratch = "not written";
    return p;
  }

  @Test
  void objectsWrittenAsNemStyleCsvReadBackUnderTheirPrefix() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    CsvSerialisation.writeObjects(out, List.of("APP", "PORTS", "1"), Port.class,
        List.of(port("north, main \"A\"", 8080, true), port("south", 9090, false), port("west", 1, null)));
    String csv = out.toString(StandardCharsets.UTF_8);
    assertTrue(csv.startsWith("I,APP,PORTS,1,NAME,START_DATE,PORT_NO,ACTIVE\r\n"), csv);
    assertFalse(csv.contains("not written"));

    // another group in the same file is skipped
    String both = "C,comment\r\nI,APP,OTHER,1,NAME\r\nD,APP,OTHER,1,ignored\r\n" + csv;
    List<Port> ports = CsvSerialisation.readObjects(new ByteArrayInputStream(both.getBytes(StandardCharsets.UTF_8)),
        List.of("APP", "PORTS", "*"), Port.class);
    assertEquals(3, ports.size());
    assertEquals("north, main \"A\"", ports.get(0).name);
    assertEquals(8080, ports.get(0).itsPortNo);
    assertEquals(Boolean.TRUE, ports.get(0).active);
    assertEquals(new Date(1700000000000L), ports.get(0).startDate);
    assertEquals("south", ports.get(1).name);
    assertNull(ports.get(2).active);
  }
}
