package au.com.dorrodor.Common.Database;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ConfigurationValueResolver;
import au.com.dorrodor.Common.Authentication.KeyManager;
import au.com.dorrodor.Common.Cryptography.Crypt;
import au.com.dorrodor.Common.RunMain;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DbScriptRunnerTest
{
  @TempDir
  Path dir;

  @BeforeEach
  void setUp() throws Exception
  {
    DbManagerTest.initPool("db_scripts");
    DbManagerTest.execute("create table SCRIPT_ROWS (ID int not null primary key, NAME varchar(20))");
  }

  @Test
  void commandRunsAScriptWithVariablesCheckQueryAndSkippedDuplicates() throws Exception
  {
    Path script = dir.resolve("load.sql");
    Files.writeString(script, "-- rows\ninsert into ${table} values (1, 'one');\ninsert into ${table}\n values (1, 'again');\n"
                              + "insert into ${table} values (2, 'two')\n/\n");
    Path vars = dir.resolve("vars.properties");
    Files.writeString(vars, "table=SCRIPT_ROWS\ndb=db_scripts\n");
    KeyManager.getInstance().loadKeyConfiguration();
    String password = Crypt.getInstance().encrypt("");
    List<String> args = new ArrayList<>(List.of("-u", "root", "-p", password, "-c", "jdbc:mariadb://127.0.0.1:3306/${db}",
        "-s", script.toString(), "-t", "/", "-v", vars.toString(), "-i", "-n", "select 1 from ${table} where ID = 2"));

    RunMain run = RunMain.run(List.of(), AppDatabaseScriptRunner.class.getName(), args.toArray(new String[0]));
    assertEquals(0, run.exitCode, run.output);
    assertEquals(List.of("1:one", "2:two"), rows());

    // the check query now returns a row, so the script is skipped
    DbManagerTest.execute("delete from SCRIPT_ROWS where ID = 1");
    run = RunMain.run(List.of(), AppDatabaseScriptRunner.class.getName(), args.toArray(new String[0]));
    assertEquals(0, run.exitCode, run.output);
    assertTrue(run.output.contains("skipping database script"), run.output);
    assertEquals(List.of("2:two"), rows());

    // without -i the duplicate fails the script
    args.subList(args.size() - 3, args.size()).clear();
    run = RunMain.run(List.of(), AppDatabaseScriptRunner.class.getName(), args.toArray(new String[0]));
    assertEquals(1, run.exitCode, run.output);
    assertTrue(run.output.contains("Duplicate entry"), run.output);
  }

  @Test
  void runScriptSkipsOnlyConstraintViolationsAndRollsBackOnError() throws Exception
  {
    Path script = dir.resolve("s.sql");
    Files.writeString(script, "insert into SCRIPT_ROWS values (1, 'a');\ninsert into SCRIPT_ROWS values (1, 'b');\ninsert into SCRIPT_ROWS values (2, 'c');\n");
    Connection c = DbManager.getDbConnection();
    try
    {
      DbManager.runScript(c, script.toString(), "/", false, true, null, false);
      assertEquals(List.of("1:a", "2:c"), rows());

      DbManagerTest.execute("delete from SCRIPT_ROWS");
      assertThrows(SQLException.class, () -> DbManager.runScript(c, script.toString(), "/", false, false, null, false));
      assertEquals(List.of(), rows());

      Files.writeString(script, "insert into SCRIPT_ROWS values (3, 'x');\nselect nonsense from SCRIPT_ROWS;\n");
      assertThrows(SQLException.class, () -> DbManager.runScript(c, script.toString(), "/", false, true, null, false));
      assertEquals(List.of(), rows());
    }
    finally
    {
      DbManager.freeDbConnection(c);
    }
  }

  @Test
  void codeBlocksRunAsOneStatementEndedByTheFullLineDelimiter() throws Exception
  {
    Connection c = DbManager.getDbConnection();
    try
    {
      DbScriptRunner runner = new DbScriptRunner(c, false, true);
      runner.setFullLineDelimiter("/");
      runner.setCodeBlock("DECLARE", "BEGIN NOT ATOMIC", "END");
      runner.setVariableResolver(new ConfigurationValueResolver()
      {
        @Override
        public String resolveExternalVariable(String theValue, int theLevel)
        {
          return theValue.equals("n") ? "'block'" : null;
        }
      });
      runner.runScript(new StringReader("BEGIN NOT ATOMIC\n  insert into SCRIPT_ROWS values (5, ${n});\n"
                                        + "  insert into SCRIPT_ROWS values (6, ${n});\nEND\n/\n"
                                        + "update SCRIPT_ROWS\n set NAME = 'six'\n where ID = 6\n/\n"));
      assertEquals(List.of("5:block", "6:six"), rows());
    }
    finally
    {
      DbManager.freeDbConnection(c);
    }
  }

  @Test
  void upgradeAppliesEachScriptOnceInNameOrder() throws Exception
  {
    Files.writeString(dir.resolve("002_rows.sql"), "insert into SCRIPT_ROWS select max(ID) + 1, 'next' from SCRIPT_ROWS;\n");
    Files.writeString(dir.resolve("001_first.sql"), "insert into SCRIPT_ROWS values (1, 'first');\n");
    assertTrue(AppDatabaseUpgrade.processUpgrade(new String[] {dir.toString()}));
    assertTrue(AppDatabaseUpgrade.processUpgrade(new String[] {dir.toString()}));
    assertEquals(List.of("1:first", "2:next"), rows());

    Files.writeString(dir.resolve("003_bad.sql"), "insert into SCRIPT_ROWS values (7, 'seven');\ninsert into DB_NONE values (1);\n");
    assertFalse(AppDatabaseUpgrade.processUpgrade(new String[] {dir.toString()}));
    assertEquals(List.of("1:first", "2:next"), rows());
    assertEquals(List.of("001_first.sql", "002_rows.sql"), column("select SCRIPT_NAME from DB_UPGRADE_LOG order by 1"));
    assertFalse(AppDatabaseUpgrade.processUpgrade(new String[] {dir.resolve("missing").toString()}));
  }

  private static List<String> rows() throws Exception
  {
    return column("select concat(ID, ':', NAME) from SCRIPT_ROWS order by ID");
  }

  private static List<String> column(String theSQL) throws Exception
  {
    List<String> rc = new ArrayList<>();
    Connection c = DbManager.getDbConnection();
    try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery(theSQL))
    {
      while (rs.next())
        rc.add(rs.getString(1));
    }
    finally
    {
      DbManager.freeDbConnection(c);
    }
    return rc;
  }
}
