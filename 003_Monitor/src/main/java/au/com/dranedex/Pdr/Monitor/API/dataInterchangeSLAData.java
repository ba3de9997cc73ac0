package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Loads the data-interchange records whose end-to-end time passes the given share of their SLA.
 */
interface dataInterchangeSLAData {
    /**
     * slaThreshold is a share of each record's SLA. With a 600 second SLA and 0.8, a record must
     * pass 480 seconds.
     */
    List<dataInterchangePerformanceRec> loadData(Connection conn, List<pdrMonitorSource> batcherSources,
            List<pdrMonitorSource> loaderSources, Date startDate, Date endDate, List<String> fileIds,
            String fileName, double slaThreshold) throws Exception;
}
