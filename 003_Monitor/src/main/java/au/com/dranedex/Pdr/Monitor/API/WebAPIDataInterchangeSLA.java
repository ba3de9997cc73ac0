/*
 * Returns raw per-file timing records for one system, for SLA checks, as JSON. It works like the
 * performance endpoint, with batcher and loader sources drawn from the configuration manager and
 * options parsed by PerformanceHelperDataInterchange. Loading always goes through getDISLADataRaw
 * and also gets the helper's SLA threshold. Stage durations become running totals unless delta
 * output is asked for. The connection is released in finally.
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

@WebPath("/api/system/${system}/data_interchange/sla")
public class WebAPIDataInterchangeSLA {
    /**
     * Query parameters. They must be set before getStatus, because the helper is built from them.
     */
    public Map<String, String> Params;

    @WebGET(AuthContext = "system", Action = AuthorisationActionEnum.READ)
    @WebContent(WebContent.MediaType.APPLICATION_JSON)
    public String getStatus(@WebParam(source = "system", mandatory = true, validatorParam = WebParamValidationEnum.STR_OBJECT_ID) String system) throws Exception {
        dataInterchangeSLAData dataService;
        PerformanceHelperDataInterchange helper = new PerformanceHelperDataInterchange(Params);

        List<dataInterchangePerformanceRec> list;

        pdrMonitorConfigManager configManager = pdrMonitorConfigManager.getInstance();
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

            // There is no aggregate option here. The raw SLA loader is always used, whatever the
            // helper's aggregated flag says.
            dataService = new getDISLADataRaw();

            // The arguments match the raw performance loader, with the helper's SLAThreshold added
            // at the end. How the threshold filters or marks records is left to the loader.
            list = dataService.loadData(
                    conn,
                    batcherSources,
                    loaderSources,
                    helper.startDateTime,
                    helper.endDateTime,
                    helper.fileIDList,
                    helper.filename,
                    helper.SLAThreshold);

            // Same running-total pass as the performance endpoint. Each setter reads the stage
            // just updated before it, so reordering these lines changes the totals. Example:
            // create 10 and distribute 5 give a distribute of 15, and batcherStart 3 then becomes
            // 18.
            if (!helper.deltaData) {
                // Convert per-stage durations to cumulative times
                for (dataInterchangePerformanceRec rec : list) {
                    rec.setAemoDistributeSeconds(rec.getAemoDistributeSeconds() + rec.getAemoCreateSeconds());
                    rec.setBatcherStartSeconds(rec.getBatcherStartSeconds() + rec.getAemoDistributeSeconds());
                    rec.setBatcherEndSeconds(rec.getBatcherEndSeconds() + rec.getBatcherStartSeconds());
                    rec.setLoaderStartSeconds(rec.getLoaderStartSeconds() + rec.getBatcherEndSeconds());
                    rec.setLoaderEndSeconds(rec.getLoaderEndSeconds() + rec.getLoaderStartSeconds());
                }
            }

            return JsonUtilities.listToJson(list);

        } finally {
            // Always frees the connection, including when the SLA load or serialisation throws.
            DbManager.freeDbConnection(conn);
        }
    }
}
