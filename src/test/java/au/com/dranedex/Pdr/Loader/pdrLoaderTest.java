/*
 * Runs the loader end to end against a live database and a folder tree under target/loader_files.
 * The one-time setup rebuilds the database from the conf scripts and writes a rewritten copy of
 * the shipped properties onto the classpath. It then starts the dispatcher thread and waits until
 * it is ready. Each test drops a file through load, which stages it in new, moves it in
 * atomically, and polls until it reaches archive or error and its audit row has left PROCESSING.
 * All tests share one database and one loader, so file names carry a counter from next, and tests
 * that change configuration restore it in finally and reload.
 */
package au.com.dranedex.Pdr.Loader;

import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrReportRecord;
import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxCaseId2DateTime;
import au.com.dranedex.Pdr.Loader.Transforms.pdrFieldTxDateTime2Period;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The loader as AppPdrLoader starts it, on the schema and example configuration of conf/ in
 * database loader_files: each file type dropped into the reports folder, then the rules it rests on.
 */
public class pdrLoaderTest
{
    /**
     * No database name in the URL, so setup can drop and recreate loader_files. It connects as
     * root with an empty password.
     */
    static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
    /**
     * Resolved against the working directory, so the tests must run from the folder that also
     * holds conf/.
     */
    static Path dir;
    /**
     * One loader for every test, started once in start and stopped in stop.
     */
    static pdrLoader loader;
    /**
     * Read only through next, which increments it before formatting, so the first name gets 1.
     */
    static int fileNo;

    @BeforeAll
    static void start() throws Exception
    {
        // The properties rewrite below points the loader's folders here. The new folder is where
        // load stages files before moving them in.
        dir = Paths.get("target", "loader_files").toAbsolutePath();
        // createDirectories does not fail on an existing folder, so files left by an earlier run
        // stay where they are.
        for (String d : new String[] { "reports", "trickle", "archive", "error", "temp", "log", "requests", "new", "performance" })
            Files.createDirectories(dir.resolve(d));
        // Dropping and recreating the database starts each run empty, so the row counts asserted
        // below count only this run's loads.
        try (Connection c = DriverManager.getConnection(DB, "root", ""); Statement s = c.createStatement())
        {
            // Drops any database left by an earlier run.
            s.execute("drop database if exists loader_files");
            // Creates the empty database that the scripts below fill.
            s.execute("create database loader_files");
        }
        // The scripts are joined into one string, so sql must accept several semicolon-separated
        // statements. The schema script runs before the example script, and the extra tables come
        // before the records that name them. EXAMPLE,MISSING points at LOAD_NO_SUCH_TABLE, which
        // is never created; the error test relies on that.
        sql(Files.readString(Paths.get("conf/pdrLoader.sql")) + Files.readString(Paths.get("conf/pdrLoader-example.sql")) +
            // the four transaction types, one table each, all loaded by block TX,ROW,1
            "create table LOAD_INS (ID INT PRIMARY KEY, NAME VARCHAR(10));create table LOAD_INSUPD like LOAD_INS;" +
            "create table LOAD_UPDINS like LOAD_INS;create table LOAD_DELINS like LOAD_INS;" +
            "insert into PDR_REPORT_RECORDS (REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE,TRANSACTION_TYPE,IS_ACTIVE) values " +
            "('TX','ROW',1,'LOAD_INS','INSERT',1),('TX','ROW',1,'LOAD_INSUPD','INSERT-UPDATE',1),('TX','ROW',1,'LOAD_UPDINS','UPDATE-INSERT',1)," +
            "('TX','ROW',1,'LOAD_DELINS','DELETE-INSERT',1),('EXAMPLE','MISSING',1,'LOAD_NO_SUCH_TABLE','INSERT',1)");

        // the shipped settings on this database and folders, as the loader reads them: from the classpath
        String props = Files.readString(Paths.get("conf/pdrLoader.properties")).replace("/pdr_loader", "/loader_files")
                .replace("=loader/", "=" + dir.toString().replace('\\', '/') + "/").replace("file_load_polling_interval=2", "file_load_polling_interval=1")
                .replace("web_server_port=8092", "web_server_port=0");
        // The code-source location of this class is its compiled test-classes folder. A file
        // written there can be found on the classpath.
        Path classes = Paths.get(pdrLoaderTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Writes the rewritten settings into the classpath folder found above.
        Files.writeString(classes.resolve("loader_files.properties"), props);
        // Set before init and before the loader is built, so the name is in place whenever the
        // settings are read.
        System.setProperty("config", "loader_files.properties");

        // Initialised before the loader is constructed and registered, the same order AppPdrLoader
        // starts it in.
        ApplicationManager.getInstance().init(pdrLoader.PROPERTIES_FILE, "pdrLoader", "7.5.0", "loader", AppPdrLoader.class);
        loader = new pdrLoader(1000, 1000);
        ApplicationManager.getInstance().register(loader);
        // start returns at once, so readiness has to be polled below.
        new Thread(loader, "dispatcher").start();
        // Polls up to 300 times at 100 ms, about 30 s. If the loader is still not ready, the
        // assertion fails setup and with it every test.
        for (int i = 0; i < 300 && !loader.getIsReady(); i++)
            Thread.sleep(100);
        assertTrue(loader.getIsReady());
    }

    @AfterAll
    static void stop()
    {
        // loader stays null if setup failed before it was assigned.
        if (loader != null)
            loader.stop();
    }

    static void sql(String statements) throws Exception
    {
        // Every statement runs on loader_files, the database created in start.
        LoaderFixture.sql("loader_files", statements);
    }

    /** The rows of a query, columns joined by '|'. */
    static List<String> rows(String query) throws Exception
    {
        return LoaderFixture.rows("loader_files", query);
    }

    /** A PUBLIC_ C/I/D report of block EXAMPLE,PRICE,1 with the given data rows. */
    static String priceReport(String... data)
    {
        StringBuilder s = new StringBuilder("C,NEMP.WORLD,EXAMPLE,AEMO,PUBLIC,2024/01/01,00:05:00\nI,EXAMPLE,PRICE,1,SETTLEMENTDATE,REGIONID,RRP\n");
        for (String d : data)
            s.append("D,EXAMPLE,PRICE,1,").append(d).append('\n');
        // The trailer counts every line including itself: two header lines, the data lines and the
        // trailer. Two data rows give 2 + 3 = 5.
        return s.append("C,\"END OF REPORT\",").append(data.length + 3).append('\n').toString();
    }

    /**
     * Drops a file into a folder of the loader and waits until it is archived or failed (and
     * audited, for a file that loads data).
     *
     * @return "archive" or "error"
     */
    static String load(String folder, String name, byte[] content) throws Exception
    {
        // Writing under new and then moving with ATOMIC_MOVE means the watched folder only ever
        // holds complete files. Both folders lie under dir, so the move stays on one file system.
        Path staged = dir.resolve("new").resolve(name);
        Files.write(staged, content);
        Files.move(staged, dir.resolve(folder).resolve(name), StandardCopyOption.ATOMIC_MOVE);
        // 300 tries at 100 ms wait about 30 s for the file to show up in archive or error.
        for (int i = 0; i < 300; i++)
        {
            // pdf, zip and 7z files get no audit row of their own, so they return as soon as they
            // are moved. Any other file returns only once its audit left PROCESSING, and returns
            // "timeout" if it is still PROCESSING when waitAudit gives up.
            for (String result : new String[] { "archive", "error" })
                if (Files.exists(dir.resolve(result).resolve(name)))
                    return name.matches(".*\\.(pdf|zip|7z)") || !waitAudit(name).equals("PROCESSING") ? result : "timeout";
            Thread.sleep(100);
        }
        // Neither folder gained the file in time. Callers compare against "archive" or "error", so
        // their assertion fails.
        return "timeout";
    }

    /** The file's audit status once it is no longer PROCESSING. */
    static String waitAudit(String name) throws Exception
    {
        // Stays null if no audit row appears within the 30 s.
        String status = null;
        for (int i = 0; i < 300; i++)
        {
            // Takes the first matching row. File names are kept unique by next, so a name matches
            // only its own audit row.
            List<String> found = rows("select FILE_PROCESS_STATUS from PDR_REPORT_AUDIT where FILENAME='" + name + "'");
            status = found.isEmpty() ? null : found.get(0);
            // Ends the wait as soon as any final status such as SUCCESS or FAILED is seen.
            if (status != null && !status.equals("PROCESSING"))
                break;
            Thread.sleep(100);
        }
        return status;
    }

    static String load(String name, String content) throws Exception
    {
        // Text content is encoded as UTF-8 and dropped into the reports folder.
        return load("reports", name, content.getBytes(StandardCharsets.UTF_8));
    }

    static String next()
    {
        // Zero-padded to ten digits, so the third call gives 0000000003. The counter keeps every
        // file name, and so every audit lookup, unique within a run.
        return String.format("%010d", ++fileNo);
    }

    /** Status, records, thread and error of a file's audit row. */
    static String audit(String name) throws Exception
    {
        // get(0) throws if the file has no audit row. A result such as "SUCCESS|2|1|null" means
        // success, 2 records, thread 1 and no error.
        return rows("select FILE_PROCESS_STATUS, FILE_PROCESS_RECORDS, THREAD_ID, ERROR_MESSAGE from PDR_REPORT_AUDIT where FILENAME='" + name + "'").get(0);
    }

    @Test
    void csvLoadsInsertAndInsertUpdateTables() throws Exception
    {
        // Two rows for the same settlement time, so the second file can update one of them.
        String first = "PUBLIC_EXAMPLE_202401010005_" + next() + ".CSV";
        assertEquals("archive", load(first, priceReport("\"2024/01/01 00:30:00\",NSW1,50.5", "\"2024/01/01 00:30:00\",VIC1,40.25")));
        assertEquals("SUCCESS|2|1|null", audit(first));
        String second = "PUBLIC_EXAMPLE_202401010010_" + next() + ".CSV";
        // Dropped into trickle rather than reports, with one row for NSW1 only.
        assertEquals("archive", load("trickle", second, priceReport("\"2024/01/01 00:30:00\",NSW1,51").getBytes()));

        // INSERT-UPDATE keeps one row a key and updates it, INSERT adds every load's rows
        assertEquals(List.of("NSW1|51.00000", "VIC1|40.25000"), rows("select REGIONID, RRP from EXAMPLE_PRICE where SETTLEMENTDATE='2024-01-01 00:30'"));
        // Three log rows: two from the first file and one from the second.
        assertEquals(3, rows("select 1 from EXAMPLE_PRICE_LOG where SETTLEMENTDATE='2024-01-01 00:30'").size());
        // LAST_PROCESS_RECORDS holds the latest load's count, 1 from the second file, not the 3
        // rows in total.
        assertEquals(List.of("EXAMPLE_PRICE|1", "EXAMPLE_PRICE_LOG|1"), rows("select DESTINATION_TABLE, LAST_PROCESS_RECORDS from PDR_REPORT_AUDIT_SUMMARY " +
                "where REPORT_TYPE='EXAMPLE' and REPORT_NAME='EXAMPLE' order by 1"));
    }

    @Test
    void dataCsvTakesTheTableColumnOrder() throws Exception
    {
        // the example's data CSV: EXAMPLE_PRICE's columns, the report id that both tables need included
        String name = "EXAMPLE~EXAMPLE~PRICE~1~" + next() + ".datacsv";
        // No header line. Values map by position: date, region, RRP 30.5 (read back as 30.50000),
        // PERIODID 2 and PDR_REPORT_ID 7.
        assertEquals("archive", load(name, "2024/01/02 01:00:00,QLD1,30.5,2,7\n2024/01/02 01:00:00,SA1,35.5,2,7\n"));
        // The two files above share one settlement time; ordering by region makes the list stable.
        assertEquals(List.of("QLD1|30.50000|2", "SA1|35.50000|2"), rows("select REGIONID, RRP, PERIODID from EXAMPLE_PRICE where SETTLEMENTDATE='2024-01-02 01:00' order by 1"));
        // The report id 7 from the file reaches the log table as well.
        assertEquals(List.of("7|QLD1", "7|SA1"), rows("select PDR_REPORT_ID, REGIONID from EXAMPLE_PRICE_LOG where SETTLEMENTDATE='2024-01-02 01:00' order by 2"));
    }

    @Test
    void flatCsvTakesItsHeaderLine() throws Exception
    {
        // The name's '~' parts give report type, report name, sub type, version and the counter.
        String name = "EXAMPLE~EXAMPLE~PRICE~1~" + next() + ".flatcsv";
        // The header lists REGIONID first, unlike the table, so columns are matched by name and
        // not by position.
        assertEquals("archive", load(name, "REGIONID,SETTLEMENTDATE,RRP\nQLD1,2024/01/02 01:30:00,31.5\n"));
        assertEquals(List.of("QLD1|31.50000"), rows("select REGIONID, RRP from EXAMPLE_PRICE_LOG where SETTLEMENTDATE='2024-01-02 01:30'"));
    }

    @Test
    void gasCsvConvertsItsDates() throws Exception
    {
        // Unlike the '~' names above, this gas name carries its timestamp after a single '~'.
        String name = "EXAMPLE_INT651_V1_PRICE_1~20240102020000.gascsv";
        // A date written as "02 Jan 2024 02:00:00" is stored as 2024-01-02 02:00.
        assertEquals("archive", load(name, "SETTLEMENTDATE,REGIONID,RRP\n02 Jan 2024 02:00:00,TAS1,20.5\n"));
        // The stored row is found under the converted date, which shows the conversion took place.
        assertEquals(List.of("20.50000"), rows("select RRP from EXAMPLE_PRICE where SETTLEMENTDATE='2024-01-02 02:00' and REGIONID='TAS1'"));
    }

    @Test
    void jsonLoadsEachSection() throws Exception
    {
        // The key under data, EXAMPLE_PRICE, names the section the rows load from.
        String name = "PUBLIC_EXAMPLE_V1_20240102023000.json";
        // a key missing from a row loads as null
        assertEquals("archive", load(name, "{\"data\":{\"EXAMPLE_PRICE\":[{\"SETTLEMENTDATE\":\"2024-01-02T02:30:00+10:00\",\"REGIONID\":\"NSW1\",\"RRP\":60.5},"
                + "{\"SETTLEMENTDATE\":\"2024-01-02T02:30:00+10:00\",\"REGIONID\":\"VIC1\"}]}}"));
        // The +10:00 timestamp is stored as 02:30 with no shift. VIC1's missing RRP reads back as
        // null.
        assertEquals(List.of("NSW1|60.50000", "VIC1|null"), rows("select REGIONID, RRP from EXAMPLE_PRICE where SETTLEMENTDATE='2024-01-02 02:30' order by 1"));
    }

    @Test
    void xmlLoadsAnElementARow() throws Exception
    {
        // a row's attributes and child elements are its columns; an empty one loads as null
        String name = "EXAMPLE~EXAMPLE~PRICE~1~" + next() + ".xml";
        // NSW1 gives its region as an attribute and VIC its region as a child element. The entity
        // &amp; is read back as a plain '&'.
        assertEquals("archive", load(name, "<PRICES>\n <PRICE REGIONID=\"NSW1\"><SETTLEMENTDATE>2024/01/07 00:30:00</SETTLEMENTDATE><RRP>55.5</RRP></PRICE>\n" +
                " <PRICE><REGIONID>VIC&amp;1</REGIONID><SETTLEMENTDATE>2024/01/07 00:30:00</SETTLEMENTDATE><RRP></RRP></PRICE>\n</PRICES>\n"));
        // Two records loaded, on thread 1.
        assertEquals("SUCCESS|2|1|null", audit(name));
        assertEquals(List.of("NSW1|55.50000", "VIC&1|null"), rows("select REGIONID, RRP from EXAMPLE_PRICE_LOG where SETTLEMENTDATE='2024-01-07 00:30' order by 1"));
        // a field left empty in the first row keeps its column for the rows after it
        String late = "EXAMPLE~EXAMPLE~PRICE~1~" + next() + ".xml";
        // The first row's RRP is an empty self-closing element, yet SA1's 60.5 still lands in RRP.
        assertEquals("archive", load(late, "<PRICES>\n <PRICE REGIONID=\"QLD1\"><SETTLEMENTDATE>2024/01/07 01:00:00</SETTLEMENTDATE><RRP/></PRICE>\n" +
                " <PRICE REGIONID=\"SA1\"><SETTLEMENTDATE>2024/01/07 01:00:00</SETTLEMENTDATE><RRP>60.5</RRP></PRICE>\n</PRICES>\n"));
        // The first row's empty RRP reads back as null and SA1's value as 60.50000.
        assertEquals(List.of("QLD1|null", "SA1|60.50000"), rows("select REGIONID, RRP from EXAMPLE_PRICE_LOG where SETTLEMENTDATE='2024-01-07 01:00' order by 1"));

        // a name without its four parts fails before it is audited
        String bad = "EXAMPLE~PRICE~" + next() + ".xml";
        // The move is done by hand because load would wait for an audit row this file never gets.
        Files.writeString(dir.resolve("new").resolve(bad), "<PRICES/>");
        Files.move(dir.resolve("new").resolve(bad), dir.resolve("reports").resolve(bad), StandardCopyOption.ATOMIC_MOVE);
        // Only the error folder is polled, about 30 s at most.
        for (int i = 0; i < 300 && !Files.exists(dir.resolve("error").resolve(bad)); i++)
            Thread.sleep(100);
        assertTrue(Files.exists(dir.resolve("error").resolve(bad)));
    }

    @Test
    void mdffLoadsIntervalDataInItsOwnThread() throws Exception
    {
        StringBuilder values = new StringBuilder();
        // 48 interval values, 1.5 to 48.5. Only the first two are checked below.
        for (int i = 1; i <= 48; i++)
            values.append(i).append(".5,");
        String name = "NEM12_" + next() + ".mdff";
        // The content runs in order: header, meter detail, one day of interval data, end record.
        assertEquals("archive", load(name, "100,NEM12,202401010000,MDP1,RETAILER\n200,NMI0000001,E1,E1,E1,N1,METER1,KWH,30,\n300,20240101," +
                values + "A,,,20240102000000,20240102000000\n900\n"));
        // thread 2 takes *.mdff only, thread 1 all the rest (mask mode AND: include and not exclude)
        assertEquals("SUCCESS|1|2|null", audit(name));
        // The first two intervals come back as 1.500 and 2.500, with three decimals where RRP had
        // five.
        assertEquals(List.of("E1|KWH|30|1.500|2.500|A"), rows("select NMISUFFIX, UOM, INTERVALLENGTH, INTERVAL_1, INTERVAL_2, QUALITYMETHOD from EXAMPLE_METER_DATA"));
    }

    @Test
    void zipAnd7zHandTheirReportsOn() throws Exception
    {
        String inner = "PUBLIC_EXAMPLE_202401030000_" + next() + ".CSV";
        // The zip is built in memory and its bytes are dropped like any other file.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip))
        {
            out.putNextEntry(new ZipEntry(inner));
            out.write(priceReport("\"2024/01/03 00:00:00\",NSW1,70").getBytes());
        }
        // Returns as soon as the zip is archived, because zips get no audit row. The inner CSV is
        // awaited next.
        assertEquals("archive", load("reports", "REPORTS_" + next() + ".zip", zip.toByteArray()));
        assertEquals("SUCCESS", waitAudit(inner));

        String inner7 = "PUBLIC_EXAMPLE_202401030030_" + next() + ".CSV";
        // SevenZOutputFile writes to a File, so the archive is built in temp first, then read back
        // as bytes and dropped.
        File sevenZ = dir.resolve("temp").resolve("report.7z").toFile();
        try (SevenZOutputFile out = new SevenZOutputFile(sevenZ))
        {
            SevenZArchiveEntry entry = new SevenZArchiveEntry();
            entry.setName(inner7);
            out.putArchiveEntry(entry);
            out.write(priceReport("\"2024/01/03 00:30:00\",NSW1,75").getBytes());
            out.closeArchiveEntry();
        }
        assertEquals("archive", load("reports", "REPORTS_" + next() + ".7z", Files.readAllBytes(sevenZ.toPath())));
        assertEquals("SUCCESS", waitAudit(inner7));
        // Removes the temporary archive once its bytes have been dropped.
        sevenZ.delete();
        // One row from each archive, ordered by RRP.
        assertEquals(List.of("70.00000", "75.00000"), rows("select RRP from EXAMPLE_PRICE where SETTLEMENTDATE like '2024-01-03%' order by 1"));
    }

    @Test
    void pdfIsArchivedAsItIs() throws Exception
    {
        String name = "PUBLIC_NOTICE_" + next() + ".pdf";
        // Minimal PDF-looking bytes are enough; the content is not checked.
        assertEquals("archive", load("reports", name, "%PDF-1.4\n%%EOF\n".getBytes()));
        // No audit row, so the PDF was archived without being loaded.
        assertTrue(rows("select 1 from PDR_REPORT_AUDIT where FILENAME='" + name + "'").isEmpty());
    }

    @Test
    void requestFileTriggersASupportDump() throws Exception
    {
        // Sets a marker value so the assertion can see whether the request rewrote SUPPORT.
        sql("update PDR_CONFIG set PARAM_VALUE='before' where PARAM_NAME='SUPPORT'");
        String name = "PARTICIPANT_PDR_REQUEST_" + next() + ".req";
        // Two D rows name instances for the dump.
        assertEquals("archive", load(name, "C,NEMP.WORLD,PDR_REQUEST,AEMO,PUBLIC,2024/01/01,04:00:00\nI,REQUEST,CONFIG_DUMP,1,INSTANCE\n" +
                "D,REQUEST,CONFIG_DUMP,1,OTHER_INSTANCE\nD,REQUEST,CONFIG_DUMP,1,LOADER1\nC,\"END OF REPORT\",5\n"));
        // Only checks that the marker was replaced, not what replaced it.
        assertNotEquals(List.of("before"), rows("select PARAM_VALUE from PDR_CONFIG where PARAM_NAME='SUPPORT'"));
    }

    @Test
    void mistakesEndInTheErrorFolderWithTheirError() throws Exception
    {
        String missingColumn = "PUBLIC_EXAMPLE_202401040000_" + next() + ".CSV";
        // The data row carries only SETTLEMENTDATE, with no REGIONID or RRP.
        assertEquals("error", load(missingColumn, priceReport("\"2024/01/04 00:00:00\"")));
        // The message argument prints the whole audit row if the check fails.
        assertTrue(audit(missingColumn).startsWith("FAILED|"), audit(missingColumn));

        String unacceptedSource = "PUBLIC_EXAMPLE_202401040005_" + next() + ".CSV";
        // Only the source field of the header line changes; the data is valid.
        assertEquals("error", load(unacceptedSource, priceReport("\"2024/01/04 00:05:00\",NSW1,1").replace("NEMP.WORLD", "ELSEWHERE")));
        assertTrue(audit(unacceptedSource).endsWith("Unaccepted data source ELSEWHERE"));

        String noTable = "PUBLIC_EXAMPLE_202401040010_" + next() + ".CSV";
        // Block EXAMPLE,MISSING points at the table setup never created. The file has no trailer
        // line.
        assertEquals("error", load(noTable, "C,NEMP.WORLD,EXAMPLE,AEMO,PUBLIC,2024/01/04,00:10:00\nI,EXAMPLE,MISSING,1,A\nD,EXAMPLE,MISSING,1,1\n"));
        // The audit reports FAILED with 0 records.
        assertTrue(audit(noTable).startsWith("FAILED|0|"), audit(noTable));
        // Covers all three failed files above, each dated 2024-01-04: none left rows in
        // EXAMPLE_PRICE.
        assertTrue(rows("select 1 from EXAMPLE_PRICE where SETTLEMENTDATE like '2024-01-04%'").isEmpty());

        // a block that is not configured yet is recorded as a new, inactive <NEW> record; the file loads nothing
        String unknown = "PUBLIC_UNKNOWN_" + next() + ".CSV";
        assertEquals("archive", load(unknown, "C,NEMP.WORLD,UNKNOWN,AEMO,PUBLIC,2024/01/04,00:15:00\nI,UNKNOWN,BLOCK,1,A\nD,UNKNOWN,BLOCK,1,1\n"));
        // The first nine characters cover status and record count, leaving out thread and error.
        assertEquals("SUCCESS|0", audit(unknown).substring(0, 9));
        // A destination of <NEW>, inactive and flagged new.
        assertEquals(List.of("<NEW>|0|1"), rows("select DESTINATION_TABLE, IS_ACTIVE, IS_NEW from PDR_REPORT_RECORDS where REPORT_NAME='UNKNOWN'"));
        // Its report type was recorded as active.
        assertEquals(List.of("1"), rows("select IS_ACTIVE from PDR_REPORT_TYPE_CONFIG where REPORT_TYPE='UNKNOWN'"));

        // configuring the block (as the web API saves it) takes over its <NEW> row
        pdrReportRecord record = pdrConfigManager.getInstance().getReportRecord("UNKNOWN", "UNKNOWN", "BLOCK", 1, null).get("<NEW>");
        record.setDestinationTable("LOAD_INS");
        record.setIsActive(true);
        pdrConfigManager.getInstance().saveReportRecordConfig("UNKNOWN", record);
        // Still one row for UNKNOWN, now with the real table and IS_NEW cleared, so the
        // placeholder was updated rather than added to.
        assertEquals(List.of("LOAD_INS|1|0"), rows("select DESTINATION_TABLE, IS_ACTIVE, IS_NEW from PDR_REPORT_RECORDS where REPORT_NAME='UNKNOWN'"));
    }

    @Test
    void transactionTypes() throws Exception
    {
        // All four tables start with ID 1 'old' and ID 3 'keep'. The file then sends ID 1 'new'
        // and ID 2 'two'.
        sql("insert into LOAD_INS values (1,'old'),(3,'keep');insert into LOAD_INSUPD select * from LOAD_INS;" +
            "insert into LOAD_UPDINS select * from LOAD_INS;insert into LOAD_DELINS select * from LOAD_INS");
        String name = "PUBLIC_TX_" + next() + ".CSV";
        // One block loads all four tables, each with its own transaction type.
        assertEquals("archive", load(name, "C,NEMP.WORLD,TX,AEMO,PUBLIC,2024/01/01,00:00:00\nI,TX,ROW,1,ID,NAME\nD,TX,ROW,1,1,new\nD,TX,ROW,1,2,two\n"));
        // INSERT keeps the existing ID 1 'old' and adds ID 2.
        assertEquals(List.of("1|old", "2|two", "3|keep"), rows("select ID, NAME from LOAD_INS order by 1"));
        // INSERT-UPDATE overwrites ID 1, adds ID 2 and keeps ID 3.
        assertEquals(List.of("1|new", "2|two", "3|keep"), rows("select ID, NAME from LOAD_INSUPD order by 1"));
        // UPDATE-INSERT ends the same as INSERT-UPDATE for this data.
        assertEquals(List.of("1|new", "2|two", "3|keep"), rows("select ID, NAME from LOAD_UPDINS order by 1"));
        // DELETE-INSERT leaves only the file's rows, so ID 3 is gone.
        assertEquals(List.of("1|new", "2|two"), rows("select ID, NAME from LOAD_DELINS order by 1"));
    }

    /** Changes the configuration and waits until the dispatcher has read it again. */
    static void reload() throws Exception
    {
        // The dispatcher clears the flag after re-reading, so the loop waits for that. It gives up
        // after about 10 s without failing.
        pdrConfigManager.getInstance().setCacheExpired(true);
        for (int i = 0; i < 100 && pdrConfigManager.getInstance().getCacheExpired(); i++)
            Thread.sleep(100);
    }

    @Test
    void rowFilterAndColumnTransformFromTheTables() throws Exception
    {
        // The mapping columns are block, destination, source column SETTLEMENTDATE, target
        // PERIODID and transform DATETIME2PERIOD. The row filter goes on the log table only.
        sql("insert into PDR_REPORT_RECORD_MAPPING values ('EXAMPLE','PRICE',1,'EXAMPLE_PRICE','SETTLEMENTDATE','PERIODID','DATETIME2PERIOD');" +
            "update PDR_REPORT_RECORDS set ROW_FILTER_TYPE='PRIVATE_DATA' where DESTINATION_TABLE='EXAMPLE_PRICE_LOG'");
        reload();
        try
        {
            String name = "PUBLIC_EXAMPLE_202401050000_" + next() + ".CSV";
            // Two rows for NSW1 on 2024-01-05, at 05:00 and at midnight.
            assertEquals("archive", load(name, priceReport("\"2024/01/05 05:00:00\",NSW1,80", "\"2024/01/05 00:00:00\",NSW1,81")));
            // The transform fills PERIODID from SETTLEMENTDATE: 05:00 gives 10 and 00:00 gives 48.
            assertEquals(List.of("00:00:00|48", "05:00:00|10"), rows("select time(SETTLEMENTDATE), PERIODID from EXAMPLE_PRICE where SETTLEMENTDATE like '2024-01-05%' order by 1"));
            // the PRIVATE_DATA filter keeps the rows of a PUBLIC_ file out of the log table
            assertTrue(rows("select 1 from EXAMPLE_PRICE_LOG where SETTLEMENTDATE like '2024-01-05%'").isEmpty());
        }
        finally
        {
            // Deletes every mapping and clears every row filter, not just those set above, so
            // later tests see the plain configuration.
            sql("delete from PDR_REPORT_RECORD_MAPPING;update PDR_REPORT_RECORDS set ROW_FILTER_TYPE=null");
            reload();
        }
    }

    @Test
    void xmlConfigurationProvider() throws Exception
    {
        // A copy is used because the loader writes new records into the file, as checked below, so
        // the shipped conf file is never changed.
        Path xml = dir.resolve("pdrLoaderConfig.xml");
        Files.copy(Paths.get("conf/pdrLoaderConfig.xml"), xml, StandardCopyOption.REPLACE_EXISTING);
        // Switches to the XML provider on the copied file; reload makes the dispatcher use it.
        pdrConfigManager.getInstance().setConfigProvider("XML", "", xml.toString());
        reload();
        try
        {
            // The XML file defines two row filters.
            assertEquals(2, pdrConfigManager.getInstance().getConfig().getRowFilter().size());
            String name = "PUBLIC_EXAMPLE_202401060000_" + next() + ".CSV";
            // A VIC1 row at 06:00 on 2024-01-06.
            assertEquals("archive", load(name, priceReport("\"2024/01/06 06:00:00\",VIC1,90")));
            // the XML file maps SETTLEMENTDATE to PERIODID too
            assertEquals(List.of("90.00000|12"), rows("select RRP, PERIODID from EXAMPLE_PRICE where SETTLEMENTDATE='2024-01-06 06:00'"));

            // a block met for the first time is saved into the file, as a new <NEW> record
            String unknown = "PUBLIC_XMLNEW_" + next() + ".CSV";
            // XMLNEW has no record in the XML file yet.
            assertEquals("archive", load(unknown, "C,NEMP.WORLD,XMLNEW,AEMO,PUBLIC,2024/01/06,00:00:00\nI,XMLNEW,BLOCK,1,A\nD,XMLNEW,BLOCK,1,1\n"));
            // The file now names XMLNEW, so the provider wrote the new record back.
            assertTrue(Files.readString(xml).contains("<ReportName>XMLNEW</ReportName>"));
        }
        finally
        {
            // Restores the database provider even if an assertion failed, so later tests do not
            // read the XML file.
            pdrConfigManager.getInstance().setConfigProvider("DATABASE", "", "");
            reload();
        }
    }

    @Test
    void caseIdAndPeriodTransforms() throws Exception
    {
        // dispatch case id: the date, then the 5 minute period of the day
        assertEquals("2024/01/01 01:00:00", new pdrFieldTxCaseId2DateTime().getTransform(0, new String[] { "X20240101012" }, null, null, DbManager.getDbHandler(), null));
        pdrFieldTxDateTime2Period period = new pdrFieldTxDateTime2Period();
        // 00:30 is period 1. The 05:00 → 10 and 06:00 → 12 results above follow the same steps.
        assertEquals("1", period.getTransform(0, new String[] { "2024/01/01 00:30:00" }, null, null, DbManager.getDbHandler(), null));
        // Midnight is period 48, not 0.
        assertEquals("48", period.getTransform(0, new String[] { "2024/01/01 00:00:00" }, null, null, DbManager.getDbHandler(), null));
    }
}
