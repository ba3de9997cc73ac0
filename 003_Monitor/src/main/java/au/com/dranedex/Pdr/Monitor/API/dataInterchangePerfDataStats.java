/*
 * Declares one loader that turns a caller's JDBC connection and filters into per-interval
 * replication statistics.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Loads replication statistics of loader sources per reporting interval.
 */
interface dataInterchangePerfDataStats {
    /**
     * The connection stays with the caller, and any failure surfaces as a checked Exception.
     */
    List<dataInterchangePerformanceSummaryRec> loadData(Connection conn, List<pdrMonitorSource> sources,
            List<String> fileIds, Date startDate, Date endDate, int reportingInterval) throws Exception;
}
