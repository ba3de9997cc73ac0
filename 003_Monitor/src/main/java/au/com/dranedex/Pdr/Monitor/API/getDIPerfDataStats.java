/*
 * Summarises replication delay for data interchange files as minimum, average and maximum per time
 * bucket. loadData builds one SQL query over PDR_MONITOR_PERFORMANCE, runs it through
 * DbManager.selectObjects, and maps each grouped row with loadFromRset. The query's shape depends
 * on whether a single file id has a performance config. With a config, delay is measured from the
 * interval end less the business cycle, and rows are bucketed and filtered on INTERVAL_END_DATE.
 * Without one, delay is measured from CONTENT_CREATION_DATE, and END_DATE drives bucketing and
 * filtering.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorDataInterchangePerfSLA;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class getDIPerfDataStats implements DbTableReader, dataInterchangePerfDataStats {
    private static Logger logger = LoggerFactory.getLogger(getDIPerfDataStats.class);

    /**
     * Returns null for an SQL NULL. wasNull must be checked after getTimestamp, because it reports
     * on the last column read.
     */
    private Date  readDate(ResultSet rset, String col) throws SQLException {
        Timestamp ts = rset.getTimestamp(col);
        if(rset.wasNull())return null;
        return new Date(ts.getTime());
    }

    public dataInterchangePerformanceSummaryRec loadFromRset(ResultSet rset) throws SQLException {
        dataInterchangePerformanceSummaryRec r =  new dataInterchangePerformanceSummaryRec();
        r.PeriodEnding = readDate(rset, "PERIOD_ENDING");
        // JDBC getDouble yields 0.0 for a NULL aggregate, so a missing delay reads as zero rather
        // than null.
        r.ReplicationMin = rset.getDouble("REPLICATION_MIN");
        r.ReplicationAvg = rset.getDouble("REPLICATION_AVG");
        r.ReplicationMax = rset.getDouble("REPLICATION_MAX");
        return r;
    }

    public List<dataInterchangePerformanceSummaryRec> loadData( Connection conn,
                                             List<pdrMonitorSource> sources,
                                             List<String> FileIds,
                                             java.util.Date startDate,
                                             java.util.Date endDate,
                                             int intervalSecs) throws Exception {

        DbHandler db = DbManager.getDbHandler();
        pdrMonitorConfigManager configMgr = pdrMonitorConfigManager.getInstance();
        // Stays null unless exactly one file id is passed and getPerfConfig finds a config for it;
        // every later branch keys off this value.
        pdrMonitorDataInterchangePerfSLA bc = null;

        // A single file id also matches its _LEGACY variant, and uses the config of the plain id.
        if(FileIds.size()==1){
            String latestId = FileIds.get(0);
            bc = configMgr.getPerfConfig(latestId);
            // Adds to the caller's list, so FileIds must be mutable. For example, ["X"] becomes
            // ["X", "X_LEGACY"], while a list of two or more ids is left unchanged and gets no
            // config.
            FileIds.add(latestId + "_LEGACY");
        }

        String selectDate = db.getSqlDateRoundUp("l.INTERVAL_END_DATE", intervalSecs);
        if(bc==null)
            // Without a performance config, group by the job end date instead.
            selectDate = db.getSqlDateRoundUp("l.END_DATE", intervalSecs);

        // Delay starts at CONTENT_CREATION_DATE by default, or at the interval end shifted back by
        // BusinessCycleMins when a config was found.
        String startDate1 = "l.CONTENT_CREATION_DATE";
        if(bc != null)
            startDate1 = db.getSqlDateAdd("l.INTERVAL_END_DATE", Integer.toString(-bc.BusinessCycleMins),12);

        StringBuilder sql = new StringBuilder();
        sql.append(" select ").append(selectDate).append(" as PERIOD_ENDING");
        // The same difference expression feeds MIN, AVG and MAX, so all three describe the same
        // per-row delay.
        sql.append(",MIN(").append(db.getSqlDateDiffInSecs(startDate1,"l.END_DATE")).append(") as REPLICATION_MIN");
        sql.append(" ,AVG(").append(db.getSqlDateDiffInSecs(startDate1,"l.END_DATE")).append(") as REPLICATION_AVG");
        sql.append(" ,MAX(").append(db.getSqlDateDiffInSecs(startDate1,"l.END_DATE")).append(") as REPLICATION_MAX");
        sql.append(" from");
        sql.append(" PDR_MONITOR_PERFORMANCE l");
        sql.append(" where");
        sql.append(" l.PDR_MONITOR_ID in (");
        String sep = "";
        // Expects at least one source. Ids are written unquoted and comma-joined, so monitors 3
        // and 7 give in (3,7).
        for(pdrMonitorSource src : sources){
            sql.append(sep).append(src.pdr_monitor_id);
            sep = ",";
        }
        // With a config, the date filter that follows is half-open on INTERVAL_END_DATE (after
        // start, up to and including end). Without one, it is inclusive at both ends on END_DATE.
        sql.append(")");
        // Without a performance config, filter on the job end date.
        if(bc!=null)
            sql.append(" and l.INTERVAL_END_DATE > ").append(db.getSqlDate(startDate)).append(" and l.INTERVAL_END_DATE <= ").append(db.getSqlDate(endDate));
        else
            sql.append(" and l.END_DATE BETWEEN ").append(db.getSqlDate(startDate)).append(" and ").append(db.getSqlDate(endDate));

        // Appends the helper's file id filter, which includes any _LEGACY id added above.
        sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_ID", FileIds));

        // Only PUBLIC rows count. The earliest-load condition after this matches per monitor and
        // file name, so rows that tie on the earliest START_DATE are all kept.
        sql.append(" and l.CONFIDENTIALITY = 'PUBLIC'");
        // Only take the earliest load of each file.
        sql.append(" and l.START_DATE = " +
                "(select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where " +
                "PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=l.PDR_MONITOR_ID and " +
                "PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)");
        // Grouping and ordering repeat the full bucket expression rather than the PERIOD_ENDING
        // alias, so each output row is one bucket and the rows come back in time order.
        sql.append(" GROUP BY ").append(selectDate);
        sql.append(" ORDER BY ").append(selectDate);

        Util_Logger.debug(logger, sql.toString());

        List<dataInterchangePerformanceSummaryRec> results = null;
        String sqlStr = sql.toString();
        // Each grouped row becomes one summary record through loadFromRset.
        results =  DbManager.selectObjects(conn, sqlStr, this::loadFromRset);

        return results;

    }
}
