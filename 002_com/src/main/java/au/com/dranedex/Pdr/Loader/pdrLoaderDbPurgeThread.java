/*
 * Deletes audit, request-log and manifest-request rows older than a configured number of days from
 * the management schema, either once through doPurge or repeatedly through run on its own thread.
 * Each pass takes the MANIFEST task from LockManager, runs its deletes on one pooled connection
 * and commits once at the end. run retries a failed pass and then waits for the next interval.
 * stop clears the shared running flag that run polls, so the loop ends after the current pass or
 * within one two-minute wait step.
 */
package au.com.dranedex.Pdr.Loader;

import au.com.dorrodor.Common.Jobs.LockManager;
import au.com.dranedex.Pdr.Loader.Config.pdrConfigManager;
import au.com.dranedex.Pdr.Loader.Config.pdrMarketConfig;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class periodically removes old data from the PDR manifest database
 * */

public class pdrLoaderDbPurgeThread implements Runnable
{
    private static Logger logger = LoggerFactory
            .getLogger(pdrLoaderDbPurgeThread.class);
    private DbHandler itsDb;
    private int itsDaysOnline;
    /**
     * Volatile because stop is called from another thread while run polls this flag.
     */
    private volatile boolean itsIsRunning;
    /**
     * Minutes between passes; run turns it into milliseconds with int arithmetic, so values above
     * about 35,791 overflow.
     */
    private int itsDelayMins;
    private String itsDefaultManagementSchema;

    public pdrLoaderDbPurgeThread(Properties properties, DbHandler db)
    {
        // Missing settings default to 30 days kept and 1440 minutes (one day) between passes; a
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        String days = Util.getProperty(properties,
                "file_load_history_days_online", "30");

        itsDaysOnline = Integer.parseInt(days);
        itsDb = db;
        String delaySetting = Util.getProperty(properties,
                "file_load_history_purge_interval", "1440");

        itsDelayMins = Integer.parseInt(delaySetting);
        itsDefaultManagementSchema = pdrConfigManager.getInstance()
                .getDefaultManagementSchema();
        itsIsRunning = true;
    }

    /**
     * Sets only the retention days, so itsDelayMins keeps its int default of zero.
     */
    public pdrLoaderDbPurgeThread(int daysOnline, DbHandler db)
    {
        itsDaysOnline = daysOnline;
        itsDb = db;
        itsDefaultManagementSchema = pdrConfigManager.getInstance()
                .getDefaultManagementSchema();
        itsIsRunning = true;
    }

    public void stop()
    {
        itsIsRunning = false;
    }

    private String getTableRef(String table)
    {

        return itsDb.getTableReference(itsDefaultManagementSchema, table);
    }

    public boolean doPurge()
    {
        boolean isComplete = false;
        Connection conn = null;
        Statement stmt = null;
        LockManager lockMgr = LockManager.getInstance();
        // If addTask refuses the MANIFEST task, the method returns false before the try, so the
        // finally does not release anything and run retries as for an error.
        if (!lockMgr.addTask("MANIFEST"))
        {
            return false;
        }

        try
        {
            conn = DbManager.getDbConnection();
            stmt = conn.createStatement();

            // The cutoff is now minus itsDaysOnline calendar days; datestr only feeds the log
            // lines, while the SQL uses itsDb.getSqlDate.
            Date clearDate = Util.dateOffset(new Date(), -itsDaysOnline, Calendar.DATE);
            String datestr = Util.dateToStr(clearDate, "dd-MM-yyyy HH:mm:ss");
            // Audit rows stay, whatever their age, while a summary row still refers to their
            // report id.
            String sql = "delete from " + getTableRef("PDR_REPORT_AUDIT")
                    + " where FILE_PROCESS_END < " + itsDb.getSqlDate(clearDate)
                    + " and PDR_REPORT_ID not in ( select PDR_REPORT_ID from "
                    + getTableRef("PDR_REPORT_AUDIT_SUMMARY")
                    + " where PDR_REPORT_ID is NOT NULL)";

            int count = stmt.executeUpdate(sql);

            Util_Logger.info(logger, "Purged " + count
                    + " rows from PDR_REPORT_AUDIT table prior to " + datestr);

            sql = "delete from " + getTableRef("PDR_REQUEST_LOG")
                    + " where REQUEST_TYPE = 'ARCHIVE' and PDR_REQUEST_ID "
                    + "not in ( select ARCHIVE_REQUEST_ID from "
                    + getTableRef("PDR_MANIFEST_LOG")
                    + " where ARCHIVE_REQUEST_ID is not null) and REQUEST_DATE < "
                    + itsDb.getSqlDate(clearDate);

            count = stmt.executeUpdate(sql);

            Util_Logger.info(logger, "Purged " + count
                    + " archive request rows from PDR_REQUEST_LOG table prior to "
                    + datestr);

            // Unfinished requests past the cutoff are deleted first; each market's delete below
            // adds to this count, so the log line reports the total.
            sql = "delete from " + getTableRef("PDR_MANIFEST_REQUEST")
                    + " where MANIFEST_END_DATETIME is null and STATUS_DATE < "
                    + itsDb.getSqlDate(clearDate);

            count = stmt.executeUpdate(sql);

            // For each market, completed requests past the cutoff are deleted except those at that
            // market's latest MANIFEST_END_DATETIME, so the newest completed request per market
            // survives.
            for (pdrMarketConfig cfg : pdrConfigManager.getInstance()
                    .getMarketConfig())
            {
                sql = "delete from "
                        + getTableRef("PDR_MANIFEST_REQUEST")
                        + " where MARKET = '"
                        + cfg.getMarket()
                        + "' and MANIFEST_END_DATETIME is not null and STATUS_DATE < "
                        + itsDb.getSqlDate(clearDate)
                        + " and MANIFEST_END_DATETIME < ( select "
                        + "max(MANIFEST_END_DATETIME) from "
                        + getTableRef("PDR_MANIFEST_REQUEST")
                        + " where MANIFEST_END_DATETIME is not null "
                        + "and MARKET = '" + cfg.getMarket() + "')";

                count += stmt.executeUpdate(sql);

            }

            Util_Logger.info(logger, "Purged " + count
                    + " manifest request rows from "
                    + "PDR_MANIFEST_REQUEST table prior to " + datestr);

            // Runs after the PDR_MANIFEST_REQUEST deletes so log rows they orphaned are removed in
            // this same pass.
            sql = "delete from "
                    + getTableRef("PDR_REQUEST_LOG")
                    + " where REQUEST_TYPE = 'MANIFEST' and STATUS_DATE < "
                    + itsDb.getSqlDate(clearDate)
                    + " and PDR_REQUEST_ID not in ( select PDR_REQUEST_ID "
                    + "from " + getTableRef("PDR_MANIFEST_REQUEST") + ")";

            count = stmt.executeUpdate(sql);

            Util_Logger.info(logger, "Purged " + count
                    + " manifest request rows from PDR_REQUEST_LOG table prior to "
                    + datestr);

            stmt.close();
            // commit is reached only after every delete succeeds; on an exception the catch frees
            // the connection without calling commit.
            conn.commit();
            DbManager.freeDbConnection(conn);
            isComplete = true;
        }
        catch (Exception ex)
        {
            DbManager.freeDbConnection(conn, stmt);

            Util_Logger.errorNoRaise(
                    logger,
                    "Detected exception in purge thread: " + ex.getMessage(),
                    ex);
        }

        finally
        {
            lockMgr.deleteTask("MANIFEST");
        }
        return isComplete;
    }

    public void run()
    {

        while (itsIsRunning)
        {
            Util_Logger.info(logger, "Commencing database purge operation");
            int retryCount = 0;
            // doPurge runs before retryCount is tested, so a pass gets at most four attempts with
            // three one-minute sleeps; after the last failure the loop still moves on to the
            // normal wait.
            while (!doPurge() && retryCount < 3)
            {

                retryCount++;
                try
                {
                    Thread.sleep(60000);
                }
                catch (Exception ex)
                {

                }
            }
            try
            {
                int minutes = 0;
                Util_Logger.debug(logger, "Sleeping for " + itsDelayMins
                        + "mins in purge thread ");

                // Despite its name, minutes counts milliseconds: with 1440 minutes the limit is
                // 86,400,000 and the loop sleeps 720 times, each two-minute step being completed
                // before the flag is checked again.
                while (itsIsRunning && minutes < itsDelayMins * 60 * 1000)
                {
                    // Don't attempt to sleep for the full amount in case
                    // we have a long delay before next purge run. Sleep in
                    // two-minute increments so we can exit reasonably quickly
                    // when needed.

                    Thread.sleep(120000);
                    minutes += 120000;

                }
            }
            catch (java.lang.InterruptedException ex)
            {
                // An interrupt ends the wait early; continue rechecks itsIsRunning and, if still
                // set, starts the next pass at once.
                continue;
            }

        }

    }

}
