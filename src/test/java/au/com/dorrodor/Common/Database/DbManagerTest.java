package au.com.dorrodor.Common.Database;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.AppConfiguration;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbManagerTest
{
  static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

  /**
   * Creates an empty database of this machine's MariaDB and points DbManager's pool at it.
   */
  static void initPool(String theDatabase) throws Exception
  {
    try (Connection c = DriverManager.getConnection(SERVER + "?user=root"); Statement s = c.createStatement())
    {
      s.execute("drop database if exists " + theDatabase);
      s.execute("create database " + theDatabase);
    }
    AppConfiguration config = new AppConfiguration();
    config.AppName = "test";
    config.Database = new DatabaseConfig();
    config.Database.URL = SERVER + theDatabase + "?user=root";
    config.Database.PoolSize = 2;
    DbManager.initDbPool(config);
    DbHandlerMetadataManager.getInstance().clearCache();
  }

  static void execute(String... theSQL) throws Exception
  {
    Connection c = DbManager.getDbConnection();
    try (Statement s = c.createStatement())
    {
      for (String sql : theSQL)
        s.execute(sql);
      c.commit();
    }
    finally
    {
      DbManager.freeDbConnection(c);
    }
  }

  enum Kind { SMALL, LARGE }

  static class BaseRec
  {
    private long RowId;
  }

  static class Rec extends BaseRec
  {
    String Row_Name;
    Date StartDate;
    int IsActive;
    Double Amount;
    Kind Kind;
    List<String> NotAColumn;

    Rec() { }

    Rec(long theId, String theName, Date theDate, Double theAmount, Kind theKind)
    {
      ((BaseRec)this).RowId = theId;
      Row_Name = theName;
      StartDate = theDate;
      IsActive = 1;
      Amount = theAmount;
      Kind = theKind;
    }

    long id() { return ((BaseRec)this).RowId; }
  }

  @BeforeAll
  static void setUp() throws Exception
  {
    initPool("db_manager");
    execute("create table DB_ROWS (ROW_ID bigint not null primary key, ROW_NAME varchar(20), START_DATE datetime(3),"
            + " IS_ACTIVE int, AMOUNT decimal(10,2), KIND varchar(10))",
            "create table DB_KEYS (A_ID int not null, B_ID varchar(5) not null, NOTE char(3), primary key (B_ID, A_ID))",
            "create sequence DB_SEQ start with 5");
  }

  @Test
  void objectsMapToRowsByNameIgnoringCaseAndUnderscores() throws Exception
  {
    Date when = new GregorianCalendar(2024, Calendar.MARCH, 4, 5, 6, 7).getTime();
    Connection c = DbManager.getDbConnection();
    try
    {
      int[] inserted = DbManager.insertObjects(c, Rec.class, null, "DB_ROWS",
          List.of(new Rec(1, "one", when, 1.5, Kind.SMALL), new Rec(2, null, null, null, null)));
      assertArrayEquals(new int[] {1, 1}, inserted);

      List<Rec> rows = DbManager.selectObjects(c, Rec.class, null, "DB_ROWS", "select * from DB_ROWS order by ROW_ID");
      assertEquals(2, rows.size());
      Rec one = rows.get(0);
      assertEquals(1, one.id());
      assertEquals("one", one.Row_Name);
      assertEquals(when, one.StartDate);
      assertEquals(1, one.IsActive);
      assertEquals(1.5, one.Amount);
      assertEquals(Kind.SMALL, one.Kind);
      assertNull(one.NotAColumn);
      assertNull(rows.get(1).Row_Name);
      assertNull(rows.get(1).StartDate);
      assertNull(rows.get(1).Amount);

      // update by primary key, upsert updates an existing row and inserts a new one
      one.Row_Name = "uno";
      assertEquals(1, DbManager.updateObject(c, Rec.class, null, "DB_ROWS", one));
      assertEquals(0, DbManager.updateObject(c, Rec.class, null, "DB_ROWS", new Rec(9, "x", null, null, null)));
      assertArrayEquals(new int[] {1, 0}, DbManager.upsertObjects(c, Rec.class, null, "DB_ROWS",
          List.of(new Rec(2, "two", null, 2.0, Kind.LARGE), new Rec(3, "three", null, null, null))));
      c.commit();

      DbTableReader<String> reader = rs -> rs.getString("ROW_NAME") + ":" + DbManager.readDate(rs, "START_DATE");
      assertEquals(List.of("uno:" + when, "two:null", "three:null"),
          DbManager.selectObjects(c, "select * from DB_ROWS order by ROW_ID", reader));

      // a class whose fields miss part of the primary key cannot be updated
      assertThrows(Exception.class, () -> DbManager.updateObject(c, Rec.class, null, "DB_KEYS", one));
      assertThrows(Exception.class, () -> DbManager.insertObject(c, Rec.class, null, "DB_NO_SUCH_TABLE", one));
    }
    finally
    {
      DbManager.freeDbConnection(c);
    }
  }

  @Test
  void handlerDescribesTablesAndTheMetadataIsCached() throws Exception
  {
    DbHandler handler = DbManager.getDbHandler();
    Connection c = DbManager.getDbConnection();
    try
    {
      Map<String, DbHandlerField> columns = handler.getColumnList(c, "db_manager", "DB_KEYS");
      assertEquals(List.of("A_ID", "B_ID", "NOTE"), List.copyOf(columns.keySet()));
      assertEquals(Types.INTEGER, columns.get("A_ID").getFieldTypeId());
      assertEquals(Types.CHAR, columns.get("NOTE").getFieldTypeId());
      assertEquals(3, columns.get("NOTE").getDataLength());
      assertEquals(3, columns.get("NOTE").getColumnNumber());
      assertEquals(List.of("B_ID", "A_ID"), handler.getPkList(c, null, "DB_KEYS"));
      assertTrue(handler.getColumnList(c, "db_other", "DB_KEYS").isEmpty());

      DbHandlerMetadataManager manager = DbHandlerMetadataManager.getInstance();
      DbHandlerMetadata metadata = manager.getMetadata(c, handler, null, "DB_KEYS");
      assertTrue(metadata.getColumnList().get("B_ID").getIsPrimaryKey());
      assertFalse(metadata.getColumnList().get("NOTE").getIsPrimaryKey());
      assertSame(metadata, manager.getMetadata(c, handler, null, "DB_KEYS"));
      Date flushed = manager.getCacheFlushDate();
      Thread.sleep(5);
      manager.clearCache();
      assertTrue(manager.getCacheFlushDate().after(flushed));
      assertNotSame(metadata, manager.getMetadata(c, handler, null, "DB_KEYS"));

      assertEquals(5, handler.getSequence(c, null, "DB_SEQ"));
      assertEquals(6, handler.getSequence(c, "db_manager", "DB_SEQ"));
      assertTrue(handler.checkTableExists(c, null, "DB_ROWS"));
      assertFalse(handler.checkTableExists(c, null, "DB_NONE"));
      assertTrue(handler.checkColumnExists(c, "db_manager", "DB_ROWS", "AMOUNT"));

      try (Statement s = c.createStatement())
      {
        s.execute("insert into DB_KEYS values (1, 'a', 'x')");
        SQLException duplicate = assertThrows(SQLException.class, () -> s.execute("insert into DB_KEYS values (1, 'a', 'y')"));
        assertTrue(handler.isPrimaryKeyViolation(duplicate));
        SQLException other = assertThrows(SQLException.class, () -> s.execute("insert into DB_KEYS values (1, null, 'y')"));
        assertFalse(handler.isPrimaryKeyViolation(other));
      }
    }
    finally
    {
      DbManager.freeDbConnection(c);
    }
  }

  @Test
  void dateExpressionsRunOnMariaDB() throws Exception
  {
    DbHandler h = DbManager.getDbHandler();
    String d = h.getSqlDate(new GregorianCalendar(2024, Calendar.MARCH, 4, 10, 7, 30).getTime());
    assertEquals("2024-03-04 10:15:00", query("select " + h.getSqlDateRoundUp(d, 15)));
    assertEquals("2024-03-04 12:00:00", query("select " + h.getSqlDateRoundUp(d, 120)));
    assertEquals("2024-03-05 00:00:00", query("select " + h.getSqlDateRoundUp(d, 1440)));
    assertEquals("2024-03-04 00:00:00", query("select " + h.getSqlDateRoundUp("'2024-03-04 00:00:00'", 1440)));
    assertEquals("120", query("select " + h.getSqlDateDiffInSecs(d, h.getSqlDateAdd(d, "1+1", Calendar.MINUTE))));
    assertEquals("2024-03-01 10:07:30.000", query("select " + h.getSqlDateAdd(d, "-3", Calendar.DATE)));
    assertEquals("2024/03/04 10:07:30", query("select date_format(" + h.getSqlDate("2024/03/04 10:07:30") + ", '%Y/%m/%d %H:%i:%s')"));
    assertEquals("ab", query("select " + h.concatStr("'a'", "'b'") + " " + h.getNoTable()));
    assertEquals("3", query("select " + h.ifNull("null", "3")));
    assertEquals("1", query("select " + h.getBitOperator("5", "3")));
    assertEquals("3", query(h.getSqlRowLimited("SEQ from (select 1 SEQ union select 3 union select 2) t", "SEQ desc", 1)));
    assertThrows(Exception.class, () -> h.getSqlDateAdd(d, "1", Calendar.WEEK_OF_YEAR));
  }

  private static String query(String theSQL) throws Exception
  {
    Connection c = DbManager.getDbConnection();
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(theSQL))
    {
      rs.next();
      return rs.getString(1);
    }
    finally
    {
      DbManager.freeDbConnection(c);
    }
  }
}
