/*
 * Starts one loader for the whole class through LoaderFixture, on port 18802 with a 300000 ms
 * delay. Rows are inserted before start for the background threads to act on: requests and
 * manifest entries for the timeout thread, old history for the purge, and a reconciliation date
 * far ahead. Two empty request files are created so the timeout thread has files to withdraw. Each
 * test then either polls with waitRow (up to 20 s) until a thread has changed rows, or calls a
 * thread or manager directly. It then checks rows and the request files in the requests folder.
 * Tests share the database and the loader, and several work on report type EXAMPLE.
 */
package au.com.dranedex.Pdr.Loader;

import static au.com.dranedex.Pdr.Loader.LoaderFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import au.com.dorrodor.Common.Application.ApplicationManager;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Recovery.pdrRecoveryManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The background threads of a loader started with automated recovery, purge and subscriptions on
 * (src/test/resources/loader_test.properties, database loader_recovery), each run on rows made here.
 * The dispatcher polls every five minutes, so only the directory watcher wakes it for a new file.
 */
public class pdrLoaderRecoveryTest
{
    /**
     * Column list for PDR_MANIFEST_LOG inserts; setup and the reconciliation test append value
     * tuples to it.
     */
    static final String MANIFEST_LOG = "insert into PDR_MANIFEST_LOG (EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY,REPORT_TYPE,MARKET,FILENAME,STATUS,"
            + "STATUS_DATE,MANIFEST_REQUEST_ID,ARCHIVE_REQUEST_ID,REQUEST_COUNT,REJECTION_COUNT,REQUEST_LIMIT) values ";

    @BeforeAll
    static void start() throws Exception
    {
        // Rows exist before the loader starts, so the timeout thread's first pass sees them; the
        // two names become empty files in requests/, matching archive requests 9001 and 9002.
        LoaderFixture.start("loader_recovery", 18802, 300000,
            // the last reconciliation lies ahead until a test makes it due
            "insert into PDR_CONFIG values ('RECONCILIATION','Reconciliation last run date','STATUS','01/01/2099 00:00:00');" +
            "insert into PDR_MARKET_CONFIG (MARKET) values ('RECMKT');" +
            "insert into PDR_REPORT_TYPE_CONFIG (REPORT_TYPE, IS_ACTIVE, IS_PAUSED, MARKET) values ('REC_PAUSED',1,1,'NEM');" +
            // for the timeout thread's first pass: an old and a young archive request, reports of a paused report type
            "insert into PDR_REQUEST_LOG values (9001,'REC_OLD_REQ.CSV','ARCHIVE',now() - interval 1 hour,'REQUESTED',now() - interval 1 hour,null)," +
            "(9002,'REC_NEW_REQ.CSV','ARCHIVE',now(),'REQUESTED',now(),null);" +
            MANIFEST_LOG + "(1,'REC','PUBLIC','REC_PAUSED','NEM','F1','REQUESTED',now(),null,9001,1,0,2)," +
            "(2,'REC','PUBLIC','REC_PAUSED','NEM','F2','SUCCESS',now() - interval 1 hour,null,9002,1,0,2)," +
            "(3,'REC','PUBLIC','REC_PAUSED','NEM','F3','ACKNOWLEDGED',now() - interval 1 hour,null,9002,1,0,2)," +
            "(4,'REC','PUBLIC','REC_PAUSED','NEM','F4','MISSING',now(),null,null,2,0,2)," +
            "(5,'REC','PUBLIC','REC_PAUSED','NEM','F5','REJECTED',now(),null,null,0,3,2)," +
            "(6,'REC','PUBLIC','REC_PAUSED','NEM','F6','REJECTED',now(),null,9002,1,2,2)," +
            "(7,'REC','PUBLIC','REC_PAUSED','NEM','F7','SUCCESS',now(),null,9002,1,0,2);" +
            // history for the purge: 20 and 5 days old, some of it still referenced
            "insert into PDR_REPORT_AUDIT (PDR_REPORT_ID, REPORT_TYPE, FILENAME, FILE_PROCESS_STATUS, FILE_PROCESS_END) values " +
            "(9901,'RECMKT','P1','SUCCESS',now() - interval 20 day),(9902,'RECMKT','P2','SUCCESS',now() - interval 20 day),(9903,'RECMKT','P3','SUCCESS',now() - interval 5 day);" +
            "insert into PDR_REPORT_AUDIT_SUMMARY values ('RECMKT','RECMKT','NULL',1,'RECMKT_TABLE',null,null,0,9902);" +
            "insert into PDR_REQUEST_LOG values (9911,'A1','ARCHIVE',now() - interval 20 day,'SUCCESS',now() - interval 20 day,null)," +
            "(9912,'A2','ARCHIVE',now() - interval 20 day,'SUCCESS',now() - interval 20 day,null),(9913,'A3','ARCHIVE',now() - interval 5 day,'SUCCESS',now(),null)," +
            "(9921,'M1','MANIFEST',now() - interval 20 day,'SUCCESS',now() - interval 20 day,null),(9922,'M2','MANIFEST',now() - interval 20 day,'SUCCESS',now() - interval 20 day,null)," +
            "(9923,'M3','MANIFEST',now() - interval 20 day,'SUCCESS',now() - interval 20 day,null);" +
            MANIFEST_LOG + "(9912,'RECMKT','PUBLIC','REC_PAUSED','RECMKT','P','ABANDONED',now(),null,9912,0,0,2);" +
            "insert into PDR_MANIFEST_REQUEST values ('RECMKT',9921,'SUCCESS',now() - interval 20 day,'2023-12-01',null,null)," +
            "('RECMKT',9922,'SUCCESS',now() - interval 20 day,'2023-12-01','2024-01-01',null),('RECMKT',9923,'SUCCESS',now() - interval 20 day,'2024-01-01','2024-02-01',null)",
            "REC_OLD_REQ.CSV", "REC_NEW_REQ.CSV");
    }

    @AfterAll
    static void stop()
    {
        LoaderFixture.stop();
    }

    /**
     * pdrConfigManager works from a cache, so config rows changed by plain SQL take effect only
     * after this reload; the connection goes back to the pool even if the reload fails.
     */
    static void reload() throws Exception
    {
        Connection c = DbManager.getDbConnection();
        try
        {
            pdrConfigManager.getInstance().reloadCache(c);
        }
        finally
        {
            DbManager.freeDbConnection(c);
        }
    }

    /**
     * Carriage returns are removed so the patterns can use '\n' whatever line end was written.
     */
    static String requestFile(String name) throws Exception
    {
        return Files.readString(dir.resolve("requests").resolve(name)).replace("\r", "");
    }

    @Test
    void directoryWatcherWakesTheDispatcher() throws Exception
    {
        long start = System.currentTimeMillis();
        assertEquals("archive", load("PUBLIC_EXAMPLE_202401050000_0000000001.CSV", priceReport("00:00:00", 3001, "\"2024/01/05 00:00:00\",QLD1,5")));
        // Under 5 s, far below the 300000 ms delay, so only the watcher can have picked the file
        // up.
        assertTrue(System.currentTimeMillis() - start < 5000);
    }

    @Test
    void timeoutThreadTimesOutOldRequestsAndAbandonsExhaustedReports() throws Exception
    {
        // Request 9001 is an hour old and times out; 9002 was made at start and stays REQUESTED.
        assertNotNull(waitRow("select 1 from PDR_REQUEST_LOG where PDR_REQUEST_ID=9001 and STATUS='TIMEOUT'"));
        assertEquals(List.of("REQUESTED"), rows("select STATUS from PDR_REQUEST_LOG where PDR_REQUEST_ID=9002"));
        // the timed out request's file is withdrawn
        assertFalse(Files.exists(dir.resolve("requests").resolve("REC_OLD_REQ.CSV")));
        // The young request's file stays in place.
        assertTrue(Files.exists(dir.resolve("requests").resolve("REC_NEW_REQ.CSV")));
        // its reports, an old success and an old acknowledgement time out; a report that used up
        // its requests or rejections is abandoned; the rest stay
        assertEquals(List.of("1|TIMEOUT", "2|TIMEOUT", "3|TIMEOUT", "4|ABANDONED", "5|ABANDONED", "6|REJECTED", "7|SUCCESS"),
            rows("select EVENT_QUEUE_ID, STATUS from PDR_MANIFEST_LOG where REPORT_TYPE='REC_PAUSED' and EVENT_QUEUE_ID<10 order by 1"));
    }

    @Test
    void purgeThreadDeletesHistoryPastTheDaysOnline() throws Exception
    {
        // A purge thread on the running loader's configuration and handler, called here directly.
        pdrLoaderDbPurgeThread purge = new pdrLoaderDbPurgeThread(ApplicationManager.getInstance().getConfiguration(), DbManager.getDbHandler());
        // the other recovery threads may hold the lock for a moment
        for (int i = 0; i < 50 && !purge.doPurge(); i++)
            Thread.sleep(100);
        // kept: what a summary or a manifest still refers to, the latest manifest of a market, what is younger than 10 days
        assertEquals(List.of("9902", "9903"), rows("select PDR_REPORT_ID from PDR_REPORT_AUDIT where PDR_REPORT_ID>9900 order by 1"));
        // 9911 goes; 9912 stays because manifest entry 9912 names it as ARCHIVE_REQUEST_ID; 9913
        // is 5 days old; 9921 and 9922 go; 9923 is RECMKT's latest manifest.
        assertEquals(List.of("9912", "9913", "9923"), rows("select PDR_REQUEST_ID from PDR_REQUEST_LOG where PDR_REQUEST_ID>9900 order by 1"));
        // Only the latest of RECMKT's three manifest requests is left.
        assertEquals(List.of("9923"), rows("select PDR_REQUEST_ID from PDR_MANIFEST_REQUEST where MARKET='RECMKT'"));
    }

    @Test
    void reconciliationRequestsMissingReportsThenTheManifestIsRequested() throws Exception
    {
        // Four loads: 00:05 and 00:06 fall inside the 00:00 to 00:07 window given below, while
        // 00:10 and 00:15 come after it.
        String reRequested = "PUBLIC_EXAMPLE_202401010005_0000000011.CSV", loaded = "PUBLIC_EXAMPLE_202401010010_0000000012.CSV";
        String noEventId = "PUBLIC_EXAMPLE_202401010015_0000000013.CSV", reRequestedNoEventId = "PUBLIC_EXAMPLE_202401010006_0000000014.CSV";
        assertEquals("archive", load(reRequested, priceReport("00:05:00", 1001, "\"2024/01/01 00:05:00\",NSW1,1")));
        // Removing ',0' from the header line leaves this report without an event queue id.
        assertEquals("archive", load(reRequestedNoEventId, priceReport("00:06:00", 0, "\"2024/01/01 00:06:00\",NSW1,1").replace(",0\n", "\n")));
        assertEquals("archive", load(loaded, priceReport("00:10:00", 1002, "\"2024/01/01 00:10:00\",NSW1,2")));
        assertEquals("archive", load(noEventId, priceReport("00:15:00", 0, "\"2024/01/01 00:15:00\",NSW1,3").replace(",0\n", "\n")));
        // Both reports inside the window are marked for re-request, hence 2.
        assertEquals(2, pdrRecoveryManager.getInstance().reRequestReports(Util.strToDate("01/01/2024 00:00:00", "dd/MM/yyyy HH:mm:ss"),
            Util.strToDate("01/01/2024 00:07:00", "dd/MM/yyyy HH:mm:ss"), "EXAMPLE", null));
        // Manifest request 9100 lists the two loaded files, 9101 a file never loaded; a missing
        // and a rejected entry are added, plus NEM request 9102 ending 2024-03-01. The
        // reconciliation date moves back to 2000 so it falls due.
        sql(MANIFEST_LOG + "(1002,'EXAMPLE','PUBLIC','EXAMPLE','NEM','" + loaded + "','RECONCILE',now(),9100,null,null,null,null)," +
            "(2005,'EXAMPLE','PUBLIC','EXAMPLE','NEM','" + noEventId + "','RECONCILE',now(),9100,null,null,null,null)," +
            "(2001,'EXAMPLE','PUBLIC','EXAMPLE','NEM','PUBLIC_EXAMPLE_X1.CSV','RECONCILE',now(),9101,null,null,null,null)," +
            "(2002,'EXAMPLE','PUBLIC','EXAMPLE','NEM','PUBLIC_EXAMPLE_X2.CSV','MISSING',now(),null,null,null,null,null)," +
            "(2003,'EXAMPLE','PUBLIC','EXAMPLE','NEM','PUBLIC_EXAMPLE_X3.CSV','REJECTED',now(),null,9002,1,1,5);" +
            "insert into PDR_REQUEST_LOG values (9100,'MA','MANIFEST',now(),'RECONCILE',now(),null),(9101,'MB','MANIFEST',now(),'RECONCILE',now(),null)," +
            "(9102,'MC','MANIFEST',now(),'SUCCESS',now(),null);" +
            "insert into PDR_MANIFEST_REQUEST values ('NEM',9102,'SUCCESS',now(),'2024-02-01','2024-03-01',null);" +
            "update PDR_CONFIG set PARAM_VALUE='01/01/2000 00:00:00' where PARAM_NAME='RECONCILIATION'");
        // The changed PDR_CONFIG row reaches the loader only through its cache.
        reload();
        pdrRecoveryManager.getInstance().forceReconciliation();

        // PDR_REQUEST_ID<9000 excludes the ids inserted by the tests, leaving the request the
        // loader created.
        String archive = waitRow("select PDR_REQUEST_ID, FILENAME from PDR_REQUEST_LOG where REQUEST_TYPE='ARCHIVE' and STATUS='REQUESTED' and PDR_REQUEST_ID<9000");
        assertNotNull(archive);
        String id = archive.split("\\|")[0];
        // re-requested and missing reports, and those rejected, are requested in one file, newest first (on the
        // loader's clock); a report without an event queue id cannot be requested
        assertEquals(List.of("RE-REQUESTED"), rows("select FILE_PROCESS_STATUS from PDR_REPORT_AUDIT where FILENAME='" + reRequested + "'"));
        assertEquals(List.of("RE-REQUEST"), rows("select FILE_PROCESS_STATUS from PDR_REPORT_AUDIT where FILENAME='" + reRequestedNoEventId + "'"));
        // Entry 1001 comes from the re-requested load, 2001 and 2002 start at count 1 with limit
        // 2, and rejected 2003 goes from 1 to 2 under its own limit of 5. The STATUS_DATE filter
        // skips older rows.
        assertEquals(List.of("1001|REQUESTED|1|2", "2001|REQUESTED|1|2", "2002|REQUESTED|1|2", "2003|REQUESTED|2|5"),
            rows("select EVENT_QUEUE_ID, STATUS, REQUEST_COUNT, REQUEST_LIMIT from PDR_MANIFEST_LOG where REPORT_TYPE='EXAMPLE' and ARCHIVE_REQUEST_ID=" + id +
                " and STATUS_DATE > now() - interval 1 minute order by 1"));
        // Rows run 2003, 2002, 2001, 1001; the trailer's 7 counts header, column line, four data
        // rows and itself.
        assertTrue(requestFile(archive.split("\\|")[1]).matches("(?s)C,LOADER1,REQUEST,PARTICIPANT,PRIVATE,.*\nI,REQUEST,ARCHIVEREPORT,1,PDR_REQUEST_ID,INSTANCE,EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY\n" +
            "D,REQUEST,ARCHIVEREPORT,1," + id + ",LOADER1,2003,EXAMPLE,PUBLIC\nD.*,2002,.*\nD.*,2001,.*\nD.*,1001,.*\nC,\"END OF REQUEST\",7\n"));
        // loaded reports leave the manifest log; the one loaded without an event queue id takes the manifest's;
        // a manifest request is done once none of its reports is left
        assertEquals(List.of(), rows("select 1 from PDR_MANIFEST_LOG where EVENT_QUEUE_ID in (1002,2005)"));
        assertEquals(List.of("2005"), rows("select EVENT_QUEUE_ID from PDR_REPORT_AUDIT where FILENAME='" + noEventId + "'"));
        // Every entry of 9100 was loaded, so it is SUCCESS; 9101's entry 2001 was requested again,
        // so it stays RECONCILE.
        assertEquals(List.of("9100|SUCCESS", "9101|RECONCILE"), rows("select PDR_REQUEST_ID, STATUS from PDR_REQUEST_LOG where PDR_REQUEST_ID in (9100,9101) order by 1"));
        // reports of a paused report type are not requested
        assertEquals(List.of(), rows("select 1 from PDR_MANIFEST_LOG where REPORT_TYPE='REC_PAUSED' and STATUS='REQUESTED'"));

        // then the manifest of each market whose data arrives, from its last reconciled point in time
        String manifest = waitRow("select PDR_REQUEST_ID, FILENAME from PDR_REQUEST_LOG where REQUEST_TYPE='MANIFEST' and STATUS='REQUESTED'");
        assertNotNull(manifest);
        id = manifest.split("\\|")[0];
        // The start is where NEM's last successful manifest request, 9102, ended: 2024-03-01.
        assertEquals(List.of("NEM|REQUESTED|2024-03-01 00:00:00"), rows("select MARKET, STATUS, MANIFEST_START_DATETIME from PDR_MANIFEST_REQUEST where PDR_REQUEST_ID=" + id));
        // The data row holds the request id, the instance, the market, the start time, the version
        // 7.5.0 given at start, and a quoted value; the file has 4 lines including header and
        // trailer.
        assertTrue(requestFile(manifest.split("\\|")[1]).matches("(?s).*\nD,REQUEST,MANIFESTREPORT,2," + id + ",LOADER1,NEM,\"2024/03/01 00:00:00\",7.5.0,\"[^\"]+\"\nC,\"END OF REQUEST\",4\n"));
    }

    @Test
    void subscriptionThreadWritesSubscriptionConfigurationAndSupportDumpRequests() throws Exception
    {
        // METER_DATA is marked 1 and comes out as SUBSCRIBE, REC_PAUSED is marked 2 and comes out
        // as UNSUBSCRIBE; REC_NEWREP is a new record with no table yet, for the configuration
        // request.
        sql("update PDR_REPORT_TYPE_CONFIG set SUBSCRIPTION_REQUESTED=1 where REPORT_TYPE='METER_DATA';" +
            "update PDR_REPORT_TYPE_CONFIG set SUBSCRIPTION_REQUESTED=2 where REPORT_TYPE='REC_PAUSED';" +
            "insert into PDR_REPORT_RECORDS (REPORT_NAME,REPORT_SUB_TYPE,VERSION,DESTINATION_TABLE,TRANSACTION_TYPE,IS_NEW) values ('REC_NEWREP','BLOCK',1,'<NEW>','INSERT',1)");
        reload();
        // Once this is set, the thread writes a SUPPORT request, and the test waits for it below.
        pdrRecoveryManager.getInstance().setConfigDump(true);

        String dump = waitRow("select FILENAME from PDR_REQUEST_LOG where REQUEST_TYPE='SUPPORT' and STATUS='SUCCESS'");
        assertNotNull(dump);
        // Sorting by descending id picks the newest subscription request.
        String subscription = rows("select FILENAME from PDR_REQUEST_LOG where REQUEST_TYPE='SUBSCRIPTION' and STATUS='REQUESTED' order by PDR_REQUEST_ID desc").get(0);
        assertTrue(requestFile(subscription).matches("(?s).*\nD,REQUEST,SUBSCRIPTION,1,\\d+,LOADER1,METER_DATA,SUBSCRIBE\n.*") &&
            requestFile(subscription).contains(",LOADER1,REC_PAUSED,UNSUBSCRIBE\n"));
        String configuration = rows("select FILENAME from PDR_REQUEST_LOG where REQUEST_TYPE='CONFIG' and STATUS='REQUESTED' order by PDR_REQUEST_ID desc").get(0);
        assertTrue(requestFile(configuration).contains("\nI,REQUEST,CONFIGURATION,1,PDR_REQUEST_ID,INSTANCE,REPORT_NAME,REPORT_SUB_TYPE,VERSION\nD,REQUEST,CONFIGURATION,1,"));
        assertTrue(requestFile(configuration).contains(",LOADER1,REC_NEWREP,BLOCK,1\n"));

        // the support dump: settings without passwords, the management tables
        Path zip = dir.resolve("requests").resolve(dump);
        try (ZipFile z = new ZipFile(zip.toFile()))
        {
            // Only the zip's first entry is read.
            String content = new String(z.getInputStream(z.entries().nextElement()).readAllBytes());
            assertTrue(content.contains("D,,PDR_PROPERTIES,APPLICATION,instance_identifier,LOADER1"));
            // The trailer's count is not fixed, and its line may end in \r\n.
            assertTrue(content.contains("\nD,,PDR_REPORT_RECORDS,REC_NEWREP,BLOCK,1,,<NEW>,INSERT,0,") && content.matches("(?s).*\nC,\"END OF REQUEST\",\\d+\r?\n"));
            assertFalse(content.contains("db_password"));
        }
    }
}
