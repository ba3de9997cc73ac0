/*
 * Runs each pdrLoader command-line tool, and then the service, in a JVM of its own through
 * RunMain. Every run uses a MariaDB database named loader_tools, built from conf/pdrLoader.sql and
 * the example schema, and the test checks exit codes, console output and the rows left behind.
 * setUp rebuilds the working folder under target/ and writes two properties files there: the
 * shipped one pointed at loader_tools, and a copy with an altered db_password. All tests share
 * that folder and database, so @Order matters. The file loaded in test 2 is the row that the
 * export, purge and data check tests later expect to find.
 */
package au.com.dranedex.Pdr.Loader;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.RunMain;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * pdrLoader's command-line tools and its service, each started as the README does in a JVM of its
 * own, in a working directory whose pdrLoader.properties is the shipped one on database loader_tools.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppPdrLoaderToolsTest
{
    /**
     * Server URL with no database name, so setUp can drop and create loader_tools before the
     * database exists.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * Absolute working folder for every tool run, so relative paths such as loader/reports and
     * wrongPassword.properties resolve here.
     */
    static File dir;

    @BeforeAll
    static void setUp() throws Exception
    {
        Path work = Paths.get("target", "loader_tools").toAbsolutePath();
        if (Files.exists(work))
            try (Stream<Path> old = Files.walk(work))
            {
                // Reverse order deletes children before their folders, since File.delete leaves a
                // folder that still has entries.
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        // The shipped properties give these folders as loader/... relative to the working folder,
        // and here they stay that way, so they are created under dir/loader.
        for (String d : new String[] { "reports", "trickle", "archive", "error", "temp", "log", "requests", "export", "performance" })
            Files.createDirectories(work.resolve("loader").resolve(d));
        // Holds a second pdrLoader.properties for stagingDataMergeFailsToReachSnowflake, so the
        // other tools still read the MariaDB settings in dir.
        Files.createDirectories(work.resolve("snowflake"));
        dir = work.toFile();
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement())
        {
            // Dropping first means each run starts from an empty schema, whatever a failed earlier
            // run left behind.
            s.execute("drop database if exists loader_tools");
            s.execute("create database loader_tools");
        }
        // Schema and example rows go in one call; LoaderFixture.sql drops '--' lines and splits
        // the rest on ';'.
        sql(Files.readString(Paths.get("conf/pdrLoader.sql")) + Files.readString(Paths.get("conf/pdrLoader-example.sql")));
        // Only the database name in the shipped URL changes, so the tools otherwise run on the
        // shipped settings.
        String props = Files.readString(Paths.get("conf/pdrLoader.properties")).replace("/pdr_loader", "/loader_tools");
        Files.writeString(work.resolve("pdrLoader.properties"), props);
        // Putting 'wrong' straight after 'db_password=' spoils whatever password the shipped file
        // holds, for the connection test's failure case.
        Files.writeString(work.resolve("wrongPassword.properties"), props.replace("db_password=", "db_password=wrong"));
    }

    /**
     * Runs ';'-separated statements on loader_tools as root, through LoaderFixture with its
     * '+10:00' session time zone.
     */
    static void sql(String statements) throws Exception
    {
        LoaderFixture.sql("loader_tools", statements);
    }

    /**
     * Each row is the column values joined by '|', for example 'NSW1|0.00000|1'.
     */
    static List<String> rows(String query) throws Exception
    {
        return LoaderFixture.rows("loader_tools", query);
    }

    /**
     * Starts au.com.dranedex.Pdr.Loader.<theTool> with dir as the working folder and as the single
     * entry of the path list; the Snowflake test swaps only that list entry, to dir/snowflake.
     */
    static RunMain run(String theTool, String... theArgs) throws Exception
    {
        return RunMain.run(dir, List.of(dir.getPath()), "au.com.dranedex.Pdr.Loader." + theTool, theArgs);
    }

    @Test
    @Order(1)
    void databaseUpgradeAppliesTheShippedScriptsOnce() throws Exception
    {
        // With no argument the upgrade tool exits 1 and names the missing scripts folder.
        RunMain noFolder = run("AppPdrLoaderDatabaseUpgrade");
        assertEquals(1, noFolder.exitCode);
        assertTrue(noFolder.output.contains("Missing argument: the folder of the database upgrade scripts"));

        // The path is absolute because the tool runs in dir, not in the project root.
        assertEquals(0, run("AppPdrLoaderDatabaseUpgrade", Paths.get("conf/pdrLoader-upgrade").toAbsolutePath().toString()).exitCode);
        // After the run the log holds exactly one script row.
        assertEquals(List.of("pdrLoader-7.6.0.sql"), rows("select SCRIPT_NAME from DB_UPGRADE_LOG"));
        // These are the three transform types that test 2's mappings use.
        assertEquals(3, rows("select 1 from PDR_REPORT_TRANSFORMS where TRANSFORM_TYPE in ('DEFAULT_VALUE','DEFAULT_VALUE_SQL','DATABASE_SEQUENCE')").size());
    }

    @Test
    @Order(2)
    void fileLoadsOneReportWithTheUpgradesTransforms() throws Exception
    {
        // With no file name the tool exits non-zero and prints its usage.
        RunMain noFile = run("AppPdrLoaderFile");
        assertNotEquals(0, noFile.exitCode);
        assertTrue(noFile.output.contains("Usage: Parameter 1 : File to load"));

        // a blank price takes TRANSFORM_PARAM1, the log's a SQL expression, PERIODID a sequence number
        sql("insert into PDR_REPORT_RECORD_MAPPING values ('EXAMPLE','PRICE',1,'EXAMPLE_PRICE','RRP','RRP','DEFAULT_VALUE','0')," +
            "('EXAMPLE','PRICE',1,'EXAMPLE_PRICE',null,'PERIODID','DATABASE_SEQUENCE','PDR_REQUEST_ID_SEQ')," +
            "('EXAMPLE','PRICE',1,'EXAMPLE_PRICE_LOG','RRP','RRP','DEFAULT_VALUE_SQL','-1 * 2')");
        // Only the name is passed to the tool, so the tool must find the file in loader/reports.
        String name = "PUBLIC_EXAMPLE_202401010005_0000000001.CSV";
        // Lines are header, column line, NSW1 with a blank RRP, VIC1 with 40.5, and a trailer
        // whose 5 counts all lines, itself included.
        Files.writeString(dir.toPath().resolve("loader/reports").resolve(name), "C,NEMP.WORLD,EXAMPLE,AEMO,PUBLIC,2024/01/01,00:05:00\n" +
            "I,EXAMPLE,PRICE,1,SETTLEMENTDATE,REGIONID,RRP\nD,EXAMPLE,PRICE,1,\"2024/01/01 00:30:00\",NSW1,\n" +
            "D,EXAMPLE,PRICE,1,\"2024/01/01 00:30:00\",VIC1,40.5\nC,\"END OF REPORT\",5\n");
        assertEquals(0, run("AppPdrLoaderFile", name).exitCode);
        // A successful load moves the file to the archive folder.
        assertTrue(new File(dir, "loader/archive/" + name).exists());
        // The blank NSW1 price became the default 0, VIC1 kept 40.5, and both rows got PERIODID 1
        // from the sequence.
        assertEquals(List.of("NSW1|0.00000|1", "VIC1|40.50000|1"), rows("select REGIONID, RRP, PERIODID from EXAMPLE_PRICE order by 1"));
        // In the log table the blank price took the value of the SQL expression '-1 * 2', which is
        // -2.
        assertEquals(List.of("NSW1|-2.00000", "VIC1|40.50000"), rows("select REGIONID, RRP from EXAMPLE_PRICE_LOG order by 1"));
    }

    @Test
    @Order(3)
    void dataExportWritesTheTableAsAReport() throws Exception
    {
        // Without -d the tool exits 1, and the message names option d.
        RunMain noDirectory = run("AppPdrLoaderDataExport", "-t", "EXAMPLE_PRICE");
        assertEquals(1, noDirectory.exitCode);
        assertTrue(noDirectory.output.contains("Missing required option: d"));

        // -t names the table, -d the output folder relative to dir, and -w a where clause that
        // keeps only the VIC1 row.
        assertEquals(0, run("AppPdrLoaderDataExport", "-t", "EXAMPLE_PRICE", "-d", "loader/export", "-w", "REGIONID='VIC1'").exitCode);
        File[] exported = new File(dir, "loader/export").listFiles();
        assertEquals(1, exported.length);
        // The name carries a 14-digit timestamp and the instance identifier LOADER1.
        assertTrue(exported[0].getName().matches("PARTICIPANT_DATA_EXPORT_EXAMPLE_PRICE_\\d{14}_LOADER1.CSV"));
        List<String> lines = Files.readAllLines(exported[0].toPath());
        assertTrue(lines.get(0).startsWith("C,NEMP.WORLD,EXAMPLE,PARTICIPANT,PRIVATE,"));
        // Columns follow the table, including PERIODID and PDR_REPORT_ID written by the load; the
        // trailer's 4 counts header, column line, one data row and itself.
        assertEquals(List.of("I,EXAMPLE,PRICE,1,SETTLEMENTDATE,REGIONID,RRP,PERIODID,PDR_REPORT_ID",
            "D,EXAMPLE,PRICE,1,2024/01/01 00:30:00,VIC1,40.50000,1,1", "C,\"END OF REQUEST\",4"), lines.subList(1, 4));
    }

    @Test
    @Order(4)
    void databaseConnectionTestExitsWithTheResult() throws Exception
    {
        // With no argument the tool reads dir's pdrLoader.properties and exits 0 on a working
        // connection.
        assertEquals(0, run("AppPdrLoaderDatabaseConnectionTest").exitCode);
        // The file named as argument replaces the default settings, and its altered password makes
        // the server refuse the login.
        RunMain wrong = run("AppPdrLoaderDatabaseConnectionTest", "wrongPassword.properties");
        assertEquals(1, wrong.exitCode);
        assertTrue(wrong.output.contains("Access denied"));
    }

    @Test
    @Order(5)
    void dbMgntTablesPurgeDeletesOldAuditRows() throws Exception
    {
        // A finished audit row dated 2000-01-01 sits beside the recent row of test 2's load.
        sql("insert into PDR_REPORT_AUDIT (PDR_REPORT_ID, FILENAME, FILE_PROCESS_STATUS, FILE_PROCESS_END) values (900, 'OLD.CSV', 'SUCCESS', '2000-01-01')");
        // A day count that is not a number fails, and the old row survives.
        assertNotEquals(0, run("AppPdrLoaderDbMgntTablesPurge", "a month").exitCode);
        assertEquals(1, rows("select 1 from PDR_REPORT_AUDIT where PDR_REPORT_ID=900").size());

        // With 30 days only the old row goes, leaving the file that test 2 loaded.
        assertEquals(0, run("AppPdrLoaderDbMgntTablesPurge", "30").exitCode);
        assertEquals(List.of("PUBLIC_EXAMPLE_202401010005_0000000001.CSV"), rows("select FILENAME from PDR_REPORT_AUDIT"));
    }

    @Test
    @Order(6)
    void resetPointInTimeAdjustsTheMarketsManifest() throws Exception
    {
        // The tool expects dd/MM/yyyy HH:mm:ss, so an ISO date fails to parse.
        RunMain badDate = run("AppPdrLoaderResetPointInTime", "NEM", "2024-01-01");
        assertNotEquals(0, badDate.exitCode);
        assertTrue(badDate.output.contains("Unparseable date"));

        // NEM's manifest request becomes ADJUSTED with the given end time, read back in the
        // database's own format.
        assertEquals(0, run("AppPdrLoaderResetPointInTime", "NEM", "01/01/2024 06:00:00").exitCode);
        assertEquals(List.of("ADJUSTED|2024-01-01 06:00:00"), rows("select STATUS, MANIFEST_END_DATETIME from PDR_MANIFEST_REQUEST where MARKET='NEM'"));
    }

    @Test
    @Order(7)
    void supportDumpZipsTheConfigurationHere() throws Exception
    {
        // a number of days that is no number keeps the 7 days
        assertEquals(0, run("AppPdrLoaderSupportDump", "seven").exitCode);
        // The zip lands in the working folder, named with a 14-digit timestamp and LOADER1.
        String[] dumps = dir.list((d, n) -> n.matches("PARTICIPANT_SUPPORT_\\d{14}_LOADER1_DUMP.zip"));
        assertEquals(1, dumps.length);
    }

    @Test
    @Order(8)
    void dataCheckReportsEachParticipantsFiles() throws Exception
    {
        // Adds a failed load for P1 and a manifest entry for P2 that never arrived; with test 2's
        // PUBLIC file there are three participant and report type pairs.
        sql("insert into PDR_REPORT_AUDIT (PDR_REPORT_ID, REPORT_TYPE, FILENAME, FILE_PROCESS_STATUS, CONFIDENTIALITY) values " +
            "(901, 'EXAMPLE', 'P1_EXAMPLE_1.CSV', 'FAILED', 'P1');" +
            "insert into PDR_MANIFEST_LOG (EVENT_QUEUE_ID, FILE_ID, CONFIDENTIALITY, REPORT_TYPE, STATUS) values (1, 'F2', 'P2', 'EXAMPLE', 'MISSING')");
        // With no argument every participant is checked.
        RunMain all = run("AppPdrLoaderDataCheck");
        assertEquals(0, all.exitCode);
        // The match stops inside the last load time, which changes from run to run.
        assertTrue(all.output.contains("INFO au.com.dranedex.Pdr.Loader.Recovery.pdrDataCheckThread - Data check PUBLIC:EXAMPLE: 1 files loaded (last 20"), all.output);
        // A failed file raises the line from INFO to WARN.
        assertTrue(all.output.contains("WARN au.com.dranedex.Pdr.Loader.Recovery.pdrDataCheckThread - Data check P1:EXAMPLE: 0 files loaded (last none), 1 failed"));
        assertTrue(all.output.contains("Data check P2:EXAMPLE: 0 files loaded (last none), 0 failed, 0 processing, 1 missing in the manifest"));
        // P1 and P2 each count once, giving 2.
        assertTrue(all.output.contains("Data check completed, 2 report types with failed or missing files"));

        // A comma-separated list limits the check; P3 has no rows and adds nothing, so only P2
        // counts.
        RunMain some = run("AppPdrLoaderDataCheck", "P2,P3");
        assertFalse(some.output.contains("Data check P1:"));
        assertTrue(some.output.contains("Data check completed, 1 report types with failed or missing files"));
    }

    @Test
    @Order(8)
    void dataCheckCountsOnlyFailedLoadsAsFailed() throws Exception
    {
        // a re-requested file is sent again, a load bumped by a higher priority one resumes
        sql("insert into PDR_REPORT_AUDIT (PDR_REPORT_ID, REPORT_TYPE, FILENAME, FILE_PROCESS_STATUS, CONFIDENTIALITY) values " +
            "(902, 'EXAMPLE', 'P4_EXAMPLE_1.CSV', 'RE-REQUESTED', 'P4'), (903, 'EXAMPLE', 'P4_EXAMPLE_2.CSV', 'PRIORITY_BUMPED', 'P4')");
        // Naming P4 leaves out the rows of the other data check test.
        RunMain check = run("AppPdrLoaderDataCheck", "P4");
        // Neither status counts as failed, so the line stays at INFO with 0 failed.
        assertTrue(check.output.contains("INFO au.com.dranedex.Pdr.Loader.Recovery.pdrDataCheckThread - Data check P4:EXAMPLE: 0 files loaded (last none), 0 failed"), check.output);
        assertTrue(check.output.contains("Data check completed, 0 report types with failed or missing files"));
    }

    @Test
    @Order(9)
    void stagingDataMergeFailsToReachSnowflake() throws Exception
    {
        // Snowflake settings on a port of this machine where nothing listens
        String props = Files.readString(dir.toPath().resolve("pdrLoader.properties")).replaceAll("(?m)^(db_url|db_driver|db_user|db_password|db_conn_init_sql)=.*$", "") +
            "\ndb_driver=net.snowflake.client.jdbc.SnowflakeDriver\ndb_user=TOOLS\ndb_password=tools\nsql_builder=SNOWFLAKE\n" +
            "db_url=jdbc:snowflake://127.0.0.1:18999/?db=TOOLS&schema=PUBLIC&loginTimeout=5&disablePlatformDetection=true\n";
        // The file goes in snowflake/, leaving dir's MariaDB settings for the service test that
        // follows; loginTimeout=5 bounds the connection attempt.
        Files.writeString(dir.toPath().resolve("snowflake/pdrLoader.properties"), props);
        // Same working folder as the other runs, but the path list names snowflake/, where the
        // Snowflake settings were written.
        RunMain merge = RunMain.run(dir, List.of(dir.getPath() + "/snowflake"), "au.com.dranedex.Pdr.Loader.AppPdrLoaderStagingDataMerge", "EXAMPLE_PRICE");
        assertNotEquals(0, merge.exitCode);
        // The output must name the refused connection to port 18999.
        assertTrue(merge.output.contains("Connect to 127.0.0.1:18999 [/127.0.0.1] failed: Connection refused"), merge.output);
    }

    @Test
    @Order(10)
    void serviceLoadsFilesUntilItIsStopped() throws Exception
    {
        // Starts winrun4j's AbstractService class with AppPdrLoaderService, putting dir ahead of
        // the test class path; stdout and stderr both go to service.log.
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", dir + File.pathSeparator + System.getProperty("java.class.path"),
            "org.boris.winrun4j.AbstractService", "au.com.dranedex.Pdr.Loader.AppPdrLoaderService").directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "service.log")).start();
        try
        {
            // A second report, timestamped 00:10, dropped into the trickle folder instead of
            // reports.
            String name = "PUBLIC_EXAMPLE_202401010010_0000000002.CSV";
            Files.writeString(dir.toPath().resolve("loader/trickle").resolve(name), "C,NEMP.WORLD,EXAMPLE,AEMO,PUBLIC,2024/01/01,00:10:00\n" +
                "I,EXAMPLE,PRICE,1,SETTLEMENTDATE,REGIONID,RRP\nD,EXAMPLE,PRICE,1,\"2024/01/01 01:00:00\",QLD1,30\nC,\"END OF REPORT\",4\n");
            // Waits up to 60 s (600 × 100 ms) for the service to archive the file.
            for (int i = 0; i < 600 && !new File(dir, "loader/archive/" + name).exists(); i++)
                Thread.sleep(100);
            assertEquals(List.of("30.00000"), rows("select RRP from EXAMPLE_PRICE where REGIONID='QLD1'"));
            // stopped once its thread monitor has checked the threads
            for (int i = 0; i < 600 && !Files.readString(dir.toPath().resolve("service.log")).contains("threads running OK"); i++)
                Thread.sleep(100);
            Thread.sleep(500);
            // destroy is the non-forcible request, so the service can stop its threads and log its
            // stop line.
            service.destroy();
            // waitFor returns false if the process is still alive after 60 s.
            assertTrue(service.waitFor(60, TimeUnit.SECONDS));
            String log = Files.readString(dir.toPath().resolve("service.log"));
            // A clean stop logs ApplicationManager's stop line, and no line anywhere in the log
            // contains 'Exception'.
            assertTrue(log.contains("ApplicationManager - pdrLoader stopped") && !log.contains("Exception"), log);
        }
        finally
        {
            // Ends the process whatever happened above; once it has already exited this has no
            // effect.
            service.destroyForcibly();
        }
    }
}
