/*
 * Runs a live loader and checks its HTTP API the way a client would. The setup seeds config,
 * manifest, request-log and data-model rows. It then loads one report that must archive and one
 * that must error, so the handlers have audit rows to report on. Each test calls api(method, path,
 * body), whose answer is the status code, a space and the body. It checks those answers against
 * rows(), which joins each row's columns with '|'. All tests share one database and no method
 * order is declared, so each test alters only rows it created itself (API_NEW, 603, the failed
 * file).
 */
package au.com.dranedex.Pdr.Loader;

import static au.com.dranedex.Pdr.Loader.LoaderFixture.*;
import static org.junit.jupiter.api.Assertions.*;

import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The web API of a running loader (database loader_api, port 18801), each handler group called as a
 * client calls it, on files loaded and rows made here.
 */
public class pdrLoaderWebAPITest
{
    /**
     * Its name's 202401010005 matches the report's 2024/01/01 00:05 creation time. Setup must
     * archive it, and the rerequest action over 01/01/2024 must then mark its audit row
     * RE-REQUEST.
     */
    static final String LOADED = "PUBLIC_EXAMPLE_202401010005_0000000001.CSV";
    /**
     * Dated one day after LOADED, so the 01/01/2024 rerequest period leaves it out. Its sequence
     * number 0000000002 is what the reprocessing test's "*_0000000002.CSV" mask selects.
     */
    static final String FAILED = "PUBLIC_EXAMPLE_202401020005_0000000002.CSV";

    @BeforeAll
    static void start() throws Exception
    {
        // Seed rows for the other tests. Manifest 601 is MISSING and 602 is REJECTED, both with
        // file ID API_STATUS. 603 is ABANDONED with 5 requests at its limit of 5. Request 701 is
        // an ARCHIVE SUCCESS stamped now(). The audit table holds two data-model installs, 5.2 and
        // then 5.3, for the updates handler to list newest first.
        LoaderFixture.start("loader_api", 18801, 1000,
            // the last reconciliation lies ahead, so the reconciliation thread leaves these rows alone
            "insert into PDR_CONFIG values ('RECONCILIATION','Reconciliation last run date','STATUS','01/01/2099 00:00:00');" +
            "insert into PDR_MANIFEST_LOG (EVENT_QUEUE_ID,FILE_ID,CONFIDENTIALITY,REPORT_TYPE,MARKET,FILENAME,STATUS,STATUS_DATE,REQUEST_COUNT," +
            "REJECTION_COUNT,REQUEST_LIMIT) values (601,'API_STATUS','PUBLIC','EXAMPLE','NEM','PUBLIC_API_STATUS_1.CSV','MISSING',now(),0,0,2)," +
            "(602,'API_STATUS','PUBLIC','EXAMPLE','NEM','PUBLIC_API_STATUS_2.CSV','REJECTED',now(),1,2,2)," +
            "(603,'API_ABANDONED','PUBLIC','EXAMPLE','NEM','PUBLIC_API_ABANDONED_3.CSV','ABANDONED',now(),5,0,5);" +
            "insert into PDR_REQUEST_LOG values (701,'API_ARCHIVE.CSV','ARCHIVE',now(),'SUCCESS',now(),null);" +
            "create table MMS_DATA_MODEL_AUDIT (USERNAME VARCHAR(30), INSTALL_TYPE VARCHAR(20), SCRIPT_VERSION VARCHAR(20), NEM_CHANGE_NOTICE VARCHAR(20)," +
            "GAS_CHANGE_NOTICE VARCHAR(20), INSTALLATION_DATE DATETIME, STATUS VARCHAR(20), PROJECT_TITLE VARCHAR(60), MMSDM_VERSION VARCHAR(10), GASDM_VERSION VARCHAR(10));" +
            "insert into MMS_DATA_MODEL_AUDIT values ('root','INSTALL','5.2','CN52',null,'2023-01-01','OK','Install','5.2',null)," +
            "('root','UPGRADE','5.3','CN53',null,'2024-01-01','OK','Upgrade','5.3',null)");
        // These outcomes are preconditions, not the subject of the class. Setup fails outright if
        // the good report does not archive.
        assertEquals("archive", load(LOADED, priceReport("00:05:00", 501, "\"2024/01/01 00:30:00\",NSW1,50.5")));
        // The replace changes every 2024/01/01 in the built report to 2024/01/02, so its header
        // agrees with the FAILED name. Its only data value is the settlement date, and this load
        // must give "error".
        assertEquals("error", load(FAILED, priceReport("00:05:00", 502, "\"2024/01/02 00:30:00\"").replace("2024/01/01", "2024/01/02")));
    }

    @AfterAll
    static void stop()
    {
        LoaderFixture.stop();
    }

    /** Marks the configuration changed and waits until the dispatcher has read it again. */
    static void reload() throws Exception
    {
        // The flag is cleared again once the dispatcher has re-read the configuration. The loop
        // polls every 100 ms for at most 100 rounds, so about 10 s. On timeout it returns without
        // failing, and the next assertion then meets the stale configuration.
        pdrConfigManager.getInstance().setCacheExpired(true);
        for (int i = 0; i < 100 && pdrConfigManager.getInstance().getCacheExpired(); i++)
            Thread.sleep(100);
    }

    @Test
    void configurationHandlersReadAndSaveTheTables() throws Exception
    {
        String reports = api("GET", "/api/data_interchange/config?type=report", null);
        // The EXAMPLE report type must show as ACTIVE, with some LastReplicated time and 2 records
        // from the setup loads.
        assertTrue(reports.matches("200 \\{\"reports\":.*\"Status\":\"ACTIVE\",\"LastReplicated\":\"[^\"]+\",\"LastProcessRecords\":2,\"ReportType\":\"EXAMPLE\".*"), reports);
        String records = api("GET", "/api/data_interchange/config?type=record", null);
        // Records are listed with EXAMPLE_METER_DATA ahead of EXAMPLE_PRICE_LOG.
        assertTrue(records.indexOf("\"EXAMPLE_METER_DATA\"") < records.indexOf("\"EXAMPLE_PRICE_LOG\""), records);

        // a new report type and its record
        assertEquals("200 Updated replication configuration for 1 reports and 1 records", api("POST", "/api/data_interchange/config",
            "{\"Reports\":[{\"ReportType\":\"API_NEW\",\"IsActive\":1,\"Market\":\"NEM\"}],\"Records\":[{\"ReportName\":\"API_NEW\"," +
            "\"ReportSubType\":\"ROW\",\"Version\":1,\"DestinationTable\":\"EXAMPLE_PRICE_LOG\",\"TransactionType\":\"INSERT\",\"IsActive\":1}]}"));
        // The POST writes straight to the tables. A type saved without IsPaused comes out
        // unpaused.
        assertEquals(List.of("1|0|NEM"), rows("select IS_ACTIVE, IS_PAUSED, MARKET from PDR_REPORT_TYPE_CONFIG where REPORT_TYPE='API_NEW'"));
        assertEquals(List.of("ROW|EXAMPLE_PRICE_LOG|INSERT|1"), rows("select REPORT_SUB_TYPE, DESTINATION_TABLE, TRANSACTION_TYPE, IS_ACTIVE from PDR_REPORT_RECORDS where REPORT_NAME='API_NEW'"));
        // The reports list is served from the dispatcher's copy of the configuration. API_NEW
        // appears there only after a reload.
        reload();
        assertTrue(api("GET", "/api/data_interchange/reports", null).contains("{\"Id\":\"API_NEW\"}"));

        // one report type, with the records it has loaded; its actions
        String example = api("GET", "/api/data_interchange/reports/EXAMPLE/config", null);
        assertTrue(example.startsWith("200 {\"Report\":{\"Status\":\"ACTIVE\"") && example.contains("\"DestinationTable\":\"EXAMPLE_PRICE_LOG\""), example);
        String config = "/api/data_interchange/reports/API_NEW/config";
        // each action saves the report type as the dispatcher last read it
        assertEquals("200 Updated configuration for REPORT_TYPE API_NEW, action = PAUSED", api("POST", config, "action=PAUSED"));
        // Without this reload, SUBSCRIBE would save from the unpaused copy, and the 1|1|1 check
        // (active, paused, subscription requested) would fail.
        reload();
        assertEquals("200 Updated configuration for REPORT_TYPE API_NEW, action = SUBSCRIBE", api("POST", config, "action=SUBSCRIBE"));
        assertEquals(List.of("1|1|1"), rows("select IS_ACTIVE, IS_PAUSED, SUBSCRIPTION_REQUESTED from PDR_REPORT_TYPE_CONFIG where REPORT_TYPE='API_NEW'"));
        reload();
        // all report types at once: only API_NEW was paused
        assertEquals("200 Updated replication status to ACTIVE for 1 reports", api("POST", "/api/data_interchange/reports", "action=ACTIVE"));
        reload();
        // After the bulk ACTIVE, INACTIVE leaves 0|0|1. The pause is cleared and the subscription
        // request from SUBSCRIBE is kept.
        assertEquals("200 Updated configuration for REPORT_TYPE API_NEW, action = INACTIVE", api("POST", config, "action=INACTIVE"));
        assertEquals(List.of("0|0|1"), rows("select IS_ACTIVE, IS_PAUSED, SUBSCRIPTION_REQUESTED from PDR_REPORT_TYPE_CONFIG where REPORT_TYPE='API_NEW'"));
    }

    @Test
    void controlActionsReachTheRecoveryThreads() throws Exception
    {
        String control = "/api/data_interchange/control";
        // The dump is produced on another thread. waitRow polls for its SUCCESS request row, and
        // the file it names must be in the fixture's requests folder.
        assertEquals("200 Successfully submitted request to generate support dump file", api("POST", control, "action=support_dump"));
        String dump = waitRow("select FILENAME from PDR_REQUEST_LOG where REQUEST_TYPE='SUPPORT' and STATUS='SUCCESS'");
        assertTrue(dump != null && Files.exists(dir.resolve("requests").resolve(dump)), dump);
        assertEquals("200 Successfully submitted request to force reconciliation. This will be reconciled in 1 mins.", api("POST", control, "action=force_reconciliation"));

        // the loaded reports of a report type generated within the period are to be requested again
        assertEquals("200 Successfully re-requested 1 reports", api("POST", control,
            "action=rerequest&start_date=01/01/2024 00:00:00&end_date=01/01/2024 23:59:59&report_type=EXAMPLE"));
        // Only LOADED falls in 01/01/2024 00:00:00 to 23:59:59, matching the answer's count of 1.
        assertEquals(List.of("RE-REQUEST"), rows("select FILE_PROCESS_STATUS from PDR_REPORT_AUDIT where FILENAME='" + LOADED + "'"));

        // an abandoned report is missing again, with one more request allowed
        assertEquals("200 Successfully updated 1 ABANDONED [API_ABANDONED] reports for rerequest", api("POST", control, "action=retry_abandoned&file_id=API_ABANDONED"));
        // Retrying 603 sets it back to MISSING and raises its request limit from 5 to 6, one more
        // than the 5 it had used.
        assertEquals(List.of("MISSING|6"), rows("select STATUS, REQUEST_LIMIT from PDR_MANIFEST_LOG where EVENT_QUEUE_ID=603"));

        // Dates are read day first: 01/02/2024 is 1 February, as the stored 2024-02-01 00:00:00
        // shows.
        assertEquals("200 Successfully reset reconciliation point in time for NEM to 01/02/2024 00:00:00", api("POST", control,
            "action=reset_point_in_time&market_id=NEM&point_in_time=01/02/2024 00:00:00"));
        assertEquals(List.of("ADJUSTED|2024-02-01 00:00:00"), rows("select STATUS, MANIFEST_END_DATETIME from PDR_MANIFEST_REQUEST where MARKET='NEM'"));
    }

    @Test
    void statusHandlersAnswerFromTheTables() throws Exception
    {
        // only the tables of active configured report types are read
        assertEquals("200 {\"LatestData\":[{\"DataModelTable\":\"EXAMPLE_PRICE\",\"ColumnName\":\"SETTLEMENTDATE\",\"MaxDate\":\"2024-01-01T00:30:00.000+10\"}]}",
            api("GET", "/api/data_interchange/latest_data?table1=EXAMPLE_PRICE:SETTLEMENTDATE&table2=PDR_CONFIG:PARAM_NAME", null));

        String manifest = "/api/data_interchange/manifest/status?report=";
        // Row 602 is the only REJECTED NEM manifest row, so its count is 1.
        assertTrue(api("GET", manifest + "status_count", null).matches("200 \\{\"Manifest\":\\[.*\\{\"Status\":\"REJECTED\",\"Market\":\"NEM\",\"Count\":1}.*"));
        // The API_ST* mask keeps rows 601 and 602 but not API_ABANDONED. Rerequestable keeps the
        // MISSING and REJECTED states, one row each.
        assertTrue(api("GET", manifest + "status_by_file_count&file_id=API_ST*&start_date=01/01/2024&end_date=31/12/2099&state=rerequestable", null)
            .matches("200 \\{\"Manifest\":\\[\\{\"Status\":\"MISSING\",\"FileId\":\"API_STATUS\",\"Count\":1,.*\\{\"Status\":\"REJECTED\",\"FileId\":\"API_STATUS\",\"Count\":1,.*"));
        assertTrue(api("GET", manifest + "missing_recent", null).contains("\"EventQueueId\":602"));
        // 603 has the highest request count (5), and 602 the highest rejection count (2).
        assertTrue(api("GET", manifest + "most_requested", null).startsWith("200 {\"Manifest\":[{\"EventQueueId\":603"));
        assertTrue(api("GET", manifest + "most_rejected", null).startsWith("200 {\"Manifest\":[{\"EventQueueId\":602"));

        assertTrue(api("GET", "/api/data_interchange/markets/config", null).contains("{\"Market\":\"SYSTEM\"}"));
        assertTrue(api("GET", "/api/data_interchange/requests/log?typeFilter=ARCHIVE&statusFilter=SUCCESS", null)
            .startsWith("200 [{\"pdrRequestId\":701,\"Filename\":\"API_ARCHIVE.CSV\",\"RequestType\":\"ARCHIVE\""));
        // a line a day, the count of the day and whether one was in the last hour
        String csv = api("GET", "/api/data_interchange/requests/status?groupField=REQUEST_TYPE&typeFilter=ARCHIVE", null).replace("\r", "");
        // Row 701 was stamped now(), so the last line is today at midnight with count 1, and its
        // recent flag is 1.
        assertTrue(csv.startsWith("200 Date,ARCHIVE,ARCHIVE_IS_RECENT\n") && csv.endsWith(" 00:00:00,1,1\n"), csv);
        assertTrue(api("GET", "/api/data_interchange/row_filters", null).contains("\"PRIVATE_DATA\""));
        String table = api("GET", "/api/data_interchange/tables/EXAMPLE_PRICE/config", null);
        // The table's columns come from the database: REGIONID is a primary key of VARCHAR(10).
        assertTrue(table.contains("\"ReportType\":\"EXAMPLE\"") && table.contains("{\"Name\":\"REGIONID\",\"IsPrimaryKey\":true,\"Type\":\"VARCHAR\",\"Length\":10"), table);
        assertEquals("200 [\"INSERT\",\"INSERT-UPDATE\",\"UPDATE-INSERT\",\"DELETE-INSERT\"]", api("GET", "/api/data_interchange/transaction_types", null));
        // newest data model first
        assertTrue(api("GET", "/api/data_model/updates", null).matches("200 \\[\\{\"DataModelType\":\"Electricity\",\"DataModelVersion\":\"5.3\",\"ChangeNotice\":\"CN53\".*\"5.2\".*"));
    }

    @Test
    void appHandlersShowThreadsAndReprocessFailedFiles() throws Exception
    {
        assertEquals("200 {\"threads\":[{\"Id\":1,\"Name\":\"Thread 1\"},{\"Id\":2,\"Name\":\"Thread 2\"}]}", api("GET", "/api/app/threads", null));
        assertTrue(api("GET", "/api/app/threads/1/status", null).startsWith("200 {\"name\":\"Thread 1\",\"statusList\":[{\"name\":\"Description\""));
        // Thread 2's include mask is *.mdff.
        assertTrue(api("GET", "/api/app/threads/2/configuration", null).contains("{\"Name\":\"IncludeFileMask\",\"Value\":\"*.mdff\"}"));

        // %20 encodes the space in the date. FAILED failed during setup, so it is counted under
        // Today.
        String errors = api("GET", "/api/app/fileloaderrors?fileID=EXAMPLE&fromDateTime=01/01/2024%2000:00:00", null);
        assertTrue(errors.contains("\"Description\":\"Today\",\"FileIdGroup\":[{\"FileId\":\"EXAMPLE\"") && errors.contains("\"NoFiles\":1"), errors);
        // the failed file goes to the trickle folder, is loaded again and fails again
        assertEquals("200 Moved 1 files from Error folder for re-processing", api("POST", "/api/app/fileloaderrors", "{\"list\":[{\"FileMask\":\"*_0000000002.CSV\"}]}"));
        // HAVING count(*)=2 returns a row only once both FAILED audit rows exist, so waitRow waits
        // for the reload to finish.
        assertNotNull(waitRow("select count(*) from PDR_REPORT_AUDIT where FILENAME='" + FAILED + "' and FILE_PROCESS_STATUS='FAILED' having count(*)=2"));
    }

    @Test
    void missingOrBadParametersAreAnsweredWithAnError() throws Exception
    {
        // Each entry is method, path, body and the expected answer prefix. A bare "500 " checks
        // only the status where the message text is not pinned down.
        String[][] calls = {
            { "GET", "/api/data_interchange/config", null, "500 500 (Internal Server Error): Detected empty parameter type" },
            { "GET", "/api/data_interchange/config?type=bad", null, "500 " },
            { "POST", "/api/data_interchange/config", "not json", "500 " },
            { "POST", "/api/data_interchange/control", "", "404 " },
            { "POST", "/api/data_interchange/control", "action=bogus", "500 500 (Internal Server Error): Unknown action parameter" },
            { "POST", "/api/data_interchange/control", "action=rerequest", "500 500 (Internal Server Error): Missing start_date or end_date parameter" },
            { "POST", "/api/data_interchange/control", "action=reset_point_in_time&point_in_time=01/01/2024 00:00:00", "500 500 (Internal Server Error): Missing market_id" },
            { "POST", "/api/data_interchange/control", "action=retry_abandoned&start_date=yesterday", "500 " },
            { "GET", "/api/data_interchange/manifest/status", null, "500 500 (Internal Server Error): Missing parameter report" },
            { "GET", "/api/data_interchange/manifest/status?report=bogus", null, "500 500 (Internal Server Error): Unknown parameter report bogus" },
            { "GET", "/api/data_interchange/reports/NOSUCH/config", null, "500 " },
            { "POST", "/api/data_interchange/reports/EXAMPLE/config", "action=BOGUS", "500 " },
            { "POST", "/api/data_interchange/reports/NOSUCH/config", "action=ACTIVE", "500 " },
            { "POST", "/api/data_interchange/reports", "action=BOGUS", "500 " },
            { "GET", "/api/data_interchange/requests/log?startDate=bad", null, "500 " },
            { "GET", "/api/data_interchange/requests/status?recentLastMins=x", null, "500 " },
            { "GET", "/api/data_interchange/tables/NOSUCH/config", null, "500 " },
            { "POST", "/api/app/fileloaderrors", "[1]", "500 " },
            { "GET", "/api/app/threads/9/status", null, "500 500 (Internal Server Error): Invalid loader thread 9" },
            { "GET", "/api/app/threads/x/configuration", null, "500 " } };
        for (String[] call : calls)
        {
            String answer = api(call[0], call[1], call[2]);
            assertTrue(answer.startsWith(call[3]), call[1] + " " + call[2] + ": " + answer);
        }
        // nothing changed, and the loader still answers
        assertEquals(List.of("0|0"), rows("select IS_PAUSED, SUBSCRIPTION_REQUESTED from PDR_REPORT_TYPE_CONFIG where REPORT_TYPE='EXAMPLE'"));
        assertTrue(api("GET", "/api/data_interchange/transaction_types", null).startsWith("200 "));
    }
}
