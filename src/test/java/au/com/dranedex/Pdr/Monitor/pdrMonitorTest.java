/*
 * Starts MariaDB databases from the shipped schema scripts and launches a loader and a batcher as
 * separate JVMs, each in its own folder with shipped properties and test overrides. The batcher's
 * target folder is the loader's reports folder, so a file dropped in the batcher's "in" folder
 * flows through both. The tool commands register two systems and both sources and set the ADMIN
 * password. The monitor is then started and logged into; its session key is kept in itsAdmin for
 * get() and post(). Tests run in @Order and depend on earlier ones: records collected in order 2,
 * the MONSLA SLA saved in order 3, the batcher stopped in order 8 and the monitor replaced in
 * order 9. Other tests insert their own performance rows through perf() and read them back through
 * the web API.
 */
package au.com.dranedex.Pdr.Monitor;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.HttpCall;
import au.com.dorrodor.Common.RunMain;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * pdrMonitor started from its README commands on a database made with the shipped schema: it
 * collects from a pdrBatcher (B1) that passes the files dropped in its folder to a pdrLoader (L1),
 * each started with its shipped settings, and serves its web API; the tools run as commands
 * against the same settings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class pdrMonitorTest
{
  static final String DB = "monitor_test", LOADER_DB = "monitor_loader";
  /**
   * A minimal report with one EXAMPLE PRICE row. The loader counts it in rows and the batcher in
   * bytes.
   */
  static final String EXAMPLE = "C,NEMP.WORLD,EXAMPLE,AEMO,PUBLIC,2024/01/01,00:05:00\nI,EXAMPLE,PRICE,1,SETTLEMENTDATE,REGIONID,RRP\n"
      + "D,EXAMPLE,PRICE,1,\"2024/01/01 00:30:00\",NSW1,50.5\nC,\"END OF REPORT\",4\n";
  /**
   * Each process gets its own port. The loader and batcher ports are the ones registered as
   * sources.
   */
  static final int PORT = 19110, LOADER_PORT = 19111, BATCHER_PORT = 19112;
  static final String URL = "http://127.0.0.1:" + PORT;
  /**
   * Each application's key is written to its pdr_key.properties and also given when registering it
   * as a source, so the monitor can call it.
   */
  static final String LOADER_KEY = "00112233445566778899AABBCCDDEEFF", BATCHER_KEY = "FFEEDDCCBBAA99887766554433221100";
  /**
   * Absolute because child processes run in their own folders, and paths built from DIR are
   * written into their settings.
   */
  static final File DIR = new File("target/monitor_test").getAbsoluteFile();
  static File itsConf;
  static Process itsMonitor, itsLoader, itsBatcher;
  static String itsAdmin;

  @BeforeAll
  static void start() throws Exception
  {
    deleteAll(DIR);
    createDatabase(DB, "conf/pdrMonitor_schema.sql");
    // The loader database gets its schema plus the example configuration, so EXAMPLE reports load.
    createDatabase(LOADER_DB, "conf/pdrLoader.sql", "conf/pdrLoader-example.sql");
    itsConf = settings("monitor", DB, PORT);
    // Pointing the batcher's thread 1 at this folder hands batched files on to the loader.
    String reports = new File(DIR, "pdrLoader/loader/reports").toString();
    itsLoader = application("pdrLoader", "au.com.dranedex.Pdr.Loader.AppPdrLoader", LOADER_PORT, LOADER_KEY,
        "db_url=jdbc:mariadb://127.0.0.1:3306/" + LOADER_DB + "?useBulkStmts=false\ninstance_identifier=L1\nfile_load_polling_interval=1\n",
        "reports", "trickle", "queue", "archive", "error", "temp", "log", "requests");
    itsBatcher = application("pdrBatcher", "au.com.dranedex.Pdr.Batcher.AppPdrBatcher", BATCHER_PORT, BATCHER_KEY,
        "instance_identifier=B1\nbatcher_polling_interval=1\nbatcher_thread_1_target_dir=" + reports + "\n", "in", "archive", "error", "tmp");
    // The Socket constructor throws while a port is closed, and waitFor retries until both
    // applications are listening.
    waitFor(() -> { new Socket("127.0.0.1", LOADER_PORT).close(); new Socket("127.0.0.1", BATCHER_PORT).close(); return true; });

    for (String system : new String[] {"SYS1", "SYS2"})
      assertTool(0, "AppPdrMonitorRegisterSystem", "-s", system, "-a", "true");
    assertTool(0, "AppPdrMonitorRegisterSource", "-h", "127.0.0.1", "-p", "" + LOADER_PORT, "-k", LOADER_KEY, "-s", "SYS1", "-a", "true");
    assertTool(0, "AppPdrMonitorRegisterSource", "-h", "127.0.0.1", "-p", "" + BATCHER_PORT, "-k", BATCHER_KEY, "-s", "SYS1", "-a", "true");
    // Set before the monitor starts, so it can log in as ADMIN straight away.
    assertTool(0, "AppPdrMonitorPasswordReset", "ADMIN", "Admin4t11");

    itsMonitor = start(itsConf, "monitor", "au.com.dranedex.Pdr.Monitor.AppPdrMonitor");
    itsAdmin = waitForMonitor();
  }

  @AfterAll
  static void stop()
  {
    // Null checks cover a setup that failed before every process started.
    for (Process p : new Process[] {itsMonitor, itsLoader, itsBatcher})
      if (p != null)
        p.destroyForcibly();
  }

  // ---- helpers ----

  static Connection db(String theDatabase) throws Exception
  {
    // Connects as root with an empty password. An empty database name gives a server-level
    // connection, which createDatabase uses.
    return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + theDatabase, "root", "");
  }

  /**
   * Joins columns with ',' and rows with ';'. A SQL null comes out as "null", and no rows gives
   * "". Every query reads the DB database.
   */
  static String query(String theSQL) throws Exception
  {
    List<String> rows = new ArrayList<>();
    try (Connection c = db(DB); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(theSQL))
    {
      while (rs.next())
      {
        List<String> cols = new ArrayList<>();
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
          cols.add(rs.getString(i));
        rows.add(String.join(",", cols));
      }
    }
    return String.join(";", rows);
  }

  static void createDatabase(String theDatabase, String... theScripts) throws Exception
  {
    try (Connection c = db(""); Statement s = c.createStatement())
    {
      s.execute("DROP DATABASE IF EXISTS " + theDatabase);
      s.execute("CREATE DATABASE " + theDatabase);
    }
    // allowMultiQueries lets each whole script run as a single execute call.
    try (Connection c = db(theDatabase + "?allowMultiQueries=true"); Statement s = c.createStatement())
    {
      for (String script : theScripts)
        s.execute(Files.readString(Path.of(script)));
    }
  }

  static void deleteAll(File theFile)
  {
    // listFiles is null for a plain file or a missing path, so recursion stops there. Delete
    // failures are ignored.
    File[] files = theFile.listFiles();
    if (files != null)
      for (File f : files)
        deleteAll(f);
    theFile.delete();
  }

  static File folder(String theName, Map<String, String> theFiles) throws Exception
  {
    File dir = new File(DIR, theName);
    dir.mkdirs();
    for (Map.Entry<String, String> e : theFiles.entrySet())
      Files.writeString(new File(dir, e.getKey()).toPath(), e.getValue());
    return dir;
  }

  /** The shipped pdrMonitor.xml on a test database and port, polling every second */
  static File settings(String theName, String theDatabase, int thePort) throws Exception
  {
    // Each replace must match the shipped text exactly, or that setting silently stays as shipped.
    // Polling drops to 1 s and the collector check to 2 s.
    String xml = Files.readString(Path.of("conf/pdrMonitor.xml")).replace("/pdr_monitor?", "/" + theDatabase + "?")
        .replace("<Port>8090<", "<Port>" + thePort + "<").replace("<StandardModeSecs>5<", "<StandardModeSecs>1<")
        .replace("<CollectorCheckSecs>60<", "<CollectorCheckSecs>2<");
    return folder(theName, Map.of("pdrMonitor.xml", xml, "pdr_key.properties", "hmac=0123456789ABCDEF0123456789ABCDEF\n"));
  }

  /** A program run in theClasspathFirst, the folder first on its classpath */
  static Process start(File theClasspathFirst, String theLog, String... theCommand) throws Exception
  {
    // The folder goes first on the classpath and is also the working folder, so the program finds
    // its settings there. Output and errors both go to DIR/<theLog>.log.
    List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        theClasspathFirst + File.pathSeparator + System.getProperty("java.class.path")));
    cmd.addAll(List.of(theCommand));
    return new ProcessBuilder(cmd).directory(theClasspathFirst).redirectErrorStream(true).redirectOutput(new File(DIR, theLog + ".log")).start();
  }

  /** pdrLoader or pdrBatcher with its shipped settings, theSettings put over them, and its folders */
  static Process application(String theApp, String theMain, int thePort, String theKey, String theSettings, String... theFolders) throws Exception
  {
    // The app folders go under DIR/<app>/<app without its first three letters, lowercased>;
    // pdrLoader gives loader and pdrBatcher gives batcher.
    File overflow = new File(DIR, theApp + "/overflow");
    overflow.mkdirs();
    for (String f : theFolders)
      new File(DIR, theApp + "/" + theApp.substring(3).toLowerCase() + "/" + f).mkdirs();
    // theSettings must end in a newline, since web_server_port follows it directly. The overrides
    // come after the shipped properties.
    String settings = Files.readString(Path.of("conf/" + theApp + ".properties")) + "\n" + theSettings + "web_server_port=" + thePort
        + "\nperformance_overflow_dir=" + overflow + "\n";
    File dir = folder(theApp, Map.of(theApp + ".properties", settings, "pdr_key.properties", "hmac=" + theKey + "\n"));
    return start(dir, theApp, theMain);
  }

  /** A report file for the batcher, which passes it to the loader */
  static void dropExample(int theNo) throws Exception
  {
    // %010d pads the number to ten digits: 1 becomes 0000000001.
    Files.writeString(new File(DIR, String.format("pdrBatcher/batcher/in/PUBLIC_EXAMPLE_202401010005_%010d.csv", theNo)).toPath(), EXAMPLE);
  }

  static RunMain tool(String theTool, String... theArgs) throws Exception
  {
    return tool(itsConf, theTool, theArgs);
  }

  static RunMain tool(File theConf, String theTool, String... theArgs) throws Exception
  {
    // Runs the named tool class from the Monitor package, with theConf's folder as the only entry
    // in the list given to RunMain.run.
    return RunMain.run(List.of(theConf.toString()), "au.com.dranedex.Pdr.Monitor." + theTool, theArgs);
  }

  static void assertTool(int theExitCode, String theTool, String... theArgs) throws Exception
  {
    RunMain r = tool(theTool, theArgs);
    assertEquals(theExitCode, r.exitCode, r.output);
  }

  /**
   * The check passes when it returns anything but null or Boolean.FALSE. Exceptions and assertion
   * failures count as retries. There are 60 rounds 500 ms apart, about 30 s, and the last failure
   * is attached as the cause of the timeout.
   */
  static <T> T waitFor(Callable<T> theCheck) throws Exception
  {
    Throwable last = null;
    for (int i = 0; i < 60; i++)
    {
      try
      {
        T result = theCheck.call();
        if (result != null && !Boolean.FALSE.equals(result))
          return result;
      }
      catch (Exception | AssertionError e)
      {
        last = e;
      }
      Thread.sleep(500);
    }
    throw new AssertionError("Timed out", last);
  }

  static String login(String theUser, String thePassword) throws Exception
  {
    HttpCall r = HttpCall.post(URL + "/api/authentication", "{\"Username\":\"" + theUser + "\",\"Password\":\"" + thePassword + "\"}", null);
    // Any status but 200 gives null. This lets waitFor retry while the monitor starts and lets
    // tests assert that a login was refused.
    return r.code == 200 ? JsonParser.parseString(r.body).getAsJsonObject().get("SessionKey").getAsString() : null;
  }

  /** Logged in as ADMIN once the monitor's handlers answer */
  static String waitForMonitor() throws Exception
  {
    return waitFor(() -> {
      String session = login("ADMIN", "Admin4t11");
      // A successful login alone is not enough: /api/system must also answer 200 before the
      // session is returned.
      return session != null && call("GET", "/api/system", null, session).code == 200 ? session : null;
    });
  }

  static HttpCall call(String theMethod, String thePath, String theBody, String theSession) throws Exception
  {
    return HttpCall.call(theMethod, URL + thePath, theBody, null, 0, Map.of("AUTHORIZATION", theSession));
  }

  static String get(String thePath) throws Exception
  {
    HttpCall r = call("GET", thePath, null, itsAdmin);
    assertEquals(200, r.code, thePath + ": " + r.body);
    return r.body;
  }

  static String post(String thePath, String theBody) throws Exception
  {
    HttpCall r = call("POST", thePath, theBody, itsAdmin);
    assertEquals(200, r.code, thePath + ": " + r.body);
    return r.body;
  }

  static String sourceId(String theApp) throws Exception
  {
    // Returns the ID as a string. perf() parses it with Integer.valueOf, so exactly one source row
    // may match.
    return query("select PDR_MONITOR_ID from PDR_MONITOR_SOURCE where APP_NAME = '" + theApp + "'");
  }

  /** Series of the performance report's bucket starting at theStart */
  static JsonObject bucket(String theReport, String theStart)
  {
    // Matches StartDateTime by prefix, so "2024-01-01T10:00" picks the 10:00 bucket whatever
    // follows. Returns null when no bucket starts there.
    for (JsonElement e : JsonParser.parseString(theReport).getAsJsonObject().getAsJsonArray("PerformanceData"))
      if (e.getAsJsonObject().get("StartDateTime").getAsString().startsWith(theStart))
        return e.getAsJsonObject().getAsJsonObject("SeriesData");
    return null;
  }

  // ---- jobs ----

  @Test
  @Order(1)
  void toolsRegisterSystemsSourcesAndPasswords() throws Exception
  {
    assertEquals("SYS1,1;SYS2,1", query("select SYSTEM_ID, IS_ACTIVE from PDR_MONITOR_SYSTEM order by 1"));
    // Registering SYS1 left it granted to PDR_ADMIN with both view and configure.
    assertEquals("SYS1,PDR_ADMIN,1,1", query("select * from PDR_MONITOR_SYSTEM_GRANTS where SYSTEM_ID = 'SYS1'"));
    assertEquals("pdrBatcher,B1," + BATCHER_PORT + "," + BATCHER_KEY + ",1;pdrLoader,L1," + LOADER_PORT + "," + LOADER_KEY + ",1",
        query("select APP_NAME, INSTANCE_ID, PORT, API_KEY, IS_ACTIVE from PDR_MONITOR_SOURCE order by 1"));

    // a source must answer with its key; a password must keep the rules
    assertTool(1, "AppPdrMonitorRegisterSource", "-h", "127.0.0.1", "-p", "" + (PORT + 9), "-k", LOADER_KEY, "-s", "SYS1");
    // The password hash is read before the refused reset so the test can show it is unchanged.
    String hash = query("select PASSWORD from PDR_MONITOR_USERS where USER_ID = 'ADMIN'");
    RunMain r = tool("AppPdrMonitorPasswordReset", "ADMIN", "short");
    assertTrue(r.output.contains("Password does not meet complexity rules"), r.output);
    assertNotEquals(0, r.exitCode, r.output);
    assertEquals(hash, query("select PASSWORD from PDR_MONITOR_USERS where USER_ID = 'ADMIN'"));
    assertNull(login("ADMIN", "short"));
  }

  @Test
  @Order(2)
  void collectorsStoreAndAcknowledgeTheRecords() throws Exception
  {
    String loader = sourceId("pdrLoader"), batcher = sourceId("pdrBatcher");
    dropExample(1);
    // Written straight into the loader's reports folder, so only the loader handles it. Its first
    // line is garbage and must be logged as an ERROR.
    Files.writeString(new File(DIR, "pdrLoader/loader/reports/PUBLIC_BAD_202401010005_0000000001.CSV").toPath(), "garbage\n");
    String name = "PUBLIC_EXAMPLE_202401010005_0000000001";
    // LIKE on the name without its extension matches both rows. The loader's row is in ROWS from
    // L1 and the batcher's in BYTES from B1, ordered by monitor ID.
    waitFor(() -> query("select PDR_MONITOR_ID, FILE_ID, FILE_NAME, JOB_SIZE_UNITS, APP_INSTANCE_ID from PDR_MONITOR_PERFORMANCE where FILE_NAME like '"
        + name + "%' order by 1").equals(loader + ",EXAMPLE," + name + ",ROWS,L1;" + batcher + ",EXAMPLE," + name + ",BYTES,B1") ? true : null);
    waitFor(() -> query("select distinct LOG_LEVEL from PDR_MONITOR_LOG_MESSAGES where PDR_MONITOR_ID = " + loader
        + " and MESSAGE like '%garbage%'").equals("ERROR") ? true : null);
    assertEquals("PUBLIC", query("select distinct CONFIDENTIALITY from PDR_MONITOR_PERFORMANCE"));
    assertNotEquals("", query("select LAST_ACTIVE from PDR_MONITOR_SOURCE where PDR_MONITOR_ID = " + loader));
    // acknowledged records are not sent again
    Thread.sleep(3000);
    assertEquals("2", query("select count(*) from PDR_MONITOR_PERFORMANCE where FILE_NAME like '" + name + "%'"));
    assertEquals(0, new File(DIR, "pdrLoader/overflow").list().length);
    assertEquals(0, new File(DIR, "pdrBatcher/overflow").list().length);
  }

  @Test
  @Order(3)
  void webApiLoggedInAsAdmin() throws Exception
  {
    String app = "/api/system/SYS1/pdrLoader/L1";
    String today = "startDate=01/01/2024&endDate=01/01/2024";
    String systems = get("/api/system");
    assertTrue(systems.contains("\"SYS1\"") && systems.contains("\"SYS2\""), systems);
    assertTrue(get("/api/system/config").contains("\"Role_Id\":\"PDR_ADMIN\",\"Can_View\":1,\"Can_Configure\":1"));
    String sources = get("/api/sources");
    // The sources list names the batcher without showing its key.
    assertTrue(sources.contains("\"App_Name\":\"pdrBatcher\"") && !sources.contains(BATCHER_KEY), sources);
    assertEquals("[\"L1\"]", get("/api/system/SYS1/pdrLoader"));
    assertTrue(get(app + "/logger").contains("Error processing first line garbage"));
    // 1440 minutes gives one CSV line a day.
    assertTrue(get(app + "/logger_summary?reportingInterval=1440").startsWith("Date,WARNING,ERROR,WARNING_IS_RECENT,ERROR_IS_RECENT"));
    assertTrue(get(app + "/performance?" + today + "&reportingInterval=60").contains("\"ReportingInterval\":60"));
    assertTrue(get(app + "/performancedetail?" + today + "&reportingInterval=60&clickDate=01/01/2024%2012:00:00").contains("\"isAggregated\":true"));
    assertTrue(get(app + "/throughput?" + today).contains("\"ThroughputData\""));
    assertTrue(get("/api/system/SYS1/data_interchange/performance?pdrBatcher=B1&pdrLoader=L1&" + today).startsWith("["));
    assertTrue(get("/api/system/SYS1/data_interchange/performance?pdrBatcher=B1&pdrLoader=L1&" + today + "&reportingInterval=60").startsWith("["));
    // No heartbeat file has passed the batcher yet, so HEARTBEAT is in ALERT.
    assertTrue(get("/api/system/SYS1/marketnet/performance?pdrBatcher=B1").contains("\"FileId\":\"HEARTBEAT\",\"Status\":\"ALERT\""));
    assertTrue(get("/api/data_interchange/performance/files?system=SYS1&application=pdrLoader&instance=L1").contains("\"FileId\":\"EXAMPLE\""));
    assertEquals("[]", get("/api/latestdataconfig"));
    assertTrue(get("/api/SourceCheck?Hostname=127.0.0.1&Port=" + BATCHER_PORT + "&API_Key=" + BATCHER_KEY).contains("\"Name\":\"pdrBatcher\""));
    String threads = get("/api/app/threads");
    // Each source's collector thread is named by its monitor ID.
    assertTrue(threads.contains("\"Name\":\"COLLECTOR_SOURCE_" + sourceId("pdrLoader") + "\""), threads);
    assertTrue(get("/api/app/threads/" + sourceId("pdrLoader") + "/status").contains("{\"name\":\"Application\",\"value\":\"pdrLoader\"}"));
    // the source's own API, through the monitor
    assertTrue(get(app + "/app/about").contains("\"Name\":\"pdrLoader\""));
    // the SLA settings, saved and listed
    assertEquals("Successfully saved SLA for [MONSLA]", post("/api/datasla", "{\"FileId\":\"MONSLA\",\"IntervalItemInFilename\":1,\"BusinessCycleMins\":5,\"EndToEndSLA\":600}"));
    assertTrue(get("/api/data_interchange/performance/sla_config").contains("\"FileId\":\"MONSLA\""));
  }

  @Test
  @Order(4)
  void aUserSeesOnlyTheSystemsItsRolesAreGranted() throws Exception
  {
    assertEquals("Successfully updated roles", post("/api/authentication/roles", "{\"Roles\":[{\"Role_Id\":\"MON_VIEW\",\"Is_Active\":1}]}"));
    // Saved as monuser but logged in as MONUSER below.
    assertEquals("Successfully saved user", post("/api/authentication/users",
        "{\"User_Id\":\"monuser\",\"Password\":\"User4monx\",\"Is_Active\":1,\"Roles\":[{\"Role_Id\":\"MON_VIEW\",\"Is_Active\":1}]}"));
    // SYS1 is granted to MON_VIEW for viewing only. SYS2 is never granted, hence the 403s.
    assertEquals("Successfully saved system [SYS1]", post("/api/system/config",
        "{\"System_Id\":\"SYS1\",\"Is_Active\":1,\"Grants\":[{\"Role_Id\":\"MON_VIEW\",\"Can_View\":1,\"Can_Configure\":0}]}"));
    String user = login("MONUSER", "User4monx");

    assertEquals(200, call("GET", "/api/system/SYS1/pdrLoader", null, user).code);
    assertEquals(200, call("GET", "/api/system/SYS1/pdrLoader/L1/logger", null, user).code);
    assertEquals(403, call("GET", "/api/system/SYS2/pdrLoader", null, user).code);
    // viewing does not allow to change; admin only stays admin only
    assertEquals(403, call("POST", "/api/system/SYS1/pdrLoader/L1/web/hmackey", LOADER_KEY, user).code);
    assertEquals(403, call("POST", "/api/sources", "{}", user).code);
    // An unknown session gives 401, not the 403 for a known session without rights.
    assertEquals(401, call("GET", "/api/system/SYS1/pdrLoader", null, "NOSESSION").code);
    // its own grants and password need its session only
    String own = call("GET", "/api/authorisation", null, user).body;
    assertTrue(own.contains("\"System_Id\":\"SYS1\"") && !own.contains("SYS2"), own);
    assertTrue(call("POST", "/api/authentication/passwordupdate", "{\"Username\":\"MONUSER\",\"OldPassword\":\"User4monx\",\"NewPassword\":\"User4mony\"}", user)
        .body.startsWith("Successfully updated password"));
    assertNotNull(login("MONUSER", "User4mony"));
  }

  // ---- rules over records made here ----

  static void perf(String theSource, String theFileId, String theFilename, String theStart, String theEnd, String theIntervalEnd, long theSize) throws Exception
  {
    // Inserts one BACKFILL job on 2024-01-01, sized in ROWS, with its content creation time equal
    // to its start. A null theIntervalEnd leaves INTERVAL_END_DATE empty.
    try (Connection c = db(DB); PreparedStatement ps = c.prepareStatement("insert into PDR_MONITOR_PERFORMANCE (PDR_MONITOR_ID, FILE_ID, FILE_NAME,"
        + " CONFIDENTIALITY, START_DATE, END_DATE, CONTENT_CREATION_DATE, INTERVAL_END_DATE, JOB_TYPE, JOB_SIZE, JOB_SIZE_UNITS)"
        + " values (?, ?, ?, 'PUBLIC', ?, ?, ?, ?, 'BACKFILL', ?, 'ROWS')"))
    {
      Object[] values = {Integer.valueOf(theSource), theFileId, theFilename, "2024-01-01 " + theStart, "2024-01-01 " + theEnd,
          "2024-01-01 " + theStart, theIntervalEnd == null ? null : "2024-01-01 " + theIntervalEnd, theSize};
      for (int i = 0; i < values.length; i++)
        ps.setObject(i + 1, values[i]);
      ps.execute();
    }
  }

  @Test
  @Order(5)
  void slaAndReplicationOfTheFirstLoadOfEachFile() throws Exception
  {
    String l = sourceId("pdrLoader"), b = sourceId("pdrBatcher");
    // interval 10:05 of a 5 minute cycle loaded at 10:07: 420 s; interval 10:10 loaded at 10:15: 600 s
    perf(b, "MONSLA", "PUBLIC_202401011005_A.csv", "10:05:40", "10:05:50", null, 100);
    // The numbers fit end time minus (interval end minus the 5-minute cycle): 10:07:00 − 10:00:00
    // = 420 s for A, and 10:15:00 − 10:05:00 = 600 s for B.
    perf(l, "MONSLA", "PUBLIC_202401011005_A.csv", "10:06:00", "10:07:00", "10:05:00", 5);
    // A second load of A ending 10:30 would give 1500 s. It appears in neither the late list nor
    // the summary, so only the first load counts.
    perf(l, "MONSLA", "PUBLIC_202401011005_A.csv", "10:20:00", "10:30:00", "10:05:00", 5);
    perf(b, "MONSLA", "PUBLIC_202401011010_B.csv", "10:12:00", "10:13:00", null, 100);
    perf(l, "MONSLA", "PUBLIC_202401011010_B.csv", "10:14:00", "10:15:00", "10:10:00", 5);
    String query = "/api/system/SYS1/data_interchange/sla?pdrBatcher=B1&pdrLoader=L1&startDate=01/01/2024&endDate=01/01/2024&fileIDList=MONSLA";

    JsonArray late = JsonParser.parseString(get(query)).getAsJsonArray();
    // With no threshold only B, at 600 s against the 600 s SLA, is listed.
    assertEquals(1, late.size(), late.toString());
    assertEquals("PUBLIC_202401011010_B.csv", late.get(0).getAsJsonObject().get("Filename").getAsString());
    assertEquals(600.0, late.get(0).getAsJsonObject().get("End2EndSeconds").getAsDouble());
    assertEquals(600.0, late.get(0).getAsJsonObject().get("End2EndSLA").getAsDouble());
    // At 0.6 the bar is 360 s, passed by both 420 and 600. At 1 it is 600 s, which B's 600 does
    // not exceed.
    assertEquals(2, JsonParser.parseString(get(query + "&slaThreshold=0.6")).getAsJsonArray().size());
    assertEquals("[]", get(query + "&slaThreshold=1"));

    // The line dated 11:00 holds both first loads, which ended in the 10:00–11:00 hour: min 420,
    // max 600, average (420 + 600) / 2 = 510.
    assertEquals("Date,Replication_Min,Replication_Avg,Replication_Max\r\n2024-01-01 11:00:00,420.0,510.0,600.0\r\n",
        get("/api/system/SYS1/data_interchange/performanceSummary?pdrLoader=L1&fileIDList=MONSLA&startDate=01/01/2024&endDate=01/01/2024&reportingInterval=60"));
  }

  @Test
  @Order(6)
  void performanceIsSharedOutOverTheIntervals() throws Exception
  {
    String l = sourceId("pdrLoader");
    // A 60-minute job of 120 that straddles 11:00, and a 10-minute job of 30 wholly inside the
    // 11:00 hour.
    perf(l, "MONPERF", "PUBLIC_MONPERF_1.csv", "10:30:00", "11:30:00", null, 120);
    perf(l, "MONPERF", "PUBLIC_MONPERF_2.csv", "11:40:00", "11:50:00", null, 30);
    String query = "/api/system/SYS1/pdrLoader/L1/performance?startDate=01/01/2024&endDate=01/01/2024&reportingInterval=60&fileIDList=MONPERF";

    // raw: each job by the share of its time in the interval
    String raw = get(query + "&rawData=Y");
    JsonObject ten = bucket(raw, "2024-01-01T10:00").getAsJsonObject("BACKFILL");
    JsonObject eleven = bucket(raw, "2024-01-01T11:00").getAsJsonObject("BACKFILL");
    // Half of the first job's time falls in the 10:00 hour, giving 120 × 30/60 = 60 and 30 minutes
    // = 1,800,000 ms. The 11:00 hour gets the other 60 plus 30 = 90, with a peak of 60.
    assertEquals(60, ten.get("TotalJobSize").getAsLong());
    assertEquals(1800000, ten.get("AccumulatedDuration").getAsLong());
    assertEquals(90, eleven.get("TotalJobSize").getAsLong());
    assertEquals(60, eleven.get("PeakJobSize").getAsLong());
    assertEquals(2, eleven.get("NoActiveJobs").getAsInt());
    assertEquals(0, bucket(raw, "2024-01-01T09:00").size());
    // a daily interval
    assertEquals(150, bucket(get(query.replace("reportingInterval=60", "reportingInterval=1440") + "&rawData=Y"), "2024-01-01T00:00").getAsJsonObject("BACKFILL").get("TotalJobSize").getAsLong());

    // aggregated: the jobs summed by the interval they end in
    String aggregated = get(query);
    // Aggregated, both jobs end in the 11:00 hour, so the 10:00 bucket is empty and the 11:00
    // bucket has 120 + 30 = 150.
    assertEquals(0, bucket(aggregated, "2024-01-01T10:00").size());
    assertEquals(150, bucket(aggregated, "2024-01-01T11:00").getAsJsonObject("BACKFILL").get("TotalJobSize").getAsLong());
    assertEquals(2, bucket(aggregated, "2024-01-01T11:00").getAsJsonObject("BACKFILL").get("NoActiveJobs").getAsInt());

    // congestion: the jobs of each file ID started that day
    String congestion = get("/api/system/SYS1/pdrLoader/L1/congestion?AsAtDate=01/01/2024");
    // TotalCount counts the two MONPERF jobs started on that day.
    assertTrue(congestion.contains("\"FileID\":\"MONPERF\",\"TotalCount\":2,"), congestion);
    assertEquals("[]", get("/api/system/SYS1/pdrLoader/L1/congestion/MONPERF/samples?AsAtDate=01/01/2024"));
  }

  static void update(String theSQL) throws Exception
  {
    try (Connection c = db(DB); Statement s = c.createStatement())
    {
      s.executeUpdate(theSQL);
    }
  }

  @Test
  @Order(6)
  void congestionOfAFileIdNamesWhatItWaitedBehindOnItsThread() throws Exception
  {
    String l = sourceId("pdrLoader");
    perf(l, "MONCONG_A", "PUBLIC_MONCONG_A_1.csv", "10:00:00", "10:00:30", null, 1);
    perf(l, "MONCONG", "PUBLIC_MONCONG_1.csv", "10:01:00", "10:02:00", null, 1);
    // The pattern also matches MONCONG_A, so both jobs share thread 9. Only MONCONG gets an event
    // time, 10:00:10.
    update("update PDR_MONITOR_PERFORMANCE set THREAD_ID = '9', EVENT_RECEIVED_DATE = if(FILE_ID = 'MONCONG', '2024-01-01 10:00:10', null)"
        + " where FILE_ID like 'MONCONG%'");
    String congestion = get("/api/system/SYS1/pdrLoader/L1/congestion/MONCONG?AsAtDate=01/01/2024");
    // MONCONG was received at 10:00:10 but started at 10:01:00, a 50 s wait. The only job before
    // it on thread 9 was MONCONG_A.
    assertTrue(congestion.contains("\"QueuedBehind\":\"MONCONG_A\",\"QueuedBehindFrequency\":1,\"AvgPriortisationDelaysSecs\":50.0"), congestion);
  }

  @Test
  @Order(6)
  void congestionDetailWaitsFromWhenEachApplicationSawTheFile() throws Exception
  {
    String name = "PUBLIC_EXAMPLE_202401010005_0000000001";
    // Uses the real date of the records collected in order 2, not 2024, so this test needs that
    // earlier run.
    String day = query("select distinct date_format(START_DATE, '%d/%m/%Y') from PDR_MONITOR_PERFORMANCE where FILE_NAME = '" + name + "'");
    for (String app : new String[] {"pdrLoader/L1", "pdrBatcher/B1"})
    {
      String detail = get("/api/system/SYS1/" + app + "/congestion/detail?AsAtDate=" + day + "&Filename=" + name);
      assertTrue(detail.contains(name) && detail.contains("\"EventReceivedDate\""), detail);
    }
    // Both the loader's and the batcher's rows for the file record an event time no later than
    // their start.
    assertEquals("2", query("select count(*) from PDR_MONITOR_PERFORMANCE where FILE_NAME = '" + name + "' and EVENT_RECEIVED_DATE <= START_DATE"));
  }

  @Test
  @Order(6)
  void heartbeatFilesMovedByTheBatcherAreOkWhileRecent() throws Exception
  {
    Files.writeString(new File(DIR, "pdrBatcher/batcher/in/PUBLIC_HEARTBEAT_202401010005_0000000001.csv").toPath(), EXAMPLE);
    String status = "/api/system/SYS1/marketnet/performance?pdrBatcher=B1";
    // Calls the status twice. Returning null rather than false keeps waitFor polling until both
    // parts hold.
    waitFor(() -> get(status).contains("\"FileId\":\"HEARTBEAT\",\"LastHeartbeat\"") && get(status).contains("\"Status\":\"OK\"") ? true : null);
    // Moving the heartbeat jobs 20 minutes back makes them old enough for the status to turn to
    // ALERT.
    update("update PDR_MONITOR_PERFORMANCE set START_DATE = START_DATE - interval 20 minute, END_DATE = END_DATE - interval 20 minute where FILE_ID = 'HEARTBEAT'");
    assertTrue(get(status).contains("\"Status\":\"ALERT\""));
  }

  @Test
  @Order(7)
  void cycledKeyIsHandedToTheSourceAndKeptForCollecting() throws Exception
  {
    String l = sourceId("pdrLoader");
    // The new key is stored for the source and written into the loader's pdr_key.properties. The
    // key check reads that file in the loader's folder.
    assertTool(0, "AppPdrMonitorSourceCycleKey", "-s", l, "-b", "128");
    String key = query("select API_KEY from PDR_MONITOR_SOURCE where PDR_MONITOR_ID = " + l);
    assertNotEquals(LOADER_KEY, key);
    assertTrue(Files.readString(new File(DIR, "pdrLoader/pdr_key.properties").toPath()).contains("hmac=" + key));
    // the collector goes on with the new key
    dropExample(2);
    waitFor(() -> query("select count(*) from PDR_MONITOR_PERFORMANCE where PDR_MONITOR_ID = " + l
        + " and FILE_NAME = 'PUBLIC_EXAMPLE_202401010005_0000000002'").equals("1") ? true : null);
    // a key that the source refuses (other length) is not kept
    assertTool(1, "AppPdrMonitorSourceCycleKey", "-s", l);
    assertEquals(key, query("select API_KEY from PDR_MONITOR_SOURCE where PDR_MONITOR_ID = " + l));
  }

  @Test
  @Order(8)
  void aSourceThatStopsIsReportedAsAnOutage() throws Exception
  {
    // destroy asks for a normal stop. The wait gives the batcher up to 30 s to exit before the
    // monitor's log is checked.
    itsBatcher.destroy();
    itsBatcher.waitFor(30, TimeUnit.SECONDS);
    waitFor(() -> Files.readString(new File(DIR, "monitor.log").toPath())
        .contains("Detected service outage on active system [SYS1] for application [pdrBatcher]. All [1] application instances are stopped"));
    // The loader is still running, so no outage line may name it.
    assertFalse(Files.readString(new File(DIR, "monitor.log").toPath()).contains("for application [pdrLoader]"));
  }

  @Test
  @Order(9)
  void serviceUnderTheWinRun4JHost() throws Exception
  {
    // The monitor must be fully stopped first, because the service starts on the same port and
    // settings.
    itsMonitor.destroy();
    assertTrue(itsMonitor.waitFor(60, TimeUnit.SECONDS));
    // The service host class is run as main, with the monitor's service class as its argument.
    Process service = start(itsConf, "service", "org.boris.winrun4j.AbstractService", "au.com.dranedex.Pdr.Monitor.AppPdrMonitorService");
    try
    {
      // A new session is needed, and later tests use this one.
      itsAdmin = waitForMonitor();
      assertTrue(get("/api/app/threads").contains("COLLECTOR_SOURCE_"));
    }
    finally
    {
      service.destroy();
    }
    assertTrue(service.waitFor(60, TimeUnit.SECONDS));
    // destroy must let the service shut down in order, so that it logs that it stopped.
    assertTrue(Files.readString(new File(DIR, "service.log").toPath()).contains("pdrMonitor stopped"));
  }

  @Test
  @Order(10)
  void databaseToolsConnectAndUpgrade() throws Exception
  {
    assertTool(0, "AppPdrMonitorDatabaseConnectionTest");
    // The settings point at monitor_missing, a database never created, so the test tool exits 1.
    assertEquals(1, tool(settings("missing", "monitor_missing", PORT), "AppPdrMonitorDatabaseConnectionTest").exitCode);

    // a database of version 1.2.0 gets the columns of 1.3.1, once
    try (Connection c = db(""); Statement s = c.createStatement())
    {
      s.execute("DROP DATABASE IF EXISTS monitor_upgrade");
      s.execute("CREATE DATABASE monitor_upgrade");
      // Two bare tables stand in for a 1.2.0 database. The upgrade scripts must add the six newer
      // columns to them.
      s.execute("CREATE TABLE monitor_upgrade.PDR_MONITOR_SOURCE (PDR_MONITOR_ID INT PRIMARY KEY, HOSTNAME VARCHAR(255))");
      s.execute("CREATE TABLE monitor_upgrade.PDR_MONITOR_PERFORMANCE (PDR_MONITOR_ID INT, START_DATE DATETIME(3))");
    }
    File upgrade = settings("upgrade", "monitor_upgrade", PORT);
    // Run twice: the second run must also succeed on a database already upgraded.
    for (int run = 0; run < 2; run++)
    {
      RunMain r = tool(upgrade, "AppPdrMonitorDatabaseUpgrade", new File("conf/pdrMonitor_upgrade").getAbsolutePath());
      assertEquals(0, r.exitCode, r.output);
    }
    try (Connection c = db("monitor_upgrade"); Statement s = c.createStatement();
         ResultSet rs = s.executeQuery("select count(*) from information_schema.COLUMNS where TABLE_SCHEMA = 'monitor_upgrade'"
             + " and COLUMN_NAME in ('APP_LABEL', 'IS_HTTPS', 'IS_AUTO_ACTIVE', 'EVENT_RECEIVED_DATE', 'PROCESS_ELEMENT_ID', 'PROCESS_ELEMENT_PARENT_ID')"))
    {
      rs.next();
      assertEquals(6, rs.getInt(1));
    }
    try (Connection c = db("monitor_upgrade"); Statement s = c.createStatement(); ResultSet rs = s.executeQuery("select count(*) from DB_UPGRADE_LOG"))
    {
      rs.next();
      assertEquals(2, rs.getInt(1));
    }
  }

  @Test
  @Order(11)
  void adminBeforeAnySystemIsRegistered() throws Exception
  {
    // A new database with no systems registered. It reuses PORT, which is free because order 9
    // stopped both monitors.
    createDatabase("monitor_fresh", "conf/pdrMonitor_schema.sql");
    File conf = settings("fresh", "monitor_fresh", PORT);
    assertEquals(0, tool(conf, "AppPdrMonitorPasswordReset", "ADMIN", "Admin4t20").exitCode);
    Process monitor = start(conf, "fresh", "au.com.dranedex.Pdr.Monitor.AppPdrMonitor");
    try
    {
      String admin = waitFor(() -> login("ADMIN", "Admin4t20"));
      // a system's methods answer for themselves, once the monitor's handlers are there
      waitFor(() -> call("GET", "/api/system/SYS1/pdrLoader", null, admin).body.contains("Unable to find instances"));
      assertTrue(call("GET", "/api/authorisation", null, admin).body.contains("\"IsAdministrator\":true"));
      assertTrue(call("POST", "/api/authentication/passwordupdate", "{\"Username\":\"ADMIN\",\"OldPassword\":\"Admin4t20\",\"NewPassword\":\"Admin4t20x\"}", admin)
          .body.startsWith("Successfully updated password"));
    }
    finally
    {
      monitor.destroy();
      monitor.waitFor(60, TimeUnit.SECONDS);
    }
  }
}
