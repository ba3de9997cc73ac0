/*
 * Totals job sizes and counts jobs per end-date bucket, file id and job type for the given
 * monitors and date range. loadData builds a grouped SQL query on PDR_MONITOR_PERFORMANCE, runs it
 * through DbManager.selectObjects, and maps each group with loadFromRset.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceRec;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.Java.Util;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class getPerfDataAggregate implements DbTableReader {
    private static Logger logger = LoggerFactory.getLogger(getPerfDataAggregate.class);

    public pdrPerformanceRec loadFromRset(ResultSet rset) throws SQLException {
        pdrPerformanceRec r =  new pdrPerformanceRec();
        // END_DATE holds the bucket value from the select, not a job's own end time.
        r.setEndDate(new Date( rset.getTimestamp("END_DATE").getTime()));
        r.setFileId(rset.getString("FILE_ID"));
        r.setJobType(rset.getString("JOB_TYPE"));
        // JOB_SIZE is the sum over the group and NO_JOBS is its row count, so one record stands
        // for many jobs.
        r.setJobSize(rset.getLong("JOB_SIZE"));
        r.setNoJobs(rset.getInt("NO_JOBS"));
        return r;
    }

    public List<pdrPerformanceRec> loadData( Connection conn,
                                                List<pdrMonitorSource> sources,
                                                java.util.Date startDate,
                                                java.util.Date endDate,
                                                int interval,
                                                List<String> fileClasses) throws Exception {

        DbHandler db = DbManager.getDbHandler();

        StringBuilder sql = new StringBuilder();
        sql.append("select ").append(db.getSqlDateRoundUp("END_DATE",interval)).append(" as END_DATE ");
        sql.append(" ,FILE_ID,JOB_TYPE ");
        sql.append(" ,SUM(JOB_SIZE) as JOB_SIZE ");
        sql.append(" ,COUNT(1) as NO_JOBS ");
        sql.append(" from PDR_MONITOR_PERFORMANCE");

        // Expects at least one source, with ids comma-joined unquoted.
        sql.append(" where PDR_MONITOR_ID in (");
        String sep = "";
        for(pdrMonitorSource src : sources){
            sql.append(sep).append(src.pdr_monitor_id);
            sep = ",";
        }
        // The two date conditions below keep jobs that overlap the window: they started no more
        // than a day before startDate and no later than endDate, both bounds inclusive, and they
        // ended after startDate. For example, a 10:00 to 11:00 window keeps a job that ran from
        // 09:30 to 10:05 the same day.
        sql.append(")");
        // Jobs started from one day before the start date up to the end date
        sql.append(" and (START_DATE between ").append(db.getSqlDate(Util.dateOffset(startDate, -1 , Calendar.DATE))).append(" and ").append(db.getSqlDate(endDate)).append(")");
        // and still running after the start date
        sql.append(" and (END_DATE > ").append(db.getSqlDate(startDate)).append(")");

        // The file id filter comes from the application helper, not the data interchange one.
        sql.append(PerformanceHelperApplication.buildSQLPredicate("FILE_ID", fileClasses));

        // Grouping and ordering repeat the bucket expression with the same interval, so each
        // group's END_DATE value matches its grouping key.
        sql.append(" group by ").append(db.getSqlDateRoundUp("END_DATE",interval));
        sql.append(",FILE_ID,JOB_TYPE");
        sql.append(" order by ").append(db.getSqlDateRoundUp("END_DATE",interval));
        sql.append(",FILE_ID,JOB_TYPE");

        Util_Logger.debug(logger, sql.toString());

        List<pdrPerformanceRec> results = null;
        String sqlStr = sql.toString();
        // Each grouped row becomes one record through loadFromRset.
        results =  DbManager.selectObjects(conn, sqlStr, this::loadFromRset);

        return results;
    }
}
