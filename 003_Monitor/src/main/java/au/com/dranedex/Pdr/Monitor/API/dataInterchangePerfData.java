package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;

import java.sql.Connection;
import java.util.Date;
import java.util.List;

/**
 * Loads data-interchange performance records of batcher and loader sources, either aggregated
 * over a reporting interval or raw; each implementation provides one of the two.
 */
interface dataInterchangePerfData {
    /**
     * The aggregated form groups records by reportingInterval. An implementation that loads only
     * raw records keeps this default, which throws.
     */
    default List<dataInterchangePerformanceRec> loadData(Connection connection, List<pdrMonitorSource> bSources,
            List<pdrMonitorSource> lSources, Date fromDate, Date toDate, int reportingInterval, List<String> fileIds)
            throws Exception {
        throw new UnsupportedOperationException("Aggregated data-interchange performance is not provided by " + getClass().getSimpleName());
    }

    /**
     * The raw form, which fileName can narrow. A caller must use the overload its implementation
     * overrides, or it gets an UnsupportedOperationException.
     */
    default List<dataInterchangePerformanceRec> loadData(Connection connection, List<pdrMonitorSource> bSources,
            List<pdrMonitorSource> lSources, Date fromDate, Date toDate, List<String> fileIds, String fileName)
            throws Exception {
        throw new UnsupportedOperationException("Raw data-interchange performance is not provided by " + getClass().getSimpleName());
    }
}
