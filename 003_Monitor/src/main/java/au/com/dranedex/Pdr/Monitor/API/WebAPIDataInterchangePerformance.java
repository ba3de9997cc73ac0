/*
 * Returns per-file data-interchange timing records for one system as JSON. Query options are
 * parsed from Params by PerformanceHelperDataInterchange, which picks the batcher and loader
 * instances, the time window, the file IDs and the output mode. The batcher and loader sources are
 * looked up in the configuration manager before a database connection is taken. Either an
 * aggregate or a raw loader then fills a list of records. Unless delta output is asked for, each
 * record's stage durations are turned into running totals before serialisation. The connection is
 * handed back in every case, including when loading throws.
 */
package au.com.dranedex.Pdr.Monitor.API;

import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorConfigManager;
import au.com.dranedex.Pdr.Monitor.Config.pdrMonitorSource;
import au.com.dorrodor.Common.Authentication.AuthorisationActionEnum;
import au.com.dorrodor.Common.Database.DbManager;
import au.com.dorrodor.Common.JSON.JsonUtilities;
import au.com.dorrodor.Common.Web.WebContent;
import au.com.dorrodor.Common.Web.WebGET;
import au.com.dorrodor.Common.Web.WebPath;
import au.com.dorrodor.Common.Web.WebParam;
import au.com.dorrodor.Common.Web.WebParamValidationEnum;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

@WebPath("/api/system/${system}/data_interchange/performance")
public class WebAPIDataInterchangePerformance {
    /**
     * Request query parameters. They are read by the helper, so they must be filled in before
     * getStatus runs.
     */
    public Map<String, String> Params;

    @WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system) throws Exception {
        // The helper is built first, because every later step reads its fields (instances, dates,
        // interval, file IDs, filename, mode flags).
        PerformanceHelperDataInterchange helper = new PerformanceHelperDataInterchange(Params);

        dataInterchangePerfData dataService;

        List<dataInterchangePerformanceRec> list;

        pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
        // Sources are chosen for each app type. A null instance in the helper is passed through as
        // is, and what it selects is up to getSources.
        List<pdrMonitorSource> batcherSources = configManager.getSources(
                system,
                "pdrBatcher",
                helper.pdrBatcherInstance);
        List<pdrMonitorSource> loaderSources = configManager.getSources(
                system,
                "pdrLoader",
                helper.pdrLoaderInstance);

        Connection conn = null;
        try {
            conn = DbManager.getDbConnection();

            // The aggregated path buckets by reportingInterval and ignores filename. The raw path
            // ignores the interval and filters by filename instead.
            if (helper.aggregatedData) {
                dataService = new getDIPerfDataAggregate();

                list = dataService.loadData(
                        conn,
                        batcherSources,
                        loaderSources,
                        helper.startDateTime,
                        helper.endDateTime,
                        helper.reportingInterval,
                        helper.fileIDList);

            } else {
                // Assume raw data
                dataService = new getDIPerfDataRaw();

                list = dataService.loadData(
                        conn,
                        batcherSources,
                        loaderSources,
                        helper.startDateTime,
                        helper.endDateTime,
                        helper.fileIDList,
                        helper.filename);
            }

            // By default the stages are made cumulative, so each value becomes seconds since AEMO
            // create. The delta flag keeps the plain per-stage durations.
            if (!helper.deltaData) {
                // Convert per-stage durations to cumulative times
                for (dataInterchangePerformanceRec rec : list) {
                    // Each line adds the value the line before it has just updated, so the order
                    // must stay as it is. Example: create 10, distribute 5, batcherStart 3,
                    // batcherEnd 20, loaderStart 2, loaderEnd 7 become 10, 15, 18, 38, 40, 47.
                    rec.setAemoDistributeSeconds(rec.getAemoDistributeSeconds() + rec.getAemoCreateSeconds());
                    rec.setBatcherStartSeconds(rec.getBatcherStartSeconds() + rec.getAemoDistributeSeconds());
                    rec.setBatcherEndSeconds(rec.getBatcherEndSeconds() + rec.getBatcherStartSeconds());
                    rec.setLoaderStartSeconds(rec.getLoaderStartSeconds() + rec.getBatcherEndSeconds());
                    rec.setLoaderEndSeconds(rec.getLoaderEndSeconds() + rec.getLoaderStartSeconds());
                }
            }

            return JsonUtilities.listToJson(list);

        } finally {
            // Runs even when loading or serialising throws, so the pooled connection is always
            // released. conn may still be null if getDbConnection failed.
            DbManager.freeDbConnection(conn);
        }
    }
}
