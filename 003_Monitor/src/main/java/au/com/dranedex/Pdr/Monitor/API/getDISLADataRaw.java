/*
 * Lists individual data interchange file deliveries whose end-to-end time broke a scaled SLA, with
 * the time spent at each stage. loadData joins loader rows (l) to batcher rows (b) with the same
 * file name and to the performance config (p), keeping only each file's earliest loader and
 * batcher runs. Each row is mapped by loadFromRset, which turns the stage timestamps into gaps in
 * seconds via dateDiff. A final pass over the ordered rows uses matchingFileId to drop a row that
 * follows its _LEGACY twin without a later interval end.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Database.DbHandler;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.Database.DbTableReader;
import au.com.dorrodor.Common.Logging.Util_Logger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class getDISLADataRaw implements DbTableReader, dataInterchangeSLAData {
    private static Logger logger = LoggerFactory.getLogger(getDIPerfDataRaw.class);

    /**
     * Gives null for an SQL NULL so that dateDiff can skip missing stages. wasNull is checked
     * after the read because it reports on the last column read.
     */
    private Date  readDate(ResultSet rset, String col) throws SQLException {
        Timestamp ts = rset.getTimestamp(col);
        if(rset.wasNull())return null;
        return new Date(ts.getTime());
    }

    /**
     * Returns the seconds between two dates as a fraction, or null if either end is missing. For
     * example, 10:00:00 to 10:01:30 gives 90000 ms / 1000.0 = 90.0.
     */
    private  Double dateDiff(Date startDate, Date endDate){
        if(startDate==null) return null;
        if(endDate==null) return null;

        return (endDate.getTime()-startDate.getTime())/1000.0;
    }

    // True when one record's file id is the other's with a _LEGACY suffix.
    private boolean matchingFileId(dataInterchangePerformanceRec l, dataInterchangePerformanceRec b){
        if(l==null) return false;
        if(b==null) return false;

        // The comparison ignores case, so x_legacy matches X, and it works in either order.
        if( l.getFileId().equalsIgnoreCase(b.getFileId() + "_LEGACY") == true )return true;
        if( b.getFileId().equalsIgnoreCase(l.getFileId() + "_LEGACY") == true )return true;

        return false;
    }

    public dataInterchangePerformanceRec loadFromRset(ResultSet rset) throws SQLException {

        dataInterchangePerformanceRec r =  new dataInterchangePerformanceRec();

        r.setDataSource(rset.getString("DATA_SOURCE"));
        r.setFileId(rset.getString("FILE_ID"));
        // Each raw row counts as one record.
        r.setNoRecords(1);
        r.setFilename(rset.getString("FILE_NAME"));
        r.setFileExtension(rset.getString("FILE_EXTENSION"));
        r.setIntervalStartDate(readDate(rset, "INTERVAL_START_DATE"));
        r.setIntervalEndDate(readDate(rset, "INTERVAL_END_DATE"));
        Date intervalStart = readDate(rset, "INTERVAL_START_DATE");
        Date  aemoCreated = readDate(rset, "AEMO_CREATE_DATE");
        Date  aemoDistributed = readDate(rset, "AEMO_DISTRIBUTE_DATE");
        Date  batcherStart = readDate(rset, "BATCHER_START_DATE");
        Date  batcherEnd = readDate(rset, "BATCHER_END_DATE");
        Date  loaderStart = readDate(rset, "LOADER_START_DATE");
        Date  loaderEnd = readDate(rset, "LOADER_END_DATE");

        // Stages chain in this order: interval start, AEMO create, AEMO distribute, batcher start,
        // batcher end, loader start, loader end. Each stage is the gap between neighbours, and a
        // missing timestamp nulls only the stages that use it.
        r.setAemoCreateSeconds(dateDiff(intervalStart,aemoCreated));
        r.setAemoDistributeSeconds(dateDiff(aemoCreated,aemoDistributed));
        r.setBatcherStartSeconds(dateDiff(aemoDistributed,batcherStart));
        r.setBatcherEndSeconds(dateDiff(batcherStart,batcherEnd));
        r.setLoaderStartSeconds(dateDiff(batcherEnd,loaderStart));
        r.setLoaderEndSeconds(dateDiff(loaderStart,loaderEnd));
        // End-to-end spans interval start to loader end, so with every timestamp present it equals
        // the sum of the six stage gaps. For example, gaps of 60, 30, 10, 120, 5 and 75 seconds
        // give 300.
        r.setEnd2EndSeconds(dateDiff(intervalStart,loaderEnd));

        // A NULL SLA reads as 0.0 through getDouble.
        r.setEnd2EndSLA(rset.getDouble("END_TO_END_SLA"));

        return r;
    }

    public List<dataInterchangePerformanceRec> loadData( Connection conn,
                                                         List<pdrMonitorSource> batcher_sources,
                                                         List<pdrMonitorSource> loader_sources,
                                                         java.util.Date startDate,
                                                         java.util.Date endDate,
                                                         List<String> FileIds,
                                                         String FileName,
                                                         double bizCycleFactor
                                        ) throws Exception {

        // Gets the database-specific handler that builds every date and string expression in this
        // query.
        DbHandler db = DbManager.getDbHandler();

        // A single file id also matches its _LEGACY variant.
        if(FileIds.size()==1){
            String latestId = FileIds.get(0);
            // Adds to the caller's list, so FileIds must be mutable. Lists of two or more ids get
            // no _LEGACY entries.
            FileIds.add(latestId + "_LEGACY");
        }

        // Config rows, repeated with a _LEGACY suffix on FILE_ID.
        String configQuery =  "( select FILE_ID, INTERVAL_ITEM_IN_FILENAME, BUSINESS_CYCLE_MINS, END_TO_END_SLA " +
                "from PDR_MONITOR_PERFORMANCE_CONFIG " +
                " UNION " +
                " select " + db.concatStr("FILE_ID","'_LEGACY'") + " as FILE_ID, INTERVAL_ITEM_IN_FILENAME, BUSINESS_CYCLE_MINS, END_TO_END_SLA " +
                "from PDR_MONITOR_PERFORMANCE_CONFIG )";

        // Interval start is the loader's interval end shifted back by the config's
        // BUSINESS_CYCLE_MINS, so the shift is taken per file from the joined config row.
        String startDate1 = db.getSqlDateAdd("l.INTERVAL_END_DATE", "-p.BUSINESS_CYCLE_MINS",12);
        // Reused both as END_TO_END_SECS and in the SLA filter. For example, with bizCycleFactor
        // 1.5 and END_TO_END_SLA 600, only rows over 900 are kept; the factor is written into the
        // SQL as Java's text form of the double.
        String secsDiff = db.getSqlDateDiffInSecs(startDate1,"l.END_DATE");

        StringBuilder sql = new StringBuilder();
        sql.append(" select");
        sql.append(" l.DATA_SOURCE");
        sql.append(" ,l.FILE_ID");
        sql.append(" ,l.FILE_NAME");
        sql.append(" ,l.FILE_EXTENSION");
        sql.append(" ,l.INTERVAL_END_DATE");
        sql.append(" ," + startDate1 +" as INTERVAL_START_DATE");
        sql.append(" ,l.CONTENT_CREATION_DATE as AEMO_CREATE_DATE");
        // The batcher's content creation date is reported as AEMO_DISTRIBUTE_DATE, which ends the
        // AEMO distribute stage.
        sql.append(" ,b.CONTENT_CREATION_DATE as AEMO_DISTRIBUTE_DATE");
        sql.append(" ,b.START_DATE as BATCHER_START_DATE");
        sql.append(" ,b.END_DATE as BATCHER_END_DATE");
        sql.append(" ,l.START_DATE as LOADER_START_DATE");
        sql.append(" ,l.END_DATE as LOADER_END_DATE");
        sql.append(" ," + secsDiff + " as END_TO_END_SECS");
        sql.append(" ,p.END_TO_END_SLA");
        sql.append(" from");
        sql.append(" PDR_MONITOR_PERFORMANCE l");
        sql.append(" ,PDR_MONITOR_PERFORMANCE b");
        // The comma-listed tables are cross-joined, and the where clause supplies every join
        // condition. A loader row with no matching batcher row or config row is therefore dropped.
        sql.append(" ," + configQuery + " p");
 
        sql.append(" where");
        sql.append(" l.PDR_MONITOR_ID in (");
        String sep = "";
        // Expects at least one loader source, with ids comma-joined unquoted.
        for(pdrMonitorSource src : loader_sources){
            sql.append(sep).append(src.pdr_monitor_id);
            sep = ",";
        }
        sql.append(")");
        // The window is half-open on the loader's INTERVAL_END_DATE: an interval ending exactly at
        // startDate is excluded, and one ending at endDate is included.
        sql.append(" and l.INTERVAL_END_DATE > ").append(db.getSqlDate(startDate)).append(" and l.INTERVAL_END_DATE <= ").append(db.getSqlDate(endDate));
        sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_ID", FileIds));

        // The single FileName is filtered through the same helper.
        sql.append(PerformanceHelperDataInterchange.buildSQLPredicate("l.FILE_NAME",FileName));

        sql.append(" and l.CONFIDENTIALITY = 'PUBLIC'");

        // Expects at least one batcher source, built the same way as the loader list.
        sql.append(" and b.PDR_MONITOR_ID in (");
        String sep2 = "";
        for(pdrMonitorSource src : batcher_sources){
            sql.append(sep2).append(src.pdr_monitor_id);
            sep2 = ",";
        }
        sql.append(")");
        // Batcher and loader records pair on exact file name, not on file id.
        sql.append(" and b.FILE_NAME = l.FILE_NAME");

        // Only take the earliest loader record of each file.
        sql.append(" and l.START_DATE = " +
                "(select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where " +
                "PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=l.PDR_MONITOR_ID and " +
                "PDR_MONITOR_PERFORMANCE.FILE_NAME=l.FILE_NAME)");

        // Only take the earliest batcher record of each file.
        sql.append(" and b.START_DATE = " +
                "(select MIN(START_DATE) from PDR_MONITOR_PERFORMANCE where " +
                "PDR_MONITOR_PERFORMANCE.PDR_MONITOR_ID=b.PDR_MONITOR_ID and " +
                "PDR_MONITOR_PERFORMANCE.FILE_NAME=b.FILE_NAME)");

        // The UNION adds a FILE_ID_LEGACY copy of each config row, so legacy loader rows find
        // their SLA here.
        sql.append(" and p.FILE_ID = l.FILE_ID");

        // Only rows whose end-to-end time exceeds the scaled SLA.
        sql.append(" and (" + secsDiff + " > (" + bizCycleFactor + "*p.END_TO_END_SLA)) ");

        // The merge below only compares neighbouring rows, so it depends on this order. A file and
        // its _LEGACY twin are collapsed only when no other row falls between them.
        sql.append(" order by");
        sql.append(" l.INTERVAL_END_DATE, l.END_DATE");

        Util_Logger.debug(logger, sql.toString());

        List<dataInterchangePerformanceRec> Rows = null;
        String sqlStr = sql.toString();
        Rows =  DbManager.selectObjects(conn, sqlStr, this::loadFromRset);

        dataInterchangePerformanceRec rowPrev = null;
        List<dataInterchangePerformanceRec> merged = new ArrayList();

        // Drop a row that follows its _LEGACY counterpart for the same interval.
        for(dataInterchangePerformanceRec rowCur : Rows){
            // The first row is always kept. Because rows are sorted by interval end, a row
            // matching its predecessor is dropped only when both end at the same time. For
            // example, X then X_LEGACY both ending 10:30 keeps only X, while X_LEGACY ending 11:00
            // keeps both.
            if( rowPrev==null) {
                merged.add( rowCur );
            }
            else if(matchingFileId(rowPrev,rowCur)){
                // If there are two replications for a given interval, use the
                // latest one, where latest means the one with the latest INTERVAL_END_DATE
                if( rowPrev.getIntervalEndDate().before( rowCur.getIntervalEndDate() ) )
                    merged.add( rowCur );
            }
            else {
                merged.add( rowCur );
            }
            // Updated even when the current row was dropped, so A, A_LEGACY, A compares the third
            // row with A_LEGACY.
            rowPrev = rowCur;
        }
        // The result is a new list that keeps the query's order.
        return merged;
    }
}
