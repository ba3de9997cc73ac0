/*
 * Returns individual job records from PDR_MONITOR_PERFORMANCE, ungrouped, for the given monitors,
 * an optional date window, file ids and a file name. They are ordered by start date, then end
 * date. loadData assembles the SQL, runs it through DbManager.selectObjects, and maps each row
 * with loadFromRset.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Common.Monitor.pdrPerformanceJobSizeUnits;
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

class getPerfDataRaw implements DbTableReader {
    private static Logger logger = LoggerFactory.getLogger(getPerfDataRaw.class);

    public pdrPerformanceRec loadFromRset(ResultSet rset) throws SQLException {
        pdrPerformanceRec r =  new pdrPerformanceRec();
        r.setPdrMonitorId( rset.getInt("PDR_MONITOR_ID"));
        r.setTransactionId(rset.getString("TRANSACTION_ID"));
        // START_DATE, END_DATE and CONTENT_CREATION_DATE must be non-NULL, because getTime is
        // called directly on each timestamp.
        r.setStartDate(new Date( rset.getTimestamp("START_DATE").getTime()));
        r.setEndDate(new Date( rset.getTimestamp("END_DATE").getTime()));
        r.setContentCreationDate(new Date( rset.getTimestamp("CONTENT_CREATION_DATE").getTime()));
        r.setDataSource(rset.getString("DATA_SOURCE"));
        r.setFileId(rset.getString("FILE_ID"));
        r.setFilename(rset.getString("FILE_NAME"));
        r.setFileExtension(rset.getString("FILE_EXTENSION"));
        r.setJobType(rset.getString("JOB_TYPE"));
        r.setJobSize(rset.getLong("JOB_SIZE"));

        // JOB_SIZE_UNITS must exactly match a pdrPerformanceJobSizeUnits constant name.
        // Enum.valueOf throws IllegalArgumentException for any other text and NullPointerException
        // for NULL.
        pdrPerformanceJobSizeUnits sizeUnits = pdrPerformanceJobSizeUnits.valueOf(rset.getString("JOB_SIZE_UNITS"));
        r.setJobSizeUnits(sizeUnits);

        r.setThreadId(rset.getString("THREAD_ID"));
        // Each raw row is one job.
        r.setNoJobs(1);
        return r;
    }

    public List<pdrPerformanceRec> loadData( Connection conn,
                                             List<pdrMonitorSource> sources,
                                             java.util.Date startDate,
                                             java.util.Date endDate,
                                             List<String> fileClasses,
                                             String FileName) throws Exception {
        DbHandler db = DbManager.getDbHandler();

        StringBuilder sql = new StringBuilder();
        // loadFromRset reads columns by name, so the star select works as long as every name it
        // reads exists.
        sql.append("select * from PDR_MONITOR_PERFORMANCE");

        // Expects at least one source, with ids comma-joined unquoted.
        sql.append(" where PDR_MONITOR_ID in (");
        String sep = "";
        for(pdrMonitorSource src : sources){
            sql.append(sep).append(src.pdr_monitor_id);
            sep = ",";
        }
        sql.append(")");

        // Jobs started from one day before the start date up to the end date
        if(startDate!=null && endDate!=null) {
            // Applied only when both dates are given. With only startDate, the sole date condition
            // is END_DATE after it; with no startDate, there is no date filter at all.
            sql.append(" and (START_DATE between ").append(db.getSqlDate(Util.dateOffset(startDate,-1,Calendar.DATE))).append(" and ").append(db.getSqlDate(endDate)).append(")");
        }

        // and still running after the start date
        if(startDate!=null)
            sql.append(" and (END_DATE > ").append(db.getSqlDate(startDate)).append(")");

        sql.append(PerformanceHelperApplication.buildSQLPredicate("FILE_ID", fileClasses));
        // The single FileName is filtered through the same helper as the file ids.
        sql.append(PerformanceHelperApplication.buildSQLPredicate("FILE_NAME", FileName));

        sql.append(" order by START_DATE, END_DATE");

        Util_Logger.debug(logger, sql.toString());

        List<pdrPerformanceRec> results = null;
        String sqlStr = sql.toString();
        results =  DbManager.selectObjects(conn, sqlStr, this::loadFromRset);

        return results;
    }
}
